package solsavik.haldexcontroller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

/**
 * The app's own settings, each kept as the preference value its reader checks, and the way into
 * the controller's settings screens.
 */
public class ControllerSettingsActivity extends ParentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getLayoutInflater().inflate(R.layout.layout_controllersettings, findViewById(R.id.content_frame));
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);

        // Read by Main, SettingValueAdapter and the brake image of the dashboard.
        bindPreference(R.id.ToggleButton_RaceLayout, "MAINSCREEN_RACE", "RACE", "NORMAL");
        bindPreference(R.id.ToggleButton_BrakeIgnoreMainscreen, "BRAKEIGNORE_MAINSCREEN", "TRUE", "FALSE");
        bindPreference(R.id.ToggleButton_HaldexTempRequest, "HALDEX_TEMP_REQUEST", "1", "0");
        bindPreference(R.id.ToggleButton_BrakeImageRed, "BRAKE_IMAGE", "RED", "LIGHT");
        bindPreference(R.id.ToggleButton_HaldexValues, "HALDEXVALUES", "1", "0");

        openOnClick(R.id.button_InputSettings, ControllerSettingsInputSettings.class);
        openOnClick(R.id.button_DrivingSettings, ControllerSettingsDrivingActivity.class);
        openOnClick(R.id.button_ManualSwitch, ManualSwitchActivity.class);
        openOnClick(R.id.button_Firmware, FirmwareActivity.class);
        openOnClick(R.id.button_MapMenu, MapMainActivity.class);
    }

    /**
     * The toggle shows whether the preference holds onValue, and saves onValue or offValue.
     */
    private void bindPreference(int toggleId, final String preference, final String onValue, final String offValue) {
        ToggleButton toggle = findViewById(toggleId);
        toggle.setChecked(GetPreference(preference).equals(onValue));
        toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SavePreference(preference, isChecked ? onValue : offValue);
            }
        });
    }

    private void openOnClick(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), screen));
            }
        });
    }
}
