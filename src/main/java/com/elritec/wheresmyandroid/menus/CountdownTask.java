package com.elritec.wheresmyandroid.menus;

import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.TimerTask;

class CountdownTask extends TimerTask {

    final MotionAlertMenu outer;
    final ProgressBar progressBar;
    final TextView timerText;

    CountdownTask(final MotionAlertMenu motionAlertMenu, final ProgressBar progressBar, final TextView timerText) {
        this.outer = motionAlertMenu;
        this.progressBar = progressBar;
        this.timerText = timerText;
    }

    /**
     * Runs on the Timer thread every 25 ms. Progress is set before the decrement, so the first
     * tick shows the full value.
     */
    @Override
    public void run() {
        progressBar.setProgress(outer.countdown);
        outer.countdown--;
        outer.runOnUiThread(new UpdateTextRunnable(this));

        // Reaching zero sends START once. -1 then makes any further run take the cancel branch
        // rather than start the service again.
        if(outer.countdown == 0) {
            outer.countdown = -1;
            outer.runOnUiThread(new StartServiceRunnable(this));
            cancel();
        } else if(outer.countdown < 0) {
            cancel();
        }
    }
}
