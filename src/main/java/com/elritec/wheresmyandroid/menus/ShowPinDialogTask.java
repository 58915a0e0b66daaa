package com.elritec.wheresmyandroid.menus;

import androidx.fragment.app.DialogFragment;

/**
 * Shows the PIN dialog from the listener's LockMenu, which the fragment requires as its host,
 * unless that screen has saved its state since the tap (the user left it).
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
            if (!clickListener.lockMenu.getSupportFragmentManager().isStateSaved())
            {
                DialogFragment pinDialog = new LockMenu.PinDialogFragment();
                pinDialog.show(clickListener.lockMenu.getSupportFragmentManager(), "WMD-Screen-Lock-Pin");
            }
        }
    }
