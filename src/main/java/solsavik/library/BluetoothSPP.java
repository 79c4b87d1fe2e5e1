package solsavik.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * The serial link to the controller: one RFCOMM socket to a serial-port (SPP) device. Received
 * text is cut into lines, and each line and every state change reach their listener on the main
 * thread.
 */
public class BluetoothSPP {

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);
    }

    public interface BluetoothStateListener {
        void onServiceStateChanged(int state);
    }

    /**
     * The state numbers BaseActivity reads.
     */
    static final int STATE_CONNECTING = 1;
    static final int STATE_CONNECTED = 3;
    static final int STATE_FAILED = -1;

    private static final UUID UUID_SPP = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public boolean isConnected = false;

    private final BluetoothAdapter mAdapter;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnDataReceivedListener mDataReceivedListener;
    private BluetoothStateListener mStateListener;
    private boolean mServiceAvailable = false;
    /**
     * The link of the last connect call. A link that stopService or a later connect replaced no
     * longer reports anything.
     */
    private volatile Link mLink;

    public BluetoothSPP(Context context) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public boolean isBluetoothAvailable() {
        return mAdapter != null;
    }

    public void enable() {
        mAdapter.enable();
    }

    public boolean isBluetoothEnabled() {
        return mAdapter.isEnabled();
    }

    public boolean isServiceAvailable() {
        return mServiceAvailable;
    }

    /**
     * The controller is a serial-port device, the only kind this link connects to, so every
     * connection already uses the SPP UUID.
     */
    public void setDeviceTarget() {
    }

    public void setupService() {
        mServiceAvailable = true;
    }

    /**
     * The phone only connects out; it listens for no incoming connection, so nothing is started
     * before connect.
     */
    public void startService() {
    }

    public void connect(String address) {
        Link link = new Link(mAdapter.getRemoteDevice(address));
        mLink = link;
        setState(link, STATE_CONNECTING);
        link.start();
    }

    public void stopService() {
        mServiceAvailable = false;
        isConnected = false;
        Link link = mLink;
        mLink = null;
        if (link != null)
            link.close();
    }

    public void send(String data, boolean crlf) {
        Link link = mLink;
        if (link == null || link.mSocket == null)
            return;
        try {
            link.mSocket.getOutputStream().write((crlf ? data + "\r\n" : data).getBytes());
        } catch (IOException e) {
            Log.d("Haldex", "Send failed: " + e.getMessage());
        }
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
        mDataReceivedListener = listener;
    }

    public void setBluetoothStateListener(BluetoothStateListener listener) {
        mStateListener = listener;
    }

    private void setState(final Link link, final int state) {
        mHandler.post(new Runnable() {
            public void run() {
                if (link != mLink)
                    return;
                isConnected = state == STATE_CONNECTED;
                if (mStateListener != null)
                    mStateListener.onServiceStateChanged(state);
            }
        });
    }

    private void receive(final Link link, final String line) {
        mHandler.post(new Runnable() {
            public void run() {
                if (link == mLink && mDataReceivedListener != null)
                    mDataReceivedListener.onDataReceived(line.getBytes(), line);
            }
        });
    }

    /**
     * Opens the socket off the main thread, then reads it line by line until it fails or is
     * closed.
     */
    private class Link extends Thread {
        private final BluetoothDevice mDevice;
        private volatile BluetoothSocket mSocket;
        private volatile boolean mClosed;

        Link(BluetoothDevice device) {
            mDevice = device;
        }

        @Override
        public void run() {
            BluetoothSocket socket = null;
            try {
                socket = mDevice.createRfcommSocketToServiceRecord(UUID_SPP);
                mAdapter.cancelDiscovery();
                socket.connect();
                mSocket = socket;
                setState(this, STATE_CONNECTED);

                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null)
                    receive(this, line);
            } catch (IOException e) {
                Log.d("Haldex", "Bluetooth link: " + e.getMessage());
            }
            if (!mClosed) {
                close(socket);
                setState(this, STATE_FAILED);
            }
        }

        void close() {
            mClosed = true;
            close(mSocket);
            interrupt();
        }

        private void close(BluetoothSocket socket) {
            if (socket == null)
                return;
            try {
                socket.close();
            } catch (IOException e) {
                Log.d("Haldex", "Close failed: " + e.getMessage());
            }
        }
    }
}
