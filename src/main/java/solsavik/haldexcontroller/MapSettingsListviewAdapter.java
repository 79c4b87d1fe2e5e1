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

import solsavik.library.MapSettingPosition;
import solsavik.library.SettingValue;

	/**
	 * One row per MapSettingPosition, each with a title and fifteen spinners. A pick sends the row
	 * position, a column 0 to 14 and the SettingValue through SendSetting. The context must be a
	 * MapEditActivity, since the listeners and GetMap cast it.
	 */
	public class MapSettingsListviewAdapter extends ArrayAdapter<MapSettingPosition>{

	    // Your sent context
	    private Context mContext;
	    /**
	     * Stays false until the first SetSpinnerSelection has restored its listener, so selections
	     * made while rows are first filled are not sent. It is shared by all rows and never set
	     * back to false.
	     */
	    private boolean mLoaded;
		/**
		 * Caches a row's views; Id records which item the row was built for.
		 */
		private class ViewHolder
	    {
	    	int Id;
	        TextView Title;					// title of the setting
	        Spinner Value;					// value of the setting
	        Spinner Value1;					// value of the setting
	        Spinner Value2;					// value of the setting
	        Spinner Value3;					// value of the setting
	        Spinner Value4;					// value of the setting
	        Spinner Value5;					// value of the setting
	        Spinner Value6;					// value of the setting
	        Spinner Value7;					// value of the setting
	        Spinner Value8;					// value of the setting
	        Spinner Value9;					// value of the setting
	        Spinner Value10;					// value of the setting
	        Spinner Value11;					// value of the setting
	        Spinner Value12;					// value of the setting
	        Spinner Value13;					// value of the setting
	        Spinner Value14;					// value of the setting
	     
	    }
	    
		public MapSettingsListviewAdapter(Context context, int resourceId,
		                                  List<MapSettingPosition> items) {
		    super(context, resourceId, items);
		    this.mContext = context;
		}
		
		/**
		 * Listeners and the spinner adapter are built again on every call, so each listener
		 * captures the current position.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {	
			
			final MapSettingPosition item = getItem(position);
			// ViewHolder will buffer the assess to the individual fields of the row
			// layout

			ViewHolder holder;
			
			// Recycle ViewHolder's items

			LayoutInflater myInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    // create the adapter for the spinners
		    
		    final SettingValueAdapter adapter = new SettingValueAdapter(mContext,
		            android.R.layout.simple_spinner_item, SettingValue.values());
			// view lookup cache stored in tag
			if (convertView == null || ((ViewHolder)convertView.getTag()).Id != position) {
				// Reached when there is no view to reuse or the view was built for another row. A
				// view is reused only when its stored ordinal equals this position. Example: a
				// view with Id 3 offered for row 5 is dropped and a new one inflated.
				convertView = myInflater.inflate(R.layout.layout_mapedit_listview_item, null);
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
	            holder.Value10 = convertView.findViewById(R.id.Spinner_ListView_HaldexSet10);
	            holder.Value11 = convertView.findViewById(R.id.Spinner_ListView_HaldexSet11);
	            holder.Value12 = convertView.findViewById(R.id.Spinner_ListView_HaldexSet12);
	            holder.Value13 = convertView.findViewById(R.id.Spinner_ListView_HaldexSet13);
	            holder.Value14 = convertView.findViewById(R.id.Spinner_ListView_HaldexSet14);
				// Stores the item's ordinal, not the position; the reuse check compares it with
				// position.
				holder.Id = item.ordinal();
			    convertView.setTag(holder);
			} else {
				// view already defined, retrieve view holder
				holder = (ViewHolder) convertView.getTag();
			}

			holder.Title.setText(item.GetDescription());
	        // All fifteen spinners share one adapter built from SettingValue.values(), so a
	        // spinner position equals the SettingValue ordinal.
	        holder.Value.setAdapter(adapter);			// convert list with values to spinner adapter. Values are visible in the spinner.
	        holder.Value.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					SettingValue item = adapter.getItem(pos);
					// Picks made before mLoaded is set are dropped, not sent.
					if(mLoaded)
						((MapEditActivity)mContext).SendSetting(position,0,item);
				}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
					}
			});
	        
	        holder.Value1.setAdapter(adapter);			// convert list with values to spinner adapter. Values are visible in the spinner.
	        // Same pattern as the first spinner. Only the column index passed to SendSetting
	        // differs: 1 here, up to 14 for Value14.
	        holder.Value1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					SettingValue item = adapter.getItem(pos);
					if(mLoaded)
						((MapEditActivity)mContext).SendSetting(position,1,item);
				}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
					}
			});
	        holder.Value2.setAdapter(adapter);			// convert list with values to spinner adapter. Values are visible in the spinner.
	        holder.Value2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					SettingValue item = adapter.getItem(pos);
					if(mLoaded)
						((MapEditActivity)mContext).SendSetting(position,2,item);
				}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
					}
			});
	        holder.Value3.setAdapter(adapter);			// convert list with values to spinner adapter. Values are visible in the spinner.
	        holder.Value3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					SettingValue item = adapter.getItem(pos);
					if(mLoaded)
						((MapEditActivity)mContext).SendSetting(position,3,item);
				}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
					}
			});
	        holder.Value4.setAdapter(adapter);			// convert list with values to spinner adapter. Values are visible in the spinner.
	        holder.Value4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					SettingValue item = adapter.getItem(pos);
					if(mLoaded)
						((MapEditActivity)mContext).SendSetting(position,4,item);
				}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
					}
			});
	        holder.Value5.setAdapter(adapter);			// convert list with values to spinner adapter. Values are visible in the spinner.
	        holder.Value5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					SettingValue item = adapter.getItem(pos);
					if(mLoaded)
						((MapEditActivity)mContext).SendSetting(position,5,item);
				}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
					}
			});
	        holder.Value6.setAdapter(adapter);			// convert list with values to spinner adapter. Values are visible in the spinner.
	        holder.Value6.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					SettingValue item = adapter.getItem(pos);
					if(mLoaded)
						((MapEditActivity)mContext).SendSetting(position,6,item);
				}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
					}
			});
	        holder.Value7.setAdapter(adapter);			// convert list with values to spinner adapter. Values are visible in the spinner.
	        holder.Value7.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					SettingValue item = adapter.getItem(pos);
					if(mLoaded)
						((MapEditActivity)mContext).SendSetting(position,7,item);
				}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
					}
			});
	        holder.Value8.setAdapter(adapter);			// convert list with values to spinner adapter. Values are visible in the spinner.
	        holder.Value8.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					SettingValue item = adapter.getItem(pos);
					if(mLoaded)
						((MapEditActivity)mContext).SendSetting(position,8,item);
				}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
					}
			});
	        holder.Value9.setAdapter(adapter);			// convert list with values to spinner adapter. Values are visible in the spinner.
	        holder.Value9.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					SettingValue item = adapter.getItem(pos);
					if(mLoaded)
						((MapEditActivity)mContext).SendSetting(position,9,item);
				}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
					}
			});
	        holder.Value10.setAdapter(adapter);			// convert list with values to spinner adapter. Values are visible in the spinner.
	        holder.Value10.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					SettingValue item = adapter.getItem(pos);
					if(mLoaded)
						((MapEditActivity)mContext).SendSetting(position,10,item);
				}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
					}
			});
	        holder.Value11.setAdapter(adapter);			// convert list with values to spinner adapter. Values are visible in the spinner.
	        holder.Value11.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					SettingValue item = adapter.getItem(pos);
					if(mLoaded)
						((MapEditActivity)mContext).SendSetting(position,11,item);
				}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
					}
			});
	        holder.Value12.setAdapter(adapter);			// convert list with values to spinner adapter. Values are visible in the spinner.
	        holder.Value12.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					SettingValue item = adapter.getItem(pos);
					if(mLoaded)
						((MapEditActivity)mContext).SendSetting(position,12,item);
				}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
					}
			});
	        holder.Value13.setAdapter(adapter);			// convert list with values to spinner adapter. Values are visible in the spinner.
	        holder.Value13.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					SettingValue item = adapter.getItem(pos);
					if(mLoaded)
						((MapEditActivity)mContext).SendSetting(position,13,item);
				}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
					}
			});
	        holder.Value14.setAdapter(adapter);			// convert list with values to spinner adapter. Values are visible in the spinner.
	        holder.Value14.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
					SettingValue item = adapter.getItem(pos);
					if(mLoaded)
						((MapEditActivity)mContext).SendSetting(position,14,item);
				}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
					}
			});
	        // With no map loaded, the spinners keep the adapter's default selection and this row
	        // does not set mLoaded.
	        if(((MapEditActivity)mContext).GetMap() != null){
				// The map's settings list is read at this row's position, so it needs an entry for
				// every row. Each stored value's toString must match a SettingValue constant name,
				// or valueOf throws IllegalArgumentException. Its ordinal is then used as the
				// spinner position.
				SetSpinnerSelection(holder.Value,SettingValue.valueOf(((MapEditActivity)mContext).GetMap().GetSettings().get(position).GetValue().toString()).ordinal());
				SetSpinnerSelection(holder.Value1,SettingValue.valueOf(((MapEditActivity)mContext).GetMap().GetSettings().get(position).GetValue1().toString()).ordinal());
				SetSpinnerSelection(holder.Value2,SettingValue.valueOf(((MapEditActivity)mContext).GetMap().GetSettings().get(position).GetValue2().toString()).ordinal());
				SetSpinnerSelection(holder.Value3,SettingValue.valueOf(((MapEditActivity)mContext).GetMap().GetSettings().get(position).GetValue3().toString()).ordinal());
				SetSpinnerSelection(holder.Value4,SettingValue.valueOf(((MapEditActivity)mContext).GetMap().GetSettings().get(position).GetValue4().toString()).ordinal());
				SetSpinnerSelection(holder.Value5,SettingValue.valueOf(((MapEditActivity)mContext).GetMap().GetSettings().get(position).GetValue5().toString()).ordinal());
				SetSpinnerSelection(holder.Value6,SettingValue.valueOf(((MapEditActivity)mContext).GetMap().GetSettings().get(position).GetValue6().toString()).ordinal());
				SetSpinnerSelection(holder.Value7,SettingValue.valueOf(((MapEditActivity)mContext).GetMap().GetSettings().get(position).GetValue7().toString()).ordinal());
				SetSpinnerSelection(holder.Value8,SettingValue.valueOf(((MapEditActivity)mContext).GetMap().GetSettings().get(position).GetValue8().toString()).ordinal());
				SetSpinnerSelection(holder.Value9,SettingValue.valueOf(((MapEditActivity)mContext).GetMap().GetSettings().get(position).GetValue9().toString()).ordinal());
				SetSpinnerSelection(holder.Value10,SettingValue.valueOf(((MapEditActivity)mContext).GetMap().GetSettings().get(position).GetValue10().toString()).ordinal());
				SetSpinnerSelection(holder.Value11,SettingValue.valueOf(((MapEditActivity)mContext).GetMap().GetSettings().get(position).GetValue11().toString()).ordinal());
				SetSpinnerSelection(holder.Value12,SettingValue.valueOf(((MapEditActivity)mContext).GetMap().GetSettings().get(position).GetValue12().toString()).ordinal());
				SetSpinnerSelection(holder.Value13,SettingValue.valueOf(((MapEditActivity)mContext).GetMap().GetSettings().get(position).GetValue13().toString()).ordinal());
				SetSpinnerSelection(holder.Value14,SettingValue.valueOf(((MapEditActivity)mContext).GetMap().GetSettings().get(position).GetValue14().toString()).ordinal());
			}					
			
			
			// Return the completed view to render on screen
		    return convertView;
		}	
		
		/**
		 * The listener is taken off before the selection is posted. The selection is laid out at
		 * once (no animation), so its callback finds no listener and nothing is sent. The second
		 * post puts the restore after the selection in the queue.
		 */
		private void SetSpinnerSelection(final Spinner spinner, final int selection){
		     AdapterView.OnItemSelectedListener l = spinner.getOnItemSelectedListener();
		     spinner.setOnItemSelectedListener(null);
		     spinner.post(new Runnable(){
		    public void run(){
		        spinner.setSelection(selection, false);
		        spinner.post(new Runnable(){
		           public void run(){
		              spinner.setOnItemSelectedListener(l);
		              // Set only after a listener is back in place, so selections applied from the
		              // map before then are never sent.
		              mLoaded = true;
		           }
		        });
		   }
		  });
		}
}
