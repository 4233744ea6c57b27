/*
 * The base of the two screen test classes. Each subclass supplies its screen class and intent
 * builder, and every test at the bottom runs once for each subclass. Before each test, the base
 * starts a Node server from stubs/server/server.js, signs in user 2 and grants the camera and
 * audio permissions. After each test, it closes the peer socket, destroys any screen still alive,
 * idles briefly and stops the server. Replies arrive on network threads while the main looper runs
 * only when a helper idles it, so the waits mix looper idling with real sleeps.
 */
package com.quarania.streamnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quarania.streamnow.network.APIClient;
import com.quarania.streamnow.util.ConfigParser;
import com.quarania.streamnow.util.sharedpref.PrefUtils;

import io.antmedia.webrtcandroidframework.WebRTCClient;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the backend stand-in of stubs/server afresh for each test, signs a user in the way the
 * app's sign-in does (the shared preferences), and starts a screen by the intent of its own
 * builder. The jobs that both screens share are tested here, once for each screen.
 */
public abstract class ScreenTestBase {
    /**
     * Static so that stopBackend, which some tests also call partway through, can reach the
     * process. Only one server runs at a time.
     */
    private static Process backend;
    /**
     * Holds every screen opened through controller(), or added by a test itself, so closeScreens
     * can destroy those still alive.
     */
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    /**
     * Set by joinChat and closed in closeScreens. Only the most recently joined socket is kept.
     */
    private Socket peer;

    /** The screen's own intent builder. */
    protected abstract Intent intent(int videoId, String uniqueId, boolean isStreaming);

    protected abstract Class<? extends Activity> screen();

    @Before
    public void startBackend() throws Exception {
        // Clears any server still running, so only one server is up when the next one starts.
        stopBackend();
        backend = new ProcessBuilder("node", "stubs/server/server.js").redirectErrorStream(true).start();
        // readLine blocks until the server prints its first line. A null line means the process
        // exited before printing anything.
        String line = new BufferedReader(new InputStreamReader(backend.getInputStream())).readLine();
        assertTrue("backend stand-in did not start: " + line, line != null && line.contains("listening"));
        // User 2 is the default viewer. Tests that need the broadcaster sign in again as user 1.
        signIn(2, "bob-token");
        // Granted before any screen opens, so a test that needs a missing permission withdraws one
        // afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.MODIFY_AUDIO_SETTINGS);
    }

    @After
    public void closeScreens() throws Exception {
        // A null peer means the test never joined the chat.
        if (peer != null) peer.close();
        for (ActivityController<?> controller : controllers) {
            // Tests may destroy a screen themselves, and those screens are not destroyed a second
            // time.
            if (!controller.get().isDestroyed()) controller.destroy();
        }
        // Lets the callbacks posted by the destroyed screens run for about 100 ms before the
        // server stops.
        idleFor(100);
        stopBackend();
    }

    protected static void stopBackend() throws InterruptedException {
        if (backend != null) {
            // waitFor makes the next startBackend begin only after this process has exited. The
            // null that follows turns a second call into a no-op.
            backend.destroy();
            backend.waitFor();
            backend = null;
        }
    }

    protected static void signIn(int userId, String token) {
        // commit writes at once, so a screen opened right after reads the new user. userId 1 gets
        // one display name and any other id gets the other.
        context().getSharedPreferences(PrefUtils.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putInt("userId", userId).putString("session_token", token)
                .putString("name", userId == 1 ? "Alice" : "Bob").putString("picture", "").commit();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected ActivityController<? extends Activity> controller(int videoId, String uniqueId, boolean isStreaming) {
        // setup() runs create, start, postCreate, resume and visible, but replies still need the
        // looper to be idled.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen(), intent(videoId, uniqueId, isStreaming)).setup();
        controllers.add(controller);
        return controller;
    }

    /** Opens the screen and waits until the video's reply has arrived. */
    protected Activity open(int videoId, String uniqueId, boolean isStreaming) {
        Activity activity = controller(videoId, uniqueId, isStreaming).get();
        // A screen whose reply never arrives makes this fail with "timed out" after 10 s.
        waitUntil(() -> shown(activity, R.id.contentLayout));
        return activity;
    }

    /** Runs the main looper, as a phone would, until the condition holds (10 s at most). */
    protected static void waitUntil(BooleanSupplier condition) {
        // Wall-clock deadline. Each round idles at least 20 ms, so about 500 rounds at most fit in
        // it.
        long end = System.currentTimeMillis() + 10_000;
        // The condition is checked before any idling, so one that already holds returns at once
        // without running the looper.
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idleFor(20);
        }
    }

    protected static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        // A do-while loop, so even with millis 0 the looper runs once and the thread sleeps 10 ms,
        // giving network threads time to post.
        do {
            // Runs only the work due on the looper's clock now. The sleeps let real time pass for
            // replies, but delayed tasks need passTime.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Lets the given time pass on the screen's clock: its delayed and repeated work runs. */
    protected static void passTime(long millis) {
        // Advances the looper's own clock and runs each task that falls due, such as the 2 s
        // overlay hide or the 10 s stream check, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Waits until the screen shows the view count. The count's reply and the video's come back in
     * either order, and a count that comes first is dropped: then, once both are in, the count
     * shows at the screen's next stream check, 10 s later.
     */
    protected static void waitForViewCount(Activity activity, String count) {
        // Retrofit's default call factory is an OkHttpClient, and its dispatcher shows whether any
        // API call is still in flight.
        Dispatcher requests = ((OkHttpClient) APIClient.getClient().callFactory()).dispatcher();
        // Once no call runs and the looper is idled, both replies have been handled. Example: the
        // count reply arrives first and is dropped, the text still differs, passTime(10_000) runs
        // the next check, and the wait below sees the count.
        waitUntil(() -> requests.runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
        if (!text(activity, R.id.viewCount).equals(count)) passTime(10_000);
        waitUntil(() -> text(activity, R.id.viewCount).equals(count));
    }

    protected static void waitForToast(String text) {
        // String.valueOf turns a missing toast into "null", so the wait keeps going instead of
        // throwing before any toast is shown.
        waitUntil(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both read as hidden.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static int iconOf(Activity activity, int id) {
        // Compares the drawable's resource id, so the tests assert which icon is set rather than
        // how it is drawn.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    protected static String dialogMessage() {
        // Reads the message view of the latest dialog, so it needs a dialog that has
        // android.R.id.message.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    protected static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the button's click posted, such as finishing the screen, before the test
        // checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the popup menu's item at the position and returns the titles it showed. */
    protected static List<String> pickMenuItem(Activity activity, int position) {
        // If the screen ignores the tap, there is no popup window and the cast below fails. The
        // titles are read before the item tap.
        click(activity, R.id.popup);
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((MenuItem) list.getAdapter().getItem(i)).getTitle()));
        }
        list.performItemClick(null, position, 0);
        return titles;
    }

    /** Calls the backend as another client of it would. */
    protected static JSONObject api(String path, String form) throws Exception {
        // The path is appended to the base URL as plain text. Retrofit already requires that base
        // to end with a slash, so paths here have no leading slash.
        URL url = new URL(ConfigParser.getConfig(null).getUrls().getApiUrl() + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // setDoOutput makes HttpURLConnection send a POST with the form as its body. The form
        // arrives already encoded, as in id=3&video_id=1.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws on an HTTP error status, which fails the test. Otherwise the whole
        // body is read at once and parsed as one JSON object.
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** Another member of the chat room; what it receives is added to the list. */
    protected Socket joinChat(String room, List<JSONObject> received) throws Exception {
        IO.Options separateDevice = new IO.Options();
        // forceNew gives this socket its own connection instead of sharing one cached for the same
        // URL, so the server sees it as a separate client.
        separateDevice.forceNew = true;
        peer = IO.socket(ConfigParser.getConfig(null).getUrls().getChatSocketUrl(), separateDevice);
        // The listener runs on the socket's own thread, so callers pass a thread-safe list such as
        // CopyOnWriteArrayList.
        peer.on("message", args -> received.add((JSONObject) args[0]));
        peer.connect();
        waitUntil(peer::connected);
        // The room is joined only after the connection is up, through an update sender event that
        // carries the room name.
        peer.emit("update sender", new JSONObject().put("room", room));
        return peer;
    }

    /** Waits until the screen's socket has joined its room. */
    protected static void waitForChat(Activity activity) {
        waitUntil(() -> ScreenTestBase.<Socket>field(activity, "socket").connected());
        // A connected socket alone does not mean the room is joined. The extra 300 ms of looper
        // time covers the screen's join before a test sends.
        idleFor(300);
    }

    protected static List<?> comments(Activity activity) {
        // The screen's comment list, read by reflection under the name comments.
        return field(activity, "comments");
    }

    protected static void send(Activity activity, String comment) {
        ((EditText) activity.findViewById(R.id.comment)).setText(comment);
        // The text left in the box afterwards shows whether the screen took the comment: the box
        // empties on success and keeps the text without a chat connection.
        click(activity, R.id.send);
    }

    /** A tap, then the frame after it: ButterKnife takes one click a frame. */
    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling after each tap runs its frame, so several clicks in a row within one test each
        // take effect.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class and not its superclasses, so the
            // field must be declared on the screen class itself.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            // A missing or unreadable field fails the test as an assertion instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /**
     * Free video 1 opened as user 2: this viewer is counted, and the amount row is hidden.
     */
    @Test
    public void aViewerIsCountedAndAFreeVideoHidesTheAmount() {
        Activity activity = open(1, "room-1", false);
        waitForViewCount(activity, "1 views");
        assertEquals("Alice", text(activity, R.id.userName));
        assertFalse(shown(activity, R.id.amountLayout));
    }

    /**
     * A token the server rejects: its message is shown as a toast, followed by the same ended
     * dialog as for a finished video.
     */
    @Test
    public void aWrongTokenShowsTheErrorAndTheEndedDialog() {
        signIn(2, "stale-token");
        controller(1, "room-1", false);
        waitForToast("Invalid session, please sign in again");
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(context().getString(R.string.streaming_has_ended), dialogMessage());
    }

    /**
     * Video 2 is private. Following keeps the screen open, but choosing Unfollow finishes it at
     * once, before the server's toast arrives.
     */
    @Test
    public void followsAndUnfollowingAPrivateOwnerClosesTheScreen() {
        Activity activity = open(2, "room-2", false);
        assertEquals(List.of("Follow", "Block"), pickMenuItem(activity, 0));
        waitForToast("You are now following Alice");
        assertFalse(activity.isFinishing());
        assertEquals("Unfollow", pickMenuItem(activity, 0).get(0));
        assertTrue(activity.isFinishing());
        waitForToast("You have unfollowed Alice");
    }

    @Test
    public void blocksTheOwnerAndCloses() {
        Activity activity = open(1, "room-1", false);
        pickMenuItem(activity, 1);
        waitForToast("Alice has been blocked");
        assertTrue(activity.isFinishing());
    }

    /**
     * Stopping the server after the load makes the block request fail. The error toast shows and
     * the screen stays open.
     */
    @Test
    public void aFailedRequestTellsTheUser() throws Exception {
        Activity activity = open(1, "room-1", false);
        stopBackend();
        pickMenuItem(activity, 1);
        waitForToast(context().getString(R.string.api_error));
        assertFalse(activity.isFinishing());
    }

    /**
     * With the server down the video never loads. Popup and share must then open no popup window
     * and start no activity.
     */
    @Test
    public void untilTheVideoHasLoadedThePopupAndShareDoNothing() throws Exception {
        stopBackend();
        Activity activity = controller(1, "room-1", false).get();
        waitForToast(context().getString(R.string.api_error));
        click(activity, R.id.popup);
        click(activity, R.id.share);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /**
     * The sent comment is listed at once and the box clears, and the peer receives it with user_id
     * 2. A message from the peer adds exactly one row, and the 500 ms wait checks that it is not
     * added a second time.
     */
    @Test
    public void chatsWithTheRoom() throws Exception {
        List<JSONObject> received = new CopyOnWriteArrayList<>();
        Socket other = joinChat("room-1", received);
        Activity activity = open(1, "room-1", false);
        waitForChat(activity);
        send(activity, "hello");
        assertEquals(1, comments(activity).size());
        assertEquals("", text(activity, R.id.comment));
        waitUntil(() -> received.size() == 1);
        assertEquals("hello", received.get(0).getString("message"));
        assertEquals(2, received.get(0).getInt("user_id"));

        other.emit("message", new JSONObject().put("room", "room-1").put("user_id", 3)
                .put("username", "Carol").put("userpicture", "").put("message", "hi all"));
        waitUntil(() -> comments(activity).size() == 2);
        idleFor(500);
        assertEquals("each comment arrives once", 2, comments(activity).size());
    }

    /**
     * Text of only spaces counts as empty: a toast shows and no comment is added.
     */
    @Test
    public void anEmptyCommentIsNotSent() {
        Activity activity = open(1, "room-1", false);
        waitForChat(activity);
        send(activity, "   ");
        assertEquals(context().getString(R.string.cant_sent_empty_msg), ShadowToast.getTextOfLatestToast());
        assertTrue(comments(activity).isEmpty());
    }

    /**
     * With the server stopped and the socket disconnected, send keeps the text in the box and adds
     * no comment.
     */
    @Test
    public void withoutTheChatTheCommentStaysInTheBox() throws Exception {
        Activity activity = open(1, "room-1", false);
        stopBackend();
        waitUntil(() -> !ScreenTestBase.<Socket>field(activity, "socket").connected());
        send(activity, "hello");
        assertTrue(comments(activity).isEmpty());
        assertEquals("hello", text(activity, R.id.comment));
    }

    /**
     * Thirty comments take positions 0 to 29. After 300 ms of screen time the list must show the
     * last one, position 29.
     */
    @Test
    public void scrollsToTheNewestComment() {
        Activity activity = open(1, "room-1", false);
        waitForChat(activity);
        for (int i = 0; i < 30; i++) send(activity, "comment " + i);
        passTime(300);
        RecyclerView list = activity.findViewById(R.id.commentsView);
        assertEquals(29, ((LinearLayoutManager) list.getLayoutManager()).findLastVisibleItemPosition());
    }

    /**
     * While the panel is open the toggle shows the keyboard icon. Tapping the panel's first emoji
     * puts it in the comment box, and a second toggle restores the smiley icon.
     */
    @Test
    public void theEmojiButtonTogglesThePanel() {
        Activity activity = open(1, "room-1", false);
        click(activity, R.id.emojiToggle);
        assertEquals(R.drawable.ic_action_keyboard, iconOf(activity, R.id.emojiToggle));
        TextView emoji = (TextView) ((android.view.ViewGroup) shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView()).getChildAt(0);
        emoji.performClick();
        assertEquals(emoji.getText().toString(), text(activity, R.id.comment));
        click(activity, R.id.emojiToggle);
        assertEquals(R.drawable.smiley, iconOf(activity, R.id.emojiToggle));
    }

    /**
     * The overlay hides after 2000 ms of screen time. After that, each tap on switchLayout shows
     * or hides the content and the comments together.
     */
    @Test
    public void theOverlayHidesAfterTwoSecondsAndTogglesOnTap() {
        Activity activity = open(1, "room-1", false);
        passTime(2000);
        assertFalse(shown(activity, R.id.contentLayout));
        click(activity, R.id.switchLayout);
        assertTrue(shown(activity, R.id.contentLayout) && shown(activity, R.id.commentsView));
        click(activity, R.id.switchLayout);
        assertFalse(shown(activity, R.id.contentLayout) || shown(activity, R.id.commentsView));
    }

    /**
     * AppUtils.share starts a chooser, and the send intent wrapped in its EXTRA_INTENT carries the
     * title and the video's link.
     */
    @Test
    public void sharesTheTitleAndLink() {
        Activity activity = open(1, "room-1", false);
        click(activity, R.id.share);
        Intent shared = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = shared.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Morning coffee chat") && text.contains("http://127.0.0.1:3002/v/room-1"));
    }

    /**
     * As user 1 with isStreaming true this is the broadcaster's screen. Confirming the stop ends
     * the stream on the server, so videos/check then reports success false.
     */
    @Test
    public void backAsksAndTheBroadcasterClosesTheStream() throws Exception {
        signIn(1, "alice-token");
        Activity activity = open(1, "room-1", true);
        activity.onBackPressed();
        assertEquals(context().getString(R.string.sure_to_stop_live_stream), dialogMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
        waitForToast(context().getString(R.string.live_streaming_stop));
        assertFalse(api("videos/check", "id=2&token=bob-token&video_id=1").getBoolean("success"));
    }

    /**
     * The screen is built step by step so its socket can be read right after create. Both that
     * first socket and whatever the field holds at the end must disconnect.
     */
    @Test
    public void aViewerLeavingClosesTheScreenAndEverySocketItOpened() throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen(), intent(1, "room-1", false));
        controllers.add(controller);
        Activity activity = controller.create().get();
        Socket first = field(activity, "socket");
        controller.start().postCreate(null).resume().visible();
        waitUntil(() -> shown(activity, R.id.contentLayout));
        waitForChat(activity);
        WebRTCClient client = field(activity, "webRTCClient");
        activity.onBackPressed();
        assertEquals(context().getString(R.string.sure_to_stop_viewing_live_stream), dialogMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        // After destroy, WebRTC has stopped, no stream check is queued and the sockets close. A
        // viewer leaving does not end the stream, so videos/check still succeeds.
        controller.pause().stop().destroy();
        assertFalse(client.isStreaming());
        Handler polls = field(activity, "streamCheckHandler");
        assertFalse(polls.hasCallbacks(field(activity, "streamCheckRunnable")));
        waitUntil(() -> !first.connected() && !ScreenTestBase.<Socket>field(activity, "socket").connected());
        idleFor(300);
        assertTrue(api("videos/check", "id=2&token=bob-token&video_id=1").getBoolean("success"));
    }

    /**
     * The stream is checked every 10 s of screen time. Another user's view shows as 2 views at the
     * next check, and after the owner closes the video, the check after that brings the ended
     * dialog. Confirming it finishes the screen.
     */
    @Test
    public void pollsTheStreamUntilItEnds() throws Exception {
        Activity activity = open(1, "room-1", false);
        waitForViewCount(activity, "1 views");
        api("videos/view_count", "id=3&token=carol-token&video_id=1");
        passTime(10_000);
        waitUntil(() -> text(activity, R.id.viewCount).equals("2 views"));
        api("videos/close", "id=1&token=alice-token&video_id=1");
        passTime(10_000);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(context().getString(R.string.streaming_has_ended), dialogMessage());
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
