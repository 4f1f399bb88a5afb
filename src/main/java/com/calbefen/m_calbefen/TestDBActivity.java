/*
 * Shows a test screen that lists the client entries returned by Documents.getListeClients in a
 * ListView and shows how many there are. All of the work is done in onCreate, and the finish
 * button closes the screen.
 */
package com.calbefen.m_calbefen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class TestDBActivity extends AppCompatActivity {

    private final String TAGLOG = "TestDBActivity";
    //variables
    private Button btnFin           = null;
    private ListView lvDB           = null;
    private ArrayList<String> strRec    = null;
    private TextView tvRecords      = null;
    //-----------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_db);
        //Vinculation de controles del layout
        if ( btnFin == null ) { btnFin = (Button) findViewById(R.id.btn_fin); }
        if ( lvDB == null ) { lvDB = (ListView) findViewById(R.id.lv_db); }
        if ( tvRecords == null ) { tvRecords = (TextView) findViewById(R.id.tv_nRec); }
        //evenements

        btnFin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Shows "0" until the client list is read a few lines below.
        tvRecords.setText( "0" );
        Documents oDoc = new Documents( this );

        // The adapter is built from one call to getListeClients, and the count below comes from a
        // second, separate call rather than from the adapter.
        final ArrayAdapter adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line, oDoc.getListeClients() );
        tvRecords.setText( String.valueOf( oDoc.getListeClients().size() ) );
        // The list is filled only once, in onCreate, so it does not change while the screen stays
        // open.
        lvDB.setAdapter(adapter);

    }
    //-----------------------------------------------------------------------------------------
}
