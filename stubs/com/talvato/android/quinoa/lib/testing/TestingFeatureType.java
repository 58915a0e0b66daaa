// Stand-in for the bundled location-data SDK's (an ad service) testing feature id.
package com.talvato.android.quinoa.lib.testing;

public class TestingFeatureType {
    private final String id;

    public TestingFeatureType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
