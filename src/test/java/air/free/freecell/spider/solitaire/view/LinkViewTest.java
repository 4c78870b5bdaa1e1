/*
 * Checks that LinkView, opened with url and title extras, loads that url in its web view and shows
 * the title in the action bar. It also checks that LinkView finishes when the home (up) item is
 * clicked.
 */
package air.free.freecell.spider.solitaire.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import air.free.freecell.spider.solitaire.App;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinkViewTest {
    @Test
    public void showsTheLinkWithItsTitleAndClosesOnHome() {
        Intent open = new Intent(App.ins, LinkView.class).putExtra("url", "http://127.0.0.1:18090/").putExtra("title", "Help");
        LinkView link = Robolectric.buildActivity(LinkView.class, open).setup().get();
        assertEquals("http://127.0.0.1:18090/", shadowOf(link._webView).getLastLoadedUrl());
        assertEquals("Help", link.getActionBar().getTitle());
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(link).clickMenuItem(android.R.id.home));
        assertTrue(link.isFinishing());
    }
}
