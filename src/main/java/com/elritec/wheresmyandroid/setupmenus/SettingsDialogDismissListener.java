package com.elritec.wheresmyandroid.setupmenus;

import android.content.DialogInterface;

/**
 * Routes any dismissal to the owner, which continues setup.
 */
public final class SettingsDialogDismissListener
  implements DialogInterface.OnDismissListener
{
  public final Permissions.SettingsRequestDialog owner;

  public SettingsDialogDismissListener(Permissions.SettingsRequestDialog owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void onDismiss(DialogInterface dialog)
  {
    owner.onDialogDismissed(dialog);
  }
}
