package com.calbefen.m_calbefen;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EcransTest {

    /** Every Activity of the manifest opens with its layout. */
    @Test
    public void chaqueEcranDuManifesteSOuvre() throws Exception {
        Outils app = (Outils) RuntimeEnvironment.getApplication();
        Configuration conf = new Configuration(app);
        conf.initConfiguration("0123456789abcdef", "fr");
        conf.setParam("nomTablette", "A1805TC");
        conf.setParam("host", "127.0.0.1");
        conf.setParam("port", "7999");
        conf.setParam("url", "http://127.0.0.1:7999/calbefen");
        List<String> echecs = new ArrayList<>();
        ActivityInfo[] ecrans = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        for (ActivityInfo ecran : ecrans) {
            try {
                Intent intent = new Intent().setClassName(app, ecran.name).putExtra("appOrigine", 2);
                Activity activite = Robolectric.buildActivity(
                        Class.forName(ecran.name).asSubclass(Activity.class), intent).setup().get();
                ViewGroup contenu = activite.findViewById(android.R.id.content);
                if (contenu.getChildCount() == 0) echecs.add(ecran.name + ": no layout");
            } catch (Throwable t) {
                echecs.add(ecran.name + ": " + t);
            }
        }
        assertEquals(String.join("\n", echecs), 0, echecs.size());
        assertEquals(37, ecrans.length);
    }
}
