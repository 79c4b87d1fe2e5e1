/*
 * Screen for the controller's zero-throttle settings: an on/off toggle, a spinner of SettingValue
 * items and a steering-angle field with set and read buttons. User actions go out at once as
 * "~set=..." or "~G=..." strings through SendBluetoothData. GetBluetoothData shows replies and
 * folds each incoming message into one ControllerSetting. ProcessBluetoothData stores that object
 * in mSetting, requests any value still null and copies loaded values into the widgets. Two Loaded
 * flags make the spinner and angle field fill only once, so later updates don't overwrite user
 * edits.
 */
package solsavik.haldexcontroller;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import solsavik.library.ControllerSetting;
import solsavik.library.SettingValue;

public class MapSettingsAdvancedActivity extends ParentActivity{
	ToggleButton ToggleButton_zerothrottleactivate;
	private ControllerSetting mSetting;
	Spinner spinner_haldexpower;
	EditText editText_SteeringAngleValue;
	
	/**
	 * Counts listener calls so that the first one, which the spinner makes for its initial
	 * selection, sends nothing.
	 */
	int check=0;										// fix for double call to onSelectedItem spinner..
	/**
	 * Each flag is set once its value has been put into its widget, so that widget is filled from
	 * mSetting only on first arrival.
	 */
	boolean ZeroThrottleOverwriteValueLoaded, ZeroThrottleSteeringAngleLoaded;
	
	@Override	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		getLayoutInflater().inflate(R.layout.layout_mapsettings, findViewById(R.id.content_frame));
		
		//Set the actionbardrawer to the correct state		
		actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
		
		ToggleButton_zerothrottleactivate = this.findViewById(R.id.ToggleButton_zerothrottleactivate);
		ToggleButton_zerothrottleactivate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		@Override
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        //returns early if setting is not created yet
		        if (mSetting == null)
		            return;
		        if (isChecked){
		        	// The toggle state goes to the controller and into the local setting, so a
		        	// later redraw from mSetting shows the same state.
		        	SendBluetoothData("~set=ZRTHR=1#");
		        	mSetting.SetZeroThrottleOverwrite("1");
		        }else{
		        	SendBluetoothData("~set=ZRTHR=0#");
		        	mSetting.SetZeroThrottleOverwrite("0");
		        }
		    }
		});
		spinner_haldexpower = this.findViewById(R.id.spinner_haldexpower);
		final SettingValueAdapter adapter = new SettingValueAdapter(this,
	            android.R.layout.simple_spinner_item, SettingValue.values());

	    spinner_haldexpower.setAdapter(adapter);
	    spinner_haldexpower.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				check++;
				// Only the second and later calls send; the value sent is the chosen item's
				// GetValue(), not the spinner position.
				if (check > 1) {
					int pos = spinner_haldexpower.getSelectedItemPosition();
					SettingValue item = adapter.getItem(pos);
					SendBluetoothData("~set=ZRTHRV=" + item.GetValue() + "#");
			    }
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
	    });
	    editText_SteeringAngleValue = this.findViewById(R.id.editText_SteeringAngleValue);
		Button Button_SteeringAngleValueSet = this.findViewById(R.id.Button_SteeringAngleValueSet);
		Button Button_SteeringAngleValueRead = this.findViewById(R.id.Button_SteeringAngleValueRead);
		Button_SteeringAngleValueSet.setOnClickListener(new android.view.View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				if (mSetting == null)
					return;

				// The text goes out as typed, with no check, e.g. "30" sends "~set=ZRTHRA=30#".
				SendBluetoothData("~set=ZRTHRA="+editText_SteeringAngleValue.getText()+"#");										
			}
		});
		Button_SteeringAngleValueRead.setOnClickListener(new android.view.View.OnClickListener() {						
			@Override
			public void onClick(View v) {
				if (mSetting == null)
					return;

				// GetBluetoothData fills the field from a "#2" message whose second part is
				// "rangle".
				SendBluetoothData("~G=I=rangle#");										// read from controller
			}
		});
	}
	
	@Override
	public void ProcessBluetoothData(Object object) {	
		// Anything that is not a ControllerSetting is ignored.
		if (object instanceof ControllerSetting){
			mSetting=(ControllerSetting)object;											// cast to ControllerSetting		
			if(mSetting.GetZeroThrottleOverwrite() == null){							// check if settings are loaded
				SendBluetoothData("~get=settings=ZRTHR#");								// not yet, request the setting from the controller
			}else{
				if (mSetting.GetZeroThrottleOverwrite() != null){						// are settings loaded?
					if (mSetting.GetZeroThrottleOverwrite().equals("1")){				// redraw			
						ToggleButton_zerothrottleactivate.setChecked(true);
					}else if(mSetting.GetZeroThrottleOverwrite().equals("0")){
						ToggleButton_zerothrottleactivate.setChecked(false);
					}else{
						//only if there is a problem...
						SendBluetoothData("~set=ZRTHR=0#");									// reset the data
						Toast.makeText(getBaseContext(),"Error: Problem with data settings has been reset", Toast.LENGTH_SHORT).show();
					}
				}
			}
			
			if(mSetting.GetZeroThrottleOverwriteValue() == null) {							// check if settings are loaded
				SendBluetoothData("~get=settings=ZRTHRV#");								// not yet, request the setting from the controller
			}else{
				if ((mSetting.GetZeroThrottleOverwriteValue() != null) && !(ZeroThrottleOverwriteValueLoaded)){
					ZeroThrottleOverwriteValueLoaded = true;
					// Accepts 1 to 6; a non-numeric string makes parseInt throw
					// NumberFormatException. Out of range, 6 is sent and the return skips the
					// steering-angle block for this call, with the flag already true.
					if((Integer.parseInt(mSetting.GetZeroThrottleOverwriteValue())<1) || (Integer.parseInt(mSetting.GetZeroThrottleOverwriteValue())>6)){
						SendBluetoothData("~set=ZRTHRV=6#");								// reset the data
						Toast.makeText(getBaseContext(),
								"Error: Problem with data settings has been reset", Toast.LENGTH_SHORT).show();
						return;
					}else{
						// Value v becomes v-2 here and the helper adds 1, so the spinner lands on
						// position v-1: "6" gives 4 and then position 5, "1" gives -1 and then
						// position 0.
						setSpinnerSelectionWithoutCallingListener(spinner_haldexpower,
								Integer.parseInt(mSetting.GetZeroThrottleOverwriteValue()) - 2);
					}
				}
			}
			
			// ReqZeroThrottleSteeringAngle, kept on the shared setting object, marks a query as
			// outstanding so repeated calls before the answer don't send it again; it is cleared
			// once the value arrives.
			if ((mSetting.GetZeroThrottleSteeringAngle() == null) && (mSetting.ReqZeroThrottleSteeringAngle == false)){
				ZeroThrottleSteeringAngleLoaded = false;
				mSetting.ReqZeroThrottleSteeringAngle = true;
				SendBluetoothData("~get=settings=ZRTHRA#");								// not yet, request the setting from the controller
			}else{
				if ((mSetting.GetZeroThrottleSteeringAngle() != null) && !(ZeroThrottleSteeringAngleLoaded)){
					ZeroThrottleSteeringAngleLoaded = true;
					mSetting.ReqZeroThrottleSteeringAngle = false;
					// Filled only on first arrival, so later updates keep what the user typed.
					editText_SteeringAngleValue.setText(mSetting.GetZeroThrottleSteeringAngle(), TextView.BufferType.EDITABLE);
				}
			}
		}
	}

	@Override
	public Object GetBluetoothData(String readMessage) {
		// Split on '+'; with exactly two parts the second, minus '~', is shown, e.g. "#3+Saved~"
		// shows "Saved".
		if(readMessage.startsWith("#3")){									// message returned
			String[] splitData = readMessage.split("\\+");
			if (splitData.length == 2){
				Toast.makeText(getBaseContext(), splitData[1].replace("~", ""), Toast.LENGTH_SHORT).show();
			}
		}
		if(readMessage.startsWith("#2")){										// if message starts with #2
			String[] splitData = readMessage.split("\\+");						// read message and fill settings dialog
			// E.g. "#2+rangle+45~" puts "45" in the field.
			if (splitData.length == 3){
				if(splitData[1].equals("rangle")){ 
					editText_SteeringAngleValue.setText(splitData[2].replace("~", ""), TextView.BufferType.EDITABLE);
				}
			}
		}
		// Every message, whatever its prefix, reaches the setting object. mSetting is assigned
		// only in ProcessBluetoothData, so until then each message builds a new ControllerSetting.
		if(mSetting != null){														// mSetting already exists, update it
			mSetting.Update(readMessage);
			return mSetting;
		}else{
			return new ControllerSetting(readMessage);								// if mSetting is not yet created
		}
	}
	/**
	 * Detaches the listener and posts the selection, then posts a second runnable that restores
	 * the listener after the selection in the queue. Input 255 selects position 8; any other input
	 * selects input+1.
	 */
	private void setSpinnerSelectionWithoutCallingListener(final Spinner spinner, final int selection){
	     AdapterView.OnItemSelectedListener l = spinner.getOnItemSelectedListener();
	     spinner.setOnItemSelectedListener(null);
	    
	     spinner.post(new Runnable(){
	    public void run(){
	    	if(selection == 255){
	    		spinner.setSelection(8);
	    	}else{
	    		spinner.setSelection(selection+1);
	    	}
	        spinner.post(new Runnable(){
	           public void run(){
	              spinner.setOnItemSelectedListener(l);
	           }
	        });
	   }
	  });
	}
}
