/*
 * Runs the shared tests of ScreenTestBase against LiveActivity and adds tests only this screen
 * has. These cover loading the video's details, playing its stream, the ended-video dialog,
 * switching video through playVideo or a new intent, and picture-in-picture. The tests read the
 * activity's state through the base's view helpers and through reflection on its private fields,
 * so those field names must stay as they are.
 */
package com.quarania.streamnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.Rational;

import androidx.appcompat.app.AlertDialog;

import com.quarania.streamnow.model.Video;
import com.quarania.streamnow.ui.activity.LiveActivity;

import io.antmedia.webrtcandroidframework.WebRTCClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LiveActivityTest extends ScreenTestBase {

    @Override
    protected Intent intent(int videoId, String uniqueId, boolean isStreaming) {
        return LiveActivity.getLiveIntent(context(), videoId, uniqueId, isStreaming);
    }

    @Override
    protected Class<? extends Activity> screen() {
        return LiveActivity.class;
    }

    @Test
    public void opensTheVideoAndPlaysItsStream() {
        Activity activity = open(2, "room-2", false);
        assertEquals("Alice", text(activity, R.id.userName));
        assertEquals("Members-only guitar lesson", text(activity, R.id.title));
        assertEquals("A paid, private lesson on fingerpicking.", text(activity, R.id.description));
        assertTrue(shown(activity, R.id.amountLayout));
        assertEquals("$ 5", text(activity, R.id.payment_status));
        // Opened with isStreaming false, the screen is in play mode with the stream id from the
        // reply, not the room-2 uniqueId.
        assertEquals("play", field(activity, "webRTCMode"));
        assertEquals("stream-2", field(activity, "streamId"));
    }

    /**
     * For video 3 the test expects the ended dialog instead of a stream. controller() is used so
     * that nothing waits for the content layout.
     */
    @Test
    public void anEndedVideoTellsTheViewer() {
        controller(3, "room-3", false);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(context().getString(R.string.streaming_has_ended), dialogMessage());
    }

    @Test
    public void playVideoReloadsTheScreenForThatVideo() {
        LiveActivity activity = (LiveActivity) open(1, "room-1", false);
        Video video = new Video();
        video.setVideoId(4);
        // playVideo, the InvoiceDialog callback, is given a Video with only its id set. The screen
        // must load the title and owner from the server.
        activity.playVideo(video);
        waitUntil(() -> text(activity, R.id.title).equals("Garden walk"));
        assertEquals("Carol", text(activity, R.id.userName));
    }

    @Test
    public void entersPictureInPictureWhenTheUserLeaves() {
        ActivityController<? extends Activity> controller = controller(1, "room-1", false);
        LiveActivity activity = (LiveActivity) controller.get();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The expected picture-in-picture ratio is built from the display's xdpi and ydpi, each
        // rounded to a whole number.
        assertEquals(new Rational(Math.round(metrics.xdpi), Math.round(metrics.ydpi)), activity.getPipRatio());
        assertFalse(activity.isInPictureInPictureMode());
        // userLeaving drives the activity's user-leave hint, which is expected to enter
        // picture-in-picture.
        controller.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void aNewIntentReloadsTheScreen() throws Exception {
        List<JSONObject> received = new CopyOnWriteArrayList<>();
        // The peer joins room-4 before the screen opens. A comment it receives later proves the
        // screen moved its chat from room-1 to room-4.
        joinChat("room-4", received);
        ActivityController<? extends Activity> controller = controller(1, "room-1", false);
        Activity activity = controller.get();
        waitUntil(() -> text(activity, R.id.title).equals("Morning coffee chat"));
        WebRTCClient first = field(activity, "webRTCClient");
        // newIntent reuses the same activity. The test then checks the new uniqueId, that the old
        // WebRTC client stopped, and that chat now goes to the new room.
        controller.newIntent(intent(4, "room-4", false));
        waitUntil(() -> text(activity, R.id.title).equals("Garden walk"));
        assertEquals("room-4", field(activity, "uniqueId"));
        assertFalse(first.isStreaming());
        waitForChat(activity);
        send(activity, "hi");
        waitUntil(() -> received.size() == 1);
    }
}
