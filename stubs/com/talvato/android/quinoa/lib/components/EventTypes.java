// Stand-in for the bundled location-data SDK's (an ad service) event kinds.
package com.talvato.android.quinoa.lib.components;

public enum EventTypes {
    WORKER_CREATE, WORKER_SKIP, WORKER_ERROR, WORKER_RESULT, WORKER_FINISH,
    SERVICE_START, SERVICE_FINISH, SERVICE_SKIP, SERVICE_ERROR, SERVICE_RESULT, SERVICE_DESTROY
}
