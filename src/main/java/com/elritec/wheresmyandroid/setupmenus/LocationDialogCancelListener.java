package com.elritec.wheresmyandroid.setupmenus;

import android.content.DialogInterface;

/**
 * Routes a cancel (Back or a tap outside) to the owner, which records the decline and continues setup.
 */
public final class LocationDialogCancelListener
  implements DialogInterface.OnCancelListener
{
  public final Permissions.LocationSharingDialog owner;

  public LocationDialogCancelListener(Permissions.LocationSharingDialog owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void onCancel(DialogInterface dialog)
  {
    owner.onDialogCancelled(dialog);
  }
}
