/*
 * Shared setup for the app's Robolectric tests. Before each test it makes AsyncTasks run inline,
 * starts an ArticlesServer over a fresh temporary folder and picks up the application and its
 * "App_Prefs" preferences; after each test it stops the server. Subclasses write article files
 * with writeArticle, cut the network with goOffline and swap in their own reply with serveInstead.
 * They read back what the list activity and dialogs show.
 */
package com.melbenia.melbenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.widget.ListView;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import host.ArticlesServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs each test against the articles server stand-in on a folder of its own. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The rule gives each test an empty folder, so article files written by one test never reach
     * another.
     */
    @Rule
    public TemporaryFolder articles = new TemporaryFolder();
    ArticlesServer server;
    Application app;
    SharedPreferences prefs;

    @Before
    public void startServer() throws IOException {
        // the app's AsyncTasks run to their end as each is started
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Binds localhost:8080 (ArticlesServer.PORT); if that port is taken, the test fails here
        // with an IOException.
        server = new ArticlesServer(articles.getRoot()).start();
        app = RuntimeEnvironment.getApplication();
        // Tests seed and check the app's stored values through this file, so its name must match
        // the one the app writes to.
        prefs = app.getSharedPreferences("App_Prefs", Context.MODE_PRIVATE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Stops the articles server and answers on its port with the given handler instead; the caller stops it. */
    HttpServer serveInstead(HttpHandler handler) throws IOException {
        // The stop has to come first, because the replacement binds the same host and port.
        server.stop();
        HttpServer replacement = HttpServer.create(new InetSocketAddress("localhost", ArticlesServer.PORT), 0);
        // The "/" context matches every path, so the handler also answers the app's /api/index.php
        // requests.
        replacement.createContext("/", handler);
        replacement.start();
        return replacement;
    }

    /**
     * Writes the article as <id>.html into the folder the server lists and reads. For example,
     * writeArticle(2, "Overtime", "b") makes 2.html titled Overtime. Returns the exact HTML so
     * tests can compare it with what the app shows or caches; name and text go in unescaped.
     */
    String writeArticle(int id, String name, String text) throws IOException {
        String html = "<html><head><title>" + name + "</title></head><body><p>" + text + "</p></body></html>\n";
        // Files.write replaces an existing file, so writing the same id again changes that article
        // in place.
        Files.write(new File(articles.getRoot(), id + ".html").toPath(), html.getBytes(StandardCharsets.UTF_8));
        return html;
    }

    void goOffline() {
        // With no active network info, ConnectivityManager.getActiveNetworkInfo() returns null for
        // the rest of the test.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Reads rows through the adapter and casts each item to String, so it expects the adapter to
     * hold the names themselves; an empty adapter gives an empty list.
     */
    static List<String> shownNames(MostRecentPublications activity) {
        ListView list = activity.findViewById(R.id.list);
        List<String> names = new ArrayList<String>();
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            names.add((String) list.getAdapter().getItem(position));
        }
        return names;
    }

    /**
     * getShownDialogs covers every dialog shown so far in the test. A dialog that is not an
     * AlertDialog would throw ClassCastException, and a null title becomes "null".
     */
    static List<String> shownDialogTitles() {
        List<String> titles = new ArrayList<String>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            titles.add(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
        }
        return titles;
    }
}
