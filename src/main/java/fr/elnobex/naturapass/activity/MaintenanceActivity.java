/*
 * Shows a static maintenance notice with fonts loaded from assets: bold condensed for the title,
 * light condensed for both text blocks. The short toolbar's button closes the screen.
 */
package fr.elnobex.naturapass.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import fr.elnobex.naturapass.R;

public class MaintenanceActivity extends BaseActivity {

    private TextView maintenence_title_tv, maintenence_text1_tv, maintenence_text2_tv;

    private Typeface helveticaBold, helveticaLight;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.maintenance_layout);

        // The toolbar callback only calls finish(), which returns to the screen below.
        setupShortToolbar(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        maintenence_title_tv = (TextView) findViewById(R.id.maintenance_title);
        maintenence_text1_tv = (TextView) findViewById(R.id.maintenance_text1);
        maintenence_text2_tv = (TextView) findViewById(R.id.maintenance_text2);

        // Both faces are read from the assets folder each time the screen is created.
        helveticaBold = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-BdCn.otf");
        helveticaLight = Typeface.createFromAsset(getAssets(), "HelveticaNeueLTStd-LtCn.otf");

        maintenence_title_tv.setTypeface(helveticaBold);
        maintenence_text1_tv.setTypeface(helveticaLight);
        maintenence_text2_tv.setTypeface(helveticaLight);

    }

    /**
     * onStart and onStop only delegate to the base class.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
