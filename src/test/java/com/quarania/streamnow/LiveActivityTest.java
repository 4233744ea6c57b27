package com.quarania.streamnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.quarania.streamnow.ui.activity.LiveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest extends ScreenTestBase {

    private LiveActivity openAsViewer(int videoId, String uniqueId) {
        LiveActivity activity = start(LiveActivity.class, LiveActivity.getLiveIntent(context(), videoId, uniqueId, false));
        waitUntil(() -> shown(activity, R.id.contentLayout));
        return activity;
    }

    @Test
    public void opensTheVideoFromTheApiAndPlaysItsStream() {
        LiveActivity activity = openAsViewer(2, "room-2");
        assertEquals("Alice", text(activity, R.id.userName));
        assertTrue(shown(activity, R.id.amountLayout));
        assertEquals("stream-2", field(activity, "streamId"));
    }
}
