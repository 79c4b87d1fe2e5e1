/*
 * Brake settings screen that mirrors four controller settings (brake action on/off, left-foot
 * brake on/off and its throttle value, brake pressure on/off) plus the CAN protocol choice, and
 * sends "~set=...#" commands when the user changes them. GetBluetoothData folds each incoming line
 * into one shared ControllerSetting. While values are missing, requestSettings sends
 * "~get=settings=...#" requests from a background thread. ProcessBluetoothData takes that object
 * and copies each newly arrived value into its widget once. Each setting has a req counter in the
 * shared object: at most 5 while requesting, 6 once requests stop, and 255 after its value has
 * been shown, which is the only state in which its toggle sends commands.
 */
package solsavik.haldexcontroller;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import solsavik.library.CANProtocolAdapter;
import solsavik.library.CANProtocolValue;
import solsavik.library.ControllerSetting;

public class BrakeSettings extends ParentActivity {

    Spinner spinner_BrakeAction;
    EditText editText_lfBrakeThrottle;
    ToggleButton ToggleButton_BrakeActionActive;
    ToggleButton ToggleButton_lfBrakeActive;
    ToggleButton ToggleButton_BrakePressureActive;
    /**
     * Shared with the request thread and null until the first ControllerSetting arrives; every
     * listener returns early while it is null, so nothing is sent before settings are known.
     */
    private ControllerSetting mSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout contentFrameLayout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.layout_brakemain, contentFrameLayout);


        //hide hamburger
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);

        editText_lfBrakeThrottle = findViewById(R.id.editText_lfBrakeThrottle);

        Button btn = findViewById(R.id.Button_lfBrakeThrottle);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mSetting == null) return;
                // Sends whatever text is in the field as the new throttle value, then clears the
                // locally held value.
                SendBluetoothData("~set=lfbraketps=" + editText_lfBrakeThrottle.getText() + "#");
                mSetting.SetlfBrakeThrottle(null);
            }
        });

        ToggleButton_lfBrakeActive = findViewById(R.id.ToggleButton_lfBrakeActive);
        ToggleButton_lfBrakeActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                if (mSetting == null)
                    return;
                // A counter of 6 means every request went unanswered. Only 255, set once the
                // firmware's value has been shown, lets the toggle send, so the programmatic
                // setChecked in ProcessBluetoothData sends nothing while the counter is still
                // below 6.
                if (mSetting.reqlfBrakeActive==6) {
                    Toast.makeText(getBaseContext(), "Not supported by firmware", Toast.LENGTH_SHORT).show();
                } else if (mSetting.reqlfBrakeActive == 255) {
                    if (on) {
                        SendBluetoothData("~set=lfbrakeact=1#");
                        mSetting.SetlfBrakeActive("1");
                    } else {
                        SendBluetoothData("~set=lfbrakeact=0#");
                        mSetting.SetlfBrakeActive("0");
                    }
                }
            }
        });

        Button btnMap = findViewById(R.id.button_lfBrakeMap);
        // Opens the left-foot brake map screen and finishes this one, so it is not left on the
        // back stack.
        btnMap.setOnClickListener(view -> {
            startActivity(new Intent(getApplicationContext(), BrakeLeftFootBrakeMapActivity.class));
            finish();
        });

        ToggleButton_BrakePressureActive = findViewById(R.id.ToggleButton_BrakePressureActive);
        ToggleButton_BrakePressureActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                if (mSetting == null)
                    return;
                if (mSetting.reqBrakePressureActive==6) {
                    Toast.makeText(getBaseContext(), "Not supported by firmware", Toast.LENGTH_SHORT).show();
                } else if (mSetting.reqBrakePressureActive == 255) {
                    if (on) {
                        SendBluetoothData("~set=brakepressact=1#");
                        mSetting.SetBrakePressureActive("1");
                    } else {
                        SendBluetoothData("~set=brakepressact=0#");
                        mSetting.SetBrakePressureActive("0");
                    }
                }
            }
        });


        ToggleButton_BrakeActionActive = findViewById(R.id.ToggleButton_BrakeActionActive);
        ToggleButton_BrakeActionActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean on) {
                if (mSetting == null)
                    return;
                if (mSetting.reqBrakeActionActive==6) {
                    Toast.makeText(getBaseContext(), "Not supported by firmware", Toast.LENGTH_SHORT).show();
                } else if (mSetting.reqBrakeActionActive == 255) {
                    if (on) {
                        // The brake action key is read from BTCOM_BrakeActionActive on the setting
                        // object rather than written as a literal like the other toggles.
                        SendBluetoothData("~set=" + mSetting.BTCOM_BrakeActionActive + "=1#");
                        mSetting.SetBrakeActionActive("1");
                    } else {
                        SendBluetoothData("~set=" + mSetting.BTCOM_BrakeActionActive + "=0#");
                        mSetting.SetBrakeActionActive("0");
                    }
                }
            }
        });


        spinner_BrakeAction = findViewById(R.id.spinner_BrakeAction);
        // The adapter lists CANProtocolValue.values() in declaration order, so a spinner position
        // equals the enum ordinal, which ProcessBluetoothData relies on when it selects by
        // ordinal.
        CANProtocolAdapter SpinnerCANProtocolAdapter = new CANProtocolAdapter(this, android.R.layout.simple_spinner_item, CANProtocolValue.values());
        spinner_BrakeAction.setAdapter(SpinnerCANProtocolAdapter);
        spinner_BrakeAction.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (mSetting == null)
                    return;
                SpinnerCANProtocolAdapter.getItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    public void ProcessBluetoothData(Object data) {
        // Any other kind of data is ignored. Each block below acts once per setting: it needs a
        // received value and a counter not yet at 255. It applies the value, then marks the
        // counter 255, so later updates no longer overwrite the widget.
        if (data instanceof ControllerSetting) {
            mSetting = (ControllerSetting) data;
            if (mSetting.GetBrakeActionActive() != null && mSetting.reqBrakeActionActive != 255) {
                if (mSetting.GetBrakeActionActive().equals("1"))
                    ToggleButton_BrakeActionActive.setChecked(true);
                else
                    ToggleButton_BrakeActionActive.setChecked(false);
                // Set after setChecked, so the listener that setChecked fires still sees the old
                // counter and sends no command back.
                mSetting.reqBrakeActionActive = 255;
            }
            if (mSetting.GetlfBrakeActive() != null && mSetting.reqlfBrakeActive != 255) {
                if (mSetting.GetlfBrakeActive().equals("1"))
                    ToggleButton_lfBrakeActive.setChecked(true);
                else
                    ToggleButton_lfBrakeActive.setChecked(false);
                mSetting.reqlfBrakeActive = 255;
            }
            if (mSetting.GetlfBrakeThrottle() != null && mSetting.reqlfBrakeThrottle != 255) {
                mSetting.reqlfBrakeThrottle = 255;
                editText_lfBrakeThrottle.setText(mSetting.GetlfBrakeThrottle(), TextView.BufferType.EDITABLE);
            }
            if (mSetting.GetBrakePressureActive() != null && mSetting.reqBrakePressureActive != 255) {
                if (mSetting.GetBrakePressureActive().equals("1"))
                    ToggleButton_BrakePressureActive.setChecked(true);
                else
                    ToggleButton_BrakePressureActive.setChecked(false);
                mSetting.reqBrakePressureActive = 255;
            }
            if (mSetting.GetCANProtocol() != null && mSetting.reqCANProtocol != 255) {
                mSetting.reqCANProtocol = 255;
                // Compares the stored protocol string with each enum's numeric value. For example,
                // a stored "2" selects the entry whose GetValue() is 2, at the position of its
                // ordinal.
                for (CANProtocolValue val : CANProtocolValue.values()) {
                    if (mSetting.GetCANProtocol().equals(Integer.toString(val.GetValue())))
                        setSpinnerSelectionWithoutCallingListener(spinner_BrakeAction, val.ordinal());
                }
            }
            mSetting.GetData();
        }
    }

    @Override
    public Object GetBluetoothData(String incomingData) {
        // Lines starting with "#3" carry a message after a '+'. When there are exactly two parts,
        // as in "#3+text~", the toast shows "text" with every '~' removed. The line is still
        // passed on to the setting below.
        if (incomingData.startsWith("#3")) {
            String[] data = incomingData.split("\\+");
            if (data.length == 2)
                Toast.makeText(getBaseContext(), data[1].replace("~", ""), Toast.LENGTH_SHORT).show();
        }
        // The first line creates the ControllerSetting; mSetting itself is only assigned in
        // ProcessBluetoothData. After that, each line updates the same object and may start a
        // request pass.
        if (mSetting != null) {
            requestSettings();
            mSetting.Update(incomingData);
            return mSetting;
        } else {
            return new ControllerSetting(incomingData);
        }
    }

    // requests every setting that is still missing, at most a few attempts each
    private void requestSettings() {
        // The IsRequested flag stops a new pass from starting while one is running. The thread
        // clears the flag at its end, so a later incoming line can start the next pass.
        if (!mSetting.GetIsRequested()) {
            mSetting.SetIsRequested(true);

            // Each pass asks once for each setting that is still null and whose counter is at most
            // 5, waiting 50 ms after each request. The request that moves a counter from 5 to 6 is
            // the last one sent for that setting.
            new Thread() {
                public void run() {
                    if (mSetting.GetBrakeActionActive() == null) {
                        if (mSetting.reqBrakeActionActive <= 5) {
                            SendBluetoothData("~get=settings=" + mSetting.BTCOM_BrakeActionActive + "#");
                            mSetting.reqBrakeActionActive++;
                            timeout();
                        }
                    }
                    if (mSetting.GetlfBrakeActive() == null) {
                        if (mSetting.reqlfBrakeActive <= 5) {
                            SendBluetoothData("~get=settings=lfbrakeact#");
                            mSetting.reqlfBrakeActive++;
                            timeout();
                        }
                    }
                    if (mSetting.GetlfBrakeThrottle() == null) {
                        if (mSetting.reqlfBrakeThrottle <= 5) {
                            SendBluetoothData("~get=settings=lfbraketps#");
                            mSetting.reqlfBrakeThrottle++;
                            timeout();
                        }
                    }
                    if (mSetting.GetBrakePressureActive() == null) {
                        if (mSetting.reqBrakePressureActive <= 5) {
                            SendBluetoothData("~get=settings=brakepressact#");
                            mSetting.reqBrakePressureActive++;
                            timeout();
                        }
                    }
                    mSetting.SetIsRequested(false);
                }
                private void timeout() {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Log.i("error", "thread");
                    }
                }
            }.start();
        }
    }

    /**
     * Applies a selection without reporting it to the spinner's listener. The listener is
     * detached, the selection is set in a posted runnable, and the listener is restored in a
     * further post queued behind that one.
     */
    private void setSpinnerSelectionWithoutCallingListener(final Spinner spinner, final int selection) {
        final AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        spinner.setOnItemSelectedListener(null);
        spinner.post(new Runnable() {
            @Override
            public void run() {
                // 255 means no value, shown as entry 8
                if (selection == 255) {
                    spinner.setSelection(8);
                } else {
                    spinner.setSelection(selection);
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
