package com.calbefen.m_calbefen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import stubs.ServeurCalbefen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test bench: the replacement server of stubs/ on free ports of 127.0.0.1, the app pointed at it as
 * the settings and preferences screens leave it, and the waits that the app's background calls need.
 */
final class Banc {

    static final String TABLETTE = "A1805TC";
    static final String COMPAGNIE = "7000123";
    static final String ENTREPOT = "1001";

    private Banc() {
    }

    static Outils app() {
        return (Outils) RuntimeEnvironment.getApplication();
    }

    static ServeurCalbefen demarrerServeur(int portServices) throws Exception {
        return ServeurCalbefen.demarrer(Path.of("stubs", "donnees.json"), 0, 0, portServices);
    }

    /** What a tablet has: its device id and its storage, and the permissions granted at the first start. */
    static void tablette() {
        android.provider.Settings.Secure.putString(app().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID, "0123456789abcdef");
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        accorderPermissions();
    }

    /** The permissions that the user granted at the first start. */
    static void accorderPermissions() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.CAMERA,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.CALL_PHONE);
    }

    /** The settings and preferences that a user saves before any module: tablet, server, warehouse. */
    static Configuration configurer(ServeurCalbefen serveur) {
        tablette();
        Configuration conf = new Configuration(app());
        conf.initConfiguration("0123456789abcdef", "fr");
        conf.setParam("nomTablette", TABLETTE);
        conf.setParam("host", "127.0.0.1");
        conf.setParam("port", String.valueOf(serveur.portSocket));
        conf.setParam("url", serveur.url());
        conf.setParam("idCompagnie", COMPAGNIE);
        conf.setParam("idEntrepot", ENTREPOT);
        conf.setParam("nomEntrepot", "Entrepôt Montréal");
        return conf;
    }

    /** The warehouses of the company, which the preferences screen loaded when the user chose one. */
    static void chargerEntrepots() {
        boolean[] charges = {false};
        new Entrepot(app()).loadEntrepots(COMPAGNIE, fait -> charges[0] = fait);
        attendre(() -> charges[0]);
    }

    /** A user logged in to a module today, as Authentifier leaves the configuration. */
    static void ouvrirSession(Configuration conf, int module, String idUsager, String nom) {
        conf.setParam("login", "1");
        conf.setParam("idUsager", idUsager);
        conf.setParam("nomUsager", nom);
        conf.setParam("dateLogin", app().getMaintenant());
        conf.setParam("lastAppLogin", String.valueOf(module));
        conf.setParam("currentModule", String.valueOf(module));
    }

    static <T extends Activity> T ouvrir(Class<T> ecran) {
        return ouvrir(ecran, new Intent(app(), ecran));
    }

    static <T extends Activity> T ouvrir(Class<T> ecran, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(ecran, intent).setup();
        idle();
        return c.get();
    }

    /** The screen that an activity started last, opened as Android would. */
    static Activity suivant(Activity depuis) {
        Intent intent = shadowOf(depuis).getNextStartedActivity();
        assertTrue("no screen started", intent != null);
        try {
            return ouvrir(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The camera scan: the scanner app (installed) is started by the screen's scan button, reads the code and
     * hands it back; the screen pauses meanwhile and resumes, as Android runs it. Returns the scan request.
     */
    static Intent scanner(Activity ecran, int bouton, String code) {
        android.content.pm.ResolveInfo scanneur = new android.content.pm.ResolveInfo();
        scanneur.activityInfo = new android.content.pm.ActivityInfo();
        scanneur.activityInfo.packageName = "com.google.zxing.client.android";
        scanneur.activityInfo.name = "com.google.zxing.client.android.CaptureActivity";
        shadowOf(ecran.getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT), scanneur);
        cliquer(ecran, bouton);
        Intent scan = shadowOf(ecran).getNextStartedActivity();
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(ecran);
        shadowOf(ecran).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(ecran);
        idle();
        return scan;
    }

    /** The screen paused and resumed, as when the tablet locks and wakes. */
    static void reprendre(Activity ecran) {
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(ecran);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(ecran);
        idle();
    }

    /** The code typed into a field and ended with Tab, as a barcode scanner sends it: key down, then key up. */
    static void tabuler(Activity ecran, int id, String texte) {
        View champ = ecran.findViewById(id);
        champ.requestFocus();
        saisir(ecran, id, texte);
        champ.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_TAB));
        idle();
        // the key up goes to the field that has the focus by then
        View focus = ecran.getCurrentFocus() != null ? ecran.getCurrentFocus() : champ;
        focus.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_TAB));
        idle();
    }

    /** No background task (AsyncTask) is running. */
    static boolean tachesFinies() {
        return ((java.util.concurrent.ThreadPoolExecutor) android.os.AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's background calls end and post their results, until the condition holds. */
    static void attendre(BooleanSupplier condition) {
        long fin = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < fin);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void cliquer(Activity ecran, int id) {
        View v = ecran.findViewById(id);
        assertTrue("disabled: " + ecran.getResources().getResourceEntryName(id), v.isEnabled());
        v.performClick();
        idle();
    }

    static void saisir(Activity ecran, int id, String texte) {
        ((TextView) ecran.findViewById(id)).setText(texte);
    }

    /** Types or scans into a field and ends it with the keyboard's Done, as the user or a scanner would. */
    static void entrer(Activity ecran, int id, String texte) {
        TextView champ = ecran.findViewById(id);
        champ.setText(texte);
        champ.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        idle();
    }

    static String texte(Activity ecran, int id) {
        return ((TextView) ecran.findViewById(id)).getText().toString();
    }

    /** The message of the dialog shown last, or "" when none shows. */
    static String dialogue() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d == null || !d.isShowing() ? "" : String.valueOf(shadowOf(d).getMessage());
    }

    static void fermerDialogue() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null) d.dismiss();
        idle();
    }

    static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    static String s(int id) {
        return app().getString(id);
    }

    /** Picks the entry of a spinner that starts with the given text, as the user would. */
    static void choisir(Activity ecran, int spinner, String debut) {
        android.widget.Spinner s = ecran.findViewById(spinner);
        for (int i = 0; i < s.getCount(); i++) {
            if (s.getItemAtPosition(i).toString().startsWith(debut)) {
                s.setSelection(i);
                idle();
                return;
            }
        }
        throw new AssertionError(debut + " not in the list");
    }

    /** Taps the suggestion of an auto-complete field that starts with the given text. */
    static void suggestion(Activity ecran, int champ, String debut) {
        android.widget.AutoCompleteTextView ac = ecran.findViewById(champ);
        android.widget.ListView liste = new android.widget.ListView(ecran);
        liste.setAdapter(ac.getAdapter());
        for (int i = 0; i < liste.getCount(); i++) {
            if (liste.getItemAtPosition(i).toString().startsWith(debut)) {
                ac.getOnItemClickListener().onItemClick(liste, null, i, i);
                idle();
                return;
            }
        }
        throw new AssertionError(debut + " not suggested");
    }

    /** The text of a cell of a table built in code (rows of TextViews). */
    static String cellule(android.widget.TableLayout table, int ligne, int col) {
        return ((TextView) ((android.widget.TableRow) table.getChildAt(ligne)).getChildAt(col)).getText().toString();
    }
}
