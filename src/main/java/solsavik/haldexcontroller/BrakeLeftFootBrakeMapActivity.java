/*
 * Shows the left foot brake map as a list once a non-empty LeftFootBrake arrives over Bluetooth,
 * and sends single setting changes back. GetBluetoothData also reacts to two reply forms: one
 * starting with #3 is shown as a toast, one starting with #2 may store a serial in mSerial. Until
 * a non-empty map is held, ProcessBluetoothData requests the serial and the settings again.
 */
package solsavik.haldexcontroller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Arrays;

import solsavik.library.LeftFootBrake;
import solsavik.library.LeftFootBrakeSetting;
import solsavik.library.LeftFootBrakeSettingPosition;
import solsavik.library.SettingValue;

public class BrakeLeftFootBrakeMapActivity extends ParentActivity {
    private LeftFootBrake mLeftFootBrake;
    private String mSerial;
    BrakeFootBrakeSettingsListviewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        // Inflate the left foot brake map layout into the content frame
        inflater.inflate(R.layout.layout_brake_lfb_mapedit, findViewById(R.id.content_frame));
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public LeftFootBrake GetLeftFootBrake() {
        return mLeftFootBrake;
    }

    public void SendSetting(int pos, SettingValue value) {
        SendBluetoothData(new LeftFootBrakeSetting(LeftFootBrakeSettingPosition.values()[pos], value).toString());
    }

    @Override
    public void ProcessBluetoothData(Object data) {
        // Once a map is held all data is ignored, so the adapter is set at most once.
        if(mLeftFootBrake != null) return;
        if(data instanceof LeftFootBrake)
            if(!((LeftFootBrake) data).IsEmpty())
            {
                mLeftFootBrake = (LeftFootBrake)data;
                ListView listView = findViewById(R.id.listView_lfpMap);
                adapter = new BrakeFootBrakeSettingsListviewAdapter(this,
                        R.layout.layout_listview_item, Arrays.asList(LeftFootBrakeSettingPosition.values()));
                listView.setAdapter(adapter);
                return;
            }


        // Both requests are sent on every non-map or empty reply until a usable map arrives.
        SendBluetoothData("~get=info=serial#");
        SendBluetoothData("~get=settings=lfbset#");
    }

    @Override
    public Object GetBluetoothData(String recievedString) {
        if(recievedString.startsWith("#3"))
        {
            // The plus sign is escaped because split takes a regex; only a reply of exactly two
            // parts is toasted, with its tildes removed.
            String[] infostring = recievedString.split("\\+");
            if (infostring.length == 2)
                Toast.makeText(getBaseContext(), infostring[1].replace("~", ""), Toast.LENGTH_SHORT).show();
        }
        if(recievedString.startsWith("#2"))
        {
            String[] infostring = recievedString.split("\\+");
            // For example #2+serial+AB~ splits into three parts and stores AB.
            if (infostring.length == 3 && infostring[1].equals("serial"))
                mSerial = infostring[2].replace("~", "");
        }

        // Built for every string, including the #3 and #2 forms handled above.
        return new LeftFootBrake(recievedString);
    }
}
