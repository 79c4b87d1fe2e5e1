package solsavik.haldexcontroller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import solsavik.library.ManualSwitchOptionValue;

public class ManualSwitchTest extends LinkedTest {

    private static final int[] SPINNERS = {R.id.spinner_pos1, R.id.spinner_pos2, R.id.spinner_pos3, R.id.spinner_pos4,
            R.id.spinner_pos5, R.id.spinner_pos6, R.id.spinner_pos7, R.id.spinner_pos8, R.id.spinner_pos9,
            R.id.spinner_pos10, R.id.spinner_pos11, R.id.spinner_pos12};
    private static final int[] LABELS = {R.id.editText_pos1_value, R.id.editText_pos2_value, R.id.editText_pos3_value,
            R.id.editText_pos4_value, R.id.editText_pos5_value, R.id.editText_pos6_value, R.id.editText_pos7_value,
            R.id.editText_pos8_value, R.id.editText_pos9_value, R.id.editText_pos10_value, R.id.editText_pos11_value,
            R.id.editText_pos12_value};
    private static final int[] BUTTONS = {R.id.button_pos1, R.id.button_pos2, R.id.button_pos3, R.id.button_pos4,
            R.id.button_pos5, R.id.button_pos6, R.id.button_pos7, R.id.button_pos8, R.id.button_pos9,
            R.id.button_pos10, R.id.button_pos11, R.id.button_pos12};

    private ManualSwitchActivity openSwitch() {
        ControllerSettingsActivity settings = open(ControllerSettingsActivity.class);
        settings.findViewById(R.id.button_ManualSwitch).performClick();
        return follow(settings, ManualSwitchActivity.class);
    }



    @Test
    public void loadsTheOptionsLabelsAndPositionAndSendsPicks() {
        int[] loaded = {7, 6, 5, 4, 3, 2, 1, 0, 1, 2, 3, 4};
        controller.tables.put("MSWOPT", loaded.clone());
        ManualSwitchActivity manual = openSwitch();
        int[] values = controller.tables.get("MSWVAL");
        idleUntil("loaded", () -> {
            for (int i = 0; i < 12; i++) {
                Spinner spinner = manual.findViewById(SPINNERS[i]);
                if (((ManualSwitchOptionValue) spinner.getSelectedItem()).GetValue() != loaded[i]
                        || !text(manual, LABELS[i]).equals(Integer.toString(values[i])))
                    return false;
            }
            return text(manual, R.id.textView_currentswitchpostition).equals("Pos 1");
        });
        // Filling the spinners on load must not send any pick back.
        assertEquals(0, new ArrayList<>(controller.commands).stream().filter(c -> c.startsWith("~setswitch")).count());

        Spinner first = manual.findViewById(R.id.spinner_pos1);
        ManualSwitchOptionValue[] options = ManualSwitchOptionValue.values();
        // The spinner lists every ManualSwitchOptionValue in declaration order, each shown by its
        // description.
        assertEquals(options.length, first.getCount());
        for (int i = 0; i < options.length; i++)
            assertEquals(options[i].GetDescription(), ((TextView) first.getAdapter().getView(i, null, first)).getText().toString());
        // Each position picks another mode than it shows; position 1 picks Off (7 + 1 wraps to 0).
        for (int i = 0; i < 12; i++)
            ((Spinner) manual.findViewById(SPINNERS[i])).setSelection(options[(loaded[i] + 1) % 8 + 1].ordinal());
        awaitCommand("~setswitch=0=" + ManualSwitchOptionValue.Off.GetValue() + "#");
        // Commands number positions from 0, so position i + 1 sends index i.
        for (int i = 1; i < 12; i++)
            awaitCommand("~setswitch=" + i + "=" + options[(loaded[i] + 1) % 8 + 1].GetValue() + "#");
    }

    @Test
    public void positionButtonsTakeTheSwitchValueAndThePositionIsPolled() {
        ManualSwitchActivity manual = openSwitch();
        awaitCommand("~get=info=mswpos#");
        controller.values.put("switchinput", "700");
        // Requests already made while loading, so the check below counts only the twelve rereads
        // caused by the buttons.
        int requests = count("~get=settings=MSWVAL#");
        for (int button : BUTTONS)
            manual.findViewById(button).performClick();
        for (int i = 0; i < 12; i++)
            awaitCommand("~set=switchval=" + i + "#");
        idleUntil("values of the positions", () -> {
            for (int label : LABELS)
                if (!text(manual, label).equals("700"))
                    return false;
            return count("~get=settings=MSWVAL#") == requests + 12;
        });

        controller.values.put("mswpos", "3");
        int polls = count("~get=info=mswpos#");
        // Advancing the main looper's clock by one second fires one more poll, which reads the new
        // position 3.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        idleUntil("polled", () -> count("~get=info=mswpos#") == polls + 1
                && text(manual, R.id.textView_currentswitchpostition).equals("Pos 3"));

        InstrumentationRegistry.getInstrumentation().callActivityOnStop(manual);
        // After onStop, three more seconds pass with no further poll.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        assertEquals(polls + 1, count("~get=info=mswpos#"));

        // Back on screen, the position is polled again.
        controller.values.put("mswpos", "5");
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(manual);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        idleUntil("polled again", () -> text(manual, R.id.textView_currentswitchpostition).equals("Pos 5"));
    }
}
