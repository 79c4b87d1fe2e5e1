/*
 * Pairs a speed band with its SettingValue. toString needs both to be non-null and writes their
 * codes; for example, Twenty (2) with HaldexSet80_20 (4) gives ~setspeed=2=4#.
 */
package solsavik.library;

public class SpeedSetting 
{
	private SpeedSettingVelocity mPosition;
	private SettingValue mValue;	
	
	public SettingValue GetValue()
	{
		return mValue;
	}
	
	public SpeedSettingVelocity GetPosition()
	{
		return mPosition;
	}
	
	public void SetValue(SettingValue val)
	{
		mValue = val;
	}
	
	public SpeedSetting(SpeedSettingVelocity position, SettingValue value)
	{
		mPosition = position;
		mValue = value;
	}
	
	@Override
	public String toString()
	{
		String c =  "~setspeed=" + mPosition.GetValue();
		c +=  "=" + mValue.GetValue();
		c +=  "#";
		return c;
	}
}
