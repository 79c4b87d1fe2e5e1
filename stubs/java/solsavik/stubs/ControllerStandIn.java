package solsavik.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the Haldex controller, a device that can't be had here. It plays the controller on
 * Robolectric's simulated Bluetooth: it enables the adapter, bonds one device, sits on the far end
 * of the simulated RFCOMM socket, collects the command lines the app sends ("~group=key=value#") and
 * answers them from its own state, as the controller's serial protocol does, and streams "#1"
 * status frames. Tests can also send it any line to pass on to the app.
 */
public class ControllerStandIn {

    public static final String ADDRESS = "00:06:66:4E:12:34";
    public static final String NAME = "HaldexController";
    private static final long STATUS_PERIOD_MS = 200;

    /** Field indexes of the 23 values of a "#1" status frame, in ControllerData's order. */
    public static final int STATUS = 0, SET = 1, HALDEX_TEMP = 2, TYPE = 3, THROTTLE = 4, RPM = 5, MODE = 6,
            SPEED = 7, BRAKE = 8, ERROR = 9, BOOST = 10, PARKING = 11, STEERING = 12, ENGINE_TEMP = 13,
            GEAR = 14, DETECTED = 15, BRAKE_PRESSURE = 16, REVERSE = 17, WHEEL_FL = 18, WHEEL_FR = 19,
            WHEEL_RL = 20, WHEEL_RR = 21, HALDEX_PRESSURE = 22;

    /** The values of the next status frame. */
    public final int[] status = {165, 3, 45, 2, 40, 3200, 2, 85, 0, 0, 120, 0, 5, 90, 3, 2, 0, 0, 85, 85, 85, 85, 30};
    /** Single settings and readings, answered as "#2+key+value~". */
    public final Map<String, String> values = Collections.synchronizedMap(new HashMap<String, String>());
    /** Lists answered whole: request key to header and values, e.g. throttleset to "#5". */
    public final Map<String, int[]> tables = Collections.synchronizedMap(new HashMap<String, int[]>());
    private final Map<String, String> headers = new HashMap<>();
    /** Map of 10 throttle rows by 15 columns, and the track maps (low and high speed) of 10 by 10. */
    public final int[][] map = new int[10][15];
    public final int[][][] map2 = new int[2][10][10];
    /** Every command received, in order. */
    public final List<String> commands = Collections.synchronizedList(new ArrayList<String>());
    /** Firmware received through "~system=3=..." chunks, 8 bytes a chunk. */
    public final Map<Integer, byte[]> flashed = Collections.synchronizedMap(new HashMap<Integer, byte[]>());
    public volatile boolean flashEnded;

    private final BlockingQueue<String> outgoing = new LinkedBlockingQueue<>();
    private OutputStream toApp;
    private InputStream fromApp;
    private volatile boolean running = true;

    public ControllerStandIn() {
        String[][] settings = {
                {"version", "2.1.4"}, {"serial", "HX1001"}, {"hwversion", "3"}, {"platform", "255"},
                {"o", "92"}, {"k", "88"}, {"BrakePressure", "0"}, {"rangle", "0"}, {"hldxtmp", "45"},
                {"brakeignore", "0"}, {"canprotocol", "1"}, {"canspeedout", "0"},
                {"throttlecan", "1"}, {"speedcan", "1"}, {"brakecan", "1"}, {"boostcan", "0"}, {"CPB", "1"},
                {"DisableOnParking", "0"}, {"DisableOnReverse", "0"},
                {"DisableOnParkingSpeedValue", "5"}, {"DisableOnParkingAngleValue", "90"},
                {"lfbrakeact", "0"}, {"lfbraketps", "20"}, {"brakepressact", "0"}, {"50", "0"}, {"51", "1"},
                {"ZRTHR", "0"}, {"ZRTHRV", "6"}, {"ZRTHRA", "30"},
                {"locktime", "250"}, {"spdintv", "10"}, {"whlcirc", "1990"}, {"M2spdpass", "0"},
                {"mswpos", "1"}, {"switchinput", "512"}};
        for (String[] setting : settings)
            values.put(setting[0], setting[1]);

        table("throttleset", "#5", 6, 6, 5, 5, 4, 4, 3, 3, 2, 1);
        table("speedset", "#4", 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 6, 6, 6);
        table("boostset", "#6", 6, 6, 5, 5, 4, 4, 3, 3, 2, 2, 1);
        table("lfbset", "#L", 6, 6, 5, 5, 4, 4, 3, 3, 2, 1);
        table("M2A", "#M2A", 0, 5, 10, 15, 20, 30, 45, 60, 90, 180);
        table("M2T", "#M2T", -1, 10, 20, 30, 40, 50, 60, 70, 80, 90);
        table("gearset", "#G", 3562, 2526, 1586, 1184, 1019, 851, 712);
        table("MSWVAL", "#7", 0, 93, 186, 279, 372, 465, 558, 651, 744, 837, 930, 1023);
        table("MSWOPT", "#S", 0, 1, 2, 3, 4, 5, 6, 7, 0, 0, 0, 0);
        for (int row = 0; row < 10; row++) {
            for (int column = 0; column < 15; column++)
                map[row][column] = 1 + (row + column) % 6;
            for (int column = 0; column < 10; column++)
                map2[0][row][column] = map2[1][row][column] = 6 - (row + column) % 6;
        }
    }

    private void table(String key, String header, int... data) {
        headers.put(key, header);
        tables.put(key, data);
    }

    /**
     * Powers the simulated adapter, bonds the controller and takes the far end of the RFCOMM socket
     * that the app opens to it.
     */
    public static ControllerStandIn attach() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));

        ControllerStandIn controller = new ControllerStandIn();
        // Robolectric hands every RFCOMM socket of a test out as one shared socket.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        controller.toApp = shadowOf(socket).getInputStreamFeeder();
        controller.fromApp = shadowOf(socket).getOutputStreamSink();
        controller.start();
        return controller;
    }

    private void start() {
        // A piped stream fails once the thread that last wrote to it has ended, so one writer
        // thread lives as long as the link.
        Thread writer = new Thread(new Runnable() {
            public void run() {
                try {
                    while (running) {
                        // The controller streams status frames, one whenever it has had nothing
                        // else to send for a while.
                        String line = outgoing.poll(STATUS_PERIOD_MS, TimeUnit.MILLISECONDS);
                        toApp.write(((line != null ? line : statusFrame()) + "\r\n").getBytes());
                        toApp.flush();
                    }
                } catch (InterruptedException | IOException e) {
                    running = false;
                }
            }
        }, "controller-writer");
        Thread reader = new Thread(new Runnable() {
            public void run() {
                StringBuilder line = new StringBuilder();
                while (running) {
                    int c;
                    try {
                        c = fromApp.read();
                    } catch (IOException e) {
                        // The app's last writing thread ended; its next write revives the pipe.
                        pause();
                        continue;
                    }
                    if (c == -1)
                        return;
                    // A command counts once its line end has arrived.
                    if (c == '\n') {
                        try {
                            handle(line.toString());
                        } catch (RuntimeException e) {
                            // A malformed command is ignored, as the controller does.
                        }
                        line.setLength(0);
                    } else if (c != '\r') {
                        line.append((char) c);
                    }
                }
            }
        }, "controller-reader");
        writer.setDaemon(true);
        reader.setDaemon(true);
        writer.start();
        reader.start();
    }

    private static void pause() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Passes a line on to the app as if the controller had sent it. */
    public void send(String line) {
        outgoing.add(line);
    }

    /** Sends a "#1" status frame of the 23 status values now. */
    public void sendStatus() {
        send(statusFrame());
    }

    private String statusFrame() {
        StringBuilder frame = new StringBuilder("#1");
        for (int value : status)
            frame.append('+').append(value);
        return frame.append('~').toString();
    }

    /** Ends the link from the controller's side, as when it loses power. */
    public void dropLink() throws IOException {
        running = false;
        toApp.close();
    }

    public void close() throws IOException {
        dropLink();
        fromApp.close();
    }

    void handle(String command) {
        commands.add(command);
        if (!command.startsWith("~") || !command.endsWith("#"))
            return;
        String[] part = command.substring(1, command.length() - 1).split("=", 3);
        if (part.length < 2)
            return;
        String group = part[0], key = part[1], value = part.length > 2 ? part[2] : "";
        switch (group) {
            case "get":
            case "G":
                answer(value);
                break;
            case "set":
                set(key, value);
                break;
            case "program":
                if (key.equals("haldex_type"))
                    status[TYPE] = Integer.parseInt(value);
                else
                    values.put(key, value);
                break;
            case "mode":
                status[MODE] = Integer.parseInt(value);
                sendStatus();
                break;
            case "lock":
                status[SET] = Integer.parseInt(value);
                sendStatus();
                break;
            case "setthrottle":
                tables.get("throttleset")[Integer.parseInt(key)] = Integer.parseInt(value);
                break;
            case "setspeed":
                tables.get("speedset")[Integer.parseInt(key)] = Integer.parseInt(value);
                break;
            case "setboost":
                tables.get("boostset")[Integer.parseInt(key)] = Integer.parseInt(value);
                break;
            case "setlfb":
                tables.get("lfbset")[Integer.parseInt(key)] = Integer.parseInt(value);
                break;
            case "setswitch":
                tables.get("MSWOPT")[Integer.parseInt(key)] = Integer.parseInt(value);
                break;
            case "setmap": {
                String[] cell = value.split("\\+");
                map[Integer.parseInt(cell[0])][Integer.parseInt(key)] = Integer.parseInt(cell[1]);
                break;
            }
            case "setmap2": {
                String[] cell = value.split("\\+");
                map2[Integer.parseInt(cell[1])][Integer.parseInt(cell[0])][Integer.parseInt(key)] = Integer.parseInt(cell[2]);
                break;
            }
            case "system":
                flash(key, value);
                break;
            default:
                break;
        }
    }

    private void answer(String key) {
        if (key.equals("mapset")) {
            send(grid("#M", map));
        } else if (key.equals("map2set") || key.equals("map2seth")) {
            send(grid("#M2", map2[key.equals("map2set") ? 0 : 1]));
        } else if (tables.containsKey(key)) {
            StringBuilder line = new StringBuilder(headers.get(key));
            for (int value : tables.get(key))
                line.append('+').append(value);
            send(line.append('~').toString());
        } else if (values.containsKey(key)) {
            send("#2+" + key + "+" + values.get(key) + "~");
        }
    }

    /** Rows of "+"-joined values, each row ended by "=", as Map and Map2 read them. */
    private static String grid(String header, int[][] rows) {
        StringBuilder line = new StringBuilder(header);
        for (int[] row : rows) {
            for (int value : row)
                line.append('+').append(value);
            line.append('=');
        }
        return line.append('~').toString();
    }

    private void set(String key, String value) {
        String[] pair = value.split("\\+");
        switch (key) {
            case "intvangle":
                tables.get("M2A")[Integer.parseInt(pair[0]) - 1] = Integer.parseInt(pair[1]);
                break;
            case "intvnormthr":
                tables.get("M2T")[Integer.parseInt(pair[0]) - 1] = Integer.parseInt(pair[1]);
                break;
            case "gearratio":
                tables.get("gearset")[Integer.parseInt(pair[0]) - 1] = Integer.parseInt(pair[1]);
                break;
            case "switchval":
                // The switch's present input becomes the value of that position.
                tables.get("MSWVAL")[Integer.parseInt(value)] = Integer.parseInt(values.get("switchinput"));
                break;
            default:
                values.put(key, value);
                break;
        }
    }

    /**
     * Flashing: "start" is answered with "#8+1~", each "~system=3=<hex>#" chunk (index low byte,
     * index high byte, 8 data bytes, XOR checksum of all ten) is stored and acknowledged with
     * "#9+<index>~" when its checksum holds, and "end" closes the image.
     */
    private void flash(String key, String value) {
        if (key.equals("flash")) {
            if (value.equals("start")) {
                flashed.clear();
                flashEnded = false;
                send("#8+1~");
            } else if (value.equals("end")) {
                flashEnded = true;
            }
            return;
        }
        if (!key.equals("3") || value.length() != 22)
            return;
        byte[] chunk = new byte[11];
        byte checksum = 0;
        for (int i = 0; i < 11; i++) {
            chunk[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
            if (i < 10)
                checksum ^= chunk[i];
        }
        if (checksum != chunk[10])
            return;
        int index = (chunk[0] & 0xff) | (chunk[1] & 0xff) << 8;
        byte[] data = new byte[8];
        System.arraycopy(chunk, 2, data, 0, 8);
        flashed.put(index, data);
        send("#9+" + index + "~");
    }
}
