/*
 * Live sensor screen for the Haldex controller that fills text views with readings taken from a
 * ControllerSetting's data, plus Haldex pressure from ControllerInformation. GetBluetoothData
 * turns each raw message into a new ControllerSetting or updates the one kept in mSetting, and
 * ProcessBluetoothData stores that object and refreshes the views. Once mSetting exists, each
 * message may start requestSettings, whose background thread asks the controller for any
 * CAN-related settings still null. setSpinnerSelectionWithoutCallingListener changes a spinner's
 * position without letting its selection listener react.
 */
package solsavik.haldexcontroller;

import android.os.Bundle;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import solsavik.library.ControllerInformation;
import solsavik.library.ControllerSetting;
import solsavik.library.HaldexTypeValue;

/**
 * Live sensor display. "~set=rec=1#" is sent in onCreate and onRestart, and "~set=rec=0#" is sent
 * on every onStop.
 */
public class ControllerSettingsInputDiagnostics extends ParentActivity {
	//get a reference to the controller settings on the haldex control unit,
	//we can use this to get the real settings on the controlbox.
	private ControllerSetting mSetting;

	Spinner SpinnerCANProtocol;
	ToggleButton ToggleButton_BoostCAN;
	ToggleButton ToggleButton_BrakeCAN;
	ToggleButton ToggleButton_CANSpeedOutput;
	ToggleButton ToggleButton_ParkingBrakeCAN;
	ToggleButton ToggleButton_SpeedCAN;
	ToggleButton ToggleButton_ThrottleCAN;

	/**
	 * Each sensor view shows one field of the ControllerSetting data and is overwritten on every
	 * message that carries data.
	 */
	TextView sensorView_Throttle;
    TextView sensorView_Speed;
    TextView sensorView_Brake;
    TextView sensorView_Boost;
    TextView sensorView_ParkingBrake;
    TextView sensorView_Reverse;
    TextView sensorView_SteeringAngle;
    TextView sensorView_SpeedFL;
    TextView sensorView_SpeedFR;
    TextView sensorView_SpeedRL;
    TextView sensorView_SpeedRR;
    
    TextView sensorView_RPM;
    TextView sensorView_HaldexTemp;
    TextView sensorView_HaldexState;
    TextView sensorView_EngineTemp;
    TextView sensorView_EngineOil;
    TextView sensorView_BrakePressure;
    TextView sensorView_HaldexPressure;
    TextView sensorView_DSGGear;
   
    TextView TextView_HaldexType_Discription;
    
    
    @Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	    // The screen layout is placed inside the parent activity's content_frame rather than set
	    // as the whole content view.
	    getLayoutInflater().inflate(R.layout.layout_inputtest, findViewById(R.id.content_frame));
	    

	    
	    actionBarDrawerToggle.setDrawerIndicatorEnabled(false);

		//tell control box we want to receive all sort off sensor data now.
		SendBluetoothData("~set=rec=1#");

        sensorView_Throttle = findViewById(R.id.sensorView_Throttle);
        sensorView_Speed = findViewById(R.id.sensorView_Speed);
        sensorView_Brake = findViewById(R.id.sensorView_Brake);
        sensorView_Boost = findViewById(R.id.sensorView_Boost);
        sensorView_ParkingBrake = findViewById(R.id.sensorView_ParkingBrake);
        sensorView_Reverse = findViewById(R.id.sensorView_Reverse);
        sensorView_SteeringAngle = findViewById(R.id.sensorView_SteeringAngle);
        sensorView_SpeedFL = findViewById(R.id.sensorView_SpeedFL);
        sensorView_SpeedFR = findViewById(R.id.sensorView_SpeedFR);
        sensorView_SpeedRL = findViewById(R.id.sensorView_SpeedRL);
        sensorView_SpeedRR = findViewById(R.id.sensorView_SpeedRR);
        
        TextView_HaldexType_Discription = findViewById(R.id.TextView_HaldexType_Discription);
        
        sensorView_RPM = findViewById(R.id.sensorView_RPM);
        sensorView_HaldexTemp = findViewById(R.id.sensorView_HaldexTemp);
        sensorView_HaldexState = findViewById(R.id.sensorView_HaldexState);
        sensorView_EngineTemp = findViewById(R.id.sensorView_EngineTemp);
        sensorView_EngineOil = findViewById(R.id.sensorView_EngineOil);
        sensorView_BrakePressure = findViewById(R.id.sensorView_BrakePressure);
        sensorView_HaldexPressure = findViewById(R.id.sensorView_HaldexPressure);
        sensorView_DSGGear = findViewById(R.id.sensorView_DSGGear);
        
	}
	
	@Override protected void onStop() {
		super.onStop();
		
		//tell controllbox we are done receiving realtime sensor data.
		SendBluetoothData("~set=rec=0#");
	}

	@Override protected void onRestart() {
		super.onRestart();

		//back on screen, receive the realtime sensor data again.
		SendBluetoothData("~set=rec=1#");
	}
	
	
	/**
	 * A single call can update the views from either a ControllerSetting or a
	 * ControllerInformation, depending on the object's type.
	 */
	@Override public void ProcessBluetoothData(Object ControllerObject){
		if (ControllerObject instanceof ControllerSetting){
			mSetting = (ControllerSetting)ControllerObject; 
			
			// All sensor views are skipped until the setting carries a data block.
			if (mSetting.GetData() != null) {    			
    			sensorView_Throttle.setText("" + mSetting.GetData().GetThrottlePos());
    			sensorView_Speed.setText("" + mSetting.GetData().GetCarSpeed());
    			sensorView_Brake.setText(mSetting.GetData().GetCarBrake().toString());
    			sensorView_Boost.setText("" + mSetting.GetData().GetBoostPressure());
    			sensorView_ParkingBrake.setText("" + mSetting.GetData().GetParkingBrake());
    			sensorView_Reverse.setText("" + mSetting.GetData().GetReverse());
    			sensorView_SteeringAngle.setText((mSetting.GetData()).GetSteeringAngle().toString());
    			sensorView_SpeedFL.setText(mSetting.GetData().GetWheelFL().toString());
    			sensorView_SpeedFR.setText(mSetting.GetData().GetWheelFR().toString());
    			sensorView_SpeedRL.setText(mSetting.GetData().GetWheelRL().toString());
    			sensorView_SpeedRR.setText(mSetting.GetData().GetWheelRR().toString());
    			
    			sensorView_RPM.setText(mSetting.GetData().GetEngineRPM().toString());
    			sensorView_HaldexTemp.setText(mSetting.GetData().GetHaldexTemp().toString());
    			sensorView_HaldexState.setText(mSetting.GetData().GetHaldexStatus().toString());
    			sensorView_EngineTemp.setText(mSetting.GetData().GetEngineTemp().toString());
    			sensorView_BrakePressure.setText(mSetting.GetData().GetBrakePressure().toString());
    			// The raw pressure is scaled by 0.2 and shown with two decimals; for example, a
    			// raw 12 becomes "2.40".
    			sensorView_HaldexPressure.setText(String.format("%.2f",(0.2 * mSetting.GetData().GetHaldexPressure().intValue())));
    			sensorView_DSGGear.setText(mSetting.GetData().GetDSGGear().toString());
    				
    			
    			
    			// The description of the type whose value equals the detected number is shown; if
    			// none matches, the previous text stays, and if several match, the last one wins.
    			for (HaldexTypeValue value : HaldexTypeValue.values()){
    				if (value.GetValue() == mSetting.GetData().GetHaldexDetected().intValue()){
    					TextView_HaldexType_Discription.setText(value.GetDescription());
    				}
    			}
    		}
		}
		
		//update Haldex pressure from the controller information
		if (ControllerObject instanceof ControllerInformation) {
			ControllerInformation controllerinfo = (ControllerInformation) ControllerObject;
			// This pressure is shown as received, without the 0.2 scaling used above.
			sensorView_HaldexPressure.setText("" + controllerinfo.GetHaldexPressure());
		}
	}
	
	/**
	 * Runs for each raw message, and the returned object is what ProcessBluetoothData later
	 * receives.
	 */
	@Override public Object GetBluetoothData(String dataIn) {
		//if we get an error code (#3), display it to the user.
		if (dataIn.startsWith("#3")) {
			// Only a message with exactly one "+" is shown; for example, "#3+bad value~" shows
			// "bad value".
			String[] splitStr = dataIn.split("\\+");
			if (splitStr.length == 2) {
				Toast.makeText(getBaseContext(), splitStr[1].replace("~", ""), Toast.LENGTH_SHORT).show();
			}
		}
		
		//request any controller settings we haven't received yet.
		if (mSetting != null) {
			// mSetting stays null until ProcessBluetoothData stores one, so until then each
			// message builds a fresh ControllerSetting.
			this.requestSettings();
			//return a ControllerSettings object to the parent activity, so that there it can refresh the views if necesary.
			mSetting.Update(dataIn);
			return mSetting;
		}
		//no settings yet: create a new ControllerSettings object from this data.
		return new ControllerSetting(dataIn);
	}
	
	/**
	 * The IsRequested flag stops a second request thread from starting while one is still running.
	 */
	private void requestSettings() {
		if (mSetting.GetIsRequested() == false) {
			mSetting.SetIsRequested(true);
			
			// Each missing setting gets one request and a 50 ms pause, so a round with all six
			// missing takes about 300 ms.
			Thread thread_Request = new Thread() {
				@Override
				public void run() {
					// The CAN protocol request is counted, and once reqCANProtocol exceeds 5 it is
					// no longer sent even if the value is still null.
					if(mSetting.GetCANProtocol() == null && mSetting.reqCANProtocol <= 5) {
						SendBluetoothData("~get=settings=canprotocol#");
						mSetting.reqCANProtocol++;
						timeout();
					}
					if (mSetting.GetThrottleCAN() == null) {
						SendBluetoothData("~get=settings=throttlecan#");
						timeout();
					}
					if (mSetting.GetSpeedCAN() == null) {
						SendBluetoothData("~get=settings=speedcan#");
						timeout();
					}
					if (mSetting.GetBrakeCAN() == null) {
						SendBluetoothData("~get=settings=brakecan#");
						timeout();
					}
					if (mSetting.GetBoostCAN() == null) {
						SendBluetoothData("~get=settings=boostcan#");
						timeout();
					}
					if (mSetting.GetParkingBrakeCAN() == null) {
						// This request string comes from ControllerSetting instead of being
						// written inline like the others.
						SendBluetoothData(ControllerSetting.LoadParkingBrakeCAN());
						timeout();
					}

					// Clearing the flag lets the next incoming message start another round for any
					// values that are still null.
					mSetting.SetIsRequested(false);
				}
				// An interruption only cuts the pause short and is logged; the remaining requests
				// still go out.
				private void timeout() {
					try {
						sleep(50);
					} catch (InterruptedException e) {
						Log.i("error", "thread");
					}
				}
			};
			thread_Request.start();
		}
	}
	
	
	/**
	 * The listener is removed before the selection changes and put back afterwards, so setting the
	 * position by code does not trigger it.
	 */
	private void setSpinnerSelectionWithoutCallingListener(final Spinner spinner, final int selection) {
	    final AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
	    spinner.setOnItemSelectedListener(null);

	    spinner.post(new Runnable() {
	        @Override
	        public void run() {
	        	// A selection of 255 moves the spinner to position 8; any other value is used as
	        	// the position directly.
	        	if (selection == 255) {
	        		spinner.setSelection(8);
	        	} else {
	        		spinner.setSelection(selection);
	        	}
	            //restore the listener after the selection has been applied
	            spinner.post(new Runnable() {
	            	// The listener is put back in a second posted runnable, so it is restored only
	            	// after the setSelection call has run.
	            	@Override
		        	public void run() {
	            		spinner.setOnItemSelectedListener(listener);
		            } });
	        }
	    });
	}
}
