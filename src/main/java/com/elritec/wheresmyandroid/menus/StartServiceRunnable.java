/*
 * Posted to the UI thread when the countdown reaches zero; asks the menu to start motion
 * detection.
 */
package com.elritec.wheresmyandroid.menus;

class StartServiceRunnable implements Runnable {

    final CountdownTask task;

    StartServiceRunnable(final CountdownTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        this.task.motionAlertMenu.startMotionService();
    }
}
