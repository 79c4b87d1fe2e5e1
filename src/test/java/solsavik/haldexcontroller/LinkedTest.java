package solsavik.haldexcontroller;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import solsavik.library.BaseActivity;
import solsavik.library.CustomApplication;
import solsavik.stubs.ControllerStandIn;

/**
 * Runs the app under Robolectric with the controller stand-in on the far end of its Bluetooth link.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LinkedTest {

    protected ControllerStandIn controller;

    @Before
    public void attachController() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = ControllerStandIn.attach();
    }

    @After
    public void closeController() throws Exception {
        controller.close();
    }

    /** Remembers the controller as picked before, so the app connects to it without the picker. */
    protected static void rememberController() {
        RuntimeEnvironment.getApplication().getSharedPreferences(BaseActivity.PREFERENCE_NAME, Context.MODE_PRIVATE)
                .edit().putString(BaseActivity.PREFERENCE_KEY, ControllerStandIn.ADDRESS).commit();
    }

    protected static boolean linkUp() {
        return ((CustomApplication) RuntimeEnvironment.getApplication()).GetBlueTooth().isConnected;
    }

    /** Starts a screen as the app does, with the controller remembered, and waits for the link. */
    protected <T extends Activity> T open(Class<T> screen) {
        return open(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    protected <T extends Activity> T open(Class<T> screen, Intent intent) {
        rememberController();
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idleUntil("link up", LinkedTest::linkUp);
        return activity;
    }

    /** Starts the screen that the activity asked for, as Android would. */
    protected <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertTrue("opened " + intent, intent != null && intent.getComponent().getClassName().equals(screen.getName()));
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Opens Main and picks a drawer item there. */
    protected <T extends Activity> T fromDrawer(int item, Class<T> screen) {
        Main main = open(Main.class);
        pick(main, item);
        return follow(main, screen);
    }

    protected static void pick(Activity activity, int item) {
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        assertTrue(drawer.getMenu().performIdentifierAction(item, 0));
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** How often the app has sent the command so far. */
    protected int count(String command) {
        synchronized (controller.commands) {
            return (int) controller.commands.stream().filter(command::equals).count();
        }
    }

    /** Runs the main thread's work until the condition holds. */
    protected static void idleUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("timed out waiting for " + what);
    }

    protected void awaitCommand(String command) {
        idleUntil(command, () -> controller.commands.contains(command));
    }

    /** Sends a line from the controller and waits until the app shows its effect. */
    protected void receive(String line, String effect, BooleanSupplier shown) {
        controller.send(line);
        idleUntil(effect, shown);
    }
}
