/*
 * Shows the app's name followed by the version that the Outils application object reports, and
 * closes when its single button is tapped; all the work is done in onCreate.
 */
package com.calbefen.m_calbefen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * A propos: the app's name and version, closed with its button. Started from MainActivity's menu.
 */
public class AboutActivity extends AppCompatActivity {

    private final String TAGLOG = "AboutActivity";
    //variables
    private TextView tvVersion      = null;
    private Button btnFin           = null;
    //-----------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the lookups below, or findViewById has no views to find.
        setContentView(R.layout.activity_about);
        //Vinculation de controles del layout
        if ( tvVersion == null ) { tvVersion = (TextView) findViewById(R.id.tv_about_version); }
        // Both fields start null, so on a first onCreate they are always bound here.
        if ( btnFin == null ) { btnFin = (Button) findViewById(R.id.btn_about_fin); }
        //evenements
        btnFin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The cast requires the manifest's application class to be Outils; any other class makes
        // onCreate throw ClassCastException.
        tvVersion.setText( getString(R.string.app_name) + " " + ((Outils) getApplication()).getAppVersion() );
    }
    //-----------------------------------------------------------------------------------------
}
