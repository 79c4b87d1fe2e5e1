/*
 * Edits a controller map in one of two modes and moves it between the Bluetooth link, JSON files
 * and the screen. Started without extras, the activity is live. It asks the ECU for the serial and
 * the map settings, GetBluetoothData turns each reply into a Map or updates the one held, and
 * ProcessBluetoothData keeps the first non-empty map without problems and lists it; each edit
 * through SendSetting goes to the ECU at once. Started with config and name extras, it previews a
 * saved file: edits stay local until Send pushes every value to the controller. The options menu
 * saves to or loads from .map files in folder, and loading restarts the activity as a preview.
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
import android.widget.FrameLayout;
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
import java.util.List;

import solsavik.library.Map;
import solsavik.library.MapSetting;
import solsavik.library.MapSettingPosition;
import solsavik.library.SettingValue;

public class MapEditActivity extends ParentActivity {

    /**
     * The one map shown and edited. It is null until a map is accepted from the ECU or built from
     * the config extra, and the save, send and menu handlers check it before doing anything.
     */
    private Map mMap;
    /**
     * Taken from the name extra; the Save button writes the map back to <name>.map under this name
     * with an empty description.
     */
    String loadedfilename;

    /**
     * Set only when the activity is started with extras. While true, SendSetting changes only the
     * local map, and the Send button may push the whole map.
     */
    Boolean preview = false;
    /**
     * Directory for saved maps. Files in it are named <name>.map, and writeFileExternalStorage
     * creates the directory if it is missing.
     */
    File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/HaldexController/maps/map");

    /*
    On create
    inflate layout
    set up the save and send buttons
    get extras from intent (if any) and show the loaded map as a preview
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout contentFrameLayout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.layout_mapedit, contentFrameLayout);

        //make it so that we can use the back arrow
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);

        final TextView textViewMapName = findViewById(R.id.textViewMapName);
        final Button saveButton = findViewById(R.id.buttonSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMap == null) {
                    return;
                }
                writeFileExternalStorage(loadedfilename, "");
            }
        });
        final Button sendButton = findViewById(R.id.buttonSend);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mMap == null || !preview) {
                    return;
                }
                saveDataToController();
            }
        });


        //get the extras from the intent in more pleasing form
        Bundle extras = getIntent().getExtras();

        // loadDataFromFile restarts this activity with config and name extras. Without extras the
        // map comes from the ECU through ProcessBluetoothData instead.
        if (extras != null) {

            String config = extras.getString("config");
            loadedfilename = extras.getString("name");

            textViewMapName.setText("Preview: " + loadedfilename);
            textViewMapName.setVisibility(View.VISIBLE);
            saveButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.VISIBLE);

            preview = true;


            if (config != null) {

                mMap = new Map(config);
                ListView listView = findViewById(R.id.listView);
                // The preview uses layout_listview_item, while a map taken from the ECU is listed
                // with layout_mapedit_listview_item.
                listView.setAdapter(new MapSettingsListviewAdapter(MapEditActivity.this, R.layout.layout_listview_item, Arrays.asList(MapSettingPosition.values())));


                // The serial reply goes through mMap.Update in GetBluetoothData.
                // ProcessBluetoothData then returns early because mMap is set, so the preview list
                // is not replaced.
                SendBluetoothData("~get=info=serial#");
            }





        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
            getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        // Load, save-over and save-new each open a dialog. The two save entries first require a
        // held map with raw data.
        switch (item.getItemId()) {
//The code below is the code for loading and saving a map

            case R.id.loadmap:
                popupLoadFiles();
                break;

            case R.id.savemap:
                if (mMap == null || mMap.GetRawData() == null) {
                    Toast.makeText(getBaseContext(), "No data to save..", Toast.LENGTH_SHORT).show();
                }
                else{
                    // The settings request goes out before the dialog opens. Replies that arrive
                    // while the dialog is up are applied to mMap by GetBluetoothData before the
                    // file is written.
                    SendBluetoothData("~get=settings=mapset#");
                    popupSave();
                }
                break;

            case R.id.savenewmap:
                if (mMap == null || mMap.GetRawData() == null) {
                    Toast.makeText(getBaseContext(), "No data to save..", Toast.LENGTH_SHORT).show();
                }
                else{
                    SendBluetoothData("~get=settings=mapset#");
                    popupSaveNew();
                }
                break;

        }
        // super is called for every item, including the ones handled above.
        return super.onOptionsItemSelected(item);
    }


    public Map GetMap() {
        return mMap;
    }


    public void SendSetting(int mapPositionIndex, int mapValue, SettingValue settingValue) {

        // The local map is always updated when present. Only in live mode is the change also sent,
        // for example mapValue 5, a position value of 20 and a setting value of 3 give
        // ~setmap=5=20+3#.
        if (mMap != null) {
            mMap.updateSetting(mapPositionIndex, mapValue, settingValue);
        }
        if (!preview) {
            String messageToEcu = "~setmap=" + mapValue + "=" + MapSettingPosition.values()[mapPositionIndex].GetValue() + "+" + settingValue.GetValue() + "#";
            SendBluetoothData(messageToEcu);
        }
    }


    @Override
    public void ProcessBluetoothData(Object object) {
        // Once a map is held, every later object is ignored, so the list is built only once per
        // activity.
        if (mMap != null) {
            return;
        }
        if (object instanceof Map) {
            Map tempmap = (Map) object;
            if (!tempmap.IsEmpty()) {
                mMap = tempmap;
                // A map with a problem is not shown: the ECU is told to clear its map, and the
                // cleared map is asked for again below.
                if (mMap.HasProblem()) {
                    Toast.makeText(getBaseContext(), "Error: Problem with data map will be reset", Toast.LENGTH_SHORT).show();
                    SendBluetoothData("~set=clearmap=1#");
                    mMap = null;
                    ProcessBluetoothData(null);
                    return;
                }
                ListView listView = findViewById(R.id.listView);
                listView.setAdapter(new MapSettingsListviewAdapter(MapEditActivity.this, R.layout.layout_mapedit_listview_item, Arrays.asList(MapSettingPosition.values())));
                return;
            }
        }

        // This is reached for a non-Map object, an empty map or the null from the reset above.
        // Asking again keeps polling the ECU until a usable map arrives.
        SendBluetoothData("~get=info=serial#");
        SendBluetoothData("~get=settings=mapset#");
    }

    @Override
    public Object GetBluetoothData(String data) {
        //We received a message from the ecu, let's act upon it :)
        //This function will ultimately return an object of type map which will undergo the ProcessBluetoothData() function
        //If we receive an error from the ECU show the error
        if (data.startsWith("#3")) {
            // An error such as #3+bad value~ splits into two parts, and the toast shows bad value
            // with the tildes removed. A reply with more than one plus sign shows nothing.
            String[] inputarray = data.split("\\+");
            if (inputarray.length == 2) {
                Toast.makeText(getBaseContext(), inputarray[1].replace("~", ""), Toast.LENGTH_SHORT).show();
            }

        }

        // Once a map is held, each reply updates it in place and the same object is returned.
        // Before that, every reply yields a fresh Map for ProcessBluetoothData to judge.
        if (mMap != null){
            mMap.Update(data);
            return mMap;
        }

        return new Map(data);


    }



//Below this point starts the saving procedures of a map
//Maps are saved in JSON format.

    private void popupSaveNew () {

        isStoragePermissionGranted();
        // Asks for a name and a description. An empty name leaves the dialog open with a toast;
        // otherwise <name>.map is written, replacing any file of that name, and the dialog closes.
        final AlertDialog.Builder mBuilder = new AlertDialog.Builder(MapEditActivity.this);
        mBuilder.setTitle("Save map");
        mBuilder.setCancelable(false);
        View mView = LayoutInflater.from(this).inflate(R.layout.popup_save_new_dialog, null);
        final EditText Name = mView.findViewById(R.id.userName);
        final EditText Discription = mView.findViewById(R.id.password);
        Button mSave = mView.findViewById(R.id.button_save_user_data);
        Button mCancel = mView.findViewById(R.id.button_cancel_user_data);

        mBuilder.setView(mView);
        final AlertDialog dialog = mBuilder.create();
        dialog.show();

        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String name = Name.getText().toString();
                String discription = Discription.getText().toString();
                if (name.equals("")) {
                    Toast.makeText(getBaseContext(), "Enter name!", Toast.LENGTH_SHORT).show();
                }
                else {
                    writeFileExternalStorage(name, discription);
                    dialog.cancel();
                }
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
    }

    private void popupSave () {
        isStoragePermissionGranted();
        final ArrayList<String> foundmaps = searchfiles(folder);
        // With no saved files the toast appears but the dialog still opens, and its Save button
        // then refuses because the list is empty.
        if (foundmaps.isEmpty()) {
            Toast.makeText(getBaseContext(), "No saves available", Toast.LENGTH_SHORT).show();
        }
        final AlertDialog.Builder mBuilder = new AlertDialog.Builder(MapEditActivity.this);
        mBuilder.setTitle("Save map");
        mBuilder.setCancelable(false);
        View mView = LayoutInflater.from(this).inflate(R.layout.popup_save_dialog, null);
        Button mSave = mView.findViewById(R.id.button_save_user_data);
        Button mCancel = mView.findViewById(R.id.button_cancel_user_data);
        final Spinner SpinnerSaveNames = mView.findViewById(R.id.spinnerSaveNames);
        SpinnerSaveNames.setAdapter(new ArrayAdapter<String>(MapEditActivity.this, R.layout.layout_spinner_dropdown_item, foundmaps));

        mBuilder.setView(mView);
        final AlertDialog dialog = mBuilder.create();
        dialog.show();

        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (foundmaps.isEmpty()) {
                    Toast.makeText(getBaseContext(), "No file selected", Toast.LENGTH_SHORT).show();
                } else {
                    // Overwrites the chosen file, and the description is stored empty.
                    writeFileExternalStorage(SpinnerSaveNames.getSelectedItem().toString(), "");
                    dialog.cancel();
                }
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });


    }

    //Below this point will come all the procedures to load a file

    private void popupLoadFiles () {
        final ArrayList<String> foundmaps = searchfiles(folder);
        // As in popupSave, an empty folder still opens the dialog, and Load then only shows a
        // toast.
        if (foundmaps.isEmpty()) {
            Toast.makeText(getBaseContext(), "No saves avaiable", Toast.LENGTH_SHORT).show();
        }

        final AlertDialog.Builder mBuilder = new AlertDialog.Builder(MapEditActivity.this);
        mBuilder.setTitle("Load map");
        mBuilder.setCancelable(false);
        View mView = LayoutInflater.from(this).inflate(R.layout.popup_load_dialog, null);
        Button mLoad = mView.findViewById(R.id.button_save_user_data);
        Button mCancel = mView.findViewById(R.id.button_cancel_user_data);
        final Spinner SpinnerSaveNames = mView.findViewById(R.id.spinnerSaveNames);
        SpinnerSaveNames.setAdapter(new ArrayAdapter<String>(MapEditActivity.this, R.layout.layout_spinner_dropdown_item, foundmaps));

        mBuilder.setView(mView);
        final AlertDialog dialog = mBuilder.create();
        dialog.show();

        mLoad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (foundmaps.isEmpty()) {
                    Toast.makeText(getBaseContext(), "No file selected.", Toast.LENGTH_SHORT).show();
                }
                else {
                    // loadDataFromFile appends .map to the chosen entry before opening it.
                    loadDataFromFile(SpinnerSaveNames.getSelectedItem().toString());
                    dialog.cancel();
                }
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });



    }



//After selecting a file to load this will actually load the data from the file

    public void loadDataFromFile(String name) {
        String ret = "";
        // Lines are joined without separators. A failed read is only printed, and parsing goes on
        // with whatever was read before the failure.
        try (FileInputStream inputStream = new FileInputStream(folder + "/" + name + ".map")) {

            DataInputStream inputStreamData = new DataInputStream(inputStream);
            BufferedReader bufferedreader = new BufferedReader(new InputStreamReader(inputStreamData));
            String receiveString = "";
            StringBuilder stringBuilder = new StringBuilder();

            while ( (receiveString = bufferedreader.readLine()) != null ) {
                stringBuilder.append(receiveString);
            }

            ret = stringBuilder.toString();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        //deserialize json
        Gson gson = new Gson();
        Map tempmap = gson.fromJson(ret, Map.class);


        // Only data whose map type is exactly "map" is accepted, so files of other types or
        // unparsable content are refused with a toast.
        if (tempmap == null || tempmap.MapType() == null || !tempmap.MapType().equals("map")) {
            Toast.makeText(getBaseContext(), "Wrong map! ", Toast.LENGTH_SHORT).show();
        }
        else {
            // The activity restarts itself as a preview. The raw data becomes the config extra,
            // and onCreate rebuilds the Map from it.
            Intent myIntent = new Intent(getApplicationContext(), MapEditActivity.class);
            Bundle extra = new Bundle();
            extra.putString("config", tempmap.GetRawData());
            extra.putString("name", name);
            myIntent.putExtras(extra);
            startActivity(myIntent);
            finish();
        }

    }

    /*
  This function will first create a file name. It will then convert the map to JSON
  After that json is added to create the final JSON file which will be saved
   */
    public void writeFileExternalStorage(String name, String description) {

        if (mMap == null) {
            Toast.makeText(getBaseContext(), "No data", Toast.LENGTH_SHORT).show();
            return;
        }

        SimpleDateFormat timeLogFormatter = new SimpleDateFormat("dd-MM-yyyy_HHmmss");
        Date now = new Date();
        String datetime = timeLogFormatter.format(now);
        // The file sits in the same folder and has the same suffix that loadDataFromFile reads, so
        // a file written here can be loaded back by name.
        String Filenaam = name.concat(".map");

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            File MyFile = new File(folder, Filenaam);

            if (!folder.exists()) {
                boolean success = folder.mkdirs();
                if (!success) {
                    Log.d("error", "failed to create directory");
                }
            }

            Gson gson = new Gson();
            // The map is serialized with Gson and reparsed as a JsonObject so that mapname and
            // discription can be added beside its own fields. loadDataFromFile reads the file back
            // with Gson into Map.class.
            String tmpjson = gson.toJson(mMap);
            JsonParser parser = new JsonParser();
            JsonObject json = parser.parse(tmpjson).getAsJsonObject();
            json.addProperty("mapname", name);
            json.addProperty("discription", description);
            String finaljson = json.toString();


            try {
                MyFile.createNewFile();
                // The stream opens with append set to false, so saving under an existing name
                // replaces the old content completely.
                try (FileOutputStream fos = new FileOutputStream(MyFile, false)) {
                    fos.write(finaljson.getBytes());
                    fos.flush();
                }
                //Hand the saved file with its serial and map type to uploadFile
                new uploadFile().execute(MyFile.getAbsolutePath(), mMap.GetSerial(), mMap.MapType());
                Toast.makeText(getBaseContext(), "Saved! ", Toast.LENGTH_SHORT).show();
            }
            catch (Exception e) {
                Toast.makeText(getBaseContext(), "Save issue: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
        }
        else {
            Toast.makeText(getBaseContext(), "Storage mount issue", Toast.LENGTH_SHORT).show();
        }
    }


    @SuppressWarnings("unchecked")
    public void saveDataToController() {


        // Reached only from the Send button, which requires a held map and preview mode.
        Toast.makeText(getBaseContext(), "Loading map to controller...", Toast.LENGTH_SHORT).show();


        new Thread() {
            @Override
            public void run() {
                // For each setting, values 0 to 14 go out as separate messages of the form
                // ~setmap=<index>=<position>+<value>#. For example, a setting with position value
                // 20 whose GetValue3 is 40 gives ~setmap=3=20+40# when j is 3.
                for (int i = 0; i < mMap.GetSettings().size(); i++) {

                    List<MapSetting> settings = mMap.GetSettings();
                    for (int j = 0; j < 15; j++) {
                        int value = 0;


                        if (j ==0) {
                            value = settings.get(i).GetValue().GetValue();
                        } else if (j ==1) {
                            value = settings.get(i).GetValue1().GetValue();
                        } else if (j ==2) {
                            value = settings.get(i).GetValue2().GetValue();
                        } else if (j ==3) {
                            value = settings.get(i).GetValue3().GetValue();
                        } else if (j ==4) {
                            value = settings.get(i).GetValue4().GetValue();
                        } else if (j ==5) {
                            value = settings.get(i).GetValue5().GetValue();
                        } else if (j ==6) {
                            value = settings.get(i).GetValue6().GetValue();
                        } else if (j ==7) {
                            value = settings.get(i).GetValue7().GetValue();
                        } else if (j ==8) {
                            value = settings.get(i).GetValue8().GetValue();
                        } else if (j ==9) {
                            value = settings.get(i).GetValue9().GetValue();
                        } else if (j ==10) {
                            value = settings.get(i).GetValue10().GetValue();
                        } else if (j ==11) {
                            value = settings.get(i).GetValue11().GetValue();
                        } else if (j ==12) {
                            value = settings.get(i).GetValue12().GetValue();
                        } else if (j ==13) {
                            value = settings.get(i).GetValue13().GetValue();
                        } else if (j ==14) {
                            value = settings.get(i).GetValue14().GetValue();
                        }

                        String messageToEcu = "~setmap=" + j + "=" + settings.get(i).GetPosition().GetValue() + "+" + value + "#";
                        SendBluetoothData(messageToEcu);

                        try {
                            // The 50 ms pause spaces the messages. 10 settings take about
                            // 10 × 15 × 50 ms = 7.5 s, so they are sent on their own thread.
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            Log.i("error", "thread");
                        }
                    }
                }


                // After the last message the activity restarts without extras. The new activity is
                // therefore in live mode and reads the map back from the controller through
                // ProcessBluetoothData.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Intent myIntent = new Intent(getApplicationContext(), MapEditActivity.class);
                        startActivity(myIntent);
                        finish();
                    }
                });
            }
        }.start();

    }

}
