package com.elritec.wheresmyandroid.setupmenus;

import android.content.DialogInterface;

/**
 * Routes the negative button to the owner, which continues setup without opening the setting.
 */
public final class SettingsDialogNegativeListener
  implements DialogInterface.OnClickListener
{
  public final Permissions.SettingsRequestDialog owner;

  public SettingsDialogNegativeListener(Permissions.SettingsRequestDialog owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    owner.onNegativeClick(dialog, which);
  }
}
