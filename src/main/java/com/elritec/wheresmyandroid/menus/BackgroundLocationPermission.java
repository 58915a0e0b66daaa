/*
 * Shows an explanation screen for location access and closes as soon as
 * WheresMyAndroidUtils.checkLocationPermissions returns true. If that check is false, the screen
 * stays open until a permission result arrives. After fine location is granted on releases newer
 * than Q, it asks separately for background location with the same request code. Every other
 * outcome ends with finish().
 */
package com.elritec.wheresmyandroid.menus;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.WheresMyAndroidUtils;
import com.elritec.wheresmyandroid.sideload.R;

public class BackgroundLocationPermission extends BaseMenu {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_gps_background_permission);
        // On releases newer than Q the two explanatory text views are hidden.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            findViewById(R.id.tv1).setVisibility(View.GONE);
            findViewById(R.id.tv2).setVisibility(View.GONE);
        }
        // Request code 43630 is passed to the check; the result handler below reacts only to that
        // same code.
        if (WheresMyAndroidUtils.checkLocationPermissions(this, true, 43630)) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Overrides BaseMenu's handler without calling super; unlike the base version, it always
        // ends by closing the activity unless a follow-up dialog is shown.
        if (requestCode == 43630 && Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            for (int i = 0; i < permissions.length; i++) {
                if (permissions[i].equals(Manifest.permission.ACCESS_FINE_LOCATION) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    if (!WheresMyAndroidUtils.isPermissionGranted(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)) {
                        // Fine location was granted but background location was not, so a second
                        // dialog asks for background location with the same request code.
                        // Returning here keeps the activity open so that dialog's result comes
                        // back to this method.
                        AppUtils.PermissionDialog.newInstance(getString(R.string.permission_required_background_location),
                                new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 43630)
                                .show(getSupportFragmentManager(), "WMD-Permission-Dialog");
                        return;
                    }
                    break;
                }
            }
        }
        // Reached for any other request code, older releases, a denied fine-location grant, or
        // background location already held.
        finish();
    }
}
