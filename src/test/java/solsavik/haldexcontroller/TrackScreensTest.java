package solsavik.haldexcontroller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import solsavik.library.SettingValue;
import solsavik.stubs.ControllerStandIn;

public class TrackScreensTest extends LinkedTest {

    /**
     * The ten interval fields and their set buttons are paired by index, and index i is sent as
     * position i + 1.
     */
    private static final int[] INTERVAL_FIELDS = {R.id.editText_WheelAngleInterval1, R.id.editText_WheelAngleInterval2,
            R.id.editText_WheelAngleInterval3, R.id.editText_WheelAngleInterval4, R.id.editText_WheelAngleInterval5,
            R.id.editText_WheelAngleInterval6, R.id.editText_WheelAngleInterval7, R.id.editText_WheelAngleInterval8,
            R.id.editText_WheelAngleInterval9, R.id.editText_WheelAngleInterval10};
    private static final int[] INTERVAL_BUTTONS = {R.id.Button_WheelAngleInterval1, R.id.Button_WheelAngleInterval2,
            R.id.Button_WheelAngleInterval3, R.id.Button_WheelAngleInterval4, R.id.Button_WheelAngleInterval5,
            R.id.Button_WheelAngleInterval6, R.id.Button_WheelAngleInterval7, R.id.Button_WheelAngleInterval8,
            R.id.Button_WheelAngleInterval9, R.id.Button_WheelAngleInterval10};
    /**
     * The seven gear fields are paired with their set buttons by index, and gear index 0 is sent
     * as ratio number 1.
     */
    private static final int[] GEAR_FIELDS = {R.id.editText_Gear1Ratio, R.id.editText_Gear2Ratio, R.id.editText_Gear3Ratio,
            R.id.editText_Gear4Ratio, R.id.editText_Gear5Ratio, R.id.editText_Gear6Ratio, R.id.editText_Gear7Ratio};
    private static final int[] GEAR_BUTTONS = {R.id.Button_Gear1RatioSet, R.id.Button_Gear2RatioSet, R.id.Button_Gear3RatioSet,
            R.id.Button_Gear4RatioSet, R.id.Button_Gear5RatioSet, R.id.Button_Gear6RatioSet, R.id.Button_Gear7RatioSet};

    private TrackMainActivity trackMenu() {
        controller.status[ControllerStandIn.MODE] = 7;
        Main main = open(Main.class);
        idleUntil("track mode", () -> main.controllerMode == 7);
        main.findViewById(R.id.Button_Settings).performClick();
        return follow(main, TrackMainActivity.class);
    }

    /**
     * Clicks a button and checks the next activity started from that screen. The int extra is read
     * with a default of -1, so an intent without the extra fails unless the expected value is -1.
     * A null extra skips that check.
     */
    private static Intent opens(Activity from, int button, Class<?> screen, String extra, int value) {
        from.findViewById(button).performClick();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        if (extra != null)
            assertEquals(value, intent.getIntExtra(extra, -1));
        return intent;
    }


    @Test
    public void trackMenuFromDashboardOpensItsScreens() {
        TrackMainActivity menu = trackMenu();
        // The low and high speed maps open the same screen, told apart by the speed extra, 0 or 1.
        // The two interval screens likewise share a class and differ by the interval extra.
        opens(menu, R.id.button_editmaplow, TrackEditActivity.class, "speed", 0);
        opens(menu, R.id.button_editmaphigh, TrackEditActivity.class, "speed", 1);
        opens(menu, R.id.button_settings, TrackSettingsActivity.class, null, 0);
        opens(menu, R.id.button_wheelanglelayout, TrackIntervals.class, "interval", 0);
        opens(menu, R.id.button_normthrottlelintervals, TrackIntervals.class, "interval", 1);
    }

    @Test
    public void trackEditShowsHeadersAndTheMapOfItsSpeedAndSendsAChangedCell() {
        controller.map2[1][4][7] = 2;
        TrackMainActivity menu = open(TrackMainActivity.class);
        for (int speed = 0; speed < 2; speed++) {
            Intent intent = opens(menu, speed == 0 ? R.id.button_editmaplow : R.id.button_editmaphigh, TrackEditActivity.class, "speed", speed);
            TrackEditActivity edit = Robolectric.buildActivity(TrackEditActivity.class, intent).setup().get();
            assertEquals(speed == 0 ? "Low Speed" : "High Speed", text(edit, R.id.textView_ListView_Discription0));
            idleUntil("wheel angles", () -> text(edit, R.id.textView_ListView_Discription10).equals("180"));
            assertEquals("5", text(edit, R.id.textView_ListView_Discription2));
            MapScreensTest.cell(edit, R.id.listView, 4, R.id.Spinner_ListView_HaldexSet7,
                    speed == 0 ? SettingValue.HaldexSet50_50 : SettingValue.HaldexSet60_40)
                    .setSelection(SettingValue.HaldexSet80_20.ordinal());
            awaitCommand("~setmap2=7=4+" + speed + "+4#");
            assertEquals(4, controller.map2[speed][4][7]);
            assertEquals("-1", ((TextView) ((ListView) edit.findViewById(R.id.listView)).getChildAt(0)
                    .findViewById(R.id.textView_ListView_Discription)).getText().toString());
        }
    }

    @Test
    public void trackEditResetsAFaultyMapAndShowsTheClearedOne() {
        // A 0 in the map marks it as faulty, so opening the editor must ask the controller to
        // clear the low-speed map.
        controller.map2[0][4][7] = 0;
        TrackMainActivity menu = open(TrackMainActivity.class);
        Intent intent = opens(menu, R.id.button_editmaplow, TrackEditActivity.class, "speed", 0);
        TrackEditActivity edit = Robolectric.buildActivity(TrackEditActivity.class, intent).setup().get();
        awaitCommand("~set=clearmap2=1#");
        controller.map2[0][4][7] = 3;
        MapScreensTest.cell(edit, R.id.listView, 4, R.id.Spinner_ListView_HaldexSet7, SettingValue.HaldexSet70_30);
    }

    @Test
    public void trackIntervalsLoadAndSendForWheelAngleAndThrottle() {
        TrackMainActivity menu = open(TrackMainActivity.class);
        String[] commands = {"intvangle", "intvnormthr"};
        String[][] shown = {{"0", "180"}, {"-1", "90"}};
        for (int mode = 0; mode < 2; mode++) {
            Intent intent = opens(menu, mode == 0 ? R.id.button_wheelanglelayout : R.id.button_normthrottlelintervals,
                    TrackIntervals.class, "interval", mode);
            TrackIntervals intervals = Robolectric.buildActivity(TrackIntervals.class, intent).setup().get();
            String last = shown[mode][1];
            idleUntil("intervals shown", () -> text(intervals, INTERVAL_FIELDS[9]).equals(last));
            assertEquals(shown[mode][0], text(intervals, INTERVAL_FIELDS[0]));
            // Each field is set to 100 + i and saved on its own. For example, field 0 of the
            // wheel-angle screen sends ~set=intvangle=1+100#.
            for (int i = 0; i < 10; i++) {
                ((EditText) intervals.findViewById(INTERVAL_FIELDS[i])).setText(Integer.toString(100 + i));
                intervals.findViewById(INTERVAL_BUTTONS[i]).performClick();
                awaitCommand("~set=" + commands[mode] + "=" + (i + 1) + "+" + (100 + i) + "#");
            }
        }
    }

    @Test
    public void trackSettingsLoadAndSend() {
        // Pass-through starts as 1, so the toggle must load checked, and one click must then send
        // 0.
        controller.values.put("M2spdpass", "1");
        TrackMainActivity menu = open(TrackMainActivity.class);
        menu.findViewById(R.id.button_settings).performClick();
        TrackSettingsActivity settings = follow(menu, TrackSettingsActivity.class);
        ToggleButton passThrough = settings.findViewById(R.id.ToggleButton_SpeedPassthru);
        // Each value arrives in a separate reply, so the wait covers the last gear ratio, the
        // toggle and the three plain settings before anything is asserted.
        idleUntil("values shown", () -> text(settings, R.id.editText_Gear7Ratio).equals("712") && passThrough.isChecked()
                && text(settings, R.id.editText_LockTime).equals("250") && text(settings, R.id.editText_SpeedInterval).equals("10")
                && text(settings, R.id.editText_WheelCircumference).equals("1990"));
        assertEquals("3562", text(settings, R.id.editText_Gear1Ratio));

        // Each plain setting pairs its controller key and new value with its edit field and set
        // button, and is sent as ~set=key=value#.
        String[][] fields = {{"locktime", "300"}, {"spdintv", "12"}, {"whlcirc", "2010"}};
        int[][] views = {{R.id.editText_LockTime, R.id.Button_LockTime}, {R.id.editText_SpeedInterval, R.id.Button_SpeedInterval},
                {R.id.editText_WheelCircumference, R.id.Button_WheelCircumference}};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) settings.findViewById(views[i][0])).setText(fields[i][1]);
            settings.findViewById(views[i][1]).performClick();
            awaitCommand("~set=" + fields[i][0] + "=" + fields[i][1] + "#");
        }
        // The gear fields get 100 to 106, so gear index 2 sends ~set=gearratio=3+102#.
        for (int gear = 0; gear < 7; gear++) {
            ((EditText) settings.findViewById(GEAR_FIELDS[gear])).setText("10" + gear);
            settings.findViewById(GEAR_BUTTONS[gear]).performClick();
            awaitCommand("~set=gearratio=" + (gear + 1) + "+10" + gear + "#");
        }
        passThrough.performClick();
        awaitCommand("~set=M2spdpass=0#");
        // The three default buttons send program commands rather than set commands, each naming
        // what to restore: settings, map or map2.
        settings.findViewById(R.id.button_settingsDefault).performClick();
        awaitCommand("~program=map2default=settings#");
        settings.findViewById(R.id.button_mapDefault).performClick();
        awaitCommand("~program=map2default=map#");
        settings.findViewById(R.id.button_mapDefault2).performClick();
        awaitCommand("~program=map2default=map2#");
    }
}
