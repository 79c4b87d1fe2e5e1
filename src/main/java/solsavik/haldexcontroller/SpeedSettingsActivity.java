/*
 * Shows the controller's speed-based settings in a list, and saves, loads and previews them as map
 * files. With no intent extras it runs live: ProcessBluetoothData keeps requesting the serial and
 * speed settings until a non-empty Speed arrives, and each edit made through SendSetting goes to
 * the controller. When started with "config" and "name" extras, it previews a loaded file instead.
 * In preview, edits change only the local Speed, and the Send button pushes all settings at once.
 * Maps are stored as JSON files in one Documents folder, and loading a file restarts this activity
 * in preview.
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
import solsavik.library.Speed;
import solsavik.library.SpeedSetting;
import solsavik.library.SpeedSettingVelocity;

public class SpeedSettingsActivity extends ParentActivity {

    SpeedSettingsListViewAdapter adapter;
    String loadedfilename;
    private Speed mSpeed;
    /**
     * True only when the activity was started with extras. SendSetting then sends nothing, and
     * edits stay local until the Send button is pressed.
     */
    Boolean preview = false;
    /**
     * Every map file is read from and written to this folder, named as the map name plus ".map".
     */
    File folder = new File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOCUMENTS) + "/HaldexController/maps/speed");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // add layout
        getLayoutInflater().inflate(R.layout.layout_speedsettings, findViewById(R.id.content_frame));
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);

        TextView textViewMapName = findViewById(R.id.textViewMapName);
        Button buttonSave = findViewById(R.id.buttonSave);
        buttonSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(mSpeed == null) return;
                // In preview, Save overwrites the loaded file and writes an empty description.
                writeFileExternalStorage(loadedfilename,"");
            }
        });

        Button buttonSend = findViewById(R.id.buttonSend);
        buttonSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if(mSpeed == null) return;
                // Sending also restarts the activity without extras, which ends preview mode.
                saveDataToController();
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String config = extras.getString("config");
            loadedfilename = extras.getString("name");
            textViewMapName.setText("Preview: " + loadedfilename);
            textViewMapName.setVisibility(View.VISIBLE);
            buttonSave.setVisibility(View.VISIBLE);
            buttonSend.setVisibility(View.VISIBLE);
            preview = true;
            // With a name but no config, the activity is in preview mode but has no Speed or list.
            // Save and Send then do nothing until a Speed arrives over Bluetooth.
            if(config!=null){
                mSpeed = new Speed(config);
                ListView listView = findViewById(R.id.listView);
                adapter =new SpeedSettingsListViewAdapter(this, R.layout.layout_listview_item, Arrays.asList(SpeedSettingVelocity.values()));
                listView.setAdapter(adapter);

                // Only the serial is requested here. GetBluetoothData passes the reply to
                // mSpeed.Update, and writeFileExternalStorage later sends mSpeed.GetSerial() with
                // the upload.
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
        // Inflate the menu; this adds items to the action bar if it is present.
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

        switch (item.getItemId()) {
            case R.id.loadmap:
                popupLoadFiles();
                break;
            case R.id.savemap:
                // The speedset request lets GetBluetoothData refresh mSpeed while the dialog is
                // open. The file receives whatever mSpeed holds when Save is clicked.
                if (mSpeed == null || mSpeed.GetRawData() == null ) {
                    Toast.makeText(getBaseContext(), "No data to save..", Toast.LENGTH_SHORT).show();
                } else {
                    SendBluetoothData("~get=settings=speedset#");
                    popupSave();
                }
                break;
            case R.id.savenewmap:
                if (mSpeed == null || mSpeed.GetRawData() == null) {
                    Toast.makeText(getBaseContext(), "No data to save..", Toast.LENGTH_SHORT).show();
                } else {
                    SendBluetoothData("~get=settings=speedset#");
                    popupSaveNew();
                }
                break;
        }
        // Items handled above still fall through to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    public Speed GetSpeed(){
        return mSpeed;
    }

    /**
     * index is a position in SpeedSettingVelocity.values() and must be in range. The local Speed
     * is updated only if one exists, but the command object is built either way.
     */
    public void SendSetting(int index, SettingValue SpeedSettingValue){
        if(mSpeed != null)mSpeed.updateSetting(index, SpeedSettingValue);
        SpeedSetting Setting = new SpeedSetting(SpeedSettingVelocity.values()[index], SpeedSettingValue);
        if(!preview)SendBluetoothData(Setting.toString());
    }

    @Override
    public void ProcessBluetoothData(Object data) {
        // Once a Speed is held, later objects are ignored here, and updates come only through
        // GetBluetoothData.
        if(mSpeed != null) return;
        if(data instanceof Speed){
            Speed speed = (Speed) data;
            // An empty Speed is not kept, so the two requests below repeat on the next call.
            if(!speed.IsEmpty()){
                mSpeed = speed;
                ListView listView = findViewById(R.id.listView);
                adapter =new SpeedSettingsListViewAdapter(this, R.layout.layout_listview_item, Arrays.asList(SpeedSettingVelocity.values()));
                listView.setAdapter(adapter);
                return;
            }
        }
        // if not updated still, request update
        SendBluetoothData("~get=info=serial#");
        SendBluetoothData("~get=settings=speedset#");
    }

    @Override
    public Object GetBluetoothData(String data) {
        // Error replies begin with "#3" and hold a message after a plus sign. The message is
        // shown, with "~" stripped, only when the split yields exactly two parts.
        if(data.startsWith("#3")){
            String[] dataarr = data.split("\\+"); //error has + and message #3+data
            if(dataarr.length==2) {
                Toast.makeText(getBaseContext(), dataarr[1].replace("~", ""), Toast.LENGTH_SHORT).show();
            }
        }
        // The held Speed is updated in place. Until one exists, each message produces a new Speed
        // that ProcessBluetoothData may adopt.
        if(mSpeed != null) {
            mSpeed.Update(data);
            return mSpeed;
        } else {
            return new Speed(data);
        }
    }

    /**
     * Asks for a new map name and description. An empty name keeps the dialog open and shows a
     * prompt; otherwise the file is written and the dialog closed.
     */
    private void popupSaveNew() {
        isStoragePermissionGranted();
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SpeedSettingsActivity.this);
        alertDialog.setTitle("Save map");
        alertDialog.setCancelable(false);
        View layout = LayoutInflater.from(SpeedSettingsActivity.this).inflate(R.layout.popup_save_new_dialog, null);
        final EditText Name = layout.findViewById(R.id.userName);
        final EditText Discription = layout.findViewById(R.id.password);
        Button saveData = layout.findViewById(R.id.button_save_user_data);
        Button cencelData = layout.findViewById(R.id.button_cancel_user_data);
        alertDialog.setView(layout);
        final AlertDialog alert = alertDialog.create();
        alert.show();
        saveData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = Name.getText().toString();
                String discription = Discription.getText().toString();
                //save here
                if (name.equals("")) {
                    Toast.makeText(getBaseContext(), "Enter name!", Toast.LENGTH_SHORT).show();
                } else {
                    writeFileExternalStorage(name,discription);
                    alert.cancel();
                }
            }
        });
        cencelData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.cancel();
            }
        });
    }

    private void popupSave() {
        isStoragePermissionGranted();
        // The dialog opens even when no maps are found, and its Save button then only shows a
        // toast.
        final ArrayList<String> foundmaps = searchfiles(folder);
        if (foundmaps.isEmpty()) {
            Toast.makeText(getBaseContext(), "No saves available", Toast.LENGTH_SHORT).show();
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SpeedSettingsActivity.this);
        alertDialog.setTitle("Save map");
        alertDialog.setCancelable(false);

        View layout = LayoutInflater.from(SpeedSettingsActivity.this).inflate(R.layout.popup_save_dialog, null);

        Button saveData = layout.findViewById(R.id.button_save_user_data);
        Button cencelData = layout.findViewById(R.id.button_cancel_user_data);
        final Spinner SpinnerSaveNames = layout.findViewById(R.id.spinnerSaveNames);
        SpinnerSaveNames.setAdapter(new ArrayAdapter(SpeedSettingsActivity.this, R.layout.layout_spinner_dropdown_item, foundmaps));

        alertDialog.setView(layout);
        final AlertDialog alert = alertDialog.create();
        alert.show();
        saveData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //save here
                if (foundmaps.isEmpty()) {
                    Toast.makeText(getBaseContext(), "No file selected", Toast.LENGTH_SHORT).show();
                } else {
                    // Overwriting an existing map passes an empty description, so the rewritten
                    // file's description is empty.
                    writeFileExternalStorage(SpinnerSaveNames.getSelectedItem().toString(),"");
                    alert.cancel();
                }
            }
        });
        cencelData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.cancel();
            }
        });
    }

    private void popupLoadFiles() {
        // Lists the saved map names and loads the chosen one. A successful load replaces this
        // activity.
        final ArrayList<String> foundmaps = searchfiles(folder);
        if (foundmaps.isEmpty()) {
            Toast.makeText(getBaseContext(), "No saves avaiable", Toast.LENGTH_SHORT).show();
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(SpeedSettingsActivity.this);
        alertDialog.setTitle("Load map");
        alertDialog.setCancelable(false);

        View layout = LayoutInflater.from(SpeedSettingsActivity.this).inflate(R.layout.popup_load_dialog, null);

        Button loadData = layout.findViewById(R.id.button_save_user_data);
        Button cencelData = layout.findViewById(R.id.button_cancel_user_data);
        final Spinner SpinnerSaveNames = layout.findViewById(R.id.spinnerSaveNames);
        SpinnerSaveNames.setAdapter(new ArrayAdapter(SpeedSettingsActivity.this, R.layout.layout_spinner_dropdown_item, foundmaps));

        alertDialog.setView(layout);
        final AlertDialog alert = alertDialog.create();
        alert.show();
        loadData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //load here
                if (foundmaps.isEmpty()) {
                    Toast.makeText(getBaseContext(), "No file selected.", Toast.LENGTH_SHORT).show();
                } else {
                    loadDataFromFile(SpinnerSaveNames.getSelectedItem().toString());
                    alert.cancel();
                }
            }
        });
        cencelData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alert.cancel();
            }
        });
    }

    public void writeFileExternalStorage(String filename, String discription) {
        if(mSpeed == null){
            Toast.makeText(getBaseContext(), "No data" , Toast.LENGTH_SHORT).show();
            return;
        }
        String date = new SimpleDateFormat("dd-MM-yyyy_HHmmss").format(new Date());
        String outputfilename = filename + ".map";
        String state = Environment.getExternalStorageState();

        // Without mounted storage, the save stops without any toast.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            //Environment.getExternalStorageState() returns other stated like read only
            return;
        }
        File file = new File(folder, outputfilename);
        // A failed mkdirs is only logged. The write below then fails, and the exception is caught.
        if (!folder.exists()) {
            if (!folder.mkdirs()) {
                Log.d("error", "failed to create directory");
            }
        }

        // Gson serializes the Speed field by field. The result is then re-parsed so the mapname
        // and discription properties can be added to the top-level object. For example, saving as
        // "track" writes track.map containing "mapname":"track".
        Gson gson = new Gson();
        String json = gson.toJson(mSpeed);

        JsonParser parser = new JsonParser();
        JsonObject inputJson = parser.parse(json).getAsJsonObject();
        inputJson.addProperty("mapname", filename);
        inputJson.addProperty("discription", discription);
        json = inputJson.toString();

        try {
            // The stream opens with append set to false, so an existing file is overwritten. Any
            // failure is printed, and both the upload and the "Saved!" toast are skipped.
            file.createNewFile();
            try (FileOutputStream fos = new FileOutputStream(file, false)) {
                fos.write(json.getBytes());
                fos.flush();
            }
            // start upload
            new uploadFile().execute(file.getAbsolutePath(), mSpeed.GetSerial(), mSpeed.MapType());
            Toast.makeText(getBaseContext(), "Saved! ", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadDataFromFile(String filename){
        String readLines = "";
        // Lines are joined with no separator. A missing or unreadable file leaves readLines empty
        // or partial, and the exception is caught and printed.
        try (FileInputStream fstream = new FileInputStream(folder + "/" + filename + ".map")) {
            DataInputStream in = new DataInputStream(fstream);
            BufferedReader br = new BufferedReader(new InputStreamReader(in));
            String filedata;
            while ((filedata = br.readLine()) != null) {
                readLines += filedata;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Gson gson = new Gson();
        Speed speed = gson.fromJson(readLines, Speed.class);
        // Empty or unread data gives no map.
        if(speed != null && speed.MapType() != null && speed.MapType().equals("speed")){
            // switch to preview
            Intent intent = new Intent(getApplicationContext(), SpeedSettingsActivity.class);
            // The raw settings and file name are passed as the "config" and "name" extras that
            // onCreate reads to enter preview. This instance then finishes.
            Bundle bundle = new Bundle();
            bundle.putString("config", speed.GetRawData());
            bundle.putString("name", filename);
            intent.putExtras(bundle);
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(getBaseContext(), "Wrong map! ", Toast.LENGTH_SHORT).show();
        }
    }

    public void saveDataToController() {
        // mSpeed must be non-null, which the Send button checks. Each setting is sent as its own
        // command, with a 50 ms pause on the calling thread between them, so 8 settings take at
        // least 400 ms. An interrupted sleep is logged and the loop continues.
        for(int i = 0; i< mSpeed.GetSettings().size(); i++){
            SendBluetoothData(mSpeed.GetSettings().get(i).toString());
            try { Thread.sleep(50); } catch (InterruptedException e) { Log.i("error","thread");}
        }
        // Restarting without extras returns to live mode, which requests the settings from the
        // controller again.
        Intent i = new Intent(getApplicationContext(), SpeedSettingsActivity.class);
        startActivity(i);
        this.finish();
    }
}
