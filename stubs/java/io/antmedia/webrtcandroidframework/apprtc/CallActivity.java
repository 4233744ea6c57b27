// Stand-in for the Ant Media WebRTC Android SDK's old apprtc CallActivity: only the constants
// the screens read (the permission list and the intent extra keys).
package io.antmedia.webrtcandroidframework.apprtc;

import android.Manifest;

public class CallActivity {
    public static final String[] MANDATORY_PERMISSIONS = {
            Manifest.permission.MODIFY_AUDIO_SETTINGS,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.CAMERA
    };

    public static final String EXTRA_CAPTURETOTEXTURE_ENABLED = "capture_to_texture_enabled";
    public static final String EXTRA_VIDEO_FPS = "video_fps";
    public static final String EXTRA_VIDEO_BITRATE = "video_bitrate";
    public static final String EXTRA_DATA_CHANNEL_ENABLED = "data_channel_enabled";
}
