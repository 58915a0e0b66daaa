// Stand-in for the bundled location-data SDK's (an ad service) time units.
package com.talvato.android.quinoa.lib;

public enum TimeConstants {
    HOUR(3600);

    private final long seconds;

    TimeConstants(long seconds) {
        this.seconds = seconds;
    }

    public long asSeconds(int amount) {
        return seconds * amount;
    }
}
