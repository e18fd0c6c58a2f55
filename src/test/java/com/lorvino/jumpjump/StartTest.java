/*
 * Checks the first screens: once the first run is passed, home shows the title and its three tabs;
 * on a real first run the terms viewer pages forward and back with prev and next disabled at the
 * ends, and agreeing leads to the declaration.
 */
package com.lorvino.jumpjump;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsOnTheHomeScreenWithItsThreeTabs() {
        TestSupport.pastFirstRun(true);
        ActivityController<MainActivity> app = TestSupport.launch();
        MainActivity activity = app.get();
        // Each missing label is named in the failure message.
        for (int id : new int[]{R.string.app_name, R.string.start_game, R.string.leaderboard, R.string.my}) {
            assertTrue(activity.getString(id), TestSupport.find(activity, activity.getString(id)) != null);
        }
        assertTrue(activity.getString(R.string.app_name).equals("跳跳岛"));
        TestSupport.close(app);
    }

    @Test
    public void aFirstRunPagesThroughTheTermsAndKeepsTheCheckbox() {
        ActivityController<MainActivity> app = TestSupport.launch();
        MainActivity a = app.get();
        // The box is ticked before the terms are viewed, so reaching the declaration after
        // agreeing shows the tick survived the viewer.
        TestSupport.click(a, R.string.terms_check);
        TestSupport.click(a, R.string.terms_view);
        TextView prev = TestSupport.find(a, a.getString(R.string.prev_page));
        TextView next = TestSupport.find(a, a.getString(R.string.next_page));
        assertFalse(prev.isEnabled());
        // Counts pages by clicking next until it is disabled: with 3 pages, next is clicked twice,
        // pages ends at 3 and the label reads page 3 of 3.
        int pages = 1;
        for (; next.isEnabled(); pages++) TestSupport.click(a, R.string.next_page);
        assertTrue(pages > 1 && prev.isEnabled());
        assertNotNull(TestSupport.find(a, a.getString(R.string.doc_page_format, pages, pages)));
        // Going back pages - 1 times must return to page 1 with only next enabled.
        for (int i = 1; i < pages; i++) TestSupport.click(a, R.string.prev_page);
        assertNotNull(TestSupport.find(a, a.getString(R.string.doc_page_format, 1, pages)));
        assertTrue(next.isEnabled() && !prev.isEnabled());

        TestSupport.click(a, R.string.got_it);
        TestSupport.click(a, R.string.terms_agree);
        assertTrue(TestSupport.shows(a, a.getString(R.string.declaration_title)));
        TestSupport.close(app);
    }
}
