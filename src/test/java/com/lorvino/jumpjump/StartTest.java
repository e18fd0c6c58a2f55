package com.lorvino.jumpjump;

import static org.junit.Assert.assertTrue;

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
        for (int id : new int[]{R.string.app_name, R.string.start_game, R.string.leaderboard, R.string.my}) {
            assertTrue(activity.getString(id), TestSupport.find(activity, activity.getString(id)) != null);
        }
        assertTrue(activity.getString(R.string.app_name).equals("跳跳岛"));
        TestSupport.close(app);
    }
}
