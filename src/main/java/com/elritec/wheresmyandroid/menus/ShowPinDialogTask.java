package com.elritec.wheresmyandroid.menus;

import androidx.fragment.app.DialogFragment;

/**
 * Shows the PIN dialog from the listener's LockMenu, which the fragment requires as its host.
 */
class ShowPinDialogTask implements Runnable
    {
        final PinClickListener clickListener;

        ShowPinDialogTask(PinClickListener pinClickListener)
        {
            this.clickListener = pinClickListener;
        }

        public void run()
        {
            DialogFragment pinDialog = new LockMenu.PinDialogFragment();
            pinDialog.show(clickListener.lockMenu.getSupportFragmentManager(), "WMD-Screen-Lock-Pin");
        }
    }
