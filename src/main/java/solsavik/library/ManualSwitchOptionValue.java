package solsavik.library;

/**
 * What one manual-switch position can select: the controller modes, with the numbers Main sends
 * in "~mode=x=N#". None holds the spinners' first item, which ManualSwitchActivity never sends;
 * its value is no mode's.
 */
public enum ManualSwitchOptionValue {
    None(-1, "-"),
    Off(0, "Off"),
    Lock(1, "Lock"),
    Throttle(2, "Throttle"),
    Speed(3, "Speed"),
    Passthru(4, "Passthru"),
    Boost(5, "Boost"),
    Map(6, "Map"),
    Track(7, "Track");

    private int _value = 0;
    private String _description = "";

    public int GetValue() { return _value; }

    public String GetDescription()
    {
        return _description;
    }

    ManualSwitchOptionValue(Integer value, String desc){
        this._description = desc;
        this._value = value;
    }
}
