// Stand-in for the bundled location-data SDK's (an ad service) context: the app's Context wrapped.
package com.talvato.android.quinoa.lib;

import android.content.Context;
import android.content.ContextWrapper;

public class QuinoaContext extends ContextWrapper {
    public QuinoaContext(Context context) {
        super(context);
    }
}
