/*
 * Base for activities that can all be closed at once: each instance owns a receiver that finishes
 * it when the local finish broadcast arrives. Subclasses call registerFinishReceiver and
 * unregisterFinishReceiver themselves, as WebViewActivity does in onCreate and onDestroy. On
 * screens whose size class is normal, the orientation is locked to portrait at creation and again
 * on each configuration change.
 */
package com.garrotor.amreader.activity;

import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;

import com.garrotor.amreader.ReaderApplication;

public abstract class KillBaseActivity extends FragmentActivity {
	
	/**
	 * Built once when the class loads and shared by every instance.
	 */
	public static final IntentFilter finishFilter = createFinishFilter();
	/**
	 * Created per instance and bound to this activity, so one broadcast finishes every instance
	 * that has registered.
	 */
	private BaseActivityReceiver finishReceiver = new BaseActivityReceiver(this);
	
	private static IntentFilter createFinishFilter() {
		final IntentFilter finishFilter = new IntentFilter();
		finishFilter.addAction("FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION");
		return finishFilter;
	}
	
	protected void registerFinishReceiver() {
		LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, finishFilter);
	}
	
	protected void unregisterFinishReceiver() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {	
		super.onConfigurationChanged(newConfig);
        if(ReaderApplication.screenSize.equals("normal")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
	  
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if(ReaderApplication.screenSize.equals("normal")) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}
}
