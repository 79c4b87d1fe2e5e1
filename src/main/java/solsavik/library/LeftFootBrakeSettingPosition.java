package solsavik.library;

/**
 * Ten bands of 10 % each, with values equal to the ordinals. LeftFootBrake takes position i-1 for
 * field i of a "#L" message, so the constant order matters.
 */
public enum LeftFootBrakeSettingPosition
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

    LeftFootBrakeSettingPosition(Integer myValue, String myDescription)
    {
        _description = myDescription;
        _value = myValue;
    }
}
