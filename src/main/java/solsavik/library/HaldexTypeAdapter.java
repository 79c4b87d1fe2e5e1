package solsavik.library;

import android.content.Context;

/**
 * Spinner adapter that shows HaldexTypeValue descriptions.
 */
public class HaldexTypeAdapter extends DescriptionAdapter<HaldexTypeValue> {

    public HaldexTypeAdapter(Context context, int textViewResourceId, HaldexTypeValue[] objects){
        super(context, textViewResourceId, objects);
    }

    @Override
    String GetDescription(HaldexTypeValue item) {
        return item.GetDescription();
    }
}
