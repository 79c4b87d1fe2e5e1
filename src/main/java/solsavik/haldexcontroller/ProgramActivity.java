/*
 * Lets the user read and rewrite a connected controller's identity values: version, serial,
 * hardware version, Haldex type and platform. GetBluetoothData turns received text into one
 * ControllerSetting, creating it from the first message and updating it in place after that.
 * ProcessBluetoothData sends a request again for each value that is still missing, and copies each
 * present value into its view only once. The Set buttons and the two spinners send program
 * commands back to the controller. The buttons ignore clicks until a setting has arrived.
 */
package solsavik.haldexcontroller;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import solsavik.library.ControllerSetting;
import solsavik.library.HaldexTypeAdapter;
import solsavik.library.HaldexTypeValue;
import solsavik.library.PlatformAdapter;
import solsavik.library.PlatformValue;

public class ProgramActivity extends ParentActivity {

    TextView TextView_Version;
    EditText editText_Serial;
    EditText editText_HWVersion;
    EditText editText_Platform;
    EditText editText_HaldexType;
    Spinner spinner_HaldexType;
    Spinner spinner_Platform;
    /**
     * Counts onItemSelected calls for each spinner. The first call, which the spinner makes for
     * its initial item once the adapter is set, is skipped and sends nothing. For example, count 1
     * returns early, while count 2 and above sends the chosen value.
     */
    int spinner_HaldexTypeCheck = 0;
    int spinner_PlatformCheck = 0;

     /**
      * Latest controller state. It stays null until the first ControllerSetting is processed, and
      * the Set buttons check it before sending.
      */
     private ControllerSetting mSetting;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // add layout
        getLayoutInflater().inflate(R.layout.layout_program, findViewById(R.id.content_frame));
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);

        TextView_Version = findViewById(R.id.TextView_Version);
        editText_Serial = findViewById(R.id.editText_Serial);
        editText_HaldexType = findViewById(R.id.editText_HaldexType);
        editText_HWVersion = findViewById(R.id.editText_HWVersion);
        editText_Platform = findViewById(R.id.editText_Platform);

        findViewById(R.id.Button_SerialSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks made before any controller data has arrived are dropped. The typed text
                // is sent unchanged between the "~program=serial=" prefix and the "#" terminator.
                if (mSetting == null) return;
                SendBluetoothData("~program=serial=" + editText_Serial.getText() + "#");
            }
        });
        findViewById(R.id.Button_HaldexTypeSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSetting == null) return;
                SendBluetoothData("~program=haldex_type=" + editText_HaldexType.getText() + "#");
            }
        });
        findViewById(R.id.Button_HWVersionSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSetting == null) return;
                SendBluetoothData("~program=hwversion=" + editText_HWVersion.getText() + "#");
            }
        });
        findViewById(R.id.Button_PlatformSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mSetting == null) return;
                // Unlike the other three buttons, the platform command string is built by
                // ControllerSetting.SendPlatform from the typed text.
                SendBluetoothData(ControllerSetting.SendPlatform(editText_Platform.getText().toString()));
            }
        });
        spinner_HaldexType = findViewById(R.id.spinner_HaldexType);
        final HaldexTypeAdapter SpinnerHalderAdapter = new HaldexTypeAdapter(this, android.R.layout.simple_spinner_item, HaldexTypeValue.values());
        spinner_HaldexType.setAdapter(SpinnerHalderAdapter);
        spinner_HaldexType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinner_HaldexTypeCheck++;
                if (spinner_HaldexTypeCheck < 2) return;
                HaldexTypeValue item = SpinnerHalderAdapter.getItem(position);
                // Sends the item's GetValue() number rather than its position.
                // ProcessBluetoothData maps the other way by searching the enum for that number.
                SendBluetoothData("~program=haldex_type=" + item.GetValue() + "#");
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        spinner_Platform = findViewById(R.id.spinner_Platform);
        final PlatformAdapter SpinnerPlatformAdapter = new PlatformAdapter(this, android.R.layout.simple_spinner_item, PlatformValue.values());
        spinner_Platform.setAdapter(SpinnerPlatformAdapter);
        spinner_Platform.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                spinner_PlatformCheck++;
                if (spinner_PlatformCheck < 2) return;
                PlatformValue item = SpinnerPlatformAdapter.getItem(position);
                SendBluetoothData("~program=platform=" + item.GetValue() + "#");
            }
            public void onNothingSelected(AdapterView<?> parent) {}
        });
    }

    /**
     * Each flag records that its value has been copied into the view once. Later updates leave the
     * view alone, so user edits in the text fields are not overwritten. The flags are never reset
     * while this activity lives.
     */
    boolean GetVersionLoaded = false;
    boolean GetSerialLoaded = false;
    boolean GetHaldexTypeLoaded = false;
    boolean GetHWVersionloaded = false;
    boolean GetPlatformloaded = false;
    @Override
    public void ProcessBluetoothData(Object data) {
        // Other object types are ignored. The received setting replaces mSetting, and
        // GetBluetoothData then updates that same instance.
        if(!(data instanceof  ControllerSetting)) return;
        mSetting = (ControllerSetting) data;

        // Each identity value follows the same pattern. While it is null, the request is sent
        // again on every call; once it is present, it is shown the first time only.
        if(mSetting.GetVersion() == null){
            SendBluetoothData("~get=info=version#");
        } else if(mSetting.GetVersion() != null && !GetVersionLoaded){
            GetVersionLoaded = true;
            TextView_Version.setText("Controller Version = " + mSetting.GetVersion());
        }

        if(mSetting.GetSerial() == null){
            SendBluetoothData("~get=info=serial#");
        } else if(mSetting.GetSerial() != null && !GetSerialLoaded){
            GetSerialLoaded = true;
            editText_Serial.setText(mSetting.GetSerial());
        }

        if(mSetting.GetHWVersion() == null){
            SendBluetoothData("~get=info=hwversion#");
        } else if(mSetting.GetHWVersion() != null && !GetHWVersionloaded){
            GetHWVersionloaded = true;
            editText_HWVersion.setText(mSetting.GetHWVersion());
        }

        // The Haldex type is never requested here; it is shown once the setting's data block is
        // present. The spinner moves to the matching enum entry without firing its listener, so
        // loading does not send a program command back. With no match the spinner keeps its
        // position, and with several matches the last one wins.
        if(mSetting.GetData() != null && !GetHaldexTypeLoaded){
            GetHaldexTypeLoaded = true;
            editText_HaldexType.setText(Integer.toString(mSetting.GetData().GetHaldexType()));

            for(HaldexTypeValue each : HaldexTypeValue.values()){
                if(each.GetValue() == mSetting.GetData().GetHaldexType()){
                    setSpinnerSelectionWithoutCallingListener(spinner_HaldexType , each.ordinal());
                }
            }
        }

        if(mSetting.GetPlatform() == null){
            SendBluetoothData("~get=info=platform#");
        } else if(mSetting.GetPlatform() != null && !GetPlatformloaded){
            GetPlatformloaded = true;
            editText_Platform.setText(mSetting.GetPlatform());
            for(PlatformValue each : PlatformValue.values()){
                // The platform text must be a decimal integer here, since Integer.parseInt throws
                // NumberFormatException otherwise.
                if(each.GetValue() == Integer.parseInt(mSetting.GetPlatform())){
                    setSpinnerSelectionWithoutCallingListener(spinner_Platform , each.ordinal());
                }
            }
        }
    }

    @Override
    public Object GetBluetoothData(String data) {
        // Messages starting with "#3" carry an error text after a plus sign. The text is shown
        // only when the split gives exactly two parts, with "~" removed. For example, "#3+Bad
        // value~" shows "Bad value". The message is still passed to the setting below.
        if(data.startsWith("#3")){
            String[] dataarr = data.split("\\+"); //error has + and message #3+data
            if(dataarr.length==2) {
                Toast.makeText(getBaseContext(), dataarr[1].replace("~", ""), Toast.LENGTH_SHORT).show();
            }
        }
        // After the first message, the same ControllerSetting instance is updated and returned, so
        // state builds up across messages.
        if(mSetting != null) {
            mSetting.Update(data);
            return mSetting;
        } else {
            return new ControllerSetting(data);
        }
    }

    /**
     * Changes a spinner's selection while its listener is detached. The listener is removed at
     * once and the selection is posted to the view's queue. Reattaching is posted from inside that
     * runnable, so it runs after any work that setSelection itself queued.
     */
    private void setSpinnerSelectionWithoutCallingListener(final Spinner spinner, final int selection){
        final AdapterView.OnItemSelectedListener l = spinner.getOnItemSelectedListener();
        spinner.setOnItemSelectedListener(null);
        spinner.post(new Runnable() {
            public void run() {
                spinner.setSelection(selection);
                spinner.post(new Runnable() {
                    public void run() {
                        spinner.setOnItemSelectedListener(l);
                    }
                });
            }
        });
    }
}
