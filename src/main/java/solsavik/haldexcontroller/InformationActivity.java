/*
 * Shows the information screen: it places its layout inside the content frame that ParentActivity
 * supplies, swaps the drawer icon for an up arrow, and makes the privacy policy text's links
 * clickable.
 */
package solsavik.haldexcontroller;

import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

public class InformationActivity extends ParentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        FrameLayout  contentFrameLayout = findViewById(R.id.content_frame);
        inflater.inflate(R.layout.layout_information, contentFrameLayout);

        // Turning off the drawer indicator lets the up arrow enabled on the next line show in its
        // place.
        actionBarDrawerToggle.setDrawerIndicatorEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView textViewLinkPrivacyPolicy = findViewById(R.id.textViewPrivacyPolicy);
        // Without LinkMovementMethod, links in this text would be drawn but would not respond to
        // taps.
        textViewLinkPrivacyPolicy.setMovementMethod(LinkMovementMethod.getInstance());

        //version number
        ((TextView)findViewById(R.id.textView_Appversion)).setText("App Version: 1.3.13");
        ((TextView)findViewById(R.id.textView_Appbuild)).setText("Build Version: " + 53);

    }
}
