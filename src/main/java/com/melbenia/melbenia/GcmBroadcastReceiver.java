package com.melbenia.melbenia;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	// Hands each received GCM message on to GcmIntentService, holding a wake lock until it is done
	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName serviceName = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		startWakefulService(context, intent.setComponent(serviceName));
		setResultCode(Activity.RESULT_OK);
	}
}
