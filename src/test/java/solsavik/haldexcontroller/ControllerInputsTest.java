package solsavik.haldexcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import solsavik.library.CANProtocolValue;
import solsavik.stubs.ControllerStandIn;

public class ControllerInputsTest extends LinkedTest {

    /**
     * Opens the settings hub, clicks the given button and returns the activity that click started,
     * typed as the requested screen class.
     */
    private <T extends Activity> T fromSettings(int button, Class<T> screen) {
        ControllerSettingsActivity settings = open(ControllerSettingsActivity.class);
        settings.findViewById(button).performClick();
        return follow(settings, screen);
    }


    /**
     * Casts the found view to ToggleButton, so the id must name a ToggleButton or the cast throws
     * ClassCastException.
     */
    private static boolean checked(Activity screen, int id) {
        return ((ToggleButton) screen.findViewById(id)).isChecked();
    }

    /** Clicks each toggle off and on again; each click sends its command with the new value. */
    private void toggleOffAndOn(Activity screen, int[] toggles, String[] commands) {
        // Cleared first so the awaited commands can only come from these clicks, not from the
        // screen loading its values.
        controller.commands.clear();
        // Two passes over the toggles: they are expected to start checked, so the first click of
        // each turns it off and sends value 0, and the second turns it on again and sends 1; the
        // throttle toggle, for example, yields ~set=throttlecaninput=0# and then
        // ~set=throttlecaninput=1#.
        for (String value : new String[]{"0", "1"}) {
            for (int toggle : toggles)
                screen.findViewById(toggle).performClick();
            for (String command : commands)
                awaitCommand(command + value + "#");
        }
    }

    @Test
    public void inputSettingsLoadAndSendTheCanInputs() {
        for (String key : new String[]{"boostcan", "canspeedout"})
            controller.values.put(key, "1");
        ControllerSettingsInputSettings inputs = fromSettings(R.id.button_InputSettings, ControllerSettingsInputSettings.class);
        int[] toggles = {R.id.ToggleButton_ThrottleCAN, R.id.ToggleButton_SpeedCAN, R.id.ToggleButton_BrakeCAN,
                R.id.ToggleButton_BoostCAN, R.id.ToggleButton_ParkingBrakeCAN, R.id.ToggleButton_CANSpeedOutput};
        // The condition holds only once every listed toggle is checked.
        idleUntil("toggles loaded", () -> {
            for (int toggle : toggles)
                if (!checked(inputs, toggle))
                    return false;
            return true;
        });
        // Expected readouts carry their units: throttle in %, speed in km/h and boost in mBar.
        idleUntil("readouts", () -> text(inputs, R.id.sensorView_Throttle).equals("40 %")
                && text(inputs, R.id.sensorView_Speed).equals("85 km/h") && text(inputs, R.id.sensorView_Boost).equals("120 mBar"));

        // The parking-brake toggle is expected to use the ~set=CPB= key, not a key named after the
        // toggle.
        toggleOffAndOn(inputs, toggles, new String[]{"~set=throttlecaninput=", "~set=speedcaninput=",
                "~set=brakecaninput=", "~set=boostcaninput=", "~set=CPB=", "~set=canspeedout="});

        // The diagnostics button must lead from this screen to ControllerSettingsInputDiagnostics.
        inputs.findViewById(R.id.button_InputDiagnostics).performClick();
        follow(inputs, ControllerSettingsInputDiagnostics.class);
    }

    @Test
    public void inputSettingsShowTheControllersProtocolAndSendAPickedOne() {
        ControllerSettingsInputSettings inputs = open(ControllerSettingsInputSettings.class);
        Spinner protocol = inputs.findViewById(R.id.spinner_CANProtocol);
        // The selected item is compared with the enum constant itself, so the spinner must hold
        // CANProtocolValue items.
        idleUntil("protocol shown", () -> protocol.getSelectedItem() == CANProtocolValue.VW);

        CANProtocolValue[] values = CANProtocolValue.values();
        // The spinner has one row per CANProtocolValue constant, and row i shows the
        // GetDescription of the constant with ordinal i.
        assertEquals(values.length, protocol.getCount());
        for (int i = 0; i < values.length; i++)
            assertEquals(values[i].GetDescription(),
                    ((TextView) protocol.getAdapter().getView(i, null, protocol)).getText().toString());
        // Selecting by ordinal picks VolvoS60R because the rows follow values() order, as checked
        // above; the pick must go out as ~set=canprotocol=6#.
        protocol.setSelection(CANProtocolValue.VolvoS60R.ordinal());
        awaitCommand("~set=canprotocol=6#");
        // Only the picked value goes out: no ~set=canprotocol=1# may appear among the recorded
        // commands.
        assertFalse(controller.commands.contains("~set=canprotocol=1#"));
    }

    @Test
    public void inputDiagnosticsShowEveryReadingWhileOpen() {
        int[] status = controller.status;
        // Each status field gets a distinct value, 100 plus its index, so a view bound to the
        // wrong field shows a wrong number.
        for (int i = 0; i < status.length; i++)
            status[i] = 100 + i;
        // These three fields get specific values: 51 in DETECTED is expected as the description
        // Gen5 0AY, and 37 in HALDEX_PRESSURE as the text 7.40 rather than the raw number.
        status[ControllerStandIn.MODE] = 2;
        status[ControllerStandIn.DETECTED] = 51;
        status[ControllerStandIn.HALDEX_PRESSURE] = 37;
        ControllerSettingsInputSettings inputs = open(ControllerSettingsInputSettings.class);
        inputs.findViewById(R.id.button_InputDiagnostics).performClick();
        ControllerSettingsInputDiagnostics diagnostics = follow(inputs, ControllerSettingsInputDiagnostics.class);
        // Opening the diagnostics screen must send ~set=rec=1#.
        awaitCommand("~set=rec=1#");

        idleUntil("type", () -> text(diagnostics, R.id.TextView_HaldexType_Discription).equals("Gen5 0AY"));
        // views and fields are parallel arrays: views[i] must show the decimal text of
        // status[fields[i]], e.g. the throttle view shows status[THROTTLE] as plain digits.
        int[] views = {R.id.sensorView_Throttle, R.id.sensorView_Speed, R.id.sensorView_Brake, R.id.sensorView_Boost,
                R.id.sensorView_ParkingBrake, R.id.sensorView_Reverse, R.id.sensorView_SteeringAngle,
                R.id.sensorView_SpeedFL, R.id.sensorView_SpeedFR, R.id.sensorView_SpeedRL, R.id.sensorView_SpeedRR,
                R.id.sensorView_RPM, R.id.sensorView_HaldexTemp, R.id.sensorView_HaldexState,
                R.id.sensorView_EngineTemp, R.id.sensorView_BrakePressure, R.id.sensorView_DSGGear};
        int[] fields = {ControllerStandIn.THROTTLE, ControllerStandIn.SPEED, ControllerStandIn.BRAKE,
                ControllerStandIn.BOOST, ControllerStandIn.PARKING, ControllerStandIn.REVERSE, ControllerStandIn.STEERING,
                ControllerStandIn.WHEEL_FL, ControllerStandIn.WHEEL_FR, ControllerStandIn.WHEEL_RL, ControllerStandIn.WHEEL_RR,
                ControllerStandIn.RPM, ControllerStandIn.HALDEX_TEMP, ControllerStandIn.STATUS,
                ControllerStandIn.ENGINE_TEMP, ControllerStandIn.BRAKE_PRESSURE, ControllerStandIn.GEAR};
        for (int i = 0; i < views.length; i++)
            assertEquals(Integer.toString(status[fields[i]]), text(diagnostics, views[i]));
        assertEquals("7.40", text(diagnostics, R.id.sensorView_HaldexPressure));

        // Cleared so the ~set=rec=1# awaited after the restart cannot be the one sent when the
        // screen opened.
        controller.commands.clear();
        // Stopping the activity must send ~set=rec=0# and restarting it ~set=rec=1#.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(diagnostics);
        awaitCommand("~set=rec=0#");
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(diagnostics);
        awaitCommand("~set=rec=1#");
    }

    @Test
    public void drivingSettingsLoadAndSendTheDisableRules() {
        for (String key : new String[]{"DisableOnParking", "DisableOnReverse"})
            controller.values.put(key, "1");
        ControllerSettingsDrivingActivity driving = fromSettings(R.id.button_DrivingSettings, ControllerSettingsDrivingActivity.class);
        int[] toggles = {R.id.ToggleButton_DisableOnParking, R.id.ToggleButton_DisableOnReverse};
        idleUntil("loaded", () -> checked(driving, toggles[0]) && checked(driving, toggles[1])
                && text(driving, R.id.editText_DisableOnParkingSpeedValue).equals("5")
                && text(driving, R.id.editText_DisableOnParkingAngleValue).equals("90"));

        toggleOffAndOn(driving, toggles, new String[]{"~set=DisableOnParking=", "~set=DisableOnReverse="});

        ((EditText) driving.findViewById(R.id.editText_DisableOnParkingAngleValue)).setText("45");
        // The set button sends what the field holds at that moment, here 45.
        driving.findViewById(R.id.Button_DisableOnParkingAngleValue).performClick();
        awaitCommand("~set=DisableOnParkingAngleValue=45#");
        EditText speed = driving.findViewById(R.id.editText_DisableOnParkingSpeedValue);
        speed.setText("7");
        // Cleared so the set and get commands awaited below must follow this click.
        controller.commands.clear();
        driving.findViewById(R.id.Button_DisableOnParkingSpeedValue).performClick();
        // The field changes to 8 after the click, yet the command must carry 7, the value at click
        // time.
        speed.setText("8");
        awaitCommand("~set=DisableOnParkingSpeedValue=7#");
        // The set must be followed by a ~get=settings= request for the same key.
        awaitCommand("~get=settings=DisableOnParkingSpeedValue#");
        receive("#3+Stored~", "message", () -> "Stored".equals(ShadowToast.getTextOfLatestToast()));
        // After the #3+Stored~ frame has shown its Stored toast, the field must still hold 8, so
        // that reply does not overwrite what was typed.
        assertEquals("8", speed.getText().toString());
    }
}
