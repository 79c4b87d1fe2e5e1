package solsavik.library;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner adapter that shows PlatformValue descriptions.
 */
public class PlatformAdapter extends ArrayAdapter<PlatformValue> {

    public PlatformAdapter(Context context, int textViewResourceId, PlatformValue[] objects){
        super(context, textViewResourceId, objects);
    }

    // This is for the "passive" state of the spinner
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        TextView label = (TextView) super.getView(position, convertView, parent);
        label.setText(getItem(position).GetDescription());
        return label;
    }

    // And here is when the "chooser" is popped up
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        TextView label = (TextView) super.getDropDownView(position, convertView, parent);
        label.setText(getItem(position).GetDescription());
        return label;
    }
}
