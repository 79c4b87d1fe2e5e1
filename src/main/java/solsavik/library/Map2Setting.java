/*
 * Holds one Map2 row: a Map2Intervals position and ten SettingValue slots, all set by the
 * constructor. Only the first slot can be changed afterwards, and toString writes just that slot
 * together with the position index.
 */
package solsavik.library;

public class Map2Setting {
    private Map2Intervals mPosition;
    private SettingValue mValue;
    private SettingValue mValue1;
    private SettingValue mValue2;
    private SettingValue mValue3;
    private SettingValue mValue4;
    private SettingValue mValue5;
    private SettingValue mValue6;
    private SettingValue mValue7;
    private SettingValue mValue8;
    private SettingValue mValue9;

    public SettingValue GetValue() {
        return mValue;
    }

    public SettingValue GetValue1() {
        return mValue1;
    }

    public SettingValue GetValue2() {
        return mValue2;
    }

    public SettingValue GetValue3() {
        return mValue3;
    }

    public SettingValue GetValue4() {
        return mValue4;
    }

    public SettingValue GetValue5() {
        return mValue5;
    }

    public SettingValue GetValue6() {
        return mValue6;
    }

    public SettingValue GetValue7() {
        return mValue7;
    }

    public SettingValue GetValue8() {
        return mValue8;
    }

    public SettingValue GetValue9() {
        return mValue9;
    }

    public Map2Intervals GetPosition() {
        return mPosition;
    }

    /**
     * Replaces only the first slot, which is the one toString emits.
     */
    public void SetValue(SettingValue value) {
        mValue = value;
    }


    /**
     * Stores all ten slots. The order of the assignments does not matter, since each one goes to
     * its own field.
     */
    public Map2Setting(Map2Intervals position, SettingValue value, SettingValue value1, SettingValue value2, SettingValue value3, SettingValue value4, SettingValue value5, SettingValue value6, SettingValue value7, SettingValue value8, SettingValue value9){
        this.mPosition = position;
        this.mValue = value;
        this.mValue1 = value1;
        this.mValue2 = value2;
        this.mValue3 = value3;
        this.mValue4 = value4;
        this.mValue6 = value6;
        this.mValue7 = value7;
        this.mValue8 = value8;
        this.mValue9 = value9;
        this.mValue5 = value5;
    }

    /**
     * Example: position Twenty gives "~setmap=2=", then the first slot's GetValue() and "#"; slots
     * 1 to 9 are left out. A null position or first slot throws NullPointerException.
     */
    @Override
    public String toString(){
        String sData = "~setmap=" + mPosition.GetValue();
        sData += "=";
        sData += mValue.GetValue(); sData+= "#";
        return sData;
    }
}
