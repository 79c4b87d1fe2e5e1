package solsavik.haldexcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import solsavik.library.CustomApplication;
import solsavik.library.SettingValue;
import solsavik.stubs.ControllerStandIn;
import solsavik.stubs.UpdateServer;

public class MapScreensTest extends LinkedTest {

    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private <T extends Activity> T fromDashboard(int mode, Class<T> screen) {
        controller.status[ControllerStandIn.MODE] = mode;
        Main main = open(Main.class);
        idleUntil("mode " + mode, () -> main.controllerMode == mode);
        main.findViewById(R.id.Button_Settings).performClick();
        return follow(main, screen);
    }

    /** The spinner of a list row, once the list is filled and the row shows the expected value. */
    static Spinner cell(Activity screen, int listId, int row, int spinnerId, SettingValue shown) {
        ListView list = screen.findViewById(listId);
        idleUntil("map listed", () -> list.getAdapter() != null);
        // Robolectric builds no row views on its own; populateItems creates them so
        // getChildAt(row) returns the row.
        shadowOf(list).populateItems();
        Spinner spinner = list.getChildAt(row).findViewById(spinnerId);
        // Enum constants are compared by identity; waits because the values may arrive after the
        // list is filled.
        idleUntil("row " + row + " shows " + shown, () -> spinner.getSelectedItem() == shown);
        return spinner;
    }

    /** Showing the loaded map sends none of its values back. */
    private void nothingSentBack(String command) {
        // Runs a second of delayed main-thread work, so any send that showing the map causes has
        // already happened.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        // A line sent on the same link after them marks where the app's commands so far end.
        ((CustomApplication) RuntimeEnvironment.getApplication()).GetBlueTooth().send("~end=x#", true);
        awaitCommand("~end=x#");
        // Copied first so the stream does not walk the live list.
        assertTrue(new ArrayList<>(controller.commands).stream().noneMatch(c -> c.startsWith(command)));
    }

    private static Spinner row(Activity screen, int row, SettingValue shown) {
        return cell(screen, R.id.listView, row, R.id.Spinner_ListView_HaldexSet, shown);
    }

    @Test
    public void throttleMapFromDashboardShowsAndSendsAChangedRow() {
        ThrottleSettingsActivity screen = fromDashboard(2, ThrottleSettingsActivity.class);
        row(screen, 9, SettingValue.HaldexSet50_50);
        nothingSentBack("~setthrottle");
        // Changing one row sends a single command for that row's index.
        row(screen, 3, SettingValue.HaldexSet90_10).setSelection(SettingValue.HaldexSet94_04.ordinal());
        awaitCommand("~setthrottle=3=104#");
    }

    @Test
    public void speedMapFromDashboardShowsAndSendsAChangedRow() {
        SpeedSettingsActivity screen = fromDashboard(3, SpeedSettingsActivity.class);
        row(screen, 14, SettingValue.HaldexSet100_0);
        nothingSentBack("~setspeed");
        row(screen, 2, SettingValue.HaldexSet60_40).setSelection(SettingValue.HaldexSet70_30.ordinal());
        awaitCommand("~setspeed=2=3#");
    }

    @Test
    public void boostMapFromDashboardShowsAndSendsAChangedRow() {
        BoostSettingsActivity screen = fromDashboard(5, BoostSettingsActivity.class);
        row(screen, 10, SettingValue.HaldexSet50_50);
        nothingSentBack("~setboost");
        row(screen, 4, SettingValue.HaldexSet80_20).setSelection(SettingValue.HaldexSet100_0.ordinal());
        awaitCommand("~setboost=4=6#");
    }

    @Test
    public void mapEditFromDashboardShowsAndSendsAChangedCell() {
        MapEditActivity screen = fromDashboard(6, MapEditActivity.class);
        cell(screen, R.id.listView, 9, R.id.Spinner_ListView_HaldexSet14, SettingValue.HaldexSet100_0);
        Spinner changed = cell(screen, R.id.listView, 2, R.id.Spinner_ListView_HaldexSet4, SettingValue.HaldexSet50_50);
        nothingSentBack("~setmap");
        changed.setSelection(SettingValue.HaldexSet100_0.ordinal());
        awaitCommand("~setmap=4=2+6#");
        assertEquals(6, controller.map[2][4]);
    }

    @Test
    public void mapEditResetsAFaultyMapAndShowsTheClearedOne() {
        // A 255 in the map makes the screen send clearmap on opening; the test then plays the
        // cleared map with 6, which row 2 must show as HaldexSet100_0.
        controller.map[2][4] = 255;
        MapEditActivity screen = open(MapEditActivity.class);
        awaitCommand("~set=clearmap=1#");
        controller.map[2][4] = 6;
        cell(screen, R.id.listView, 2, R.id.Spinner_ListView_HaldexSet4, SettingValue.HaldexSet100_0);
    }

    @Test
    public void throttleMapIsSavedUploadedLoadedAsPreviewAndSent() throws Exception {
        UpdateServer server = new UpdateServer(serverFolder.getRoot());
        server.useAsProxy();
        try {
            ThrottleSettingsActivity screen = open(ThrottleSettingsActivity.class);
            // The upload path uses the serial, so saving waits until the map has it.
            idleUntil("serial", () -> screen.GetThrottle() != null && screen.GetThrottle().GetSerial() != null);
            saveLoadAndSend(screen, ThrottleSettingsActivity.class, "throttle", () -> screen.GetThrottle() != null,
                    3, SettingValue.HaldexSet90_10, "~setthrottle=9=1#");
            File upload = new File(serverFolder.getRoot(), "uploads/HX1001/throttle/dry.map");
            // The upload runs in the background; read gives an empty string until the file exists.
            idleUntil("upload", () -> read(upload).contains("\"mapname\":\"dry\""));
        } finally {
            server.stop();
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void speedMapIsSavedLoadedAsPreviewAndSent() throws Exception {
        SpeedSettingsActivity screen = open(SpeedSettingsActivity.class);
        saveLoadAndSend(screen, SpeedSettingsActivity.class, "speed", () -> screen.GetSpeed() != null,
                2, SettingValue.HaldexSet60_40, "~setspeed=14=6#");
    }

    @Test
    public void mapEditMapIsSavedLoadedAsPreviewAndSent() throws Exception {
        MapEditActivity screen = open(MapEditActivity.class);
        saveLoadAndSend(screen, MapEditActivity.class, "map", () -> screen.GetMap() != null,
                2, SettingValue.HaldexSet70_30, "~setmap=14=9+6#");
    }

    /**
     * Save new (refused without a name), Save over the listed file, Load opens it as a preview,
     * whose Send sends every cell and reopens the live screen; a file of another map type is refused.
     */
    @SuppressWarnings("unchecked")
    private <T extends Activity> void saveLoadAndSend(T screen, Class<T> type, String folderName, BooleanSupplier loaded,
                                                      int row, SettingValue saved, String lastCell) throws Exception {
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "HaldexController/maps/" + folderName);
        File file = new File(folder, "dry.map");
        // The map must be read from the controller before a save can hold it.
        idleUntil("map loaded", loaded);

        AlertDialog dialog = menuDialog(screen, R.id.savenewmap);
        dialog.findViewById(R.id.button_save_user_data).performClick();
        // With the name empty, save only toasts.
        assertEquals("Enter name!", ShadowToast.getTextOfLatestToast());
        ((EditText) dialog.findViewById(R.id.userName)).setText("dry");
        ((EditText) dialog.findViewById(R.id.password)).setText("wet roads");
        dialog.findViewById(R.id.button_save_user_data).performClick();
        assertEquals("Saved! ", ShadowToast.getTextOfLatestToast());
        // The saved JSON holds the name and the description typed into the second field, under
        // keys spelled as the app writes them.
        assertTrue(read(file).contains("\"mapname\":\"dry\",\"discription\":\"wet roads\""));

        idleUntil("map loaded", loaded);
        dialog = menuDialog(screen, R.id.savemap);
        // Save preselects the file saved above; saving it again from this dialog writes an empty
        // description.
        assertEquals("dry", ((Spinner) dialog.findViewById(R.id.spinnerSaveNames)).getSelectedItem());
        dialog.findViewById(R.id.button_save_user_data).performClick();
        assertTrue(read(file).contains("\"discription\":\"\""));

        dialog = menuDialog(screen, R.id.loadmap);
        dialog.findViewById(R.id.button_save_user_data).performClick();
        // Load starts a second instance of the same screen showing the file, with Save and Send
        // visible.
        Activity preview = follow(screen, type);
        assertEquals("Preview: dry", ((TextView) preview.findViewById(R.id.textViewMapName)).getText().toString());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.buttonSave).getVisibility());
        assertEquals(View.VISIBLE, preview.findViewById(R.id.buttonSend).getVisibility());
        row(preview, row, saved);
        long sending = System.currentTimeMillis();
        preview.findViewById(R.id.buttonSend).performClick();
        // Android stops an app whose main thread takes 5 s over an input event.
        assertTrue(System.currentTimeMillis() - sending < 5000);
        // lastCell is the command for the last cell sent, so seeing it means Send has finished;
        // the preview then starts the live screen itself.
        awaitCommand(lastCell);
        idleUntil("live screen", () -> shadowOf(preview).peekNextStartedActivity() != null);
        Activity live = follow(preview, type);
        // The live screen is started without any extras.
        assertNull(live.getIntent().getExtras());

        // A file whose map type names boost is listed in the dialog but refused on load.
        Files.write(new File(folder, "other.map").toPath(), "{\"mMapType\":\"boost\"}".getBytes(StandardCharsets.UTF_8));
        dialog = menuDialog(live, R.id.loadmap);
        Spinner names = dialog.findViewById(R.id.spinnerSaveNames);
        names.setSelection(((ArrayAdapter<String>) names.getAdapter()).getPosition("other"));
        dialog.findViewById(R.id.button_save_user_data).performClick();
        assertEquals("Wrong map! ", ShadowToast.getTextOfLatestToast());

        Files.write(new File(folder, "empty.map").toPath(), new byte[0]);
        dialog = menuDialog(live, R.id.loadmap);
        names = dialog.findViewById(R.id.spinnerSaveNames);
        names.setSelection(((ArrayAdapter<String>) names.getAdapter()).getPosition("empty"));
        // Reset so the toast checked next comes from this click and not from the identical one
        // before.
        ShadowToast.reset();
        dialog.findViewById(R.id.button_save_user_data).performClick();
        assertEquals("Wrong map! ", ShadowToast.getTextOfLatestToast());
    }

    private static AlertDialog menuDialog(Activity screen, int item) {
        shadowOf(screen).clickMenuItem(item);
        // The menu item opens an AlertDialog, taken as the latest dialog shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String read(File file) {
        try {
            // A missing or unreadable file reads as an empty string, so polling checks just stay
            // false until the file appears.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }
}
