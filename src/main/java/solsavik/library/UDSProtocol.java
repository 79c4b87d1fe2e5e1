/*
 * Maps numeric codes to labels by scanning the matching enum and returning the first match's
 * description, or Unknown if none matches. For example, DecodeDID(61831) gives Part SW: .
 */
package solsavik.library;

public class UDSProtocol 
{
	public String DecodeDID(int dec)
	{
		for(OBDProtocolDID current : OBDProtocolDID.values()) // use value
		{
			if(current.GetValue() == dec)
			{
				return current.GetDescription();
			}
		}
		return "Unknown";
	}
	
	public String DecodeNegativeResponse(int dec)
	{
		for(OBDProtocolNegativeResponse current : OBDProtocolNegativeResponse.values())
		{
			if(current.GetValue() == dec)
			{
				return current.GetDescription();
			}
		}
		return "Unknown";
	}

}
