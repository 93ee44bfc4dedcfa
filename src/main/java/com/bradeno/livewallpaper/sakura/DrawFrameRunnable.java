/*
 * Wraps PetalWallpaperEngine.drawFrame in a Runnable so the engine's Handler can schedule each
 * frame.
 */
package com.bradeno.livewallpaper.sakura;

class DrawFrameRunnable implements Runnable {
    final PetalWallpaperEngine engine;

    DrawFrameRunnable(PetalWallpaperEngine parentEngine) {
	engine = parentEngine;
    }    

    @Override
    public void run() {
	engine.drawFrame();	
    }

}
