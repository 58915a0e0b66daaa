// Stand-in for the bundled location-data SDK's (an ad service) ForegroundServiceDetectorWorker: its service is not here,
// so a run that gets past the SDK's checks succeeds at once.
package com.talvato.android.quinoa.lib.visit.foregroundservice.detector;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.talvato.android.quinoa.lib.BaseAsynchronousWorker;

public class ForegroundServiceDetectorWorker extends BaseAsynchronousWorker {
    public static final String TAG = "ForegroundServiceDetectorWorker";

    public ForegroundServiceDetectorWorker(@NonNull Context context, @NonNull WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    protected void proceed() {
        setResult(ListenableWorker.Result.success());
    }
}
