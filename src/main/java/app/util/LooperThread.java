package app.util;

import android.os.Looper;

/**
 * Subclass of Thread that will create a looper thread that can be used
 * to process messages.
 */
public class LooperThread extends Thread {

    private Looper looper;

    public LooperThread(String name) {
        super(name);
    }

    /**
     * Blocks until run() has prepared the looper, so start() must have been called or this waits
     * forever.
     */
    public Looper awaitLooper() {
        synchronized (this) {
            while (looper == null) {
                try {
                    // Interrupts are ignored and waiting resumes until the looper exists.
                    wait();
                } catch (InterruptedException e) {
                    // Do nothing.
                }
            }

            return looper;
        }
    }

    public void run() {
        Looper.prepare();

        synchronized (this) {
            // The looper is published before loop() starts, because loop() does not return until
            // the looper quits.
            looper = Looper.myLooper();
            notifyAll();
        }

        Looper.loop();
    }
}
