/*
 * Runs the shared tests of ScreenTestBase against AntMediaActivity and adds tests of its own
 * WebRTC controls. These cover publishing as the broadcaster, playing as a viewer, the mute and
 * camera buttons, the data channel, and the SDK callbacks that show toasts. Most tests begin with
 * broadcast(), which signs in user 1, opens video 2 as a stream and waits for the publish toast.
 * SDK callbacks are called straight on the activity. Each check reads the latest toast, so the
 * order of calls within a test matters.
 */
package com.quarania.streamnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.quarania.streamnow.ui.activity.antMedia.AntMediaActivity;

import de.tavendo.autobahn.WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification;

import io.antmedia.webrtcandroidframework.WebRTCClient;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.webrtc.DataChannel;

@RunWith(RobolectricTestRunner.class)
public class AntMediaActivityTest extends ScreenTestBase {

    @Override
    protected Intent intent(int videoId, String uniqueId, boolean isStreaming) {
        // The intent comes from the activity's own static builder, so its extras are the ones the
        // screen reads.
        return AntMediaActivity.getAntMediaIntent(context(), videoId, uniqueId, isStreaming);
    }

    @Override
    protected Class<? extends Activity> screen() {
        return AntMediaActivity.class;
    }

    /**
     * User 1 opening video 2 with isStreaming true is the broadcaster case. Waiting for the
     * publish toast means the client is already publishing before any test presses a button.
     */
    private AntMediaActivity broadcast() {
        signIn(1, "alice-token");
        AntMediaActivity activity = (AntMediaActivity) open(2, "room-2", true);
        waitForToast("Publish started");
        return activity;
    }

    private static WebRTCClient client(Activity activity) {
        // Read by reflection, so this depends on the activity keeping a field named webRTCClient.
        return field(activity, "webRTCClient");
    }

    private static void idle() {
        // Runs the main-thread work that is already queued, such as the toasts that data-channel
        // sends post back. It does not move the looper's clock forward.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensAndPublishesTheStream() {
        AntMediaActivity activity = broadcast();
        assertEquals("Members-only guitar lesson", text(activity, R.id.title));
        assertEquals("$ 5", text(activity, R.id.payment_status));
        assertFalse(shown(activity, R.id.popup));
        // The publish id comes from the video's reply and differs from the room-2 uniqueId passed
        // in the intent.
        assertEquals("stream-2", field(activity, "publishStreamId"));
        assertTrue(client(activity).isStreaming());
    }

    /**
     * Opened as the default user 2 with isStreaming false, the screen plays the stream, so no
     * publish toast may appear.
     */
    @Test
    public void aViewerPlaysTheStream() {
        open(1, "room-1", false);
        waitForToast("Play started");
        assertFalse(ShadowToast.showedToast("Publish started"));
    }

    @Test
    public void muteAndCameraButtonsFlipTheClient() {
        AntMediaActivity activity = broadcast();
        click(activity, R.id.mute);
        assertFalse(client(activity).isAudioOn());
        // Each tap changes both the client's audio state and the button's icon, and turning audio
        // off also shows a toast.
        assertEquals(R.drawable.ic_mute, iconOf(activity, R.id.mute));
        assertEquals("You have been muted", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.mute);
        assertTrue(client(activity).isAudioOn());
        assertEquals(R.drawable.ic_unmute, iconOf(activity, R.id.mute));
        click(activity, R.id.camera);
        assertFalse(client(activity).isVideoOn());
        assertEquals(R.drawable.ic_no_video, iconOf(activity, R.id.camera));
        assertEquals("Your video is disabled", ShadowToast.getTextOfLatestToast());
        click(activity, R.id.camera);
        assertTrue(client(activity).isVideoOn());
        assertEquals(R.drawable.ic_video_camera, iconOf(activity, R.id.camera));
    }

    /**
     * With the server stopped, the video never loads and the WebRTC client is never set up. The
     * taps must then leave both icons as they were.
     */
    @Test
    public void untilTheStreamIsSetUpTheButtonsDoNothing() throws Exception {
        stopBackend();
        signIn(1, "alice-token");
        // This uses controller() rather than open(), because open() waits for the content layout,
        // which never shows without a reply.
        AntMediaActivity activity = (AntMediaActivity) controller(2, "room-2", true).get();
        waitForToast(context().getString(R.string.api_error));
        click(activity, R.id.mute);
        click(activity, R.id.camera);
        assertEquals(R.drawable.ic_unmute, iconOf(activity, R.id.mute));
        assertEquals(R.drawable.ic_video_camera, iconOf(activity, R.id.camera));
    }

    @Test
    public void withoutPermissionsNeitherButtonsNorDataChannel() {
        // Only CAMERA is withdrawn from the permissions granted in startBackend. The screen
        // reports it by toast and leaves the mute button without a listener.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        signIn(1, "alice-token");
        AntMediaActivity activity = (AntMediaActivity) controller(2, "room-2", true).get();
        assertTrue(ShadowToast.showedToast("Permission android.permission.CAMERA is not granted"));
        assertFalse(activity.findViewById(R.id.mute).hasOnClickListeners());
        // Publishing still starts, but the data channel cannot send, so sendTextMessage ends with
        // the failure toast.
        waitForToast("Publish started");
        activity.sendTextMessage("hi");
        idle();
        assertEquals("Could not send the text message", ShadowToast.getTextOfLatestToast());
    }

    /**
     * onOffAudio and onOffVideo get null, so each flip has to come from the client's own state and
     * not from the tapped view. Two calls return both to on.
     */
    @Test
    public void onOffFlipsByTheClientsOwnState() {
        AntMediaActivity activity = broadcast();
        activity.onOffAudio(null);
        activity.onOffVideo(null);
        assertFalse(client(activity).isAudioOn() || client(activity).isVideoOn());
        activity.onOffAudio(null);
        activity.onOffVideo(null);
        assertTrue(client(activity).isAudioOn() && client(activity).isVideoOn());
    }

    @Test
    public void textMessagesGoOverTheDataChannel() {
        AntMediaActivity activity = broadcast();
        activity.sendTextMessage("hi");
        idle();
        assertEquals("Message is sent", ShadowToast.getTextOfLatestToast());
        // An incoming buffer of UTF-8 bytes is expected to show as a toast with the New Message
        // prefix.
        activity.onMessage(new DataChannel.Buffer(ByteBuffer.wrap("yo".getBytes(StandardCharsets.UTF_8)), false), "stream-2");
        assertEquals("New Message: yo", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Calling startStreaming on a screen that is already publishing stops the current stream. Only
     * a later onDisconnected shows the reconnect toast.
     */
    @Test
    public void aRestartIsReportedAsStoppedAndADropAsReconnecting() {
        AntMediaActivity activity = broadcast();
        activity.startStreaming();
        idle();
        assertTrue(ShadowToast.showedToast("Stopped the stream"));
        assertFalse(ShadowToast.showedToast("Disconnected Attempting to reconnect"));
        activity.onDisconnected("stream-2");
        assertEquals("Disconnected Attempting to reconnect", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSdkEventsShowTheirToasts() {
        AntMediaActivity activity = broadcast();
        activity.onPlayStarted("stream-2");
        assertEquals("Play started", ShadowToast.getTextOfLatestToast());
        activity.onBitrateMeasurement("stream-2", 1000, 900, 150);
        assertEquals("low bandwidth", ShadowToast.getTextOfLatestToast());
        // getTextOfLatestToast keeps the last toast that was shown. This check therefore passes
        // whether the second measurement shows the same toast again or shows none.
        activity.onBitrateMeasurement("stream-2", 2000, 900, 150);
        assertEquals("low bandwidth", ShadowToast.getTextOfLatestToast());
        activity.streamIdInUse("stream-2");
        assertEquals("Stream id is already in use.", ShadowToast.getTextOfLatestToast());
        activity.onError("boom", "stream-2");
        assertEquals("Error: boom", ShadowToast.getTextOfLatestToast());
        activity.onSignalChannelClosed(WebSocketCloseNotification.CONNECTION_LOST, "stream-2");
        assertEquals("Signal channel closed with code CONNECTION_LOST", ShadowToast.getTextOfLatestToast());
        // With no stream to play, the screen is expected to finish itself.
        activity.noStreamExistsToPlay("stream-2");
        assertTrue(activity.isFinishing());
    }

    /**
     * No latency value is checked. The test passes once the screen logs its failure text under the
     * MainActivity tag, which shows that the request was made and its error handled.
     */
    @Test
    public void asksTheMediaServerForTheLatency() {
        AntMediaActivity activity = broadcast();
        activity.calculateAbsoluteLatency("stream-2");
        waitUntil(() -> ShadowLog.getLogsForTag("MainActivity").stream().anyMatch(log -> log.msg.equals("That didn't work!")));
    }
}
