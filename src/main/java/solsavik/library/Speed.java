/*
 * Keeps a list of per-speed-band settings parsed from a raw message and rebuilds that message
 * after a change. A #2+serial+ message sets the serial only. A #4 message replaces the raw string
 * and the whole list.
 */
package solsavik.library;

import java.util.ArrayList;
import java.util.List;

public class Speed
{
	
	private String mMapType;
	private String mSerial;
	private int mMapVersion;
	private boolean mEmpty;
	private String mRawData = null;
	private List<SpeedSetting> mSettings;
	
	public String MapType()
	{
		return mMapType;
	}
	
	public String GetSerial()
	{
		return mSerial;
	}
	
	public boolean IsEmpty()
	{
		return mEmpty;
	}
	
	public String GetRawData()
	{
		return mRawData;
	}
	
	public List<SpeedSetting> GetSettings()
	{
		return mSettings;
	}
	
	public void Update(String rawData)
	{
		Initiate(rawData);
	}
	
	public Speed(String rawData)
	{		
		mMapVersion = 1;
		mMapType = "speed";
		mEmpty = true;
		mRawData = null;
	
		Initiate(rawData);
	}
	
	private void Initiate(String rawData)
	{
		//Handshake
		if(rawData.startsWith("#2"))
		{
			String[] test = rawData.split("\\+");
			if(test.length == 3 && test[1].equals("serial"))
			{
				mSerial = test[2].replace("~", "");
			}
		}
		
		if(!rawData.startsWith("#4"))
			return;
		
		mRawData = rawData;		
		mSettings = new ArrayList<SpeedSetting>();
		
		String[] settings = rawData.split("\\+");
		// After the #4 header, token i fills band i-1, so #4+3+5~ sets Zero to HaldexSet70_30 and
		// Ten to HaldexSet90_10.
		for(int i = 1; i < settings.length; ++i)
		{
			String initialValue = settings[i].replace("~", "");
			// Code 0 is read as 1, so an Off entry comes back as 50 / 50.
			if(initialValue.equals("0")){
				initialValue = "1";
			}
			SpeedSetting setting = new SpeedSetting(SpeedSettingVelocity.values()[i-1], SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(initialValue))]);
			mSettings.add(setting);
		}
		
		mEmpty = false;
	}
	
	public void updateSetting(int index, SettingValue val){
		SpeedSetting updatedSetting = new SpeedSetting(SpeedSettingVelocity.values()[index], val);
		mSettings.set(index, updatedSetting);
		// Requires an earlier #4 parse. With settings [3,5], setting index 1 to HaldexSet100_0
		// yields #4+3+6~.
		String updatedRawData = "#4";
		for(int index2 = 0; index2<this.mSettings.size();index2++){
			updatedRawData+= "+" + this.GetSettings().get(index2).GetValue().GetValue();
		}
		updatedRawData+= "~";
		this.mRawData = updatedRawData;
	}
	
	
}
