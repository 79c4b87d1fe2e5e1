/*
 * Checks how the app-level toggles on ControllerSettingsActivity reshape the Main dashboard and
 * that they persist, and that each settings button opens its screen. The first test compares Main
 * before and after switching on all five TOGGLES, returns to Main through the home menu item, then
 * reopens settings to find them still checked.
 */
package solsavik.haldexcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static solsavik.haldexcontroller.DashboardTest.image;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.ToggleButton;

import org.junit.Test;

import java.util.concurrent.TimeUnit;

import solsavik.stubs.ControllerStandIn;

public class ControllerSettingsTest extends LinkedTest {

    /**
     * All five start unchecked in a fresh app; the first test turns every one on and expects each
     * to be checked again on a new settings screen.
     */
    private static final int[] TOGGLES = {R.id.ToggleButton_RaceLayout, R.id.ToggleButton_BrakeIgnoreMainscreen,
            R.id.ToggleButton_HaldexTempRequest, R.id.ToggleButton_BrakeImageRed, R.id.ToggleButton_HaldexValues};

    /**
     * Returns the visibility of row 6 in the lock spinner's drop-down, a row expected GONE by
     * default and VISIBLE once the toggles are on.
     */
    private static int lockRow6(Main main) {
        Spinner lock = main.findViewById(R.id.Spinner_LockSetting);
        return lock.getAdapter().getDropDownView(6, null, lock).getVisibility();
    }

    @Test
    public void appSettingsChangeTheDashboard() {
        // Brake is set before Main opens, so the first frame already carries it and the default
        // brake_active image is expected.
        controller.status[ControllerStandIn.BRAKE] = 1;
        Main main = open(Main.class);
        idleUntil("first frame", () -> main.connected);
        assertEquals(R.drawable.throttle_active, image(main, R.id.Button_Throttle));
        assertEquals(R.drawable.break_active, image(main, R.id.imageView_Brake));
        // By default the brake-ignore toggle is hidden, and so is lock row 6.
        assertEquals(View.GONE, main.findViewById(R.id.ToggleButton_BrakeIgnore).getVisibility());
        assertEquals(View.GONE, lockRow6(main));

        pick(main, R.id.settings_activity);
        ControllerSettingsActivity settings = follow(main, ControllerSettingsActivity.class);
        for (int toggle : TOGGLES) {
            assertFalse(((ToggleButton) settings.findViewById(toggle)).isChecked());
            settings.findViewById(toggle).performClick();
        }
        // The home menu item must bring Main back; follow returns that new instance.
        shadowOf(settings).clickMenuItem(android.R.id.home);

        Main race = follow(settings, Main.class);
        idleUntil("link up", LinkedTest::linkUp);
        // With the toggles on, Main uses the _xl images and the red brake image break_active2.
        assertEquals(R.drawable.off_non_active_xl, image(race, R.id.Button_Off));
        idleUntil("race frame", () -> image(race, R.id.Button_Throttle) == R.drawable.throttle_active_xl);
        assertEquals(R.drawable.break_active2, image(race, R.id.imageView_Brake));
        // cycleModes is reused with the _xl suffix to check every mode button's large images.
        DashboardTest.cycleModes(controller, race, "_xl");
        assertEquals(View.VISIBLE, race.findViewById(R.id.ToggleButton_BrakeIgnore).getVisibility());
        assertEquals(View.VISIBLE, lockRow6(race));
        // After one simulated second an ~OBD=req=hldxtmp# request must follow, a request
        // DashboardTest's poll test asserts is absent with default settings.
        controller.commands.clear();
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        awaitCommand("~OBD=req=hldxtmp#");

        pick(race, R.id.settings_activity);
        // A fresh settings screen must show all five toggles still checked, so the choices are
        // stored and not only held by the old screen.
        ControllerSettingsActivity again = follow(race, ControllerSettingsActivity.class);
        for (int toggle : TOGGLES)
            assertTrue(((ToggleButton) again.findViewById(toggle)).isChecked());
    }

    @Test
    public void buttonsOpenTheSettingsScreens() {
        ControllerSettingsActivity settings = open(ControllerSettingsActivity.class);

        // buttons and screens are parallel; each click on the same settings instance must start
        // the matching activity, and asSubclass satisfies follow's Activity bound for the Class<?>
        // entries.
        int[] buttons = {R.id.button_InputSettings, R.id.button_DrivingSettings, R.id.button_ManualSwitch,
                R.id.button_Firmware, R.id.button_MapMenu};
        Class<?>[] screens = {ControllerSettingsInputSettings.class, ControllerSettingsDrivingActivity.class,
                ManualSwitchActivity.class, FirmwareActivity.class, MapMainActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            settings.findViewById(buttons[i]).performClick();
            Activity screen = follow(settings, screens[i].asSubclass(Activity.class));
            assertFalse(screen.isFinishing());
        }
    }
}
