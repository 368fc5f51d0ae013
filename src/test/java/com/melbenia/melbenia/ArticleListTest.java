/*
 * Tests the list screen, MostRecentPublications, against articles written into the server's
 * folder. It checks that an online launch lists them newest first and caches them, that an offline
 * launch warns and shows only the cache, and that refresh picks up a new article. It also checks
 * that tapping a row records the selection and opens FullArticlePage, and that a malformed reply
 * stops caching partway. setup() runs create, start and resume, and since AsyncTasks run inline,
 * each fetch has finished when it returns.
 */
package com.melbenia.melbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ArticleListTest extends AppTest {

    @Test
    public void firstLaunchOnlineListsAndCachesTheNewestArticles() throws Exception {
        writeArticle(1, "Annual Leave", "a");
        writeArticle(2, "Overtime", "b");

        MostRecentPublications activity = Robolectric.buildActivity(MostRecentPublications.class).setup().get();

        // Ids come back highest first, so "Overtime" (id 2) comes before "Annual Leave" (id 1).
        assertEquals(Arrays.asList("Overtime", "Annual Leave"), shownNames(activity));
        // Expected cache layout: row n keeps its name under "article"+n and its id, as a string,
        // under "articleId"+n, with the row count under number_of_titles_listed.
        assertEquals("Overtime", prefs.getString("article0", null));
        assertEquals("2", prefs.getString("articleId0", null));
        assertEquals("Annual Leave", prefs.getString("article1", null));
        assertEquals("1", prefs.getString("articleId1", null));
        assertEquals(2, prefs.getInt("number_of_titles_listed", 0));
        // The progress bar is expected to be hidden once loading ends.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void offlineLaunchWarnsAndShowsTheCachedListWithoutFetching() throws Exception {
        writeArticle(2, "Fresh", "b");
        // Offline before the first launch, so nothing has been cached yet.
        goOffline();

        Robolectric.buildActivity(MostRecentPublications.class).setup();

        assertTrue(shownDialogTitles().contains("No Connection"));
        // article0 is still absent even though the server holds article 2, so the offline launch
        // made no fetch.
        assertFalse(prefs.contains("article0"));

        // Seeds the cache by hand with the keys a fetch writes; commit() finishes the write before
        // the next launch reads it.
        prefs.edit().putString("article0", "Cached").putString("articleId0", "1").putInt("number_of_titles_listed", 1).commit();
        MostRecentPublications activity = Robolectric.buildActivity(MostRecentPublications.class).setup().get();

        // "Cached" shows instead of "Fresh", so the offline launch reads preferences rather than
        // the server.
        assertEquals(Collections.singletonList("Cached"), shownNames(activity));
    }

    @Test
    public void refreshButtonShowsAnArticleTheServerGained() throws Exception {
        writeArticle(1, "Annual Leave", "a");
        MostRecentPublications activity = Robolectric.buildActivity(MostRecentPublications.class).setup().get();
        // Written after the first load, so only the refresh can bring it into the list.
        writeArticle(2, "Overtime", "b");

        activity.findViewById(R.id.refresh_button_area).performClick();
        // Runs whatever the click posted to the main looper, so the refreshed list is in place
        // before the assertion.
        shadowOf(activity.getMainLooper()).idle();

        assertEquals(Arrays.asList("Overtime", "Annual Leave"), shownNames(activity));
    }

    @Test
    public void tappingARowSelectsItsArticleAndOpensIt() throws Exception {
        writeArticle(1, "Annual Leave", "a");
        writeArticle(2, "Overtime", "b");
        MostRecentPublications activity = Robolectric.buildActivity(MostRecentPublications.class).setup().get();
        ListView list = activity.findViewById(R.id.list);

        // Row 1 is "Annual Leave" because the list is newest first. Clicking the built row view,
        // not the ListView, expects the click listener to sit on each row.
        list.getAdapter().getView(1, null, list).performClick();

        assertEquals("Annual Leave", prefs.getString("articleNameSelected", null));
        assertEquals("1", prefs.getString("articleIdSelected", null));
        // getNextStartedActivity gives the intent the activity started, without running the new
        // activity.
        assertEquals(FullArticlePage.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aReplyWhoseSecondArticleHasNoNameStoresNoCount() throws Exception {
        // Every request gets a list whose second entry has no articleName.
        HttpServer broken = serveInstead(exchange -> {
            byte[] reply = "{\"articles\":[{\"articleId\":\"5\",\"articleName\":\"Kept\"},{\"articleId\":\"6\"}]}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        try {
            MostRecentPublications activity = Robolectric.buildActivity(MostRecentPublications.class).setup().get();

            // Nothing is shown, yet the first entry's id is stored. Neither the second row nor the
            // count is written, so caching stops at the failing entry before the count is written.
            assertEquals(Collections.emptyList(), shownNames(activity));
            assertEquals("5", prefs.getString("articleId0", null));
            assertFalse(prefs.contains("article1"));
            assertFalse(prefs.contains("number_of_titles_listed"));
        } finally {
            // The finally block frees port 8080 even when an assertion fails, so the next test's
            // server can bind it.
            broken.stop(0);
        }
    }
}
