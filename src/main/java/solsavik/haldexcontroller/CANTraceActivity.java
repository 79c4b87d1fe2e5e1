/*
 * CAN trace screen: buttons send "~set=cantrace=N#" to start (1 or 2) or stop (0) a trace, and
 * stopping the screen also stops the trace. GetBluetoothData appends each "#C" trace line to a
 * text box as CSV, prefixed with a running line number and the elapsed microseconds. It also keeps
 * the shared ControllerSetting current, asking for the serial and the CAN protocol while they are
 * missing. Saving writes the text box to a log file named after the serial and hands its path to
 * uploadFile.
 */
package solsavik.haldexcontroller;

import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import solsavik.library.ControllerSetting;

public class CANTraceActivity extends ParentActivity {

    EditText editTextTextMultiLine_cantrace;
    /**
     * Next line number and the nanoTime of the first trace line; a time of 0 means no trace line
     * has arrived yet, and the clear button resets both.
     */
    int line = 1;
    long time = 0;
    private ControllerSetting mSetting;

    /**
     * Logs go to HaldexController/logs under the public Documents directory; isInsideFolder checks
     * every file name against this folder.
     */
    File folder = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
                    +
                    "/HaldexController/logs");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout contentFrameLayout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.layout_cantrace, contentFrameLayout);

        //hide hamburger
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);

        editTextTextMultiLine_cantrace = findViewById(R.id.editTextTextMultiLine_cantrace);

        Button btn = findViewById(R.id.button_clear);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                editTextTextMultiLine_cantrace.getText().clear();
                line = 1;
                time = 0;
            }
        });

        btn = findViewById(R.id.button_save);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                writeFileExternalStorage();
            }
        });

        btn = findViewById(R.id.button_stop);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SendBluetoothData("~set=cantrace=0#");
            }
        });

        btn = findViewById(R.id.button_startCAN0);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SendBluetoothData("~set=cantrace=1#");
            }
        });

        btn = findViewById(R.id.button_startCAN1);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SendBluetoothData("~set=cantrace=2#");
            }
        });


    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the trace whenever the screen stops, so a trace started here does not keep running
        // after the screen is left.
        SendBluetoothData("~set=cantrace=0#");
    }

    @Override
    public void ProcessBluetoothData(Object data) {
        if (data instanceof ControllerSetting) {
            mSetting = (ControllerSetting) data;
            mSetting.GetData();
        }
    }

    @Override
    public Object GetBluetoothData(String incomingData) {

        // For example, a first line "#C+1A0+8+FF~" becomes "1,0,1A0,8,FF,": each field after the
        // prefix has '~' removed and gets a trailing comma. Lines with more than ten '+'-separated
        // parts are not shown, but they still start the timer.
        if (incomingData.startsWith("#C")) {
            String[] data = incomingData.split("\\+");

            if (time == 0) {
                time = System.nanoTime();
            }

            // microseconds since the first trace line
            long diff = (System.nanoTime() - time) / 1000;

            String value = "";
            for (int i = 1; i < data.length; i++) {
                value += data[i].replace("~", "") + ",";

            }

            if (data.length <= 10) {
                editTextTextMultiLine_cantrace.append(line++ + "," + diff + "," + value + "\n");
            }
        }

        if (mSetting != null) {
            requestSettings();
            mSetting.Update(incomingData);
            return mSetting;
        } else {
            return new ControllerSetting(incomingData);
        }
    }


    private void requestSettings() {
        if (!mSetting.GetIsRequested()) {
            mSetting.SetIsRequested(true);

            new Thread() {
                public void run() {
                    // The serial is requested on every pass while it is missing, with no limit.
                    // The CAN protocol is requested only while its counter is 5 or lower.
                    if (mSetting.GetSerial() == null) {
                        SendBluetoothData("~get=info=serial#");
                        timeout();
                    }
                    if (mSetting.GetCANProtocol() == null) {
                        if (mSetting.reqCANProtocol <= 5) {
                            SendBluetoothData("~get=settings=canprotocol#");
                            mSetting.reqCANProtocol++;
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


    public void writeFileExternalStorage() {
        String text = editTextTextMultiLine_cantrace.getText().toString();
        // The serial is part of the file name, so saving is refused until it has been received.
        if (mSetting == null || mSetting.GetSerial() == null) {
            Toast.makeText(getBaseContext(), "No Connection", Toast.LENGTH_SHORT).show();
            return;
        }
        if (text.matches("")) {
            Toast.makeText(getBaseContext(), "No data", Toast.LENGTH_SHORT).show();
            return;
        }

        SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy_HHmmss");
        Date date = new Date();
        String strDate = formatter.format(date);


        // Names differ only down to the second, so two saves within the same second share a name
        // and, with append mode below, go into one file.
        final String name = mSetting.GetSerial() + "_CANTrace_" + strDate + ".log";
        // Checks if external storage is available for read and write
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return;
        }

        File myFile = new File(folder, name);
        // The serial comes from the controller, so the path is checked. A name whose canonical
        // parent is not the log folder, for instance one containing a separator or "..", is
        // refused.
        if (!isInsideFolder(myFile)) {
            Log.d("error", "invalid log file name");
            return;
        }

        // Make sure the log directory exists.
        if (!folder.exists()) {
            boolean folderMade = folder.mkdirs();
            // A failed mkdirs is only logged; the write below then fails and ends in the catch,
            // without the "Saved!" toast.
            if (!folderMade) {
                Log.d("error", "failed to create directory");
            }
        }

        try {
            myFile.createNewFile();
            // Opened in append mode, so an existing file of the same name is extended rather than
            // replaced. Try-with-resources closes the stream before the upload starts.
            try (FileOutputStream fOut = new FileOutputStream(myFile, true)) {
                fOut.write(editTextTextMultiLine_cantrace.getText().toString().getBytes());
                fOut.flush();
            }
            uploadFile upload = new uploadFile();
            upload.execute(myFile.getAbsolutePath(), mSetting.GetSerial(), "log");
            Toast.makeText(getBaseContext(), "Saved! ", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isInsideFolder(File file) {
        try {
            // Compares canonical paths, so "..", "." and symbolic links are resolved before the
            // check; any IOException counts as outside the folder.
            return folder.getCanonicalFile().equals(file.getCanonicalFile().getParentFile());
        } catch (IOException e) {
            return false;
        }
    }

}
