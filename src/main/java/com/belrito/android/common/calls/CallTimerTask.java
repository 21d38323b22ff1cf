/*
 * Counts timer runs and reports the running total to the listener as clock text: each run
 * increments the count and then formats it as mm:ss under an hour or hh:mm:ss from an hour on.
 * resetCurrentCount sets the base, so the next run reports that base plus one.
 */
package com.belrito.android.common.calls;

import java.util.TimerTask;

public class CallTimerTask extends TimerTask {

    private CallTimerListener listener;
    private int currentCount = 0;

    public CallTimerTask(CallTimerListener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    private String getClockTimeText(int count) {

        String timeText;
        int seconds = count;
        // Example: 3725 gives 1 hour with 125 left, then 2 minutes and 5 seconds, shown as
        // '01:02:05'.
        int hourCount = seconds / 3600;
        seconds = seconds - hourCount * 3600;
        int minCount = seconds / 60;
        seconds = seconds - minCount*60;

        if (hourCount > 0) {
            timeText = String.format("%s:%s:%s", getNumStr(hourCount),
                                              getNumStr(minCount),
                                              getNumStr(seconds));
        } else {
            timeText = String.format("%s:%s", getNumStr(minCount),
                                              getNumStr(seconds));
        }

        return timeText;
    }

    private String getNumStr(int count) {
        // Pads 0 to 9 to two digits; larger values print as they are.
        if (count == 0) {
            return "00";
        } else if (count > 0 && count < 10) {
            return "0" + count;
        }
        return "" + count;
    }

    public void resetCurrentCount(int count) {
        currentCount = count;
    }

    @Override
    public void run() {
        currentCount++;
        String clockText = getClockTimeText(currentCount);
        listener.onTimeChanged(clockText);
    }
}
