package solsavik.library;

import android.content.Context;

/**
 * Spinner adapter that shows ManualSwitchOptionValue descriptions.
 */
public class ManualSwitchOptionAdapter extends DescriptionAdapter<ManualSwitchOptionValue> {

    public ManualSwitchOptionAdapter(Context context, int textViewResourceId, ManualSwitchOptionValue[] objects){
        super(context, textViewResourceId, objects);
    }

    @Override
    String GetDescription(ManualSwitchOptionValue item) {
        return item.GetDescription();
    }
}
