/*
 * Keeps a list of per-throttle-band settings parsed from a raw message and rebuilds that message
 * after a change. A #2+serial+ message sets the serial only. A #5 message replaces the raw string
 * and the whole list, and mEmpty turns false only once such a parse finishes.
 */
package solsavik.library;

import java.util.ArrayList;
import java.util.List;

public class Throttle
{
	private String mMapType;
	private String mSerial;
	private int mMapVersion;
	private boolean mEmpty;
	private String mRawData = null;
	private List<ThrottleSetting> mSettings;
	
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
	
	public List<ThrottleSetting> GetSettings()
	{
		return mSettings;
	}
	
	public void Update(String rawData)
	{
		Initiate(rawData);
	}
	
	public Throttle(String rawData)
	{		
		mMapVersion = 1;
		mMapType = "throttle";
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
		
		if(!rawData.startsWith("#5"))
			return;
		
		mRawData = rawData;
		mSettings = new ArrayList<ThrottleSetting>();
		
		String[] settings = rawData.split("\\+");
		// After the #5 header, token i fills band i-1. A token that is not a number, or a code
		// SettingValue lacks, throws and leaves mEmpty unchanged.
		for(int i = 1; i < settings.length; ++i)
		{
			String initialValue = settings[i].replace("~", "");
			// Code 0 is read as 1, giving HaldexSet50_50.
			if(initialValue.equals("0")){
				initialValue = "1";
			}
			ThrottleSetting setting = new ThrottleSetting(ThrottleSettingPosition.values()[i-1], SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(initialValue))]);
			mSettings.add(setting);
		}
		
		mEmpty = false;
	}
	
	public void updateSetting(int index, SettingValue val){
		ThrottleSetting updatedSetting = new ThrottleSetting(ThrottleSettingPosition.values()[index], val);
		mSettings.set(index, updatedSetting);
		// Rebuilds the whole message from the list; for example, values [2,4] give #5+2+4~.
		String updatedRawData = "#5";
		for(int index2 = 0; index2<this.mSettings.size();index2++){
			updatedRawData+= "+" + this.GetSettings().get(index2).GetValue().GetValue();
		}
		updatedRawData+= "~";
		this.mRawData = updatedRawData;
	}
	
	public void SetRawData(String rawData){
		mRawData = rawData;
	}
}
