// Stand-in for an unidentified outside library that Main calls at launch under the obfuscated
// name e.c.a.a.h(Activity); what it did is unknown, so it does nothing.
package e.c.a;

import android.app.Activity;

public class a {

    public static void h(Activity activity) {
    }
}
