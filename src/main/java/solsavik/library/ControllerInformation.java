/*
 * Holds integer readings taken from "#2+key+value" replies and builds the request strings that ask
 * for them. Update strips "~" from the value and stores it in the field for a recognised key.
 * Other keys, tags or token counts change nothing. The static Req methods use keys that Update
 * accepts, such as "o" for oil temperature.
 */
package solsavik.library;

public class ControllerInformation {

    public boolean ReqBrakeIgnore;

    private  int mOilTemperature;
    private  int mEngineTemerature;

    private  int mBrakePressure;
    private  int mSteeringAngle;

    /**
     * Holds 5 until a "brakeignore" reply arrives.
     */
    private  int mBrakeIgnore = 5;
    private  int mParkingBrake;

    private  int mHaldexPressure;

    public Integer GetOilTemperature(){return mOilTemperature;}
    public Integer GetEngineTemperature(){return mEngineTemerature;}

    public Integer GetBrakePressure(){return mBrakePressure;}

    public Integer GetSteeringAngle(){return mSteeringAngle;}

    public Integer GetBrakeIgnore(){return mBrakeIgnore;}

    public Integer GetHaldexPressure(){return mHaldexPressure;}

    public ControllerInformation(String data){

        mSteeringAngle = 0;
        mHaldexPressure = 0;
        mBrakePressure = 0;

        Update(data);
    }

    /**
     * Update the current data from the controller
     * @param data
     */
    public void Update(String data){
        // Public, so one instance can take in successive replies, and each reply changes at most
        // one field.
        if(!data.startsWith("#2")){
            return;
        }

        String[] s = data.split("\\+");

        // Values are parsed to int here, unlike in ControllerSetting, so a non-numeric value
        // throws NumberFormatException.
        if(s.length != 3){
            return;
        }

        if (s[1].equals("o")) {
            mOilTemperature = Integer.parseInt(s[2].replace("~",""));
        }

        if (s[1].equals("k")) {
            mEngineTemerature = Integer.parseInt(s[2].replace("~",""));
        }

        if (s[1].equals("brakeignore")) {
            mBrakeIgnore = Integer.parseInt(s[2].replace("~",""));
        }

        if (s[1].equals("rangle")) {
            mSteeringAngle = Integer.parseInt(s[2].replace("~",""));
        }
        if (s[1].equals("BrakePressure")) {
            mBrakePressure = Integer.parseInt(s[2].replace("~",""));
        }
        if (s[1].equals("hldx_press")) {
            mHaldexPressure = Integer.parseInt(s[2].replace("~",""));
        }
    }

    public static String ReqOilTemperature(){return "~G=I=o#";}
    public static String ReqEngineTemperature(){return "~G=I=k#";}
    public static String ReqBrakeIgnore() {return "~get=settings=brakeignore#";}
    public static String ReqBrakePressure(){return "~G=I=BrakePressure#";}
    public static String ReqSteeringAngle(){return "~G=I=rangle#";}
}
