package solsavik.library;

public enum OBDProtocolDID
{
	/**
	 * Each constant name is the identifier in hex, and its value is the same number in decimal.
	 * For example, F191 is 61841 and r2BF1 is 0x2BF1 = 11249.
	 */
	F191(61841,"Part HW: ")// DID	
	,F19E(61854,"ODX: ")// DID	
	,F187(61831,"Part SW: ")// DID
	,F189(61833,"SW Version: ")// DID	
	,F18C(61836,"ECU Serial: ")// DID	
	,F197(61847,"System name: ")// DID	
	,F1A3(61859,"Hardware version: ")// DID
	,r2BF1(11249,"Clutch Temperature: ")// DID	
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
    
    OBDProtocolDID(Integer myValue, String myDescription)
    {
        _description = myDescription;
        _value = myValue;
    }
}
