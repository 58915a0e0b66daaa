/*
 * Passes a dismiss callback from a location-sharing dialog to the owning LocationSharingDialog,
 * whose onDialogDismissed treats the dismissal as a decline.
 */
package com.elritec.wheresmyandroid.setupmenus;

import android.content.DialogInterface;

public final class LocationDialogDismissListener
  implements DialogInterface.OnDismissListener
{
  public final Permissions.LocationSharingDialog owner;

  public LocationDialogDismissListener(Permissions.LocationSharingDialog owner)
  {
    this.owner = owner;
  }
  
  @Override
  public final void onDismiss(DialogInterface dialog)
  {
    owner.onDialogDismissed(dialog);
  }
}
