package com.elritec.wheresmyandroid.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.ContactPickerDialog;
import com.elritec.wheresmyandroid.ContactPickerDialogDetails;
import com.elritec.wheresmyandroid.billing.BillingUtil;
import com.elritec.wheresmyandroid.sideload.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallMenuTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** One contact, Ann (id 7), with one number. */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                cursor.addRow(new Object[]{"7".equals(args[0]) ? "5550100" : null});
            } else {
                cursor.addRow(new Object[]{"7", "Ann"});
            }
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void eliteStoresTenNumbersAndReadsThemBack() {
        ActivityController<CallMenu> controller = Robolectric.buildActivity(CallMenu.class).setup();
        CheckBox enable = controller.get().findViewById(R.id.call_menu_enable_checkbox);
        enable.performClick();
        assertFalse(enable.isChecked());
        assertEquals(context.getString(R.string.need_elite_message), ShadowToast.getTextOfLatestToast());

        BillingUtil.enableElite(context);
        enable.performClick();
        ((EditText) controller.get().findViewById(R.id.call_number_phone_number_1_text)).setText("5551001");
        ((EditText) controller.get().findViewById(R.id.call_number_phone_number_10_text)).setText("5551010");
        controller.pause().stop().destroy();
        assertEquals("5551010", AppUtils.getPrefs(context).getString("call_number_10", null));

        CallMenu reopened = Robolectric.buildActivity(CallMenu.class).setup().get();
        assertTrue(((CheckBox) reopened.findViewById(R.id.call_menu_enable_checkbox)).isChecked());
        assertEquals("5551001", ((EditText) reopened.findViewById(R.id.call_number_phone_number_1_text)).getText().toString());
    }

    @Test
    public void pickedContactFillsTheFirstEmptyNumber() {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        CallMenu menu = Robolectric.buildActivity(CallMenu.class).setup().get();
        ((EditText) menu.findViewById(R.id.call_number_phone_number_1_text)).setText("5551001");
        menu.findViewById(R.id.call_menu_contact_button).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(ContactPickerDialog.class.getName(), pick.intent.getComponent().getClassName());

        ContactPickerDialog picker = Robolectric.buildActivity(ContactPickerDialog.class, pick.intent).setup().get();
        shadowOf((ListView) picker.findViewById(R.id.contact_picker_dialog_listview)).performItemClick(0);
        ShadowActivity.IntentForResult details = shadowOf(picker).getNextStartedActivityForResult();
        ContactPickerDialogDetails numbers = Robolectric.buildActivity(ContactPickerDialogDetails.class, details.intent).setup().get();
        shadowOf((ListView) numbers.findViewById(R.id.contact_picker_dialog_listview)).performItemClick(0);
        shadowOf(picker).receiveResult(details.intent, shadowOf(numbers).getResultCode(), shadowOf(numbers).getResultIntent());
        shadowOf(menu).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("5550100", ((EditText) menu.findViewById(R.id.call_number_phone_number_2_text)).getText().toString());
    }
}
