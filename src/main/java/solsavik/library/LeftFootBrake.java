package solsavik.library;

import java.util.ArrayList;
import java.util.List;

/**
 * The left-foot-brake map, the controller's "#L" answer to "~get=settings=lfbset#".
 */
public class LeftFootBrake {
    private boolean mEmpty = true;
    private List<LeftFootBrakeSetting> mSettings;

    public LeftFootBrake(String data) {
        Initiate(data);
    }

    public boolean IsEmpty() {
        return mEmpty;
    }

    public List<LeftFootBrakeSetting> GetSettings() {
        return mSettings;
    }

    /**
     * Anything without the "#L" prefix leaves the object empty, and GetSettings then returns null.
     */
    private void Initiate(String data) {
        if (!data.startsWith("#L"))
            return;

        mSettings = new ArrayList<LeftFootBrakeSetting>();

        // Token 0 is the header. Token i holds the value for band i-1.
        String[] arrData = data.split("\\+");
        for (int i = 1; i < arrData.length; i++)
        {
            String sData = arrData[i].replace("~","");

            // A stored 0 is read as 1.
            if (sData.equals("0"))
                sData = "1";

            LeftFootBrakeSetting s = new LeftFootBrakeSetting(LeftFootBrakeSettingPosition.values()[i - 1], SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(sData))]);
            mSettings.add(s);
        }
        mEmpty = false;
    }
}
