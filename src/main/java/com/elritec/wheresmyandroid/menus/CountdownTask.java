/*
 * Counts the arming delay down on a Timer thread. Each tick writes the menu's shared countdown to
 * the progress bar and decrements it. It then posts a text update to the UI thread and, once zero
 * is reached, posts the service start as well.
 */
package com.elritec.wheresmyandroid.menus;

import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.TimerTask;

class CountdownTask extends TimerTask {

    final MotionAlertMenu motionAlertMenu;
    final ProgressBar progressBar;
    final TextView timerText;

    CountdownTask(final MotionAlertMenu motionAlertMenu, final ProgressBar progressBar, final TextView timerText) {
        this.motionAlertMenu = motionAlertMenu;
        this.progressBar = progressBar;
        this.timerText = timerText;
    }

    @Override
    public void run() {
        progressBar.setProgress(motionAlertMenu.countdown);
        motionAlertMenu.countdown--;
        motionAlertMenu.runOnUiThread(new UpdateTextRunnable(this));

        // Setting -1 after zero marks the run as done, so onResume's countdown > 0 check won't
        // restart it.
        if(motionAlertMenu.countdown == 0) {
            motionAlertMenu.countdown = -1;
            motionAlertMenu.runOnUiThread(new StartServiceRunnable(this));
            cancel();
        } else if(motionAlertMenu.countdown < 0) {
            cancel();
        }
    }
}
