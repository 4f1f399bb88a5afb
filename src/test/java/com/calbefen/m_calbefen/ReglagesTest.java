/*
 * Exercises the tablet's settings screens, opened from MainActivity against ServeurCalbefen, which
 * is started before each test and stopped after it. parLeMenu opens a screen through an
 * options-menu item, and choisir selects a spinner row by its prefix. The tests check what
 * Configuration stores, which requests the server received and how the screens react once the
 * server is stopped partway through. Tests that change process-wide state, the default Locale and
 * the SecurityManager, restore it in finally blocks.
 */
package com.calbefen.m_calbefen;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import stubs.ServeurCalbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings of the tablet, run from MainActivity as a user does them, against the replacement
 * server: first start, connection tests, auto-configuration, preferences, language, About, Quit.
 */
@RunWith(RobolectricTestRunner.class)
public class ReglagesTest {

    /**
     * lAutoConfigurationRemplitLeServeurEtLaCompagnie replaces this server with one on a fixed
     * port, so teardown stops whichever server is current.
     */
    private ServeurCalbefen serveur;

    @Before
    public void demarrer() throws Exception {
        Banc.tablette();
        // A new server is created for every test, so data changed by one test does not carry into
        // the next.
        serveur = Banc.demarrerServeur(0);
    }

    @After
    public void arreter() {
        serveur.arreter();
    }

    /** MainActivity → a menu item → the screen that it opens. */
    private static Activity parLeMenu(int item) {
        Activity menu = Banc.ouvrir(MainActivity.class);
        // The options item is clicked through Robolectric's shadow, and Banc.suivant returns the
        // activity that the click started.
        shadowOf(menu).clickMenuItem(item);
        return Banc.suivant(menu);
    }

    /** Picks the spinner row that starts with the text. */
    private static void choisir(Activity a, int id, String debut) {
        Spinner s = a.findViewById(id);
        for (int i = 0; i < s.getCount(); i++) {
            // Rows are trimmed before the prefix check, and the first match wins. Idling after the
            // selection lets its listener run before the caller continues.
            if (s.getItemAtPosition(i).toString().trim().startsWith(debut)) {
                s.setSelection(i);
                Banc.idle();
                return;
            }
        }
        // If no row matches, the test fails with the missing prefix in the message.
        throw new AssertionError("no row " + debut);
    }

    @Test
    public void premierDemarrageOuvreLesReglagesEtEnregistreLaTablette() {
        // Starting with the launcher intent makes this a first start, which leads straight to
        // SettingActivity.
        Intent lanceur = Banc.app().getPackageManager().getLaunchIntentForPackage(Banc.app().getPackageName());
        Activity menu = Banc.ouvrir(MainActivity.class, lanceur);
        Activity reglages = Banc.suivant(menu);
        assertEquals(SettingActivity.class, reglages.getClass());
        Configuration conf = new Configuration(Banc.app());
        // The tablet id is stored by that first start, before any setting is saved.
        assertEquals("0123456789abcdef", conf.getParam("idTablette"));

        Banc.saisir(reglages, R.id.host, "127.0.0.1");
        Banc.saisir(reglages, R.id.portserver, String.valueOf(serveur.portSocket));
        Banc.saisir(reglages, R.id.url, serveur.url());
        // This name fails the name check: a dialog shows, Save is disabled and no nomTablette is
        // stored.
        Banc.entrer(reglages, R.id.nom_dispositif, "A1713TC");
        assertEquals(Banc.s(R.string.msg_badnom), Banc.dialogue());
        assertFalse(reglages.findViewById(R.id.btn_conf_save).isEnabled());
        assertEquals("", conf.getParam("nomTablette"));
        Banc.fermerDialogue();

        // Lower-case input is accepted and stored upper-case as A1805TC, and the host, port and
        // url typed earlier are saved in the same step.
        Banc.entrer(reglages, R.id.nom_dispositif, "a1805tc");
        Banc.cliquer(reglages, R.id.btn_conf_save);
        assertEquals(Banc.s(R.string.msg_success), Banc.dialogue());
        assertEquals("A1805TC", conf.getParam("nomTablette"));
        assertEquals("127.0.0.1", conf.getParam("host"));
        assertEquals(String.valueOf(serveur.portSocket), conf.getParam("port"));
        assertEquals(serveur.url(), conf.getParam("url"));
        // Saving enables both connection tests.
        assertTrue(reglages.findViewById(R.id.btn_test_socket).isEnabled());
        assertTrue(reglages.findViewById(R.id.btn_test_http).isEnabled());
    }

    /** A first start with the permissions not yet granted asks for them without holding the screen for seconds. */
    @Test
    public void premierDemarrageDemandeLesPermissionsSansBloquerLEcran() {
        // All seven permissions are denied, so the start has to ask for them.
        shadowOf(Banc.app()).denyPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CALL_PHONE);
        long avant = android.os.SystemClock.uptimeMillis();
        Activity menu = Banc.ouvrir(MainActivity.class);
        // The start must return in under 1000 ms of uptime and must have made a permission
        // request.
        assertTrue(android.os.SystemClock.uptimeMillis() - avant < 1000);
        assertTrue(shadowOf(menu).getLastRequestedPermission() != null);
    }

    @Test
    public void lesTestsDeConnexionMesurentEtGardentLesModulesPermis() {
        Configuration conf = Banc.configurer(serveur);
        // The company's allowed modules are set on the server, so the test can see the HTTP test
        // copy them into Configuration.
        serveur.donnees.ligne("compagnies", "idCompagnie", Banc.COMPAGNIE)
                .addProperty("allowedModules", "livraison,inventaire,remisage,ventes");
        Activity reglages = parLeMenu(R.id.mnu_config);

        Banc.cliquer(reglages, R.id.btn_test_socket);
        Banc.attendre(() -> Banc.s(R.string.msg_success).equals(Banc.dialogue()));
        assertTrue(Banc.texte(reglages, R.id.lb_latency_socket).endsWith(" millisec"));
        // The socket test sends exactly one ping.
        assertEquals(1, serveur.recues("ping").size());
        Banc.fermerDialogue();

        Banc.cliquer(reglages, R.id.btn_test_http);
        Banc.attendre(() -> Banc.s(R.string.msg_success).equals(Banc.dialogue()));
        assertTrue(Banc.texte(reglages, R.id.lb_latency_http).endsWith(" millisec"));
        assertTrue(Banc.texte(reglages, R.id.conf_latence).endsWith(" millisec"));
        // The HTTP test sends the second ping; it also fills conf_latence and stores the
        // allowedModules list.
        assertEquals(2, serveur.recues("ping").size());
        assertEquals("livraison,inventaire,remisage,ventes", conf.getParam("allowedModules"));
        Banc.fermerDialogue();

        // With the server stopped, both tests end in the failure dialog and show N/A instead of a
        // latency.
        serveur.arreter();
        Banc.cliquer(reglages, R.id.btn_test_socket);
        Banc.attendre(() -> Banc.s(R.string.msg_echec).equals(Banc.dialogue()));
        assertEquals("N/A", Banc.texte(reglages, R.id.lb_latency_socket));
        Banc.fermerDialogue();
        Banc.cliquer(reglages, R.id.btn_test_http);
        Banc.attendre(() -> Banc.s(R.string.msg_echec).equals(Banc.dialogue()));
        assertEquals("N/A", Banc.texte(reglages, R.id.lb_latency_http));

        // The stored module list drives the main menu: cueillettes, which is not in the list, is
        // disabled, while livraison and ventes are enabled.
        Activity menu = Banc.ouvrir(MainActivity.class);
        assertFalse(menu.findViewById(R.id.btn_cueillettes).isEnabled());
        assertTrue(menu.findViewById(R.id.btn_livraison).isEnabled());
        assertTrue(menu.findViewById(R.id.btn_ventes).isEnabled());
    }

    @Test
    public void lAutoConfigurationRemplitLeServeurEtLaCompagnie() throws Exception {
        // The server is restarted on 7969 while conf keeps port 7999, an older url and no company,
        // so auto-configuration has to supply all three.
        serveur.arreter();
        serveur = Banc.demarrerServeur(7969);
        Configuration conf = Banc.configurer(serveur);
        conf.setParam("port", "7999");
        conf.setParam("url", "http://calbefen.example:7999/ancien.php");
        conf.setParam("idCompagnie", "");
        Activity reglages = parLeMenu(R.id.mnu_config);

        // Four taps on the device name leave the Auto button hidden, and the fifth reveals it.
        for (int i = 0; i < 4; i++) Banc.cliquer(reglages, R.id.nom_dispositif);
        assertEquals(View.GONE, reglages.findViewById(R.id.btn_conf_auto).getVisibility());
        Banc.cliquer(reglages, R.id.nom_dispositif);
        Banc.cliquer(reglages, R.id.btn_conf_auto);
        Banc.attendre(() -> Banc.s(R.string.msg_success).equals(Banc.dialogue()));
        // The getServices request carries the tablet's name.
        assertEquals(Banc.TABLETTE, serveur.recues("getServices").get(0).enveloppe.get("nomTablette").getAsString());
        // The port, url, host and company are replaced by the values the server returned, both on
        // the screen and in Configuration.
        assertEquals(String.valueOf(serveur.portSocket), Banc.texte(reglages, R.id.portserver));
        assertEquals(String.valueOf(serveur.portSocket), conf.getParam("port"));
        assertEquals(serveur.url(), conf.getParam("url"));
        assertEquals("127.0.0.1", conf.getParam("host"));
        assertEquals(Banc.COMPAGNIE, conf.getParam("idCompagnie"));
    }

    @Test
    public void lesPreferencesChoisissentLEntrepotParmiCeuxDeLaCompagnie() {
        // With no company or warehouse stored, opening MainActivity leads to PreferencesActivity.
        Configuration conf = Banc.configurer(serveur);
        conf.setParam("idCompagnie", "");
        conf.setParam("idEntrepot", "");
        conf.setParam("nomEntrepot", "");
        Activity menu = Banc.ouvrir(MainActivity.class);
        Activity prefs = Banc.suivant(menu);
        assertEquals(PreferencesActivity.class, prefs.getClass());

        // Entering the company code asks the server for its warehouses, and the spinner fills to
        // three rows.
        Banc.entrer(prefs, R.id.pref_idCompagnie, Banc.COMPAGNIE);
        Spinner entrepots = prefs.findViewById(R.id.pref_sp_store);
        Banc.attendre(() -> entrepots.getCount() == 3);
        assertEquals(Banc.COMPAGNIE, serveur.recues("getEntrepot").get(0).param("idCompagnie"));
        // Rows start with the warehouse id, so prefix 1002 picks that warehouse; saving stores
        // both its id and its name.
        choisir(prefs, R.id.pref_sp_store, "1002");
        Banc.cliquer(prefs, R.id.pref_save);
        assertEquals(Banc.COMPAGNIE, conf.getParam("idCompagnie"));
        assertEquals("1002", conf.getParam("idEntrepot"));
        assertEquals("QC 455 boulevard Hamel", conf.getParam("nomEntrepot"));

        menu = Banc.ouvrir(MainActivity.class);
        // The reopened main screen shows the stored warehouse name.
        assertEquals("QC 455 boulevard Hamel", Banc.texte(menu, R.id.tv_main_entrepot));
    }

    /** Save after a company code typed without the keyboard's Done: the new company's warehouses come in. */
    @Test
    public void changerDeCompagnieAuSaveRechargeSesEntrepots() {
        Configuration conf = Banc.configurer(serveur);
        Activity prefs = parLeMenu(R.id.mnu_preferences);
        Spinner entrepots = prefs.findViewById(R.id.pref_sp_store);
        Banc.attendre(() -> entrepots.getCount() == 3);
        // The code is typed without Done, so only Save can trigger the reload for 7000456.
        Banc.saisir(prefs, R.id.pref_idCompagnie, "7000456");
        choisir(prefs, R.id.pref_sp_store, "1002");
        Banc.cliquer(prefs, R.id.pref_save);
        // Save makes a second getEntrepot call, and the spinner now has two rows, with a 3001
        // warehouse at row 1.
        Banc.attendre(() -> serveur.recues("getEntrepot").size() == 2 && entrepots.getCount() == 2);
        assertEquals("7000456", conf.getParam("idCompagnie"));
        assertTrue(entrepots.getItemAtPosition(1).toString().startsWith("3001"));
        // a refresh that can't reach the server keeps the warehouses
        serveur.arreter();
        Banc.cliquer(prefs, R.id.pref_refresh);
        assertEquals(1, new Entrepot(prefs).compterEntrepots());
    }

    @Test
    public void laLangueChangeEtAProposMontreLaVersion() {
        Configuration conf = Banc.configurer(serveur);
        // French is stored and a session opened, so the test can check that switching the language
        // keeps the user logged in.
        conf.setParam("langue", "fr");
        Banc.ouvrirSession(conf, 4, "4101", "Julie Gagnon");
        Activity menu = Banc.ouvrir(MainActivity.class);
        assertEquals("Ventes", Banc.texte(menu, R.id.btn_ventes));
        // The default Locale is process-wide, so it is saved here and restored in finally, keeping
        // later tests in their own language.
        Locale avant = Locale.getDefault();
        try {
            // Switching the language stores "en", finishes this activity and starts a new
            // MainActivity.
            shadowOf(menu).clickMenuItem(R.id.mnu_langue);
            assertEquals("en", conf.getParam("langue"));
            assertTrue(menu.isFinishing());
            Activity nouveau = Banc.suivant(menu);
            // The old activity is destroyed explicitly, so the session check below runs after its
            // teardown.
            androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(menu);
            assertTrue("the user stays logged in", conf.isLogin());
            assertEquals(MainActivity.class, nouveau.getClass());
            assertEquals("Sales", Banc.texte(nouveau, R.id.btn_ventes));

            shadowOf(nouveau).clickMenuItem(R.id.mnu_about);
            Activity aPropos = Banc.suivant(nouveau);
            assertEquals(AboutActivity.class, aPropos.getClass());
            // The version line is "Calbefen" followed by the app's version.
            assertEquals("Calbefen " + Banc.app().getAppVersion(), Banc.texte(aPropos, R.id.tv_about_version));
            Banc.cliquer(aPropos, R.id.btn_about_fin);
            assertTrue(aPropos.isFinishing());
        } finally {
            Locale.setDefault(avant);
        }
    }

    /** Quit: the screen finishes and the process is ended (System.exit(0), caught here). */
    @Test
    public void quitterTermineLApplication() {
        Banc.configurer(serveur);
        Activity menu = Banc.ouvrir(MainActivity.class);
        // A one-slot array lets the anonymous SecurityManager record the exit code; -1 means exit
        // was never called.
        int[] code = {-1};
        // checkPermission allows everything, so only checkExit acts: it records the status and
        // throws, which stops System.exit from ending the test JVM.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission p) {
            }

            @Override
            public void checkExit(int status) {
                code[0] = status;
                throw new SecurityException("exit");
            }
        });
        try {
            Banc.cliquer(menu, R.id.btn_fin);
        } catch (SecurityException attendue) {
            // the process would end here
        } finally {
            // The manager is removed in finally, so later code runs without it.
            System.setSecurityManager(null);
        }
        assertTrue(menu.isFinishing());
        // Code 0 shows that Quit called System.exit(0).
        assertEquals(0, code[0]);
    }
}
