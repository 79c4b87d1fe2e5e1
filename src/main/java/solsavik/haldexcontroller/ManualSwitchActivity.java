/*
 * Implements a screen for a twelve-position manual switch driven over Bluetooth, built on the
 * inherited ParentActivity, which provides SendBluetoothData and the drawer toggle. Each position
 * has a spinner that sends "~setswitch=N=value#" when the user picks a non-first option, and a
 * button that sends "~set=switchval=N#" followed by a fresh "~get=settings=MSWVAL#". onCreate
 * wires the views, sends three start-up requests and starts a one-second poll of the current
 * position, which onStop cancels and onRestart resumes. Replies come in through GetBluetoothData,
 * which picks a branch by prefix, splits on '+' and updates the toast, the position label, the
 * value fields or the spinners. Spinner updates that come from the device go through
 * setSpinnerSelectionWithoutCallingListener, which detaches the spinner's listener while the
 * selection is applied.
 */
package solsavik.haldexcontroller;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import solsavik.library.ManualSwitchOptionAdapter;
import solsavik.library.ManualSwitchOptionValue;

public class ManualSwitchActivity extends ParentActivity
{
    /**
     * spinner_posN controls switch index N-1 in the commands it sends, so spinner_pos1 sends index
     * 0 and spinner_pos12 sends index 11.
     */
    Spinner spinner_pos1;
    Spinner spinner_pos2;
    Spinner spinner_pos3;
    Spinner spinner_pos4;
    Spinner spinner_pos5;
    Spinner spinner_pos6;
    Spinner spinner_pos7;
    Spinner spinner_pos8;
    Spinner spinner_pos9;
    Spinner spinner_pos10;
    Spinner spinner_pos11;
    Spinner spinner_pos12;

    /**
     * Despite the editText names these are TextViews, filled from fields 1 to 12 of a "#7" reply
     * in the same order as the spinners.
     */
    TextView editText_pos1_value;
    TextView editText_pos2_value;
    TextView editText_pos3_value;
    TextView editText_pos4_value;
    TextView editText_pos5_value;
    TextView editText_pos6_value;
    TextView editText_pos7_value;
    TextView editText_pos8_value;
    TextView editText_pos9_value;
    TextView editText_pos10_value;
    TextView editText_pos11_value;
    TextView editText_pos12_value;

    /**
     * Shows "Pos " plus the third field of a "#2+mswpos+..." reply, refreshed by the one-second
     * poll.
     */
    TextView textView_currentswitchpostition;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        FrameLayout content = findViewById(R.id.content_frame);
        // The layout is inflated into R.id.content_frame, which this class never creates, so that
        // view must already be in the hierarchy once super.onCreate has returned.
        getLayoutInflater().inflate(R.layout.layout_manualswitch, content);

        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);

        editText_pos1_value =  findViewById(R.id.editText_pos1_value);
        editText_pos2_value =  findViewById(R.id.editText_pos2_value);
        editText_pos3_value =  findViewById(R.id.editText_pos3_value);
        editText_pos4_value =  findViewById(R.id.editText_pos4_value);
        editText_pos5_value =  findViewById(R.id.editText_pos5_value);
        editText_pos6_value =  findViewById(R.id.editText_pos6_value);
        editText_pos7_value =  findViewById(R.id.editText_pos7_value);
        editText_pos8_value =  findViewById(R.id.editText_pos8_value);
        editText_pos9_value =  findViewById(R.id.editText_pos9_value);
        editText_pos10_value =  findViewById(R.id.editText_pos10_value);
        editText_pos11_value =  findViewById(R.id.editText_pos11_value);
        editText_pos12_value =  findViewById(R.id.editText_pos12_value);

        textView_currentswitchpostition = findViewById(R.id.textView_currentswitchpostition);

        // handler and getSwitchposition are instance fields, set up when the object is built, so
        // they exist here even though they are declared further down; the first poll runs one
        // second after creation.
        handler.postDelayed(getSwitchposition, 1000);


        spinner_pos1 = findViewById(R.id.spinner_pos1);
        // One adapter is shared by all twelve spinners and holds ManualSwitchOptionValue.values()
        // in declaration order, so an adapter position equals the enum ordinal; GetBluetoothData
        // relies on that when it selects by pos.ordinal().
        final ManualSwitchOptionAdapter spinner_posAdapter =  new ManualSwitchOptionAdapter(this,android.R.layout.simple_spinner_dropdown_item, ManualSwitchOptionValue.values());
        spinner_pos1.setAdapter(spinner_posAdapter);
        spinner_pos1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
            {
                // getItem(position) returns the enum constant at that index, and its GetValue() is
                // what goes into the command, not the position itself.
                ManualSwitchOptionValue pos = spinner_posAdapter.getItem(position);
                // This log line runs for every selection, position 0 included, while the one
                // inside the check logs only what is actually sent.
                Log.d("Haldex", "FileName87987: " + "~setswitch=0=" +  pos.GetValue() + "#");
                // Position 0 sends nothing, so the selection a Spinner reports when it is first
                // laid out does not issue a command, and choosing the first entry never changes
                // the device.
                if (position !=0) {
                    Log.d("Haldex", "FileName: " + "~setswitch=0=" +  pos.GetValue() + "#");
                    // For example, if the chosen constant's GetValue() returns v, this sends
                    // "~setswitch=0=v#"; the other eleven listeners differ only in the index after
                    // "setswitch=".
                    SendBluetoothData("~setswitch=0=" +  pos.GetValue() + "#");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });

        spinner_pos2 = findViewById(R.id.spinner_pos2);
        spinner_pos2.setAdapter(spinner_posAdapter);
        spinner_pos2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
            {
                ManualSwitchOptionValue pos = spinner_posAdapter.getItem(position);
                // Same rule as spinner_pos1 with index 1; an index must stay one less than the
                // spinner's number, or the wrong switch position is changed.
                if (position !=0) SendBluetoothData("~setswitch=1=" +  pos.GetValue() + "#");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
            });

        spinner_pos3 = findViewById(R.id.spinner_pos3);
        spinner_pos3.setAdapter(spinner_posAdapter);
        spinner_pos3.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
            {
                ManualSwitchOptionValue pos = spinner_posAdapter.getItem(position);
                if (position !=0) SendBluetoothData("~setswitch=2=" +  pos.GetValue() + "#");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
            });

        spinner_pos4 = findViewById(R.id.spinner_pos4);
        spinner_pos4.setAdapter(spinner_posAdapter);
        spinner_pos4.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
            {
                ManualSwitchOptionValue pos = spinner_posAdapter.getItem(position);
                if (position !=0) SendBluetoothData("~setswitch=3=" +  pos.GetValue() + "#");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
            });


        spinner_pos5 = findViewById(R.id.spinner_pos5);
        spinner_pos5.setAdapter(spinner_posAdapter);
        spinner_pos5.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
            {

                ManualSwitchOptionValue pos = spinner_posAdapter.getItem(position);
                if (position !=0) SendBluetoothData("~setswitch=4=" +  pos.GetValue() + "#");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
            });

        spinner_pos6 = findViewById(R.id.spinner_pos6);
        spinner_pos6.setAdapter(spinner_posAdapter);
        spinner_pos6.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
            {
                ManualSwitchOptionValue pos = spinner_posAdapter.getItem(position);
                if (position !=0) SendBluetoothData("~setswitch=5=" +  pos.GetValue() + "#");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
            });

        spinner_pos7 = findViewById(R.id.spinner_pos7);
        spinner_pos7.setAdapter(spinner_posAdapter);
        spinner_pos7.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                ManualSwitchOptionValue pos = spinner_posAdapter.getItem(position);
                if (position !=0) SendBluetoothData("~setswitch=6=" +  pos.GetValue() + "#");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
            });

        spinner_pos8 = findViewById(R.id.spinner_pos8);
        spinner_pos8.setAdapter(spinner_posAdapter);
        spinner_pos8.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                ManualSwitchOptionValue pos = spinner_posAdapter.getItem(position);
                if (position !=0) SendBluetoothData("~setswitch=7=" +  pos.GetValue() + "#");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
            });

        spinner_pos9 = findViewById(R.id.spinner_pos9);
        spinner_pos9.setAdapter(spinner_posAdapter);
        spinner_pos9.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                ManualSwitchOptionValue pos = spinner_posAdapter.getItem(position);
                if (position !=0) SendBluetoothData("~setswitch=8=" +  pos.GetValue() + "#");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
            });

        spinner_pos10 = findViewById(R.id.spinner_pos10);
        spinner_pos10.setAdapter(spinner_posAdapter);
        spinner_pos10.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                ManualSwitchOptionValue pos = spinner_posAdapter.getItem(position);
                if (position !=0) SendBluetoothData("~setswitch=9=" +  pos.GetValue() + "#");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
            });

        spinner_pos11 = findViewById(R.id.spinner_pos11);
        spinner_pos11.setAdapter(spinner_posAdapter);
        spinner_pos11.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                ManualSwitchOptionValue pos = spinner_posAdapter.getItem(position);
                if (position !=0) SendBluetoothData("~setswitch=10=" +  pos.GetValue() + "#");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
            });

        spinner_pos12 = findViewById(R.id.spinner_pos12);
        spinner_pos12.setAdapter(spinner_posAdapter);
        spinner_pos12.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
            {
                ManualSwitchOptionValue pos = spinner_posAdapter.getItem(position);
                if (position !=0) SendBluetoothData("~setswitch=11=" +  pos.GetValue() + "#");
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {
            }
        });


        // Each button sends the position index, 0 to 11, then asks for the MSWVAL settings again;
        // the set goes out before the get, so the reply reflects the change if the device handles
        // commands in the order they arrive.
        Button button_pos1 = findViewById(R.id.button_pos1);
        button_pos1.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                SendBluetoothData("~set=switchval=0#");
                SendBluetoothData("~get=settings=MSWVAL#");
            }

        });

        Button button_pos2 = findViewById(R.id.button_pos2);
        button_pos2.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                SendBluetoothData("~set=switchval=1#");
                SendBluetoothData("~get=settings=MSWVAL#");
            }

        });

        Button button_pos3 = findViewById(R.id.button_pos3);
        button_pos3.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                SendBluetoothData("~set=switchval=2#");
                SendBluetoothData("~get=settings=MSWVAL#");
            }

        });

        Button button_pos4 = findViewById(R.id.button_pos4);
        button_pos4.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                SendBluetoothData("~set=switchval=3#");
                SendBluetoothData("~get=settings=MSWVAL#");
            }

        });

        Button button_pos5 = findViewById(R.id.button_pos5);
        button_pos5.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                SendBluetoothData("~set=switchval=4#");
                SendBluetoothData("~get=settings=MSWVAL#");
            }

        });

        Button button_pos6 = findViewById(R.id.button_pos6);
        button_pos6.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                SendBluetoothData("~set=switchval=5#");
                SendBluetoothData("~get=settings=MSWVAL#");
            }

        });

        Button button_pos7 = findViewById(R.id.button_pos7);
        button_pos7.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                SendBluetoothData("~set=switchval=6#");
                SendBluetoothData("~get=settings=MSWVAL#");
            }

        });

        Button button_pos8 = findViewById(R.id.button_pos8);
        button_pos8.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                SendBluetoothData("~set=switchval=7#");
                SendBluetoothData("~get=settings=MSWVAL#");
            }

        });

        Button button_pos9 = findViewById(R.id.button_pos9);
        button_pos9.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                SendBluetoothData("~set=switchval=8#");
                SendBluetoothData("~get=settings=MSWVAL#");
            }

        });

        Button button_pos10 = findViewById(R.id.button_pos10);
        button_pos10.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                SendBluetoothData("~set=switchval=9#");
                SendBluetoothData("~get=settings=MSWVAL#");
            }

        });

        Button button_pos11 = findViewById(R.id.button_pos11);
        button_pos11.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                // The index is written in decimal, so the eleventh button sends
                // "~set=switchval=10#", two digits before the '#'.
                SendBluetoothData("~set=switchval=10#");
                SendBluetoothData("~get=settings=MSWVAL#");
            }
        });

        Button button_pos12 = findViewById(R.id.button_pos12);
        button_pos12.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                SendBluetoothData("~set=switchval=11#");
                SendBluetoothData("~get=settings=MSWVAL#");
            }

        });

        // Start-up requests: the MSWVAL settings, the current position (answered with a
        // "#2+mswpos+..." reply that fills the position label), and the MSWOPT settings.
        SendBluetoothData("~get=settings=MSWVAL#");
        SendBluetoothData("~get=info=mswpos#");

        SendBluetoothData("~get=settings=MSWOPT#");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // This drops any pending poll, so the once-a-second chain stops here until onRestart.
        handler.removeCallbacks(getSwitchposition);
    }

    @Override
    protected void onRestart()
    {
        // onRestart follows only an onStop, which removed the pending poll, so posting here
        // restarts the chain without leaving two polls queued; a fresh onCreate posts its own
        // first poll instead.
        super.onRestart();
        handler.postDelayed(getSwitchposition, 1000);
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, normally
     * the main thread, so the poll and its view-free send run there.
     */
    private Handler handler = new Handler();

    // Polls the current switch position once a second
    private Runnable getSwitchposition = new Runnable() {

        @Override
        public void run()
        {
            // Re-posting after each send keeps at most one poll pending, as long as only onCreate,
            // onRestart and this method post it.
            SendBluetoothData("~get=info=mswpos#");
            // Posting `this` reuses the same Runnable object, which is what lets
            // removeCallbacks(getSwitchposition) in onStop find and drop it.
            handler.postDelayed(this,1000);
        }
    };

    public void ProcessBluetoothData(Object p_BluetoothData)
    {

    }

    /**
     * Every reply is split on '+', which is escaped because split takes a regex; the prefixes
     * differ, so at most one branch matches, and the method always returns null. A '~' that closes
     * a reply sticks to its last field and is removed there with replace, which drops every '~' in
     * that field.
     */
    public Object GetBluetoothData(String p_BluetoothData)
    {

        if (p_BluetoothData.startsWith("#3"))
        {
            String[] strArray = p_BluetoothData.split("\\+");

            // Example: "#3+Saved~" splits into ["#3", "Saved~"] and shows a short toast reading
            // "Saved"; any other field count shows nothing.
            if (strArray.length==2)
            {
                Toast.makeText(getBaseContext(), strArray[1].replace("~",""), Toast.LENGTH_SHORT).show();
            }
        }

        if (p_BluetoothData.startsWith("#2"))
        {
            String[] strArray = p_BluetoothData.split("\\+");

            // Example: "#2+mswpos+3~" splits into ["#2", "mswpos", "3~"], and the label reads "Pos
            // 3"; a reply with a different second field or field count is ignored.
            if (strArray.length==3)
            {

                if (strArray[1].equals("mswpos"))
                {
                    textView_currentswitchpostition.setText("Pos " + strArray[2].replace("~",""));
                }
            }
        }

        if (p_BluetoothData.startsWith("#7"))
        {
            String[] strArray = p_BluetoothData.split("\\+");

            // Twelve values are needed after the prefix; fields beyond index 12 are ignored, and a
            // shorter reply leaves all twelve fields unchanged. Split drops trailing empty
            // strings, so a reply ending in empty fields can fall below 13 and be skipped.
            if (strArray.length>=13)
            {
                editText_pos1_value.setText(strArray[1]);
                editText_pos2_value.setText(strArray[2]);
                editText_pos3_value.setText(strArray[3]);
                editText_pos4_value.setText(strArray[4]);
                editText_pos5_value.setText(strArray[5]);
                editText_pos6_value.setText(strArray[6]);
                editText_pos7_value.setText(strArray[7]);
                editText_pos8_value.setText(strArray[8]);
                editText_pos9_value.setText(strArray[9]);
                editText_pos10_value.setText(strArray[10]);
                editText_pos11_value.setText(strArray[11]);
                // Only the twelfth value carries the closing '~', so only it is stripped; the
                // other values are shown exactly as received.
                editText_pos12_value.setText(strArray[12].replace("~",""));
            }
        }


        if (p_BluetoothData.startsWith("#S"))
        {
            String[] strArray = p_BluetoothData.split("\\+");

            // A reply with 9 to 12 fields updates only spinners 1 to 8, and one with 13 or more
            // updates all twelve. strArray[8] is stripped of '~' because in the short form it is
            // the last field; in the long form the replace changes nothing. Integer.parseInt
            // throws NumberFormatException on a non-numeric field, which leaves the spinners after
            // it unchanged and passes the exception to the caller.
            if (strArray.length>=9)
            {
                // Each loop looks for the constant whose GetValue() equals the field and selects
                // its ordinal; if none matches, that spinner keeps its selection, and if several
                // match, each schedules a selection and the last posted one ends up shown.
                for (ManualSwitchOptionValue pos : ManualSwitchOptionValue.values())
                    if (pos.GetValue() == Integer.parseInt(strArray[1]))
                        setSpinnerSelectionWithoutCallingListener(spinner_pos1,pos.ordinal());

                for (ManualSwitchOptionValue pos : ManualSwitchOptionValue.values())
                    if (pos.GetValue() == Integer.parseInt(strArray[2]))
                        setSpinnerSelectionWithoutCallingListener(spinner_pos2,pos.ordinal());

                for (ManualSwitchOptionValue pos : ManualSwitchOptionValue.values())
                    if (pos.GetValue() == Integer.parseInt(strArray[3]))
                        setSpinnerSelectionWithoutCallingListener(spinner_pos3,pos.ordinal());


                for (ManualSwitchOptionValue pos : ManualSwitchOptionValue.values())
                    if (pos.GetValue() == Integer.parseInt(strArray[4]))
                        setSpinnerSelectionWithoutCallingListener(spinner_pos4,pos.ordinal());

                for (ManualSwitchOptionValue pos : ManualSwitchOptionValue.values())
                    if (pos.GetValue() == Integer.parseInt(strArray[5]))
                        setSpinnerSelectionWithoutCallingListener(spinner_pos5,pos.ordinal());

                for (ManualSwitchOptionValue pos : ManualSwitchOptionValue.values())
                    if (pos.GetValue() == Integer.parseInt(strArray[6]))
                        setSpinnerSelectionWithoutCallingListener(spinner_pos6,pos.ordinal());

                for (ManualSwitchOptionValue pos : ManualSwitchOptionValue.values())
                    if (pos.GetValue() == Integer.parseInt(strArray[7]))
                         setSpinnerSelectionWithoutCallingListener(spinner_pos7,pos.ordinal());

                for (ManualSwitchOptionValue pos : ManualSwitchOptionValue.values())
                    if (pos.GetValue() == Integer.parseInt(strArray[8].replace("~","")))
                        setSpinnerSelectionWithoutCallingListener(spinner_pos8,pos.ordinal());
            }

            if (strArray.length>=13)
            {
                for (ManualSwitchOptionValue pos : ManualSwitchOptionValue.values())
                    if (pos.GetValue() == Integer.parseInt(strArray[9]))
                        setSpinnerSelectionWithoutCallingListener(spinner_pos9,pos.ordinal());

                for (ManualSwitchOptionValue pos : ManualSwitchOptionValue.values())
                    if (pos.GetValue() == Integer.parseInt(strArray[10]))
                        setSpinnerSelectionWithoutCallingListener(spinner_pos10,pos.ordinal());

                for (ManualSwitchOptionValue pos : ManualSwitchOptionValue.values())
                    if (pos.GetValue() == Integer.parseInt(strArray[11]))
                        setSpinnerSelectionWithoutCallingListener(spinner_pos11,pos.ordinal());

                for (ManualSwitchOptionValue pos : ManualSwitchOptionValue.values())
                    if (pos.GetValue() == Integer.parseInt(strArray[12].replace("~","")))
                        setSpinnerSelectionWithoutCallingListener(spinner_pos12,pos.ordinal());
            }
        }
        return null;
    }

    /**
     * The listener is detached at once, the selection is applied in a posted task, and a second
     * task posted from inside the first restores the listener, so it comes back only after the
     * work queued ahead of it has run. The listener saved here is whatever is attached at the
     * moment of the call.
     */
    private void setSpinnerSelectionWithoutCallingListener(final Spinner spinner, final int selection) {
        final AdapterView.OnItemSelectedListener l = spinner.getOnItemSelectedListener();

        spinner.setOnItemSelectedListener(null);
        spinner.post(new Runnable(){
            @Override
            public void run() {
                // A selection of 255 becomes index 7; any other value is used as the adapter
                // position as is.
                if (selection==255) spinner.setSelection(7);
                else spinner.setSelection(selection);

                spinner.post(new Runnable() {
                    @Override
                    public void run() {
                        // This restores the listener captured when the method was called, the same
                        // instance created in onCreate, so user picks send commands again from
                        // this point on.
                        spinner.setOnItemSelectedListener(l);
                    }
                });
            }
        });
    }
}
