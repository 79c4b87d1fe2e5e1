/*
 * Holds one map slot: a MapSettingPosition plus fifteen SettingValue references that are fixed at
 * construction. Only the first value can be replaced later, through SetValue. Each getter returns
 * its field as stored, so any value may be null if null was passed in. toString builds a command
 * string from the position code and the first value only.
 */
package solsavik.library;

public class MapSetting 
{
	private MapSettingPosition mPosition;
	private SettingValue mValue;	
	private SettingValue mValue1;
	private SettingValue mValue2;
	private SettingValue mValue3;
	private SettingValue mValue4;
	private SettingValue mValue5;
	private SettingValue mValue6;
	private SettingValue mValue7;
	private SettingValue mValue8;
	private SettingValue mValue9;
	private SettingValue mValue10;
	private SettingValue mValue11;
	private SettingValue mValue12;
	private SettingValue mValue13;
	private SettingValue mValue14;
	
	public SettingValue GetValue()
	{
		return mValue;
	}	
	public SettingValue GetValue1()
	{
		return mValue1;
	}
	public SettingValue GetValue2()
	{
		return mValue2;
	}
	public SettingValue GetValue3()
	{
		return mValue3;
	}
	public SettingValue GetValue4()
	{
		return mValue4;
	}
	public SettingValue GetValue5()
	{
		return mValue5;
	}
	public SettingValue GetValue6()
	{
		return mValue6;
	}
	public SettingValue GetValue7()
	{
		return mValue7;
	}
	public SettingValue GetValue8()
	{
		return mValue8;
	}
	public SettingValue GetValue9()
	{
		return mValue9;
	}
	public SettingValue GetValue10()
	{
		return mValue10;
	}
	public SettingValue GetValue11()
	{
		return mValue11;
	}
	public SettingValue GetValue12()
	{
		return mValue12;
	}
	public SettingValue GetValue13()
	{
		return mValue13;
	}
	public SettingValue GetValue14()
	{
		return mValue14;
	}
	
	public MapSettingPosition GetPosition()
	{
		return mPosition;
	}

	public void SetValue(SettingValue val)
	{
		mValue = val;
	}
	
	
	/**
	 * Every argument is stored as given, with no null check. The order of the assignments below
	 * has no effect on the result, since each one writes a different field.
	 */
	public MapSetting(MapSettingPosition position, SettingValue value,
			SettingValue value1,SettingValue value2,SettingValue value3,SettingValue value4,
			SettingValue value5,SettingValue value6,SettingValue value7,SettingValue value8,
			SettingValue value9,SettingValue value10,SettingValue value11,SettingValue value12,
			SettingValue value13,SettingValue value14)
	{
		mPosition = position;
		mValue = value;
		mValue1 = value1;
		mValue2 = value2;
		mValue3 = value3;
		mValue4 = value4;
		mValue6 = value6;
		mValue7 = value7;
		mValue8 = value8;
		mValue9 = value9;
		mValue10 = value10;
		mValue11 = value11;
		mValue12 = value12;
		mValue13 = value13;
		mValue14 = value14;
		mValue5 = value5;
	}
	
	@Override
	public String toString()
	{
		// Puts a double equals sign after the keyword and needs both mPosition and mValue to be
		// non-null. For example, Fifty (5) with HaldexSet70_30 (3) yields ~setmap==5=3#.
		String c =  "~setmap==" + mPosition.GetValue();
		c +=  "=" + mValue.GetValue();
		c +=  "#";
		return c;
	}

}
