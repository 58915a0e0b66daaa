package com.elritec.wheresmyandroid.setupmenus;

import android.content.DialogInterface;

/**
 * Routes a cancel to the owner, which continues setup without opening the setting.
 */
public final class SettingsDialogCancelListener
  implements DialogInterface.OnCancelListener
{
  public final Permissions.SettingsRequestDialog owner;

  public SettingsDialogCancelListener(Permissions.SettingsRequestDialog owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void onCancel(DialogInterface dialog)
  {
    owner.onDialogCancelled(dialog);
  }
}
