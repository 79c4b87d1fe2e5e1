/*
 * Checks the exact command lines built by the band setting classes and by ControllerSetting's send
 * and load helpers. Whole strings are compared, so the group, key, separators and framing
 * characters are all fixed.
 */
package solsavik.library;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class CommandsTest {

    @Test
    public void bandCommandsCarryTheBandNumberAndTheControllersValue() {
        // The band number sent is the position's number, e.g. Forty is 4 and HundredEighty is 14.
        // The value is the controller's number for the split, e.g. 94/04 is 104 and OFF is 0.
        assertEquals("~setthrottle=4=4#", new ThrottleSetting(ThrottleSettingPosition.Forty, SettingValue.HaldexSet80_20).toString());
        assertEquals("~setspeed=14=104#", new SpeedSetting(SpeedSettingVelocity.HundredEighty, SettingValue.HaldexSet94_04).toString());
        assertEquals("~setboost=10=6#", new BoostSetting(BoostSettingPressure.Pressure2500, SettingValue.HaldexSet100_0).toString());
        assertEquals("~setlfb=9=0#", new LeftFootBrakeSetting(LeftFootBrakeSettingPosition.Ninety, SettingValue.HaldexSetOFF).toString());
    }

    @Test
    public void settingCommandsFrameTheValueUnderTheControllersKey() {
        // The last helper is called on an instance built from an empty #0 reply rather than
        // statically.
        List<String> sent = Arrays.asList(ControllerSetting.SendDisableOnParking("1"),
                ControllerSetting.SendDisableOnReverse("0"), ControllerSetting.SendThrottleCAN("1"),
                ControllerSetting.SendSpeedCAN("0"), ControllerSetting.SendBrakeCAN("1"), ControllerSetting.SendBoostCAN("0"),
                ControllerSetting.SendParkingBrakeCAN("1"), ControllerSetting.SendHWVersion("4"),
                ControllerSetting.SendPlatform("2"), ControllerSetting.SendBroadcastHaldex("1"),
                new ControllerSetting("#0~").SendManualSwitchReturnMode("2"));
        // Hardware version and platform use the program group, while the others use set. Several
        // keys differ from the helper names, such as CPB for the parking brake input.
        assertEquals(Arrays.asList("~set=DisableOnParking=1#", "~set=DisableOnReverse=0#", "~set=throttlecaninput=1#",
                "~set=speedcaninput=0#", "~set=brakecaninput=1#", "~set=boostcaninput=0#", "~set=CPB=1#",
                "~program=hwversion=4#", "~program=platform=2#", "~set=HLDXBRC=1#", "~set=MSWRTNM=2#"), sent);
    }

    @Test
    public void settingRequestsAskForTheirKeyInTheirGroup() {
        assertEquals(Arrays.asList("~get=settings=CPB#", "~get=info=platform#", "~G=I=PBRK#", "~G=S=MSWRTNM#",
                "~OBD=req=traction#", "~COM=info=version#"), Arrays.asList(ControllerSetting.LoadParkingBrakeCAN(),
                ControllerSetting.LoadPlatform(), ControllerSetting.ReqParkingBrake(),
                ControllerSetting.LoadManualSwitchReturnMode(), ControllerSetting.LoadGen5TractionMode(),
                ControllerSetting.LoadCOMVersion("")));
    }
}
