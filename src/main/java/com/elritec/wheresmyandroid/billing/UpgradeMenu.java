package com.elritec.wheresmyandroid.billing;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.elritec.wheresmyandroid.AppUtils;
import com.elritec.wheresmyandroid.menus.BaseMenu;
import com.elritec.wheresmyandroid.sideload.R;

/**
 * Purchase screen: offers Pro and Elite through the store and applies only what the store
 * reports as paid. A "1year" coupon from the advanced menu (eliteFreeYearCoupon) shows on the
 * Elite offer.
 */
public class UpgradeMenu extends BaseMenu
{
	private void updateStatus()
	{
		int version = BillingUtil.isElite(this) ? R.string.upgrade_menu_elite_owned
				: BillingUtil.isPro(this) ? R.string.upgrade_menu_pro_owned : R.string.upgrade_menu_free;
		((TextView) findViewById(R.id.upgrade_menu_status_textview)).setText(version);
		if (AppUtils.getPrefs(this).getBoolean("eliteFreeYearCoupon", false))
		{
			((TextView) findViewById(R.id.upgrade_menu_elite_view)).setText(R.string.upgrade_menu_elite_coupon);
		}
	}

	private void purchase(String productId)
	{
		if (!Store.purchase(this, productId))
		{
			Toast.makeText(this, R.string.upgrade_menu_not_bought, Toast.LENGTH_SHORT).show();
			return;
		}
		if (productId.equals("elite"))
		{
			BillingUtil.enableElite(this);
		}
		else
		{
			BillingUtil.unlockPro(this);
		}
		Toast.makeText(this, R.string.upgrade_menu_bought, Toast.LENGTH_SHORT).show();
		updateStatus();
	}

	private void setupOffer(int viewId, final String productId)
	{
		findViewById(viewId).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				purchase(productId);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menu_upgrade);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("");
		((TextView) findViewById(R.id.toolbar_title_textview)).setText(R.string.upgrade_menu_title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setupOffer(R.id.upgrade_menu_pro_view, "pro");
		setupOffer(R.id.upgrade_menu_elite_view, "elite");
		updateStatus();
	}
}
