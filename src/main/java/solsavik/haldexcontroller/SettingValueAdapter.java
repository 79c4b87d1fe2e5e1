/*
 * Supplies the views of a spinner over a fixed SettingValue array, labelling each entry with its
 * description. The closed spinner shows a white 16sp label. The drop-down list collapses entries
 * from position 6 onward unless the HALDEXVALUES preference equals "1".
 */
package solsavik.haldexcontroller;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import solsavik.library.BaseActivity;
import solsavik.library.SettingValue;

public class SettingValueAdapter extends ArrayAdapter<SettingValue> {

    private Context context;
    private LayoutInflater mInflater;
    /**
     * The array given to the constructor. getCount, getItem and both view methods read it
     * directly.
     */
    private SettingValue[] values;

    public SettingValueAdapter(Context context, int textViewResourceId,   SettingValue[] objects){
        super(context, textViewResourceId, objects);
        this.context = context;
        this.values = objects;
    }

    @Override
    public int getCount(){
        return values.length;
    }

    @Override
    public SettingValue getItem(int position){
        return values[position];
    }

    @Override
    public long getItemId(int position){
        // Item ids are simply positions.
        return position;
    }

    // This is for the "passive" state of the spinner
    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // A new TextView is built on every call, and convertView is not reused.
        TextView label = new TextView(context);
        label.setTextSize(16f);
        label.setTextColor(Color.WHITE);
        label.setText(values[position].GetDescription());

        return label;
    }

    // And here is when the "chooser" is popped up
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent){

        // The drop-down row is inflated fresh on every call, so a row collapsed for one position
        // is never reused for another.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView = mInflater.inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
        TextView label = (TextView) convertView;

        // only the first six values are shown unless extended haldex values are enabled
        if(!context.getSharedPreferences(BaseActivity.PREFERENCE_NAME, Context.MODE_PRIVATE).getString("HALDEXVALUES", "").equals("1")){
            // Indices above 5 are set to GONE with a height of 1 pixel, so position 6 is hidden
            // while 5 stays visible. The preference is read for each row, so a change takes effect
            // the next time rows are drawn.
            if(position > 5){
                convertView.setVisibility(View.GONE);
                ViewGroup.LayoutParams lp = convertView.getLayoutParams();
                lp.height = 1;
                convertView.setLayoutParams(lp);
            }
        }
        label.setText(values[position].GetDescription());

        return label;
    }
}
