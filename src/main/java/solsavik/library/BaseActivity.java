/*
 * An abstract base for activities that talk to a device over the app-wide BluetoothSPP connection
 * taken from CustomApplication. onCreate fetches the connection and the saved device address.
 * onStart then asks the user to enable Bluetooth, asks them to pick a device, or connects
 * directly. onActivityResult stores the chosen address and connects. Each incoming message is
 * passed to the subclass's GetBluetoothData, and the result goes to its ProcessBluetoothData. A
 * failed connection is retried every five seconds unless mConnectBluetooth is cleared.
 */
package solsavik.library;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Preference file and key under which the chosen device address is kept; GetPreference returns
     * "" when nothing is stored, and onStart reads that as "no device picked yet".
     */
    public static final String PREFERENCE_NAME = "solsavik";
    public static final String PREFERENCE_KEY = "haldexcontolleraddress";

    private String mBluetoothAddress = "";
    private BluetoothSPP mBluetooth = null;
    /**
     * When false, a STATE_FAILED event schedules no reconnect; onActivityResult sets it back to
     * true whatever the result.
     */
    protected boolean mConnectBluetooth = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Thread.getDefaultUncaughtExceptionHandler();

        // The cast requires the application class to be CustomApplication, so every activity built
        // on this base uses the same connection object.
        mBluetooth = ((CustomApplication)getApplicationContext()).GetBlueTooth();

        if (!mBluetooth.isBluetoothAvailable())
            mBluetooth.enable();

        // Read once here and refreshed only in onActivityResult after a device pick or enable
        // request.
        mBluetoothAddress = GetPreference(PREFERENCE_KEY);
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkPermission();
        // Three cases: Bluetooth is off, so request enabling with code 385; no service is running
        // and no address is saved, so open DeviceList with code 384; no service is running but an
        // address is known, so connect. If a service is already running, only the listeners are
        // set.
        if (!mBluetooth.isBluetoothEnabled())
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 385);
        else if (!mBluetooth.isServiceAvailable()) {
            if (mBluetoothAddress.equals("")) {
                mBluetooth.setDeviceTarget();
                startActivityForResult(new Intent(getApplicationContext(), DeviceList.class), 384);
            }
            else {
                SetupBluetoothService();
            }
        }

        // Listeners are registered on every start, including when an enable or device-pick request
        // is still pending.
        SetupBluetoothListeners();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful pick, the address extra is written to preferences and read back, so
        // the field matches what is stored before connecting; a cancelled pick connects nothing.
        if (requestCode == 384) {
            if (resultCode == Activity.RESULT_OK) {
                SavePreference(PREFERENCE_KEY, data.getStringExtra(BluetoothState.EXTRA_DEVICE_ADDRESS));
                mBluetoothAddress = GetPreference(PREFERENCE_KEY);
                SetupBluetoothService();
            }
        }
        else if (requestCode == 385) {
            if (resultCode == Activity.RESULT_OK) {
                mBluetoothAddress = GetPreference(PREFERENCE_KEY);
                SetupBluetoothService();
            }
        }
        mConnectBluetooth = true;
    }

    /**
     * On API 23 and later, if either location permission is missing, shows a dialog that cannot be
     * dismissed; its Ok button requests both permissions. Below API 23, nothing is shown.
     */
    public void checkPermission()
    {
        boolean bRequest = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                bRequest = true;
        }
        if (bRequest) {
            //permission is not granted yet
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Permission Required");
            builder.setCancelable(false);
            builder.setMessage("App needs Permission to access location services for Bluetooth device search and GPS Speed. Storage access for map save.");
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Request code 1 is matched by case 1 in onRequestPermissionsResult.
                    ActivityCompat.requestPermissions(BaseActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION,Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    /**
     * Code 1 counts as granted only if the first two results are granted, and code 2 only if the
     * first is. Any other code is treated as denied. A denial shows a dialog that offers the app's
     * system settings page.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean bRequest = false;
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED
                        || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
                    bRequest = true; // permission denied
                }
                break;
            }
            // Storage, asked for by ParentActivity.isStoragePermissionGranted.
            case 2: {
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    bRequest = true; // permission denied
                }
                break;
            }
            default:
                bRequest = true;
                break;
        }
        if (bRequest) {
            //permission is not granted yet
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Permission Required");
            builder.setCancelable(false);
            builder.setMessage("Some permissions are not be availabe. If you do want to use all Apps functions go to settings and enable Location and storage.");
            builder.setPositiveButton("Settings", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // A "package:" URI built from this app's package name selects which app's
                    // details screen opens.
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    protected void SendBluetoothData(String data) {
        mBluetooth.send(data, true);
    }

    /**
     * The subclass contract: GetBluetoothData turns a raw message into an object, and
     * ProcessBluetoothData consumes it; the data listener calls them in that order.
     */
    public abstract void ProcessBluetoothData(Object data);
    public abstract Object GetBluetoothData(String data);

    protected void SavePreference(String preference, String value) {
        SharedPreferences.Editor editor = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE).edit();

        editor.putString(preference, value);
        // commit writes synchronously, so a GetPreference right after it, as in onActivityResult,
        // sees the new value.
        editor.commit();
    }

    protected String GetPreference(String preference) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);

        return preferences.getString(preference,"");
    }

    protected void StopBluetoothService() {
        mBluetooth.stopService();
    }

    /**
     * Any running service is stopped before a fresh setup and start, so both the first connect and
     * each retry begin from a clean service.
     */
    protected void SetupBluetoothService() {
        mBluetooth.stopService();
        mBluetooth.setupService();
        mBluetooth.startService();
        mBluetooth.connect(mBluetoothAddress);
    }

    private void SetupBluetoothListeners() {
        mBluetooth.setOnDataReceivedListener(new BluetoothSPP.OnDataReceivedListener() {
            public void onDataReceived(byte[] data, String message) {
                ProcessBluetoothData(GetBluetoothData(message));
            }
        });

        mBluetooth.setBluetoothStateListener(new BluetoothSPP.BluetoothStateListener() {
            public void onServiceStateChanged(int state) {
                if (state == BluetoothSPP.STATE_CONNECTED)
                    Toast.makeText(getBaseContext(), "Connected", Toast.LENGTH_SHORT).show();
                if (state == BluetoothSPP.STATE_CONNECTING)
                    Toast.makeText(getBaseContext(), "Connecting...", Toast.LENGTH_SHORT).show();
                else if (state == BluetoothSPP.STATE_FAILED) {
                    // Retries are suppressed while a subclass has cleared mConnectBluetooth.
                    if (!mConnectBluetooth) {
                        return;
                    }
                    // Retry the connection after a delay if it is still down
                    Handler delayHandler = new Handler();
                    // Five seconds later, reconnects only if still disconnected. Each further
                    // failure schedules another check, so retries repeat about every 5000 ms until
                    // a connection succeeds or mConnectBluetooth is cleared.
                    delayHandler.postDelayed(new Runnable() {
                        public void run() {
                            if (!mBluetooth.isConnected)
                                SetupBluetoothService();
                        }
                    }, 5000);
                }
            }
        });
    }
}
