// Stand-in for the bundled location-data SDK's (an ad service) user data store.
package com.talvato.android.quinoa.lib.users;

import com.talvato.android.quinoa.lib.QuinoaContext;

public class UserDataManager {
    public UserDataManager(QuinoaContext quinoaContext) {
    }
}
