// Stand-in for the Ant Media WebRTC Android SDK's old StreamInfo: the screens only name the
// type, so it has no members.
package io.antmedia.webrtcandroidframework;

public class StreamInfo {
}
