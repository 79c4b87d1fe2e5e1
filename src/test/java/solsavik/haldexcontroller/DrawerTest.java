/*
 * Checks Main's navigation drawer, its searchfiles helper and the map upload. For each drawer item
 * a fresh Main opens, and the pick must start the drawer closing, finish Main and open the item's
 * screen, whose home item must lead back to Main. The other two tests work in a TemporaryFolder:
 * one lists map files, the other uploads one through an UpdateServer used as HTTP proxy.
 */
package solsavik.haldexcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import solsavik.stubs.UpdateServer;

public class DrawerTest extends LinkedTest {

    /**
     * JUnit creates a fresh directory for each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void drawerItemsOpenTheirScreensAndUpReturnsToMain() {
        int[] items = {R.id.haldex, R.id.cantrace, R.id.settings_activity, R.id.program, R.id.information, R.id.wheelmonitor};
        Class<?>[] screens = {HaldexActivity.class, CANTraceActivity.class, ControllerSettingsActivity.class,
                ProgramActivity.class, InformationActivity.class, WheelMonitorActivity.class};
        for (int i = 0; i < items.length; i++) {
            // A new Main each time, because picking an item finishes the current one.
            Main main = open(Main.class);
            DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
            // Opened without animation, so the drawer is already open when the listener is added,
            // and the listener records only state changes caused by the pick.
            drawer.openDrawer(Gravity.START, false);
            List<Integer> states = new ArrayList<>();
            drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                @Override
                public void onDrawerStateChanged(int state) {
                    states.add(state);
                }
            });
            pick(main, items[i]);
            // Exactly one change, to STATE_SETTLING, shows the drawer started closing.
            assertEquals("drawer closing", Arrays.asList(DrawerLayout.STATE_SETTLING), states);
            assertTrue(main.isFinishing());
            Activity screen = follow(main, screens[i].asSubclass(Activity.class));

            assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
            // The home item must start Main and finish the current screen.
            Intent up = shadowOf(screen).getNextStartedActivity();
            assertEquals(Main.class.getName(), up.getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void searchfilesListsSavedMapsByName() throws Exception {
        Main main = open(Main.class);
        File maps = folder.newFolder("maps");
        // Only names ending in .map count: notes.txt and old.map.bak are left out, and the
        // extension is cut, so track day.map yields track day.
        for (String name : new String[]{"track day.map", "rain.map", "notes.txt", "old.map.bak"})
            new File(maps, name).createNewFile();
        ArrayList<String> names = main.searchfiles(maps);
        // Sorted because File.listFiles returns names in no guaranteed order.
        Collections.sort(names);
        assertEquals(Arrays.asList("rain", "track day"), names);
        // A missing directory must yield an empty list rather than null.
        assertEquals(0, main.searchfiles(new File(maps, "missing")).size());
    }

    @Test
    public void uploadReachesTheServerWithSerialAndType() throws Exception {
        UpdateServer server = new UpdateServer(folder.newFolder("server"));
        server.useAsProxy();
        try {
            File map = new File(folder.newFolder("maps"), "rain.map");
            Files.write(map.toPath(), "{\"map\":[1,2,3]}".getBytes());
            // uploadFile takes the file path, serial and map type; its result, awaited for up to
            // 10 seconds, must be HTTP status 200.
            assertEquals(200, (int) new ParentActivity.uploadFile().execute(map.getPath(), "HX1001", "throttle").get(10, TimeUnit.SECONDS));
            File uploaded = new File(server.root, "uploads/HX1001/throttle/rain.map");
            assertEquals("{\"map\":[1,2,3]}", new String(Files.readAllBytes(uploaded.toPath())));
        } finally {
            server.stop();
            // http.proxyHost and http.proxyPort are JVM-wide system properties, so they are
            // cleared along with stopping the server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}
