// Stand-in for the Ant Media WebRTC Android SDK's old IDataChannelObserver: the data-channel
// callbacks that the live screens implement.
package io.antmedia.webrtcandroidframework;

import org.webrtc.DataChannel;

public interface IDataChannelObserver {

    void onBufferedAmountChange(long previousAmount, String dataChannelLabel);

    void onStateChange(DataChannel.State state, String dataChannelLabel);

    void onMessage(DataChannel.Buffer buffer, String dataChannelLabel);

    void onMessageSent(DataChannel.Buffer buffer, boolean successful);
}
