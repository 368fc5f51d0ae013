/*
 * Handles push intents from Google Cloud Messaging. A normal message passes its "message" extra to
 * sendNotification, while send-error and deleted types pass a text built from the extras.
 * sendNotification splits the text into an id and a name, strips a fixed HTML wrapper from the
 * name and stores the text and the selection in "App_Prefs". It then posts a notification that
 * opens FullArticlePage with the id, the name and the "start_mode" extra. Notification ids come
 * from the "notifyid" counter in the default preferences, which starts at 1 and grows after each
 * post, so each notification gets its own slot and PendingIntent.
 */
package com.melbenia.melbenia;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

public class GcmIntentService extends IntentService {
	NotificationManager notificationManager;
	NotificationCompat.Builder builder;
	/**
	 * This value is overwritten from the preference counter before each use.
	 */
	int notificationId = 1;
	SharedPreferences notificationIdPreference;
	SharedPreferences.Editor notificationIdEditor;
	SharedPreferences userInfoPrefs;	
	SharedPreferences sharedPrefs;
	SharedPreferences.Editor sharedPrefsEditor;
	
	public GcmIntentService() {
		super("GcmIntentService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		try{
			Bundle extras = intent.getExtras();
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			// Both fields point at the same default preferences; the counter lives there, not in
			// "App_Prefs".
			notificationIdPreference = PreferenceManager.getDefaultSharedPreferences(this);
			userInfoPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			String messageType = gcm.getMessageType(intent);
			String pushMessageReceived;
			// Intents with empty extras, or with any message type other than the three handled,
			// post nothing.
			if (!extras.isEmpty()) {
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
					sendNotification("Send error: " + extras.toString());
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
					sendNotification("Deleted messages on server: " +	extras.toString());
					} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
						pushMessageReceived = extras.getString("message");
						sendNotification(pushMessageReceived);
					}
				}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// Runs in finally, so every intent is completed, including those whose handling threw.
			GcmBroadcastReceiver.completeWakefulIntent(intent);
		}
	}
	public void sendNotification(String message) {
		try {
			PendingIntent contentIntent;
			// the message has the form "articleId!articleName"
			StringTokenizer tokenizer = new StringTokenizer(message, "!");
			// For "17!Title" the id is "17" and the name is "Title". Any text after a second "!"
			// is ignored, so a name containing "!" is cut there. A text without "!" makes this
			// nextToken throw NoSuchElementException, which onHandleIntent catches, and nothing is
			// posted.
			String articleId = tokenizer.nextToken();
			String articleName = tokenizer.nextToken();
			sharedPrefs = getSharedPreferences("App_Prefs", Context.MODE_PRIVATE);
			sharedPrefsEditor = sharedPrefs.edit();
			// The wrapper is removed only when it matches this exact text.
			articleName = articleName.replace("<html><head><meta http-equiv='Content-Type' content='text/html' charset='UTF-8' /></head><body>", "");
			articleName = articleName.replace("</body></html>", "");
			String decodedArticleName = new String(articleName.getBytes(),"UTF-8");
			// The raw message and the new selection are stored, so FullArticlePage can also find
			// the article through preferences.
			sharedPrefsEditor.putString("pushmessagereceived", message);
			sharedPrefsEditor.putString("articleNameSelected", decodedArticleName);
			sharedPrefsEditor.putString("articleIdSelected", articleId);			
			sharedPrefsEditor.commit();
			notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder notificationBuilder = new NotificationCompat
				.Builder(this)
				.setAutoCancel(true)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle("New Article on Labour Guide")
				.setContentText(decodedArticleName)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(decodedArticleName));
			// Defaults to 1 the first time, before any notification has raised the counter.
			notificationId = notificationIdPreference.getInt("notifyid", 1);
			Intent intent = new Intent(this, FullArticlePage.class);
			intent.putExtra("start_mode", "came_by_push_notification");
			// each notification opens its own article, also when a newer push has replaced the selection
			intent.putExtra("articleNameSelected", decodedArticleName);
			intent.putExtra("articleIdSelected", articleId);
			// The notification id doubles as the request code. Distinct codes keep the
			// PendingIntents apart, so each one carries its own extras instead of reusing an
			// existing one's.
			contentIntent = 	PendingIntent.getActivity(this, notificationId, intent, 0);
			notificationBuilder.setContentIntent(contentIntent);
			// The pattern alternates off and on: wait 1 s, buzz 1 s, pause 1 s, buzz 1 s, pause 1
			// s.
			notificationBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
			notificationManager.notify(notificationId, notificationBuilder.build());
			notificationIdEditor = notificationIdPreference.edit();
			// The counter is saved only after notify, so the next push uses the next id.
			notificationIdEditor.putInt("notifyid", notificationId+1);
			notificationIdEditor.commit();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
}
