/*
 * Schedules a one-shot or repeating callback into native code on one shared Handler. Each start
 * creates a fresh Runnable and stores it in timerRunnable, and that field alone decides which
 * posted Runnable is still live.
 */
package com.belrito.core;

import android.os.Handler;

public class UCTimer {
    
    private static Handler timerHandler = new Handler();
    
    private Runnable timerRunnable = null;

    private long m_handle = 0;
    
    private long milliseconds = 0;
    private boolean repeat = false;
    
    private void restartTimer() {
        
        stopTimer();
        startTimer(this.milliseconds, this.repeat);
        
    }
    
    private void startTimer(long milliseconds, boolean repeat) {

        this.milliseconds = milliseconds;
        this.repeat = repeat;
        
        timerRunnable = new Runnable() {
            @Override
            public void run() {

                // A Runnable that is no longer the current one was stopped or replaced, so it
                // exits without firing.
                if (!this.equals(timerRunnable)) {
                    return;
                }
                
                timerFired(repeat);
                
                // The timer may have been stopped or restarted from the native callback
                if (repeat && this.equals(timerRunnable)) {
                    UCTimer.timerHandler.postDelayed(this, milliseconds);
                }
            }

        };

        //Start Timer
        timerHandler.postDelayed(timerRunnable, milliseconds);
    }

    private void stopTimer() {
        
        Runnable tempRunnable = timerRunnable;
        // The field is cleared before the callbacks are removed. That also stops a Runnable that
        // is already running from reposting, because it rechecks the field after timerFired.
        timerRunnable = null;
        
        timerHandler.removeCallbacks(tempRunnable);
    }
    
    private UCTimer() {
        
    }

    private native void timerFired(boolean repeat);

    public static void initialize() {
        
    }
}
