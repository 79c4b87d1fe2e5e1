/*
 * Parses a boost-settings message into a list of BoostSetting, one per pressure band; input that
 * does not start with "#6" leaves it empty with a null list.
 */
package solsavik.library;

import java.util.ArrayList;
import java.util.List;

public class Boost {
    private boolean mEmpty = true;
    private List<BoostSetting> mSettings;

    public Boost(String data) {
        Initiate(data);
    }

    public boolean IsEmpty() {
        return mEmpty;
    }

    public List<BoostSetting> GetSettings() {
        return mSettings;
    }

    private void Initiate(String data) {
        if (!data.startsWith("#6"))
            return;

        mSettings = new ArrayList<BoostSetting>();

        // The message is split on "+" and field 0, the header, is skipped. Field i becomes
        // BoostSettingPressure.values()[i-1], so "#6+5+0~" yields Pressure0→5 and Pressure250→1. A
        // non-number throws NumberFormatException, and more than eleven fields run past the enum.
        String[] arrData = data.split("\\+");
        for (int i = 1; i < arrData.length; i++)
        {
            String sData = arrData[i].replace("~","");

            // A zero value is raised to 1 before lookup through SettingValue.getIndexFromValue.
            if (sData.equals("0"))
                sData = "1";

            BoostSetting s = new BoostSetting(BoostSettingPressure.values()[i - 1], SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(sData))]);
            mSettings.add(s);
        }
        mEmpty = false;
    }
}
