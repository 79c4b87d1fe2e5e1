/*
 * Main dashboard activity for a Haldex controller link. Mode buttons and the lock spinner send
 * short "~key=x=value#" command strings through the inherited SendBluetoothData. Each incoming
 * string is parsed by GetBluetoothData into a ControllerData frame, when it reports a nonzero
 * Haldex type, or else into the shared ControllerInformation object. ProcessBluetoothData then
 * renders either object onto the views. A handler polls for temperatures and brake pressure every
 * five seconds once data has arrived. While recording is on, every Haldex frame is also appended
 * as a CSV row. The fields controllerMode, connected, logging and file carry state between these
 * paths.
 */
package solsavik.haldexcontroller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import solsavik.library.ControllerData;
import solsavik.library.ControllerInformation;
import solsavik.library.SettingValue;

public class Main extends ParentActivity {

    Spinner Spinner_LockSetting;

    /**
     * Last mode reported by a Haldex frame, read by the Settings button to choose its target; it
     * starts at 0, so Settings does nothing before the first frame arrives.
     */
    int controllerMode = 0;

    ImageButton Button_Off;
    ImageButton Button_Speed;
    ImageButton Button_Throttle;
    ImageButton Button_Lock;
    ImageButton Button_Mode_Boost;
    ImageButton Button_Passthru;
    ImageButton Button_Settings;
    ImageButton Button_ModeMap;
    ImageButton Button_ModeMap2;
    /**
     * Its icon turns active on a nonzero error code, and a click shows WarningMsg.
     */
    ImageButton Button_Warning;

    ToggleButton ToggleButton_BrakeIgnore;
    /**
     * Counts spinner selection callbacks; only calls after the first one send a command, and the
     * counter is never reset.
     */
    int check =0;
    /**
     * Set true by the first string passed to GetBluetoothData and never set back to false in this
     * class; it only gates the periodic requests.
     */
    boolean connected = false;
    /**
     * True when the race layout was inflated, which makes ProcessBluetoothData use the larger (xl)
     * button images.
     */
    boolean layoutRace = false;


    /**
     * Writer for the current CSV recording; null until a recording opens, and it keeps its
     * reference after stopRecording closes it.
     */
    private BufferedWriter file;
    boolean logging = false;
    /**
     * Buffer reused for every logged frame; its 11 slots are filled in a fixed column order before
     * each call to write.
     */
    String[] loggingStrings = new String[11];
    /**
     * Text shown by the warning button, kept in step with the last known error code.
     */
    String WarningMsg = "No errors";
    /**
     * Created from the first non-Haldex string and then updated in place, so one object lives
     * across frames and keeps its ReqBrakeIgnore flag.
     */
    ControllerInformation mControllerInformation;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        frameLayout = findViewById(R.id.content_frame);
        // Any value other than exactly "RACE" selects the standard layout. Both layouts must
        // provide every view id looked up here and in ProcessBluetoothData, because none of the
        // lookups is null-checked.
        if (GetPreference("MAINSCREEN_RACE").equals("RACE")) {
            getLayoutInflater().inflate(R.layout.layout_main_race, frameLayout);
            layoutRace = true;
        }
        else {
            getLayoutInflater().inflate(R.layout.layout_main, frameLayout);
        }

        Spinner_LockSetting = findViewById(R.id.Spinner_LockSetting);
        // The adapter lists every SettingValue in enum order, so a spinner position can be used
        // directly as an index into SettingValue.values() in the listener below.
        SettingValueAdapter adapter2 = new SettingValueAdapter(this,
                android.R.layout.simple_spinner_dropdown_item,SettingValue.values());
        Spinner_LockSetting.setAdapter(adapter2);

        Spinner_LockSetting.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                //Skip the selection made while the spinner is being set up
                check++;
                if(check > 1) {
                        int nr = Spinner_LockSetting.getSelectedItemPosition();
                    // The command carries the entry's GetValue, not its position, for example
                    // "~lock=x=" followed by that value and "#".
                    SendBluetoothData("~lock=x=" + SettingValue.values()[nr].GetValue() + "#");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        Button_Off = findViewById(R.id.Button_Off);
        Button_Off.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode buttons only send the mode number. The highlighted image changes when the
                // next Haldex frame reports the new mode, not on the click itself.
                SendBluetoothData("~mode=x=0#");
            }
        });

        Button_Lock = findViewById(R.id.Button_Lock);
        Button_Lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendBluetoothData("~mode=x=1#");
            }
        });

        Button_Throttle = findViewById(R.id.Button_Throttle);
        Button_Throttle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendBluetoothData("~mode=x=2#");
            }
        });


        Button_Speed = findViewById(R.id.Button_Speed);
        Button_Speed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendBluetoothData("~mode=x=3#");
            }
        });

        Button_Mode_Boost = findViewById(R.id.Button_Mode_Boost);
        Button_Mode_Boost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Boost sends 5 and Passthru sends 4; these numbers match the mode checks used for
                // the images, the settings targets and the power bar.
                SendBluetoothData("~mode=x=5#");
            }
        });

        Button_Passthru = findViewById(R.id.Button_Passthru);
        Button_Passthru.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendBluetoothData("~mode=x=4#");
            }
        });

        Button_ModeMap = findViewById(R.id.Button_ModeMap);
        Button_ModeMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendBluetoothData("~mode=x=6#");
            }
        });

        Button_ModeMap2 = findViewById(R.id.button_ModeMap2);
        Button_ModeMap2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SendBluetoothData("~mode=x=7#");
            }
        });


        Button_Warning = findViewById(R.id.Button_Warning);
        Button_Warning.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Toast.makeText(getBaseContext(), WarningMsg, Toast.LENGTH_SHORT).show();
            }
        });

        Button_Settings = findViewById(R.id.Button_Settings);
        Button_Settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // controllerMode comes from the latest frame. Modes 0 and 4 have no branch, so the
                // button does nothing in them. Mode 1 opens the lock spinner's dropdown instead of
                // an activity, and a pick there sends the lock command.
                if(controllerMode == 1) {
                    Spinner_LockSetting.performClick();
                }
                else if(controllerMode == 2) {
                        Intent Intent = new Intent(getApplicationContext(), ThrottleSettingsActivity.class);
                        startActivity(Intent);
                }
                else if(controllerMode == 3) {
                        Intent Intent = new Intent(getApplicationContext(), SpeedSettingsActivity.class);
                        startActivity(Intent);
                }
                else if(controllerMode == 5) {
                    Intent Intent = new Intent(getApplicationContext(), BoostSettingsActivity.class);
                    startActivity(Intent);
                }
                else if(controllerMode == 6) {
                    Intent Intent = new Intent(getApplicationContext(),MapEditActivity.class);
                    startActivity(Intent);
                }
                else if(controllerMode == 7) {
                    Intent Intent = new Intent(getApplicationContext(),TrackMainActivity.class);
                    startActivity(Intent);
                }
            }
        });

        ToggleButton_BrakeIgnore = findViewById(R.id.ToggleButton_BrakeIgnore);
        // Hidden unless the preference is exactly "TRUE". The listener is attached either way, so
        // setChecked calls from ProcessBluetoothData still send commands while the toggle is
        // hidden.
        if(!GetPreference("BRAKEIGNORE_MAINSCREEN").equals("TRUE")) {
            ToggleButton_BrakeIgnore.setVisibility(View.GONE);
        }
        ToggleButton_BrakeIgnore.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, final boolean b) {
                // Fires for user taps and also for setChecked calls that change the state, so
                // applying the controller's own value from ProcessBluetoothData sends a matching
                // set command back to it.
                if(b){
                    SendBluetoothData("~set=brakeignore=1#");
                }
                else{
                    SendBluetoothData("~set=brakeignore=0#");
                }
            }
        });

        // The first poll runs one second after creation. After that the runnable posts itself
        // again.
        handler.postDelayed(getOilTemperature, 1000);
    }

    @Override protected void onStop() {
        super.onStop();
        // Removed while the dashboard is hidden; onRestart posts it again.
        handler.removeCallbacks(getOilTemperature);
    }

    @Override protected void onRestart() {
        super.onRestart();
        // onRestart is not called on the first start, so this post and the one in onCreate never
        // both run for the same visible period.
        handler.postDelayed(getOilTemperature, 1000);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // A recording still open when the dashboard goes (a drawer item finishes it) keeps its rows.
        if (file != null) {
            try {
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Created while the activity is constructed, so it posts to the main looper; the polling
     * runnable therefore runs on the same thread as the click handlers and view updates.
     */
    private Handler handler = new Handler();

    //Periodically requests oil/engine temperature and brake pressure
    private Runnable getOilTemperature = new Runnable(){

        @Override
        public void run() {
            // Nothing is requested until a first string has arrived. A fourth request, for the
            // Haldex temperature, is added only when the preference is exactly "1".
            if(connected) {
                SendBluetoothData(ControllerInformation.ReqOilTemperature());
                SendBluetoothData(ControllerInformation.ReqEngineTemperature());
                SendBluetoothData(ControllerInformation.ReqBrakePressure());
                if (GetPreference("HALDEX_TEMP_REQUEST").equals("1")) {
                    SendBluetoothData("~OBD=req=hldxtmp#");
                }
            }
        // Rescheduled every five seconds whether connected or not, so requests start within five
        // seconds of the first incoming data.
        handler.postDelayed(this, 5*1000);
        }
    };


    @Override
    public void ProcessBluetoothData(Object data) {
        //Haldex data
        if (data instanceof  ControllerData) {
            ControllerData mControllerData = (ControllerData) data;

            ((TextView) findViewById(R.id.sensorView_HaldexState)).setText(mControllerData.GetHaldexStatus().toString());

            //Haldex temperature
            ((TextView) findViewById(R.id.sensorView_HaldexTemp)).setText(mControllerData.GetHaldexTemp().toString());

            //Haldex Setting
            TextView settingsText = findViewById(R.id.sensorView_HaldexSettings);
            // A setting of 0 is shown as Off without a lookup; any other value is turned into an
            // enum index and its description is shown.
            if(mControllerData.GetControllerSet() == 0) {
                settingsText.setText("Setting: Off");
            }
            else {
                int i = SettingValue.getIndexFromValue(mControllerData.GetControllerSet());
                settingsText.setText("Setting: " + SettingValue.values()[i].GetDescription());
            }

            //Progressbar haldex
            int haldexPower;

            // haldexPower is a 0–50 bar value derived from a different source for each Haldex
            // type, all through map_range. Example for type 1: a status of 165 gives 165-130=35,
            // then 50*35/70 = 25.
            if(mControllerData.GetHaldexType() == 1){
                haldexPower = map_range(mControllerData.GetHaldexStatus() - 130, 0, 70, 0, 50);
            }
            else if (mControllerData.GetHaldexType() == 2){
                //mode 4 => Passthru
                if (mControllerData.GetControllerMode() == 4){
                    // In passthru the status is scaled after subtracting 130. A status of 238
                    // gives 108 and so 50.
                    haldexPower = map_range(mControllerData.GetHaldexStatus() - 130, 0, 108, 0, 50);
                }
                else{
                    if(mControllerData.GetControllerSet()!=0) {
                        // The range is inverted, so a lower setting gives more power. Setting 1
                        // gives 50*(1-6)/(1-6) = 50, setting 6 gives 0, and setting 3 gives
                        // 50*(-3)/(-5) = 30.
                        haldexPower = map_range(mControllerData.GetControllerSet(), 6, 1, 0, 50);
                    }
                    else{
                        // With setting 0 outside passthru, -60 makes the power text show dashes.
                        haldexPower = -60;
                    }
                }
            }
            else if (mControllerData.GetHaldexType() == 21 || mControllerData.GetHaldexType() == 22 || mControllerData.GetHaldexType() == 3){
                //mode 4 => Passthru
                if (mControllerData.GetControllerMode() == 4){
                    // These types use the raw status with no offset. A status of 135 gives 50, and
                    // 67 gives 3350/135, which truncates to 24.
                    haldexPower = map_range(mControllerData.GetHaldexStatus(), 0, 135, 0, 50);
                }
                else{
                    if(mControllerData.GetControllerSet()!=0) {
                        haldexPower = map_range(mControllerData.GetControllerSet(), 6, 1, 0, 50);
                    }
                    else{
                        haldexPower = -60;
                    }
                }
            }
            else if (mControllerData.GetHaldexType() == 4 || mControllerData.GetHaldexType()==51){
                // A status of 254 gives 124 and so 50. Statuses below 130 give negative values,
                // because map_range does not clamp.
                haldexPower = map_range(mControllerData.GetHaldexStatus() - 130, 0, 124, 0, 50);
            }
            else if (mControllerData.GetHaldexType() == 5){
                if(mControllerData.GetControllerMode()!=0){
                    // The integer division happens first. A status of 125 becomes 12, then 48,
                    // then 50*48/100 = 24. A status of 129 gives the same result.
                    haldexPower = map_range((mControllerData.GetHaldexStatus()/10)*4, 0, 100, 0, 50);
                }
                else{
                    haldexPower = -60;
                }
            }
            else {
                // Unknown types show a bar of 0 and the text "100 / 0".
                haldexPower = 0;
            }

            ((ProgressBar)findViewById(R.id.progressBar)).setProgress(haldexPower);
            TextView power = findViewById(R.id.TextView_HaldexPower);
            // These three values are what a status of 0 produces with the offset of 130. Type 1
            // gives 50*(-130)/70 = -92, types 4 and 51 give -6500/124 = -52, and type 2 passthru
            // gives -6500/108 = -60. The same -60 is also the explicit no-setting value, so all of
            // these show dashes.
            if(haldexPower != -52 && haldexPower != -92 && haldexPower != -60){
                // Shows the two shares of 100 side by side. A power of 25 displays as "75 / 25".
                power.setText(""+(100-haldexPower)+" / "+haldexPower);
            }
            else{
                power.setText("-- / --");
            }




            //Throttle
            ((TextView) findViewById(R.id.sensorView_Throttle)).setText(mControllerData.GetThrottlePos().toString());

            //RPM
            ((TextView) findViewById(R.id.sensorView_RPM)).setText(mControllerData.GetEngineRPM().toString());

            //Mode
            ((TextView) findViewById(R.id.sensorView_HaldexMode)).setText("Mode: " + mControllerData.GetControllerModeText());

            //Boost
            ((TextView) findViewById(R.id.sensorView_Boost)).setText(String.format("%.2f", 0.01 * mControllerData.GetBoostPressure()));

            //Controller mode
            controllerMode = mControllerData.GetControllerMode();

            // Each branch sets all eight buttons, so exactly one shows as active. A mode outside
            // 0–7 leaves the previous images unchanged.
            if(layoutRace){
                if(mControllerData.GetControllerMode() == 0) {
                    Button_Off.setImageResource(R.drawable.off_active_xl);
                    Button_Lock.setImageResource(R.drawable.lock_non_active_xl);
                    Button_Throttle.setImageResource(R.drawable.throttle_non_active_xl);
                    Button_Speed.setImageResource(R.drawable.speed_non_active_xl);
                    Button_Passthru.setImageResource(R.drawable.passthru_non_active_xl);
                    Button_Mode_Boost.setImageResource(R.drawable.boost_non_active_xl);
                    Button_ModeMap.setImageResource(R.drawable.map_non_active_xl);
                    Button_ModeMap2.setImageResource(R.drawable.map2_non_active_xl);
                }

               else if(mControllerData.GetControllerMode() == 1)
                {
                    Button_Off.setImageResource(R.drawable.off_non_active_xl);
                    Button_Lock.setImageResource(R.drawable.lock_active_xl);
                    Button_Throttle.setImageResource(R.drawable.throttle_non_active_xl);
                    Button_Speed.setImageResource(R.drawable.speed_non_active_xl);
                    Button_Passthru.setImageResource(R.drawable.passthru_non_active_xl);
                    Button_Mode_Boost.setImageResource(R.drawable.boost_non_active_xl);
                    Button_ModeMap.setImageResource(R.drawable.map_non_active_xl);
                    Button_ModeMap2.setImageResource(R.drawable.map2_non_active_xl);
                }
                else if(mControllerData.GetControllerMode() == 2)
                {
                    Button_Off.setImageResource(R.drawable.off_non_active_xl);
                    Button_Lock.setImageResource(R.drawable.lock_non_active_xl);
                    Button_Throttle.setImageResource(R.drawable.throttle_active_xl);
                    Button_Speed.setImageResource(R.drawable.speed_non_active_xl);
                    Button_Passthru.setImageResource(R.drawable.passthru_non_active_xl);
                    Button_Mode_Boost.setImageResource(R.drawable.boost_non_active_xl);
                    Button_ModeMap.setImageResource(R.drawable.map_non_active_xl);
                    Button_ModeMap2.setImageResource(R.drawable.map2_non_active_xl);
                }
                else if(mControllerData.GetControllerMode() == 3)
                {
                    Button_Off.setImageResource(R.drawable.off_non_active_xl);
                    Button_Lock.setImageResource(R.drawable.lock_non_active_xl);
                    Button_Throttle.setImageResource(R.drawable.throttle_non_active_xl);
                    Button_Speed.setImageResource(R.drawable.speed_active_xl);
                    Button_Passthru.setImageResource(R.drawable.passthru_non_active_xl);
                    Button_Mode_Boost.setImageResource(R.drawable.boost_non_active_xl);
                    Button_ModeMap.setImageResource(R.drawable.map_non_active_xl);
                    Button_ModeMap2.setImageResource(R.drawable.map2_non_active_xl);
                }
                else if(mControllerData.GetControllerMode() == 4)
                {
                    Button_Off.setImageResource(R.drawable.off_non_active_xl);
                    Button_Lock.setImageResource(R.drawable.lock_non_active_xl);
                    Button_Throttle.setImageResource(R.drawable.throttle_non_active_xl);
                    Button_Speed.setImageResource(R.drawable.speed_non_active_xl);
                    Button_Passthru.setImageResource(R.drawable.passthru_active_xl);
                    Button_Mode_Boost.setImageResource(R.drawable.boost_non_active_xl);
                    Button_ModeMap.setImageResource(R.drawable.map_non_active_xl);
                    Button_ModeMap2.setImageResource(R.drawable.map2_non_active_xl);
                }
                else if(mControllerData.GetControllerMode() == 5)
                {
                    Button_Off.setImageResource(R.drawable.off_non_active_xl);
                    Button_Lock.setImageResource(R.drawable.lock_non_active_xl);
                    Button_Throttle.setImageResource(R.drawable.throttle_non_active_xl);
                    Button_Speed.setImageResource(R.drawable.speed_non_active_xl);
                    Button_Passthru.setImageResource(R.drawable.passthru_non_active_xl);
                    Button_Mode_Boost.setImageResource(R.drawable.boost_active_xl);
                    Button_ModeMap.setImageResource(R.drawable.map_non_active_xl);
                    Button_ModeMap2.setImageResource(R.drawable.map2_non_active_xl);
                }
                else if(mControllerData.GetControllerMode() == 6)
                {
                    Button_Off.setImageResource(R.drawable.off_non_active_xl);
                    Button_Lock.setImageResource(R.drawable.lock_non_active_xl);
                    Button_Throttle.setImageResource(R.drawable.throttle_non_active_xl);
                    Button_Speed.setImageResource(R.drawable.speed_non_active_xl);
                    Button_Passthru.setImageResource(R.drawable.passthru_non_active_xl);
                    Button_Mode_Boost.setImageResource(R.drawable.boost_non_active_xl);
                    Button_ModeMap.setImageResource(R.drawable.map_active_xl);
                    Button_ModeMap2.setImageResource(R.drawable.map2_non_active_xl);
                }
                else if(mControllerData.GetControllerMode() == 7)
                {
                    Button_Off.setImageResource(R.drawable.off_non_active_xl);
                    Button_Lock.setImageResource(R.drawable.lock_non_active_xl);
                    Button_Throttle.setImageResource(R.drawable.throttle_non_active_xl);
                    Button_Speed.setImageResource(R.drawable.speed_non_active_xl);
                    Button_Passthru.setImageResource(R.drawable.passthru_non_active_xl);
                    Button_Mode_Boost.setImageResource(R.drawable.boost_non_active_xl);
                    Button_ModeMap.setImageResource(R.drawable.map_non_active_xl);
                    Button_ModeMap2.setImageResource(R.drawable.map2_active_xl);
                }

            }
            else {

                if (mControllerData.GetControllerMode() == 0) {
                    Button_Off.setImageResource(R.drawable.off_active);
                    Button_Lock.setImageResource(R.drawable.lock_non_active);
                    Button_Throttle.setImageResource(R.drawable.throttle_non_active);
                    Button_Speed.setImageResource(R.drawable.speed_non_active);
                    Button_Passthru.setImageResource(R.drawable.passthru_non_active);
                    Button_Mode_Boost.setImageResource(R.drawable.boost_non_active);
                    Button_ModeMap.setImageResource(R.drawable.map_non_active);
                    Button_ModeMap2.setImageResource(R.drawable.map2_non_active);
                } else if (mControllerData.GetControllerMode() == 1) {
                    Button_Off.setImageResource(R.drawable.off_non_active);
                    Button_Lock.setImageResource(R.drawable.lock_active);
                    Button_Throttle.setImageResource(R.drawable.throttle_non_active);
                    Button_Speed.setImageResource(R.drawable.speed_non_active);
                    Button_Passthru.setImageResource(R.drawable.passthru_non_active);
                    Button_Mode_Boost.setImageResource(R.drawable.boost_non_active);
                    Button_ModeMap.setImageResource(R.drawable.map_non_active);
                    Button_ModeMap2.setImageResource(R.drawable.map2_non_active);
                } else if (mControllerData.GetControllerMode() == 2) {
                    Button_Off.setImageResource(R.drawable.off_non_active);
                    Button_Lock.setImageResource(R.drawable.lock_non_active);
                    Button_Throttle.setImageResource(R.drawable.throttle_active);
                    Button_Speed.setImageResource(R.drawable.speed_non_active);
                    Button_Passthru.setImageResource(R.drawable.passthru_non_active);
                    Button_Mode_Boost.setImageResource(R.drawable.boost_non_active);
                    Button_ModeMap.setImageResource(R.drawable.map_non_active);
                    Button_ModeMap2.setImageResource(R.drawable.map2_non_active);
                } else if (mControllerData.GetControllerMode() == 3) {
                    Button_Off.setImageResource(R.drawable.off_non_active);
                    Button_Lock.setImageResource(R.drawable.lock_non_active);
                    Button_Throttle.setImageResource(R.drawable.throttle_non_active);
                    Button_Speed.setImageResource(R.drawable.speed_active);
                    Button_Passthru.setImageResource(R.drawable.passthru_non_active);
                    Button_Mode_Boost.setImageResource(R.drawable.boost_non_active);
                    Button_ModeMap.setImageResource(R.drawable.map_non_active);
                    Button_ModeMap2.setImageResource(R.drawable.map2_non_active);
                } else if (mControllerData.GetControllerMode() == 4) {
                    Button_Off.setImageResource(R.drawable.off_non_active);
                    Button_Lock.setImageResource(R.drawable.lock_non_active);
                    Button_Throttle.setImageResource(R.drawable.throttle_non_active);
                    Button_Speed.setImageResource(R.drawable.speed_non_active);
                    Button_Passthru.setImageResource(R.drawable.passthru_active);
                    Button_Mode_Boost.setImageResource(R.drawable.boost_non_active);
                    Button_ModeMap.setImageResource(R.drawable.map_non_active);
                    Button_ModeMap2.setImageResource(R.drawable.map2_non_active);
                } else if (mControllerData.GetControllerMode() == 5) {
                    Button_Off.setImageResource(R.drawable.off_non_active);
                    Button_Lock.setImageResource(R.drawable.lock_non_active);
                    Button_Throttle.setImageResource(R.drawable.throttle_non_active);
                    Button_Speed.setImageResource(R.drawable.speed_non_active);
                    Button_Passthru.setImageResource(R.drawable.passthru_non_active);
                    Button_Mode_Boost.setImageResource(R.drawable.boost_active);
                    Button_ModeMap.setImageResource(R.drawable.map_non_active);
                    Button_ModeMap2.setImageResource(R.drawable.map2_non_active);
                } else if (mControllerData.GetControllerMode() == 6) {
                    Button_Off.setImageResource(R.drawable.off_non_active);
                    Button_Lock.setImageResource(R.drawable.lock_non_active);
                    Button_Throttle.setImageResource(R.drawable.throttle_non_active);
                    Button_Speed.setImageResource(R.drawable.speed_non_active);
                    Button_Passthru.setImageResource(R.drawable.passthru_non_active);
                    Button_Mode_Boost.setImageResource(R.drawable.boost_non_active);
                    Button_ModeMap.setImageResource(R.drawable.map_active);
                    Button_ModeMap2.setImageResource(R.drawable.map2_non_active);
                } else if (mControllerData.GetControllerMode() == 7) {
                    Button_Off.setImageResource(R.drawable.off_non_active);
                    Button_Lock.setImageResource(R.drawable.lock_non_active);
                    Button_Throttle.setImageResource(R.drawable.throttle_non_active);
                    Button_Speed.setImageResource(R.drawable.speed_non_active);
                    Button_Passthru.setImageResource(R.drawable.passthru_non_active);
                    Button_Mode_Boost.setImageResource(R.drawable.boost_non_active);
                    Button_ModeMap.setImageResource(R.drawable.map_non_active);
                    Button_ModeMap2.setImageResource(R.drawable.map2_active);
                }
            }

            //Speed
            ((TextView) findViewById(R.id.sensorView_Speed)).setText(mControllerData.GetCarSpeed().toString());

            //Brakes
            ImageView brakeImageView = findViewById(R.id.imageView_Brake);
            // Only a value of 1 counts as pressed. The "RED" preference picks the second active
            // image; "LIGHT", an unset value or any other value picks the first.
            if(mControllerData.GetCarBrake()==1)
            {
                if(GetPreference("BRAKE_IMAGE").equals("LIGHT")) {
                    brakeImageView.setImageResource(R.drawable.break_active);
                } else if(GetPreference("BRAKE_IMAGE").equals("RED")){
                    brakeImageView.setImageResource(R.drawable.break_active2);
                } else {
                    brakeImageView.setImageResource(R.drawable.break_active);
                }

            }else{
                brakeImageView.setImageResource(R.drawable.break_non_active);
            }

            //Parking brake indication
            ImageView parkingImageView = findViewById(R.id.imageView_ParkingBrake);
            if (mControllerData.GetParkingBrake()==1){
                parkingImageView.setImageResource(R.drawable.parking_breakactive);
            }
            else {
                parkingImageView.setImageResource(R.drawable.parking_break_non_active);
            }

            //Warnings
            if(mControllerData.GetErrorCode() !=  0) {
                Button_Warning.setImageResource(R.drawable.warning_active);
            }
            else {
                Button_Warning.setImageResource(R.drawable.warning_non_active);
            }

            if(mControllerData.GetErrorCode() == 0) {
                WarningMsg = "No errors";
            }
            else if(mControllerData.GetErrorCode() == 1) {
                WarningMsg = "No connection with Haldex";
            }
            else if(mControllerData.GetErrorCode() == 2) {
                WarningMsg = "Problem with Haldex";
            }

            // Rows are written only for Haldex frames; ControllerInformation updates are never
            // recorded. The boost column uses plain concatenation, so it is unrounded and always
            // uses a dot, for example 1.5 rather than "1.50".
            if(logging){
                loggingStrings[0] = mControllerData.GetHaldexStatus().toString();
                loggingStrings[1] = Integer.toString(haldexPower);
                loggingStrings[2] = mControllerData.GetThrottlePos().toString();
                loggingStrings[3] = mControllerData.GetEngineRPM().toString();
                loggingStrings[4] = ""+0.01 * mControllerData.GetBoostPressure();
                loggingStrings[5] = mControllerData.GetCarSpeed().toString();
                loggingStrings[6] = mControllerData.GetCarBrake().toString();
                loggingStrings[7] = mControllerData.GetParkingBrake().toString();
                loggingStrings[8] = mControllerData.GetSteeringAngle().toString();
                loggingStrings[9] = mControllerData.GetEngineTemp().toString();
                loggingStrings[10] = mControllerData.GetDSGGear().toString();
                write("Main", loggingStrings);
            }
        }

        //Controller data.
        if (data instanceof ControllerInformation) {
            // This local hides the field of the same name. When the object comes from
            // GetBluetoothData it is that same field instance, so its flag persists between calls.
            ControllerInformation mControllerInformation = (ControllerInformation) data;

            //Oil temperature
            ((TextView) findViewById(R.id.sensorView_EngineOil)).setText(""+mControllerInformation.GetOilTemperature());

            //Engine temperature
            ((TextView) findViewById(R.id.sensorView_EngineTemp)).setText(""+mControllerInformation.GetEngineTemperature());

            //Brake pressure
            ((TextView) findViewById(R.id.sensorView_BrakePressure)).setText(""+mControllerInformation.GetBrakePressure());

            // While the reported brake-ignore value is 5, one get request is sent and
            // ReqBrakeIgnore is set, so later frames do not repeat it. When a value other than 5
            // then arrives with the flag set, the flag is cleared and the toggle is set: 1 checks
            // it and any other value unchecks it.
            if(mControllerInformation.GetBrakeIgnore()==5 && mControllerInformation.ReqBrakeIgnore==false) {
                mControllerInformation.ReqBrakeIgnore = true;
                SendBluetoothData("~get=settings=brakeignore#");
            }
            else if(mControllerInformation.GetBrakeIgnore()!=5 && mControllerInformation.ReqBrakeIgnore==true) {
                mControllerInformation.ReqBrakeIgnore=false;
                if(mControllerInformation.GetBrakeIgnore()==1) {
                    ToggleButton_BrakeIgnore.setChecked(true);
                }
                else {
                    ToggleButton_BrakeIgnore.setChecked(false);
                }
            }

        }
    }

    @Override
    public Object GetBluetoothData(String incomingData) {
        Object result;

        // Every string is parsed as ControllerData first. A nonzero Haldex type marks a Haldex
        // frame; anything else is handed to ControllerInformation. connected becomes true for any
        // string, whichever kind it is.
        ControllerData mControllerData = new ControllerData(incomingData);
        connected = true;

        if(mControllerData.GetHaldexType() != 0) {
            result = mControllerData;
        }
        else {
            // Reusing one instance keeps flags such as ReqBrakeIgnore across updates, which the
            // brake-ignore handshake in ProcessBluetoothData depends on.
            if(mControllerInformation == null)
                mControllerInformation = new ControllerInformation(incomingData);
            else
                mControllerInformation.Update(incomingData);

            result = mControllerInformation;
        }
        return result;
    }

    //Linearly maps x from [min1, max1] to [min2, max2]
    int map_range(int x, int min1, int max1, int min2, int max2) {
        // Integer arithmetic: the multiplication comes first and the division truncates toward
        // zero, with no clamping. For example, x=3 over [6,1] to [0,50] gives 50*(-3)/(-5) = 30.
        // Inputs outside [min1,max1] give results outside [min2,max2]. max1 must differ from min1,
        // or the division throws ArithmeticException.
        return min2 + (max2-min2) * (x-min1) / (max1-min1);
    }
    private void startRecording(){
        // Without permission nothing is sent and logging keeps its current value.
        if(!isStoragePermissionGranted()){
            Toast.makeText(getBaseContext(), "Recording not started", Toast.LENGTH_SHORT).show();
            return;
        }

        // Logging is turned on, and the controller is told to record, before the file is opened.
        // If opening fails, each frame reaches write, which returns early, or stops the recording
        // when the earlier, closed file can't be written.
        logging = true;
        SendBluetoothData("~set=rec=1#");//Sending Haldex to record can data.
        // The folder is Documents/HaldexController/logs on shared external storage.
        String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)+"/HaldexController/logs";
        // The name has minute resolution. A second start within the same minute reopens the same
        // name and appends to it.
        SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyyHHmm");
        String filename = "HaldexData_" + sdf.format(new Date(System.currentTimeMillis()))+".csv";

        File logFile = new File(dirPath, filename);

        //if directory doesn't exists, create it
        File path = new File(dirPath);
        // A mkdirs failure is only logged. The file creation below then throws, and that error is
        // caught and shown.
        if(!path.exists()) {
            //create the directory
            if (!path.mkdirs()) {
                Log.d("error", "failed to create directory");
            }
        }
        try{
            // A recording already running is closed first, so its buffered rows are written.
            if (this.file != null) this.file.close();
            //create the file.
            logFile.createNewFile();
            // Append mode, with createNewFile returning false for an existing file, lets a restart
            // within the same minute add to the same file instead of failing.
            this.file = new BufferedWriter(new FileWriter(logFile, true));
            Toast.makeText(getBaseContext(), "Data recording started", Toast.LENGTH_SHORT).show();

        } catch (IOException e) {
            // On failure logging stays true and file still holds any earlier, closed writer.
            Toast.makeText(getBaseContext(), "Error: "+e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        Log.d("Haldex", "Dir  "+dirPath);
        Log.d("Haldex", "Filename  "+filename);

    }

    private void stopRecording() {
        // logging is cleared and the stop command is sent even when no recording exists.
        logging = false;
        SendBluetoothData("~set=rec=0#");//Telling Haldex to stop recording can data.
        if(file == null){
            Toast.makeText(getBaseContext(), "Recording not running.", Toast.LENGTH_SHORT).show();
        }
        else {
            try {
                // The writer stays assigned after closing; a later close by startRecording or
                // onDestroy has no effect on an already closed BufferedWriter.
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
                Log.d("Haldex", "Close error");
            }
            Toast.makeText(getBaseContext(), "Data saved in Documents folder", Toast.LENGTH_SHORT).show();
            Log.d("Haldex", "Stop Recording");
        }
    }

    /**
     * Appends one comma-separated row with a time of day. A write error stops the recording and is
     * shown.
     */
    private void write(String source, String[] message) {
        //bail early if we have no place to write to
        if(file == null) {
            Log.d("Haldex", "file not created ");
            return;
        }
        // m starts empty and each value is prefixed with a comma. The row becomes time, source,
        // then the 11 values in loggingStrings order; a null entry is written as "null".
        String m = "";
        if (message != null)
        {
            for (String s: message) {
                m = m + "," + s;
            }
        }

        // Only the time of day with milliseconds is written; the date exists only in the file
        // name.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS");
        String saveThis = sdf.format(new Date(System.currentTimeMillis())) + "," + source + m +"\n";
        try {
            // BufferedWriter holds rows in memory. They reach the file when its buffer fills or
            // when the writer is closed by stopRecording, startRecording or onDestroy.
            file.write(saveThis);
        } catch (IOException e) {
            e.printStackTrace();
            // Clearing logging stops ProcessBluetoothData from attempting more rows until
            // startRecording sets it again.
            logging = false;
            Toast.makeText(getBaseContext(), "Error: "+e.getMessage(), Toast.LENGTH_SHORT).show();
        }
        Log.d("Haldex",  "Saved data " + saveThis);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle handles its own home-button events before any menu item is checked.
        if (actionBarDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.haldex:
                //Open haldex Activity
                Intent Intent_haldex = new Intent(getApplicationContext(), HaldexActivity.class);
                startActivity(Intent_haldex);
                // Each navigation item starts its activity and finishes this one. The dashboard's
                // onDestroy then closes any open recording.
                finish();
                break;
            case R.id.cantrace:
                //open CAN trace activity
                Intent Intent_CAN = new Intent(getApplicationContext(), CANTraceActivity.class);
                startActivity(Intent_CAN);
                finish();
                break;
            case R.id.settings_activity:
                Intent Intent_ControllerSettings = new Intent(getApplicationContext(), ControllerSettingsActivity.class);
                startActivity(Intent_ControllerSettings);
                finish();
                break;
            case R.id.program:
                Intent Intent_ProgramHaldex = new Intent(getApplicationContext(), ProgramActivity.class);
                startActivity(Intent_ProgramHaldex);
                finish();
                break;
            case R.id.information:
                Intent Intent_Information = new Intent(getApplicationContext(), InformationActivity.class);
                startActivity(Intent_Information);
                finish();
                break;
            // The recording items act in place and keep the dashboard open.
            case R.id.startrecord:
                startRecording();
                break;
            case R.id.stoprecord:
                stopRecording();
                break;
            case R.id.wheelmonitor:
                Intent Intent_Wheelmonitor = new Intent(getApplicationContext(), WheelMonitorActivity.class);
                startActivity(Intent_Wheelmonitor);
                finish();
                break;
            default:
                break;
        }
        // Returns the superclass result even for items handled above.
        return super.onOptionsItemSelected(item);
    }
}
