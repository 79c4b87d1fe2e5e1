package solsavik.library;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Spinner adapter whose rows show each value's description, as SettingValueAdapter shows
 * SettingValue.
 */
abstract class DescriptionAdapter<T> extends ArrayAdapter<T> {

    DescriptionAdapter(Context context, int textViewResourceId, T[] objects){
        super(context, textViewResourceId, objects);
    }

    abstract String GetDescription(T item);

    // This is for the "passive" state of the spinner
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        TextView label = (TextView) super.getView(position, convertView, parent);
        label.setText(GetDescription(getItem(position)));
        return label;
    }

    // And here is when the "chooser" is popped up
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){
        TextView label = (TextView) super.getDropDownView(position, convertView, parent);
        label.setText(GetDescription(getItem(position)));
        return label;
    }
}
