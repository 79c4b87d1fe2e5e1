/*
 * Shows ten editable interval values for one of two controller tables and exchanges them with the
 * controller as '+'-separated text commands. onCreate reads the 'interval' extra (0 or 1). That
 * value picks both the table name used by every Set button and the settings request sent at
 * startup. Incoming text goes through GetBluetoothData, which fills the ten fields from a matching
 * table reply and keeps mSetting current. ProcessBluetoothData stores the ControllerSetting
 * object, and until one has been stored the Set buttons send nothing.
 */
package solsavik.haldexcontroller;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import solsavik.library.ControllerSetting;

public class TrackIntervals extends ParentActivity {
	
	/**
	 * Fields 1 to 10 in order: field n is sent with '=n' and filled from the nth '+'-separated
	 * part of a table reply.
	 */
	EditText editText_WheelAngleInterval1, editText_WheelAngleInterval2, editText_WheelAngleInterval3, editText_WheelAngleInterval4, 
			 editText_WheelAngleInterval5, editText_WheelAngleInterval6, editText_WheelAngleInterval7, editText_WheelAngleInterval8, 
			 editText_WheelAngleInterval9, editText_WheelAngleInterval10;
	TextView textView_discription;
	
	/**
	 * 0 selects the wheel angle table and 1 the normalized throttle table; it stays 0 when the
	 * intent carries no extras.
	 */
	int m_interval = 0;
	
	/**
	 * Table name put into every set command, chosen once in onCreate from m_interval.
	 */
	String btcommand = "";
	  
	/**
	 * Latest controller state, null until ProcessBluetoothData receives a ControllerSetting; while
	 * it is null the Set buttons do nothing.
	 */
	private ControllerSetting mSetting;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is inflated into the content_frame container, so the views looked up below
		// come from this inflated child.
		getLayoutInflater().inflate(R.layout.layout_trackintervals, findViewById(R.id.content_frame));
		
		actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			m_interval = extras.getInt("interval");
		}
		
		// Any value other than 0 or 1 leaves btcommand unchanged and also skips the startup
		// request at the end of onCreate.
		if (m_interval==0)
			btcommand = "intvangle";
		else if (m_interval==1)
			btcommand = "intvnormthr";
		
		editText_WheelAngleInterval1 = findViewById(R.id.editText_WheelAngleInterval1);
		editText_WheelAngleInterval2 = findViewById(R.id.editText_WheelAngleInterval2);
		editText_WheelAngleInterval3 = findViewById(R.id.editText_WheelAngleInterval3);
		editText_WheelAngleInterval4 = findViewById(R.id.editText_WheelAngleInterval4);
		editText_WheelAngleInterval5 = findViewById(R.id.editText_WheelAngleInterval5);
		editText_WheelAngleInterval6 = findViewById(R.id.editText_WheelAngleInterval6);
		editText_WheelAngleInterval7 = findViewById(R.id.editText_WheelAngleInterval7);
		editText_WheelAngleInterval8 = findViewById(R.id.editText_WheelAngleInterval8);
		editText_WheelAngleInterval9 = findViewById(R.id.editText_WheelAngleInterval9);
		editText_WheelAngleInterval10 = findViewById(R.id.editText_WheelAngleInterval10);
		
		textView_discription = findViewById(R.id.textView_discription);
		
		Button Button_WheelAngleInterval1 = findViewById(R.id.Button_WheelAngleInterval1);	
		Button_WheelAngleInterval1.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View view) {
	    	if (mSetting==null)
	      		return;	    	 
	    	// With the wheel angle table and field text 25 this builds '~set=intvangle=1+25#'; the
	    	// field text is inserted exactly as typed.
	    	String command = "~set=" + btcommand + "=1" + "+" + editText_WheelAngleInterval1.getText() + "#";
	    	SendBluetoothData(command);
	      } 
	    });	
		
		Button Button_WheelAngleInterval2 = findViewById(R.id.Button_WheelAngleInterval2);	
		Button_WheelAngleInterval2.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View view) {
	    	if (mSetting==null)
	      		return;	    	 
	    	String command = "~set=" + btcommand +"=2" + "+" + editText_WheelAngleInterval2.getText() + "#";
	    	SendBluetoothData(command);
	      } 
	    });	
		
		Button Button_WheelAngleInterval3 = findViewById(R.id.Button_WheelAngleInterval3);	
		Button_WheelAngleInterval3.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View view) {
	    	if (mSetting==null)
	      		return;	    	 
	    	String command = "~set=" + btcommand + "=3" +  "+" + editText_WheelAngleInterval3.getText() + "#";
	    	SendBluetoothData(command);
	      } 
	    });	
		
		Button Button_WheelAngleInterval4 = findViewById(R.id.Button_WheelAngleInterval4);	
		Button_WheelAngleInterval4.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View view) {
	    	if (mSetting==null)
	      		return;	    	 
	    	String command = "~set=" + btcommand + "=4"  + "+" + editText_WheelAngleInterval4.getText() + "#";
	    	SendBluetoothData(command);
	      } 
	    });	
		
		Button Button_WheelAngleInterval5 = findViewById(R.id.Button_WheelAngleInterval5);	
		Button_WheelAngleInterval5.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View view) {
	    	if (mSetting==null)
	      		return;	    	 
	    	String command = "~set=" + btcommand + "=5"  + "+" + editText_WheelAngleInterval5.getText() + "#";
	    	SendBluetoothData(command);
	      } 
	    });	
		
		Button Button_WheelAngleInterval6 = findViewById(R.id.Button_WheelAngleInterval6);	
		Button_WheelAngleInterval6.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View view) {
	    	if (mSetting==null)
	      		return;	    	 
	    	String command = "~set=" + btcommand + "=6"  + "+" + editText_WheelAngleInterval6.getText() + "#";
	    	SendBluetoothData(command);
	      } 
	    });	
		
		Button Button_WheelAngleInterval7 = findViewById(R.id.Button_WheelAngleInterval7);	
		Button_WheelAngleInterval7.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View view) {
	    	if (mSetting==null)
	      		return;	    	 
	    	String command = "~set=" + btcommand + "=7"  + "+" + editText_WheelAngleInterval7.getText() + "#";
	    	SendBluetoothData(command);
	      } 
	    });	
		
		Button Button_WheelAngleInterval8 = findViewById(R.id.Button_WheelAngleInterval8);	
		Button_WheelAngleInterval8.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View view) {
	    	if (mSetting==null)
	      		return;	    	 
	    	String command = "~set=" + btcommand + "=8"  + "+" + editText_WheelAngleInterval8.getText() + "#";
	    	SendBluetoothData(command);
	      } 
	    });	
		
		Button Button_WheelAngleInterval9 = findViewById(R.id.Button_WheelAngleInterval9);	
		Button_WheelAngleInterval9.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View view) {
	    	if (mSetting==null)
	      		return;	    	 
	    	String command = "~set=" + btcommand + "=9"  + "+" + editText_WheelAngleInterval9.getText() + "#";
	    	SendBluetoothData(command);
	      } 
	    });	
		
		Button Button_WheelAngleInterval10 = findViewById(R.id.Button_WheelAngleInterval10);	
		Button_WheelAngleInterval10.setOnClickListener(new View.OnClickListener() {
	      public void onClick(View view) {
	    	if (mSetting==null)
	      		return;	    	 
	    	// The index is two digits here, e.g. '~set=intvnormthr=10+-1#' for -1 on the throttle
	    	// table.
	    	String command = "~set=" + btcommand + "=10"  + "+" + editText_WheelAngleInterval10.getText() + "#";
	    	SendBluetoothData(command);
	      } 
	    });	
		
		// Asks for the current table; the reply carries the '#M2A' or '#M2T' header that
		// GetBluetoothData matches to fill the fields.
		if (m_interval==0)
		{
			SendBluetoothData("~get=settings=M2A#");
			textView_discription.setText("Wheel Angle Intervals");
		}
		else if (m_interval==1)
		{
			SendBluetoothData("~get=settings=M2T#");
			textView_discription.setText("Normalized Throttle Intervals, Value -1 will be used when brake is active.");
		}
	}
	
	/**
	 * Keeps the ControllerSetting passed in and ignores any other object.
	 */
	public void ProcessBluetoothData(Object data) {
		if (data instanceof ControllerSetting) {
			mSetting = (ControllerSetting) data;
		}
	}
	
  	public Object GetBluetoothData(String text) {
		 // A '#3' message with exactly one '+' is shown as a short toast of its second part with
		 // '~' removed, so '#3+Saved~' shows 'Saved'.
		 if (text.startsWith("#3")) {
		  	String[] str = text.split("\\+");
			if (str.length == 2) 
			{
				Toast.makeText(getBaseContext(), str[1].replace("~",""), Toast.LENGTH_SHORT).show();
			}
		 }
		 if (text.startsWith("#2")) {
			String[] str = text.split("\\+");
			if (str.length == 2) {
				
			} 
		 }
		 // Header followed by ten interval values
		 if (text.startsWith("#M2A")) 
		 {
			// Splitting '#M2A+a1+...+a10~' gives 11 parts: part 0 is the header and parts 1 to 10
			// fill the fields in order. Replies with fewer parts are ignored, and parts beyond the
			// tenth are dropped.
			String[] str = text.split("\\+");
			if (str.length>=11) {		
				editText_WheelAngleInterval1.setText(str[1]);
				editText_WheelAngleInterval2.setText(str[2]);
				editText_WheelAngleInterval3.setText(str[3]);
				editText_WheelAngleInterval4.setText(str[4]);
				editText_WheelAngleInterval5.setText(str[5]);
				editText_WheelAngleInterval6.setText(str[6]);
				editText_WheelAngleInterval7.setText(str[7]);
				editText_WheelAngleInterval8.setText(str[8]);
				editText_WheelAngleInterval9.setText(str[9]);
				// Only the last value carries the trailing '~' terminator, so only that one is
				// stripped.
				editText_WheelAngleInterval10.setText(str[10].replace("~",""));
			} 			
		} 
		else if (text.startsWith("#M2T")) 
		{
			String[] str = text.split("\\+");
			if (str.length>=11) {		
				editText_WheelAngleInterval1.setText(str[1]);
				editText_WheelAngleInterval2.setText(str[2]);
				editText_WheelAngleInterval3.setText(str[3]);
				editText_WheelAngleInterval4.setText(str[4]);
				editText_WheelAngleInterval5.setText(str[5]);
				editText_WheelAngleInterval6.setText(str[6]);
				editText_WheelAngleInterval7.setText(str[7]);
				editText_WheelAngleInterval8.setText(str[8]);
				editText_WheelAngleInterval9.setText(str[9]);
				editText_WheelAngleInterval10.setText(str[10].replace("~",""));
			} 			
		} 
		// Every message, matched above or not, is passed to the stored setting. Before one exists,
		// a new ControllerSetting is built from the text and returned instead.
		if (mSetting!=null)
		{
			mSetting.Update(text);		  
			return mSetting;
		}
	    return	new ControllerSetting(text);			
	}

    /**
     * Sets a spinner's position without firing its selection listener. The listener is detached,
     * the selection is posted, and the listener is put back in a second post.
     */
    private void setSpinnerSelectionWithoutCallingListener(final Spinner spinner, final int selection)  {
        final AdapterView.OnItemSelectedListener l = spinner.getOnItemSelectedListener();
        spinner.setOnItemSelectedListener(null);
        spinner.post(new Runnable() {
            @Override
            public void run() {
            	// 255 maps to position 8; any other value is shifted up by one, so 0 selects
            	// position 1.
            	if (selection==255)
            		spinner.setSelection(8);
            	else
            		spinner.setSelection(selection+1);
                // The listener is re-attached in a further post rather than directly, so it stays
                // detached until the queued selection work has run.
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
