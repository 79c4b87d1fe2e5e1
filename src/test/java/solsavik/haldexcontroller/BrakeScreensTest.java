package solsavik.haldexcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import solsavik.library.SettingValue;

public class BrakeScreensTest extends LinkedTest {

    private static void opens(Activity from, int button, Class<?> screen) {
        from.findViewById(button).performClick();
        assertEquals(screen.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }


    private boolean anySet() {
        return controller.commands.stream().anyMatch(c -> c.startsWith("~set="));
    }

    @Test
    public void mapMenuOpensMapEditBrakeAndAdvancedSettings() {
        ControllerSettingsActivity settings = open(ControllerSettingsActivity.class);
        settings.findViewById(R.id.button_MapMenu).performClick();
        MapMainActivity menu = follow(settings, MapMainActivity.class);
        opens(menu, R.id.button_editmap, MapEditActivity.class);
        opens(menu, R.id.button_editbrake, BrakeSettings.class);
        opens(menu, R.id.button_settings, MapSettingsAdvancedActivity.class);
    }

    @Test
    public void brakeTogglesAndThrottleLoadAndSend() {
        for (String key : new String[]{"lfbrakeact", "brakepressact", "50"})
            controller.values.put(key, "1");
        MapMainActivity menu = open(MapMainActivity.class);
        menu.findViewById(R.id.button_editbrake).performClick();
        BrakeSettings brake = follow(menu, BrakeSettings.class);
        ToggleButton leftFoot = brake.findViewById(R.id.ToggleButton_lfBrakeActive);
        ToggleButton pressure = brake.findViewById(R.id.ToggleButton_BrakePressureActive);
        ToggleButton action = brake.findViewById(R.id.ToggleButton_BrakeActionActive);
        EditText throttle = brake.findViewById(R.id.editText_lfBrakeThrottle);
        idleUntil("values shown", () -> leftFoot.isChecked() && pressure.isChecked() && action.isChecked()
                && throttle.getText().toString().equals("20"));
        assertFalse(anySet());

        leftFoot.performClick();
        awaitCommand("~set=lfbrakeact=0#");
        pressure.performClick();
        awaitCommand("~set=brakepressact=0#");
        action.performClick();
        awaitCommand("~set=50=0#");
        action.performClick();
        awaitCommand("~set=50=1#");
        throttle.setText("35");
        brake.findViewById(R.id.Button_lfBrakeThrottle).performClick();
        awaitCommand("~set=lfbraketps=35#");
    }

    @Test
    public void valuesTheFirmwareNeverAnswersAreNotSupported() {
        String[] keys = {"lfbrakeact", "brakepressact", "50"};
        int[] toggles = {R.id.ToggleButton_lfBrakeActive, R.id.ToggleButton_BrakePressureActive, R.id.ToggleButton_BrakeActionActive};
        for (String key : keys)
            controller.values.remove(key);
        BrakeSettings brake = open(BrakeSettings.class);
        for (String key : keys)
            idleUntil("six requests of " + key, () -> count("~get=settings=" + key + "#") == 6);

        for (int toggle : toggles) {
            int shown = ShadowToast.shownToastCount();
            brake.findViewById(toggle).performClick();
            assertEquals(shown + 1, ShadowToast.shownToastCount());
            assertEquals("Not supported by firmware", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(anySet());
    }

    @Test
    public void leftFootBrakeMapShowsAndSendsAChangedRow() {
        BrakeSettings brake = open(BrakeSettings.class);
        brake.findViewById(R.id.button_lfBrakeMap).performClick();
        BrakeLeftFootBrakeMapActivity map = follow(brake, BrakeLeftFootBrakeMapActivity.class);
        MapScreensTest.cell(map, R.id.listView_lfpMap, 9, R.id.Spinner_ListView_HaldexSet, SettingValue.HaldexSet50_50);
        MapScreensTest.cell(map, R.id.listView_lfpMap, 2, R.id.Spinner_ListView_HaldexSet, SettingValue.HaldexSet90_10)
                .setSelection(SettingValue.HaldexSet60_40.ordinal());
        awaitCommand("~setlfb=2=2#");
        assertEquals(2, controller.tables.get("lfbset")[2]);
    }

    @Test
    public void advancedMapSettingsLoadSendAndReadTheSteeringAngle() {
        controller.values.put("ZRTHR", "1");
        controller.values.put("ZRTHRV", "3");
        MapMainActivity menu = open(MapMainActivity.class);
        menu.findViewById(R.id.button_settings).performClick();
        MapSettingsAdvancedActivity screen = follow(menu, MapSettingsAdvancedActivity.class);
        ToggleButton zeroThrottle = screen.findViewById(R.id.ToggleButton_zerothrottleactivate);
        Spinner power = screen.findViewById(R.id.spinner_haldexpower);
        EditText angle = screen.findViewById(R.id.editText_SteeringAngleValue);
        idleUntil("values shown", () -> zeroThrottle.isChecked() && power.getSelectedItem() == SettingValue.HaldexSet70_30
                && angle.getText().toString().equals("30"));

        zeroThrottle.performClick();
        awaitCommand("~set=ZRTHR=0#");
        power.setSelection(SettingValue.HaldexSet100_0.ordinal());
        awaitCommand("~set=ZRTHRV=6#");
        angle.setText("45");
        screen.findViewById(R.id.Button_SteeringAngleValueSet).performClick();
        awaitCommand("~set=ZRTHRA=45#");

        controller.values.put("rangle", "-12");
        screen.findViewById(R.id.Button_SteeringAngleValueRead).performClick();
        idleUntil("angle read", () -> angle.getText().toString().equals("-12"));
    }
}
