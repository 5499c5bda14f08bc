/*
 * Pins the rules of UUrl.urlsMatchOnPathAndQuery, both with and without host comparison. It also
 * pins those of UViews.parseAndSetBackgroundColor, which reports whether a colour string was
 * applied.
 */
package com.landaria.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UUrlTest {

    @Test
    public void urlsMatchOnPathAndQueryOnly() {
        String tab = "https://www.example.com/news?cat=1";
        // A trailing slash on the path is ignored.
        assertTrue(UUrl.urlsMatchOnPathAndQuery(tab, "https://www.example.com/news/?cat=1"));
        // The scheme and a fragment are ignored.
        assertTrue(UUrl.urlsMatchOnPathAndQuery(tab, "http://www.example.com/news?cat=1#top"));
        assertTrue(UUrl.urlsMatchOnPathAndQuery(tab, "/news?cat=1"));
        // A URL with no path matches one whose path is /.
        assertTrue(UUrl.urlsMatchOnPathAndQuery("https://www.example.com", "https://www.example.com/"));
        // In this two-argument form the host plays no part.
        assertTrue(UUrl.urlsMatchOnPathAndQuery(tab, "https://cdn.example.org/news?cat=1"));

        // The query must be present and equal.
        assertFalse(UUrl.urlsMatchOnPathAndQuery(tab, "https://www.example.com/news"));
        assertFalse(UUrl.urlsMatchOnPathAndQuery(tab, "https://www.example.com/news?cat=2"));
        assertFalse(UUrl.urlsMatchOnPathAndQuery(tab, "https://www.example.com/sport?cat=1"));
        // A null on either side gives false.
        assertFalse(UUrl.urlsMatchOnPathAndQuery(null, tab));
        assertFalse(UUrl.urlsMatchOnPathAndQuery(tab, null));
    }

    @Test
    public void matchingHostAlsoComparesTheHost() {
        String main = "https://www.example.com/";
        // Host case is ignored, and a missing path again counts as /.
        assertTrue(UUrl.urlsMatchOnPathAndQuery(main, "https://WWW.example.com", true));
        assertFalse(UUrl.urlsMatchOnPathAndQuery(main, "https://other.com/", true));
        assertFalse(UUrl.urlsMatchOnPathAndQuery(main, "https://www.example.com/page", true));
        assertFalse(UUrl.urlsMatchOnPathAndQuery(null, main, true));
        assertFalse(UUrl.urlsMatchOnPathAndQuery(main, null, true));
    }

    @Test
    public void badColourLeavesBackgroundUntouched() {
        View view = new View(RuntimeEnvironment.getApplication());
        assertTrue(UViews.parseAndSetBackgroundColor(view, "#336699"));
        // Each of these returns false; the assertion message names the value that failed.
        for (String bad : new String[]{"blueish", "#12", "", null}) {
            assertFalse(bad, UViews.parseAndSetBackgroundColor(view, bad));
        }
        // The failed calls left the first colour in place.
        assertEquals(Color.parseColor("#336699"), ((ColorDrawable) view.getBackground()).getColor());

        View untouched = new View(RuntimeEnvironment.getApplication());
        // On a fresh view a bad colour sets no background at all.
        assertFalse(UViews.parseAndSetBackgroundColor(untouched, "nope"));
        assertNull(untouched.getBackground());
    }
}
