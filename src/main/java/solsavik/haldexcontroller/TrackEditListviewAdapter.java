/*
 * Turns each Map2Intervals value into a list row with a title and ten spinners of SettingValue
 * choices, one spinner per map column. getView fills the title from the interval's description and
 * wires each spinner so that a user pick calls TrackEditActivity.SendSetting with the row position
 * and that spinner's number. It then copies the stored map's values into the spinners.
 * SetSpinnerSelection applies them with the listener detached and sets mLoaded afterwards, so only
 * picks made after loading send commands. The context must be a TrackEditActivity, since it is
 * cast to one.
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

import solsavik.library.Map2Intervals;
import solsavik.library.SettingValue;

/**
 * Listadapter for listview items
 */
public class TrackEditListviewAdapter extends ArrayAdapter<Map2Intervals> {

    /**
     * Cast to TrackEditActivity in getView and in every listener, so any other kind of context
     * makes those casts fail.
     */
    private Context mContext;
    /**
     * Shared by all rows: false until the first SetSpinnerSelection finishes and never cleared
     * afterwards, so it gates the listeners of every spinner.
     */
    private boolean mLoaded;

    /**
     * Private inner class to hold the views of a list item
     */
    private class ViewHolder{
        /**
         * Value is column 0 and ValueN is column N. That number is passed to SendSetting as the
         * row argument and picks which map getter the spinner shows.
         */
        Spinner Value, Value1, Value2, Value3, Value4, Value5, Value6, Value7, Value8, Value9;
        TextView Title;
        /**
         * Position the view was built for; a recycled view is reused only for that same position.
         */
        int Id;
    }

    public TrackEditListviewAdapter(Context context, int textViewResourceId, List<Map2Intervals> objects) {
        // textViewResourceId only goes to ArrayAdapter; getView inflates its own row layout.
        super(context, textViewResourceId, objects);
        mContext = context;
    }

    /**
     * Gets the item view for lisview
     * @param position
     * @param convertView
     * @param parent
     * @return returns the item view
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Map2Intervals item = getItem(position);
        ViewHolder holder = null;
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new spinner adapter over SettingValue.values() in declaration order is made on each
        // call and shared by this row's ten spinners. SetSpinnerSelection is given ordinals as
        // spinner indexes to match that order.
        final SettingValueAdapter auswahl = new SettingValueAdapter(mContext, android.R.layout.simple_spinner_item,SettingValue.values() );

        // A view is reused only when it was built for this same position, so a row never takes
        // another interval's spinners; otherwise a new view is inflated. The holder Id is the
        // item's ordinal, which equals the position when the list is Map2Intervals.values() in
        // order, as TrackEditActivity passes it.
        if (convertView == null || ((ViewHolder)convertView.getTag()).Id != position)
        {
            convertView = mInflater.inflate(R.layout.layout_trackedit_listview_item, null);

            holder = new ViewHolder();
            holder.Title = convertView.findViewById(R.id.textView_ListView_Discription);
            holder.Value = convertView.findViewById(R.id.Spinner_ListView_HaldexSet);
            holder.Value1 = convertView.findViewById(R.id.Spinner_ListView_HaldexSet1);
            holder.Value2 = convertView.findViewById(R.id.Spinner_ListView_HaldexSet2);
            holder.Value3 = convertView.findViewById(R.id.Spinner_ListView_HaldexSet3);
            holder.Value4 = convertView.findViewById(R.id.Spinner_ListView_HaldexSet4);
            holder.Value5 = convertView.findViewById(R.id.Spinner_ListView_HaldexSet5);
            holder.Value6 = convertView.findViewById(R.id.Spinner_ListView_HaldexSet6);
            holder.Value7 = convertView.findViewById(R.id.Spinner_ListView_HaldexSet7);
            holder.Value8 = convertView.findViewById(R.id.Spinner_ListView_HaldexSet8);
            holder.Value9 = convertView.findViewById(R.id.Spinner_ListView_HaldexSet9);
            holder.Id = item.ordinal();
            convertView.setTag(holder);
        }
        else
            holder = (ViewHolder)convertView.getTag();

        // The description is the one set on the constant when the activity parsed the M2T line.
        holder.Title.setText(item.GetDescription());

        // Listeners are replaced on every getView call, and each captures this call's position and
        // spinner adapter.
        holder.Value.setAdapter(auswahl);
        holder.Value.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int val, long id) {
                SettingValue settingValue = auswahl.getItem(val);
                // Nothing is sent before loading, so selections made by the adapter itself never
                // reach the device; position picks the interval and the third argument is this
                // spinner's column.
                if (mLoaded)
                    ((TrackEditActivity) mContext).SendSetting(0, position, 0, settingValue);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        holder.Value1.setAdapter(auswahl);
        // Columns 1 to 9 follow the same pattern and differ only in the column number passed to
        // SendSetting.
        holder.Value1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int val, long id) {
                SettingValue settingValue = auswahl.getItem(val);
                if (mLoaded)
                    ((TrackEditActivity) mContext).SendSetting(0, position, 1, settingValue);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        holder.Value2.setAdapter(auswahl);
        holder.Value2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int val, long id) {
                SettingValue settingValue = auswahl.getItem(val);
                if (mLoaded)
                    ((TrackEditActivity) mContext).SendSetting(0, position, 2, settingValue);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        holder.Value3.setAdapter(auswahl);
        holder.Value3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int val, long id) {
                SettingValue settingValue = auswahl.getItem(val);
                if (mLoaded)
                    ((TrackEditActivity) mContext).SendSetting(0, position, 3, settingValue);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        holder.Value4.setAdapter(auswahl);
        holder.Value4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int val, long id) {
                SettingValue settingValue = auswahl.getItem(val);
                if (mLoaded)
                    ((TrackEditActivity) mContext).SendSetting(0, position, 4, settingValue);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        holder.Value5.setAdapter(auswahl);
        holder.Value5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int val, long id) {
                SettingValue settingValue = auswahl.getItem(val);
                if (mLoaded)
                    ((TrackEditActivity) mContext).SendSetting(0, position, 5, settingValue);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        holder.Value6.setAdapter(auswahl);
        holder.Value6.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int val, long id) {
                SettingValue settingValue = auswahl.getItem(val);
                if (mLoaded)
                    ((TrackEditActivity) mContext).SendSetting(0, position, 6, settingValue);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        holder.Value7.setAdapter(auswahl);
        holder.Value7.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int val, long id) {
                SettingValue settingValue = auswahl.getItem(val);
                if (mLoaded)
                    ((TrackEditActivity) mContext).SendSetting(0, position, 7, settingValue);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        holder.Value8.setAdapter(auswahl);
        holder.Value8.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int val, long id) {
                SettingValue settingValue = auswahl.getItem(val);
                if (mLoaded)
                    ((TrackEditActivity) mContext).SendSetting(0, position, 8, settingValue);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        holder.Value9.setAdapter(auswahl);
        holder.Value9.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int val, long id) {
                SettingValue settingValue = auswahl.getItem(val);
                if (mLoaded)
                    ((TrackEditActivity) mContext).SendSetting(0, position, 9, settingValue);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The activity builds this adapter only after storing its map, so this normally holds.
        // Without a map the spinners keep their first entry and this row never sets mLoaded.
        if(((TrackEditActivity)mContext).GetMap() != null) {
            // Each stored value is turned into a SettingValue by name (toString, then valueOf),
            // and its ordinal becomes the spinner index. A name with no matching constant makes
            // valueOf throw IllegalArgumentException, and get(position) needs a settings entry for
            // each interval.
            SetSpinnerSelection(holder.Value, SettingValue.valueOf(((TrackEditActivity) mContext).GetMap().GetSettings().get(position).GetValue().toString()).ordinal());
            SetSpinnerSelection(holder.Value1, SettingValue.valueOf(((TrackEditActivity) mContext).GetMap().GetSettings().get(position).GetValue1().toString()).ordinal());
            SetSpinnerSelection(holder.Value2, SettingValue.valueOf(((TrackEditActivity) mContext).GetMap().GetSettings().get(position).GetValue2().toString()).ordinal());
            SetSpinnerSelection(holder.Value3, SettingValue.valueOf(((TrackEditActivity) mContext).GetMap().GetSettings().get(position).GetValue3().toString()).ordinal());
            SetSpinnerSelection(holder.Value4, SettingValue.valueOf(((TrackEditActivity) mContext).GetMap().GetSettings().get(position).GetValue4().toString()).ordinal());
            SetSpinnerSelection(holder.Value5, SettingValue.valueOf(((TrackEditActivity) mContext).GetMap().GetSettings().get(position).GetValue5().toString()).ordinal());
            SetSpinnerSelection(holder.Value6, SettingValue.valueOf(((TrackEditActivity) mContext).GetMap().GetSettings().get(position).GetValue6().toString()).ordinal());
            SetSpinnerSelection(holder.Value7, SettingValue.valueOf(((TrackEditActivity) mContext).GetMap().GetSettings().get(position).GetValue7().toString()).ordinal());
            SetSpinnerSelection(holder.Value8, SettingValue.valueOf(((TrackEditActivity) mContext).GetMap().GetSettings().get(position).GetValue8().toString()).ordinal());
            SetSpinnerSelection(holder.Value9, SettingValue.valueOf(((TrackEditActivity) mContext).GetMap().GetSettings().get(position).GetValue9().toString()).ordinal());
        }

        return convertView;
    }

    /**
     * Selects index without the listener firing for it. The listener is detached first and
     * setSelection runs in a post. The listener is reattached in a further post, so the selection
     * event raised by setSelection finds none. Only then is mLoaded set, which enables sends from
     * all rows.
     */
    private void SetSpinnerSelection(final Spinner spinner, final int index)
    {
        final AdapterView.OnItemSelectedListener l = spinner.getOnItemSelectedListener();
        spinner.setOnItemSelectedListener(null);
        spinner.post(new Runnable() {
            @Override
            public void run() {
                // The false argument turns off the selection animation.
                spinner.setSelection(index, false);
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
