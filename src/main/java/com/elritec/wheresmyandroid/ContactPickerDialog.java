package com.elritec.wheresmyandroid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.elritec.wheresmyandroid.sideload.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists contacts in visible groups. Picking one opens the details screen with request code 0. An
 * OK result from details is passed back unchanged to this activity's caller.
 */
public class ContactPickerDialog extends Activity {

    private boolean debugLoaded = false;
    private boolean debugEnabled = false;
    private String[] contactIds = null;
    private String[] contactNames = null;

    private void logStatus(int severity, String information) {
        logWithException(severity, information, null);
    }

    private void logWithException(int severity, String information, Exception exception) {
        if(!debugLoaded)
        {
            debugEnabled = AppUtils.getSharedPrefs(this).getBoolean("enable_debug", FlagConstants.flagResolved);
            debugLoaded = true;
        }
        DebugLog.logAndPersist(this, severity, "ContactPickerDialog", information, exception, debugEnabled);
    }

    private void logMessage(String information) {
        logStatus(1, information);
    }

    private Cursor queryContacts(){
        // query all contacts
        final Uri CONTENT_URI = ContactsContract.Contacts.CONTENT_URI;

        final String[] PROJECTION = new String[] {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.DISPLAY_NAME,
        };

        if (CONTENT_URI == null) {
            return null;
        }

        // only show contacts in a visible group
        final String CONTACTS_VISIBLE = ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'";
        // COLLATE LOCALIZED sorts names by the device locale's rules.
        final String SORT = ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
        // A plain query: onCreate closes the cursor, and a managed one would be requeried on restart.
        return getContentResolver().query(CONTENT_URI, PROJECTION, CONTACTS_VISIBLE, null, SORT);
    }

    private void showContactList(String[] list) {
        if(list == null || list.length == 0) {
            return;
        }

        final ListView listview = (ListView) this.findViewById(R.id.contact_picker_dialog_listview);

        //convert string array to list for adapter
        ArrayList<String> contactNames = new ArrayList<String>();
        for(int i = 0; i < list.length; i++) {
            contactNames.add(list[i]);
        }

        // The adapter list is built from contactNames in cursor order. That keeps list position i
        // aligned with contactIds[i].
        listview.setAdapter(new ContactListAdapter(this, R.layout.contact_picker_simple_list, contactNames));

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes contactIds directly, which relies on the alignment above.
                final String contact_id = contactIds[position];
                Intent contactDetailsDialogIntent = new Intent(ContactPickerDialog.this, ContactPickerDialogDetails.class);
                Bundle contactData = new Bundle();
                contactData.putString("contact_id", contact_id);
                contactData.putString("com.telmevio.contactpicker.DISPLAY_NAME", (String)parent.getItemAtPosition(position));

                contactDetailsDialogIntent.putExtras(contactData);
                // Request code 0 must match the check in onActivityResult.
                startActivityForResult(contactDetailsDialogIntent, 0);
            }
        });
    }

    private void setupCancelButton() {
        View cancelButton = this.findViewById(R.id.contact_picker_dialog_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {setResult(Activity.RESULT_CANCELED); finish();}
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        this.logMessage("onActivityResult");
        // Results for any other request code are ignored.
        if(requestCode == 0) {
            this.logMessage("CONTACT_DETAILS");
        }else {
            // bad requestCode
            return;
        }

        // Other result codes, including a cancel from details, do nothing and leave the picker
        // open.
        switch(resultCode)
        {
            case RESULT_CANCELED:
                this.logMessage("RESULT_CANCELED");
                break;
            case RESULT_OK:
                this.logMessage("RESULT_OK");
                this.setResult(RESULT_OK, data);
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_picker_dialog);

        this.setupCancelButton();

        Cursor cursor = this.queryContacts();
        if(cursor == null) {
            Toast.makeText(this, R.string.white_black_contact_fail_load, Toast.LENGTH_SHORT).show();
            return;
        }
        try{
            
            int rowcount = cursor.getCount();
            this.logMessage("the cursor had " + String.valueOf(rowcount) + " rows");
            if(rowcount > 0) {

                if(cursor.moveToFirst()) {
                    this.logMessage("cursor object is good");
                    
                    int index;
                    int indexname;
                    int i = 0;
                    // Both columns are in the projection, so neither index is -1 here.
                    index = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                    indexname = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
                    
                    int indexrow = cursor.getCount();
                    String rowCountText = String.valueOf(indexrow);
                    this.logMessage("there are " + rowCountText + " rows in this index");
                    // The arrays are sized from the row count. Their slots line up with cursor
                    // rows, so contactIds[i] and contactNames[i] come from the same contact.
                    this.contactIds = new String[indexrow];
                    this.contactNames = new String[indexrow];

                    // The loop copies one row per pass and stops at the last row or after indexrow
                    // rows. With 3 rows, i runs 0, 1, 2, and the loop breaks at isLast when i is
                    // 2.
                    while(true) {
                        if(i < indexrow) {
                            this.contactIds[i] = cursor.getString(index);
                            this.contactNames[i] = cursor.getString(indexname);
                            // Checking isLast before moveToNext keeps the cursor from stepping
                            // past the end.
                            if(cursor.isLast()) {
                                break;
                            }
                            cursor.moveToNext();
                        } else {
                            break;
                        }
                        ++i;
                    }
                } else {
                    this.logStatus(4, "Problem with the cursor");
                }

            } else {
                this.logStatus(3, "The owned index is empty");
            }

        } catch (Exception e) {
            // An exception after allocation leaves the remaining slots null.
            this.logWithException(4, "Failed to load contacts", e);
        }
        
        cursor.close();
        // The arrays stay null when there are no rows, when moveToFirst fails, or when an
        // exception hits before allocation. In those cases only a toast is shown.
        if(this.contactIds == null || this.contactNames == null) {
            Toast.makeText(this, R.string.white_black_contact_fail_load, Toast.LENGTH_SHORT).show();
            return;
        }
        this.showContactList(this.contactNames);
        return;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        this.logMessage("onKeyDown: " + String.valueOf(keyCode));

        switch (keyCode)
        {
            // cancel on hardware back
            case KeyEvent.KEYCODE_BACK:
                // Back is treated like the cancel button.
                this.setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
        }
        return false;
    }

    /**
     * Gives each name a stable id equal to its index in the construction list, looked up by name.
     */
    private class  ContactListAdapter extends ArrayAdapter<String> {

        HashMap<String, Integer> idMap = new HashMap<String, Integer>();
        public ContactListAdapter(Context context, int resource, List<String> objects) {
            super(context, resource, objects);
            // Duplicate names overwrite earlier entries, so they share the last index. For ["Ann",
            // "Bob", "Ann"], both Ann rows get id 2.
            for (int i = 0; i < objects.size(); ++i) {
                String name = objects.get(i);
                if(name == null) {
                    // Null names are keyed as "NULL", so they share an id with a contact actually
                    // named "NULL".
                    name = "NULL";
                }
                idMap.put(name, i);
            }
        }

        @Override
        public long getItemId(int position) {
            String item = getItem(position);
            // null names are stored under "NULL"
            if(item == null) {
                item = "NULL";
            }
            // Every item was put in the map at construction, so the lookup finds an entry for each
            // position.
            return idMap.get(item);
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

    }
}
