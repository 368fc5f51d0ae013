/*
 * Tests FullArticlePage, which shows the article chosen through articleNameSelected and
 * articleIdSelected in a WebView. The tests expect it to fetch and cache the HTML under the
 * article's name, show that cache when offline and fetch again on refresh. On back it clears the
 * selection and returns to the list only when opened with a start_mode extra. The selection is set
 * directly in preferences, and what the WebView received is read from Robolectric's record of
 * loadDataWithBaseURL.
 */
package com.melbenia.melbenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

public class FullArticlePageTest extends AppTest {

    /**
     * Writes the two keys the page reads its article from, as a tap in the list would.
     */
    private void select(String name, String id) {
        prefs.edit().putString("articleNameSelected", name).putString("articleIdSelected", id).commit();
    }

    private static String shownHtml(FullArticlePage page) {
        WebView content = page.findViewById(R.id.full_content);
        // Only loadDataWithBaseURL is recorded here; if the page never called it, the record is
        // null and .data throws.
        return shadowOf(content).getLastLoadDataWithBaseURL().data;
    }

    @Test
    public void fetchesTheSelectedArticleAndShowsItFromTheCacheOffline() throws Exception {
        String html = writeArticle(7, "Overtime", "first text");
        select("Overtime", "7");
        // With the server down, the first launch cannot fetch, and the next line checks nothing
        // was cached under the article's name.
        server.stop();
        Robolectric.buildActivity(FullArticlePage.class).setup();
        assertFalse(prefs.contains("Overtime"));
        // start() creates a new HttpServer on the same port over the same folder.
        server.start();

        FullArticlePage page = Robolectric.buildActivity(FullArticlePage.class).setup().get();

        assertEquals(html, shownHtml(page));
        // The cache key is the article name, "Overtime", not its id, and the value is the HTML
        // exactly as served.
        assertEquals(html, prefs.getString("Overtime", null));

        // The server copy changes, but offline the page must still show the first text from the
        // cache.
        writeArticle(7, "Overtime", "changed text");
        goOffline();
        FullArticlePage offlinePage = Robolectric.buildActivity(FullArticlePage.class).setup().get();

        assertEquals(html, shownHtml(offlinePage));
        // The progress bar is expected to hide on the cache path too.
        assertEquals(View.GONE, offlinePage.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void refreshButtonShowsTheArticleFetchedAgain() throws Exception {
        writeArticle(7, "Overtime", "first text");
        select("Overtime", "7");
        FullArticlePage page = Robolectric.buildActivity(FullArticlePage.class).setup().get();
        String changed = writeArticle(7, "Overtime", "changed text");

        page.findViewById(R.id.refresh_button_area).performClick();
        // Lets the refresh posted to the main looper finish before the assertions.
        shadowOf(page.getMainLooper()).idle();

        assertEquals(changed, shownHtml(page));
        assertEquals(changed, prefs.getString("Overtime", null));
        assertEquals(View.GONE, page.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void backClearsTheSelectionAndReturnsToTheListWhenOpenedWithStartMode() throws Exception {
        writeArticle(1, "Annual Leave", "a");
        select("Annual Leave", "1");
        // The start_mode extra marks a page opened from a push notification; with it, back is
        // expected to start the list.
        Intent byPush = new Intent(app, FullArticlePage.class).putExtra("start_mode", "came_by_push_notification");
        FullArticlePage page = Robolectric.buildActivity(FullArticlePage.class, byPush).setup().get();
        // Seeded after the page loaded as an older one-row cache. The list started by back still
        // shows article 2, so that start fetches again instead of reading only this cache.
        prefs.edit().putString("article0", "Annual Leave").putInt("number_of_titles_listed", 1).commit();
        writeArticle(2, "Overtime", "b");

        page.findViewById(R.id.back_button_area).performClick();

        // The selection is cleared to empty strings rather than removed.
        assertEquals("", prefs.getString("articleNameSelected", null));
        assertEquals("", prefs.getString("articleIdSelected", null));
        assertTrue(page.isFinishing());
        Intent back = shadowOf(page).getNextStartedActivity();
        assertEquals(MostRecentPublications.class.getName(), back.getComponent().getClassName());
        assertTrue(back.hasExtra("return_mode"));
        // Builds the list from the exact intent back started, return_mode extra included.
        MostRecentPublications list = Robolectric.buildActivity(MostRecentPublications.class, back).setup().get();
        assertEquals(Arrays.asList("Overtime", "Annual Leave"), shownNames(list));

        select("Annual Leave", "1");
        // A plain intent without start_mode, as when the page is opened from the list.
        FullArticlePage fromList = Robolectric.buildActivity(FullArticlePage.class).setup().get();
        fromList.onBackPressed();

        assertEquals("", prefs.getString("articleNameSelected", null));
        assertTrue(fromList.isFinishing());
        // Without start_mode, back only clears the selection and finishes the page; no activity is
        // started.
        assertNull(shadowOf(fromList).getNextStartedActivity());
    }
}
