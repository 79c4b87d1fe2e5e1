/*
 * Parses one "#1" status frame into integer fields and exposes them through getters. The
 * constructor hands the raw line to Initiate, which splits it on "+" and fills fields by position.
 * Which fields get filled depends only on the token count: 12, 13 or 24. Fields that a shorter
 * frame does not carry, and every field of a rejected frame, keep Java's default of 0, so 0 cannot
 * be told apart from an absent value.
 */
package solsavik.library;

public class ControllerData
{
    private int mHalderStatus;
    private int mControllerSet;
    private int mHaldexTemp;
    private int mHaldexType;
    private int mThrottlePos;
    private int mEngineRPM;
    private int mCarSpeed;
    private int mCarBrake;
    private int mErrorCode;
    private int mControllerMode;
    /**
     * Set from token 12, so only 13- and 24-token frames carry it.
     */
    private int mParkingBrake;
    /**
     * This field and all fields below it are set only by the 24-token frame.
     */
    private int mSteeringAngle;
    private int mEngineTemp;
    private int mDSGGear;
    private int mBoostPressure;
    private int mBrakePressure;
    private int mHaldexDetected;
    private int mReverse;
    private int mWheelFL;
    private int mWheelFR;
    private int mWheelRL;
    private int mWheelRR;

    private int mHaldexPressure;



    public Integer GetHaldexStatus(){
        return mHalderStatus;
    }

    public int GetControllerSet(){
        return mControllerSet;
    }

    public Integer GetHaldexTemp(){
        return mHaldexTemp;
    }

    public Integer GetHaldexType(){
        return mHaldexType;
    }

    public Integer GetThrottlePos(){
        return mThrottlePos;
    }

    public Integer GetEngineRPM(){
        return mEngineRPM;
    }

    public Integer GetControllerMode(){
        return mControllerMode;
    }

    /**
     * Maps the mode number to a label by array index: 0 gives "Off", 2 gives "Throttle", 7 gives
     * "Track". The mode must lie in 0 to 7, or the lookup throws ArrayIndexOutOfBoundsException.
     */
    public String GetControllerModeText(){
        String[] modes = {"Off", "Lock", "Throttle", "Speed", "Passthru", "Boost", "Map", "Track"};

        return modes[mControllerMode];
    }

    public  Integer GetCarSpeed(){return mCarSpeed;}

    public Integer GetCarBrake(){return mCarBrake;}

    public Integer GetParkingBrake(){return mParkingBrake;}

    public Integer GetErrorCode(){return mErrorCode;}

    public Integer GetBoostPressure(){return mBoostPressure;}

    public Integer GetSteeringAngle(){return mSteeringAngle;}

    public Integer GetEngineTemp(){return mEngineTemp;}

    public Integer GetDSGGear(){return mDSGGear;}

    public Integer GetHaldexDetected(){return  mHaldexDetected;}

    public Integer GetBrakePressure(){return mBrakePressure;}

    public Integer GetReverse(){return mReverse;}

    public Integer GetWheelFL(){return mWheelFL;}

    public Integer GetWheelFR(){return mWheelFR;}

    public Integer GetWheelRL(){return mWheelRL;}

    public Integer GetWheelRR(){return mWheelRR;}

    public Integer GetHaldexPressure(){return mHaldexPressure;}

    /**
     * Parsing happens only here, and data must be non-null because Initiate calls startsWith on
     * it.
     */
    public  ControllerData(String data){
        Initiate(data);
    }

    /**
     * Convert a serial string to the custom class
     * @param data
     */
    private void Initiate(String data){
        // Lines not tagged "#1" leave every field at 0 instead of throwing.
        if(!data.startsWith("#1")){
            return;
        }

        // The "+" is escaped because split takes a regular expression. Token 0 is the "#1" tag, so
        // data starts at index 1. Split drops trailing empty tokens, so a frame ending in "+"
        // counts fewer tokens.
        String[] s = data.split("\\+");

        // The token count picks the layout, and each longer layout repeats the shorter one's
        // positions. Example: "#1+~1+~0+~40+~2+~10+~900+~2+~50+~0+~0+~300" gives 12 tokens, so
        // mControllerMode becomes 2 and mBoostPressure 300, while mParkingBrake stays 0. A count
        // such as 14 sets nothing.
        if(s.length == 12) {
            // "~" is stripped before parsing. A token that is still not a decimal integer makes
            // parseInt throw NumberFormatException out of the constructor.
            this.mHalderStatus = Integer.parseInt(s[1].replace("~", ""));
            this.mControllerSet = Integer.parseInt(s[2].replace("~", ""));
            this.mHaldexTemp = Integer.parseInt(s[3].replace("~", ""));
            this.mHaldexType = Integer.parseInt(s[4].replace("~", ""));
            this.mThrottlePos = Integer.parseInt(s[5].replace("~", ""));
            this.mEngineRPM = Integer.parseInt(s[6].replace("~", ""));
            this.mControllerMode = Integer.parseInt(s[7].replace("~", ""));
            this.mCarSpeed = Integer.parseInt(s[8].replace("~", ""));
            this.mCarBrake = Integer.parseInt(s[9].replace("~", ""));
            this.mErrorCode = Integer.parseInt(s[10].replace("~", ""));
            this. mBoostPressure = Integer.parseInt(s[11].replace("~",""));
        } else if(s.length == 13) {
            this.mHalderStatus = Integer.parseInt(s[1].replace("~", ""));
            this.mControllerSet = Integer.parseInt(s[2].replace("~", ""));
            this.mHaldexTemp = Integer.parseInt(s[3].replace("~", ""));
            this.mHaldexType = Integer.parseInt(s[4].replace("~", ""));
            this.mThrottlePos = Integer.parseInt(s[5].replace("~", ""));
            this.mEngineRPM = Integer.parseInt(s[6].replace("~", ""));
            this.mControllerMode = Integer.parseInt(s[7].replace("~", ""));
            this.mCarSpeed = Integer.parseInt(s[8].replace("~", ""));
            this.mCarBrake = Integer.parseInt(s[9].replace("~", ""));
            this.mErrorCode = Integer.parseInt(s[10].replace("~", ""));
            this. mBoostPressure = Integer.parseInt(s[11].replace("~",""));
            this.mParkingBrake = Integer.parseInt(s[12].replace("~", ""));
        } else if(s.length == 24) {
            this.mHalderStatus = Integer.parseInt(s[1].replace("~", ""));
            this.mControllerSet = Integer.parseInt(s[2].replace("~", ""));
            this.mHaldexTemp = Integer.parseInt(s[3].replace("~", ""));
            this.mHaldexType = Integer.parseInt(s[4].replace("~", ""));
            this.mThrottlePos = Integer.parseInt(s[5].replace("~", ""));
            this.mEngineRPM = Integer.parseInt(s[6].replace("~", ""));
            this.mControllerMode = Integer.parseInt(s[7].replace("~", ""));
            this.mCarSpeed = Integer.parseInt(s[8].replace("~", ""));
            this.mCarBrake = Integer.parseInt(s[9].replace("~", ""));
            this.mErrorCode = Integer.parseInt(s[10].replace("~", ""));
            this. mBoostPressure = Integer.parseInt(s[11].replace("~",""));
            this.mParkingBrake = Integer.parseInt(s[12].replace("~", ""));
            this.mSteeringAngle = Integer.parseInt(s[13].replace("~", ""));
            this.mEngineTemp = Integer.parseInt(s[14].replace("~", ""));
            this.mDSGGear = Integer.parseInt(s[15].replace("~", ""));
            this.mHaldexDetected = Integer.parseInt(s[16].replace("~", ""));
            this.mBrakePressure = Integer.parseInt(s[17].replace("~", ""));
            this.mReverse = Integer.parseInt(s[18].replace("~", ""));
            this.mWheelFL = Integer.parseInt(s[19].replace("~", ""));
            this.mWheelFR = Integer.parseInt(s[20].replace("~", ""));
            this.mWheelRL = Integer.parseInt(s[21].replace("~", ""));
            this.mWheelRR = Integer.parseInt(s[22].replace("~", ""));
            this.mHaldexPressure = Integer.parseInt(s[23].replace("~", ""));
        }
    }
}
