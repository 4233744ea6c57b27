package com.quarania.streamnow;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.quarania.streamnow.util.sharedpref.PrefUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the backend stand-in of stubs/server afresh for each test, signs a user in the way the
 * app's sign-in does (the shared preferences), and starts screens by their own intents.
 */
public abstract class ScreenTestBase {
    private static Process backend;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        stopBackend();
        backend = new ProcessBuilder("node", "stubs/server/server.js").redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(backend.getInputStream()));
        String line = out.readLine();
        assertTrue("backend stand-in did not start: " + line, line != null && line.contains("listening"));
        signIn(2, "bob-token", "Bob");
    }

    @After
    public void closeScreens() throws Exception {
        for (ActivityController<?> controller : controllers) {
            if (!controller.get().isDestroyed()) controller.destroy();
        }
        idleFor(100);
        stopBackend();
    }

    private static void stopBackend() throws InterruptedException {
        if (backend != null) {
            backend.destroy();
            backend.waitFor();
            backend = null;
        }
    }

    protected static void signIn(int userId, String token, String name) {
        context().getSharedPreferences(PrefUtils.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putInt("userId", userId).putString("session_token", token)
                .putString("name", name).putString("picture", "").commit();
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.add(controller);
        return controller.get();
    }

    /** Runs the main looper, as a phone would, until the condition holds (10 s at most). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idleFor(20);
        }
    }

    protected static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    protected static void waitForToast(String text) {
        waitUntil(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Taps the popup menu's item at the position and returns the titles it showed. */
    protected static List<String> pickMenuItem(Activity activity, int position) {
        activity.findViewById(R.id.popup).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(String.valueOf(((android.view.MenuItem) list.getAdapter().getItem(i)).getTitle()));
        }
        list.performItemClick(null, position, 0);
        return titles;
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
