/*
 * Shows live car and wheel speeds as five progress bars while the activity is visible. onCreate
 * and onRestart send "~set=rec=1#" and onStop sends "~set=rec=0#". Each incoming message goes
 * through GetBluetoothData, which updates mSetting or builds a new ControllerSetting, and
 * ProcessBluetoothData stores that object and redraws the bars from its data. Once mSetting
 * exists, messages may also start a background thread that asks for the serial while none is
 * known, guarded by the setting's IsRequested flag.
 */
package solsavik.haldexcontroller;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import solsavik.library.ControllerSetting;

public class WheelMonitorActivity extends ParentActivity {

    /**
     * Shared between the message path and the requestSettings thread, which reads its serial and
     * writes its request flag.
     */
    private ControllerSetting mSetting;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.layout_wheelmonitor, findViewById(R.id.content_frame));

        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);

        // Starts the data stream. onStop sends the matching "~set=rec=0#", and onRestart starts
        // the stream again.
        SendBluetoothData("~set=rec=1#");
    }

    @Override
    protected void onStop() {
        super.onStop();
        SendBluetoothData("~set=rec=0#");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        SendBluetoothData("~set=rec=1#");
    }

    @Override
    public void ProcessBluetoothData(Object input) {
        // Bars are drawn only once GetData is non-null, so messages without data just store the
        // setting.
        if (!(input instanceof ControllerSetting))
            return;
        mSetting = (ControllerSetting)input;
        if(mSetting.GetData() == null)
            return;
        ProgressBar progressBar_Speed = findViewById(R.id.progressBar_Speed);
        progressBar_Speed.setProgress(mSetting.GetData().GetCarSpeed().intValue());

        // Front wheels turn red when spinning more than 5 faster than the car
        ProgressBar mProgressBarFL = findViewById(R.id.progressBar_FL);
        mProgressBarFL.setProgress(mSetting.GetData().GetWheelFL().intValue());
        // For example car 50 and FL 56 give 6, red; FL 55 gives exactly 5, blue.
        if(mSetting.GetData().GetWheelFL().intValue() - mSetting.GetData().GetCarSpeed().intValue() > 5) {
            mProgressBarFL.setProgressTintList(ColorStateList.valueOf(Color.RED));
        } else{
            mProgressBarFL.setProgressTintList(ColorStateList.valueOf(Color.BLUE));
        }

        ProgressBar mProgressBarFR = findViewById(R.id.progressBar_FR);
        mProgressBarFR.setProgress(mSetting.GetData().GetWheelFR().intValue());
        if(mSetting.GetData().GetWheelFR().intValue() - mSetting.GetData().GetCarSpeed().intValue() > 5) {
            mProgressBarFR.setProgressTintList(ColorStateList.valueOf(Color.RED));
        } else {
            mProgressBarFR.setProgressTintList(ColorStateList.valueOf(Color.BLUE));
        }

        // Rear wheels turn red when lagging more than 5 behind the car
        ProgressBar mProgressBarRL = findViewById(R.id.progressBar_RL);
        mProgressBarRL.setProgress(mSetting.GetData().GetWheelRL().intValue());
        // The subtraction is reversed here: car 50 and RL 44 give 6, red, while a rear wheel
        // faster than the car gives a negative difference and stays blue.
        if(mSetting.GetData().GetCarSpeed().intValue() - mSetting.GetData().GetWheelRL().intValue() > 5) {
            mProgressBarRL.setProgressTintList(ColorStateList.valueOf(Color.RED));
        } else {
            mProgressBarRL.setProgressTintList(ColorStateList.valueOf(Color.BLUE));
        }

        ProgressBar mProgressBarRR = findViewById(R.id.progressBar_RR);
        mProgressBarRR.setProgress(mSetting.GetData().GetWheelRR().intValue());
        if(mSetting.GetData().GetCarSpeed().intValue() - mSetting.GetData().GetWheelRR().intValue() > 5) {
            mProgressBarRR.setProgressTintList(ColorStateList.valueOf(Color.RED));
        } else {
            mProgressBarRR.setProgressTintList(ColorStateList.valueOf(Color.BLUE));
        }

    }

    @Override
    public Object GetBluetoothData(String bluetoothData){
        // The first message never calls requestSettings, since it needs an existing mSetting;
        // every later message does.
        if(mSetting != null) {
            requestSettings();
            mSetting.Update(bluetoothData);
            return mSetting;
        }
        else {
            return new ControllerSetting(bluetoothData);
        }
    }

    /**
     * Returns at once while a previous thread still has IsRequested set. The thread sends
     * "~get=info=serial#" only while GetSerial is null, sleeps 50 ms after sending, then clears
     * the flag, so while the serial stays missing a new request goes out only after the previous
     * wait ends.
     */
    private void requestSettings(){
        if(mSetting.GetIsRequested()) {
            return;
        }

        mSetting.SetIsRequested(true);
        Thread thread = new Thread() {
            @Override
            public void run() {
                if(mSetting.GetSerial() == null) {
                    SendBluetoothData("~get=info=serial#");
                    timeout();
                }
                mSetting.SetIsRequested(false);
            }

            private void timeout() {
                try {
                    sleep(50);
                } catch (InterruptedException e) {
                    Log.i("error", "thread");
                }
            }
        };

        thread.start();
    }
}
