package solsavik.library;

import android.content.Context;

/**
 * Spinner adapter that shows PlatformValue descriptions.
 */
public class PlatformAdapter extends DescriptionAdapter<PlatformValue> {

    public PlatformAdapter(Context context, int textViewResourceId, PlatformValue[] objects){
        super(context, textViewResourceId, objects);
    }

    @Override
    String GetDescription(PlatformValue item) {
        return item.GetDescription();
    }
}
