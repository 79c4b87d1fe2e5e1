package solsavik.library;

public enum OBDProtocolNegativeResponse 
{
	/**
	 * The values are the names read as hex: C11 is 0x11 = 17, C22 is 0x22 = 34 and C31 is 0x31 =
	 * 49.
	 */
	C11(17,"Service not supported")
	,C22(34,"Conditions not correct")
	,C31(49,"Request out of range")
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
    
    OBDProtocolNegativeResponse(Integer myValue, String myDescription)
    {
        _description = myDescription;
        _value = myValue;
    }

}
