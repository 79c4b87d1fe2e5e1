package solsavik.library;

import android.content.Context;

/**
 * Spinner adapter that shows CANProtocolValue descriptions.
 */
public class CANProtocolAdapter extends DescriptionAdapter<CANProtocolValue> {

    public CANProtocolAdapter(Context context, int textViewResourceId, CANProtocolValue[] objects){
        super(context, textViewResourceId, objects);
    }

    @Override
    String GetDescription(CANProtocolValue item) {
        return item.GetDescription();
    }
}
