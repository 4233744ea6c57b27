/*
 * Shows one live video with a live chat, either to the user who is broadcasting it (the
 * isStreaming extra is true) or to a viewer. handleIntent reads the launch extras and calls
 * loadVideo. Its Retrofit reply fills the video model, rebuilds the chat socket with the server's
 * unique id and starts WebRTC playback keyed by the returned stream key. It also starts a
 * ten-second poll through streamCheckRunnable, which refreshes the view count or closes the screen
 * once the server reports the stream over. Chat messages go out and come in over a socket.io
 * connection, and CommentsAdapter renders the shared comments list; onDestroy stops the socket,
 * the poll and the WebRTC client.
 */
package com.quarania.streamnow.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Rational;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import com.borjabravo.readmoretextview.ReadMoreTextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.mikhaellopez.circularimageview.CircularImageView;
import com.quarania.streamnow.R;
import com.quarania.streamnow.model.Comment;
import com.quarania.streamnow.model.Video;
import com.quarania.streamnow.network.APIClient;
import com.quarania.streamnow.network.APIInterface;
import com.quarania.streamnow.ui.adapter.CommentsAdapter;
import com.quarania.streamnow.ui.fragment.dialogfragment.InvoiceDialog;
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
import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.text.MessageFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.SurfaceViewRenderer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class LiveActivity extends BaseActivity implements InvoiceDialog.InvoiceInterface, IWebRTCListener, IDataChannelObserver {

    /**
     * Intent extra key for the broadcaster flag; it is private, so getLiveIntent is the only way
     * in this file to set it, and handleIntent reads it with a default of false.
     */
    private static final String IS_STREAMING = "isStreaming";
    public static final String SERVER_ADDRESS = "media.example:5443";
    /**
     * The signalling socket URL handed to WebRTCClient.init in setUpStreaming; both it and
     * REST_URL are built from SERVER_ADDRESS.
     */
    public static final String SERVER_URL = "wss://" + SERVER_ADDRESS + "/WebRTCAppEE/websocket";
    public static final String REST_URL = "https://" + SERVER_ADDRESS + "/WebRTCAppEE/rest/v2";

    private WebRTCClient webRTCClient;
    /**
     * streamId is copied from stream_key in setUpStreaming. In this file webRTCMode is only ever
     * "play", so the client is initialised to play the stream for both roles.
     */
    private String streamId, webRTCMode = "play";
    private boolean enableDataChannel = true;
    private SurfaceViewRenderer cameraViewRenderer;
    private String operationName = "";
    private Socket socket;

    /**
     * Lets the layout extend under the status bar and hides that bar; onCreate applies it to the
     * decor view before the content is set.
     */
    final int flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_FULLSCREEN;

    /**
     * Extra keys for callers building the launch intent; handleIntent and setUpViewStuff read
     * VIDEO_ID, UNIQUE_ID, VIDEO_SHARE_URL, VIDEO_TITLE and DESCRIPTION.
     */
    public static final String VIDEO_TITLE = "videoTitle";
    public static final String UNIQUE_ID = "unique_id";
    public static final String AMOUNT = "amount";
    public static final String PAYMENT_STATUS = "paymentStatus";
    public static final String TYPE = "type";
    public static final String PICTURE = "picture";
    public static final String TITLE = "title";
    public static final String VIDEO_URL = "videoUrl";
    public static final String VIDEO_SHARE_URL = "videoShareUrl";
    public static final String VIDEO_ID = "video_id";
    public static final String DESCRIPTION = "description";
    public static final String SHARE_LINK = "link";
    public static final String VIEWS = "views";

    @BindView(R.id.userImage) CircularImageView userImage;
    /**
     * Owned by the activity and shared by reference with CommentsAdapter, so appending here and
     * calling notifyDataSetChanged is how both local sends and incoming socket messages reach the
     * screen.
     */
    private ArrayList<Comment> comments = new ArrayList<>();
    private CommentsAdapter commentsAdapter;
    private APIInterface apiInterface;
    private Video video;
    /**
     * Tracks the overlay that switchLayout toggles; it starts false to match the hidden state
     * setUpViewStuff applies two seconds after creation.
     */
    private boolean layoutVisible = false;
    /**
     * Read from the VIDEO_ID extra, defaulting to 0 when the extra is missing; every server call
     * on this screen is keyed by it.
     */
    private int videoId;
    /**
     * uniqueId starts as the UNIQUE_ID extra and is replaced by the server's value in loadVideo;
     * onConnect uses it as the chat room name.
     */
    private String uniqueId, videoTitle, videoShareUrl;

    @BindView(R.id.progress) AVLoadingIndicatorView progress;
    @BindView(R.id.userName) TextView userName;
    @BindView(R.id.viewCount) TextView views;
    @BindView(R.id.title) TextView title;
    @BindView(R.id.contentLayout) LinearLayout contentLayout;
    @BindView(R.id.commentLayout) LinearLayout commentLayout;
    @BindView(R.id.description) ReadMoreTextView description;
    @BindView(R.id.comment) EmojiconEditText etComment;
    @BindView(R.id.send) ImageButton sendMsgBtn;
    @BindView(R.id.commentsView) RecyclerView commentsRecycler;
    @BindView(R.id.emojiToggle) ImageView emoticonToggle;
    @BindView(R.id.popup) View popupView;

    @BindView(R.id.amountLayout) ViewGroup amountLayout;
    @BindView(R.id.payment_status) TextView paymentStatus;
    /**
     * Created with the thread that constructs the activity, the main thread, so
     * streamCheckRunnable and its callbacks run on the UI thread.
     */
    private Handler streamCheckHandler = new Handler();
    private PrefUtils prefUtils;
    /**
     * True when this user is the broadcaster. It hides the popup menu, picks the chat message
     * type, changes the back-dialog text and makes onDestroy close the stream on the server.
     */
    public boolean isStreaming = false;

    /**
     * Builds the launch intent. Viewer intents get FLAG_ACTIVITY_NEW_TASK, which Android requires
     * when starting an activity from a non-activity context; broadcaster intents don't carry it.
     */
    public static Intent getLiveIntent(Context context, int videoId, String uniqueId, boolean isStreaming) {
        Intent intent = new Intent(context, LiveActivity.class);
        intent.putExtra(VIDEO_ID, videoId);
        intent.putExtra(IS_STREAMING, isStreaming);
        intent.putExtra(UNIQUE_ID, uniqueId);
        if (!isStreaming) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Appends, redraws the whole list, then scrolls so the new comment, now the last row, is in
     * view.
     */
    private void addNewCommentToData(Comment comment) {
        comments.add(comment);
        onCommentDataSetChanged();
        fullScrollCommentList();
    }

    private void fullScrollCommentList() {
        // Runs 250 ms later, after the notify has had time to lay out the new row; with five
        // comments it scrolls to position 4.
        new Handler().postDelayed(() -> commentsRecycler.scrollToPosition(comments.size() - 1), 250);
    }

    private void onCommentDataSetChanged() {
        // Rebinds every row rather than notifying a single insertion, so any change to the list is
        // picked up.
        commentsAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // FLAG_SECURE keeps the window out of screenshots and screen recordings and off
            // non-secure displays.
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Keeps the screen on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(flags);
        // The order matters: the layout must be set before findViewById and ButterKnife.bind, and
        // handleIntent needs the bound views, apiInterface and prefUtils. setUpViewStuff creates
        // commentsAdapter, which the socket's message handler uses.
        setContentView(R.layout.activity_live);
        cameraViewRenderer = findViewById(R.id.camera_view_renderer);
        ButterKnife.bind(this);
        apiInterface = APIClient.getClient().create(APIInterface.class);
        prefUtils = PrefUtils.getInstance(this);
        handleIntent(getIntent());
        // This first socket joins the room named by the launch extra; loadVideo rebuilds it once
        // the server's unique id is known.
        initSocket();
        setUpViewStuff();
    }

    @Override
    protected void onUserLeaveHint() {
        // Called when the user leaves with Home or a similar action; the activity then shrinks
        // into picture-in-picture on API 24 and above, and nothing happens below that.
        super.onUserLeaveHint();
        onEnterPipMode();
    }

    private void onEnterPipMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            enterPictureInPictureMode();
        }
    }

    /**
     * The ratio comes from the horizontal and vertical pixel densities, not the screen size; xdpi
     * 420.5 and ydpi 419.7 round to 421:420.
     */
    public Rational getPipRatio() {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return new Rational(Math.round(displayMetrics.xdpi), Math.round(displayMetrics.ydpi));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reloads everything: the extras are re-read, the popup listener is replaced
        // and the video is fetched again. The new intent replaces the old one, so getIntent() reads
        // its extras too.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // A null intent leaves every field as it was and loads nothing.
        if (intent == null) {
            return;
        }
        // Missing extras fall back to 0, null or false, so a bare intent loads video 0 as a
        // viewer.
        videoId = intent.getIntExtra(VIDEO_ID, 0);
        uniqueId = intent.getStringExtra(UNIQUE_ID);
        videoShareUrl = intent.getStringExtra(VIDEO_SHARE_URL);
        videoTitle = intent.getStringExtra(VIDEO_TITLE);
        isStreaming = intent.getBooleanExtra(IS_STREAMING, false);
        if (isStreaming) {
            popupView.setVisibility(View.GONE);
        } else {
            // This request runs before loadVideo, so its reply may arrive while video is still
            // null; the count is then neither stored nor shown.
            getViewCountForVideo(videoId);
            popupView.setVisibility(View.VISIBLE);
            popupView.setOnClickListener(view -> {
                // Until the video has loaded there is no owner to follow or block.
                if (video == null) return;
                PopupMenu popup = new PopupMenu(LiveActivity.this, view);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.video_menu, popup.getMenu());
                MenuItem followMenu = popup.getMenu().findItem(R.id.follow);
                // The menu is inflated on each tap, so its title reflects the follow state at the
                // moment it opens.
                followMenu.setTitle(getResources().getString(video.isFollowingUser() ? R.string.unfollow : R.string.follow));
                popup.setOnMenuItemClickListener(menuItem -> {
                    switch (menuItem.getItemId()) {
                        case R.id.follow:
                            if (video.isFollowingUser()) {
                                toggleFollow(false, video.getUserId());
                                // The local follow flag flips at once; only a network failure
                                // sets it back.
                                video.setFollowingUser(false);
                                if (video.isPrivate()) {
                                    finish();
                                }
                            } else {
                                toggleFollow(true, video.getUserId());
                                video.setFollowingUser(true);
                            }
                            return true;
                        case R.id.block:
                            // blockUser closes the screen once the server confirms the block.
                            blockUser(video.getUserId());
                            return true;
                        default:
                            return false;
                    }
                });
                popup.show();
            });
        }
        // Both roles load the video; the popup setup above applies only to viewers.
        loadVideo(videoId);
    }

    private void loadVideo(int videoId) {
        // The spinner shows and the content hides until either callback arrives.
        progress.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);
        apiInterface.getSingleVideo(prefUtils.getIntValue("userId", 0),
                prefUtils.getStringValue("session_token", ""), videoId, "web", "chrome").enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                progress.setVisibility(View.GONE);
                contentLayout.setVisibility(View.VISIBLE);
                JSONObject rootObject = null;
                try {
                    // A null or non-JSON body leaves rootObject null, so nothing further happens
                    // apart from the spinner already being hidden.
                    rootObject = new JSONObject(response.body());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (rootObject != null) {
                    // optString turns a boolean true into "true", so both a string and a boolean
                    // success flag pass this check.
                    if (rootObject.optString("success").equals("true")) {
                        // The model and the stream key both come from the same data object.
                        // updateUI runs before setUpStreaming, so the header is filled before
                        // playback starts.
                        video = ParserUtils.parseLiveVideos(rootObject.optJSONObject("data"));
                        JSONObject vdata = rootObject.optJSONObject("data");
                        stream_key = vdata.optString("stream_key");
                        updateUI();
                        // The server's unique id replaces the launch extra. The socket is then
                        // rebuilt, the first one closed, so the "update sender" room in onConnect
                        // uses it.
                        uniqueId = video.getUniqueId();
                        initSocket();
                        Log.e("FVSVV", video.getVideoUrl());
                        setUpStreaming();
                        progress.setVisibility(View.GONE);
                        // Poll the server every 10 seconds once the video loads. The runnable
                        // re-posts itself, so it only stops when showStreamingStopped or
                        // onDestroy removes it.
                        streamCheckHandler.postDelayed(streamCheckRunnable, 10 * 1000);
                    } else {
                        // For a viewer this opens the ended dialog; for the broadcaster
                        // showStreamingStopped returns without doing anything.
                        showStreamingStopped();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                progress.setVisibility(View.GONE);
                // The content reappears even on failure, still showing the placeholders that
                // setUpViewStuff set.
                contentLayout.setVisibility(View.VISIBLE);
                NetworkUtils.onApiError(LiveActivity.this);
            }
        });
    }

    /**
     * Sends updateViewCountForVideo. On success it stores viewer_cnt in the loaded video, and a
     * missing count becomes 0. In either branch it redraws the count when a video is loaded; a
     * reply that isn't JSON changes nothing.
     */
    private void getViewCountForVideo(int videoId) {
        apiInterface.updateViewCountForVideo(prefUtils.getIntValue("userId", 0),
                prefUtils.getStringValue("session_token", ""), videoId).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                JSONObject rootObject = null;
                try {
                    rootObject = new JSONObject(response.body());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (rootObject != null) {
                    if (rootObject.optString("success").equals("true")) {
                        if (video != null) {
                            video.setViewCount(rootObject.optInt("viewer_cnt"));
                        }
                    } else {
                        UiUtils.showShortToast(LiveActivity.this, rootObject.optString("error_messages"));
                    }
                    if(video != null) {
                        updateViewCount(video.getViewCount());
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                NetworkUtils.onApiError(LiveActivity.this);
            }
        });
    }

    /**
     * Fills the header from the loaded video, replacing the placeholders from setUpViewStuff.
     * Glide loads through the application context, and thumbnail(0.4f) first shows a copy at 40%
     * of full size. For paid items the price shows as currency, a space and the amount, for
     * example "USD 5".
     */
    private void updateUI() {
        userName.setText(video.getUserName());
        title.setText(video.getTitle());
        description.setText(video.getDescription());
        if (userImage != null) {
            Glide.with(getApplicationContext()).load(video.getUserImageURL()).diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.4f).into(userImage);
        }
        updateViewCount(video.getViewCount());
        if (video.isPaidItem()) {
            amountLayout.setVisibility(View.VISIBLE);
            paymentStatus.setText(video.getCurrency() + " " + video.getAmount());
        } else {
            amountLayout.setVisibility(View.GONE);
        }

    }

    private void setUpViewStuff() {
        // The emoji panel is attached to the comment field's parent, and the toggle icon switches
        // between the keyboard and smiley drawables.
        EmojIconActions emojiActions = new EmojIconActions(this, (View) etComment.getParent(), etComment, findViewById(R.id.emojiToggle));
        emojiActions.ShowEmojIcon();
        emojiActions.setIconsIds(R.drawable.ic_action_keyboard, R.drawable.smiley);
        // The Done key on the soft keyboard sends the comment through the same path as the send
        // button.
        etComment.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                sendMsgBtn.performClick();
                return true;
            }
            return false;
        });
        commentsRecycler.setHasFixedSize(false);
        // Nested scrolling is turned off so the list doesn't take scroll gestures from its parent.
        commentsRecycler.setNestedScrollingEnabled(false);
        ViewCompat.setNestedScrollingEnabled(commentsRecycler, false);
        commentsAdapter = new CommentsAdapter(this, comments);
        commentsRecycler.setItemAnimator(new DefaultItemAnimator());
        commentsRecycler.setLayoutManager(new LinearLayoutManager(this));
        commentsRecycler.setAdapter(commentsAdapter);
        // Two seconds after start-up the overlay and comment list hide, which matches
        // layoutVisible being false; switchLayout brings them back.
        contentLayout.postDelayed(() -> {
            contentLayout.setVisibility(View.INVISIBLE);
            commentsRecycler.setVisibility(View.INVISIBLE);
        }, 2000);


        // Retrofit delivers its callbacks on the main thread after onCreate returns, so these
        // placeholders (the signed-in user's name and picture, a zero count, and the title and
        // description extras) show until updateUI replaces them.
        userName.setText(prefUtils.getStringValue("name", ""));
        Glide.with(this).
                load(prefUtils.getStringValue("picture", "")).
                diskCacheStrategy(DiskCacheStrategy.ALL).
                into(userImage);

        updateViewCount(0);
        title.setText(videoTitle);
        description.setText(getIntent().getStringExtra(DESCRIPTION));
    }


    @OnClick({R.id.back, R.id.share, R.id.send, R.id.switchLayout, R.id.emojiToggle, R.id.userImage})
    public void onViewClicked(View view) {
        // ButterKnife routes the listed views here; ids with no case below do nothing in this
        // method.
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.send:
                String userCommentString = etComment.getText().toString();
                // Text that is only whitespace counts as empty: "  " trims to length 0, shows a
                // toast and sends nothing.
                if (userCommentString.trim().length() == 0) {
                    UiUtils.showShortToast(this, getString(R.string.cant_sent_empty_msg));
                    break;
                }
                // A null result means the socket isn't connected; the text then stays in the field
                // and no comment is added, though the list still scrolls.
                Comment comment = attemptToSendComment(userCommentString);
                if (comment != null) {
                    addNewCommentToData(comment);
                    etComment.setText("");
                }
                fullScrollCommentList();
                break;
            case R.id.switchLayout:
                // Hiding the overlay also closes the soft keyboard so it doesn't stay over the
                // video.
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
            case R.id.share:
                // Shares the title and share URL from the loaded video, not from the intent
                // extras, so nothing is shared until it has loaded.
                if (video != null) AppUtils.share(this, video.getTitle(), video.getShareUrl());
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // The dialog can't be dismissed by tapping outside it. On Yes the broadcaster sends the
        // close request, and the activity finishes without waiting for the reply.
        new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.app_name))
                .setMessage(isStreaming ? R.string.sure_to_stop_live_stream : R.string.sure_to_stop_viewing_live_stream)
                .setPositiveButton(getString(R.string.yes), (dialog, which) -> {
                    if (isStreaming) stopStreaming(videoId);
                    finish();
                })
                .setNegativeButton(getString(R.string.no), null)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Sends closeVideoStreaming. Only a success reply shows the stop toast and finishes; a refusal
     * or unreadable body does nothing, and a network failure shows the shared API error.
     */
    private void stopStreaming(int videoId) {
        apiInterface.closeVideoStreaming(prefUtils.getIntValue("userId", 0), prefUtils.getStringValue("session_token", ""), videoId).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                JSONObject rootObject = null;
                try {
                    rootObject = new JSONObject(response.body());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (rootObject != null) {
                    if (rootObject.optString("success").equals("true")) {
                        UiUtils.showShortToast(LiveActivity.this, getString(R.string.live_streaming_stop));
                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                NetworkUtils.onApiError(LiveActivity.this);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The broadcaster's stream is closed on the server whenever the activity is destroyed, not
        // only after the back dialog. Polling and the WebRTC client stop for both roles.
        tearDownLiveVideoIf(isStreaming);
        tearDownSocket();
        // Removing the runnable ends the poll; without it the handler would keep re-posting after
        // the activity is gone.
        streamCheckHandler.removeCallbacks(streamCheckRunnable);
        if (webRTCClient != null) webRTCClient.stopStream();
    }

    /**
     * Returns at once for viewers. For the broadcaster it sends the close request and pauses Glide
     * requests on the application context, which pauses them app-wide.
     */
    private void tearDownLiveVideoIf(boolean isStreaming) {
        if (!isStreaming) {
            return;
        }
        stopStreaming(videoId);
        Glide.with(this.getApplicationContext()).pauseRequests();
    }

    /**
     * Each run queues a status request and re-posts itself 10 seconds later without waiting for
     * the reply, so the interval doesn't depend on how long the server takes.
     */
    private Runnable streamCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkIsVideoStreaming(videoId);
            streamCheckHandler.postDelayed(this, 10 * 1000);
        }
    };

    /**
     * On success it takes viewer_cnt from data, which becomes 0 if the key is missing, and redraws
     * the count. Any other readable reply ends the session: viewers get the ended dialog, every
     * user sees the toast, and finish closes the screen.
     */
    private void checkIsVideoStreaming(int videoId) {
        apiInterface.checkVideoStreaming(prefUtils.getIntValue("userId", 0),
                prefUtils.getStringValue("session_token", ""), videoId).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                JSONObject rootObject = null;
                try {
                    rootObject = new JSONObject(response.body());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (rootObject != null) {
                    if (rootObject.optString("success").equals("true")) {
                        JSONObject data = rootObject.optJSONObject("data");
                        if (data != null) {
                            video.setViewCount(data.optInt("viewer_cnt"));
                        }
                        updateViewCount(video.getViewCount());

                    } else {
                        showStreamingStopped();
                        Toast.makeText(getApplicationContext(), "Live Streaming Has Been Stopped", Toast.LENGTH_LONG).show();

                        finish();
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                NetworkUtils.onApiError(LiveActivity.this);
            }
        });
    }

    private void showStreamingStopped() {
        // Any exception thrown while building or showing the dialog is caught and printed, so this
        // never throws to its callers.
        try {
            // The broadcaster gets no dialog, and the poll keeps running; only a viewer's polling
            // stops here.
            if (isStreaming) return;
            streamCheckHandler.removeCallbacks(streamCheckRunnable);
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.app_name))
                    .setMessage(R.string.streaming_has_ended)
                    .setPositiveButton(getString(R.string.ok), (dialog, which) -> finish())
                    .setCancelable(false)
                    .create()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void updateViewCount(int viewCount) {
        // MessageFormat groups digits by locale, so 1234 shows as "1,234" followed by the views
        // string in an English locale.
        views.setText(MessageFormat.format("{0} {1}", viewCount, getResources().getString(R.string.views)));
    }

    private Comment attemptToSendComment(String msg) {
        // With no connection the method returns null before building anything, and the caller then
        // leaves the typed text in place.
        if (!socket.connected()) {
            return null;
        }
        JSONObject object = new JSONObject();
        try {
            // "uv" marks a message sent by the broadcaster and "vu" one sent by a viewer.
            object.put("type", isStreaming ? "uv" : "vu");
            object.put("live_video_viewer_id", "0");
            object.put("profile_id", prefUtils.getIntValue("userId", 0));
            // The room comes from the current intent's UNIQUE_ID extra, not from the uniqueId field
            // that loadVideo overwrites.
            object.put("room", getIntent().getStringExtra(UNIQUE_ID));
            object.put("user_id", prefUtils.getIntValue("userId", 0));
            object.put("live_video_id", videoId);
            object.put("userpicture", prefUtils.getStringValue("picture", ""));
            object.put("username", prefUtils.getStringValue("name", ""));
            object.put("message", msg);
            // If a put throws JSONException, nothing is emitted, but the local Comment below is
            // still returned and shown.
            socket.emit("message", object);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The local copy puts 0 in the slot where incoming messages carry live_video_id and takes
        // the name and picture from preferences.
        return new Comment(0,
                prefUtils.getIntValue("userId", 0),
                0,
                prefUtils.getStringValue("name", ""),
                prefUtils.getStringValue("picture", ""),
                msg);
    }

    /**
     * Runs in onCreate and again after each successful loadVideo. Any earlier socket is
     * disconnected and unhooked first, so only one socket delivers messages into the comments
     * list.
     */
    private void initSocket() {
        if (socket != null) {
            tearDownSocket();
        }
        try {
            String socketUrl = ConfigParser.getConfig(null).getUrls().getChatSocketUrl();
            // An empty configured chat URL falls back to a fixed default.
            socketUrl = socketUrl.equals("") ? "https://chat.example:3002/" : socketUrl;
            socket = IO.socket(socketUrl);
        } catch (Exception e) {
            // If IO.socket throws, the exception is printed and the socket field keeps its
            // previous value.
            e.printStackTrace();
        }
        socket.on(Socket.EVENT_CONNECT, onConnect);
        socket.on(Socket.EVENT_DISCONNECT, onDisconnect);
        socket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
        socket.on(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        // Each of the five listeners registered here is removed again in tearDownSocket.
        socket.on("message", onNewMessage);
        socket.connect();
    }


    /**
     * Disconnects and removes the same five listeners that initSocket registered, so a replaced
     * socket no longer calls back into this activity.
     */
    private void tearDownSocket() {
        socket.disconnect();
        socket.off(Socket.EVENT_CONNECT, onConnect);
        socket.off(Socket.EVENT_DISCONNECT, onDisconnect);
        socket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
        socket.off(Socket.EVENT_CONNECT_TIMEOUT, onConnectError);
        socket.off("message", onNewMessage);
    }

    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // socket.io calls listeners off the main thread, so view changes go through
            // runOnUiThread.
            runOnUiThread(() -> {
                Timber.d("Socket connected");
                sendMsgBtn.setEnabled(true);
                try {
                    JSONObject object = new JSONObject();
                    // Joins the chat room named by uniqueId; the literal "No Unique ID" is sent
                    // when it is still null.
                    object.put("room", uniqueId != null ? uniqueId : "No Unique ID");
                    socket.emit("update sender", object);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }
    };

    /**
     * Disconnects and connection errors both disable sending, and onConnect enables it again.
     */
    private Emitter.Listener onDisconnect = args -> runOnUiThread(() -> {
        sendMsgBtn.setEnabled(false);
        Timber.d("Socket disconnected");
    });

    private Emitter.Listener onConnectError = args -> runOnUiThread(() -> {
        Timber.d("Socket connect error");
        sendMsgBtn.setEnabled(false);
    });

    /**
     * The first argument is cast to JSONObject. Missing fields become 0 or an empty string. The
     * list is redrawn but not scrolled, unlike a local send.
     */
    private Emitter.Listener onNewMessage = args -> runOnUiThread(() -> {
        JSONObject newMsg = (JSONObject) args[0];
        Timber.d("Socket New Message: %s", newMsg.toString());
        comments.add(new Comment(0,
                newMsg.optInt("user_id"),
                newMsg.optInt("live_video_id"),
                newMsg.optString("username"),
                newMsg.optString("userpicture"),
                newMsg.optString("message")));
        commentsAdapter.notifyDataSetChanged();
    });

    /**
     * Called through InvoiceDialog.InvoiceInterface. It reruns loadVideo for that video's id,
     * which rebuilds the socket, restarts WebRTC and posts another poll.
     */
    @Override
    public void playVideo(Video video) {
        loadVideo(video.getVideoId());
    }

    /**
     * Shows a blocking dialog that both the success and failure paths hide. On a network failure
     * the local follow flag is set back and the error toast is shown.
     */
    private void toggleFollow(boolean shouldFollow, int userId) {
        UiUtils.showLoadingDialog(this);
        // Follow and unfollow take the same credentials and differ only in the endpoint. A reply
        // whose success isn't "true" shows error_messages but leaves the local flag as the menu
        // set it.
        Call<String> apiCall =
                shouldFollow ? apiInterface.followUser(
                        prefUtils.getIntValue("userId", 0),
                        prefUtils.getStringValue("session_token", ""), userId) :
                        apiInterface.unFollowUser(
                                prefUtils.getIntValue("userId", 0),
                                prefUtils.getStringValue("session_token", ""), userId);
        apiCall.enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                UiUtils.hideLoadingDialog();
                JSONObject rootObject = null;
                try {
                    rootObject = new JSONObject(response.body());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (rootObject != null) {
                    if (rootObject.optString("success").equals("true")) {
                        UiUtils.showShortToast(LiveActivity.this, rootObject.optString("message"));
                    } else {
                        UiUtils.showShortToast(LiveActivity.this, rootObject.optString("error_messages"));
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable e) {
                UiUtils.hideLoadingDialog();
                video.setFollowingUser(!shouldFollow);
                NetworkUtils.onApiError(LiveActivity.this);
            }
        });
    }

    /**
     * Shows the blocking dialog, and both callbacks hide it. Only a success reply shows the server
     * message and finishes the screen; a refusal shows error_messages and the screen stays open.
     */
    private void blockUser(int userId) {
        UiUtils.showLoadingDialog(this);
        apiInterface.blockUser(prefUtils.getIntValue("userId", 0),
                prefUtils.getStringValue("session_token", ""), userId).enqueue(new Callback<String>() {
            @Override
            public void onResponse(Call<String> call, Response<String> response) {
                UiUtils.hideLoadingDialog();
                JSONObject rootObject = null;
                try {
                    rootObject = new JSONObject(response.body());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (rootObject != null) {
                    if (rootObject.optString("success").equals("true")) {
                        UiUtils.showShortToast(LiveActivity.this, rootObject.optString("message"));
                        finish();
                    } else {
                        UiUtils.showShortToast(LiveActivity.this, rootObject.optString("error_messages"));
                    }
                }
            }

            @Override
            public void onFailure(Call<String> call, Throwable t) {
                UiUtils.hideLoadingDialog();
                NetworkUtils.onApiError(LiveActivity.this);
            }
        });
    }

    /**
     * Set from the data object in loadVideo, and an empty string if the key is missing;
     * setUpStreaming copies it into streamId.
     */
    String stream_key;

    public void setUpStreaming() {
        // The loading dialog shown here is hidden by startStreaming at the end of this same call.
        UiUtils.showLoadingDialog(this);
        // A reload replaces the client, so the one playing before is stopped first.
        if (webRTCClient != null) webRTCClient.stopStream();
        //Assign object to WebRTCClient
        webRTCClient = new WebRTCClient(this, this);
        streamId = stream_key;
        // Only the second renderer slot gets the view from the layout; the first is null.
        webRTCClient.setVideoRenderers(null, cameraViewRenderer);
        webRTCClient.onPlayStarted(streamId);

        // Initialised to connect to SERVER_URL and play streamId; the activity's current intent is
        // passed along with it.
        webRTCClient.init(LiveActivity.SERVER_URL, streamId, webRTCMode, "tokenId", getIntent());
        // This activity receives the data-channel callbacks, and each of them is empty below.
        webRTCClient.setDataChannelObserver(this);
        startStreaming();
    }

    public void startStreaming() {
        UiUtils.hideLoadingDialog();
        //Start streaming or viewing
        if (!webRTCClient.isStreaming()) {
            webRTCClient.startStream();
            webRTCMode = "play";
        } else {
            webRTCClient.stopStream();
            webRTCClient.startStream();
        }
    }

    /**
     * This callback and the ones below are required by IWebRTCListener and IDataChannelObserver,
     * and they do nothing here. Connection state, errors and stream events don't change the
     * screen; the server poll alone decides when viewing ends.
     */
    @Override
    public void onIceConnected(String streamId) {

    }

    @Override
    public void onIceDisconnected(String streamId) {

    }

    @Override
    public void onPublishStarted(String streamId) {

    }

    @Override
    public void onPublishFinished(String streamId) {

    }

    @Override
    public void onPlayStarted(String streamId) {

    }

    @Override
    public void onPlayFinished(String streamId) {

    }

    @Override
    public void onDisconnected(String streamId) {

    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {

    }

    @Override
    public void onTrackList(String[] tracks) {

    }

    @Override
    public void onBitrateMeasurement(String streamId, int targetBitrate, int videoBitrate, int audioBitrate) {

    }

    @Override
    public void streamIdInUse(final String streamId) {
    }

    @Override
    public void onError(String errorMessage, final String streamId) {
    }

    @Override
    public void onSignalChannelClosed(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, final String streamId) {
    }

    @Override
    public void onBufferedAmountChange(long previousAmount, final String streamId) {
    }

    @Override
    public void onStateChange(DataChannel.State state, final String streamId) {
    }

    /**
     * Incoming data-channel messages are ignored; chat travels over the socket.io connection
     * instead.
     */
    @Override
    public void onMessage(DataChannel.Buffer buffer, final String streamId) {

    }

    @Override
    public void onMessageSent(DataChannel.Buffer buffer, final boolean successful) {
    }

    /**
     * A missing stream isn't handled here; the next checkIsVideoStreaming reply closes the screen
     * instead.
     */
    @Override
    public void noStreamExistsToPlay(String streamId)
    {

    }

    @Override
    public void onStreamInfoList(final String streamId, ArrayList<StreamInfo> streamInfoList) {

    }

}
