/*
 * Fills the left foot brake map list: each LeftFootBrakeSettingPosition row shows its description
 * and a spinner of SettingValue options set from the map held by the owning
 * BrakeLeftFootBrakeMapActivity. User changes go to that activity's SendSetting with the row
 * position, gated by mLoaded, which SetSpinnerSelection sets. getView casts the context, so it
 * must be that activity.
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

import solsavik.library.LeftFootBrakeSettingPosition;
import solsavik.library.SettingValue;

public class BrakeFootBrakeSettingsListviewAdapter extends ArrayAdapter<LeftFootBrakeSettingPosition> {
    private Context mContext;
    /**
     * Shared by all rows; stays false until the first preset selection finishes, which keeps the
     * initial spinner values from being sent.
     */
    private boolean mLoaded;
    public BrakeFootBrakeSettingsListviewAdapter(Context context, int resourceId, List<LeftFootBrakeSettingPosition> items) {
        super(context, resourceId, items);
        this.mContext = context;
    }

    /*private view holder class*/
    private class ViewHolder {
        TextView Title;
        Spinner Value;
        int Id;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final LeftFootBrakeSettingPosition rowItem = getItem(position);

        final LayoutInflater mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final SettingValueAdapter adapter = new SettingValueAdapter(mContext, android.R.
                layout.simple_spinner_item, SettingValue.values());

        ViewHolder holder;
        // Reuse needs the stored Id to match this position; Id holds the enum ordinal, equal to
        // the position since the list is values() in order, so a view from another row is replaced
        // by a new inflation.
        if (convertView == null || ((ViewHolder) convertView.getTag()).Id != position)
        {
            convertView = mInflater.inflate(R.layout.layout_listview_item, null);
            holder = new ViewHolder();
            holder.Title = convertView.findViewById(R.id.textView_ListView_Discription);
            holder.Value = convertView.findViewById(R.id.Spinner_ListView_HaldexSet);
            holder.Id = rowItem.ordinal();
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder) convertView.getTag();

        holder.Title.setText(rowItem.GetDescription());
        holder.Value.setAdapter(adapter);
        // The listener captures this row's position and is replaced on every bind.
        holder.Value.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                SettingValue setting = adapter.getItem(pos);
                if(mLoaded)
                    ((BrakeLeftFootBrakeMapActivity)mContext).SendSetting(position, setting);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Skipped while no map is held; otherwise the setting at this position must exist and its
        // text must be a SettingValue name, or valueOf throws.
        if(((BrakeLeftFootBrakeMapActivity) mContext).GetLeftFootBrake() != null)
            SetSpinnerSelection(holder.Value, SettingValue.valueOf(
                    ((BrakeLeftFootBrakeMapActivity) mContext).GetLeftFootBrake().GetSettings().get(position).GetValue().toString()).
                    ordinal());

        return convertView;
    }

    /**
     * Removes the listener, selects pos without animation in one posted task and restores the
     * listener in a later post, so the queued selection callback finds no listener and mLoaded
     * turns true only afterwards.
     */
    private void SetSpinnerSelection(final Spinner spinner, final int pos) {
        final AdapterView.OnItemSelectedListener l = spinner.getOnItemSelectedListener();
        spinner.setOnItemSelectedListener(null);
        spinner.post(new Runnable() {
            @Override
            public void run() {
                spinner.setSelection(pos, false);
                spinner.post(new Runnable() {
                    @Override
                    public void run() {
                        spinner.setOnItemSelectedListener(l);
                        mLoaded = true;
                    }
                });
            }
        });
    }

}
