/*
 * Finishes the activity it was built with when it receives the broadcast action that
 * KillBaseActivity's finish filter registers for.
 */
package com.garrotor.amreader.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BaseActivityReceiver extends BroadcastReceiver {
	final KillBaseActivity activity;
	
	public BaseActivityReceiver(KillBaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if(action.equals("FINISH_ALL_ACTIVITIES_ACTIVITY_ACTION")) {
			activity.finish();
		}
	}
	
}
