package solsavik.library;

public class BluetoothState {
    /**
     * Intent extra holding the address of the device picked in DeviceList.
     */
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";
}
