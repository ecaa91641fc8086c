/*
 * Runs a render loop on its own thread: while running is true, it locks the surface canvas, has
 * MainGamePanel draw into it while holding the holder's monitor, and posts the frame.
 * setRunning(false) ends the loop after the current frame, and running must be set true before
 * start or the loop exits at once.
 */
package fendania.btcontrollereditor;

import android.graphics.Canvas;
import android.view.SurfaceHolder;

/* class MainThread : main thread of game
 * all things here in Runnable run(): draw for example and others
 **/
public class MainThread extends Thread {
    /*
     * state of the game loop
     */
    private volatile boolean running;
    private SurfaceHolder surfaceHolder;
    private MainGamePanel gamePanel;
    public void setRunning(boolean running) {
        this.running = running;
    }
    private static final String TAG = "MainThread";
    public MainThread(SurfaceHolder surfaceHolder, MainGamePanel gamePanel) {
        super();
        Tools.stat("MainThread", "MainThread Constructor");
        this.surfaceHolder = surfaceHolder;
        this.gamePanel = gamePanel;
    }
    @Override
    public void run() {
        Tools.stat("MainThread", "Starting game loop");
        Canvas canvas;
        while (running) {
            canvas = null;
            try {
                // lockCanvas can return null when the surface is not ready; the finally block
                // posts only a canvas that was actually obtained.
                canvas = this.surfaceHolder.lockCanvas();
                synchronized (surfaceHolder) {
                    this.gamePanel.render(canvas);
                }
            } finally {
                if (canvas != null) {
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        }
    }
}
