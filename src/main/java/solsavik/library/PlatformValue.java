package solsavik.library;

public enum PlatformValue {
	
	/**
	 * The values are not sequential: VAG is 255, Volvo 2 and Saab 3. Look entries up by GetValue,
	 * never by ordinal.
	 */
	None(0,"-")
	,VAG(255,"VAG")
	,Volvo(2,"Volvo")
	,Saab(3,"Saab")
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

    PlatformValue(Integer myValue, String myDescription)
    {
        _description = myDescription;
        _value = myValue;
    }
}
