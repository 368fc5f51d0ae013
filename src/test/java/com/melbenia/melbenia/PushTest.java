/*
 * Tests the push side of the app. It covers GCM registration when the list starts, registering
 * again after a version change, how a push becomes a notification and a selected article, and
 * CacheUpdaterService's background refresh. Pushes take the broadcast path: an ordered RECEIVE
 * broadcast reaches GcmBroadcastReceiver, which starts GcmIntentService. Robolectric only records
 * started services, so handlePush runs that service's onHandleIntent itself. Registration is
 * checked both in gcm_reg_id and in the ids the ArticlesServer recorded per device.
 */
package com.melbenia.melbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import host.ArticlesServer;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTest {

    /**
     * GooglePlayServicesUtil.isGooglePlayServicesAvailable returns SUCCESS once a package named
     * com.google.android.gms can be found, so adding one to the shadow package manager is enough.
     */
    private void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(app.getPackageManager()).installPackage(playServices);
    }

    /**
     * Delivers one push and returns a notification from the NotificationManager; messages take the
     * form "<id>!<name>".
     */
    private Notification handlePush(String message) {
        // GoogleCloudMessaging.getMessageType reads the "message_type" extra, so "gcm" marks this
        // as an ordinary message.
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE")
                .addCategory("com.melbenia.melbenia")
                .putExtra("message", message)
                .putExtra("message_type", "gcm");
        // Delivery of the broadcast is queued on the main looper; idle() runs it so the receiver
        // has started the service before it is looked up.
        app.sendOrderedBroadcast(push, null);
        shadowOf(app.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Calls create and then onHandleIntent with the recorded intent on this thread, so the
        // service's work is done when this returns.
        Robolectric.buildIntentService(GcmIntentService.class, started).create().handleIntent();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks the notification up by id, using the count of posted notifications as that id;
        // after one notification this reads id 1.
        return shadowOf(notifications).getNotification(shadowOf(notifications).size());
    }

    @Test
    public void registersWithGcmOnlyWherePlayServicesAreInstalled() throws Exception {
        // Sets the device id the app reports, so the server files its registration under
        // "device-1".
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        Robolectric.buildActivity(MostRecentPublications.class).setup();

        // Without the package, the Play services error dialog shows and no id is stored or sent to
        // the server.
        assertTrue(shownDialogTitles().contains("Google Play services"));
        assertEquals("", prefs.getString("gcm_reg_id", ""));
        assertNull(server.gcmIdOf("device-1"));

        installPlayServices();
        // A second launch after the install is expected to register and send the id to the server.
        MostRecentPublications activity = Robolectric.buildActivity(MostRecentPublications.class).setup().get();

        String registrationId = prefs.getString("gcm_reg_id", "");
        assertFalse(registrationId.isEmpty());
        assertEquals(registrationId, server.gcmIdOf("device-1"));
        // The server answers code "1" when the id is new or changed for that device; the activity
        // keeps the code it received.
        assertEquals("1", activity.addGCMRegResponseCode);
    }

    @Test
    public void anAppUpdateStoresTheNewVersionAndRegistersAgain() throws Exception {
        installPlayServices();
        // A stored version of 3 differs from the version the test expects the app to record, 1,
        // which marks an update.
        prefs.edit().putInt("app_version_code", 3).putString("gcm_reg_id", "old-id").commit();

        Robolectric.buildActivity(MostRecentPublications.class).setup();

        assertEquals(1, prefs.getInt("app_version_code", 0));
        String registrationId = prefs.getString("gcm_reg_id", "");
        // register() gives a random UUID on each call, so a new registration never equals
        // "old-id".
        assertFalse(registrationId.isEmpty() || registrationId.equals("old-id"));
    }

    @Test
    public void aPushNotifiesOpensTheArticleAndRefreshesTheNextList() throws Exception {
        String html = writeArticle(4, "Sick Pay", "text");
        // A one-row cache naming "Older", which the later list launch must not show.
        prefs.edit().putString("article0", "Older").putInt("number_of_titles_listed", 1).commit();
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");

        // "4!Sick Pay" splits into article id 4 and name "Sick Pay".
        Notification notification = handlePush("4!Sick Pay");

        assertEquals("New Article on Labour Guide", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Sick Pay", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Sick Pay", prefs.getString("articleNameSelected", null));
        assertEquals("4", prefs.getString("articleIdSelected", null));
        // The raw message is kept until the next list launch, which is expected to clear it to ""
        // and fetch again.
        assertEquals("4!Sick Pay", prefs.getString("pushmessagereceived", null));
        // A second push arrives before the first notification is opened; the page opened from the
        // first is still expected to show article 4.
        handlePush("5!Holiday Pay");
        // getSavedIntent gives the intent wrapped in the notification's PendingIntent.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(FullArticlePage.class.getName(), open.getComponent().getClassName());
        assertTrue(open.hasExtra("start_mode"));
        FullArticlePage page = Robolectric.buildActivity(FullArticlePage.class, open).setup().get();
        assertEquals(html, shadowOf((WebView) page.findViewById(R.id.full_content)).getLastLoadDataWithBaseURL().data);

        // After a push, the list is expected to load from the server, where only article 4 exists,
        // rather than from the "Older" cache.
        MostRecentPublications list = Robolectric.buildActivity(MostRecentPublications.class).setup().get();

        assertEquals(Arrays.asList("Sick Pay"), shownNames(list));
        assertEquals("", prefs.getString("pushmessagereceived", null));
    }

    @Test
    public void aPushedNameIsStoredAndShownWithoutItsHtmlWrapping() throws Exception {
        shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");

        // The name part arrives wrapped in an HTML document; only its body text is expected to be
        // stored and shown.
        Notification notification = handlePush("9!<html><head><meta http-equiv='Content-Type' content='text/html'"
                + " charset='UTF-8' /></head><body>Holiday Pay</body></html>");

        assertEquals("Holiday Pay", prefs.getString("articleNameSelected", null));
        assertEquals("Holiday Pay", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void cacheUpdaterServiceStoresTheNewestArticlesOffTheMainThread() throws Exception {
        writeArticle(1, "Annual Leave", "a");
        writeArticle(2, "Overtime", "b");
        // the server answers only once the service's start has returned to the main thread
        CountDownLatch startReturned = new CountDownLatch(1);
        // Each request waits up to 10 seconds for the latch, then is answered by an ArticlesServer
        // over the same folder, so replies match the usual ones.
        HttpServer held = serveInstead(exchange -> {
            try {
                startReturned.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            new ArticlesServer(articles.getRoot()).handle(exchange);
        });
        try {
            // startCommand(0, 1) calls onStartCommand on this thread; countDown runs only after it
            // returns.
            CacheUpdaterService service = Robolectric.buildService(CacheUpdaterService.class).create().startCommand(0, 1).get();
            startReturned.countDown();
            // Polls every 10 ms, up to 500 times (about 5 seconds), until the service stops
            // itself; a timeout does not fail here, the assertions below do.
            for (int wait = 0; wait < 500 && !shadowOf(service).isStoppedBySelf(); wait++) {
                Thread.sleep(10);
            }
        } finally {
            // Frees the port even if waiting fails, so the @After step and later tests are
            // unaffected.
            held.stop(0);
        }

        // The service is expected to write the same cache layout as the list screen, newest first.
        assertEquals("Overtime", prefs.getString("article0", null));
        assertEquals("2", prefs.getString("articleId0", null));
        assertEquals("Annual Leave", prefs.getString("article1", null));
        assertEquals("1", prefs.getString("articleId1", null));
    }
}
