/*
 * Lazily builds one BluetoothSPP from this application context on first request and returns that
 * same instance afterwards.
 */
package solsavik.library;

import android.app.Application;

public class CustomApplication extends Application {

    private BluetoothSPP mBluetooth;

    public CustomApplication(){
    }

    public BluetoothSPP GetBlueTooth(){
        if(mBluetooth == null){
            mBluetooth = new BluetoothSPP(this);
        }

        return mBluetooth;
    }
}
