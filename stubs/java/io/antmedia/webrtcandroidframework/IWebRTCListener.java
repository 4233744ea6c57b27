// Stand-in for the Ant Media WebRTC Android SDK's old IWebRTCListener: the stream event
// callbacks that the live screens implement.
package io.antmedia.webrtcandroidframework;

import java.util.ArrayList;

import de.tavendo.autobahn.WebSocket;

public interface IWebRTCListener {

    void onPublishStarted(String streamId);

    void onPublishFinished(String streamId);

    void onPlayStarted(String streamId);

    void onPlayFinished(String streamId);

    void noStreamExistsToPlay(String streamId);

    void onError(String description, String streamId);

    void onSignalChannelClosed(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, String streamId);

    void streamIdInUse(String streamId);

    void onIceConnected(String streamId);

    void onIceDisconnected(String streamId);

    void onTrackList(String[] tracks);

    void onBitrateMeasurement(String streamId, int targetBitrate, int videoBitrate, int audioBitrate);

    void onStreamInfoList(String streamId, ArrayList<StreamInfo> streamInfoList);

    void onDisconnected(String streamId);
}
