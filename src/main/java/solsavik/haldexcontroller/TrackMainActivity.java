/*
 * Menu screen that opens the track editing, settings and interval screens, passing an int extra
 * that tells some targets which variant to show. Two buttons start TrackEditActivity with 'speed'
 * 0 or 1, one starts TrackSettingsActivity, and two start TrackIntervals with 'interval' 0 (wheel
 * angle) or 1 (normalized throttle). Incoming text is handled in GetBluetoothData, which toasts
 * '#3' messages and feeds every message into the stored ControllerSetting.
 */
package solsavik.haldexcontroller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import solsavik.library.ControllerSetting;

public class TrackMainActivity extends ParentActivity {

	/**
	 * Set by ProcessBluetoothData; null until the first ControllerSetting arrives.
	 */
	private ControllerSetting mSetting;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getLayoutInflater().inflate(R.layout.layout_trackmain, findViewById(R.id.content_frame));
		
		actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
		
		Button button_editmaplow = findViewById(R.id.button_editmaplow);
		button_editmaplow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {								
				Intent intent = new Intent(getApplicationContext(), TrackEditActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("speed",0);
				intent.putExtras(bundle);		
				startActivity(intent);
			}
		});
		Button button_editmaphigh = findViewById(R.id.button_editmaphigh);
		button_editmaphigh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {								
				Intent intent = new Intent(getApplicationContext(), TrackEditActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("speed",1);
				intent.putExtras(bundle);		
				startActivity(intent);
			}
		});
		Button button_settings = findViewById(R.id.button_settings);
		button_settings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {		
				startActivity(new Intent(getApplicationContext(), TrackSettingsActivity.class));
			}
		});
		Button button_wheelanglelayout = findViewById(R.id.button_wheelanglelayout);
		button_wheelanglelayout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {		
				Intent intent = new Intent(getApplicationContext(), TrackIntervals.class);
				Bundle bundle = new Bundle();
				// TrackIntervals reads this key: 0 makes it use 'intvangle' in its set commands
				// and request 'M2A'.
				bundle.putInt("interval",0);
				intent.putExtras(bundle);		
				startActivity(intent);
			}
		});
		Button button_normthrottlelintervals = findViewById(R.id.button_normthrottlelintervals);
		button_normthrottlelintervals.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {		
				Intent intent = new Intent(getApplicationContext(), TrackIntervals.class);
				Bundle bundle = new Bundle();
				// 1 selects 'intvnormthr' and the 'M2T' request in TrackIntervals.
				bundle.putInt("interval",1);
				intent.putExtras(bundle);		
				startActivity(intent);
			}
		});
	}
	
	public void ProcessBluetoothData(Object data) {
		if (data instanceof ControllerSetting) {
			mSetting = (ControllerSetting) data;
		}
	}
	
  	public Object GetBluetoothData(String text) {
		 // '#3' text with exactly two '+'-separated parts appears as a toast of the second part
		 // with '~' removed.
		 if (text.startsWith("#3")) {
		  	String[] str = text.split("\\+");
			if (str.length == 2) 
			{
				Toast.makeText(getBaseContext(), str[1].replace("~",""), Toast.LENGTH_SHORT).show();
			}
		 }
		 if (text.startsWith("#2")) 
		 {
			String[] str = text.split("\\+");
			if (str.length== 3) {		
				if (str[1].equals("rangle")) 
				{
					
				}
			} 			
		} 
		
		// Each message updates the stored setting; when none has been stored yet, a new
		// ControllerSetting is built from the text and returned instead.
		if (mSetting!=null)
		{
			mSetting.Update(text);		  
			return mSetting;
		}
	    return	new ControllerSetting(text);			
	}	
}
