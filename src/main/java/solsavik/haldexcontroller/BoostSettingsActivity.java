/*
 * Shows the boost pressure settings as a list once a non-empty Boost arrives over Bluetooth, and
 * sends each changed value back. GetBluetoothData wraps every received string in a Boost;
 * ProcessBluetoothData keeps the first non-empty one, builds the list from it and otherwise asks
 * for the settings again.
 */
package solsavik.haldexcontroller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.ListView;

import java.util.Arrays;

import solsavik.library.Boost;
import solsavik.library.BoostSetting;
import solsavik.library.BoostSettingPressure;
import solsavik.library.SettingValue;

public class BoostSettingsActivity extends ParentActivity {
    private Boost mBoost;
    BoostSettingsListviewAdapter adapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        // Inflate the boost settings layout into the content frame
        inflater.inflate(R.layout.layout_boostsettings, findViewById(R.id.content_frame));
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public Boost GetBoost()
    {
        return mBoost;
    }

    /**
     * pos is a row index; it maps onto BoostSettingPressure.values() because the list is built
     * from that array in order.
     */
    public void SendSetting(int pos, SettingValue value) {
        SendBluetoothData(new BoostSetting(BoostSettingPressure.values()[pos], value).toString());
    }

    @Override
    public void ProcessBluetoothData(Object data) {
        // Once a Boost is held, all later data is ignored, so the list adapter is set at most
        // once.
        if(mBoost != null) return;
        if(data instanceof Boost)
            if(!((Boost) data).IsEmpty())
            {
                mBoost = (Boost)data;
                ListView listView = findViewById(R.id.listView);
                adapter = new BoostSettingsListviewAdapter(this, R.layout.layout_listview_item, Arrays.asList(BoostSettingPressure.values()));
                listView.setAdapter(adapter);
                return;
            }

        // Reached for any non-Boost or empty Boost, so the request repeats until usable settings
        // arrive.
        SendBluetoothData("~get=settings=boostset#");
    }

    @Override
    public Object GetBluetoothData(String recievedString) {
        return new Boost(recievedString);
    }
}
