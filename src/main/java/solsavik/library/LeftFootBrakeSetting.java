package solsavik.library;

public class LeftFootBrakeSetting {

    private LeftFootBrakeSettingPosition mPosition;
    private SettingValue mValue;

    public SettingValue GetValue() {
        return mValue;
    }

    public LeftFootBrakeSettingPosition GetPosition() {
        return mPosition;
    }

    public void SetValue(SettingValue value) {
        mValue = value;
    }

    public LeftFootBrakeSetting(LeftFootBrakeSettingPosition position, SettingValue value) {
        mPosition = position;
        mValue = value;
    }

    @Override
    public String toString()
    {
        String sData = "~setlfb=";

        sData += mPosition.GetValue();

        sData += "=";

        sData += mValue.GetValue();

        sData += "#";

        return sData;
    }
}
