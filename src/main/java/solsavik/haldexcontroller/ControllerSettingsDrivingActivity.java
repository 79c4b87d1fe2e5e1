/*
 * Driving settings screen for the Haldex controller, where two toggles and two numeric fields
 * mirror the parking and reverse disable settings held in a ControllerSetting. Incoming text goes
 * through GetBluetoothData, which creates or updates that object. ProcessBluetoothData then stores
 * it in mSetting and copies its values into the views. While any of the four settings is still
 * null, requestSettings runs a background thread that asks the controller for each missing one.
 * User changes are sent at once and written into mSetting, but every handler does nothing until
 * mSetting has been set.
 */
package solsavik.haldexcontroller;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import solsavik.library.ControllerSetting;

public class ControllerSettingsDrivingActivity extends ParentActivity {
	//get a reference to the controller settings on the haldex control unit,
	//we can use this to get the real settings on the controlbox.
	private ControllerSetting mSetting;
	
	ToggleButton ToggleButton_DisableOnParking;
	ToggleButton ToggleButton_DisableOnReverse;
	
	/**
	 * The controller's values fill these fields only once, in ProcessBluetoothData, so later
	 * updates do not overwrite what the user is typing.
	 */
	EditText editText_DisableOnParkingSpeedValue;
	EditText editText_DisableOnParkingAngleValue;
			

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	    // The screen layout is placed inside the parent activity's content_frame rather than set
	    // as the whole content view.
	    getLayoutInflater().inflate(R.layout.layout_settingsdriving, findViewById(R.id.content_frame));
	    	    
	    actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
		
		editText_DisableOnParkingSpeedValue = findViewById(R.id.editText_DisableOnParkingSpeedValue);
		editText_DisableOnParkingAngleValue = findViewById(R.id.editText_DisableOnParkingAngleValue);
		
		ToggleButton_DisableOnParking = findViewById(R.id.ToggleButton_DisableOnParking);
		ToggleButton_DisableOnParking.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	//ignore until the controller settings have been received.
	        	if (mSetting == null) {return;}
	        	
	            // The command is sent first, then the local copy is changed to match, so later
	            // refreshes of the views keep the new state.
	            if (isChecked) {	
	            	SendBluetoothData(ControllerSetting.SendDisableOnParking("1"));
	            	mSetting.SetDisableOnParking("1");
	            } else {
	            	SendBluetoothData(ControllerSetting.SendDisableOnParking("0"));
	            	mSetting.SetDisableOnParking("0");
	            }
	        }
	    });
		
		ToggleButton_DisableOnReverse = findViewById(R.id.ToggleButton_DisableOnReverse);
		ToggleButton_DisableOnReverse.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				//ignore until the controller settings have been received.
				if (mSetting == null) {return;}

				if (isChecked) {	
					SendBluetoothData(ControllerSetting.SendDisableOnReverse("1"));
					mSetting.SetDisableOnReverse("1");
				} else {
					SendBluetoothData(ControllerSetting.SendDisableOnReverse("0"));
					mSetting.SetDisableOnReverse("0");
				}
			}
		});
		
		Button Button_DisableOnParkingSpeedValue = findViewById(R.id.Button_DisableOnParkingSpeedValue);
		Button_DisableOnParkingSpeedValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            //ignore until the controller settings have been received.
	        	if (mSetting == null) {return;}

	            // The field text is sent as typed inside the set frame; for example, 15 becomes
	            // ~set=DisableOnParkingSpeedValue=15#.
	            SendBluetoothData("~set=DisableOnParkingSpeedValue=" + editText_DisableOnParkingSpeedValue.getText() + "#");
				// Clearing the local value makes the next requestSettings round ask the controller
				// for it again.
				mSetting.SetDisableOnParkingSpeedValue(null);
			}
		});

		Button Button_DisableOnParkingAngleValue = findViewById(R.id.Button_DisableOnParkingAngleValue);
		Button_DisableOnParkingAngleValue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            //ignore until the controller settings have been received.
	        	if (mSetting == null) {return;}

	            SendBluetoothData("~set=DisableOnParkingAngleValue=" + editText_DisableOnParkingAngleValue.getText() + "#");
				mSetting.SetDisableOnParkingAngleValue(null);
			}
		});

	}

	/**
	 * Only ControllerSetting objects are handled here; any other object is ignored.
	 */
	@Override public void ProcessBluetoothData(Object ControllerObject){
		if (ControllerObject instanceof ControllerSetting){
			mSetting = (ControllerSetting)ControllerObject;
			
			// A value of "1" checks the toggle and any other string unchecks it, while null leaves
			// the toggle as it is.
			if (mSetting.GetDisableOnParking() != null) {
				if (mSetting.GetDisableOnParking().equals("1")) {
					ToggleButton_DisableOnParking.setChecked(true);	
				} else {
					ToggleButton_DisableOnParking.setChecked(false);
				}
			}
			
			if (mSetting.GetDisableOnReverse() != null) {
				if (mSetting.GetDisableOnReverse().equals("1")) {
					ToggleButton_DisableOnReverse.setChecked(true);	
				} else {
					ToggleButton_DisableOnReverse.setChecked(false);
				}
			}
			
			// The Req flag flips to true on first fill, so each field is written from the
			// controller at most once while that flag stays true.
			if (mSetting.GetDisableOnParkingSpeedValue() != null) {
				if (mSetting.ReqDisableOnParkingSpeedValue == false) {
					mSetting.ReqDisableOnParkingSpeedValue = true;
					editText_DisableOnParkingSpeedValue.setText(mSetting.GetDisableOnParkingSpeedValue(), TextView.BufferType.EDITABLE);
				}
			}

			if (mSetting.GetDisableOnParkingAngleValue() != null) {
				if (mSetting.ReqDisableOnParkingAngleValue == false) {
					mSetting.ReqDisableOnParkingAngleValue = true;
					editText_DisableOnParkingAngleValue.setText(mSetting.GetDisableOnParkingAngleValue(), TextView.BufferType.EDITABLE);
				}
			}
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
			
			// Each missing setting gets one request followed by a 50 ms pause, so a round with
			// four missing settings takes about 200 ms.
			Thread thread_Request = new Thread() {
				@Override
				public void run() {
					if(mSetting.GetDisableOnParking() == null) {
						SendBluetoothData("~get=settings=DisableOnParking#");
						timeout();
					}
					if (mSetting.GetDisableOnParkingSpeedValue() == null) {
						SendBluetoothData("~get=settings=DisableOnParkingSpeedValue#");
						timeout();
					}
					if (mSetting.GetDisableOnParkingAngleValue() == null) {
						SendBluetoothData("~get=settings=DisableOnParkingAngleValue#");
						timeout();
					}
					if (mSetting.GetDisableOnReverse() == null) {
						SendBluetoothData("~get=settings=DisableOnReverse#");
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
}
