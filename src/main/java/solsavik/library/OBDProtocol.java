/*
 * Pairs each constant with an integer code and a text label, read through GetValue and
 * GetDescription. X22 carries code 34, and the rest carry 1 to 9 with percentage range labels.
 */
package solsavik.library;

public enum OBDProtocol
{
	X22(34,"Read Data By Indentifier")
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
	
	public int GetValue()
    {
        return _value;
    }
	
    public String GetDescription()
    {
        return _description;
    }

    OBDProtocol(Integer myValue, String myDescription)
    {
        _description = myDescription;
        _value = myValue;
    }

}
