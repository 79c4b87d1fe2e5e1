package solsavik.haldexcontroller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import solsavik.library.ControllerSetting;

/**
 * Menu screen that leads to map editing, brake settings and advanced settings. Each button
 * finishes this activity, so Back does not return here.
 */
public class MapMainActivity extends ParentActivity {

    private ControllerSetting mSetting;



    /*
    On create
    inflate layout and set up the navigation buttons
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout contentFrameLayout = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.layout_mapmain, contentFrameLayout);

        //make it so that we can use the back arrow
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);


        Button editmap = findViewById(R.id.button_editmap);
        editmap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent MapListsscreen = new Intent(getApplicationContext(), MapEditActivity.class);
                startActivity(MapListsscreen);
                finish();
            }
        });

        Button editbrake = findViewById(R.id.button_editbrake);
        editbrake.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent brakeScreen = new Intent(getApplicationContext(), BrakeSettings.class);
                startActivity(brakeScreen);
                finish();
            }
        });

        Button generalsettings = findViewById(R.id.button_settings);
        generalsettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(getApplicationContext(), MapSettingsAdvancedActivity.class);
                startActivity(myIntent);
                finish();
            }
        });


    }



    @Override
    public void ProcessBluetoothData(Object object) {
        // The latest setting is kept so that GetBluetoothData updates the same instance for later
        // messages.
        if (object instanceof ControllerSetting) {
            mSetting = (ControllerSetting) object;
            //do nothing for now

        }

    }

    @Override
    public Object GetBluetoothData(String data) {
        //We received a message from the ecu, let's act upon it :)
        //This function will ultimately return an object of type ControllerSetting which will undergo the ProcessBluetoothData() function
        //If we receive an error from the ECU show the error
        if (data.startsWith("#3")) {
            String[] inputarray = data.split("\\+");
            if (inputarray.length == 2) {
                Toast.makeText(getBaseContext(), inputarray[1].replace("~", ""), Toast.LENGTH_SHORT).show();
            }

        }


        //Parse data in nice variables
        if (data.startsWith("#2")) {
            String[] inputarray = data.split("\\+");
            if (inputarray.length == 3) {
                String description = inputarray[1];

                if (description.equals("rangle")) {

                }

            }

        }


        // Once a setting exists, every message updates it in place. Before that, each message
        // builds a new ControllerSetting.
        if (mSetting != null){
            mSetting.Update(data);
            return mSetting;
        }

        return new ControllerSetting(data);




    }


}
