/*
 * Ten interval labels, each carrying an index from 0 to 9 that equals its ordinal and a
 * description from "Int 1" to "Int 10". Map2 picks a constant by ordinal for each row.
 */
package solsavik.library;

public enum Map2Intervals {
    Zero(0, "Int 1"),
    Ten(1, "Int 2"),
    Twenty(2, "Int 3"),
    Thirty(3, "Int 4"),
    Forty(4, "Int 5"),
    Fifty(5, "Int 6"),
    Sixty(6, "Int 7"),
    Seventy(7, "Int 8"),
    Eighty(8, "Int 9"),
    Ninety(9, "Int 10");

    private int _value = 0;
    private String _description = "";

    Map2Intervals(Integer value, String description){
        _description = description;
        _value = value;
    }

    public int GetValue() {
        return _value;
    }

    public String GetDescription() {
        return _description;
    }

    /**
     * Changes the shared enum constant, so the new description is seen everywhere that constant is
     * used.
     */
    public void SetDescription(String value){
        _description = value;
    }
}
