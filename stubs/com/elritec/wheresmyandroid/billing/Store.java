// Stands in for the app store's in-app purchase service, which no machine here has. Every
// purchase is answered as not made; only a test's own call to setPaid may change that.
package com.elritec.wheresmyandroid.billing;

import android.content.Context;

public class Store {

    private static boolean paid = false;

    static void setPaid(boolean isPaid) {
        paid = isPaid;
    }

    /** Buys the product with the given id; true when the store reports it paid. */
    public static boolean purchase(Context context, String productId) {
        return paid;
    }
}
