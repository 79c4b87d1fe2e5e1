/*
 * Pairs a throttle band with its SettingValue. toString needs both to be non-null and writes their
 * codes; for example, Thirty (3) with HaldexSet60_40 (2) gives ~setthrottle=3=2#.
 */
package solsavik.library;

public class ThrottleSetting 
{
	private ThrottleSettingPosition mPosition;
	private SettingValue mValue;	
	
	public SettingValue GetValue()
	{
		return mValue;
	}
	
	public ThrottleSettingPosition GetPosition()
	{
		return mPosition;
	}
	
	public void SetValue(SettingValue val)
	{
		mValue = val;
	}
	
	public ThrottleSetting(ThrottleSettingPosition position, SettingValue value)
	{
		mPosition = position;
		mValue = value;
	}
	
	@Override
	public String toString()
	{
		String c =  "~setthrottle=" + mPosition.GetValue();
		c +=  "=" + mValue.GetValue();
		c +=  "#";
		return c;
	}
}
