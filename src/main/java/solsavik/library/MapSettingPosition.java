package solsavik.library;

/**
 * Ten bands of 10 % each. GetValue returns 0-9, which equals the ordinal, and MapSetting.toString
 * writes it as the position number.
 */
public enum MapSettingPosition 
{
	Zero(0,"0 - 10 %")
	,Ten(1,"10 - 20 %")
	,Twenty(2,"20 - 30 %")
	,Thirty(3,"30 - 40 %")
	,Forty(4,"40 - 50 %")
	,Fifty(5,"50 - 60 %")
	,Sixty(6,"60 - 70 %")
	,Seventy(7,"70 - 80 %")
	,Eighty(8,"80 - 90 %")
	,Ninety(9,"90 - 100 %")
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
    
    MapSettingPosition(Integer myValue, String myDescription)
    {
        _description = myDescription;
        _value = myValue;
    }
}
