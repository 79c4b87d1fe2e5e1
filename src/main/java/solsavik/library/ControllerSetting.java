/*
 * Keeps the controller's settings as strings, filled one key at a time from "#2+key+value"
 * replies, and builds the "~...#" command strings that read or change them. Update sends a "#1"
 * status frame into a fresh ControllerData held in mData and passes every other line to Initiate.
 * Initiate matches the key against a fixed chain of names and stores the value with "~" removed.
 * Values stay unvalidated strings, so each field is null until its key has arrived. The Set
 * methods change only the local copy and produce no command, while the Send methods return command
 * text and change no field.
 */
package solsavik.library;

public class ControllerSetting {

    /**
     * Stored as text from the "brakeignore" reply, while ControllerInformation keeps its own
     * integer parsed from the same key.
     */
    private String mBrakeIgnore;
    private String mBoostSetting;
    private String mSpeedCAN;
    private String mBoostCAN;
    private String mBrakeCAN;
    private String mThrottleCAN;
    private String mParkingBrake;
    private String mParkingBrakeCAN;
    private String mManualSwitch;
    private String mDefaultMode;
    private String mSpeedMPH;
    private String mVersion;
    private String mCOMVersion;
    private String mSerial;
    private String mControllerTemp;
    private String mHWVersion;
    private String mPlatform;
    private String mGen5TractionMode;
    private String mThrottleSettingLow;
    private String mThrottleSettingHigh;
    private String mManualSwitchReturnMode;
    private String mCANProtocol;
    private String mCANSpeedOutput;
    private String mZeroThrottleOverwrite;
    private String mZeroThrottleSteeringAngle;
    private String mZeroThrottleOverwriteValue;
    private String mlfBrakeActive;
    private String mlfBrakeThrottle;
    private String mBrakePressureActive;
    private String mDisableOnParking;
    private String mDisableOnParkingSpeedValue;
    private String mDisableOnParkingAngleValue;
    private String mDisableOnReverse;
    private String mBrakeAction;
    private String mBrakeActionActive;
    private String mBroadcastHaldex;
    private String mGen5OEM;


    /**
     * Cleared in the constructor and changed only through SetIsRequested; this class only stores
     * it for callers.
     */
    private boolean mRequested;
    /**
     * Replaced by a new ControllerData on each "#1" frame, so a caller holding an earlier GetData
     * result keeps the old snapshot.
     */
    private ControllerData mData;


    /**
     * One key is shared by the match in Initiate and by both outgoing commands, so the reply key
     * and the command key stay identical.
     */
    private static String cmdManualSwitchReturnMode = "MSWRTNM";
    public boolean ReqControllerTemp;
    public boolean ReqThrottleSettingLow;
    public boolean ReqThrottleSettingHigh;
    public boolean ReqBrakeIgnore;
    public boolean ReqBoostSetting;
    public boolean ReqZeroThrottleSteeringAngle;

    public  int ReqCOMVersion = 0;
    public int reqPlatform = 0;
    public int reqGen5TractionMode = 0;
    public int reqManualSwitchReturnMode = 0;
    public int reqCANProtocol = 0;
    public int reqCANSpeedOutput = 0;
    /**
     * Incoming keys for the two brake-action settings. Initiate compares s[1] against these at
     * parse time, so reassigning either field changes which reply key is accepted.
     */
    public String BTCOM_BrakeActionActive = "50";
    public int reqBrakeActionActive = 0;
    public String BTCOM_BrakeAction = "51";
    public int reqBrakeAction = 0;
    public int reqlfBrakeActive = 0;
    public int reqlfBrakeThrottle = 0;
    public int reqBrakePressureActive = 0;
    public boolean ReqDisableOnParkingSpeedValue;
    public boolean ReqDisableOnParkingAngleValue;


    /**
     * Runs the line through Initiate, so a "#1" frame fills mData and a "#2" reply fills one
     * setting; data must be non-null.
     */
    public ControllerSetting(String data){
        mRequested = false;
        Initiate(data);
    }

    public boolean GetIsRequested(){return mRequested;}
    public void SetIsRequested(boolean value){mRequested = value;}

    public String GetDisableOnParking(){return mDisableOnParking;}
    public void SetDisableOnParking(String value){mDisableOnParking = value;}
    /**
     * Each static Send method wraps the value as "~set=key=value#" with no escaping, so a value
     * containing "=" or "#" goes into the command text unchanged. Example:
     * SendDisableOnParking("1") gives "~set=DisableOnParking=1#".
     */
    public static String SendDisableOnParking(String value) {return "~set=DisableOnParking=" + value + "#";}

    public String GetDisableOnParkingSpeedValue(){return mDisableOnParkingSpeedValue;}
    public void SetDisableOnParkingSpeedValue(String value){mDisableOnParkingSpeedValue = value;}

    public String GetDisableOnParkingAngleValue(){return mDisableOnParkingAngleValue;}
    public void SetDisableOnParkingAngleValue(String value){mDisableOnParkingAngleValue = value;}

    public String GetDisableOnReverse(){return mDisableOnReverse;}
    public void SetDisableOnReverse(String value){mDisableOnReverse = value;}
    public static String SendDisableOnReverse(String value) {return "~set=DisableOnReverse=" + value + "#";}


    public String GetThrottleCAN(){return mThrottleCAN;}
    public void SetThrottleCAN(String value){mThrottleCAN = value;}
    /**
     * The outgoing key here is "throttlecaninput", while Initiate reads replies under
     * "throttlecan". The speed, brake and boost CAN settings split their keys the same way.
     */
    public static String SendThrottleCAN(String value) {return "~set=throttlecaninput=" + value + "#";}

    public String GetSpeedCAN(){return mSpeedCAN;}
    public void SetSpeedCAN(String value){mSpeedCAN = value;}
    public static String SendSpeedCAN(String value) {return "~set=speedcaninput=" + value + "#";}

    public String GetBrakeCAN(){return mBrakeCAN;}
    public void SetBrakeCAN(String value){mBrakeCAN = value;}
    public static String SendBrakeCAN(String value) {return "~set=brakecaninput=" + value + "#";}

    public String GetBoostCAN(){return  mBoostCAN;}
    public void SetBoostCAN(String value){mBoostCAN = value;}
    public static String SendBoostCAN(String value) {return  "~set=boostcaninput=" + value + "#";}

    public String GetParkingBrakeCAN(){return mParkingBrakeCAN;}
    public void SetParkingBrakeCAN(String value){mParkingBrakeCAN = value;}
    /**
     * The parking-brake CAN setting uses "CPB" both when sent and when matched in Initiate.
     */
    public static String SendParkingBrakeCAN(String value) {return  "~set=CPB=" + value + "#";}

    /**
     * Read-only here: mParkingBrake is filled only from a "PBRK" reply, the key that
     * ReqParkingBrake asks for.
     */
    public String GetParkingBrake(){return mParkingBrake;}

    public String GetSpeedMPH(){return  mSpeedMPH;}
    public void SetSpeedMPH(String value){mSpeedMPH = value;}

    public String GetDefaultMode(){return mDefaultMode;}
    public void SetDefaultMode(String value){mDefaultMode = value;}

    public String GetManualSwitch(){return  mManualSwitch;}
    public void SetManualSwitch(String value){mManualSwitch = value;}

    public String GetBrakeIgnore(){return mBrakeIgnore;}
    public void SetBrakeIgnore(String value){mBrakeIgnore = value;}


    public String GetVersion(){return mVersion;}
    public String GetCOMVersion(){return mCOMVersion;}
    public String GetSerial(){return mSerial;}
    public String GetHWVersion(){return mHWVersion;}
    /**
     * Uses the "program" verb rather than "set", as SendPlatform does.
     */
    public static String SendHWVersion(String value) {return  "~program=hwversion=" + value + "#";}
    public String GetPlatform(){return mPlatform;}
    public static String SendPlatform(String value) {return  "~program=platform=" + value + "#";}
    public String GetGen5TractionMode(){return mGen5TractionMode;}

    public String GetControllerTemp(){return mControllerTemp;}

    public String GetThrottleSettingLow(){return mThrottleSettingLow;}
    public void SetThrottleSettingLow(String value){mThrottleSettingLow = value;}

    public String GetThrottleSettingHigh(){return mThrottleSettingHigh;}
    public void SetThrottleSettingHigh(String value){mThrottleSettingHigh = value;}

    public String GetBoostSetting(){return mBoostSetting;}
    public void SetBoostSetting(String value){mBoostSetting = value;}

    public String GetManualSwitchReturnMode(){return mManualSwitchReturnMode;}
    public void SetManualSwitchReturnMode(String value){mManualSwitchReturnMode = value;}
    /**
     * Unlike the other Send methods this is an instance method, though it reads only the static
     * key.
     */
    public String SendManualSwitchReturnMode(String value){return "~set=" + cmdManualSwitchReturnMode + "=" + value + "#";}
    public static String LoadManualSwitchReturnMode(){return  "~G=S=" + cmdManualSwitchReturnMode + "#";}

    public String GetCANProtocol(){return mCANProtocol;}
    public void SetCANProtocol(String value){mCANProtocol = value;}

    public String GetCANSpeedOutput(){return mCANSpeedOutput;}
    public void SetCANSpeedOutput(String value){mCANSpeedOutput = value;}

    public String GetBrakeActionActive() { return mBrakeActionActive; }
    public void SetBrakeActionActive(String value) { mBrakeActionActive = value; }


    public String GetBrakeAction() { return mBrakeAction; }
    public void SetBrakeAction(String value) { mBrakeAction = value; }

    public String GetlfBrakeActive() {return mlfBrakeActive;}
    public void SetlfBrakeActive(String value){mlfBrakeActive = value;}

    public String GetlfBrakeThrottle() {return mlfBrakeThrottle;}
    public void SetlfBrakeThrottle(String value){mlfBrakeThrottle = value;}

    public String GetBrakePressureActive() {return mBrakePressureActive;}
    public void SetBrakePressureActive(String value){mBrakePressureActive = value;}

    public String GetBroadcastHaldex() {return mBroadcastHaldex;}
    public void SetBroadcastHaldex(String value){mBroadcastHaldex = value;}
    public static String SendBroadcastHaldex(String value) {return "~set=HLDXBRC=" + value + "#";}

    public String GetZeroThrottleOverwrite() {return mZeroThrottleOverwrite;}
    public void SetZeroThrottleOverwrite(String value){mZeroThrottleOverwrite = value;}

    public String GetZeroThrottleSteeringAngle() {return mZeroThrottleSteeringAngle;}
    public void SetZeroThrottleSteeringAngle(String value){mZeroThrottleSteeringAngle = value;}

    public String GetZeroThrottleOverwriteValue() {return mZeroThrottleOverwriteValue;}
    public void SetZeroThrottleOverwriteValue(String value){mZeroThrottleOverwriteValue = value;}

    public String GetGen5OEM() {return mGen5OEM;}
    public void SetGen5OEM(String value){mGen5OEM = value;}

    /**
     * Null until the first "#1" frame arrives.
     */
    public ControllerData GetData(){return mData;}

    /**
     * Updates the data retreived from the controller
     * @param data
     */
    public void Update(String data){
        // A "#1" frame goes only to ControllerData. Other lines go to Initiate, which ignores
        // anything not tagged "#2".
        if(data.startsWith("#1")){
            mData = new ControllerData(data);
        }
        else{
            Initiate(data);
        }
    }

    /**
     * Convert a serial string to the custom class
     * @param data
     */
    public void Initiate(String data){
        // A "#1" frame replaces mData here too. The "#2" check below then returns at once, so such
        // a frame changes no setting.
        if(data.startsWith("#1")){
            mData = new ControllerData(data);
        }

        if(!data.startsWith("#2")){
            return;
        }

        // The escaped "+" is a literal separator. Exactly three tokens are required: tag, key and
        // value. A value that itself contains "+" yields more tokens and is ignored.
        String[] s = data.split("\\+");

        if(s.length != 3){
            return;
        }

        // The chain stops at the first matching key, and the comparison is case-sensitive, so
        // "cpb" would not match "CPB". Example: "#2+thrlow+~15" stores "15" in
        // mThrottleSettingLow. An unknown key falls through every branch and changes nothing. A
        // new setting needs a branch here as well as its field and getter.
        if (s[1].equals("throttlecan")) {
            mThrottleCAN = s[2].replace("~", "");
        }
        else if (s[1].equals("speedcan")) {
            mSpeedCAN = s[2].replace("~", "");
        }
        else if (s[1].equals("brakecan")) {
            mBrakeCAN = s[2].replace("~", "");
        }
        else if (s[1].equals("boostcan")) {
            mBoostCAN = s[2].replace("~", "");
        }
        else if (s[1].equals("CPB")) {
            mParkingBrakeCAN = s[2].replace("~", "");
        }
        else if (s[1].equals("PBRK")) {
            mParkingBrake = s[2].replace("~", "");
        }
        else if (s[1].equals("speed_mph")) {
            mSpeedMPH = s[2].replace("~", "");
        }
        else if (s[1].equals("defaultmode")) {
            mDefaultMode = s[2].replace("~", "");
        }
        else if (s[1].equals("manualsw")) {
            mManualSwitch = s[2].replace("~", "");
        }
        else if (s[1].equals("boost_mbar")) {
            mBoostSetting = s[2].replace("~", "");
        }
        else if (s[1].equals("thrlow")) {
            mThrottleSettingLow= s[2].replace("~", "");
        }
        else if (s[1].equals("thrhigh")) {
            mThrottleSettingHigh = s[2].replace("~", "");
        }
        else if (s[1].equals("version")) {
            mVersion = s[2].replace("~", "");
        }
        else if (s[1].equals("COMver")) {
            mCOMVersion = s[2].replace("~", "");
        }
        else if (s[1].equals("serial")) {
            mSerial = s[2].replace("~", "");
        }
        else if (s[1].equals("mcutemp")) {
            mControllerTemp = s[2].replace("~", "");
        }
        else if (s[1].equals("brakeignore")) {
            mBrakeIgnore = s[2].replace("~", "");
        }
        else if (s[1].equals("hwversion")) {
            mHWVersion = s[2].replace("~", "");
        }
        else if (s[1].equals("platform")) {
            mPlatform = s[2].replace("~", "");
        }
        else if (s[1].equals(cmdManualSwitchReturnMode)) {
            mManualSwitchReturnMode = s[2].replace("~", "");
        }
        else if (s[1].equals("HLDXBRC")) {
            mBroadcastHaldex = s[2].replace("~", "");
        }
        else if (s[1].equals("ZRTHR")) {
            mZeroThrottleOverwrite = s[2].replace("~", "");
        }
        else if (s[1].equals("ZRTHRA")) {
            mZeroThrottleSteeringAngle = s[2].replace("~", "");
        }
        else if (s[1].equals("ZRTHRV")) {
            mZeroThrottleOverwriteValue = s[2].replace("~", "");
        }
        else if (s[1].equals("g5oem")) {
            mGen5OEM = s[2].replace("~", "");
        }
        else if (s[1].equals("DisableOnParking")) {
            mDisableOnParking = s[2].replace("~", "");
        }
        else if (s[1].equals("DisableOnParkingSpeedValue")) {
            mDisableOnParkingSpeedValue = s[2].replace("~", "");
        }
        else if (s[1].equals("DisableOnParkingAngleValue")) {
            mDisableOnParkingAngleValue = s[2].replace("~", "");
        }
        else if (s[1].equals("DisableOnReverse")) {
            mDisableOnReverse = s[2].replace("~", "");
        }
        else if (s[1].equals("canprotocol")) {
            mCANProtocol = s[2].replace("~", "");
        }
        else if (s[1].equals("lfbrakeact")) {
            mlfBrakeActive= s[2].replace("~", "");
        }
        else if (s[1].equals("brakepressact")) {
            mBrakePressureActive= s[2].replace("~", "");
        }
        else if (s[1].equals("lfbraketps")) {
            mlfBrakeThrottle= s[2].replace("~", "");
        }
        else if (s[1].equals("canspeedout")) {
            mCANSpeedOutput = s[2].replace("~", "");
        }
        else if (s[1].equals("hldx_mode")) {
            mGen5TractionMode = s[2].replace("~", "");
        }
        else if (s[1].equals(BTCOM_BrakeAction)) {
            mBrakeAction = s[2].replace("~", "");
        }
        else if (s[1].equals(BTCOM_BrakeActionActive)) {
            mBrakeActionActive = s[2].replace("~", "");
        }
    }

    /**
     * The static Load and Req methods return fixed read requests whose verb and group vary per
     * setting, as in "~get=settings=CPB#" versus "~get=info=platform#".
     */
    public static String ReqParkingBrake(){ return "~G=I=PBRK#";}
    public static String LoadParkingBrakeCAN() {
        return  "~get=settings=CPB#";
    }
    public static String LoadPlatform() {
        return  "~get=info=platform#";
    }
    public static String LoadGen5TractionMode(){return "~OBD=req=traction#";}
    public static String LoadCOMVersion(String value) {
        return  "~COM=info=version#";
    }
}
