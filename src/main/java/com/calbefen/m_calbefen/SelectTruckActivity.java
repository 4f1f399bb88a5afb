/*
 * Only shows the activity_select_truck layout; there is no other behaviour.
 */
package com.calbefen.m_calbefen;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SelectTruckActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_truck);
    }

}
