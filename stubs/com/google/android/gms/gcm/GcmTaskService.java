// Stand-in for Google Play services' GcmTaskService (play-services-gcm, not served): a plain
// Service; Play services, which would bind it and hand it tasks, is not here.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public void onInitializeTasks() {
    }

    public abstract int onRunTask(TaskParams taskParams);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
