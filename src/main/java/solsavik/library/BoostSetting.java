/*
 * Pairs one boost pressure band with its setting value and formats the pair as a set command.
 */
package solsavik.library;

public class BoostSetting {

    private BoostSettingPressure mPosition;
    private SettingValue mValue;

    public SettingValue GetValue() {
        return mValue;
    }

    public BoostSettingPressure GetPosition() {
        return mPosition;
    }

    public void SetValue(SettingValue value) {
        mValue = value;
    }

    public BoostSetting(BoostSettingPressure position, SettingValue value) {
        mPosition = position;
        mValue = value;
    }

    /**
     * Builds "~setboost=" plus the band code, "=", the value's GetValue result and "#"; for
     * Pressure500 that starts "~setboost=2=".
     */
    @Override
    public String toString()
    {
        String sData = "~setboost=";

            sData += mPosition.GetValue();

        sData += "=";

        sData += mValue.GetValue();

        sData += "#";

        return sData;
    }
}
