package solsavik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import solsavik.haldexcontroller.Main;
import solsavik.haldexcontroller.R;
import solsavik.library.CustomApplication;
import solsavik.library.DeviceList;

/**
 * The start command (see README): runs the app's launcher, Main, under Robolectric, its host here,
 * with the real CustomApplication, manifest and resources. The controller stand-in is bonded; the
 * first start picks it in DeviceList through the app's own path, status frames arrive, and what
 * the dashboard shows is printed and saved as target/dashboard.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ControllerStandIn controller = ControllerStandIn.attach();
        UpdateServer server = new UpdateServer(Files.createTempDirectory("updates").toFile());
        server.useAsProxy();

        Main main = Robolectric.buildActivity(Main.class).setup().get();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        DeviceList list = Robolectric.buildActivity(DeviceList.class, picker.intent).setup().get();
        ListView devices = list.findViewById(R.id.listView_devices);
        System.out.println("Device picker: " + devices.getAdapter().getItem(0).toString().replace('\n', ' '));
        shadowOf(devices).performItemClick(0);
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());

        for (int i = 0; i < 300 && !((CustomApplication) main.getApplication()).GetBlueTooth().isConnected; i++)
            idle(10);
        System.out.println("Connected: " + ((CustomApplication) main.getApplication()).GetBlueTooth().isConnected);

        // The dashboard's first poll of the temperatures is due a second after the start.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        idle(500);

        System.out.println("Title: " + main.getSupportActionBar().getTitle());
        int[] shown = {R.id.sensorView_HaldexMode, R.id.sensorView_HaldexSettings, R.id.sensorView_HaldexState,
                R.id.sensorView_HaldexTemp, R.id.TextView_HaldexPower, R.id.sensorView_Speed, R.id.sensorView_Throttle,
                R.id.sensorView_RPM, R.id.sensorView_Boost, R.id.sensorView_EngineOil, R.id.sensorView_EngineTemp};
        for (int id : shown)
            System.out.println(main.getResources().getResourceEntryName(id) + ": " + ((TextView) main.findViewById(id)).getText());
        System.out.println("Sent by the app: " + controller.commands);

        View screen = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/dashboard.png");
        FileOutputStream out = new FileOutputStream(png);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + png.getAbsolutePath());

        controller.close();
        server.stop();
    }

    private static void idle(long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(5))
            shadowOf(Looper.getMainLooper()).idle();
    }
}
