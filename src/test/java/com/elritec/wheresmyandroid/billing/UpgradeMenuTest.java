/*
 * Checks that `UpgradeMenu` grants a tier only when `Store` reports payment. Purchases made while
 * unpaid leave the user non-Pro and show the not-bought toast.
 */
package com.elritec.wheresmyandroid.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elritec.wheresmyandroid.sideload.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpgradeMenuTest {

    @Test
    public void purchaseAppliesOnlyWhatTheStoreReportsPaid() {
        UpgradeMenu menu = Robolectric.buildActivity(UpgradeMenu.class).setup().get();
        // Both tiers are clicked while `Store` reports unpaid, so neither purchase may grant
        // anything.
        menu.findViewById(R.id.upgrade_menu_pro_view).performClick();
        menu.findViewById(R.id.upgrade_menu_elite_view).performClick();
        assertFalse(BillingUtil.isPro(menu));
        assertEquals(menu.getString(R.string.upgrade_menu_not_bought), ShadowToast.getTextOfLatestToast());

        Store.setPaid(true);
        // The paid flag is reset in `finally`, so it is cleared even if the click throws.
        try {
            menu.findViewById(R.id.upgrade_menu_elite_view).performClick();
        } finally {
            Store.setPaid(false);
        }
        assertTrue(BillingUtil.isElite(menu));
    }
}
