/*
 * Parses a "#M2" record into a list of Map2Setting rows, one per "=" terminated row, each holding
 * a Map2Intervals constant and ten SettingValue slots. Parsing happens once, in the constructor;
 * the list and the empty and problem flags are then read through the getters.
 */
package solsavik.library;

import java.util.ArrayList;
import java.util.List;

public class Map2 {

    private List<Map2Setting> mSettings;
    private boolean mEmpty = true;
    private boolean mProblem = false;

    public Map2(String raw){
        Initiate(raw);
    }

    private void Initiate(String raw)
    {
        // Any other prefix leaves mSettings null, so GetSettings returns null.
        if(!raw.startsWith("#M2"))
            return;
        mSettings = new ArrayList<Map2Setting>();
        String[] rows = raw.split("\\=");
        // Row f becomes Map2Intervals constant f, so an eleventh row throws
        // ArrayIndexOutOfBoundsException; the piece after the last "=" is skipped.
        for(int f = 0; f < rows.length-1; f++) {
            String[] set = rows[f].split("\\+");
            for (int i = 0; i < set.length; i++) {
                set[i] = set[i].replace("~", "");
                // "0" and "255" become "1" before lookup and set mProblem.
                if(set[i].equals("0") || set[i].equals("255")){
                    set[i] = "1";
                    mProblem = true;
                }
            }
            // Reads fields 1 to 10. Field 0 is "#M2" or empty, and a row with fewer than eleven
            // fields throws.
            Map2Setting setting = new Map2Setting(
                    Map2Intervals.values()[f],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[1]))],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[2]))],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[3]))],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[4]))],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[5]))],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[6]))],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[7]))],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[8]))],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[9]))],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[10]))]
            );
            mSettings.add(setting);
            mEmpty = false;
        }
    }

    public boolean IsEmpty(){return mEmpty;}

    public boolean HasProblem(){return mProblem;}

    public List<Map2Setting> GetSettings() {
        return mSettings;
    }
}
