package solsavik.haldexcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Adapter;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import solsavik.stubs.UpdateServer;

public class FirmwareTest extends LinkedTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private UpdateServer server;
    /**
     * Read when JUnit creates the test instance, before any test body sets them, so stopServer can
     * restore the values the run started with.
     */
    private final String proxyHost = System.getProperty("http.proxyHost");
    private final String proxyPort = System.getProperty("http.proxyPort");

    @After
    public void stopServer() {
        if (server != null)
            server.stop();
        restore("http.proxyHost", proxyHost);
        restore("http.proxyPort", proxyPort);
    }

    private static void restore(String key, String value) {
        // A null value clears the property instead, since System.setProperty throws on a null
        // value.
        if (value == null)
            System.clearProperty(key);
        else
            System.setProperty(key, value);
    }

    private static File held(String name, byte[] content) throws IOException {
        // The app's files/firmware folder is the one the firmware screen lists; mkdirs makes it on
        // first use and does nothing when it exists.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "firmware");
        dir.mkdirs();
        return Files.write(new File(dir, name).toPath(), content).toFile();
    }

    private static byte[] image(int size) {
        byte[] image = new byte[size];
        // Byte i is i * 37 + 11 cut to 8 bits; for example i = 7 gives 270, stored as 14. Because
        // 37 is odd, any 256 consecutive bytes all differ, so a misplaced or reordered chunk
        // changes the image.
        for (int i = 0; i < size; i++)
            image[i] = (byte) (i * 37 + 11);
        return image;
    }

    private static Set<String> listed(Spinner spinner) {
        Set<String> items = new HashSet<>();
        Adapter adapter = spinner.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            items.add((String) adapter.getItem(i));
        return items;
    }

    /** The controller's flashed chunks 0 to chunks - 1, joined. */
    private byte[] flashedImage(int chunks) {
        // Each recorded chunk holds 8 bytes and chunk i goes to offset 8 * i, so 21 chunks give
        // 168 bytes; fails if fewer chunks were recorded.
        byte[] flashed = new byte[8 * chunks];
        for (int i = 0; i < chunks; i++)
            System.arraycopy(controller.flashed.get(i), 0, flashed, 8 * i, 8);
        return flashed;
    }

    private List<Integer> chunksSent() {
        List<Integer> indexes = new ArrayList<>();
        // Locks the list the same way count in LinkedTest does while iterating it.
        synchronized (controller.commands) {
            // The chunk index is four hex digits right after the 10-character prefix, low byte
            // first; the byte pairs are swapped before parsing, so digits 0100 give chunk 1. A
            // chunk sent twice appears twice.
            for (String command : controller.commands)
                if (command.startsWith("~system=3="))
                    indexes.add(Integer.parseInt(command.substring(12, 14) + command.substring(10, 12), 16));
        }
        return indexes;
    }

    @Test
    public void opensFromControllerSettingsAndShowsVersionSerialAndHardwareVersion() {
        ControllerSettingsActivity settings = open(ControllerSettingsActivity.class);
        settings.findViewById(R.id.button_Firmware).performClick();
        FirmwareActivity firmware = follow(settings, FirmwareActivity.class);
        idleUntil("controller shown", () -> text(firmware, R.id.TextView_Version).equals("2.1.4")
                && text(firmware, R.id.editText_Serial).equals("HX1001")
                && text(firmware, R.id.editText_HWVersion).equals("3"));
    }

    @Test
    public void checkForUpdatesReplacesTheHeldFilesWithTheServersAndListsThem() throws Exception {
        // The server serves the temporary folder's root; files in its firmware folder are what
        // Check for Updates downloads.
        File served = new File(folder.getRoot(), "firmware");
        served.mkdirs();
        byte[] small = image(100), large = image(3000);
        Files.write(new File(served, "HX-2.2.bin").toPath(), small);
        Files.write(new File(served, "HX-2.3.bin").toPath(), large);
        // Held before the check, which is expected to delete it.
        File old = held("HX-2.1.bin", image(16));
        server = new UpdateServer(folder.getRoot());
        server.useAsProxy();
        FirmwareActivity firmware = open(FirmwareActivity.class);
        Spinner spinner = firmware.findViewById(R.id.spinner_firmware);
        // The spinner lists held files by name without the .bin ending.
        assertEquals(new HashSet<>(Arrays.asList("HX-2.1")), listed(spinner));

        firmware.findViewById(R.id.button_CheckUpdate).performClick();
        File dir = old.getParentFile();
        // Also waits for the larger file's full length, so the byte comparisons below never read a
        // partial download.
        idleUntil("downloads listed", () -> listed(spinner).equals(new HashSet<>(Arrays.asList("HX-2.2", "HX-2.3")))
                && text(firmware, R.id.TextView_Status).equals("New firmware file downloaded.")
                && new File(dir, "HX-2.3.bin").length() == large.length);
        assertArrayEquals(small, Files.readAllBytes(new File(dir, "HX-2.2.bin").toPath()));
        assertArrayEquals(large, Files.readAllBytes(new File(dir, "HX-2.3.bin").toPath()));
        assertTrue(!old.exists());
    }

    @Test
    public void aDownloadThatFailsIsReportedAndNotKept() throws Exception {
        File served = new File(folder.getRoot(), "firmware");
        // Listed by the server, but answered with 404.
        new File(served, "HX-2.4.bin").mkdirs();
        File old = held("HX-2.1.bin", image(16));
        server = new UpdateServer(folder.getRoot());
        server.useAsProxy();
        FirmwareActivity firmware = open(FirmwareActivity.class);

        firmware.findViewById(R.id.button_CheckUpdate).performClick();
        Spinner spinner = firmware.findViewById(R.id.spinner_firmware);
        // The spinner shows only None: neither the failed file nor the file held before is listed.
        idleUntil("failure shown", () -> text(firmware, R.id.TextView_Status).equals("Unable to download new firmware")
                && listed(spinner).equals(new HashSet<>(Arrays.asList("None"))));
        assertTrue(!new File(old.getParentFile(), "HX-2.4.bin").exists());
    }

    @Test
    public void unreachableServerSaysUnableToDownloadAndKeepsTheHeldFiles() throws Exception {
        File old = held("HX-2.1.bin", image(16));
        int closedPort;
        // Binding port 0 on loopback picks a free port; closing the socket leaves nothing
        // listening there, so the proxy connection is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(closedPort));
        FirmwareActivity firmware = open(FirmwareActivity.class);

        firmware.findViewById(R.id.button_CheckUpdate).performClick();
        idleUntil("failure shown", () -> text(firmware, R.id.TextView_Status).equals("Unable to download new firmware"));
        // The failure shows both in the status text and as a toast, and the held file survives.
        assertEquals("Unable to download new firmware", ShadowToast.getTextOfLatestToast());
        assertTrue(old.exists());
    }

    @Test
    public void updateFlashesTheSelectedFileInChunksAndEnds() throws Exception {
        // 164 bytes: 20 full 8-byte chunks plus 4 bytes, so 21 chunks are expected.
        byte[] file = image(8 * 20 + 4);
        held("HX-2.3.bin", file);
        FirmwareActivity firmware = open(FirmwareActivity.class);

        firmware.findViewById(R.id.Button_FirmwareUpdate).performClick();
        awaitCommand("~system=flash=start#");
        idleUntil("Ready!", () -> text(firmware, R.id.TextView_Status).equals("Ready!") && controller.flashEnded);
        assertEquals(21, controller.flashed.size());
        byte[] flashed = flashedImage(21);
        // Arrays.copyOf pads the file with zeros to 168 bytes, so the four bytes of the last chunk
        // past the file's end must be zero.
        assertArrayEquals(Arrays.copyOf(file, flashed.length), flashed);
        assertEquals(IntStream.range(0, 21).boxed().collect(Collectors.toList()),
                chunksSent().stream().distinct().collect(Collectors.toList()));
        List<String> sent = new ArrayList<>(controller.commands);
        int end = sent.indexOf("~system=flash=end#");
        // No chunk command may follow the end command.
        assertTrue(sent.subList(end, sent.size()).stream().noneMatch(c -> c.startsWith("~system=3=")));
    }

    @Test
    public void aLastChunkOfOneToSevenBytesIsSentWhole() throws Exception {
        // A held file must exist when the screen opens so one is selected; each round then
        // rewrites it before pressing Update.
        held("HX-2.3.bin", image(8));
        FirmwareActivity firmware = open(FirmwareActivity.class);
        // 19 and 22 bytes: two full chunks plus a last one of 3 or 6 bytes, so 3 chunks either
        // way.
        for (int size : new int[]{8 * 2 + 3, 8 * 2 + 6}) {
            byte[] file = image(size);
            held("HX-2.3.bin", file);
            // Clears the previous round's record so the wait sees only this round.
            controller.flashEnded = false;
            controller.flashed.clear();
            firmware.findViewById(R.id.Button_FirmwareUpdate).performClick();
            idleUntil("Ready!", () -> controller.flashEnded && controller.flashed.size() == 3);
            byte[] flashed = flashedImage(3);
            assertArrayEquals(Arrays.copyOf(file, flashed.length), flashed);
        }
    }

    @Test
    public void nextChunkWaitsForTheAcknowledgementOfTheOneBefore() throws Exception {
        held("HX-2.3.bin", image(24));
        controller.acknowledgeChunks = false;
        FirmwareActivity firmware = open(FirmwareActivity.class);
        firmware.findViewById(R.id.Button_FirmwareUpdate).performClick();
        idleUntil("first chunk", () -> chunksSent().size() == 1);

        controller.send("#9+1~");
        idleUntil("chunk sent again", () -> chunksSent().size() == 2);
        // After the first reply the app sent chunk 0 again rather than chunk 1.
        assertEquals(Arrays.asList(0, 0), chunksSent());

        controller.send("#9+0~");
        // This reply makes the app move on to chunk 1.
        idleUntil("next chunk", () -> chunksSent().contains(1));
        controller.send("#9+1~");
        controller.send("#9+2~");
        // The 24-byte image is 3 chunks; replies for the rest bring the screen to Ready!.
        idleUntil("Ready!", () -> text(firmware, R.id.TextView_Status).equals("Ready!"));
    }

    @Test
    public void updateWithNoFileSaysNoVersionSelected() {
        FirmwareActivity firmware = open(FirmwareActivity.class);
        firmware.findViewById(R.id.Button_FirmwareUpdate).performClick();
        // Set right within the click, here with no firmware folder at all.
        assertEquals("No update version selected....", text(firmware, R.id.TextView_Status));

        // The same with a firmware folder that is there but empty.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "firmware").mkdirs();
        FirmwareActivity emptied = open(FirmwareActivity.class);
        emptied.findViewById(R.id.Button_FirmwareUpdate).performClick();
        assertEquals("No update version selected....", text(emptied, R.id.TextView_Status));
    }

    @Test
    public void bootloaderAndFlash0ButtonsSendTheirCommands() {
        FirmwareActivity firmware = open(FirmwareActivity.class);
        firmware.findViewById(R.id.Button_Bootloader).performClick();
        awaitCommand("~system=flash=bootloader#");
        // R.id.button is the flash0 button.
        firmware.findViewById(R.id.button).performClick();
        awaitCommand("~system=flash=flash0#");
    }
}
