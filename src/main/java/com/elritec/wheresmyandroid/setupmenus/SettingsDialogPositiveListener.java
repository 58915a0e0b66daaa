package com.elritec.wheresmyandroid.setupmenus;

import android.content.DialogInterface;

/**
 * Routes the positive button to the owner, which opens the system setting, with this app's
 * package when one is given.
 */
public final class SettingsDialogPositiveListener
  implements DialogInterface.OnClickListener
{
  public final Permissions.SettingsRequestDialog owner;
  public final String packageName;
  public final String settingAction;

  public SettingsDialogPositiveListener(Permissions.SettingsRequestDialog owner, String packageName, String settingAction)
  {
    this.owner = owner;
    this.packageName = packageName;
    this.settingAction = settingAction;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    owner.onPositiveClick(packageName, settingAction, dialog, which);
  }
}
