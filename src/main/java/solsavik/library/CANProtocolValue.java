/*
 * CAN protocol choices, each with a numeric code and a display label.
 */
package solsavik.library;

public enum CANProtocolValue {
    None(0,"-"),
    /**
     * Codes do not follow declaration order: Auto is 0xff (255), and VolvoS60R (6) is declared
     * before VolvoC30 (4), so use GetValue rather than the ordinal.
     */
    Auto(0xff,"Auto"),
    VW(1,"VW"),
    VWMQB(2,"VW MQB"),
    VolvoP1(3,"Volvo P2, pre-Facelift"),
    VolvoS60R(6,"Volvo P2, Facelift"),
    VolvoC30(4,"Volvo P1 C30"),
    VolvoV60(5,"Volvo P3 V60"),
    EMUBLACK(7,"EMU Black"),
    Megasquirt(8,"Megasquirt");

    private int		 _value 	= 0;
    private String   _description   = "";

    public int GetValue() {
        return _value;
    }

    public String GetDescription() {
        return _description;
    }

    CANProtocolValue(Integer value, String description) {
        _description = description;
        _value = value;
    }
}
