/*
 * Lets the user read and change controller settings over Bluetooth: lock time, speed interval,
 * wheel circumference, speed passthrough and seven gear ratios, plus resets to defaults. onCreate
 * binds the views, attaches handlers that each send one "~...#" command, and then sends five
 * "~get=settings=...#" requests. Incoming text goes through GetBluetoothData, which fills fields
 * from "#2" and "#G" messages, toasts "#3" messages, and returns mSetting updated or a new
 * ControllerSetting. ProcessBluetoothData keeps any ControllerSetting it receives in mSetting, and
 * until it has one, the button handlers send nothing.
 */
package solsavik.haldexcontroller;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import solsavik.library.ControllerSetting;

public class TrackSettingsActivity extends ParentActivity {

    /**
     * Null until ProcessBluetoothData receives a ControllerSetting; every button and spinner
     * handler checks it first and returns while it is null. GetBluetoothData also uses it to
     * choose between updating in place and building a new setting.
     */
    private ControllerSetting mSetting;
    Spinner spinner_gearbox;
    Spinner spinner_GearboxSignalInput;
    EditText editText_WheelCircumference;
    EditText editText_LockTime;
    EditText editText_SpeedInterval;
    ToggleButton ToggleButton_SpeedPassthru;

    EditText editText_Gear1Ratio;
    EditText editText_Gear2Ratio;
    EditText editText_Gear3Ratio;
    EditText editText_Gear4Ratio;
    EditText editText_Gear5Ratio;
    EditText editText_Gear6Ratio;
    EditText editText_Gear7Ratio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes into the parent's content_frame, so all the findViewById calls below
        // must come after this line.
        getLayoutInflater().inflate(R.layout.layout_tracksettings, findViewById(R.id.content_frame));

        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);

        editText_Gear1Ratio = findViewById(R.id.editText_Gear1Ratio);
        editText_Gear2Ratio = findViewById(R.id.editText_Gear2Ratio);
        editText_Gear3Ratio = findViewById(R.id.editText_Gear3Ratio);
        editText_Gear4Ratio = findViewById(R.id.editText_Gear4Ratio);
        editText_Gear5Ratio = findViewById(R.id.editText_Gear5Ratio);
        editText_Gear6Ratio = findViewById(R.id.editText_Gear6Ratio);
        editText_Gear7Ratio = findViewById(R.id.editText_Gear7Ratio);

        editText_LockTime = findViewById(R.id.editText_LockTime);
        editText_SpeedInterval = findViewById(R.id.editText_SpeedInterval);
        editText_WheelCircumference = findViewById(R.id.editText_WheelCircumference);


        ToggleButton_SpeedPassthru = findViewById(R.id.ToggleButton_SpeedPassthru);
        // Unlike the buttons, this handler has no mSetting check, so it sends on every change,
        // including a change made by setChecked in GetBluetoothData when the controller reports a
        // value that differs from the toggle's state.
        ToggleButton_SpeedPassthru.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    SendBluetoothData("~set=M2spdpass=1#");
                } else {
                    SendBluetoothData("~set=M2spdpass=0#");
                }
            }
        });

        Button Button_LockTime = findViewById(R.id.Button_LockTime);
        Button_LockTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSetting == null) {
                    return;
                }


                // The field text is sent without parsing: text "1500" gives "~set=locktime=1500#",
                // and an empty field gives "~set=locktime=#".
                SendBluetoothData("~set=locktime=" + editText_LockTime.getText() +  "#");

            }
        });
        Button Button_SpeedInterval = findViewById(R.id.Button_SpeedInterval);
        Button_SpeedInterval.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSetting == null) {
                    return;
                }

                SendBluetoothData("~set=spdintv=" + editText_SpeedInterval.getText() +  "#");



            }
        });
        Button button_settingsDefault = findViewById(R.id.button_settingsDefault);
        button_settingsDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSetting == null) {
                    return;
                }

                // The three default buttons differ only in the last word of
                // "~program=map2default=...#": settings, map or map2.
                SendBluetoothData("~program=map2default=settings#");

            }
        });

        Button button_mapDefault = findViewById(R.id.button_mapDefault);
        button_mapDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSetting == null) {
                    return;
                }
                SendBluetoothData("~program=map2default=map#");

            }
        });
        Button button_mapDefault2 = findViewById(R.id.button_mapDefault2);
        button_mapDefault2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSetting == null) {
                    return;
                }
                SendBluetoothData("~program=map2default=map2#");

            }
        });
        Button Button_Gear1RatioSet = findViewById(R.id.Button_Gear1RatioSet);
        Button_Gear1RatioSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSetting == null) {
                    return;
                }

                // Gear number and ratio are joined with "+": ratio text "3.5" for gear 1 sends
                // "~set=gearratio=1+3.5#"; the six handlers below repeat this with their own gear
                // number and field.
                SendBluetoothData("~set=gearratio=1+" + editText_Gear1Ratio.getText() +  "#");

            }
        });
        Button Button_Gear2RatioSet = findViewById(R.id.Button_Gear2RatioSet);
        Button_Gear2RatioSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSetting == null) {
                    return;
                }
                SendBluetoothData("~set=gearratio=2+" + editText_Gear2Ratio.getText() +  "#");

            }
        });
        Button Button_Gear3RatioSet = findViewById(R.id.Button_Gear3RatioSet);
        Button_Gear3RatioSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSetting == null) {
                    return;
                }

                SendBluetoothData("~set=gearratio=3+" + editText_Gear3Ratio.getText() +  "#");

            }
        });
        Button Button_Gear4RatioSet = findViewById(R.id.Button_Gear4RatioSet);
        Button_Gear4RatioSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSetting == null) {
                    return;
                }

                SendBluetoothData("~set=gearratio=4+" + editText_Gear4Ratio.getText() +  "#");

            }
        });
        Button Button_Gear5RatioSet = findViewById(R.id.Button_Gear5RatioSet);
        Button_Gear5RatioSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSetting == null) {
                    return;
                }

                SendBluetoothData("~set=gearratio=5+" + editText_Gear5Ratio.getText() +  "#");

            }
        });
        Button Button_Gear6RatioSet = findViewById(R.id.Button_Gear6RatioSet);
        Button_Gear6RatioSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSetting == null) {
                    return;
                }

                SendBluetoothData("~set=gearratio=6+" + editText_Gear6Ratio.getText() +  "#");

            }
        });
        Button Button_Gear7RatioSet = findViewById(R.id.Button_Gear7RatioSet);
        Button_Gear7RatioSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSetting == null) {
                    return;
                }

                SendBluetoothData("~set=gearratio=7+" + editText_Gear7Ratio.getText() +  "#");

            }
        });


        Button Button_WheelCircumference = findViewById(R.id.Button_WheelCircumference);
        Button_WheelCircumference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSetting == null) {
                    return;
                }
                SendBluetoothData("~set=whlcirc=" + editText_WheelCircumference.getText() +  "#");
            }
        });

        spinner_gearbox = findViewById(R.id.spinner_gearbox);
        // Each spinner has one fixed entry, and its selection handler does nothing after the
        // mSetting check, so choosing an item sends no command.
        String[] items = new String[] { "Audi RS3 8V" };
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.layout_spinner_dropdown_item, items);
        spinner_gearbox.setAdapter(adapter);
        spinner_gearbox.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                if (mSetting == null) {
                    return;
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        spinner_GearboxSignalInput = findViewById(R.id.spinner_GearboxSignalInput);
        String[] items1 = new String[] { "Calculate" };
        ArrayAdapter<String> adapter1 = new ArrayAdapter<String>(this, R.layout.layout_spinner_dropdown_item, items1);
        spinner_GearboxSignalInput.setAdapter(adapter1);
        spinner_GearboxSignalInput.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                if (mSetting == null) {
                    return;
                }

            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Sent last, after every field is bound, because GetBluetoothData writes replies into
        // those fields; four of these keys match the ones it looks for in "#2" replies.
        SendBluetoothData("~get=settings=locktime#");
        SendBluetoothData("~get=settings=gearset#");
        SendBluetoothData("~get=settings=spdintv#");
        SendBluetoothData("~get=settings=M2spdpass#");
        SendBluetoothData("~get=settings=whlcirc#");
    }


    /**
     * Other input types are ignored and leave mSetting as it was.
     */
    public void ProcessBluetoothData(Object input)
    {

                if (input instanceof ControllerSetting) {
                    mSetting = (ControllerSetting)input;
                }
    }

    /**
     * Handles one incoming message by its prefix, updating views as a side effect, then always
     * returns a ControllerSetting: mSetting after Update when it exists, otherwise a new one built
     * from the same text.
     */
    public Object GetBluetoothData(String bluetoothData){

        if(bluetoothData.startsWith("#3")) {
            // "#3+Done~" splits into "#3" and "Done~" and toasts "Done"; any other number of parts
            // shows nothing.
            String[] values = bluetoothData.split("\\+");
            if(values.length == 2){
                Toast.makeText(getBaseContext(), values[1].replace("~",""), Toast.LENGTH_SHORT).show();
            }
        }
        if(bluetoothData.startsWith("#2")) {
            String[] values = bluetoothData.split("\\+");
            // Needs exactly three parts: "#2+locktime+500~" yields key "locktime" and value "500"
            // once the "~" is stripped; unknown keys change nothing.
            if(values.length == 3){
                if(values[1].equals("locktime")){
                    editText_LockTime.setText(values[2].replace("~",""), TextView.BufferType.EDITABLE);
                } else if (values[1].equals("spdintv")){
                    editText_SpeedInterval.setText(values[2].replace("~",""), TextView.BufferType.EDITABLE);
                } else if (values[1].equals("whlcirc")){
                    editText_WheelCircumference.setText(values[2].replace("~",""), TextView.BufferType.EDITABLE);
                } else if (values[1].equals("M2spdpass")){
                    // Only "1" or "0" move the toggle; any other value leaves it as it is.
                    if(values[2].replace("~","").equals("1")) {
                        ToggleButton_SpeedPassthru.setChecked(true);
                    } else if(values[2].replace("~","").equals("0")){
                        ToggleButton_SpeedPassthru.setChecked(false);
                    }
                }
            }
        }
        if(bluetoothData.startsWith("#G")) {
            String[] values = bluetoothData.split("\\+");
            // Indexes 1 to 7 fill gears 1 to 7 and parts past index 7 are ignored; "~" is stripped
            // from the seventh value only.
            if(values.length >= 8) {

                editText_Gear1Ratio.setText(values[1]);
                editText_Gear2Ratio.setText(values[2]);
                editText_Gear3Ratio.setText(values[3]);
                editText_Gear4Ratio.setText(values[4]);
                editText_Gear5Ratio.setText(values[5]);
                editText_Gear6Ratio.setText(values[6]);
                editText_Gear7Ratio.setText(values[7].replace("~", ""));
            }

        }


        // The view updates above run whether or not mSetting exists; only the returned object
        // depends on it.
        if(mSetting != null) {
            mSetting.Update(bluetoothData);
            return mSetting;
        }
        else {
            return new ControllerSetting(bluetoothData);
        }



    }

    /**
     * Detaches the spinner's listener, posts the selection to the view's queue, and from inside
     * that task posts a second one that reattaches the listener, so the reattach runs after the
     * selection. Selection 255 maps to position 8 and any other value n to n + 1, so 0 selects
     * position 1.
     */
    private void setSpinnerSelectionWithoutCallingListener(final Spinner spinner,final int selection){
        final AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        spinner.setOnItemSelectedListener(null);
        spinner.post(new Runnable() {
            @Override
            public void run() {
                if(selection==255) {
                    spinner.setSelection(8);
                }
                else {
                    spinner.setSelection(selection + 1);
                }
                spinner.post(new Runnable() {
                    @Override
                    public void run() {
                        spinner.setOnItemSelectedListener(listener);
                    }
                });
            }
        });
    }

}
