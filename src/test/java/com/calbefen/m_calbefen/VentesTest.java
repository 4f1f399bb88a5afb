/*
 * Tests drive the app's sales screens under Robolectric against the replacement server held by the
 * parent class. Each test starts logged in from the @Before step and reaches the signing screen by
 * clicking through the menus. It then checks three things: what the screen shows, what the server
 * received (serveur.recues) or now holds (serveur.donnees), and how many rows are left in the
 * local database. The helpers chercher and signer drive the screen, and the Banc.attendre waits
 * make the test hold until server replies have come back.
 */
package com.calbefen.m_calbefen;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableLayout;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The sales module: find, show, sign and send a sales invoice, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class VentesTest extends AvecServeur {


    @Before
    public void demarrer() throws Exception {
        // Runs before every test, so each one starts logged in as user 4101; the rotation and
        // logout tests check that id.
        Banc.ouvrirSession(conf, 4, "4101", "Julie Gagnon");
    }

    /** MainActivity → Ventes → Signer une facture. */
    private Activity ouvrirSignature() {
        // The order is required: each Banc.suivant takes the activity that the click just before
        // it started, so menu, then sales, then the signing screen.
        Activity menu = Banc.ouvrir(MainActivity.class);
        Banc.cliquer(menu, R.id.btn_ventes);
        Activity ventes = Banc.suivant(menu);
        Banc.cliquer(ventes, R.id.btn_vte_sign_fact);
        return Banc.suivant(ventes);
    }

    private void chercher(Activity a, String noFacture) {
        Banc.saisir(a, R.id.et_vte_facture, noFacture);
        // Count the earlier requests before clicking, so the wait needs one more. After a first
        // search, avant is 1 and the wait holds until there are 2; without it, a second search
        // would return at once.
        int avant = serveur.recues("getFactureVente").size();
        Banc.cliquer(a, R.id.btn_vte_find);
        Banc.attendre(() -> serveur.recues("getFactureVente").size() > avant);
    }

    private static boolean visible(Activity a, int id) {
        // Only VISIBLE counts, so INVISIBLE and GONE both give false. An id missing from the
        // layout gives a null view and throws.
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A stroke on the pad, as a finger draws it. */
    private static void signer(Activity a) {
        View pad = a.findViewById(R.id.signature_facture);
        // All three events share downTime t, so the pad sees a single gesture: down at (20,30), a
        // move to (140,90) 10 ms later, and the lift at 20 ms.
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 30, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 140, 90, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 140, 90, 0));
    }

    /** The tablet turned on the main menu and on the sales menu: the screens are rebuilt, the user stays logged in. */
    @Test
    public void tournerLaTabletteGardeLaSession() {
        Activity menu = Banc.ouvrir(MainActivity.class);
        Banc.cliquer(menu, R.id.btn_ventes);
        Activity ventes = Banc.suivant(menu);
        // Both activities are rebuilt before the idle lets their lifecycles run; the check is that
        // the conf session and its idUsager survive.
        ventes.recreate();
        menu.recreate();
        Banc.idle();
        assertTrue(conf.isLogin());
        assertEquals("4101", conf.getParam("idUsager"));
    }

    @Test
    public void signerUneFactureScanneeLEnvoieAuServeur() {
        Activity a = ouvrirSignature();
        // the scanner app answers the scan with the invoice's bar code
        assertEquals("com.google.zxing.client.android.SCAN", Banc.scanner(a, R.id.btn_fact_scan, "7004512").getAction());
        // The invoice arrives from the server, so wait for window 2 before reading its fields; the
        // table then holds 3 rows for this invoice.
        Banc.attendre(() -> visible(a, R.id.ll_fact_wind2));
        assertEquals("7004512", Banc.texte(a, R.id.tv_fact_facture));
        assertEquals("Sophie Gauthier", Banc.texte(a, R.id.tv_fact_nom));
        assertEquals("3480 rue Beaubien Est, Montréal", Banc.texte(a, R.id.tv_fact_adresse));
        assertEquals("K45 PLM - Honda Civic 2018", Banc.texte(a, R.id.tv_fact_vehicule));
        assertEquals("837.96", Banc.texte(a, R.id.tv_fact_subtotal));
        assertEquals("963.45", Banc.texte(a, R.id.tv_fact_total));
        assertEquals(3, ((TableLayout) a.findViewById(R.id.tab_vte_facture)).getChildCount());

        // Signing opens window 3 with the client's email filled in. Continuing after the cell
        // number and the copy box moves to window 4, which repeats the total.
        Banc.cliquer(a, R.id.btn_fact_signer);
        assertTrue(visible(a, R.id.ll_fact_wind3));
        assertEquals("sophie.gauthier@exemple.ca", Banc.texte(a, R.id.et_vte_mail));
        Banc.saisir(a, R.id.et_vte_cell, "5145550147");
        Banc.cliquer(a, R.id.cb_vte_copy_fact);
        Banc.cliquer(a, R.id.btn_fact_continue);
        assertTrue(visible(a, R.id.ll_fact_wind4));
        assertEquals("963.45", Banc.texte(a, R.id.tv_fact_hd_total));
        signer(a);
        Banc.cliquer(a, R.id.btn_fact_save);
        // A saved signature gives the success dialog and returns to window 1.
        assertEquals(Banc.s(R.string.msg_success), Banc.dialogue());
        assertTrue(visible(a, R.id.ll_fact_wind1));

        BdCalbefen bd = new BdCalbefen(a);
        // The local signatureFacture table empties once the signature has been pushed. Only then
        // is the server's row, keyed by store 1001 and this invoice, read. swCopyFacture is "1"
        // because the copy box was ticked.
        Banc.attendre(() -> bd.countRecords("signatureFacture") == 0);
        JsonObject recue = serveur.donnees.ligne("signaturesFacture", "idMagasin", "1001", "idFacture", "7004512");
        assertEquals("4101", recue.get("idUsager").getAsString());
        assertEquals("20021", recue.get("idClient").getAsString());
        assertEquals("7788", recue.get("idPlaque").getAsString());
        assertEquals("5145550147", recue.get("cellulaire").getAsString());
        assertEquals("1", recue.get("swCopyFacture").getAsString());
        assertEquals("0", recue.get("swRappeler").getAsString());
        assertFalse(recue.get("strSignature").getAsString().isEmpty());

        // the next invoice's client starts with no box ticked
        chercher(a, "7004519");
        Banc.attendre(() -> visible(a, R.id.ll_fact_wind2));
        Banc.cliquer(a, R.id.btn_fact_signer);
        assertFalse(((CheckBox) a.findViewById(R.id.cb_vte_copy_fact)).isChecked());
    }

    @Test
    public void lesErreursVerifieesParLEcran() {
        Activity a = ouvrirSignature();
        // 7000000 is not found: the failure toast comes asynchronously, so it is waited for, and
        // the screen stays on window 1.
        chercher(a, "7000000");
        Banc.attendre(() -> ShadowToast.showedToast(Banc.s(R.string.msg_echec)));
        assertTrue(visible(a, R.id.ll_fact_wind1));

        chercher(a, "7004519");
        Banc.attendre(() -> visible(a, R.id.ll_fact_wind2));
        Banc.cliquer(a, R.id.btn_fact_signer);
        // This client has no email, which is the case the checks below exercise.
        assertEquals("", Banc.texte(a, R.id.et_vte_mail));
        Banc.cliquer(a, R.id.cb_vte_newlett);
        Banc.cliquer(a, R.id.btn_fact_continue);
        Banc.cliquer(a, R.id.btn_fact_save);
        // Saving with an empty pad is refused by a dialog, which must be closed before the next
        // click.
        assertEquals(Banc.s(R.string.msg_signeture_vide), Banc.dialogue());
        Banc.fermerDialogue();

        signer(a);
        Banc.cliquer(a, R.id.btn_fact_save);
        assertTrue(ShadowToast.showedToast(Banc.s(R.string.msg_rcv_rappel)));

        // The boxes toggle. After going back, the second click on the newsletter box clears it and
        // the copy box is ticked instead, which gives the msg_rcv_copy_fact toast.
        Banc.cliquer(a, R.id.btn_fact_reculer);
        Banc.cliquer(a, R.id.btn_fact_signer);
        Banc.cliquer(a, R.id.cb_vte_newlett);
        Banc.cliquer(a, R.id.cb_vte_copy_fact);
        Banc.cliquer(a, R.id.btn_fact_continue);
        Banc.cliquer(a, R.id.btn_fact_save);
        assertTrue(ShadowToast.showedToast(Banc.s(R.string.msg_rcv_copy_fact)));
        // Neither refused save leaves the signing window or stores a row.
        assertTrue(visible(a, R.id.ll_fact_wind4));
        assertEquals(0, new BdCalbefen(a).countRecords("signatureFacture"));
    }

    @Test
    public void quitterLeMenuVentesTermineLaSession() {
        Activity menu = Banc.ouvrir(MainActivity.class);
        Banc.cliquer(menu, R.id.btn_ventes);
        // The sales activity is built from the intent the menu started, inside a controller, so
        // the test itself can pause, stop and destroy it.
        ActivityController<MainVentesActivity> ventes =
                Robolectric.buildActivity(MainVentesActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        assertTrue(ventes.get().findViewById(R.id.btn_vte_sign_fact).isEnabled());
        ventes.get().onBackPressed();
        ventes.pause().stop().destroy();
        // Leaving the sales menu ends the local session and sends exactly one logout to the
        // server, for user 4101.
        assertFalse(conf.isLogin());
        Banc.attendre(() -> serveur.recues("logout").size() == 1);
        assertEquals("4101", serveur.recues("logout").get(0).param("idUsager"));
    }

    /** Lines split on $00$, empty ones skipped; fields 2 to 6 shown, the description decoded. */
    @Test
    public void lesArticlesDeLaFactureSontLusLigneParLigne() {
        // The server's items for 7004519 are replaced before the screen opens. Splitting on $00$
        // gives three parts, and the empty middle one is skipped, so 2 rows. Each row has 7 fields
        // split on |, indices 0 to 6, and fields 2 to 6 fill columns 0 to 4: "000000900010",
        // description, 25.00, 5.00, 95.00.
        serveur.donnees.ligne("facturesVente", "idFacture", "7004519").addProperty("items",
                "90001|POSE|000000900010|Pose et u00E9quilibrage|25.00|5.00|95.00$00$$00$90020|ROTATION|000000900201|Permutation|39.95|0.00|39.95");
        Activity a = ouvrirSignature();
        chercher(a, "7004519");
        Banc.attendre(() -> visible(a, R.id.ll_fact_wind2));
        TableLayout table = a.findViewById(R.id.tab_vte_facture);
        assertEquals(2, table.getChildCount());
        assertEquals("000000900010", Banc.cellule(table, 0, 0));
        assertEquals("Pose et équilibrage", Banc.cellule(table, 0, 1));
        assertEquals("25.00", Banc.cellule(table, 0, 2));
        assertEquals("5.00", Banc.cellule(table, 0, 3));
        assertEquals("95.00", Banc.cellule(table, 0, 4));
        assertEquals("39.95", Banc.cellule(table, 1, 4));
    }

    /** The push first drops the rows already sent, then deletes each row whose reply says fait=1. */
    @Test
    public void lEnvoiEffaceLesFacturesFaites() {
        Documents documents = new Documents(Banc.app());
        for (String noFacture : new String[]{"7004512", "7000000", "7004519"}) {
            ContentValues v = new ContentValues();
            // The fields the push does not depend on are filled with "x"; only store, user,
            // invoice, flags and date carry real values.
            for (String cle : new String[]{"idClient", "nomClient", "email", "cellulaire", "idPlaque", "strSignature"}) v.put(cle, "x");
            v.put("idMagasin", "1001");
            v.put("idUsager", "4101");
            v.put("noLot", "9999999");
            v.put("idFacture", noFacture);
            v.put("swRappeler", 0);
            v.put("swCopyFacture", 0);
            v.put("dateSignature", Banc.app().getMaintenant());
            assertTrue(documents.saveSignatureFactureVteDetail(v));
        }
        // Marking 7004519 with status "1" makes it one of the rows already sent, which the push
        // drops without sending.
        documents.setStatusFactureVte("1001", "7004519", "1");
        // Building the synchronizer is what starts the push here; the object is not kept.
        new AutoSynchronization(Banc.app());
        BdCalbefen bd = new BdCalbefen(Banc.app());
        // Both conditions are needed: 7004512 and 7000000 are sent (2 requests), and one row
        // remains.
        Banc.attendre(() -> serveur.recues("putFactureSigne").size() == 2 && bd.countRecords("signatureFacture") == 1);
        Cursor reste = documents.getFacture2Sync();
        assertTrue(reste.moveToFirst());
        // Column 3 is read as the invoice number. Only 7000000 is left, so its reply did not carry
        // fait=1.
        assertEquals("7000000", reste.getString(3));
        assertEquals(1, reste.getCount());
    }
}
