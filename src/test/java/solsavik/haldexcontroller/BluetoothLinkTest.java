package solsavik.haldexcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import solsavik.library.BaseActivity;
import solsavik.library.DeviceList;
import solsavik.stubs.ControllerStandIn;

public class BluetoothLinkTest extends LinkedTest {

    @Test
    public void firstStartPicksTheDeviceSavesItAndConnects() {
        Main main = Robolectric.buildActivity(Main.class).setup().get();

        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(DeviceList.class.getName(), picker.intent.getComponent().getClassName());
        DeviceList list = Robolectric.buildActivity(DeviceList.class, picker.intent).setup().get();
        ListView devices = list.findViewById(R.id.listView_devices);
        assertEquals(ControllerStandIn.NAME + "\n" + ControllerStandIn.ADDRESS, devices.getAdapter().getItem(0));
        shadowOf(devices).performItemClick(0);

        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        idleUntil("link up", LinkedTest::linkUp);
        assertEquals(ControllerStandIn.ADDRESS, RuntimeEnvironment.getApplication()
                .getSharedPreferences(BaseActivity.PREFERENCE_NAME, Context.MODE_PRIVATE).getString(BaseActivity.PREFERENCE_KEY, ""));
    }

    @Test
    public void backInThePickerGivesNoAddress() {
        DeviceList list = Robolectric.buildActivity(DeviceList.class).setup().get();
        list.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(list).getResultCode());
        assertNull(shadowOf(list).getResultIntent());
    }

    @Test
    public void laterStartConnectsToTheSavedDeviceAndLinesTravelBothWays() {
        Main main = open(Main.class);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());

        controller.status[ControllerStandIn.SPEED] = 123;
        controller.sendStatus();
        TextView speed = main.findViewById(R.id.sensorView_Speed);
        idleUntil("speed shown", () -> speed.getText().toString().equals("123"));

        main.findViewById(R.id.Button_Off).performClick();
        awaitCommand("~mode=x=0#");
    }

    @Test
    public void droppedLinkIsTriedAgainAfterFiveSeconds() throws Exception {
        open(Main.class);
        controller.dropLink();
        idleUntil("link down", () -> !linkUp());

        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        assertEquals("Connected", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertEquals("Connecting...", ShadowToast.getTextOfLatestToast());
    }
}
