/*
 * Shows countdown/40 plus one on the UI thread, using integer division: 79 ticks shows 2, 39 shows
 * 1.
 */
package com.elritec.wheresmyandroid.menus;

class UpdateTextRunnable implements Runnable {

    final CountdownTask task;

    UpdateTextRunnable(final CountdownTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.timerText.setText(String.valueOf((int) Math.floor(this.task.motionAlertMenu.countdown / 40) + 1));
    }
}
