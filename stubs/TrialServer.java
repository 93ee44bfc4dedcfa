// Stand-in for the trial server, which can't be had here. It always refuses: every request is
// answered "1", the trial has ended. Run: java stubs/TrialServer.java (port 8048).

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

public class TrialServer {
    public static void main(String[] args) throws Exception {
	int port = 8048;
	HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
	server.createContext("/", exchange -> {
	    byte[] answer = "1\n".getBytes("UTF-8");
	    exchange.sendResponseHeaders(200, answer.length);
	    try (OutputStream body = exchange.getResponseBody()) {
		body.write(answer);
	    }
	});
	server.start();
	System.out.println("Trial server stand-in on http://localhost:" + port + "/ answers 1");
    }
}
