/*
 * Robolectric checks of the app's screens. One test grants permissions and fills the settings
 * through Configuration before opening MainActivity from the launcher intent, then clicks each
 * module button and checks the class of the activity it starts. The other reads every activity
 * from the package manifest and builds each one with an appOrigine extra. It gathers exceptions
 * and empty content views into one failure message.
 */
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
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class EcransTest {

    /** The launcher opens MainActivity; with its settings present, the module buttons lead to their screens. */
    @Test
    public void leLanceurOuvreLeMenuEtSesModules() throws Exception {
        Outils app = Banc.app();
        Banc.accorderPermissions();
        Configuration conf = new Configuration(app);
        conf.initConfiguration("0123456789abcdef", "fr");
        // Each pair is written as key then value; the nomEntrepot value is the text later expected
        // in tv_main_entrepot.
        for (String[] p : new String[][]{{"nomTablette", "A1805TC"}, {"host", "127.0.0.1"}, {"port", "7999"},
                {"url", "http://127.0.0.1:7999/calbefen"}, {"idCompagnie", "7000123"}, {"idEntrepot", "1001"},
                {"nomEntrepot", "Entrepôt Montréal"}}) conf.setParam(p[0], p[1]);
        Intent lanceur = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity menu = Banc.ouvrir(MainActivity.class, lanceur);
        assertEquals(MainActivity.class.getName(), lanceur.getComponent().getClassName());
        // The launcher screen must start no other activity on its own, so the menu is where the
        // user stays.
        assertNull(org.robolectric.Shadows.shadowOf(menu).getNextStartedActivity());
        assertEquals("Entrepôt Montréal", Banc.texte(menu, R.id.tv_main_entrepot));
        // modules and ecrans are parallel arrays: button i must start screen i, so reordering one
        // without the other breaks the match.
        int[] modules = {R.id.btn_ventes, R.id.btn_livraison, R.id.btn_inventaire, R.id.btn_remisage, R.id.btn_cueillettes};
        Class<?>[] ecrans = {MainVentesActivity.class, MainLivraison.class, MainInventaireActivity.class,
                MainRemisageActivity.class, MainCueillettesActivity.class};
        for (int i = 0; i < modules.length; i++) {
            assertEquals(android.view.View.VISIBLE, menu.findViewById(modules[i]).getVisibility());
            Banc.cliquer(menu, modules[i]);
            Activity module = Banc.suivant(menu);
            assertEquals(ecrans[i], module.getClass());
        }
    }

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
        // the truck inspection opens for the truck that the driver chose at login
        conf.setParam("idCamion", "12");
        // Failures are collected instead of asserted at once, so a single run reports every screen
        // that fails.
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
        // The joined list is the assertion message, so a failure shows each screen name with its
        // cause.
        assertEquals(String.join("\n", echecs), 0, echecs.size());
        // The manifest's activity count is pinned at 37, so adding or removing an activity
        // requires changing this number.
        assertEquals(37, ecrans.length);
    }
}
