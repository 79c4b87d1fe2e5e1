/*
 * Shows one list row per SpeedSettingVelocity item, with its description and a spinner of every
 * SettingValue, and passes the user's spinner choices to the hosting SpeedSettingsActivity through
 * SendSetting. The context must be that activity, because it is cast to it both to read the
 * current speed data and to send settings. When the activity already holds speed data, each row's
 * spinner is set to the stored value through SetSpinnerSelection. That method keeps the listener
 * detached while it sets the value and then turns on the shared mLoaded flag. Until the flag is
 * on, spinner callbacks send nothing.
 */
package solsavik.haldexcontroller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import solsavik.library.SettingValue;
import solsavik.library.SpeedSettingVelocity;

public class SpeedSettingsListViewAdapter extends ArrayAdapter<SpeedSettingVelocity>{

    private Context mContext;
    /**
     * Shared by all rows. It is false until the first SetSpinnerSelection finishes, so selections
     * reported while the spinners are first filled are not sent. Once true, it is never reset.
     */
    private boolean mLoaded;

    public SpeedSettingsListViewAdapter(Context context, int textViewResourceId, List<SpeedSettingVelocity> objects) {
        super(context, textViewResourceId, objects);
        mContext = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        final SpeedSettingVelocity data = getItem(position);

        final LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new spinner adapter is built on every call and holds the SettingValue constants in
        // declared order, so a spinner index equals a SettingValue ordinal.
        final SettingValueAdapter adapter = new SettingValueAdapter(mContext, android.R.layout.simple_spinner_item, SettingValue.values());
        final ViewHolder holder;

        // A recycled row is reused only when its stored Id equals this position; otherwise a new
        // row is inflated. Id is the item's ordinal, which equals the position when the list holds
        // the enum values in order.
        if (convertView == null || ((ViewHolder)convertView.getTag()).Id != position) {
            convertView = inflater.inflate(R.layout.layout_listview_item, null);
            holder = new ViewHolder();
            holder.Title = convertView.findViewById(R.id.textView_ListView_Discription);
            holder.Value = convertView.findViewById(R.id.Spinner_ListView_HaldexSet);
            holder.Id = data.ordinal();
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.Title.setText(data.GetDescription());
        holder.Value.setAdapter(adapter);
        holder.Value.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                SettingValue selectedValue = adapter.getItem(pos);
                // Callbacks that arrive before mLoaded is set are dropped. The setting sent is
                // identified by the row position captured from getView, not by the spinner index
                // pos.
                if (mLoaded) {
                    ((SpeedSettingsActivity)mContext).SendSetting(position, selectedValue);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Example: if setting 2 holds a value whose string is the name of the SettingValue with
        // ordinal 3, row 2's spinner moves to item 3. The string must match a constant name, or
        // valueOf throws.
        if (((SpeedSettingsActivity)mContext).GetSpeed() != null) {
            SetSpinnerSelection(holder.Value, SettingValue.valueOf(((SpeedSettingsActivity)mContext).GetSpeed().GetSettings().get(position).GetValue().toString()).ordinal());
        }

        return convertView;
    }

    /**
     * Selects without reporting the change: the listener is removed, the selection is made in a
     * posted task, and a second task posted from that one restores the listener and sets mLoaded.
     * The listener captured here is the one getView just installed, so getView must set the
     * listener before calling this.
     */
    private void SetSpinnerSelection(final Spinner spinner, final int selection) {
        final AdapterView.OnItemSelectedListener previousListener = spinner.getOnItemSelectedListener();
        spinner.setOnItemSelectedListener(null);

        spinner.post(new Runnable() {
            @Override
            public void run() {
                spinner.setSelection(selection, false);
                spinner.post(new Runnable() {
                    @Override
                    public void run() {
                        spinner.setOnItemSelectedListener(previousListener);
                        mLoaded = true;
                    }
                });
            }
        });
    }

    private class ViewHolder {
        TextView Title;
        Spinner Value;
        int Id;
    }
}
