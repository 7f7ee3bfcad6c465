package com.garrotor.amreader.settings;

import android.app.Activity;
import android.content.Intent;

import com.garrotor.amreader.AppConfig;
import com.garrotor.amreader.ReaderApplication;
import com.garrotor.amreader.billing.BillingManager;
import com.garrotor.amreader.dispatch.DownloadDispatcher;
import com.garrotor.amreader.model.Purchase;

/**
 * Takes a subscription purchase result (request code 1002) when the subscription screen isn't there
 * to take it, and hands it on as that screen does: a bought subscription goes to the issue list as
 * event 14 to be recorded on the server, a result without purchase data as event 14 without one
 * (the list reloads).
 */
public class LegacyBillingManager {

	private static LegacyBillingManager instance;

	private LegacyBillingManager() {
	}

	public static synchronized LegacyBillingManager getInstance() {
		if (instance == null) {
			instance = new LegacyBillingManager();
		}
		return instance;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		DownloadDispatcher dispatcher = DownloadDispatcher.getInstance();
		if (requestCode != 1002 || dispatcher == null) {
			return;
		}
		BillingManager billingManager = BillingManager.getInstance(ReaderApplication.getInstance(), dispatcher);
		billingManager.stop();

		if (data != null) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if (purchaseData != null && resultCode == Activity.RESULT_OK) {
				// "0": a subscription belongs to no issue; "1": the subscription receipt type.
				Purchase item = billingManager.createPurchase(purchaseData, "0", "1");
				if (item != null) {
					deliverPurchase(dispatcher, item);
				}
			}
		} else if (resultCode == Activity.RESULT_OK) {
			deliverPurchase(dispatcher, null);
		}
	}

	private void deliverPurchase(DownloadDispatcher dispatcher, Purchase item) {
		if (AppConfig.appMode != 3) {
			dispatcher.handleEvent(14, null, item);
		}
	}
}
