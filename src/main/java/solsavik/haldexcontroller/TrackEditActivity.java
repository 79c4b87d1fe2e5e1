/*
 * Shows and edits one speed's map of settings received over Bluetooth. onCreate reads which speed
 * to edit, labels the header and asks for the column labels (M2A) and row labels (M2T).
 * GetBluetoothData parses each incoming line, fills those labels and wraps the line in a Map2.
 * ProcessBluetoothData keeps the first non-empty Map2 without a problem and only then builds the
 * list; otherwise it requests the map for the chosen speed. Spinner changes in the list come back
 * through SendSetting.
 */
package solsavik.haldexcontroller;

import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import solsavik.library.Map2;
import solsavik.library.Map2Intervals;
import solsavik.library.SettingValue;

public class TrackEditActivity extends ParentActivity
{
    /**
     * Null until a usable map arrives and never replaced once set, so callers of GetMap must
     * handle null.
     */
    private Map2 mMap;
    TrackEditListviewAdapter adapter;
    int counter;
    TextView textView_ListView_Discription1, textView_ListView_Discription2, textView_ListView_Discription3, textView_ListView_Discription4, textView_ListView_Discription5, textView_ListView_Discription6, textView_ListView_Discription7, textView_ListView_Discription8, textView_ListView_Discription9, textView_ListView_Discription10;
    /**
     * 0 selects the low-speed map and 1 the high-speed map. It stays -1 without extras, and then
     * neither the header text nor a map request is issued; a bundle lacking "speed" gives 0.
     */
    int Map2Speed = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The screen's layout goes inside the parent activity's content frame rather than
        // replacing the whole content view.
        getLayoutInflater().inflate(R.layout.layout_trackedit, findViewById(R.id.content_frame));

        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
        Bundle extras = getIntent().getExtras();
        if(extras != null)
            Map2Speed = extras.getInt("speed");

        TextView textView_ListView_Discription0 = findViewById(R.id.textView_ListView_Discription0);
        textView_ListView_Discription1 = findViewById(R.id.textView_ListView_Discription1);
        textView_ListView_Discription2 =  findViewById(R.id.textView_ListView_Discription2);
        textView_ListView_Discription3 =  findViewById(R.id.textView_ListView_Discription3);
        textView_ListView_Discription4 =  findViewById(R.id.textView_ListView_Discription4);
        textView_ListView_Discription5 =  findViewById(R.id.textView_ListView_Discription5);
        textView_ListView_Discription6 =  findViewById(R.id.textView_ListView_Discription6);
        textView_ListView_Discription7 =  findViewById(R.id.textView_ListView_Discription7);
        textView_ListView_Discription8 =  findViewById(R.id.textView_ListView_Discription8);
        textView_ListView_Discription9 =  findViewById(R.id.textView_ListView_Discription9);
        textView_ListView_Discription10 =  findViewById(R.id.textView_ListView_Discription10);

        if (Map2Speed == 0) //low
            textView_ListView_Discription0.setText("Low Speed");
        else if(Map2Speed == 1) //high
            textView_ListView_Discription0.setText("High Speed");

        // Only the label requests go out here; the map itself is requested by ProcessBluetoothData
        // when it is handed something that is not a usable map.
        SendBluetoothData("~get=settings=M2A#");
        SendBluetoothData("~get=settings=M2T#");
    }

    public Map2 GetMap()
    {
        return mMap;
    }

    /**
     * Builds "~setmap2=<row>=<interval value>+<speed>+<setting value>#". index picks a
     * Map2Intervals constant by position and the speed is the Map2Speed read at creation; e.g. row
     * 3 with index 0 begins "~setmap2=3=" followed by the first constant's value.
     */
    public void SendSetting(int speed, int index, int row, SettingValue value)
    {
        String data = "~setmap2=";

        data += row;
        data += "=";
        data += Map2Intervals.values()[index].GetValue();
        data += "+";
        data += Map2Speed;
        data += "+";
        data += value.GetValue();
        data += "#";

        SendBluetoothData(data);
    }

    @Override
    public void ProcessBluetoothData(Object data)
    {
        // Once a map is held every later call returns here, so the list is built only once.
        if (mMap != null)
            return;

        if(data instanceof Map2 && !((Map2)data).IsEmpty()) {
            mMap = (Map2)data;
            // A map with a problem is not kept: after the reset, the cleared map is asked for again.
            if (mMap.HasProblem())
            {
                Toast.makeText(getBaseContext(), "Error: Problem with data map will be reset", Toast.LENGTH_SHORT).show();
                SendBluetoothData("~set=clearmap2=1#");
                mMap = null;
                // Passing null takes the else branch, which asks again for the map of the current
                // speed.
                ProcessBluetoothData(null);
                return;
            }

            ListView listview = findViewById(R.id.listView);
            // The adapter reads mMap through GetMap, so it is created only after mMap has been
            // set.
            adapter = new TrackEditListviewAdapter(this, R.layout.layout_trackedit_listview_item, Arrays.asList(Map2Intervals.values()));
            listview.setAdapter(adapter);
        }
        else {
            if (Map2Speed == 0)
                SendBluetoothData("~get=settings=map2set#");
            else if (Map2Speed == 1)
                SendBluetoothData("~get=settings=map2seth#");
        }
    }

    @Override
    public Object GetBluetoothData(String data)
    {
        if(data.startsWith("#3"))
        {
            // Splits on a literal plus; the backslashes are needed because split takes a regular
            // expression. A status line must have exactly two fields, the prefix and the message.
            String[] fields = data.split("\\+");
            if (fields.length == 2)
                Toast.makeText(getBaseContext(), fields[1].replace("~",""), Toast.LENGTH_SHORT).show();
        }
        else if(data.startsWith("#M2A"))
        {
            String[] fields = data.split("\\+");
            // The prefix plus ten labels are needed; the last field has its "~" removed before
            // display.
            if (fields.length >= 11) {
                textView_ListView_Discription1.setText(fields[1]);
                textView_ListView_Discription2.setText(fields[2]);
                textView_ListView_Discription3.setText(fields[3]);
                textView_ListView_Discription4.setText(fields[4]);
                textView_ListView_Discription5.setText(fields[5]);
                textView_ListView_Discription6.setText(fields[6]);
                textView_ListView_Discription7.setText(fields[7]);
                textView_ListView_Discription8.setText(fields[8]);
                textView_ListView_Discription9.setText(fields[9]);
                textView_ListView_Discription10.setText(fields[10].replace("~",""));
            }
        }
        else if(data.startsWith("#M2T"))
        {
            String[] fields = data.split("\\+");
            if (fields.length >= 11)
            {
                // The descriptions are stored on the shared enum constants, which the adapter
                // later shows as row titles.
                Map2Intervals.Zero.SetDescription(fields[1]);
                Map2Intervals.Ten.SetDescription(fields[2]);
                Map2Intervals.Twenty.SetDescription(fields[3]);
                Map2Intervals.Thirty.SetDescription(fields[4]);
                Map2Intervals.Forty.SetDescription(fields[5]);
                Map2Intervals.Fifty.SetDescription(fields[6]);
                Map2Intervals.Sixty.SetDescription(fields[7]);
                Map2Intervals.Seventy.SetDescription(fields[8]);
                Map2Intervals.Eighty.SetDescription(fields[9]);
                Map2Intervals.Ninety.SetDescription(fields[10].replace("~",""));
            }
        }

        // Every line is wrapped in a Map2 whatever its prefix; ProcessBluetoothData ignores it
        // unless it is a non-empty Map2.
        return new Map2(data);
    }
}
