package solsavik.haldexcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.widget.EditText;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import solsavik.stubs.UpdateServer;

public class HaldexScreensTest extends LinkedTest {

    @Rule
    public TemporaryFolder serverFolder = new TemporaryFolder();

    @After
    public void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }


    @Test
    public void haldexReadsThePartNumbersInSingleAndMultiFrameReplies() {
        HaldexActivity haldex = fromDrawer(R.id.haldex, HaldexActivity.class);
        // Opening the screen requests each of these seven identifiers with its own command; the
        // loop only waits until every one has been sent.
        for (int did : new int[]{135, 137, 145, 151, 158, 163, 140})
            awaitCommand("~OBD=write=3+34+241+" + did + "+85+85+85+85#");

        // A reply that fits in one line fills the first part-number line on its own.
        receive("#C+779+7+62+F1+91+30+41+59+39~", "single frame",
                () -> text(haldex, R.id.textViewOBDReply).equals("Part HW: 0AY9\n"));

        // First part of a multi-frame reply: the app must answer with the command awaited below
        // before the test sends the rest, and only then does the text gain the second line built
        // from both parts.
        controller.send("#C+779+10+0D+62+F1+87+30+41+59~");
        awaitCommand("~OBD=write=48+0+1+85+85+85+85+85#");
        receive("#C+779+21+39+30+37+35+35+34+43~", "multi frame",
                () -> text(haldex, R.id.textViewOBDReply).equals("Part HW: 0AY9\nPart SW: 0AY907554C\n"));
    }

    @Test
    public void haldexReadsAndClearsFaultCodes() {
        HaldexActivity haldex = open(HaldexActivity.class);
        haldex.findViewById(R.id.buttonReadDTC).performClick();
        awaitCommand("~OBD=write=3+25+2+174+85+85+85+85#");
        // The two code bytes 12 and 34 form one hex number, 0x1234 = 4660.
        receive("#C+779+7+59+02+AE+00+12+34+08~", "fault code",
                () -> text(haldex, R.id.textViewOBDReply).equals("Fault Codes:\n4660\n"));

        haldex.findViewById(R.id.buttonClearDTC).performClick();
        awaitCommand("~OBD=write=4+20+255+255+255+85+85+85#");
        // Clearing empties the reply text at once, before the controller answers.
        assertEquals("", text(haldex, R.id.textViewOBDReply));
        receive("#C+779+1+54+55+55+55+55+55+55~", "cleared", () -> "DTC Cleared".equals(ShadowToast.getTextOfLatestToast()));
        // After the positive reply toasts DTC Cleared, a refusal toasts its reason instead, so
        // both outcomes are checked on one screen.
        receive("#C+779+3+7F+14+22+55+55+55+55~", "refused",
                () -> "Conditions not correct".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void canTraceRecordsSavesAndUploads() throws Exception {
        // Saving writes only when external storage is mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UpdateServer server = new UpdateServer(serverFolder.getRoot());
        server.useAsProxy();
        try {
            CANTraceActivity trace = fromDrawer(R.id.cantrace, CANTraceActivity.class);
            EditText lines = trace.findViewById(R.id.editTextTextMultiLine_cantrace);
            // Each start button sends its own trace channel, and starting also asks for the CAN
            // protocol setting.
            trace.findViewById(R.id.button_startCAN0).performClick();
            awaitCommand("~set=cantrace=1#");
            trace.findViewById(R.id.button_startCAN1).performClick();
            awaitCommand("~set=cantrace=2#");
            awaitCommand("~get=settings=canprotocol#");

            // Three lines are sent but only two rows are expected, and they start with 779 and
            // 123, so the first line adds no row.
            controller.send("#C+1+2+3+4+5+6+7+8+9+10~");
            controller.send("#C+779+8+1+2+3+4+5+6+7~");
            receive("#C+123+08+01+02~", "trace lines", () -> lines.getText().toString().split("\n").length == 2);
            String[] shown = lines.getText().toString().split("\n");
            // Each row is a running number, then any digits, then the line's fields, each followed
            // by a comma.
            assertTrue(shown[0], shown[0].matches("1,\\d+,779,8,1,2,3,4,5,6,7,"));
            assertTrue(shown[1], shown[1].matches("2,\\d+,123,08,01,02,"));

            trace.findViewById(R.id.button_save).performClick();
            assertEquals("Saved! ", ShadowToast.getTextOfLatestToast());
            File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                    "HaldexController/logs").listFiles();
            assertEquals(1, saved.length);
            assertTrue(saved[0].getName(), saved[0].getName().matches("HX1001_CANTrace_\\d\\d-\\d\\d-\\d{4}_\\d{6}\\.log"));
            assertEquals(lines.getText().toString(), new String(Files.readAllBytes(saved[0].toPath())));
            // The upload lands on the server under the serial and a log folder.
            File uploaded = new File(serverFolder.getRoot(), "uploads/HX1001/log/" + saved[0].getName());
            idleUntil("upload", () -> uploaded.length() == saved[0].length());
            assertEquals(lines.getText().toString(), new String(Files.readAllBytes(uploaded.toPath())));

            trace.findViewById(R.id.button_clear).performClick();
            assertEquals("", lines.getText().toString());
            trace.findViewById(R.id.button_save).performClick();
            // With nothing on screen, save refuses with No data.
            assertEquals("No data", ShadowToast.getTextOfLatestToast());
            // Clearing also resets the running number, so the next row is 1 again.
            receive("#C+7+7~", "numbered anew", () -> lines.getText().toString().matches("1,\\d+,7,7,\n"));

            trace.findViewById(R.id.button_stop).performClick();
            awaitCommand("~set=cantrace=0#");
            // Emptying the record lets the next wait prove that stopping the screen itself sends
            // the stop command, apart from the button press before.
            controller.commands.clear();
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(trace);
            awaitCommand("~set=cantrace=0#");
        } finally {
            server.stop();
        }
    }

    @Test
    public void canTraceWithoutSerialSavesNothing() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Without a serial, save toasts No Connection and the logs folder is never created.
        controller.values.remove("serial");
        CANTraceActivity trace = open(CANTraceActivity.class);
        receive("#C+123+08~", "trace line", () -> !text(trace, R.id.editTextTextMultiLine_cantrace).isEmpty());

        trace.findViewById(R.id.button_save).performClick();
        assertEquals("No Connection", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "HaldexController/logs").exists());
    }
}
