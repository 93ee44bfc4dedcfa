/*
 * Each check call starts a new thread. That thread posts message 1 at once, then fetches
 * Config.trialServer with the key as the query and posts the answer's first line as the obj of
 * message 2. The handler delivers both messages on its own looper, in that order.
 */
package com.bradeno.livewallpaper.sakura;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

/**
 * Checks the trial on a thread of its own. Message 1 starts the local check; message 2 carries the
 * first line of the trial server's answer. No answer sends no message 2.
 */
class TrialChecker {
    final Handler handler;

    TrialChecker(Handler h) {
	handler = h;
    }

    void check(final String key) {
	new Thread(new Runnable() {
	    @Override
	    public void run() {
		// Sent before the network request, so the local check never waits on the server.
		handler.sendEmptyMessage(1);
		try {
		    URL url = new URL(Config.trialServer + "?key=" + key);
		    BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"));
		    String answer = reader.readLine();
		    reader.close();
		    // readLine gives null for an empty body, and then nothing is sent.
		    if (answer != null) {
			handler.obtainMessage(2, answer).sendToTarget();
		    }
		} catch (IOException e) {
		    // The server can't be reached: the local check alone applies.
		}
	    }
	}).start();
    }
}
