/*
 * An Android screen that shows and edits which vehicle inputs a controller reads from CAN, talking
 * to it over Bluetooth. Incoming messages are parsed in GetBluetoothData into one
 * ControllerSetting: it is created on the first message and updated in place afterwards.
 * ProcessBluetoothData then uses that object to set the toggles, the protocol spinner and the live
 * sensor readouts. Toggle and spinner listeners send "~set=...#" commands, but do nothing until a
 * setting has arrived. Each later message also calls requestSettings, which asks for every setting
 * still missing from a background thread, spacing the requests 50 ms apart.
 */
package solsavik.haldexcontroller;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import solsavik.library.CANProtocolAdapter;
import solsavik.library.CANProtocolValue;
import solsavik.library.ControllerSetting;

public class ControllerSettingsInputSettings extends ParentActivity {

	/**
	 * Latest parsed controller settings, null until the first message. Every listener returns
	 * early while it is null, so switches changed before data arrives are never sent.
	 */
	private ControllerSetting mSetting;

	TextView sensorView_Throttle;
    TextView sensorView_Speed;
    TextView sensorView_Brake;
    TextView sensorView_Boost;
    TextView sensorView_Parkingbrake;
	ToggleButton ToggleButton_ThrottleCAN;
	ToggleButton ToggleButton_SpeedCAN;
	ToggleButton ToggleButton_BrakeCAN;
	ToggleButton ToggleButton_BoostCAN;
	ToggleButton ToggleButton_ParkingBrakeCAN;
	ToggleButton ToggleButton_CANSpeedOutput;
	Spinner SpinnerCANProtocol;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
    	// The screen's layout goes into the parent's content_frame, so this must run before the
    	// findViewById calls below or they would find nothing.
    	getLayoutInflater().inflate(R.layout.layout_settingsinputs, findViewById(R.id.content_frame));
    	
    	actionBarDrawerToggle.setDrawerIndicatorEnabled(false);

    	sensorView_Throttle = findViewById(R.id.sensorView_Throttle);
    	sensorView_Speed = findViewById(R.id.sensorView_Speed);
    	sensorView_Brake = findViewById(R.id.sensorView_Brake);
    	sensorView_Boost = findViewById(R.id.sensorView_Boost);
    	sensorView_Parkingbrake = findViewById(R.id.sensorView_Parkingbrake);

        ToggleButton_ThrottleCAN = findViewById(R.id.ToggleButton_ThrottleCAN);
        // Each of the five input toggles maps checked to "1" and unchecked to "0". It sends the
        // command built by ControllerSetting and stores the same string in mSetting. Calling
        // setChecked with a changed state also runs this listener, so when ProcessBluetoothData
        // flips a toggle to the controller's value, that value is sent back.
        ToggleButton_ThrottleCAN.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				String checkedString;
				
				if(mSetting == null) return;
				
				if(isChecked) {
					
					checkedString = "1";
					SendBluetoothData(ControllerSetting.SendThrottleCAN(checkedString));
					mSetting.SetThrottleCAN(checkedString);
				} else {
					
					checkedString = "0";
					SendBluetoothData(ControllerSetting.SendThrottleCAN(checkedString));
					mSetting.SetThrottleCAN(checkedString);
				}
			}
		});
		
        ToggleButton_SpeedCAN = findViewById(R.id.ToggleButton_SpeedCAN);
        ToggleButton_SpeedCAN.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				String checkedString;
				
				if(mSetting == null) return;
				
				if(isChecked) {
					
					checkedString = "1";
					SendBluetoothData(ControllerSetting.SendSpeedCAN(checkedString));
					mSetting.SetSpeedCAN(checkedString);
				} else {
					
					checkedString = "0";
					SendBluetoothData(ControllerSetting.SendSpeedCAN(checkedString));
					mSetting.SetSpeedCAN(checkedString);
				}
			}
		});
		
        ToggleButton_BrakeCAN = findViewById(R.id.ToggleButton_BrakeCAN);
        ToggleButton_BrakeCAN.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				String checkedString;
				
				if(mSetting == null) return;
				
				if(isChecked) {
					
					checkedString = "1";
					SendBluetoothData(ControllerSetting.SendBrakeCAN(checkedString));
					mSetting.SetBrakeCAN(checkedString);
				} else {
					
					checkedString = "0";
					SendBluetoothData(ControllerSetting.SendBrakeCAN(checkedString));
					mSetting.SetBrakeCAN(checkedString);
				}
			}
		});
		
        ToggleButton_BoostCAN = findViewById(R.id.ToggleButton_BoostCAN);
        ToggleButton_BoostCAN.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				String checkedString;
				
				if(mSetting == null) return;
				
				if(isChecked) {
					
					checkedString = "1";
					SendBluetoothData(ControllerSetting.SendBoostCAN(checkedString));
					mSetting.SetBoostCAN(checkedString);
				} else {
					
					checkedString = "0";
					SendBluetoothData(ControllerSetting.SendBoostCAN(checkedString));
					mSetting.SetBoostCAN(checkedString);
				}
			}
		});

        ToggleButton_ParkingBrakeCAN = findViewById(R.id.ToggleButton_ParkingBrakeCAN);
        ToggleButton_ParkingBrakeCAN.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				String checkedString;
				
				if(mSetting == null) return;
				
				if(isChecked) {
					
					checkedString = "1";
					SendBluetoothData(ControllerSetting.SendParkingBrakeCAN(checkedString));
					mSetting.SetParkingBrakeCAN(checkedString);
				} else {
					
					checkedString = "0";
					SendBluetoothData(ControllerSetting.SendParkingBrakeCAN(checkedString));
					mSetting.SetParkingBrakeCAN(checkedString);
				}
			}
		});
		
        ToggleButton_CANSpeedOutput = findViewById(R.id.ToggleButton_CANSpeedOutput);
        ToggleButton_CANSpeedOutput.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				String sendBTString = "~set=canspeedout=";
				int checkedValue;
				
				if(mSetting == null) return;
				// Sends only after ProcessBluetoothData has applied the controller's value and set
				// the counter to 0xFF. That method sets the counter after setChecked, so its own
				// update is not echoed. A user check sends "~set=canspeedout=1#".
				if(mSetting.reqCANSpeedOutput != 0xFF) return;
				
				if(isChecked) {
					
					checkedValue = 1;
					SendBluetoothData(sendBTString + checkedValue + "#");
					mSetting.SetCANSpeedOutput(Integer.toString(checkedValue));
				} else {
					
					checkedValue = 0;
					SendBluetoothData(sendBTString + checkedValue + "#");
					mSetting.SetCANSpeedOutput(Integer.toString(checkedValue));
				}
			}
		});

		//CAN Protocol Spinner
		SpinnerCANProtocol = findViewById(R.id.spinner_CANProtocol);
		final CANProtocolAdapter SpinnerCANProtocolAdapter = new CANProtocolAdapter(this, android.R.layout.simple_spinner_item, CANProtocolValue.values());
		SpinnerCANProtocol.setAdapter(SpinnerCANProtocolAdapter);
		SpinnerCANProtocol.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				
				// Selections are ignored until the controller has reported a protocol.
				// ProcessBluetoothData changes the selection with this listener detached, so only
				// the user's picks send. Unlike the toggles, this does not update mSetting
				// locally.
				if(mSetting == null || mSetting.GetCANProtocol() == null) return; //Wait until we have the value from the controller

				CANProtocolValue canProtocol = SpinnerCANProtocolAdapter.getItem(position);
				
				// For example, a protocol whose GetValue is 2 sends "~set=canprotocol=2#".
				String sendBTString = "~set=canprotocol=" + canProtocol.GetValue() + "#";
				SendBluetoothData(sendBTString);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

        Button diagBtn = findViewById(R.id.button_InputDiagnostics);
        diagBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
					Intent myIntent = new Intent(getApplicationContext(), ControllerSettingsInputDiagnostics.class);
					Bundle extras = new Bundle();
					// The diagnostics screen is started with a "speed" extra of 0.
					extras.putInt("speed", 0x00);
					myIntent.putExtras(extras);
					startActivity(myIntent);
				}
			});
	}

	@Override
	public void ProcessBluetoothData(Object btData) {
		
		// Anything other than a ControllerSetting is ignored. The cast object becomes mSetting,
		// although GetBluetoothData returns mSetting itself once it exists.
		if(!(btData instanceof ControllerSetting)) return;
		ControllerSetting setting = (ControllerSetting)btData;
		mSetting = setting;
		
		// For each CAN input flag, "1" checks the toggle and any other non-null string unchecks
		// it. A null value leaves the toggle unchanged until the controller answers.
		if(setting.GetThrottleCAN() != null) {
			
			if(setting.GetThrottleCAN().equals("1")) {
				
				ToggleButton_ThrottleCAN.setChecked(true);
			} else {
				
				ToggleButton_ThrottleCAN.setChecked(false);
			}
		}
		
		if(setting.GetSpeedCAN() != null) {
			
			if(setting.GetSpeedCAN().equals("1")) {
				
				ToggleButton_SpeedCAN.setChecked(true);
			} else {
				
				ToggleButton_SpeedCAN.setChecked(false);
			}
		}
		
		if(setting.GetBrakeCAN() != null) {
			
			if(setting.GetBrakeCAN().equals("1")) {
				
				ToggleButton_BrakeCAN.setChecked(true);
			} else {
				
				ToggleButton_BrakeCAN.setChecked(false);
			}
		}
		
		if(setting.GetBoostCAN() != null) {
			
			if(setting.GetBoostCAN().equals("1")) {
				
				ToggleButton_BoostCAN.setChecked(true);
			} else {
				
				ToggleButton_BoostCAN.setChecked(false);
			}
		}

		if(setting.GetParkingBrakeCAN() != null) {

			if(setting.GetParkingBrakeCAN().equals("1")) {

				ToggleButton_ParkingBrakeCAN.setChecked(true);
			} else {

				ToggleButton_ParkingBrakeCAN.setChecked(false);
			}
		}
		
		// The protocol is applied only once. Setting reqCANProtocol to 0xFF blocks reapplying it
		// and also stops the "<= 5" request check. The spinner position is the ordinal of the enum
		// entry whose value, as a string, equals the reported one. This matches because the
		// adapter was built from values() in the same order. With no match, the selection stays
		// unchanged.
		if(setting.GetCANProtocol() != null && setting.reqCANProtocol != 0xFF) {

			setting.reqCANProtocol = 0xFF; //Stop further requests
	        for(CANProtocolValue value : CANProtocolValue.values()) {
	        	
	        	if(setting.GetCANProtocol().equals(Integer.toString(value.GetValue()))) {
	        		
	    			setSpinnerSelectionWithoutCallingListener(SpinnerCANProtocol, value.ordinal());
	        	}
	        }
		}
		
		// The speed output value is applied once, in the same way. The counter is set after
		// setChecked so the toggle's listener still sees the old value and stays quiet.
		if(setting.GetCANSpeedOutput() != null && setting.reqCANSpeedOutput != 0xFF) {
			
			if(setting.GetCANSpeedOutput().equals("1")) {
				
				ToggleButton_CANSpeedOutput.setChecked(true);
			} else {
				
				ToggleButton_CANSpeedOutput.setChecked(false);
			}
			setting.reqCANSpeedOutput = 0xFF; //Stop further requests
		}
		
		// Live readings are shown with units; a throttle position of 42 shows as "42 %".
		if(setting.GetData() != null) {

    		sensorView_Throttle.setText(setting.GetData().GetThrottlePos() + " %");
    		sensorView_Speed.setText(setting.GetData().GetCarSpeed() + " km/h");
    		sensorView_Brake.setText(setting.GetData().GetCarBrake().toString());
            sensorView_Boost.setText(setting.GetData().GetBoostPressure() + " mBar");
			sensorView_Parkingbrake.setText(setting.GetData().GetParkingBrake() + "");
		}
	}
	
	@Override
	public Object GetBluetoothData(String msg) {
		
		// A message starting with "#3" and holding exactly one "+" shows a toast of the text after
		// it, with "~" removed. For example, "#3+Saved~" shows "Saved". The message is still
		// parsed as a setting below.
		if(msg.startsWith("#3")) {
			String[] parsed = msg.split("\\+");
			if(parsed.length == 2) {
				Toast.makeText(getBaseContext(), parsed[1].replace("~", ""), Toast.LENGTH_SHORT).show();
			}
		}
		ControllerSetting result;
		// The first message only creates the setting. Later ones update it in place and start a
		// request round.
		if(mSetting != null) {
			requestSettings();
			result = mSetting;
			result.Update(msg);
		} else {
			
			result = new ControllerSetting(msg);
		}
		
		return result;
	}

	private void requestSettings() {
		
		// The flag stops a second thread from starting while one is still sending; the thread
		// clears it at the end of its run.
		if(!mSetting.GetIsRequested()) {
		
			
			mSetting.SetIsRequested(true);
			
			new Thread()
	        {
	            @Override
	            public void run()
	            {
	    			// The protocol and speed output requests are capped: each round adds one to
	    			// the counter, and asking stops once it passes 5 or once the value has been
	    			// applied (0xFF). The other settings are asked for again in every round until
	    			// they arrive.
	    			if(mSetting.GetCANProtocol() == null && mSetting.reqCANProtocol <= 5) { //Limit number of requests
	    				
	    				SendBluetoothData("~get=settings=canprotocol#");
	    				mSetting.reqCANProtocol++;
	    				timeout();
	    			}
	    			if(mSetting.GetThrottleCAN() == null) {
	    				
	    				SendBluetoothData("~get=settings=throttlecan#");
	    				timeout();
	    			}
	    			if(mSetting.GetSpeedCAN() == null) {
	    				
	    				SendBluetoothData("~get=settings=speedcan#");
	    				timeout();
	    			}
	    			if(mSetting.GetBrakeCAN() == null) {
	    				
	    				SendBluetoothData("~get=settings=brakecan#");
	    				timeout();
	    			}
	    			if(mSetting.GetBoostCAN() == null) {
	    				
	    			    SendBluetoothData("~get=settings=boostcan#");
	    			    timeout();
	    			}
	    			if(mSetting.GetCANSpeedOutput() == null && mSetting.reqCANSpeedOutput <= 5) { //Limit number of requests
	    				
	    				SendBluetoothData("~get=settings=canspeedout#");
	    				mSetting.reqCANSpeedOutput++;
	    				timeout();
	    			}
	    			if(mSetting.GetParkingBrakeCAN() == null) {

						// The parking brake request string comes from ControllerSetting rather
						// than being written here.
						SendBluetoothData(ControllerSetting.LoadParkingBrakeCAN());
						timeout();
					}
	    			mSetting.SetIsRequested(false);
	            }
	            
	            private void timeout() {
	            	try {
	    				// If all seven settings are missing, one round takes about 350 ms.
	    				Thread.sleep(50); //Pause between requests
	    			} catch (InterruptedException e) {
	    				// An interruption is only logged, and the round carries on with the next
	    				// request.
	    				Log.i("error", "thread"); 					
	    			}
	            }
	        }.start();
		}
	}


	/**
	 * Changes the selection without running the user-selection logic. The listener is removed, the
	 * selection is set in a posted runnable, and the listener is restored only in a second posted
	 * runnable, after the selection has been handled.
	 */
	private void setSpinnerSelectionWithoutCallingListener(final Spinner spinner, final int selection) {
	    final AdapterView.OnItemSelectedListener l = spinner.getOnItemSelectedListener();

	    spinner.setOnItemSelectedListener(null);

	    spinner.post(new Runnable() {
	        @Override
	        public void run() {
	        	// A selection of 0xFF is shown as position 8; callers here pass enum ordinals.
	        	if(selection == 0xFF) {
	        		spinner.setSelection(8);
	        	}
	        	else {
	        		spinner.setSelection(selection);
	        	} 
	            spinner.post(new Runnable() {
	                @Override
	                public void run() {
	                    spinner.setOnItemSelectedListener(l);
	                }
	            });

	        }
	    });
	}
}
