package com.elritec.wheresmyandroid.setupmenus;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.menus.BaseMenu;
import com.elritec.wheresmyandroid.menus.MainMenu;
import com.elritec.wheresmyandroid.sideload.R;

/**
 * Last setup page. Its button marks setup as shown, so Main opens the main menu from then on, and
 * the setup pages still on the stack close themselves when they resume.
 */
public class Finish extends BaseMenu
{
	private Context context;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    context = this;

	    setContentView(R.layout.setup_finish);

		Toolbar toolbar = findViewById(R.id.toolbar);
		toolbar.setTitle("");
		TextView textView = findViewById(R.id.toolbar_title_textview);
		textView.setText(R.string.setup_page_finish_title);
		setSupportActionBar(toolbar);

	    // Last page: 4 of 4, or 3 of 3 below API 23 where the permissions page is skipped.
	    TextView indexView = findViewById(R.id.setup_page_number);
	    if(Build.VERSION.SDK_INT < 23)
	    {
	    	indexView.setText(String.format(getString(R.string.setup_page_number), 3, 3));
	    }
	    else
	    {
	    	indexView.setText(String.format(getString(R.string.setup_page_number), 4, 4));
	    }

		findViewById(R.id.setup_next_button).setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Same as Welcome's skip: commit, so the flag is stored before the pages
					// below check it in onResume.
					AppUtils.getPreferences(context).edit().putBoolean("setup_shown", true).commit();

					startActivity(new Intent(context, MainMenu.class));
					finish();
				}
			});
	}
}
