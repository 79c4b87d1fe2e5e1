package solsavik.library;

/**
 * Fifteen bands of 20 km/h, each value equal to its ordinal. Speed takes band i-1 for field i of a
 * "#4" message, so reordering the constants changes which field each band reads.
 */
public enum SpeedSettingVelocity
{
	Zero(0,"0 - 20 km/h")
	,Ten(1,"20 - 40 km/h")
	,Twenty(2,"40 - 60 km/h")
	,Thirty(3,"60 - 80 km/h")
	,Forty(4,"80 - 100 km/h")
	,Fifty(5,"100 - 120 km/h")
	,Sixty(6,"120 - 140 km/h")
	,Seventy(7,"140 - 160 km/h")
	,Eighty(8,"160 - 180 km/h")
	,Ninety(9,"180 - 200 km/h")
	,Hundred(10,"200 - 220 km/h")
	,HundredTwenty(11,"220 - 240 km/h")
	,HundredForty(12,"240 - 260 km/h")
	,HundredSixty(13,"260 - 280 km/h")
	,HundredEighty(14,"280 - 300 km/h")
	;
	
	private int _value = 0;
	private String _description = "";

	/**
	 * Gets the value for the selected item.
	 * @return int
	 */
	public int GetValue()
    {
        return _value;
    }
		
	/**
	 * Gets the text description for the selected item.
	 * @return String
	 */
    public String GetDescription()
    {
        return _description;
    }
    
    SpeedSettingVelocity(Integer myValue, String myDescription)
    {
        _description = myDescription;
        _value = myValue;
    }
    
}
