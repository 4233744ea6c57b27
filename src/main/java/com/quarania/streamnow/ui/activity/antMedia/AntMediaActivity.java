/*
 * Runs one live video screen for two roles: a broadcaster publishes the camera over WebRTC, and a
 * viewer plays the same stream and can follow, block or share its owner. onCreate binds the views
 * and calls handleIntent, which starts loadVideo; when the server answers, loadVideo stores the
 * parsed Video, fills the header, reopens the Socket.IO chat in the video's room, starts a
 * 10-second status poll and finally calls setUpStreaming with the returned stream key. Chat
 * comments from the socket and from the send button go into one list shared with the adapter.
 * Leaving goes through a confirmation dialog, and onDestroy stops the poll, the socket and the
 * WebRTC client.
 */
package com.quarania.streamnow.ui.activity.antMedia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.quarania.streamnow.R;
import com.quarania.streamnow.model.Comment;
import com.quarania.streamnow.model.Video;
import com.quarania.streamnow.network.APIClient;
import com.quarania.streamnow.network.APIInterface;
import com.quarania.streamnow.ui.adapter.CommentsAdapter;
import com.quarania.streamnow.util.AppUtils;
import com.quarania.streamnow.util.ConfigParser;
import com.quarania.streamnow.util.KeyboardUtils;
import com.quarania.streamnow.util.NetworkUtils;
import com.quarania.streamnow.util.ParserUtils;
import com.quarania.streamnow.util.UiUtils;
import com.quarania.streamnow.util.sharedpref.PrefUtils;
import com.wang.avi.AVLoadingIndicatorView;

import de.tavendo.autobahn.WebSocket;

import hani.momanii.supernova_emoji_library.Actions.EmojIconActions;
import hani.momanii.supernova_emoji_library.Helper.EmojiconEditText;

import io.antmedia.webrtcandroidframework.IDataChannelObserver;
import io.antmedia.webrtcandroidframework.IWebRTCListener;
import io.antmedia.webrtcandroidframework.StreamInfo;
import io.antmedia.webrtcandroidframework.WebRTCClient;
import io.antmedia.webrtcandroidframework.apprtc.CallActivity;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

import retrofit2.Call;
import retrofit2.Callback;

import timber.log.Timber;

public class AntMediaActivity extends Activity implements IWebRTCListener, IDataChannelObserver {
    public static final String UNIQUE_ID = "unique_id";
    public static final String SERVER_ADDRESS = "media-server.example:5443";
    /**
     * WebSocket signalling endpoint passed to WebRTCClient.init in setUpStreaming; it and REST_URL
     * share the same host and port.
     */
    public static final String SERVER_URL = "wss://" + SERVER_ADDRESS + "/WebRTCAppEE/websocket";
    /**
     * Base of the REST call in calculateAbsoluteLatency; the other server calls in this class go
     * through apiInterface instead.
     */
    public static final String REST_URL = "https://" + SERVER_ADDRESS + "/WebRTCAppEE/rest/v2";
    /**
     * Kept private, so other classes set this extra through getAntMediaIntent rather than by name.
     */
    private static final String IS_STREAMING = "isStreaming";
    public static final String VIDEO_ID = "video_id";
    public static final String VIDEO_TITLE = "videoTitle";
    public static final String VIDEO_SHARE_URL = "videoShareUrl";
    public static final String VIDEO_URL = "videoUrl";
    public static final String TITLE = "title";
    public static final String DESCRIPTION = "description";
    public static final String PICTURE = "picture";
    public static final String TYPE = "type";
    public static final String VIEWS = "views";
    public static final String PAYMENT_STATUS = "paymentStatus";
    public static final String SHARE_LINK = "link";
    @BindView(R.id.emojiToggle)
    ImageView emoticonToggle;
    public static final String AMOUNT = "amount";
    private int videoId;
    @BindView(R.id.commentsView)
    RecyclerView commentsRecycler;
    @BindView(R.id.popup)
    View popupView;
    @BindView(R.id.contentLayout)
    LinearLayout contentLayout;
    @BindView(R.id.commentLayout)
    LinearLayout commentLayout;
    @BindView(R.id.comment)
    EmojiconEditText etComment;
    @BindView(R.id.progress)
    AVLoadingIndicatorView progress;
    @BindView(R.id.userImage)
    CircularImageView userImage;
    @BindView(R.id.amountLayout)
    RelativeLayout amountLayout;
    @BindView(R.id.payment_status)
    TextView paymentStatus;
    @BindView(R.id.send)
    ImageButton sendMsgBtn;
    @BindView(R.id.userName)
    TextView userName;
    @BindView(R.id.viewCount)
    TextView views;
    @BindView(R.id.title)
    TextView title;
    @BindView(R.id.description)
    TextView description;
    private CommentsAdapter commentsAdapter;
    private APIInterface apiInterface;
    private PrefUtils prefUtils;
    private ArrayList<Comment> comments = new ArrayList<>();
    private String uniqueId;
    private Socket socket;
    /**
     * Starts false because setUpViewStuff hides the overlay two seconds after start, so the first
     * switchLayout tap shows it again.
     */
    private boolean layoutVisible = false;
    private Video video;
    /**
     * Created on the main thread in field initialisation, so streamCheckRunnable runs on the UI
     * thread and can touch views directly.
     */
    private Handler streamCheckHandler = new Handler();
    /**
     * Set by startStreaming when it restarts a running stream, and read and cleared by
     * onDisconnected, so one deliberate restart is paired with one disconnect message.
     */
    private boolean stoppedStream = false;
    public boolean isStreaming = false; // Check whether user start streaming or viewing - live video

    private WebRTCClient webRTCClient;
    private SurfaceViewRenderer cameraViewRenderer;
    private String publishStreamId;
    /**
     * Defaults to publishing; setUpStreaming switches it to "play" when isStreaming is false,
     * before the client is initialised with it.
     */
    private String webRTCMode = "publish";
    private boolean enableDataChannel = true;
    private String operationName = "";
    private String videoShareUrl;
    private String videoTitle;
    ImageView mute;
    ImageView camera;
    /**
     * Button-side copies of the audio and video state, flipped only by the mute and camera
     * listeners in onCreate; onOffAudio and onOffVideo query the client instead and leave these
     * unchanged.
     */
    Boolean audioOn = true;
    Boolean videoOn = true;

    /**
     * Filled from the data object of the getSingleVideo reply in loadVideo, and used by
     * setUpStreaming as the stream id for both publishing and playing.
     */
    String stream_key;

    /**
     * Only the video id, the role and the unique id are put here; handleIntent also reads
     * VIDEO_SHARE_URL and VIDEO_TITLE, which stay null unless the caller adds them. A viewer's
     * intent also gets FLAG_ACTIVITY_NEW_TASK, so it can be started from a non-activity context.
     */
    public static Intent getAntMediaIntent(Context context, int videoId, String uniqueId, boolean isStreaming) {
        Intent intent = new Intent(context, AntMediaActivity.class);
        intent.putExtra(VIDEO_ID, videoId);
        intent.putExtra(IS_STREAMING, isStreaming);
        intent.putExtra(UNIQUE_ID, uniqueId);
        if (!isStreaming)
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Bitwise OR of three system UI flags: stable layout, hidden status bar, and content laid out
     * behind it.
     */
    final int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

    /**
     * The order matters here: the content view must be set before findViewById and
     * ButterKnife.bind, and binding must come before handleIntent, because handleIntent configures
     * popupView and loadVideo uses progress and contentLayout. A missing permission only shows a
     * toast and returns, which skips the intent extras and the button listeners below, while the
     * video request started by handleIntent still runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView; Android throws if a feature is
        // requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_ant_media);
        mute = findViewById(R.id.mute);
        camera = findViewById(R.id.camera);
        cameraViewRenderer = findViewById(R.id.camera_view_renderer);
        apiInterface = APIClient.getClient().create(APIInterface.class);
        prefUtils = PrefUtils.getInstance(this);
        ButterKnife.bind(this);

        // The adapter is built afterwards in setUpViewStuff around this same list, so the socket's
        // message listener and addNewCommentToData both add to what the adapter shows.
        comments = new ArrayList<>();

        handleIntent(getIntent());
        initSocket();

        setUpViewStuff();

        // Checks every permission WebRTC capture needs and stops at the first one that is not
        // granted.
        for (String permission : CallActivity.MANDATORY_PERMISSIONS) {
            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, "Permission " + permission + " is not granted", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // WebRTCClient.init reads these settings from this intent in setUpStreaming, which runs
        // from a network callback after onCreate has returned, so they are already present by
        // then: texture capture on, 30 frames per second, 1500 bitrate and the data channel flag.
        getIntent().putExtra(CallActivity.EXTRA_CAPTURETOTEXTURE_ENABLED, true);
        getIntent().putExtra(CallActivity.EXTRA_VIDEO_FPS, 30);
        getIntent().putExtra(CallActivity.EXTRA_VIDEO_BITRATE, 1500);
        getIntent().putExtra(CallActivity.EXTRA_DATA_CHANNEL_ENABLED, enableDataChannel);

        try {
            // Audio starts on, so the first tap mutes. webRTCClient exists only after
            // setUpStreaming, so until the video has loaded a tap does nothing.
            mute.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (webRTCClient == null) return;
                    if (audioOn) {
                        webRTCClient.disableAudio();
                        Drawable res = getResources().getDrawable(R.drawable.ic_mute);
                        mute.setImageDrawable(res);
                        UiUtils.showShortToast(getApplicationContext(), "You have been muted");
                        audioOn = false;
                    } else if (!audioOn) {
                        webRTCClient.enableAudio();
                        Drawable res = getResources().getDrawable(R.drawable.ic_unmute);
                        mute.setImageDrawable(res);
                        UiUtils.showShortToast(getApplicationContext(), "You have been unmuted");
                        audioOn = true;
                    }
                }
            });

            camera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The flag flips in step with the client call.
                    if (webRTCClient == null) return;
                    if (videoOn) {
                        webRTCClient.disableVideo();
                        Drawable res = getResources().getDrawable(R.drawable.ic_no_video);
                        camera.setImageDrawable(res);
                        UiUtils.showShortToast(getApplicationContext(), "Your video is disabled");
                        videoOn = false;
                    } else if (!videoOn) {
                        webRTCClient.enableVideo();
                        Drawable res = getResources().getDrawable(R.drawable.ic_video_camera);
                        camera.setImageDrawable(res);
                        UiUtils.showShortToast(getApplicationContext(), "Your video is enabled");
                        videoOn = true;
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUpStreaming() {
        // The activity is both the WebRTC listener and, through setDataChannelObserver, the
        // data-channel observer. The broadcaster publishes; a viewer plays the stream.
        if (!isStreaming) webRTCMode = "play";
        // The activity is passed twice, once as the Context and once as the listener that receives
        // the publish and play callbacks below.
        webRTCClient = new WebRTCClient(this,this);

        // The broadcaster and the viewer both use the server's stream key, so the viewer plays
        // exactly the id that the broadcaster publishes.
        publishStreamId = stream_key;

        // Only the second renderer slot gets a view; the single SurfaceViewRenderer from the
        // layout shows the stream.
        webRTCClient.setVideoRenderers(null, cameraViewRenderer);
        webRTCClient.setOpenFrontCamera(true);
        webRTCClient.init(SERVER_URL, publishStreamId, webRTCMode, "tokenId", this.getIntent());

        webRTCClient.setDataChannelObserver(this);

        startStreaming();
    }

    /**
     * A null intent returns before loadVideo, so nothing loads and videoId stays 0. Otherwise the
     * role decides the extra setup: a viewer sends a view-count update and gets the follow/block
     * menu, and a broadcaster has the menu hidden.
     */
    private void handleIntent(Intent intent) {
        if (intent == null) return;
        // A missing extra gives 0, which is then sent to the server as the video id.
        videoId = intent.getIntExtra(VIDEO_ID, 0);
        uniqueId = intent.getStringExtra(UNIQUE_ID);
        videoShareUrl = intent.getStringExtra(VIDEO_SHARE_URL);
        videoTitle = intent.getStringExtra(VIDEO_TITLE);
        isStreaming = intent.getBooleanExtra(IS_STREAMING, false);
        if (!isStreaming) {
            getViewCountForVideo(videoId);

            popupView.setVisibility(View.VISIBLE);
            // Taps do nothing until loadVideo has parsed the video, because the menu needs its
            // owner id and follow state.
            popupView.setOnClickListener(view -> {
                if (video == null) return;
                PopupMenu popupMenu = new PopupMenu(this, view);
                popupMenu.getMenuInflater().inflate(R.menu.video_menu, popupMenu.getMenu());

                // The single follow item is relabelled to match the current state, so the same
                // menu entry both follows and unfollows.
                popupMenu.getMenu().findItem(R.id.follow)
                        .setTitle(getResources().getString(video.isFollowingUser() ? R.string.unfollow : R.string.follow));

                popupMenu.setOnMenuItemClickListener(item -> {
                    switch (item.getItemId()) {
                        case R.id.follow:
                            // The local follow flag flips right away; only a network failure
                            // sets it back. The server reply only produces a toast, and
                            // unfollowing a private user's video closes the screen.
                            if (video.isFollowingUser()) {
                                toggleFollow(false, video.getUserId());
                                video.setFollowingUser(false);
                                if (video.isPrivate()) finish(); // finish activity for private user
                            } else {
                                toggleFollow(true, video.getUserId());
                                video.setFollowingUser(true);
                            }
                            return true;
                        case R.id.block:
                            // Blocking closes the screen only if the server reports success; see
                            // blockUser.
                            blockUser(video.getUserId());
                            return true;
                    }
                    // Returning false for other items leaves them to the default menu handling.
                    return false;
                });
                popupMenu.show();
            });
        } else {
            popupView.setVisibility(View.GONE);
        }
        // Both roles load the video; for a broadcaster this is also what eventually starts
        // publishing, through setUpStreaming.
        loadVideo(videoId);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return false;
    }


    /**
     * If the client is already streaming, it is stopped and started again, and stoppedStream is
     * set so that the disconnect caused by that stop is reported as a deliberate stop rather than
     * as a lost connection.
     */
    public void startStreaming() {
        if(!webRTCClient.isStreaming()) {
            webRTCClient.startStream();
        } else {
            webRTCClient.stopStream();
            webRTCClient.startStream();

            stoppedStream = true;
        }
    }

    /**
     * Starts the stream again only when the client reports that it is not streaming, so calling it
     * while a stream is running changes nothing.
     */
    private void attempt2Reconnect(){
        final String TAG = getClass().getSimpleName();
        Log.w(TAG, "Attempt2Reconnect called");
        if(!webRTCClient.isStreaming()) {
            webRTCClient.startStream();
        }
    }

    /**
     * Switches the viewer's picture to aspect-fit scaling, so the whole frame shows with
     * letterboxing, and asks the server for the stream's info list; onStreamInfoList below leaves
     * the result unused.
     */
    @Override
    public void onPlayStarted(String streamId) {
        final String TAG = getClass().getSimpleName();
        Log.w(TAG, "onPlayStarted");
        Toast.makeText(this, "Play started", Toast.LENGTH_LONG).show();
        webRTCClient.switchVideoScaling(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        webRTCClient.getStreamInfoList();
    }

    @Override
    public void onPublishStarted(String streamId) {
        final String TAG = getClass().getSimpleName();
        Log.w(TAG, "onPublishStarted");
        Toast.makeText(this, "Publish started", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPublishFinished(String streamId) {
        final String TAG = getClass().getSimpleName();
        Log.w(TAG, "onPublishFinished");
        Toast.makeText(this, "Publish finished", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPlayFinished(String streamId) {
        final String TAG = getClass().getSimpleName();
        Log.w(TAG, "onPlayFinished");
        Toast.makeText(this, "Play finished", Toast.LENGTH_LONG).show();

    }

    /**
     * When there is nothing to play under this stream key, the viewer screen closes right after
     * the toast.
     */
    @Override
    public void noStreamExistsToPlay(String streamId) {
        final String TAG = getClass().getSimpleName();
        Log.w(TAG, "noStreamExistsToPlay");
        Toast.makeText(this, "No stream exist to play", Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    public void onTrackList(String[] tracks) {

    }

    @Override
    public void streamIdInUse(String streamId) {
        final String TAG = getClass().getSimpleName();
        Log.w(TAG, "streamIdInUse");
        Toast.makeText(this, "Stream id is already in use.", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onError(String error, String streamId) {
        Toast.makeText(this, "Error: " + error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSignalChannelClosed(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, String streamId) {
        Toast.makeText(this, "Signal channel closed with code " + code, Toast.LENGTH_LONG).show();
    }

    /**
     * Only toasts are shown here; the stoppedStream flag decides the second message and is
     * cleared, so the next unexpected disconnect is again reported as a lost connection.
     */
    @Override
    public void onDisconnected(String streamId) {
        final String TAG = getClass().getSimpleName();
        Log.w(TAG, "disconnected");
        Toast.makeText(this, "Disconnected", Toast.LENGTH_LONG).show();

        if(stoppedStream == false) {
            Toast.makeText(this, "Disconnected Attempting to reconnect", Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(this, "Stopped the stream", Toast.LENGTH_LONG).show();
            stoppedStream = false;
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it toggles according to the client's own
     * video state rather than the videoOn field.
     */
    public void onOffVideo(View v) {
        if(webRTCClient.isVideoOn()) {
            webRTCClient.disableVideo();
        } else {
            webRTCClient.enableVideo();
        }
    }

    /**
     * Mirrors onOffVideo for audio, based on the client's isAudioOn rather than the audioOn field.
     */
    public void onOffAudio(View v) {
        if(webRTCClient.isAudioOn()) {
            webRTCClient.disableAudio();
        } else {
            webRTCClient.enableAudio();
        }
    }

    /**
     * Warns when the target bitrate is below what audio and video currently use together; for
     * example a target of 1000 with video 900 and audio 200 gives 1000 < 1100, so the low
     * bandwidth toast appears.
     */
    @Override
    public void onBitrateMeasurement(String streamId, int targetBitrate, int videoBitrate, int audioBitrate) {
        final String TAG = getClass().getSimpleName();
        Log.e(TAG, "st:" + streamId + " tb:" + targetBitrate +" vb:" + videoBitrate + " ab:"+audioBitrate);

        if(targetBitrate < (videoBitrate + audioBitrate)) {
            Toast.makeText(this, "low bandwidth", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks the server for one frame's timing and combines it with the locally recorded decode
     * times to estimate end-to-end latency. The result is only logged, and a failed request only
     * logs an error.
     */
    public void calculateAbsoluteLatency(String streamId) {

        String url = REST_URL + "/broadcasts/" + streamId + "/rtmp-to-webrtc-stats";

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        long absoluteStartTimeMs, frameId, relativeFrameArriveTime;
                        try {

                            Log.i(
                                    "MainActivity",
                                    "recevied response " + response);

                            JSONObject correspondenceJsonObject = new JSONObject(response);
                            absoluteStartTimeMs = correspondenceJsonObject.getLong("absoluteTimeMs");
                            frameId = correspondenceJsonObject.getLong("frameId");
                            relativeFrameArriveTime = correspondenceJsonObject.getLong("captureTimeMs");

                            //frameId equals to rtpTs(or rtpTimestamp) * 90
                            long rtpTsMs = frameId / 90;
                            long absoluteDecodeTimeMs = 0; // default, not found in map

                            // get hashmap from video stats tracker
                            Map<Long, Long> map = WebRTCClient.getCaptureTimeMsMapList();

                            // The key is checked before get so that a missing frame leaves the
                            // default 0 instead of unboxing a null Long.
                            if (map.containsKey(rtpTsMs)) {
                                absoluteDecodeTimeMs = map.get(rtpTsMs);
                            }

                            // Decode time minus capture time minus start time; for example 5000 -
                            // 1200 - 3000 gives 800 ms. If the frame was not found, the decode
                            // time stays 0 and the result is negative.
                            long absoluteLatencyMs = absoluteDecodeTimeMs - relativeFrameArriveTime - absoluteStartTimeMs;

                            Log.i(
                                    "MainActivity",
                                    "recevied absolute start time: " + absoluteStartTimeMs +
                                            " frameId: " + frameId +
                                            " relativeLatencyMs : " + relativeFrameArriveTime +
                                            " absoluteDecodeTimeMs: " + absoluteDecodeTimeMs
                                            + " absoluteLatency: " + absoluteLatencyMs);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("MainActivity", "That didn't work!");
            }
        });

        // Add the request to the RequestQueue.
        Volley.newRequestQueue(this).add(stringRequest);
    }

    @Override
    public void onBufferedAmountChange(long previousAmount, String dataChannelLabel) {
        Log.d(AntMediaActivity.class.getName(), "Data channel buffered amount changed: ");
    }

    @Override
    public void onStateChange(DataChannel.State state, String dataChannelLabel) {
        Log.d(AntMediaActivity.class.getName(), "Data channel state changed: ");
    }

    /**
     * Decodes the buffer's whole backing array as UTF-8 text and shows it as a toast; the channel
     * label is not used.
     */
    @Override
    public void onMessage(DataChannel.Buffer buffer, String dataChannelLabel) {
        ByteBuffer data = buffer.data;
        String messageText = new String(data.array(), StandardCharsets.UTF_8);
        Toast.makeText(this, "New Message: " + messageText, Toast.LENGTH_LONG).show();
    }

    /**
     * Only the success flag decides which toast appears; the payload is copied out and decoded
     * into strData, but it is not shown.
     */
    @Override
    public void onMessageSent(DataChannel.Buffer buffer, boolean successful) {
        if (successful) {
            final ByteBuffer data = buffer.data;
            byte[] bytes = new byte[data.capacity()];
            data.get(bytes);
            String strData = new String(bytes, StandardCharsets.UTF_8);
            Toast.makeText(this, "Message is sent", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Could not send the text message", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Sends the string as UTF-8 bytes; the false flag marks the buffer as text rather than binary
     * data.
     */
    public void sendTextMessage(String messageToSend) {
        ByteBuffer buffer = ByteBuffer.wrap(messageToSend.getBytes(StandardCharsets.UTF_8));
        DataChannel.Buffer buf = new DataChannel.Buffer(buffer, false);
        webRTCClient.sendMessageViaDataChannel(buf);
    }
    /**
     * Wrapping the base context lets ViewPump interceptors act on every view this activity
     * inflates.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Reports a view of this video and reads back the viewer count. If the reply arrives before
     * loadVideo has parsed the video, video is still null, so neither the count nor the label
     * changes.
     */
    private void getViewCountForVideo(int videoId) {
        apiInterface.updateViewCountForVideo(prefUtils.getIntValue("userId", 0),
                prefUtils.getStringValue("session_token", ""),
                videoId).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                JSONObject responseObj = null;
                try {
                    // A body that is not valid JSON, or any other parse failure, leaves
                    // responseObj null, and the callback then does nothing further.
                    responseObj = new JSONObject(response.body());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (responseObj != null) {

                    // optString returns an empty string for a missing key, so a reply without
                    // "success" falls into the error branch instead of throwing.
                    if (responseObj.optString("success").equals("true")) {
                        if (video != null) video.setViewCount(responseObj.optInt("viewer_cnt"));
                    } else {
                        UiUtils.showShortToast(AntMediaActivity.this, responseObj.optString("error_messages"));
                    }

                    if (video != null) updateViewCount(video.getViewCount());
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                NetworkUtils.onApiError(AntMediaActivity.this);
            }
        });
    }

    /**
     * Wires the emoji keyboard toggle, the comment list and the initial header text. The header
     * starts with the local user's name and picture and a count of 0, and updateUI later replaces
     * these with the video owner's data.
     */
    private void setUpViewStuff() {
        EmojIconActions emojIcon = new EmojIconActions(this, (View) etComment.getParent(), etComment, emoticonToggle);
        emojIcon.ShowEmojIcon();
        emojIcon.setIconsIds(R.drawable.ic_action_keyboard, R.drawable.smiley);

        // Routing the Done key through performClick means keyboard sends and button taps both go
        // through the same checks in onViewClicked.
        etComment.setOnEditorActionListener((view, i, keyEvent) -> {
            if (i == EditorInfo.IME_ACTION_DONE) {
                sendMsgBtn.performClick();
                return true;
            }
            return false;
        });

        commentsRecycler.setHasFixedSize(false);
        commentsRecycler.setNestedScrollingEnabled(false);
        ViewCompat.setNestedScrollingEnabled(commentsRecycler, false);
        commentsAdapter = new CommentsAdapter(this, comments);
        commentsRecycler.setItemAnimator(new DefaultItemAnimator());
        commentsRecycler.setLayoutManager(new LinearLayoutManager(this));
        commentsRecycler.setAdapter(commentsAdapter);

        // Hide the comment overlay shortly after start
        contentLayout.postDelayed(() -> {
            contentLayout.setVisibility(View.INVISIBLE);
            commentsRecycler.setVisibility(View.INVISIBLE);
        }, 2000);

        userName.setText(prefUtils.getStringValue("name", ""));

        Glide.with(this)
                .load(prefUtils.getStringValue("picture", ""))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(userImage);

        // Shows a count of 0 until getViewCountForVideo, loadVideo or the poll provides a real
        // count.
        updateViewCount(0);
        title.setText(videoTitle);
        description.setText(getIntent().getStringExtra(DESCRIPTION));
    }



    /**
     * Confirming the dialog finishes the screen straight away and does not wait for the close
     * request; for a broadcaster closeVideoStreaming is sent here and, through
     * tearDownLiveVideoIf, again from onDestroy.
     */
    @Override
    public void onBackPressed() {
        new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.app_name))
                .setMessage(isStreaming ? R.string.sure_to_stop_live_stream : R.string.sure_to_stop_viewing_live_stream)
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    if (isStreaming) stopStreaming(videoId);
                    finish();
                })
                .setNegativeButton(getString(R.string.no), null)
                .setCancelable(false).create().show();
    }

    /**
     * Tells the server the broadcast is over. On success it toasts and finishes the activity; on
     * failure it only reports the network error.
     */
    private void stopStreaming(int videoId) {
        apiInterface.closeVideoStreaming(prefUtils.getIntValue("userId", 0),
                prefUtils.getStringValue("session_token", ""),
                videoId).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                JSONObject responseObj = null;
                try {
                    responseObj = new JSONObject(response.body());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (responseObj != null) {

                    if (responseObj.optString("success").equals("true")) {
                        UiUtils.showShortToast(AntMediaActivity.this, getString(R.string.live_streaming_stop));
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                NetworkUtils.onApiError(AntMediaActivity.this);
            }
        });
    }

    /**
     * Teardown runs for both roles: polling and the WebRTC client stop here. The live-video part
     * applies only when isStreaming is set.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // tearDown the activity
        tearDownLiveVideoIf(isStreaming);
        tearDownSocket();
        streamCheckHandler.removeCallbacks(streamCheckRunnable);
        // The client exists only once setUpStreaming has run, so leaving before the video loaded
        // skips this call.
        if (webRTCClient != null) webRTCClient.stopStream();
    }

    /**
     * Does nothing for viewers. For publishers it closes the stream on the server and pauses the
     * application-scoped Glide manager's requests.
     */
    private void tearDownLiveVideoIf(boolean isStreaming) {
        if (!isStreaming) return;
        stopStreaming(videoId);
        Glide.with(getApplicationContext()).pauseRequests();
    }

    /**
     * Polls every 10 000 ms and reposts itself. It stops only through removeCallbacks in
     * showStreamingStopped or onDestroy.
     */
    private Runnable streamCheckRunnable = new Runnable() {
        @Override
        public void run() {
            // The request is asynchronous, so the next run is scheduled right away and does not
            // wait for this reply.
            checkIsVideoStreaming(videoId);
            streamCheckHandler.postDelayed(this, 10 * 1000);
        }
    };

    /**
     * A successful reply refreshes the viewer count from data.viewer_cnt, and keeps the old count
     * if data is missing. A reply without success="true" is treated as the end of the stream,
     * while a network failure only reports the error and leaves the poll running. video is used
     * without a null check because the poll is first posted only after loadVideo has set it.
     */
    private void checkIsVideoStreaming(int videoId) {
        apiInterface.checkVideoStreaming(prefUtils.getIntValue("userId", 0),
                prefUtils.getStringValue("session_token", ""), videoId).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                JSONObject responseObj = null;
                try {
                    responseObj = new JSONObject(response.body());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (responseObj != null) {

                    if (responseObj.optString("success").equals("true")) {
                        JSONObject dataObj = responseObj.optJSONObject("data");
                        if (dataObj != null)
                            video.setViewCount(dataObj.optInt("viewer_cnt"));
                        updateViewCount(video.getViewCount());
                    } else {
                        showStreamingStopped();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                NetworkUtils.onApiError(AntMediaActivity.this);
            }
        });
    }

    /**
     * Broadcasters return at once, so their poll keeps running and they get no dialog. Viewers
     * stop the poll and get a dialog that cannot be cancelled, whose only button closes the
     * screen.
     */
    private void showStreamingStopped() {
        try {
            if (isStreaming) return;
            streamCheckHandler.removeCallbacks(streamCheckRunnable);
            new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.app_name))
                    .setMessage(R.string.streaming_has_ended)
                    .setPositiveButton(getString(R.string.ok), (dialog, which) -> {
                        finish();
                    })
                    .setCancelable(false).create().show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds the label from the number and the views string resource; for example 12 becomes "12"
     * followed by a space and that string.
     */
    private void updateViewCount(int viewCount) {
        views.setText(MessageFormat.format("{0} {1}", viewCount, getResources().getString(R.string.views)));
    }

    /**
     * The emojiToggle case is left empty here because EmojIconActions in setUpViewStuff already
     * handles that button.
     */
    @OnClick({R.id.back, R.id.emojiToggle, R.id.share, R.id.switchLayout, R.id.send})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.send:
                String commentToSend = etComment.getText().toString();
                // Text that is empty or only whitespace is rejected with a toast and nothing is
                // sent.
                if (commentToSend.trim().length() == 0) {
                    UiUtils.showShortToast(this, getString(R.string.cant_sent_empty_msg));
                } else {
                    // A null return means the socket was not connected, so the text stays in the
                    // box and nothing is added to the list; the scroll still runs.
                    Comment comment = attemptToSendComment(commentToSend);
                    if (comment != null) {
                        addNewCommentToData(comment);
                        etComment.setText("");
                    }
                    fullScrollCommentList();
                }
                break;
            case R.id.switchLayout:
                // Hiding the overlay also closes the soft keyboard, so it does not stay open over
                // a hidden input field.
                if (layoutVisible) {
                    contentLayout.setVisibility(View.INVISIBLE);
                    commentsRecycler.setVisibility(View.INVISIBLE);
                    KeyboardUtils.hideSoftInput(this);
                    layoutVisible = false;
                } else {
                    contentLayout.setVisibility(View.VISIBLE);
                    commentsRecycler.setVisibility(View.VISIBLE);
                    layoutVisible = true;
                }
                break;
            case R.id.back:
                onBackPressed();
                break;
            case R.id.emojiToggle:

                break;
            case R.id.share:
                // Does nothing until loadVideo has set video, since the title and share link come
                // from it.
                if (video != null) AppUtils.share(this, video.getTitle(), video.getShareUrl());
                break;
        }
    }

    /**
     * An empty configured URL falls back to the default chat server. This runs from onCreate and
     * again after the video loads; each call closes the socket it had before and assigns a new
     * one to this.socket.
     */
    private void initSocket() {
        if (this.socket != null) tearDownSocket();
        try {
            // An empty configured URL falls back to a fixed address; if anything here throws, the
            // exception is only printed.
            String url = ConfigParser.getConfig(null).getUrls().getChatSocketUrl();
            this.socket = IO.socket(url.equals("") ? "https://chat-server.example:3002/" : url);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The same listener instances are registered here and removed in tearDownSocket, so a
        // reinitialised socket does not collect duplicate handlers.
        this.socket.on(Socket.EVENT_CONNECT, onConnect);
        this.socket.on(Socket.EVENT_DISCONNECT, onDisconnect);
        this.socket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
        this.socket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        this.socket.on("message", onNewMessage);
        this.socket.connect();
    }

    /**
     * Disconnects first and then detaches the five handlers by the same references that initSocket
     * registered.
     */
    private void tearDownSocket() {
        this.socket.disconnect();
        this.socket.off(Socket.EVENT_CONNECT, onConnect);
        this.socket.off(Socket.EVENT_DISCONNECT, onDisconnect);
        this.socket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
        this.socket.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        this.socket.off("message", onNewMessage);
    }

    /**
     * Socket.IO calls this on its own thread, so the UI work is moved to the main thread. It
     * enables sending and joins the room stored in uniqueId, which loadVideo replaces with the
     * video's own id before it reconnects.
     */
    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            AntMediaActivity.this.runOnUiThread(() -> {
                Timber.d("Socket connected");
                sendMsgBtn.setEnabled(true);
                try {
                    JSONObject jsonObject = new JSONObject();
                    // Without any id, the room name falls back to a fixed placeholder string.
                    jsonObject.put("room", uniqueId != null ? uniqueId : "No Unique ID");
                    socket.emit("update sender", jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }
    };

    /**
     * Sending is disabled while the socket is down; attemptToSendComment also checks connected()
     * on its own.
     */
    private Emitter.Listener onDisconnect = args -> AntMediaActivity.this.runOnUiThread(() -> {
        sendMsgBtn.setEnabled(false);
        Timber.d("Socket disconnected");
    });

    private Emitter.Listener onConnectError = args -> AntMediaActivity.this.runOnUiThread(() -> {
        Timber.d("Socket connect error");
        sendMsgBtn.setEnabled(false);
    });

    /**
     * The first argument is cast to a JSONObject, and missing fields become 0 or empty strings
     * through the opt calls. The comment is appended with id 0 and the list is refreshed, but it
     * does not scroll, unlike comments sent locally.
     */
    private Emitter.Listener onNewMessage = args -> AntMediaActivity.this.runOnUiThread(() -> {
        JSONObject jsonObject = (JSONObject) args[0];
        Timber.d("Socket New Message: %s", jsonObject.toString());
        comments.add(new Comment(0,
                jsonObject.optInt("user_id"),
                jsonObject.optInt("live_video_id"),
                jsonObject.optString("username"),
                jsonObject.optString("userpicture"),
                jsonObject.optString("message")));
        commentsAdapter.notifyDataSetChanged();
    });

    /**
     * Local echo of the user's own comment: the server copy is not waited for. This scroll and the
     * one in onViewClicked both fire.
     */
    private void addNewCommentToData(Comment commentToAdd) {
        comments.add(commentToAdd);
        onCommentDataSetChanged();
        fullScrollCommentList();
    }

    private void fullScrollCommentList() {
        // The 250 ms delay gives the adapter time to lay out the new row before scrolling; with an
        // empty list the target index is -1.
        new Handler().postDelayed(() -> commentsRecycler.scrollToPosition(comments.size() - 1), 250);
    }

    private void onCommentDataSetChanged() {
        commentsAdapter.notifyDataSetChanged();
    }

    /**
     * Shows a blocking loading dialog and sends either the follow or the unfollow call. Both
     * outcomes hide the dialog, and only a network failure sets video's follow flag back to the
     * opposite of toFollow.
     */
    private void toggleFollow(boolean toFollow, int userId) {
        UiUtils.showLoadingDialog(this);
        Call<String> call = toFollow ?
                apiInterface.followUser(prefUtils.getIntValue("userId", 0),
                        prefUtils.getStringValue("session_token", ""), userId) :
                apiInterface.unFollowUser(prefUtils.getIntValue("userId", 0),
                        prefUtils.getStringValue("session_token", ""), userId);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                UiUtils.hideLoadingDialog();
                JSONObject responseObj = null;
                try {
                    responseObj = new JSONObject(response.body());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (responseObj != null) {

                    if (responseObj.optString("success").equals("true")) {
                        UiUtils.showShortToast(AntMediaActivity.this, responseObj.optString("message"));
                    } else {
                        UiUtils.showShortToast(AntMediaActivity.this, responseObj.optString("error_messages"));
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                UiUtils.hideLoadingDialog();
                video.setFollowingUser(!toFollow);
                NetworkUtils.onApiError(AntMediaActivity.this);
            }
        });
    }

    /**
     * Blocks the video's owner; a successful reply shows the server's message and closes the
     * screen, and an unsuccessful one shows its error text.
     */
    private void blockUser(int userId) {
        UiUtils.showLoadingDialog(this);
        apiInterface.blockUser(prefUtils.getIntValue("userId", 0),
                prefUtils.getStringValue("session_token", ""), userId).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                UiUtils.hideLoadingDialog();
                JSONObject responseObj = null;
                try {
                    responseObj = new JSONObject(response.body());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (responseObj != null) {

                    if (responseObj.optString("success").equals("true")) {
                        UiUtils.showShortToast(AntMediaActivity.this, responseObj.optString("message"));
                        finish();
                    } else {
                        UiUtils.showShortToast(AntMediaActivity.this, responseObj.optString("error_messages"));
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                UiUtils.hideLoadingDialog();
                NetworkUtils.onApiError(AntMediaActivity.this);
            }
        });
    }

    /**
     * Returns null without sending when the socket is disconnected. The type marks the direction,
     * "uv" for a broadcaster and "vu" for a viewer. The room comes from the launch intent's
     * UNIQUE_ID extra, while onConnect joins uniqueId, which loadVideo may have replaced. The
     * returned Comment, with video id 0, is built even if building the JSON failed.
     */
    private Comment attemptToSendComment(String commentToSend) {
        if (!socket.connected()) return null;
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(TYPE, isStreaming ? "uv" : "vu");
            jsonObject.put("live_video_viewer_id", "0");
            jsonObject.put("profile_id", prefUtils.getIntValue("userId", 0));
            jsonObject.put("room", getIntent().getStringExtra(UNIQUE_ID));
            jsonObject.put("user_id", prefUtils.getIntValue("userId", 0));
            jsonObject.put("live_video_id", videoId);
            jsonObject.put("userpicture", prefUtils.getStringValue("picture", ""));
            jsonObject.put("username", prefUtils.getStringValue("name", ""));
            jsonObject.put("message", commentToSend);
            socket.emit("message", jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return new Comment(0, prefUtils.getIntValue("userId", 0),
                0, prefUtils.getStringValue("name", ""),
                prefUtils.getStringValue("picture", ""), commentToSend);
    }

    /**
     * Hides the content behind a progress indicator while the video is fetched. On success it has
     * to run in this order: parse video, fill the UI, set uniqueId before initSocket so onConnect
     * joins the right room, schedule the poll, then set stream_key and start streaming.
     */
    private void loadVideo(int videoId) {
        progress.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        apiInterface.getSingleVideo(prefUtils.getIntValue("userId", 0),
                prefUtils.getStringValue("session_token", ""),
                videoId, "web", "chrome").enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, retrofit2.Response<String> response) {
                progress.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);

                JSONObject responseObj = null;
                try {
                    responseObj = new JSONObject(response.body());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (responseObj != null) {
                    if (responseObj.optString("success").equals("true")) {
                        // Everything below uses the parsed video, so this assignment must come
                        // first.
                        video = ParserUtils.parseLiveVideos(responseObj.optJSONObject("data"));
                        updateUI();
                        uniqueId = video.getUniqueId();
                        initSocket();
                        // The first status check runs 10 seconds after the video loads, and then
                        // repeats every 10 seconds from streamCheckRunnable.
                        streamCheckHandler.postDelayed(streamCheckRunnable, 10 * 1000);

                        // stream_key must be set before setUpStreaming, which uses it as the
                        // stream id to publish or, for a viewer, to play.
                        stream_key = responseObj.optJSONObject("data").optString("stream_key");
                        setUpStreaming();
                    } else {
                        // A failed lookup ends a viewer's session through the stopped dialog; for
                        // a broadcaster showStreamingStopped returns without doing anything.
                        showStreamingStopped();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                progress.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                NetworkUtils.onApiError(AntMediaActivity.this);
            }
        });
    }

    /**
     * Expects video to be set, and is called only right after loadVideo parses it. It replaces the
     * local user's name and picture from setUpViewStuff with the owner's data.
     */
    private void updateUI() {
        userName.setText(video.getUserName());
        title.setText(video.getTitle());
        description.setText(video.getDescription());
        if (userImage != null)
            Glide.with(getApplicationContext())
                    .load(video.getUserImageURL())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .thumbnail(0.4f)
                    .into(userImage);

        updateViewCount(video.getViewCount());

        // The price row appears only for paid items and shows the currency and the amount
        // separated by a space.
        if (video.isPaidItem()) {
            amountLayout.setVisibility(View.VISIBLE);
            paymentStatus.setText(video.getCurrency() + " " + video.getAmount());
        } else {
            amountLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Required by IWebRTCListener; ICE connection changes are not acted on here.
     */
    @Override
    public void onIceConnected(String streamId) {

    }

    @Override
    public void onIceDisconnected(String streamId) {

    }

    /**
     * Receives the answer to getStreamInfoList from onPlayStarted; the list is not used.
     */
    @Override
    public void onStreamInfoList(String streamId, ArrayList<StreamInfo> streamInfoList) {

    }
}
