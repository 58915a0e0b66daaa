// Stand-in for the bundled location-data SDK's (an ad service) ServiceController factory.
package com.talvato.android.quinoa.lib;

public final class ServiceControllerBuilder {
    private ServiceControllerBuilder() {
    }

    public static ServiceController build(QuinoaContext quinoaContext) {
        return new ServiceController(quinoaContext);
    }
}
