// Stand-in for the Ant Media WebRTC Android SDK's old WebRTCClient: the media server, camera
// and WebRTC cannot run here, so this keeps the settings it is given and reports stream events
// to the listener, posted to the main thread so they arrive after the call returns. It calls
// nothing native (in particular, nothing on the SurfaceViewRenderers).
package io.antmedia.webrtcandroidframework;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.webrtc.DataChannel;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import io.antmedia.webrtcandroidframework.apprtc.CallActivity;

public class WebRTCClient {
    // No frames are decoded here, so the capture-time map stays empty.
    private static final Map<Long, Long> captureTimeMsMap = new HashMap<>();

    private final IWebRTCListener listener;
    private IDataChannelObserver dataChannelObserver;
    private String streamId;
    private String mode;
    private boolean dataChannelEnabled;
    private boolean streaming = false;
    private boolean audioOn = true;
    private boolean videoOn = true;

    public WebRTCClient(IWebRTCListener listener, Context context) {
        this.listener = listener;
    }

    public static Map<Long, Long> getCaptureTimeMsMapList() {
        return captureTimeMsMap;
    }

    // No video is rendered or captured here, so the renderers, the camera and the scaling are not kept.
    public void setVideoRenderers(SurfaceViewRenderer pipRenderer, SurfaceViewRenderer fullscreenRenderer) {
    }

    public void setOpenFrontCamera(boolean openFrontCamera) {
    }

    public void init(String url, String streamId, String mode, String token, Intent intent) {
        this.streamId = streamId;
        this.mode = mode;
        this.dataChannelEnabled = intent.getBooleanExtra(CallActivity.EXTRA_DATA_CHANNEL_ENABLED, false);
    }

    public void setDataChannelObserver(IDataChannelObserver dataChannelObserver) {
        this.dataChannelObserver = dataChannelObserver;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public void startStream() {
        streaming = true;
        final String id = streamId;
        if ("publish".equals(mode)) {
            post(() -> listener.onPublishStarted(id));
        } else if ("play".equals(mode)) {
            post(() -> listener.onPlayStarted(id));
        }
    }

    public void stopStream() {
        streaming = false;
        final String id = streamId;
        if ("publish".equals(mode)) {
            post(() -> listener.onPublishFinished(id));
        } else if ("play".equals(mode)) {
            post(() -> listener.onPlayFinished(id));
        }
        post(() -> listener.onDisconnected(id));
    }

    // The real client forwards its signalling events to the listener.
    public void onPlayStarted(final String streamId) {
        post(() -> listener.onPlayStarted(streamId));
    }

    public void enableAudio() {
        audioOn = true;
    }

    public void disableAudio() {
        audioOn = false;
    }

    public void enableVideo() {
        videoOn = true;
    }

    public void disableVideo() {
        videoOn = false;
    }

    public boolean isAudioOn() {
        return audioOn;
    }

    public boolean isVideoOn() {
        return videoOn;
    }

    public void switchVideoScaling(RendererCommon.ScalingType scalingType) {
    }

    // There is no media server to list streams, so the list is always empty.
    public void getStreamInfoList() {
        final String id = streamId;
        post(() -> listener.onStreamInfoList(id, new ArrayList<StreamInfo>()));
    }

    public void sendMessageViaDataChannel(final DataChannel.Buffer buffer) {
        final IDataChannelObserver observer = dataChannelObserver;
        final boolean sent = dataChannelEnabled;
        if (observer != null) {
            post(() -> observer.onMessageSent(buffer, sent));
        }
    }

    private void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
