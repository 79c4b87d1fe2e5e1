package solsavik.haldexcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import solsavik.library.BaseActivity;
import solsavik.stubs.ControllerStandIn;

public class DashboardTest extends LinkedTest {

    /**
     * Reads, through the Robolectric shadow, the resource id the view's drawable was created from,
     * so it can be compared with R.drawable ids; the id must name an ImageView.
     */
    static int image(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Writes a string into the app's shared preferences file BaseActivity.PREFERENCE_NAME; commit
     * writes synchronously, so an activity opened afterwards finds the value.
     */
    static void setPreference(String key, String value) {
        RuntimeEnvironment.getApplication().getSharedPreferences(BaseActivity.PREFERENCE_NAME, Context.MODE_PRIVATE)
                .edit().putString(key, value).commit();
    }

    private void show(Main main, int status, int type, int mode, int set) {
        controller.status[ControllerStandIn.STATUS] = status;
        controller.status[ControllerStandIn.TYPE] = type;
        controller.status[ControllerStandIn.MODE] = mode;
        controller.status[ControllerStandIn.SET] = set;
        idleUntil("status " + status, () -> text(main, R.id.sensorView_HaldexState).equals("" + status)
                && text(main, R.id.sensorView_HaldexMode).equals("Mode: " + new String[]{"Off", "Lock", "Throttle",
                "Speed", "Passthru", "Boost", "Map", "Track"}[mode]));
    }

    @Test
    public void statusFrameShowsStateImagesAndWarning() {
        Main main = open(Main.class);
        // Brake, parking and error are raised before show, so they arrive with the awaited frame.
        controller.status[ControllerStandIn.BRAKE] = 1;
        controller.status[ControllerStandIn.PARKING] = 1;
        controller.status[ControllerStandIn.ERROR] = 1;
        show(main, 166, 2, 2, 3);
        assertEquals("45", text(main, R.id.sensorView_HaldexTemp));
        assertEquals("Setting: 70 / 30", text(main, R.id.sensorView_HaldexSettings));
        assertEquals("85", text(main, R.id.sensorView_Speed));
        assertEquals(30, ((ProgressBar) main.findViewById(R.id.progressBar)).getProgress());
        assertEquals("70 / 30", text(main, R.id.TextView_HaldexPower));
        assertEquals(R.drawable.break_active, image(main, R.id.imageView_Brake));
        assertEquals(R.drawable.parking_breakactive, image(main, R.id.imageView_ParkingBrake));
        assertEquals(R.drawable.warning_active, image(main, R.id.Button_Warning));
        // The warning toast follows ERROR: 1 gives No connection with Haldex, 2 Problem with
        // Haldex and 0 No errors.
        main.findViewById(R.id.Button_Warning).performClick();
        assertEquals("No connection with Haldex", ShadowToast.getTextOfLatestToast());

        controller.status[ControllerStandIn.ERROR] = 2;
        // Same mode and set, but type 1 instead of 2 changes the power text from 70 / 30 to 75 /
        // 25.
        show(main, 165, 1, 2, 3);
        assertEquals("75 / 25", text(main, R.id.TextView_HaldexPower));
        main.findViewById(R.id.Button_Warning).performClick();
        assertEquals("Problem with Haldex", ShadowToast.getTextOfLatestToast());

        controller.status[ControllerStandIn.BRAKE] = 0;
        controller.status[ControllerStandIn.PARKING] = 0;
        controller.status[ControllerStandIn.ERROR] = 0;
        // With mode 0 the setting reads Off and the power text falls back to -- / --.
        show(main, 0, 1, 0, 0);
        assertEquals("Setting: Off", text(main, R.id.sensorView_HaldexSettings));
        assertEquals("-- / --", text(main, R.id.TextView_HaldexPower));
        assertEquals(R.drawable.break_non_active, image(main, R.id.imageView_Brake));
        assertEquals(R.drawable.parking_break_non_active, image(main, R.id.imageView_ParkingBrake));
        assertEquals(R.drawable.warning_non_active, image(main, R.id.Button_Warning));
        main.findViewById(R.id.Button_Warning).performClick();
        assertEquals("No errors", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void powerBarFollowsTheHaldexType() {
        Main main = open(Main.class);
        // Each row holds type, mode, set, state and the expected rear share, and is passed to show
        // in the order state, type, mode, set. A negative share means the text -- / -- and
        // progress 0; for {2, 4, 3, 184, 25} the text must be 75 / 25 and the bar 25.
        int[][] frames = {{2, 4, 3, 184, 25}, {3, 4, 3, 67, 24}, {22, 2, 2, 68, 40}, {21, 2, 0, 69, -1},
                {4, 2, 3, 192, 25}, {51, 2, 3, 0, -1}, {5, 2, 3, 125, 24}, {5, 0, 3, 126, -1}, {9, 2, 3, 127, 0}};
        for (int[] f : frames) {
            show(main, f[3], f[0], f[1], f[2]);
            assertEquals("type " + f[0], f[4] < 0 ? "-- / --" : (100 - f[4]) + " / " + f[4], text(main, R.id.TextView_HaldexPower));
            assertEquals("type " + f[0], Math.max(f[4], 0), ((ProgressBar) main.findViewById(R.id.progressBar)).getProgress());
        }
    }

    /**
     * For each of the eight modes, clicks its button, waits for ~mode=x=<mode>#, then waits for
     * that button's <name>_active<size> image and asserts every other button shows
     * <name>_non_active<size>; size is either empty or _xl.
     */
    static void cycleModes(ControllerStandIn controller, Main main, String size) {
        int[] buttons = {R.id.Button_Off, R.id.Button_Lock, R.id.Button_Throttle, R.id.Button_Speed,
                R.id.Button_Passthru, R.id.Button_Mode_Boost, R.id.Button_ModeMap, R.id.button_ModeMap2};
        String[] names = {"off", "lock", "throttle", "speed", "passthru", "boost", "map", "map2"};
        for (int mode = 0; mode < 8; mode++) {
            main.findViewById(buttons[mode]).performClick();
            String command = "~mode=x=" + mode + "#";
            idleUntil(command, () -> controller.commands.contains(command));
            // Copied into an effectively final local because the lambda cannot capture the
            // changing loop variable.
            int m = mode;
            idleUntil("mode " + mode + " active", () -> image(main, buttons[m]) == drawable(names[m] + "_active" + size));
            for (int other = 0; other < 8; other++)
                if (other != mode)
                    assertEquals("button " + other + " in mode " + mode, drawable(names[other] + "_non_active" + size),
                            image(main, buttons[other]));
        }
    }

    /**
     * Looks up a drawable id by name in the app package; getIdentifier returns 0 for an unknown
     * name, which would only match an image id of 0.
     */
    private static int drawable(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "drawable", "solsavik.haldexcontroller");
    }

    @Test
    public void modeButtonsSendTheirModeAndShowItActive() {
        Main main = open(Main.class);
        cycleModes(controller, main, "");

        Spinner lock = main.findViewById(R.id.Spinner_LockSetting);
        // Position 8 must send ~lock=x=104# and show Setting: 96 / 4; position 1 must send
        // ~lock=x=2#.
        lock.setSelection(8);
        awaitCommand("~lock=x=104#");
        idleUntil("lock shown", () -> text(main, R.id.sensorView_HaldexSettings).equals("Setting: 96 / 4"));
        lock.setSelection(1);
        awaitCommand("~lock=x=2#");
    }

    @Test
    public void settingsButtonOpensTheScreenOfTheReportedMode() {
        Main main = open(Main.class);
        // Indexed by mode: the null entries (Off, Lock, Passthru) must start no activity, the
        // others the named settings screen.
        Class<?>[] screens = {null, null, ThrottleSettingsActivity.class, SpeedSettingsActivity.class, null,
                BoostSettingsActivity.class, MapEditActivity.class, TrackMainActivity.class};
        for (int mode = 0; mode < 8; mode++) {
            show(main, 170 + mode, 2, mode, 3);
            main.findViewById(R.id.Button_Settings).performClick();
            // Idling the main looper lets a start posted by the click be recorded;
            // getNextStartedActivity also removes it, so each mode sees only its own start.
            shadowOf(Looper.getMainLooper()).idle();
            if (screens[mode] == null)
                assertNull("mode " + mode, shadowOf(main).getNextStartedActivity());
            else
                assertEquals(screens[mode].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            // In mode 1 the button opens a popup window instead of a screen.
            if (mode == 1)
                assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        }
    }

    @Test
    public void pollRequestsTemperaturesAndBrakePressureEveryFiveSeconds() {
        // The same values are sent back as reply frames below, so the views must show 97, 84 and
        // 12.
        controller.values.put("o", "97");
        controller.values.put("k", "84");
        controller.values.put("BrakePressure", "12");
        Main main = open(Main.class);
        idleUntil("first frame", () -> main.connected);
        controller.commands.clear();
        // One simulated second after the first frame, the keys o, k and BrakePressure must each be
        // requested with ~G=I=.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        awaitCommand("~G=I=o#");
        awaitCommand("~G=I=k#");
        awaitCommand("~G=I=BrakePressure#");
        controller.send("#2+o+97~");
        controller.send("#2+k+84~");
        controller.send("#2+BrakePressure+12~");
        idleUntil("replies shown", () -> text(main, R.id.sensorView_EngineOil).equals("97")
                && text(main, R.id.sensorView_EngineTemp).equals("84") && text(main, R.id.sensorView_BrakePressure).equals("12"));

        controller.commands.clear();
        // Four more seconds must not bring the next o request; clicking Off and awaiting its mode
        // command shows commands still go out, so the absence comes from timing. The fifth second
        // then brings BrakePressure again.
        shadowOf(Looper.getMainLooper()).idleFor(4, TimeUnit.SECONDS);
        main.findViewById(R.id.Button_Off).performClick();
        awaitCommand("~mode=x=0#");
        assertFalse(controller.commands.contains("~G=I=o#"));
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        awaitCommand("~G=I=BrakePressure#");
        // With default settings ~OBD=req=hldxtmp# is never requested.
        assertFalse(controller.commands.contains("~OBD=req=hldxtmp#"));

        // Hidden, the dashboard stops polling; back on screen, it polls again.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        // Six seconds while stopped, longer than the five-second cycle, must bring no o request.
        controller.commands.clear();
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        main.findViewById(R.id.Button_Off).performClick();
        awaitCommand("~mode=x=0#");
        assertFalse(controller.commands.contains("~G=I=o#"));
        // After the restart, one second is enough for o to be requested again.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(main);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        awaitCommand("~G=I=o#");
    }

    @Test
    public void brakeIgnoreToggleSetsAndFollowsTheController() {
        // The preference makes the brake-ignore toggle visible on Main, the same effect
        // ControllerSettingsTest reaches through the settings screen.
        setPreference("BRAKEIGNORE_MAINSCREEN", "TRUE");
        Main main = open(Main.class);
        ToggleButton toggle = main.findViewById(R.id.ToggleButton_BrakeIgnore);
        toggle.performClick();
        awaitCommand("~set=brakeignore=1#");
        toggle.performClick();
        awaitCommand("~set=brakeignore=0#");

        controller.values.remove("brakeignore");
        controller.send("#2+brakeignore+5~");
        awaitCommand("~get=settings=brakeignore#");
        // A second 5 frame, followed by an oil frame and the Off mode command as markers, must not
        // cause another get: asked stays 1.
        controller.send("#2+brakeignore+5~");
        receive("#2+o+61~", "oil shown", () -> text(main, R.id.sensorView_EngineOil).equals("61"));
        main.findViewById(R.id.Button_Off).performClick();
        awaitCommand("~mode=x=0#");
        assertEquals(1, asked());
        // A frame with 1 checks the toggle and is echoed as a second ~set=brakeignore=1#, the
        // first having come from the click above.
        receive("#2+brakeignore+1~", "toggle on", toggle::isChecked);
        idleUntil("toggle echoed", () -> count("~set=brakeignore=1#") == 2);
        controller.values.put("brakeignore", "0");
        receive("#2+brakeignore+5~", "asked again and toggle off", () -> asked() == 2 && !toggle.isChecked());
    }

    /**
     * Counts how often ~get=settings=brakeignore# was recorded.
     */
    private long asked() {
        return count("~get=settings=brakeignore#");
    }

    @Test
    public void recordingWritesOneRowPerStatusFrame() throws Exception {
        // Storage is mounted but write permission is denied, so starting a recording must fail and
        // request that permission.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Main main = open(Main.class);
        pick(main, R.id.startrecord);
        assertEquals("Recording not started", ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        // The system's answer: a grant shows no dialog, a refusal the way to the settings.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(ShadowDialog.getLatestDialog());
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().startsWith("Some permissions are not be availabe"));
        // Stopping while nothing records still sends ~set=rec=0#, but ~set=rec=1# must never have
        // gone out.
        pick(main, R.id.stoprecord);
        awaitCommand("~set=rec=0#");
        assertEquals("Recording not running.", ShadowToast.getTextOfLatestToast());
        assertFalse(controller.commands.contains("~set=rec=1#"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        pick(main, R.id.startrecord);
        awaitCommand("~set=rec=1#");
        assertEquals("Data recording started", ShadowToast.getTextOfLatestToast());
        // Exactly one log file must exist, named HaldexData_ followed by twelve digits and .csv.
        File logs = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "HaldexController/logs");
        File[] files = logs.listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName(), files[0].getName().matches("HaldexData_\\d{12}\\.csv"));
        controller.status[ControllerStandIn.SPEED] = 101;
        show(main, 180, 2, 2, 3);
        controller.status[ControllerStandIn.SPEED] = 102;
        show(main, 181, 2, 2, 3);
        // After the stop, an Off click and a frame with state 182 must write no row.
        controller.commands.clear();
        pick(main, R.id.stoprecord);
        awaitCommand("~set=rec=0#");
        assertEquals("Data saved in Documents folder", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.Button_Off).performClick();
        show(main, 182, 2, 0, 3);

        List<String> rows = Files.readAllLines(files[0].toPath());
        // Each row is a time with milliseconds, the screen name Main and one of three frames; 182
        // is not among them, so nothing is written after stopping, and rows for 180 and 181 must
        // both exist.
        for (String row : rows)
            assertTrue(row, row.matches("\\d\\d:\\d\\d:\\d\\d\\.\\d{3},Main,(165,30,40,3200,1\\.2,85|180,30,40,3200,1\\.2,101|181,30,40,3200,1\\.2,102),0,0,5,90,3"));
        assertTrue(rows.stream().anyMatch(r -> r.contains(",180,")));
        assertTrue(rows.stream().anyMatch(r -> r.contains(",181,")));
    }

    @Test
    public void recordingStartedTwiceAndLeftThroughTheDrawerKeepsEveryRow() throws Exception {
        // Starting twice, then leaving through the drawer and destroying Main, must keep the rows
        // of both frames.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Main main = open(Main.class);
        pick(main, R.id.startrecord);
        show(main, 180, 2, 2, 3);
        pick(main, R.id.startrecord);
        show(main, 181, 2, 2, 3);
        pick(main, R.id.haldex);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);

        // All log files are concatenated, so the check holds however many files the two starts
        // produced.
        StringBuilder rows = new StringBuilder();
        for (File file : new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "HaldexController/logs").listFiles())
            rows.append(new String(Files.readAllBytes(file.toPath())));
        assertTrue(rows.toString(), rows.indexOf(",Main,180,") >= 0 && rows.indexOf(",Main,181,") >= 0);
    }
}
