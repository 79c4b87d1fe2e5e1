/*
 * Shows the Haldex map settings received over Bluetooth and sends edits back. Each incoming string
 * is first turned into a Map by GetBluetoothData, then handed to ProcessBluetoothData.
 * ProcessBluetoothData keeps the first non-empty map and fills the list with one row per
 * MapSettingPosition. If no usable map has arrived, it requests one with "~get=settings=mapset#".
 * SendSetting sends "~setmap=<map>=<position value>+<setting value>#".
 */
package solsavik.haldexcontroller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

import solsavik.library.Map;
import solsavik.library.MapSettingPosition;
import solsavik.library.SettingValue;

public class MapSettingsActivity extends ParentActivity {

	private Map mMap;
	int counter;
	MapSettingsListviewAdapter adapter;
	
	TextView textView_map;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = getLayoutInflater();
		
		FrameLayout contentFrame = findViewById(R.id.content_frame);
		inflater.inflate(R.layout.layout_map, contentFrame);

		actionBarDrawerToggle.setDrawerIndicatorEnabled(false);

		textView_map = findViewById(R.id.textView_map);

	}
	
    public Map GetMap()
    {
		return mMap;
    }
    
    /**
     * mapsetting_position is an index into MapSettingPosition.values(), not the position's own
     * value, so it must be within that array's range.
     */
    public void SendSetting(int mapsetting_position, int map_number, SettingValue setting_value)
    {
        String cmd = "~" + "setmap" + "=";

        cmd += map_number + "=";

        cmd += MapSettingPosition.values()[mapsetting_position].GetValue() + "+";

        cmd += setting_value.GetValue();

        cmd += "#";

        SendBluetoothData(cmd);
    }
    
	@Override 
	public void ProcessBluetoothData(Object object)
	{
		// Once a map is held, later replies are ignored, so the list is built only once.
		if (mMap != null)
			return;
		
		if (object != null)
		{
			if (object instanceof Map)
			{
				Map map = (Map)object;
				
				if (!map.IsEmpty())
				{
					mMap = map;
					
					if (mMap.HasProblem())
					{
						Toast.makeText(getBaseContext(), "Error: Problem with data map will be reset", Toast.LENGTH_SHORT).show();
						
						SendBluetoothData("~" + "set" + "=" + "settings" + "=" + "clearmap" + "#");
						// The faulty map is not kept; the cleared one is asked for below.
						mMap = null;
						// Passing null falls through to the request below, asking again for the
						// map after the clear command.
						ProcessBluetoothData(null);
						return;
					}
					
					ListView listView = findViewById(R.id.listView); 
					
					adapter = new MapSettingsListviewAdapter(this, R.layout.layout_map_listview_item, Arrays.asList(MapSettingPosition.values()));
					listView.setAdapter(adapter);   
					
					return; 
				}							
			}
		}

		// Reached on null, a non-Map object or an empty map.
		SendBluetoothData("~" + "get" + "=" + "settings" + "=" + "mapset" + "#");
	}
    
    @Override
    public Object GetBluetoothData(String value)
    {
		// A reply starting "#3" with exactly one '+' shows the text after it, minus '~', as a
		// toast. Every reply is still parsed into a Map.
		if (value.startsWith("#3"))
		{
			String[] split = value.split("\\+");
			
			if (split.length == 2)
				Toast.makeText(getBaseContext(), split[1].replace("~", ""), Toast.LENGTH_SHORT).show();
		}
		
		return new Map(value);
    }
}
