/*
 * Covers screens reached from Main's drawer: ProgramActivity's readouts, spinners and program
 * commands, WheelMonitorActivity's bars and recording stream, and InformationActivity's version
 * texts. Values come from the ControllerStandIn, and the commands sent back are checked with
 * awaitCommand.
 */
package solsavik.haldexcontroller;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import solsavik.library.HaldexTypeValue;
import solsavik.library.PlatformValue;
import solsavik.stubs.ControllerStandIn;

public class DrawerScreensTest extends LinkedTest {


    /**
     * Returns the text of the adapter's closed view at the given position, the text compared with
     * GetDescription.
     */
    private static String shown(Spinner spinner, int position) {
        return ((TextView) spinner.getAdapter().getView(position, null, spinner)).getText().toString();
    }

    @Test
    public void programShowsTheControllersValuesOnceAndSetsThem() {
        // Type 4 must appear as the number 4 and as HaldexGen4 in the type spinner.
        controller.status[ControllerStandIn.TYPE] = 4;
        ProgramActivity program = fromDrawer(R.id.program, ProgramActivity.class);
        Spinner type = program.findViewById(R.id.spinner_HaldexType);
        Spinner platform = program.findViewById(R.id.spinner_Platform);
        idleUntil("values shown", () -> text(program, R.id.TextView_Version).equals("Controller Version = 2.1.4")
                && text(program, R.id.editText_Serial).equals("HX1001") && text(program, R.id.editText_HWVersion).equals("3")
                && text(program, R.id.editText_Platform).equals("255") && text(program, R.id.editText_HaldexType).equals("4")
                && type.getSelectedItem() == HaldexTypeValue.HaldexGen4 && platform.getSelectedItem() == PlatformValue.VAG);

        ((EditText) program.findViewById(R.id.editText_Serial)).setText("HX2002");
        // After the serial is edited, the controller sends its old serial again; the field must
        // keep HX2002, so values are filled in only once.
        controller.send("#2+serial+HX1001~");
        receive("#3+Programmed~", "message", () -> "Programmed".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("HX2002", text(program, R.id.editText_Serial));
        // The set button sends the field's current text; each of the four fields has its own
        // program key.
        program.findViewById(R.id.Button_SerialSet).performClick();
        awaitCommand("~program=serial=HX2002#");

        ((EditText) program.findViewById(R.id.editText_HWVersion)).setText("5");
        program.findViewById(R.id.Button_HWVersionSet).performClick();
        awaitCommand("~program=hwversion=5#");
        ((EditText) program.findViewById(R.id.editText_HaldexType)).setText("51");
        program.findViewById(R.id.Button_HaldexTypeSet).performClick();
        awaitCommand("~program=haldex_type=51#");
        ((EditText) program.findViewById(R.id.editText_Platform)).setText("3");
        program.findViewById(R.id.Button_PlatformSet).performClick();
        awaitCommand("~program=platform=3#");
    }

    @Test
    public void programSpinnersListTheTypesAndPlatformsAndSendThePickedNumber() {
        // Opened directly, not through the drawer; here the spinners must settle on HaldexGen2 and
        // VAG.
        ProgramActivity program = open(ProgramActivity.class);
        Spinner type = program.findViewById(R.id.spinner_HaldexType);
        Spinner platform = program.findViewById(R.id.spinner_Platform);
        idleUntil("values shown", () -> type.getSelectedItem() == HaldexTypeValue.HaldexGen2
                && platform.getSelectedItem() == PlatformValue.VAG);

        HaldexTypeValue[] types = HaldexTypeValue.values();
        assertEquals(types.length, type.getCount());
        // Each position shows the description of the constant with that ordinal, so selecting by
        // ordinal below picks the intended constant.
        for (int i = 0; i < types.length; i++)
            assertEquals(types[i].GetDescription(), shown(type, i));
        PlatformValue[] platforms = PlatformValue.values();
        assertEquals(platforms.length, platform.getCount());
        for (int i = 0; i < platforms.length; i++)
            assertEquals(platforms[i].GetDescription(), shown(platform, i));

        // HaldexGen50AY must be sent as 51 and Volvo as 2.
        type.setSelection(HaldexTypeValue.HaldexGen50AY.ordinal());
        awaitCommand("~program=haldex_type=51#");
        platform.setSelection(PlatformValue.Volvo.ordinal());
        awaitCommand("~program=platform=2#");
    }

    @Test
    public void wheelMonitorShowsTheSpeedsAndSlipInRed() {
        int[] status = controller.status;
        // Speed 40 with front wheels faster and rear wheels slower; FL and RL are expected red, FR
        // and RR blue.
        status[ControllerStandIn.SPEED] = 40;
        status[ControllerStandIn.WHEEL_FL] = 46;
        status[ControllerStandIn.WHEEL_FR] = 45;
        status[ControllerStandIn.WHEEL_RL] = 34;
        status[ControllerStandIn.WHEEL_RR] = 35;
        WheelMonitorActivity monitor = fromDrawer(R.id.wheelmonitor, WheelMonitorActivity.class);
        // Opening the monitor sends ~set=rec=1#; stopping sends ~set=rec=0# and restarting
        // ~set=rec=1# again.
        awaitCommand("~set=rec=1#");

        int[] bars = {R.id.progressBar_FL, R.id.progressBar_FR, R.id.progressBar_RL, R.id.progressBar_RR};
        // Waiting on the speed bar ensures the frame arrived before the wheel bars are read.
        idleUntil("speed", () -> ((ProgressBar) monitor.findViewById(R.id.progressBar_Speed)).getProgress() == 40);
        int[] speeds = {46, 45, 34, 35};
        int[] colours = {Color.RED, Color.BLUE, Color.RED, Color.BLUE};
        for (int i = 0; i < bars.length; i++) {
            ProgressBar bar = monitor.findViewById(bars[i]);
            assertEquals(speeds[i], bar.getProgress());
            // The colour is the default colour of the bar's progress tint list.
            assertEquals(colours[i], bar.getProgressTintList().getDefaultColor());
        }

        controller.commands.clear();
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(monitor);
        awaitCommand("~set=rec=0#");
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(monitor);
        awaitCommand("~set=rec=1#");
    }

    @Test
    public void informationShowsTheAppVersionAndBuild() {
        InformationActivity information = fromDrawer(R.id.information, InformationActivity.class);
        // The expected texts are the app version and build number prefixed by their labels.
        assertEquals("App Version: 1.3.13", text(information, R.id.textView_Appversion));
        assertEquals("Build Version: 53", text(information, R.id.textView_Appbuild));
    }
}
