/*
 * Lets the user view and change the controller's throttle map, either live or as a preview of a
 * saved map file. With no intent extras, data arrives over Bluetooth. GetBluetoothData turns each
 * received string into a Throttle or feeds it to the map already held, and ProcessBluetoothData
 * adopts the first non-empty Throttle and builds the list, asking again otherwise. With extras,
 * which loadDataFromFile passes when it restarts this activity, the map is built from the stored
 * raw data and the activity runs in preview mode. In that mode, spinner changes stay in memory
 * until Send pushes every setting or Save writes the file. Maps are saved as JSON .map files in
 * the folder below, and each save starts an uploadFile task.
 */
package solsavik.haldexcontroller;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import solsavik.library.SettingValue;
import solsavik.library.Throttle;
import solsavik.library.ThrottleSetting;
import solsavik.library.ThrottleSettingPosition;

public class ThrottleSettingsActivity extends ParentActivity {

    /**
     * True only when the activity was opened with extras; SendSetting then keeps changes local
     * instead of sending each one.
     */
    Boolean preview = false;
    /**
     * Name of the previewed file without the .map suffix; the Save button overwrites that file
     * with an empty description.
     */
    String loadedfilename;
    ThrottleSettingsListviewAdapter adapter;

    private Throttle mThrottle;
    /**
     * Holds every saved throttle map, under Documents/HaldexController/maps/throttle on shared
     * external storage; saving, loading and file listing all use it.
     */
    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/" + "HaldexController" +"/maps/throttle");

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is added inside the parent's content frame, and the drawer indicator is
        // hidden.
        getLayoutInflater().inflate(R.layout.layout_throttlesettings, findViewById(R.id.content_frame));
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);

        final TextView MapName = findViewById(R.id.textViewMapName);

        final Button SaveButton = findViewById(R.id.buttonSave);
        SaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both buttons do nothing until a map is held.
                if (mThrottle == null) {
                    return;
                }
                writeFileExternalStorage(loadedfilename,"");
            }
        });

        final Button SendButton = findViewById(R.id.buttonSend);
        SendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mThrottle == null) {
                    return;
                }
                saveDataToController();
            }
        });

        // Extras carry a map file passed in by loadDataFromFile: "config" holds the raw data and
        // "name" the file name. The name label and the Save and Send buttons are shown only in
        // this case.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
            String RawData = bundle.getString("config");
            loadedfilename = bundle.getString("name");

            MapName.setText("Preview: "+loadedfilename);
            MapName.setVisibility(View.VISIBLE);
            SaveButton.setVisibility(View.VISIBLE);
            SendButton.setVisibility(View.VISIBLE);

            preview = true;

            if (RawData != null) {
                mThrottle = new Throttle(RawData);

                ListView listView = this.findViewById(R.id.listView);
                adapter = new ThrottleSettingsListviewAdapter(this, R.layout.layout_listview_item, Arrays.asList(ThrottleSettingPosition.values()));
                listView.setAdapter(adapter);
                // Asks the controller for its serial; the reply goes through GetBluetoothData into
                // the held map's Update.
                SendBluetoothData("~get=info=serial#");
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle gets the first chance to handle the item.
        if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.loadmap:
                popupLoadFiles();
                break;

            case R.id.savemap:
                // Both save entries need a held map with raw data. Current throttle settings are
                // requested before the dialog opens, and replies reach mThrottle through
                // GetBluetoothData, so a reply that arrives before the user confirms becomes part
                // of what is written.
                if(mThrottle != null) {
                    if (mThrottle.GetRawData() != null) {
                        SendBluetoothData("~get=settings=throttleset#");
                        popupSave();
                    }
                    else {
                        Toast.makeText(getBaseContext(), "No data to save..", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(getBaseContext(), "No data to save..", Toast.LENGTH_SHORT).show();
                }
                break;

            case R.id.savenewmap:
                if(mThrottle != null) {
                    if (mThrottle.GetRawData() != null) {
                        SendBluetoothData("~get=settings=throttleset#");
                        popupSaveNew();
                    }
                    else {
                        Toast.makeText(getBaseContext(), "No data to save..", Toast.LENGTH_SHORT).show();
                    }
                }
                else {
                    Toast.makeText(getBaseContext(), "No data to save..", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    public Throttle GetThrottle() {
        return mThrottle; }

    /**
     * id is the row position. It is used both to update the held map and to pick the
     * ThrottleSettingPosition with that ordinal. The held map is updated even in preview mode;
     * only the Bluetooth send is skipped there.
     */
    public void SendSetting(int id, SettingValue value){
        if (this.mThrottle != null) {
            this.mThrottle.updateSetting(id, value);
        }
        ThrottleSetting throttle = new ThrottleSetting(ThrottleSettingPosition.values()[id], value);
        if(!preview)
        SendBluetoothData(throttle.toString());
    }

    @Override
    public void ProcessBluetoothData(Object data) {
        // Once a map is held, later data is ignored here; the held map is still updated in
        // GetBluetoothData.
        if (this.mThrottle != null) return;

        if (data instanceof Throttle) {
            Throttle throttle = (Throttle)data;
            if (!throttle.IsEmpty()) {
                this.mThrottle = throttle;
                adapter = new ThrottleSettingsListviewAdapter(this, R.layout.layout_listview_item, Arrays.asList(ThrottleSettingPosition.values()));
                ((ListView)findViewById(R.id.listView)).setAdapter(adapter);
                return;
            }
        }
        // No usable map yet, so the serial and throttle settings are requested again. This repeats
        // for each reply until a non-empty Throttle arrives.
        SendBluetoothData("~get=info=serial#");
        SendBluetoothData("~get=settings=throttleset#");
    }

    @Override
    public Object GetBluetoothData(String data) {
        // A message starting with #3 that splits into two parts at "+" has its second part shown
        // as a toast with every "~" removed; for example, "#3+Done~" shows "Done". The message is
        // still handled below.
        if (data.startsWith("#3")) {
            String[] msg = data.split("\\+");
            if (msg.length == 2) {
                Toast.makeText(getBaseContext(), msg[1].replace("~", ""), Toast.LENGTH_SHORT).show();
            }
        }
        // While a map is held, each message updates it in place and the same object is returned;
        // otherwise a new Throttle is built from the message.
        if (this.mThrottle != null) {
            this.mThrottle.Update(data);
            return this.mThrottle;
        }
        return new Throttle(data);
    }
    /**
     * Asks for a new file name and a description. An empty name is refused, and an existing file
     * with the same name is overwritten.
     */
    private void popupSaveNew() {
        isStoragePermissionGranted();
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setTitle("Save map");
        mBuilder.setCancelable(false);
        View mView = LayoutInflater.from(this).inflate(R.layout.popup_save_new_dialog, null);

        final EditText Name = mView.findViewById(R.id.userName);
        final EditText Discription = mView.findViewById(R.id.password);
        Button button_accept = mView.findViewById(R.id.button_save_user_data);
        Button button_cancel = mView.findViewById(R.id.button_cancel_user_data);
        mBuilder.setView(mView);
        final AlertDialog dialog = mBuilder.create();
        dialog.show();

        button_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = Name.getText().toString();
                String discription = Discription.getText().toString();

                if (name.equals("")){
                    Toast.makeText(getBaseContext(), "Enter name!", Toast.LENGTH_SHORT).show();
                }
                else {
                    writeFileExternalStorage(name,discription);
                    // Clearing the map after a save lets ProcessBluetoothData adopt the next
                    // Throttle it receives; until then, Save and Send do nothing.
                    mThrottle = null;
                    dialog.cancel();
                }
            }
        });

        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }
    /**
     * Offers the existing map files for overwriting. The dialog opens even when there are none,
     * but accepting then only shows a toast.
     */
    private void popupSave() {
        isStoragePermissionGranted();
        final ArrayList<String> data = searchfiles(folder);

        if(data.isEmpty()){
            Toast.makeText(getBaseContext(), "No saves available", Toast.LENGTH_SHORT).show();
        }
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setTitle("Save map");
        mBuilder.setCancelable(false);
        View mView = LayoutInflater.from(this).inflate(R.layout.popup_save_dialog, null);

        Button button_accept = mView.findViewById(R.id.button_save_user_data);
        Button button_cancel = mView.findViewById(R.id.button_cancel_user_data);
        final Spinner SpinnerSaveNames = mView.findViewById(R.id.spinnerSaveNames);

        SpinnerSaveNames.setAdapter(new ArrayAdapter(this, R.layout.layout_spinner_dropdown_item, data));
        mBuilder.setView(mView);
        final AlertDialog dialog = mBuilder.create();
        dialog.show();

        button_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if(data.isEmpty()){
                    Toast.makeText(getBaseContext(), "No file selected", Toast.LENGTH_SHORT).show();
                }
                else {
                    // Overwrites the chosen file under the same name, with an empty description.
                    writeFileExternalStorage(SpinnerSaveNames.getSelectedItem().toString(),"");
                    mThrottle = null;
                    dialog.cancel();
                }
            }
        });

        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialog.cancel();
            }
        });
    }
    /**
     * Lists the saved maps and loads the chosen one through loadDataFromFile. With no files the
     * dialog still opens, and accepting only shows a toast.
     */
    private void popupLoadFiles() {

        final ArrayList<String> data = searchfiles(folder);


        if(data.isEmpty()){
            Toast.makeText(getBaseContext(), "No saves avaiable", Toast.LENGTH_SHORT).show();
        }

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setTitle("Load map");

        mBuilder.setCancelable(false);


        View mView = LayoutInflater.from(this).inflate(R.layout.popup_load_dialog, null);

        Button button_accept = mView.findViewById(R.id.button_save_user_data);
        Button button_cancel = mView.findViewById(R.id.button_cancel_user_data);
        final Spinner SpinnerSaveNames = mView.findViewById(R.id.spinnerSaveNames);

        SpinnerSaveNames.setAdapter(new ArrayAdapter(this, R.layout.layout_spinner_dropdown_item, data));

        mBuilder.setView(mView);
        final AlertDialog dialog = mBuilder.create();
        dialog.show();

        button_accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if(data.isEmpty()){
                    Toast.makeText(getBaseContext(), "No file selected.", Toast.LENGTH_SHORT).show();
                }
                else {
                    loadDataFromFile(SpinnerSaveNames.getSelectedItem().toString());
                    dialog.cancel();
                }
            }
        });

        button_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }
    /**
     * Writes the held map as JSON to folder/name.map, replacing any file of that name, then starts
     * an upload of that file. Nothing is written when no map is held or storage is not mounted.
     */
    public void writeFileExternalStorage(String name, String discription_txt) {
        if( mThrottle == null){
            Toast.makeText(getBaseContext(),"No data", Toast.LENGTH_SHORT).show();
            return;
        }
        String timeStamp = new SimpleDateFormat("dd-MM-yyyy_HHmmss").format(new Date());
        String fileName = name + ".map";

        String extState = android.os.Environment.getExternalStorageState();
        if(!extState.equals(android.os.Environment.MEDIA_MOUNTED))
        {
            Toast.makeText(getBaseContext(),"Storage mount issue", Toast.LENGTH_SHORT).show();
            return;
        }

        File file = new File(folder, fileName);

        // A failure to create the folder is only logged; the write below then fails and is
        // reported by the catch block.
        if (!folder.exists()){
            if (!folder.mkdirs()){
                Log.d("error", "failed to create directory");
            }
        }

        // Gson serializes the Throttle, and the JSON is parsed back into an object so mapname and
        // discription can be added beside its fields.
        Gson gson = new Gson();
        String map = gson.toJson(mThrottle);

        JsonParser MapJsonParser = new JsonParser();
        JsonObject mapjson= MapJsonParser.parse(map).getAsJsonObject();

        mapjson.addProperty("mapname", name);
        mapjson.addProperty("discription", discription_txt);

        String finalmapjson = mapjson.toString();

        try {
            file.createNewFile();
            try (FileOutputStream fOut = new FileOutputStream(file, false)) {
                fOut.write(finalmapjson.getBytes());
                fOut.flush();
            }
            // The upload receives the file path, the map's serial and its map type, and starts
            // only after the write succeeded.
            new uploadFile().execute(file.getAbsolutePath(),mThrottle.GetSerial(),mThrottle.MapType());
            Toast.makeText(getBaseContext(),"Saved! ", Toast.LENGTH_SHORT).show();
        }
        catch (Exception e) {
            Toast.makeText(getBaseContext(),"Save issue: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
    /**
     * Reads folder/name.map and, if it holds a throttle map, restarts this activity in preview
     * mode with that map, finishing the current instance.
     */
    public void loadDataFromFile(String name){
        String line;

        String json ="";
        try (FileInputStream fstream = new FileInputStream(folder+"/"+name+".map")) {
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            // Lines are joined without line breaks; the JSON written by writeFileExternalStorage
            // is a single line. On a read error, the partial or empty text is still parsed.
            while ((line = br.readLine()) != null) {
                json += line;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        Gson gson = new Gson();

        Throttle throttle = gson.fromJson(json, Throttle.class);
        // Only maps whose MapType is "throttle" are accepted. Empty or unread data gives no map.
        if(throttle == null || throttle.MapType() == null || !throttle.MapType().equals("throttle")){
            Toast.makeText(getBaseContext(), "Wrong map! ", Toast.LENGTH_SHORT).show();
        }
        else {
            // A new instance of this activity is started so that its onCreate takes the extras
            // path and enters preview mode.
            Intent offlineintent = new Intent(getApplicationContext(), ThrottleSettingsActivity.class);
            // Pass RawData
            Bundle bundle = new Bundle();
            bundle.putString("config", throttle.GetRawData());
            bundle.putString("name", name);
            offlineintent.putExtras(bundle);
            startActivity(offlineintent);
            finish();
        }
    }
    /**
     * Sends each setting of the held map to the controller in order, pausing 50 ms after each on
     * the calling thread, so n settings take at least n × 50 ms. It then restarts this activity
     * without extras, leaving preview mode so the new instance gets its map over Bluetooth.
     * Callers must make sure a map is held, as the Send button does.
     */
    public void saveDataToController(){
        for (int i=0; i<mThrottle.GetSettings().size();i++){
            SendBluetoothData(mThrottle.GetSettings().get(i).toString());

            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Log.i("error", "thread");
            }
        }
        startActivity(new Intent(getApplicationContext(), ThrottleSettingsActivity.class));
        finish();

    }

}
