// Stand-in for the bundled location-data SDK's (an ad service) work request description.
package com.talvato.android.quinoa.lib.jobs;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ListenableWorker;

public class SenseWorkRequest {
    final String tag;
    /** Seconds; 0 for one-off work. */
    final long interval;
    final Class<? extends ListenableWorker> workerClass;
    final Constraints constraints;
    final Data inputData;
    final boolean replaceExisting;

    public SenseWorkRequest(String tag, long interval, Class<? extends ListenableWorker> workerClass,
                            Constraints constraints, Data inputData, boolean replaceExisting) {
        this.tag = tag;
        this.interval = interval;
        this.workerClass = workerClass;
        this.constraints = constraints;
        this.inputData = inputData;
        this.replaceExisting = replaceExisting;
    }
}
