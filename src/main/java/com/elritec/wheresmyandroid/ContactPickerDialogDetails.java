package com.elritec.wheresmyandroid;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.elritec.wheresmyandroid.sideload.R;

import java.util.ArrayList;

/**
 * Lists the phone numbers of the contact that ContactPickerDialog passes as "contact_id".
 * Picking one returns RESULT_OK with the picker's extras plus the number; cancel and back return
 * RESULT_CANCELED.
 */
public class ContactPickerDialogDetails extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_picker_dialog);
        final Bundle contactData = getIntent().getExtras();

        findViewById(R.id.contact_picker_dialog_cancel_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {setResult(Activity.RESULT_CANCELED); finish();}
        });

        final ArrayList<String> numbers = new ArrayList<String>();
        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                new String[] {contactData.getString("contact_id")}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                numbers.add(cursor.getString(0));
            }
            cursor.close();
        }
        if (numbers.isEmpty()) {
            Toast.makeText(this, R.string.contact_picker_no_numbers, Toast.LENGTH_SHORT).show();
        }

        final ListView listview = (ListView) findViewById(R.id.contact_picker_dialog_listview);
        listview.setAdapter(new ArrayAdapter<String>(this, R.layout.contact_picker_simple_list, numbers));
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                result.putExtras(contactData);
                result.putExtra("com.telmevio.contactpicker.PHONE_NUMBER", numbers.get(position));
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }
}
