/*
 * Feeds hand-built controller replies to the library's parsers and checks what each one extracts,
 * rejects and writes back. The helpers build lines in the controller's layout: a header, then
 * +value fields, then ~, with map rows each closed by =. Band values are drawn from VALUES so that
 * split numbers such as 0, 102 and 108 all occur. Status, settings and information replies are
 * checked field by field, band lists and maps position by position, and edits by comparing the
 * rebuilt raw line with one built by the same helper.
 */
package solsavik.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class ParsersTest {

    /**
     * Controller numbers for the splits, with 0 at index 0 so the zero-as-one rule shows. Lists of
     * up to 15 bands take their first N entries.
     */
    private static final int[] VALUES = {0, 2, 3, 4, 5, 6, 102, 104, 106, 108, 1, 2, 3, 4, 5};

    /**
     * For example, frame("#1", 1, 2) gives "#1+1+2~".
     */
    private static String frame(String header, int... values) {
        StringBuilder line = new StringBuilder(header);
        for (int value : values)
            line.append('+').append(value);
        return line.append('~').toString();
    }

    /**
     * For example, grid("#M", {{1, 2}, {3}}) gives "#M+1+2=+3=~", since each row ends with =
     * before the next begins.
     */
    private static String grid(String header, int[][] rows) {
        StringBuilder line = new StringBuilder(header);
        for (int[] row : rows) {
            for (int value : row)
                line.append('+').append(value);
            line.append('=');
        }
        return line.append('~').toString();
    }

    /**
     * Cells cycle through VALUES[1] to VALUES[9], which leaves out 0, so no generated map counts
     * as faulty. For example, row 2, column 3 gets VALUES[1 + 5] = 102.
     */
    private static int[][] rows(int count, int columns) {
        int[][] rows = new int[count][columns];
        for (int row = 0; row < count; row++)
            for (int column = 0; column < columns; column++)
                rows[row][column] = VALUES[1 + (row + column) % 9];
        return rows;
    }

    /**
     * Gives 1 to count, so each field's value is its position plus one, and a getter that reads
     * the wrong field shows up.
     */
    private static int[] range(int count) {
        return IntStream.rangeClosed(1, count).toArray();
    }

    private static int[] status(ControllerData d) {
        return new int[]{d.GetHaldexStatus(), d.GetControllerSet(), d.GetHaldexTemp(), d.GetHaldexType(),
                d.GetThrottlePos(), d.GetEngineRPM(), d.GetControllerMode(), d.GetCarSpeed(), d.GetCarBrake(),
                d.GetErrorCode(), d.GetBoostPressure(), d.GetParkingBrake(), d.GetSteeringAngle(), d.GetEngineTemp(),
                d.GetDSGGear(), d.GetHaldexDetected(), d.GetBrakePressure(), d.GetReverse(), d.GetWheelFL(),
                d.GetWheelFR(), d.GetWheelRL(), d.GetWheelRR(), d.GetHaldexPressure()};
    }

    /** The slots GetValue, GetValue1 ... of a map row, as the controller's numbers. */
    private static int[] slots(Object row, int count) throws Exception {
        int[] values = new int[count];
        for (int i = 0; i < count; i++)
            values[i] = ((SettingValue) row.getClass().getMethod(i == 0 ? "GetValue" : "GetValue" + i).invoke(row)).GetValue();
        return values;
    }

    private static List<String> expectedBands(int count) {
        // Band i is expected at position i with value VALUES[i], where 0 becomes 1. For example,
        // index 0 gives "0:1" and index 6 gives "6:102".
        return IntStream.range(0, count).mapToObj(i -> i + ":" + Math.max(1, VALUES[i])).collect(Collectors.toList());
    }

    /**
     * Turns each parsed band into position:value text, so a whole list compares in one assertion.
     */
    private static <T> List<String> bands(List<T> settings, Function<T, Integer> position, Function<T, SettingValue> value) {
        return settings.stream().map(s -> position.apply(s) + ":" + value.apply(s).GetValue()).collect(Collectors.toList());
    }

    @Test
    public void statusFramesOf11_12And23ValuesFillTheirFieldsInOrder() {
        // Shorter accepted frames leave the remaining fields 0, hence the padded copies. Field 6
        // holds 7 in the full frame, which reads as Track mode.
        assertArrayEquals(range(23), status(new ControllerData(frame("#1", range(23)))));
        assertArrayEquals(Arrays.copyOf(range(12), 23), status(new ControllerData(frame("#1", range(12)))));
        assertArrayEquals(Arrays.copyOf(range(11), 23), status(new ControllerData(frame("#1", range(11)))));
        assertEquals("Track", new ControllerData(frame("#1", range(23))).GetControllerModeText());
    }

    @Test
    public void otherHeadersAndLengthsLeaveEveryStatusFieldZero() {
        // A wrong header, a count such as 13 or 22, or #1 with no values leaves every field 0. A
        // one-value frame keeps mode 0, which reads as Off.
        for (String rejected : new String[]{frame("#2", range(23)), frame("#1", range(13)), frame("#1", range(22)), "#1~"})
            assertArrayEquals(rejected, new int[23], status(new ControllerData(rejected)));
        assertEquals("Off", new ControllerData("#1+5~").GetControllerModeText());
    }

    @Test
    public void eachSettingReplyKeyFillsItsOwnField() throws Exception {
        // Pairs of reply key and getter suffix. The keys are case-sensitive and include plain
        // numbers such as 51 and 50.
        String[] fields = ("throttlecan ThrottleCAN speedcan SpeedCAN brakecan BrakeCAN boostcan BoostCAN"
                + " CPB ParkingBrakeCAN PBRK ParkingBrake speed_mph SpeedMPH defaultmode DefaultMode manualsw ManualSwitch"
                + " boost_mbar BoostSetting thrlow ThrottleSettingLow thrhigh ThrottleSettingHigh version Version"
                + " COMver COMVersion serial Serial mcutemp ControllerTemp brakeignore BrakeIgnore hwversion HWVersion"
                + " platform Platform MSWRTNM ManualSwitchReturnMode HLDXBRC BroadcastHaldex ZRTHR ZeroThrottleOverwrite"
                + " ZRTHRA ZeroThrottleSteeringAngle ZRTHRV ZeroThrottleOverwriteValue g5oem Gen5OEM"
                + " DisableOnParking DisableOnParking DisableOnParkingSpeedValue DisableOnParkingSpeedValue"
                + " DisableOnParkingAngleValue DisableOnParkingAngleValue DisableOnReverse DisableOnReverse"
                + " canprotocol CANProtocol lfbrakeact lfBrakeActive brakepressact BrakePressureActive"
                + " lfbraketps lfBrakeThrottle canspeedout CANSpeedOutput hldx_mode Gen5TractionMode"
                + " 51 BrakeAction 50 BrakeActionActive").split(" ");
        ControllerSetting setting = new ControllerSetting("#0~");
        // Each reply #2+key+v<i>~ carries a distinct value, v0, v2, v4 and so on. A key that
        // filled another key's field would fail on that field.
        for (int i = 0; i < fields.length; i += 2)
            setting.Update("#2+" + fields[i] + "+v" + i + "~");
        for (int i = 0; i < fields.length; i += 2)
            assertEquals(fields[i], "v" + i, ControllerSetting.class.getMethod("Get" + fields[i + 1]).invoke(setting));
    }

    @Test
    public void settingsTakeStatusFramesAsDataAndIgnoreMalformedReplies() {
        // A status frame given to a settings object becomes its data, so mode reads 7 from field
        // 6.
        ControllerSetting setting = new ControllerSetting(frame("#1", range(23)));
        assertEquals(7, (int) setting.GetData().GetControllerMode());
        // Replies that lack the value, have an extra field, carry header #3 or spell the key in
        // another case are all ignored, so the serial stays null.
        for (String ignored : new String[]{"#2+serial~", "#2+serial+HX2+3~", "#3+serial+HX3~", "#2+Serial+HX4~"})
            setting.Update(ignored);
        assertNull(setting.GetSerial());
        setting.Update("#2+serial+HX1~");
        assertEquals("HX1", setting.GetSerial());
        assertEquals(7, (int) setting.GetData().GetControllerMode());
        // An 11-value frame replaces the data, so the parking brake, the twelfth field, reads 0.
        setting.Update(frame("#1", range(11)));
        assertEquals(0, (int) setting.GetData().GetParkingBrake());
    }

    @Test
    public void informationRepliesFillOneReadingEachAndRequestsAskForTheirKeys() {
        // Built from a full status frame, brake ignore reads 5, the frame's fifth value.
        ControllerInformation info = new ControllerInformation(frame("#1", range(23)));
        assertEquals(5, (int) info.GetBrakeIgnore());
        String[] requests = {ControllerInformation.ReqOilTemperature(), ControllerInformation.ReqEngineTemperature(),
                ControllerInformation.ReqBrakePressure(), ControllerInformation.ReqSteeringAngle(),
                ControllerInformation.ReqBrakeIgnore()};
        for (int i = 0; i < requests.length; i++) {
            // The request key is the text between the last = and the closing #, so ~a=b=key# gives
            // key.
            String key = requests[i].substring(requests[i].lastIndexOf('=') + 1, requests[i].length() - 1);
            // Reply values 10 to 14 follow the request order, so each reading shows which reply it
            // took.
            info.Update("#2+" + key + "+" + (10 + i) + "~");
        }
        info.Update("#2+hldx_press+15~");
        // An extra field and a wrong header are both ignored, so the readings stay at 10 to 15.
        info.Update("#2+o+99+1~");
        info.Update("#3+o+99~");
        assertArrayEquals(new int[]{10, 11, 12, 13, 14, 15}, new int[]{info.GetOilTemperature(),
                info.GetEngineTemperature(), info.GetBrakePressure(), info.GetSteeringAngle(), info.GetBrakeIgnore(),
                info.GetHaldexPressure()});
    }

    @Test
    public void bandListsReadFieldIIntoBandIMinusOneWithZeroAsOne() {
        assertEquals(expectedBands(10), bands(new Throttle(frame("#5", Arrays.copyOf(VALUES, 10))).GetSettings(),
                s -> s.GetPosition().GetValue(), ThrottleSetting::GetValue));
        assertEquals(expectedBands(15), bands(new Speed(frame("#4", VALUES)).GetSettings(),
                s -> s.GetPosition().GetValue(), SpeedSetting::GetValue));
        assertEquals(expectedBands(11), bands(new Boost(frame("#6", Arrays.copyOf(VALUES, 11))).GetSettings(),
                s -> s.GetPosition().GetValue(), BoostSetting::GetValue));
        assertEquals(expectedBands(10), bands(new LeftFootBrake(frame("#L", Arrays.copyOf(VALUES, 10))).GetSettings(),
                s -> s.GetPosition().GetValue(), LeftFootBrakeSetting::GetValue));
    }

    @Test
    public void parsersTakeOnlyTheirOwnHeaderAndTheSerialHandshake() {
        int[] ten = Arrays.copyOf(VALUES, 10);
        // A throttle parser given a speed header stays empty with null settings, and a later frame
        // with its own header fills it.
        Throttle throttle = new Throttle(frame("#4", ten));
        assertTrue(throttle.IsEmpty());
        assertNull(throttle.GetSettings());
        throttle.Update(frame("#5", ten));
        // The throttle, speed and map parsers all take a serial reply, and it does not replace the
        // stored raw frame.
        throttle.Update("#2+serial+HX1~");
        assertEquals("HX1", throttle.GetSerial());
        assertEquals(frame("#5", ten), throttle.GetRawData());
        Speed speed = new Speed("#2+serial+HX2~");
        assertEquals("HX2", speed.GetSerial());
        assertTrue(speed.IsEmpty());
        assertEquals("HX3", new Map("#2+serial+HX3~").GetSerial());
        assertTrue(new Speed(frame("#5", ten)).IsEmpty());
        assertTrue(new Boost(frame("#5", ten)).IsEmpty());
        assertTrue(new LeftFootBrake(frame("#6", ten)).IsEmpty());
        assertTrue(new Map(frame("#5", ten)).IsEmpty());
        // Map2 does not take a grid with the plain #M header.
        assertTrue(new Map2(grid("#M", rows(10, 15))).IsEmpty());
    }

    @Test
    public void mapRowsReadInOrderWithZeroAnd255AsOneAndAProblem() throws Exception {
        int[][] rows = rows(10, 15);
        Map map = new Map(grid("#M", rows));
        assertFalse(map.HasProblem());
        int[][] rows2 = rows(10, 10);
        // Map2 reads 0 and 255 as 1 but flags a problem, so the expected rows are set to 1 to
        // match.
        rows2[4][7] = 0;
        rows2[9][9] = 255;
        Map2 map2 = new Map2(grid("#M2", rows2));
        assertTrue(map2.HasProblem());
        rows2[4][7] = rows2[9][9] = 1;
        for (int row = 0; row < 10; row++) {
            assertEquals(row, map.GetSettings().get(row).GetPosition().GetValue());
            assertArrayEquals(rows[row], slots(map.GetSettings().get(row), 15));
            assertEquals(row, map2.GetSettings().get(row).GetPosition().GetValue());
            assertArrayEquals(rows2[row], slots(map2.GetSettings().get(row), 10));
        }
        // A 255 in the 15-column map flags a problem too.
        rows[2][0] = 255;
        assertTrue(new Map(grid("#M", rows)).HasProblem());
    }

    @Test
    public void editsRebuildTheRawDataInTheReceivedLayout() {
        // Field 0 holds 0, which is read as 1, so the rebuilt line shows 1 there along with 102
        // for the edited band 2.
        Throttle throttle = new Throttle(frame("#5", 0, 2, 3, 4, 5, 6, 1, 1, 1, 1));
        throttle.updateSetting(2, SettingValue.HaldexSet92_02);
        assertEquals(frame("#5", 1, 2, 102, 4, 5, 6, 1, 1, 1, 1), throttle.GetRawData());
        Speed speed = new Speed(frame("#4", VALUES));
        // Editing the last speed band to 100/0 writes 6 at field 14, and field 0's 0 again comes
        // back as 1.
        speed.updateSetting(14, SettingValue.HaldexSet100_0);
        int[] edited = VALUES.clone();
        edited[0] = 1;
        edited[14] = 6;
        assertEquals(frame("#4", edited), speed.GetRawData());
        // Each of the 15 columns of row 3 is edited on a fresh map. The line must match the grid
        // layout with 108 in that cell.
        for (int slot = 0; slot < 15; slot++) {
            int[][] rows = rows(10, 15);
            Map map = new Map(grid("#M", rows));
            map.updateSetting(3, slot, SettingValue.HaldexSet98_08);
            rows[3][slot] = 108;
            assertEquals("slot " + slot, grid("#M", rows), map.GetRawData());
        }
    }

    @Test
    public void settingValuesAreFoundByTheControllersNumber() {
        // getIndexFromValue must return the ordinal for each known number.
        for (SettingValue value : SettingValue.values())
            assertEquals(value.ordinal(), SettingValue.getIndexFromValue(value.GetValue()));
        // Unknown numbers must throw IllegalArgumentException. The AssertionError raised when
        // nothing is thrown lies outside the catch, so it fails the test.
        for (int unknown : new int[]{7, 100, 255, -1}) {
            try {
                SettingValue.getIndexFromValue(unknown);
                throw new AssertionError(unknown + " found");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void udsDecodesIdentifiersAndNegativeResponsesByTheirHexNumber() {
        UDSProtocol uds = new UDSProtocol();
        // Only identifiers named by four hex digits, optionally after r, are checked. Their number
        // must equal that hex, so a name r0100 would need 0x0100, and DecodeDID must return their
        // description.
        Stream.of(OBDProtocolDID.values()).filter(did -> did.name().matches("r?[0-9A-F]{4}")).forEach(did -> {
            assertEquals(did.name(), Integer.parseInt(did.name().replace("r", ""), 16), did.GetValue());
            assertEquals(did.GetDescription(), uds.DecodeDID(did.GetValue()));
        });
        assertEquals("Unknown", uds.DecodeDID(0xF190));
        for (OBDProtocolNegativeResponse response : OBDProtocolNegativeResponse.values())
            assertEquals(response.GetDescription(), uds.DecodeNegativeResponse(Integer.parseInt(response.name().substring(1), 16)));
        assertEquals("Unknown", uds.DecodeNegativeResponse(0x78));
    }
}
