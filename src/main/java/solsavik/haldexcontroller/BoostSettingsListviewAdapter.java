/*
 * Binds each BoostSettingPressure to a row with its description and a spinner of SettingValue
 * choices, preselected from the Boost that the owning BoostSettingsActivity holds. Choosing a
 * value calls that activity's SendSetting with the row position, but only once mLoaded is set by
 * SetSpinnerSelection. The context must be a BoostSettingsActivity, because getView casts it.
 */
package solsavik.haldexcontroller;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import solsavik.library.BaseActivity;
import solsavik.library.BoostSettingPressure;
import solsavik.library.SettingValue;

public class BoostSettingsListviewAdapter extends ArrayAdapter<BoostSettingPressure> {
    private Context mContext;
    /**
     * False until the first programmatic selection has settled, so initial spinner values are not
     * sent as settings; once true it stays true for every row.
     */
    private boolean mLoaded;
    public BoostSettingsListviewAdapter(Context context, int resourceId,List<BoostSettingPressure> items) {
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
        final BoostSettingPressure rowItem = getItem(position);

        final LayoutInflater mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SharedPreferences prefs =
                mContext.getSharedPreferences(BaseActivity.PREFERENCE_NAME, Context.MODE_PRIVATE);

        final SettingValueAdapter adapter = new SettingValueAdapter(mContext, android.R.
                layout.simple_spinner_item, SettingValue.values());

        ViewHolder holder;
        // A recycled view is kept only when its stored Id equals this position; Id is the enum
        // ordinal, which matches the position because the list follows values() order, so views
        // from other rows are inflated anew.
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
        // A fresh adapter and listener are attached on every bind, replacing those of an earlier
        // bind of the same view.
        holder.Value.setAdapter(adapter);
        holder.Value.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                SettingValue setting = adapter.getItem(pos);
                if(mLoaded)
                    ((BoostSettingsActivity)mContext).SendSetting(position, setting);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The stored value's text must name a SettingValue constant or valueOf throws
        // IllegalArgumentException; its ordinal is the spinner position since the spinner adapter
        // gets SettingValue.values().
        if(((BoostSettingsActivity) mContext).GetBoost() != null)
            SetSpinnerSelection(holder.Value, SettingValue.valueOf(
                    ((BoostSettingsActivity) mContext).GetBoost().GetSettings().get(position).GetValue().toString()).
                    ordinal());

        return convertView;
    }

    /**
     * Detaches the listener, sets the selection without animation in a posted task, then
     * reattaches in a second post, so the listener returns only after the queued selection work
     * has run and the preset is not echoed back.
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
