/*
 * Lists the torque split choices, each with the integer code used in the raw setting strings and a
 * label shown for it. The codes are not in ordinal order.
 */
package solsavik.library;

public enum SettingValue 
{
	HaldexSet50_50(1,"50 / 50")
	,HaldexSet60_40(2,"60 / 40")
	,HaldexSet70_30(3,"70 / 30")
	,HaldexSet80_20(4,"80 / 20")
	,HaldexSet90_10(5,"90 / 10")
	,HaldexSet100_0(6,"100 / 0")
	,HaldexSet98_08(108,"92 / 8")
	,HaldexSet96_06(106,"94 / 6")
	,HaldexSet94_04(104,"96 / 4")
	,HaldexSet92_02(102,"98 / 2")
	,HaldexSetOFF(0,"Off")
	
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
    
    /**
     * Leaves the label as the empty string.
     */
    SettingValue(int mValue){
    	this._value = mValue;
    }
    
    SettingValue(Integer myValue, String myDescription)
    {
        _description = myDescription;
        _value = myValue;
    }
    
    /**
     * Returns the ordinal of the first constant whose code equals the argument, and throws
     * IllegalArgumentException if none matches. For example, 104 gives 8, the position of
     * HaldexSet94_04.
     */
    public static int getIndexFromValue(int value) {
	    for (SettingValue setting : SettingValue.values()) {
	        if (setting._value == value) {
	            return setting.ordinal();
	        }
	    }
	    throw new IllegalArgumentException("Index not found. Amputated?");
	}

}
