/*
 * Parses a text record into a list of MapSetting rows and can write that list back out as text.
 * Each row holds a MapSettingPosition and fifteen SettingValue slots. A string starting with "#2"
 * may carry a serial. A string starting with "#M" is split into rows on "=" and into fields on
 * "+", and "~" is stripped from every field. The constructor and Update run the same parser, and
 * updateSetting needs an earlier "#M" parse because it replaces entries in that parsed list and
 * then regenerates the raw string from it.
 */
package solsavik.library;

import java.util.ArrayList;
import java.util.List;

/**
 * Reparsing never clears fields first. A string that fails both prefix tests changes nothing. A
 * "#2" string changes only the serial. An "#M" string replaces the settings and raw data but keeps
 * the serial.
 */
public class Map {

    private int mMapVersion = 1;
    /**
     * Fixed label returned by MapType; nothing in this class reassigns it.
     */
    private String mMapType = "map";
    /**
     * Set only from a "#2+serial+<value>" record with "~" removed; stays null until such a record
     * is parsed.
     */
    private String mSerial;
    /**
     * Starts true and turns false once any row has been parsed; no path sets it back to true.
     */
    private boolean mEmpty = true;
    /**
     * Set when any parsed field was "0" or "255"; later parses can set it but never clear it.
     */
    private boolean mProblem = false;
    /**
     * Holds the last "#M" input or the string rebuilt by updateSetting, whichever came later; null
     * before either.
     */
    private String mRawData = null;
    /**
     * One entry per row in row order, so a row's list index equals the MapSettingPosition ordinal
     * it was built with; null until an "#M" string arrives.
     */
    private List<MapSetting> mSettings;

    /**
     * Parses at once; a null raw throws NullPointerException at the first startsWith call.
     */
    public Map(String raw){
        Initiate(raw);
    }

    /**
     * Shared by the constructor and Update. The serial check runs first and the settings parse
     * second, and a single call can do at most one of them because the "#2" and "#M" prefixes
     * cannot both match.
     */
    private void Initiate(String raw)
    {
        if(raw.startsWith("#2")) {
            // Example: "#2+serial+AB12~" splits into three parts and stores "AB12"; any other part
            // count or second part leaves mSerial as it was.
            String[] vals = raw.split("\\+");
            if(vals.length == 3 && vals[1].equals("serial"))
                mSerial = vals[2].replace("~", "");
        }
        // Only "#M" strings get past here. A "#M2" string also matches this prefix, so Map will
        // try to read it with the fifteen-slot layout.
        if(!raw.startsWith("#M"))
            return;

        // Stored before any field is parsed, so it stays set even if a later field throws.
        mRawData = raw;
        // A fresh list replaces the earlier one, so a reparse does not append to old rows; if a
        // row throws partway, the list keeps only the rows added before it.
        mSettings = new ArrayList<MapSetting>();
        // Each row ends with "=", so the piece after the last "=" is a trailer, which is "~" in
        // rebuilt strings, and the loop stops one short to skip it. Example: "#M+...=+...=~" gives
        // three pieces and two rows. If nothing follows the last "=", split drops the empty
        // trailing piece and the loop skips the final real row instead.
        String[] rows = raw.split("\\=");
        // f also picks the MapSettingPosition constant, so more rows than constants throws
        // ArrayIndexOutOfBoundsException.
        for(int f = 0; f < rows.length-1; f++) {
            // Field 0 is "#M" in the first row and an empty string in later rows, because they
            // begin with "+". Values are therefore read from indices 1 to 15, and a row with fewer
            // than sixteen fields throws ArrayIndexOutOfBoundsException.
            String[] set = rows[f].split("\\+");
            for (int i = 0; i < set.length; i++) {
                // Removes "~" from every field, including one attached to the last value of the
                // input.
                set[i] = set[i].replace("~", "");
                // A field of "0" or "255" is replaced by "1" before lookup, so the row still
                // builds, and the map is flagged.
                if(set[i].equals("0") || set[i].equals("255")){
                    set[i] = "1";
                    mProblem = true;
                }
            }
            // Each field is parsed as an int, turned into an index by
            // SettingValue.getIndexFromValue, and used to pick a SettingValue constant. A
            // non-numeric field throws NumberFormatException and ends the parse.
            MapSetting setting = new MapSetting(
                    MapSettingPosition.values()[f],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[1]))],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[2]))],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[3]))],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[4]))],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[5]))],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[6]))],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[7]))],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[8]))],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[9]))],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[10]))],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[11]))],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[12]))],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[13]))],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[14]))],
                    SettingValue.values()[SettingValue.getIndexFromValue(Integer.parseInt(set[15]))]
            );
            // Appended in row order, so the list index matches f.
            mSettings.add(setting);
            mEmpty = false;
        }
    }

    /**
     * Always returns "map", since mMapType is never reassigned.
     */
    public String MapType(){
        return mMapType;
    }

    /**
     * Null unless a serial record was passed to the constructor or to Update.
     */
    public String GetSerial(){
        return mSerial;
    }


    public boolean IsEmpty(){return mEmpty;}

    public boolean HasProblem(){return mProblem;}

    /**
     * Either the last "#M" input or the string rebuilt by updateSetting.
     */
    public String GetRawData(){return mRawData;}

    /**
     * Returns the live list, not a copy, so a caller that changes it changes this map;
     * updateSetting works through the same reference.
     */
    public List<MapSetting> GetSettings() {
        return mSettings;
    }

    /**
     * Reparses into this object; fields the new string does not touch keep their old values, and
     * mEmpty and mProblem are never reset.
     */
    public void Update(String raw){
        Initiate(raw);
    }

    /**
     * Replaces one slot of one row. position picks the row and its MapSettingPosition ordinal,
     * value picks a slot from 0 to 14, and new_value goes into that slot while the other fourteen
     * slots are copied from the current row. Any value outside 0 to 14 takes the last branch,
     * which rebuilds the row unchanged but still refreshes mRawData. An earlier "#M" parse is
     * required because mSettings is null otherwise.
     */
    public void updateSetting(int position, int value, SettingValue new_value){
        // temp is the same list object as mSettings, so the rebuild loop below sees the new row
        // after the set call.
        List<MapSetting> temp = GetSettings();
        MapSetting newSetting;
        // Example: value 0 puts new_value in the slot read by GetValue and copies GetValue1 to
        // GetValue14 from the old row.
        if(value == 0) {
            newSetting = new MapSetting(
                    MapSettingPosition.values()[position],
                    new_value,
                    temp.get(position).GetValue1(),
                    temp.get(position).GetValue2(),
                    temp.get(position).GetValue3(),
                    temp.get(position).GetValue4(),
                    temp.get(position).GetValue5(),
                    temp.get(position).GetValue6(),
                    temp.get(position).GetValue7(),
                    temp.get(position).GetValue8(),
                    temp.get(position).GetValue9(),
                    temp.get(position).GetValue10(),
                    temp.get(position).GetValue11(),
                    temp.get(position).GetValue12(),
                    temp.get(position).GetValue13(),
                    temp.get(position).GetValue14()
            );
        }
        else if(value == 1) {
            // value 1 puts new_value in the GetValue1 slot; each later branch moves the replaced
            // slot one place further along, up to value 14.
            newSetting = new MapSetting(
                    MapSettingPosition.values()[position],
                    temp.get(position).GetValue(),
                    new_value,
                    temp.get(position).GetValue2(),
                    temp.get(position).GetValue3(),
                    temp.get(position).GetValue4(),
                    temp.get(position).GetValue5(),
                    temp.get(position).GetValue6(),
                    temp.get(position).GetValue7(),
                    temp.get(position).GetValue8(),
                    temp.get(position).GetValue9(),
                    temp.get(position).GetValue10(),
                    temp.get(position).GetValue11(),
                    temp.get(position).GetValue12(),
                    temp.get(position).GetValue13(),
                    temp.get(position).GetValue14()
            );
        }
        else if(value == 2){
            newSetting = new MapSetting(
                    MapSettingPosition.values()[position],
                    temp.get(position).GetValue(),
                    temp.get(position).GetValue1(),
                    new_value,
                    temp.get(position).GetValue3(),
                    temp.get(position).GetValue4(),
                    temp.get(position).GetValue5(),
                    temp.get(position).GetValue6(),
                    temp.get(position).GetValue7(),
                    temp.get(position).GetValue8(),
                    temp.get(position).GetValue9(),
                    temp.get(position).GetValue10(),
                    temp.get(position).GetValue11(),
                    temp.get(position).GetValue12(),
                    temp.get(position).GetValue13(),
                    temp.get(position).GetValue14()
            );
        }
        else if(value == 3) {
            newSetting = new MapSetting(
                    MapSettingPosition.values()[position],
                    temp.get(position).GetValue(),
                    temp.get(position).GetValue1(),
                    temp.get(position).GetValue2(),
                    new_value,
                    temp.get(position).GetValue4(),
                    temp.get(position).GetValue5(),
                    temp.get(position).GetValue6(),
                    temp.get(position).GetValue7(),
                    temp.get(position).GetValue8(),
                    temp.get(position).GetValue9(),
                    temp.get(position).GetValue10(),
                    temp.get(position).GetValue11(),
                    temp.get(position).GetValue12(),
                    temp.get(position).GetValue13(),
                    temp.get(position).GetValue14()
            );
        }
        else if(value == 4) {
            newSetting = new MapSetting(
                    MapSettingPosition.values()[position],
                    temp.get(position).GetValue(),
                    temp.get(position).GetValue1(),
                    temp.get(position).GetValue2(),
                    temp.get(position).GetValue3(),
                    new_value,
                    temp.get(position).GetValue5(),
                    temp.get(position).GetValue6(),
                    temp.get(position).GetValue7(),
                    temp.get(position).GetValue8(),
                    temp.get(position).GetValue9(),
                    temp.get(position).GetValue10(),
                    temp.get(position).GetValue11(),
                    temp.get(position).GetValue12(),
                    temp.get(position).GetValue13(),
                    temp.get(position).GetValue14()
            );
        }
        else if(value == 5) {
            newSetting = new MapSetting(
                    MapSettingPosition.values()[position],
                    temp.get(position).GetValue(),
                    temp.get(position).GetValue1(),
                    temp.get(position).GetValue2(),
                    temp.get(position).GetValue3(),
                    temp.get(position).GetValue4(),
                    new_value,
                    temp.get(position).GetValue6(),
                    temp.get(position).GetValue7(),
                    temp.get(position).GetValue8(),
                    temp.get(position).GetValue9(),
                    temp.get(position).GetValue10(),
                    temp.get(position).GetValue11(),
                    temp.get(position).GetValue12(),
                    temp.get(position).GetValue13(),
                    temp.get(position).GetValue14()
            );
        }
        else if(value == 6) {
            newSetting = new MapSetting(
                    MapSettingPosition.values()[position],
                    temp.get(position).GetValue(),
                    temp.get(position).GetValue1(),
                    temp.get(position).GetValue2(),
                    temp.get(position).GetValue3(),
                    temp.get(position).GetValue4(),
                    temp.get(position).GetValue5(),
                    new_value,
                    temp.get(position).GetValue7(),
                    temp.get(position).GetValue8(),
                    temp.get(position).GetValue9(),
                    temp.get(position).GetValue10(),
                    temp.get(position).GetValue11(),
                    temp.get(position).GetValue12(),
                    temp.get(position).GetValue13(),
                    temp.get(position).GetValue14()
            );
        }

        else if(value == 7) {
            newSetting = new MapSetting(
                    MapSettingPosition.values()[position],
                    temp.get(position).GetValue(),
                    temp.get(position).GetValue1(),
                    temp.get(position).GetValue2(),
                    temp.get(position).GetValue3(),
                    temp.get(position).GetValue4(),
                    temp.get(position).GetValue5(),
                    temp.get(position).GetValue6(),
                    new_value,
                    temp.get(position).GetValue8(),
                    temp.get(position).GetValue9(),
                    temp.get(position).GetValue10(),
                    temp.get(position).GetValue11(),
                    temp.get(position).GetValue12(),
                    temp.get(position).GetValue13(),
                    temp.get(position).GetValue14()
            );
        }
        else if(value == 8) {
            newSetting = new MapSetting(
                    MapSettingPosition.values()[position],
                    temp.get(position).GetValue(),
                    temp.get(position).GetValue1(),
                    temp.get(position).GetValue2(),
                    temp.get(position).GetValue3(),
                    temp.get(position).GetValue4(),
                    temp.get(position).GetValue5(),
                    temp.get(position).GetValue6(),
                    temp.get(position).GetValue7(),
                    new_value,
                    temp.get(position).GetValue9(),
                    temp.get(position).GetValue10(),
                    temp.get(position).GetValue11(),
                    temp.get(position).GetValue12(),
                    temp.get(position).GetValue13(),
                    temp.get(position).GetValue14()
            );
        }
        else if(value == 9) {
            newSetting = new MapSetting(
                    MapSettingPosition.values()[position],
                    temp.get(position).GetValue(),
                    temp.get(position).GetValue1(),
                    temp.get(position).GetValue2(),
                    temp.get(position).GetValue3(),
                    temp.get(position).GetValue4(),
                    temp.get(position).GetValue5(),
                    temp.get(position).GetValue6(),
                    temp.get(position).GetValue7(),
                    temp.get(position).GetValue8(),
                    new_value,
                    temp.get(position).GetValue10(),
                    temp.get(position).GetValue11(),
                    temp.get(position).GetValue12(),
                    temp.get(position).GetValue13(),
                    temp.get(position).GetValue14()
            );
        }
        else if(value == 10) {
            newSetting = new MapSetting(
                    MapSettingPosition.values()[position],
                    temp.get(position).GetValue(),
                    temp.get(position).GetValue1(),
                    temp.get(position).GetValue2(),
                    temp.get(position).GetValue3(),
                    temp.get(position).GetValue4(),
                    temp.get(position).GetValue5(),
                    temp.get(position).GetValue6(),
                    temp.get(position).GetValue7(),
                    temp.get(position).GetValue8(),
                    temp.get(position).GetValue9(),
                    new_value,
                    temp.get(position).GetValue11(),
                    temp.get(position).GetValue12(),
                    temp.get(position).GetValue13(),
                    temp.get(position).GetValue14()
            );
        }
        else if(value == 11) {
            newSetting = new MapSetting(
                    MapSettingPosition.values()[position],
                    temp.get(position).GetValue(),
                    temp.get(position).GetValue1(),
                    temp.get(position).GetValue2(),
                    temp.get(position).GetValue3(),
                    temp.get(position).GetValue4(),
                    temp.get(position).GetValue5(),
                    temp.get(position).GetValue6(),
                    temp.get(position).GetValue7(),
                    temp.get(position).GetValue8(),
                    temp.get(position).GetValue9(),
                    temp.get(position).GetValue10(),
                    new_value,
                    temp.get(position).GetValue12(),
                    temp.get(position).GetValue13(),
                    temp.get(position).GetValue14()
            );
        }
        else if(value == 12) {
            newSetting = new MapSetting(
                    MapSettingPosition.values()[position],
                    temp.get(position).GetValue(),
                    temp.get(position).GetValue1(),
                    temp.get(position).GetValue2(),
                    temp.get(position).GetValue3(),
                    temp.get(position).GetValue4(),
                    temp.get(position).GetValue5(),
                    temp.get(position).GetValue6(),
                    temp.get(position).GetValue7(),
                    temp.get(position).GetValue8(),
                    temp.get(position).GetValue9(),
                    temp.get(position).GetValue10(),
                    temp.get(position).GetValue11(),
                    new_value,
                    temp.get(position).GetValue13(),
                    temp.get(position).GetValue14()
            );
        }
        else if(value == 13) {
            newSetting = new MapSetting(
                    MapSettingPosition.values()[position],
                    temp.get(position).GetValue(),
                    temp.get(position).GetValue1(),
                    temp.get(position).GetValue2(),
                    temp.get(position).GetValue3(),
                    temp.get(position).GetValue4(),
                    temp.get(position).GetValue5(),
                    temp.get(position).GetValue6(),
                    temp.get(position).GetValue7(),
                    temp.get(position).GetValue8(),
                    temp.get(position).GetValue9(),
                    temp.get(position).GetValue10(),
                    temp.get(position).GetValue11(),
                    temp.get(position).GetValue12(),
                    new_value,
                    temp.get(position).GetValue14()
            );
        }
        else if(value == 14) {
            newSetting = new MapSetting(
                    MapSettingPosition.values()[position],
                    temp.get(position).GetValue(),
                    temp.get(position).GetValue1(),
                    temp.get(position).GetValue2(),
                    temp.get(position).GetValue3(),
                    temp.get(position).GetValue4(),
                    temp.get(position).GetValue5(),
                    temp.get(position).GetValue6(),
                    temp.get(position).GetValue7(),
                    temp.get(position).GetValue8(),
                    temp.get(position).GetValue9(),
                    temp.get(position).GetValue10(),
                    temp.get(position).GetValue11(),
                    temp.get(position).GetValue12(),
                    temp.get(position).GetValue13(),
                    new_value
            );
        }
        else {
            // Fallback for any other value, including negatives: a copy of the current row with
            // every slot unchanged.
            newSetting = new MapSetting(
                    MapSettingPosition.values()[position],
                    temp.get(position).GetValue(),
                    temp.get(position).GetValue1(),
                    temp.get(position).GetValue2(),
                    temp.get(position).GetValue3(),
                    temp.get(position).GetValue4(),
                    temp.get(position).GetValue5(),
                    temp.get(position).GetValue6(),
                    temp.get(position).GetValue7(),
                    temp.get(position).GetValue8(),
                    temp.get(position).GetValue9(),
                    temp.get(position).GetValue10(),
                    temp.get(position).GetValue11(),
                    temp.get(position).GetValue12(),
                    temp.get(position).GetValue13(),
                    temp.get(position).GetValue14()
            );
        }
        // Replaces the row in place, so the list size and the positions of the other rows stay the
        // same.
        mSettings.set(position, newSetting);

        // Rebuild the raw map string from the current settings
        String rawData = "#M";
        // Each row is written as "+" before each of its fifteen slots and "=" at the end. When
        // Initiate splits this on "=" and "+", it gets "#M" or "" at index 0 and the slots at
        // indices 1 to 15.
        for(int i = 0; i < mSettings.size(); i++){
            rawData += "+";
            // The row's GetValue() gives a SettingValue, and that SettingValue's own GetValue()
            // supplies the appended text.
            rawData += temp.get(i).GetValue().GetValue();
            rawData += "+";
            rawData += temp.get(i).GetValue1().GetValue();
            rawData += "+";
            rawData += temp.get(i).GetValue2().GetValue();
            rawData += "+";
            rawData += temp.get(i).GetValue3().GetValue();
            rawData += "+";
            rawData += temp.get(i).GetValue4().GetValue();
            rawData += "+";
            rawData += temp.get(i).GetValue5().GetValue();
            rawData += "+";
            rawData += temp.get(i).GetValue6().GetValue();
            rawData += "+";
            rawData += temp.get(i).GetValue7().GetValue();
            rawData += "+";
            rawData += temp.get(i).GetValue8().GetValue();
            rawData += "+";
            rawData += temp.get(i).GetValue9().GetValue();
            rawData += "+";
            rawData += temp.get(i).GetValue10().GetValue();
            rawData += "+";
            rawData += temp.get(i).GetValue11().GetValue();
            rawData += "+";
            rawData += temp.get(i).GetValue12().GetValue();
            rawData += "+";
            rawData += temp.get(i).GetValue13().GetValue();
            rawData += "+";
            // Fifteenth slot, read back by Initiate as field 15.
            rawData += temp.get(i).GetValue14().GetValue();
            rawData += "=";
        }
        // The "~" makes the piece after the last "=" non-empty, so split keeps it and Initiate
        // skips it instead of dropping the final row. The serial is not written into this string.
        mRawData = rawData + "~";
    }
}
