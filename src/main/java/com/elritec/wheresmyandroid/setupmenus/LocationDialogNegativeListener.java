/*
 * Click listener for the location-sharing dialog's negative button; it passes the dialog and
 * button index to the owner's onNegativeClick, which declines sharing.
 */
package com.elritec.wheresmyandroid.setupmenus;

import android.content.DialogInterface;

public final class LocationDialogNegativeListener
  implements DialogInterface.OnClickListener
{
  public final Permissions.LocationSharingDialog owner;

  public LocationDialogNegativeListener(Permissions.LocationSharingDialog owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    owner.onNegativeClick(dialog, which);
  }
}
