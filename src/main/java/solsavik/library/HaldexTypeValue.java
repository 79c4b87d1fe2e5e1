/*
 * Haldex generations, each pairing a numeric code with a display label. Codes differ from
 * declaration order, so use GetValue, not the ordinal.
 */
package solsavik.library;

public enum HaldexTypeValue {
    HaldexNone(0, "Select"),
    HaldexGen1(1,"Gen1"),
    HaldexGen2(2,"Gen2"),
    HaldexGen4(4,"Gen4"),
    HaldexGen50AY(51,"Gen5 0AY"),
    HaldexGen50CQ(5, "Gen5 0CQ");

    private int _value = 0;
    private String _description = "";

    public int GetValue() { return _value; }

    public String GetDescription()
    {
        return _description;
    }

    HaldexTypeValue(Integer value, String desc){
        this._description = desc;
        this._value = value;
    }
}
