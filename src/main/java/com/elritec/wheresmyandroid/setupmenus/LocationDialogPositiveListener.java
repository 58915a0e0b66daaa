/*
 * Click listener for the location-sharing dialog's positive button; it passes the dialog and
 * button index to the owner's onPositiveClick, which accepts sharing.
 */
package com.elritec.wheresmyandroid.setupmenus;

import android.content.DialogInterface;

public final class LocationDialogPositiveListener
  implements DialogInterface.OnClickListener
{
  public final Permissions.LocationSharingDialog owner;

  public LocationDialogPositiveListener(Permissions.LocationSharingDialog owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    owner.onPositiveClick(dialog, which);
  }
}
