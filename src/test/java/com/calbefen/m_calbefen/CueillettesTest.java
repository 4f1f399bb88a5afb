package com.calbefen.m_calbefen;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.TreeSet;

import stubs.ServeurCalbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The picking (cueillettes) module, from MainActivity, logged in as the picker 5101, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CueillettesTest extends AvecServeur {

    private static final String QUAI1 = "Quai 1 - Livraisons Montréal", QUAI2 = "Quai 2 - Remisage et Rive-Sud";
    private static final String CB_48213 = "086699012345", CB_51207 = "092971512070", CB_60418 = "080386604182";


    @Before
    public void demarrer() throws Exception {
        Banc.ouvrirSession(conf, 5, "5101", "Éric Lavoie");
    }

    /** MainActivity → Cueillettes. */
    private static Activity menu() {
        Activity main = Banc.ouvrir(MainActivity.class);
        Banc.cliquer(main, R.id.btn_cueillettes);
        return Banc.suivant(main);
    }

    /** Download, until the tablet holds the 4 documents as received. */
    private static void telecharger(Activity menu) {
        Banc.cliquer(menu, R.id.btn_mnu_pick_load_wo);
        Banc.attendre(() -> new Picking(Banc.app()).countPickering(1) == 4);
    }

    /** Pick, once the screen has its locations. */
    private static Activity cueillir(Activity menu) {
        Banc.cliquer(menu, R.id.btn_mnu_pick_job);
        Activity pa = Banc.suivant(menu);
        Banc.attendre(() -> new Emplacements(Banc.app()).compterEmplacements() > 0);
        return pa;
    }

    /** The summary: the dock, then one of its documents. */
    private static void ouvrir(Activity pa, String quai, String noDocu) {
        toucher(pa, R.id.tab_pick_docks, quai);
        toucher(pa, R.id.tab_pick_docks, noDocu);
    }

    /** A tap on the table row that shows this text. */
    private static void toucher(Activity ecran, int table, String texte) {
        TextView cellule = chercher(ecran.findViewById(table), texte);
        assertNotNull(texte, cellule);
        ((View) cellule.getParent()).performClick();
        Banc.idle();
    }

    private static TextView chercher(View v, String texte) {
        if (v instanceof TextView && texte.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            TextView t = chercher(((ViewGroup) v).getChildAt(i), texte);
            if (t != null) return t;
        }
        return null;
    }

    /** The confirmation screen, from the menu, with document 7004588 checked on the server and listed. */
    private static Activity confirmation7004588() {
        Activity menu = menu();
        Banc.cliquer(menu, R.id.btn_mnu_pick_conf_doc);
        Activity a = Banc.suivant(menu);
        Banc.saisir(a, R.id.et_pick_doc_nodoc, "7004588");
        Banc.cliquer(a, R.id.btn_pick_doc_confirmer);
        Banc.attendre(() -> ((TableLayout) a.findViewById(R.id.tab_pick_doc_items)).getChildCount() == 1);
        return a;
    }

    /** A code read into a field, ended by the scanner's Enter. */
    private static void scanner(Activity ecran, int id, String code) {
        EditText champ = ecran.findViewById(id);
        champ.requestFocus();
        champ.setText(code);
        champ.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Banc.idle();
    }

    /** A row's quantity typed by hand: tap the row (its location), confirm the quantity shown. */
    private static void saisirQte(Activity pa, String emplacement) {
        toucher(pa, R.id.tab_pick_items, emplacement);
        Banc.cliquer(pa, R.id.btn_pick_confqte);
    }

    private static int qte(String typeDocu, String noDocu, String idItem, String emplacement, String colonne) {
        return new Picking(Banc.app()).getQtesItemRam4DocLoc(typeDocu, noDocu, idItem, emplacement).getAsInteger(colonne);
    }

    private static int statutLocal(String typeDocu, String noDocu) {
        return new Picking(Banc.app()).getStatusDocument(typeDocu, noDocu);
    }

    /** The network lost (nothing answers) or back. */
    private void reseau(boolean present) {
        conf.setParam("url", present ? serveur.url() : "http://127.0.0.1:1/Calbefen.php");
        conf.setParam("port", present ? String.valueOf(serveur.portSocket) : "1");
    }

    private JsonObject doc(String noDocu) {
        return serveur.donnees.ligne("cueillettes", "noDocu", noDocu);
    }

    private String statut(String noDocu) {
        return ServeurCalbefen.texte(doc(noDocu), "status");
    }

    private String depots(String noDocu) {
        return ServeurCalbefen.texte(doc(noDocu), "depots");
    }

    private void chargerCodesBarres(Activity menu) {
        Banc.cliquer(menu, R.id.btn_pick_sync_locations);
        Activity sync = Banc.suivant(menu);
        Banc.cliquer(sync, R.id.btn_sync_barcodes);
        Banc.attendre(() -> ShadowToast.showedToast(Banc.s(R.string.sync_barcodes_updated)));
        sync.finish();
    }

    /** The pick list arrives, the Pick button counts its documents, the server knows them received. */
    @Test
    public void telechargerLaListe() {
        Activity menu = menu();
        assertEquals(Banc.s(R.string.pick_ramasser), Banc.texte(menu, R.id.btn_mnu_pick_job));
        assertFalse(menu.findViewById(R.id.btn_mnu_pick_job).isEnabled());
        telecharger(menu);
        assertEquals(Banc.s(R.string.pick_ramasser) + " \u2192  4", Banc.texte(menu, R.id.btn_mnu_pick_job));
        for (String no : new String[]{"7004601", "7004602", "500101", "500102"}) {
            assertEquals(no, "1", statut(no));
            assertEquals("5101", ServeurCalbefen.texte(doc(no), "idPicker"));
        }
        // the picked one is not offered; the rush one is 1, the others 9; storage items come from the work order
        assertEquals(9, statutLocal("FA", "7004588"));
        Picking p = new Picking(Banc.app());
        android.database.Cursor c = p.getHdrDocument("FA", "7004601");
        assertTrue(c.moveToFirst());
        assertEquals(QUAI1 + "|Garage Lafleur|0|1", c.getString(1) + "|" + c.getString(7) + "|" + c.getString(8) + "|" + c.getInt(9));
        c = p.getHdrDocument("RM", "500101");
        assertTrue(c.moveToFirst());
        assertEquals(QUAI2 + "|Garage Lafleur|1|9", c.getString(1) + "|" + c.getString(7) + "|" + c.getString(8) + "|" + c.getInt(9));
        assertEquals(4, qte("RM", "500101", "100101", "R01A01", "qteDemande"));
        assertEquals(2, qte("FA", "7004601", "48213", "A01B02", "qteDemande"));
    }

    /** A tyre document picked by barcode and by hand, with its warnings and refusals, up to its end. */
    @Test
    public void ramasserUnDocument() {
        Activity menu = menu();
        chargerCodesBarres(menu);
        telecharger(menu);
        Activity pa = cueillir(menu);
        // a row tapped then left: the next document still takes a location
        ouvrir(pa, QUAI1, "7004602");
        toucher(pa, R.id.tab_pick_items, "A01B03");
        Banc.cliquer(pa, R.id.btn_pick_back);
        ouvrir(pa, QUAI1, "7004601");
        assertEquals("FA 7004601", Banc.texte(pa, R.id.tv_pick_docu));
        assertTrue(pa.findViewById(R.id.et_pick_location).isEnabled());

        scanner(pa, R.id.et_pick_location, "A01B01");
        scanner(pa, R.id.et_pick_iditem, CB_48213);
        assertEquals(1, qte("FA", "7004601", "48213", "A01B01", "qteRamasse"));
        Banc.attendre(() -> "2".equals(statut("7004601")));
        // by hand, the next row offers its own quantity
        toucher(pa, R.id.tab_pick_items, "A01B02");
        assertEquals("2", Banc.texte(pa, R.id.et_pick_qte));
        Banc.cliquer(pa, R.id.btn_pick_confqte);
        assertEquals(2, qte("FA", "7004601", "48213", "A01B02", "qteRamasse"));
        // past the asked quantity
        scanner(pa, R.id.et_pick_location, "A01B01");
        scanner(pa, R.id.et_pick_iditem, CB_48213);
        scanner(pa, R.id.et_pick_iditem, CB_48213);
        assertEquals(Banc.s(R.string.msg_bad_barcode), Banc.toast());
        assertEquals(2, qte("FA", "7004601", "48213", "A01B01", "qteRamasse"));
        // a location not suggested, an item not planned there: warned, taken, and the document ends
        scanner(pa, R.id.et_pick_location, "B02C02");
        assertEquals(Banc.s(R.string.msg_location_pas_suggere), Banc.toast());
        scanner(pa, R.id.et_pick_iditem, CB_51207);
        assertTrue(ShadowToast.showedToast(Banc.s(R.string.msg_item_mal_place)));
        assertEquals(1, qte("FA", "7004601", "51207", "B02C02", "qteRamasse"));
        assertEquals(Banc.s(R.string.msg_doc_completed), Banc.toast());
        assertEquals(View.VISIBLE, pa.findViewById(R.id.ll_pick_ppal).getVisibility());

        // at another location, no more than the rest of an item: 2 of 4 picked, the third there is refused
        ouvrir(pa, QUAI1, "7004602");
        scanner(pa, R.id.et_pick_location, "A01B03");
        scanner(pa, R.id.et_pick_iditem, CB_60418);
        scanner(pa, R.id.et_pick_iditem, CB_60418);
        scanner(pa, R.id.et_pick_location, "B02C02");
        for (int i = 0; i < 3; i++) scanner(pa, R.id.et_pick_iditem, CB_60418);
        assertEquals(Banc.s(R.string.msg_bad_barcode), Banc.toast());
        assertEquals(2, qte("FA", "7004602", "60418", "B02C02", "qteRamasse"));
    }

    /** The deposit at the dock: a finished document is reported and leaves, a partly picked one stays open. */
    @Test
    public void deposerAuQuai() {
        Activity menu = menu();
        telecharger(menu);
        Activity pa = cueillir(menu);
        ouvrir(pa, QUAI1, "7004601");
        saisirQte(pa, "A01B01");
        Banc.cliquer(pa, R.id.btn_pick_back);
        ouvrir(pa, QUAI1, "7004602");
        saisirQte(pa, "A01B03");
        saisirQte(pa, "B02C01");
        assertEquals(Banc.s(R.string.msg_doc_completed), Banc.toast());
        // (the report of the first pick has come back)
        Banc.attendre(() -> statutLocal("FA", "7004602") == 3);

        Banc.cliquer(pa, R.id.btn_pick_deposer);
        assertEquals("101  -  " + QUAI1, ((android.widget.Spinner) pa.findViewById(R.id.sp_pick_dock)).getSelectedItem());
        Banc.cliquer(pa, R.id.btn_pick_confirm);
        Banc.attendre(() -> statutLocal("FA", "7004602") == 9);
        assertEquals("3", statut("7004602"));
        assertEquals("[{\"idItem\":\"60418\",\"idEmplacement\":\"A01B03\",\"qte\":\"4\"},"
                + "{\"idItem\":\"51207\",\"idEmplacement\":\"B02C01\",\"qte\":\"2\"}]", depots("7004602"));
        assertEquals("2", statut("7004601"));
        assertEquals("[{\"idItem\":\"48213\",\"idEmplacement\":\"A01B01\",\"qte\":\"2\"}]", depots("7004601"));
        assertEquals(3, statutLocal("FA", "7004601"));
        assertEquals(2, qte("FA", "7004601", "48213", "A01B01", "qteEnvoye"));
        assertEquals(View.VISIBLE, pa.findViewById(R.id.ll_pick_ppal).getVisibility());
    }

    /** Logging out hands back the documents not started; the picked one stays on the tablet and with its picker. */
    @Test
    public void fermerLaSessionAvecDuTravail() {
        Activity menu = menu();
        telecharger(menu);
        Activity pa = cueillir(menu);
        ouvrir(pa, QUAI1, "7004602");
        saisirQte(pa, "A01B03");
        Banc.attendre(() -> statutLocal("FA", "7004602") == 3);
        Banc.cliquer(pa, R.id.btn_pick_exit);

        Banc.cliquer(menu, R.id.btn_mnu_pick_login);
        Banc.attendre(() -> "0".equals(statut("500102")) && statutLocal("RM", "500102") == 9);
        for (String no : new String[]{"7004601", "500101"}) {
            assertEquals("0", statut(no));
            assertEquals("", ServeurCalbefen.texte(doc(no), "idPicker"));
        }
        assertEquals("2", statut("7004602"));
        assertEquals(4, qte("FA", "7004602", "60418", "A01B03", "qteRamasse"));
        assertEquals(9, statutLocal("FA", "7004601"));
        assertEquals(1, serveur.recues("logout").size());
        assertEquals(Banc.s(R.string.action_login), Banc.texte(menu, R.id.btn_mnu_pick_login));
    }

    /** Document numbers checked on the server and listed with their client; the picked one is confirmed, the other stays. */
    @Test
    public void confirmerDesDocuments() {
        Activity a = confirmation7004588();
        TableLayout table = a.findViewById(R.id.tab_pick_doc_items);
        Banc.saisir(a, R.id.et_pick_doc_nodoc, "9999999");
        Banc.cliquer(a, R.id.btn_pick_doc_confirmer);
        Banc.attendre(() -> ShadowToast.showedToast(Banc.s(R.string.msg_doc_invalilde)));
        Banc.saisir(a, R.id.et_pick_doc_nodoc, "7004602");
        Banc.cliquer(a, R.id.btn_pick_doc_confirmer);
        Banc.attendre(() -> table.getChildCount() == 2);
        assertNotNull(chercher(table, "Sophie Gauthier"));

        Banc.cliquer(a, R.id.btn_pick_doc_send);
        Banc.attendre(() -> table.getChildCount() == 1);
        assertNotNull(chercher(table, "7004602"));
        assertEquals(Banc.s(R.string.msg_doc_non_traite), Banc.toast());
        assertEquals("5101", ServeurCalbefen.texte(doc("7004588"), "confirmePar"));
        assertEquals("", ServeurCalbefen.texte(doc("7004602"), "confirme"));
    }

    /** The sync screen loads locations, storage, products and barcodes and shows their counts; Déplacer remisage opens the move. */
    @Test
    public void synchroniser() {
        int remisages = 0, emplacements = serveur.donnees.lignes("emplacements", "idEntrepot", Banc.ENTREPOT).size();
        for (JsonObject r : serveur.donnees.lignes("remisages", "idEntrepot", Banc.ENTREPOT)) {
            if (ServeurCalbefen.texte(r, "dateSortie").isEmpty()) remisages++;
        }
        int enStock = remisages;
        Activity menu = menu();
        Banc.attendre(() -> new Remisage(Banc.app()).compterRemisages() == enStock);
        String jour = Banc.app().getMaintenant().substring(0, 10);
        Banc.cliquer(menu, R.id.btn_pick_sync_locations);
        Activity sync = Banc.suivant(menu);
        assertEquals(Banc.s(R.string.sync_remisage) + " [" + enStock + "→" + jour + "]", Banc.texte(sync, R.id.btn_pick_remisage));
        assertEquals(Banc.s(R.string.sync_locations), Banc.texte(sync, R.id.btn_pick_locations));

        Banc.cliquer(sync, R.id.btn_pick_locations);
        Banc.attendre(() -> Banc.texte(sync, R.id.btn_pick_locations).equals(Banc.s(R.string.sync_locations) + " [" + emplacements + "→" + jour + "]"));
        // a new work order in the office: the storage button shows it once the reply is in
        JsonObject nouveau = serveur.donnees.ligne("remisages", "workOrder", "500103").deepCopy();
        nouveau.addProperty("workOrder", "500199");
        nouveau.addProperty("idRemisage", "100199");
        serveur.donnees.ajouter("remisages", nouveau);
        Banc.cliquer(sync, R.id.btn_pick_remisage);
        Banc.attendre(() -> Banc.texte(sync, R.id.btn_pick_remisage).equals(Banc.s(R.string.sync_remisage) + " [" + (enStock + 1) + "→" + jour + "]"));
        Banc.cliquer(sync, R.id.btn_pick_produits);
        Banc.attendre(() -> Banc.texte(sync, R.id.btn_pick_produits).startsWith(Banc.s(R.string.sync_mai_prd) + " ["));
        Banc.cliquer(sync, R.id.btn_sync_barcodes);
        Banc.attendre(() -> Banc.texte(sync, R.id.btn_sync_barcodes).startsWith(Banc.s(R.string.lbl_barcodes) + " ["));
        Banc.cliquer(sync, R.id.btn_pick_sync_fin);
        assertTrue(sync.isFinishing());

        Banc.cliquer(menu, R.id.btn_pick_deplacer_remisage);
        assertEquals(DeplacementRemisageActivity.class, Banc.suivant(menu).getClass());
    }

    /** Déplacer produit checks the origin location, then the item's barcode, and shows the product. */
    @Test
    public void deplacerUnProduit() {
        Activity menu = menu();
        Banc.cliquer(menu, R.id.btn_pick_sync_locations);
        Activity sync = Banc.suivant(menu);
        Banc.cliquer(sync, R.id.btn_pick_produits);
        Banc.attendre(() -> ShadowToast.showedToast(Banc.s(R.string.sync_products_updated)));
        Banc.cliquer(sync, R.id.btn_sync_barcodes);
        Banc.attendre(() -> ShadowToast.showedToast(Banc.s(R.string.sync_barcodes_updated)));
        sync.finish();

        Banc.cliquer(menu, R.id.btn_pick_deplacer);
        Activity mv = Banc.suivant(menu);
        Banc.attendre(() -> new Emplacements(Banc.app()).compterEmplacements() > 0);
        scanner(mv, R.id.et_pick_mov_loc_orig, "Z99Z99");
        assertEquals(Banc.s(R.string.msg_invalide_location), Banc.toast());
        assertEquals("", Banc.texte(mv, R.id.et_pick_mov_loc_orig));
        scanner(mv, R.id.et_pick_mov_loc_orig, "A01B01");
        assertTrue(mv.findViewById(R.id.et_pick_mov_iditem).hasFocus());
        scanner(mv, R.id.et_pick_mov_iditem, CB_48213);
        assertEquals(new Produits(Banc.app()).getDescProduit("48213"), Banc.texte(mv, R.id.tv_pick_mov_desc_item_ram));
        assertFalse(Banc.texte(mv, R.id.tv_pick_mov_desc_item_ram).isEmpty());
        assertTrue(mv.findViewById(R.id.et_pick_mov_qte_ram).hasFocus());
    }

    /** Storage labels: the 6-digit number, the 12-digit label (warehouse, number, control), and a bad one that clears the location. */
    @Test
    public void lesEtiquettesDeRemisage() {
        Activity menu = menu();
        telecharger(menu);
        Activity pa = cueillir(menu);
        ouvrir(pa, QUAI2, "500101");
        assertTrue(((android.widget.CheckBox) pa.findViewById(R.id.cb_pick_remisage)).isChecked());
        scanner(pa, R.id.et_pick_location, "R01A01");
        scanner(pa, R.id.et_pick_iditem, "100101");
        scanner(pa, R.id.et_pick_iditem, "100110010107");
        assertEquals(2, qte("RM", "500101", "100101", "R01A01", "qteRamasse"));
        scanner(pa, R.id.et_pick_iditem, "100102");
        assertEquals(Banc.s(R.string.msg_invalide_storage), Banc.toast());
        assertEquals("", Banc.texte(pa, R.id.et_pick_location));
        assertEquals(2, qte("RM", "500101", "100101", "R01A01", "qteRamasse"));
    }

    /** What each step sends: received (1), started (2) alone, finished (3) with what was deposited; a deposit that cannot be sent blocks the download and leaves on the next try. */
    @Test
    public void lesStatutsEnvoyes() {
        Activity menu = menu();
        telecharger(menu);
        ServeurCalbefen.Requete recu = serveur.recues("setStatusPickering").get(0);
        assertEquals("[L0500101|1, L0500102|1, L7004601|1, L7004602|1]",
                new TreeSet<>(Arrays.asList(recu.param("strHdr").split("\\$00\\$"))).toString());
        assertEquals("", recu.param("strDet"));
        Activity pa = cueillir(menu);
        ouvrir(pa, QUAI2, "500102");
        saisirQte(pa, "R01A02");
        Banc.attendre(() -> serveur.recues("setStatusPickering").size() == 2);
        recu = serveur.recues("setStatusPickering").get(1);
        assertEquals("L0500102|2|", recu.param("strHdr") + "|" + recu.param("strDet"));
        Banc.attendre(() -> statutLocal("RM", "500102") == 3);

        // the network is lost at the deposit
        reseau(false);
        Banc.cliquer(pa, R.id.btn_pick_deposer);
        Banc.cliquer(pa, R.id.btn_pick_confirm);
        Banc.attendre(() -> qte("RM", "500102", "100102", "R01A02", "qteDepose") == 4);
        Banc.cliquer(pa, R.id.btn_pick_exit);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(menu);
        assertFalse(menu.findViewById(R.id.btn_mnu_pick_load_wo).isEnabled());

        reseau(true);
        cueillir(menu);
        Banc.attendre(() -> statutLocal("RM", "500102") == 9);
        recu = serveur.recues("setStatusPickering").get(2);
        assertEquals("L0500102|3", recu.param("strHdr"));
        assertEquals("L0500102|100102|R01A02|4", recu.param("strDet"));
        assertEquals("3", statut("500102"));
    }

    /** The menu left open overnight closes the old session when it comes back: the server is told, and the name leaves the screen. */
    @Test
    public void lendemainLaSessionSeFerme() {
        Activity menu = menu();
        assertEquals("Éric Lavoie", Banc.texte(menu, R.id.tv_mnu_pick_user));
        conf.setParam("dateLogin", "2020-01-06 17:30:00");
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(menu);
        Banc.attendre(() -> serveur.recues("logout").size() == 1);
        assertEquals("", Banc.texte(menu, R.id.tv_mnu_pick_user));
        assertEquals(Banc.s(R.string.action_login), Banc.texte(menu, R.id.btn_mnu_pick_login));
        assertFalse(menu.findViewById(R.id.btn_mnu_pick_load_wo).isEnabled());
    }

    /** Confirming: a number scanned keeps the rows already listed; with no reply, the rows stay. */
    @Test
    public void confirmerApresLeScanneurEtSansReponse() {
        Activity a = confirmation7004588();
        TableLayout table = a.findViewById(R.id.tab_pick_doc_items);
        Banc.scanner(a, R.id.btn_pick_doc_scan, "7004602");
        Banc.attendre(() -> table.getChildCount() == 2);
        assertTrue(a.findViewById(R.id.btn_pick_doc_send).isEnabled());

        reseau(false);
        Banc.cliquer(a, R.id.btn_pick_doc_send);
        Banc.attendre(() -> ShadowToast.showedToast(Banc.s(R.string.msg_doc_non_traite)));
        assertEquals(2, table.getChildCount());
        assertEquals(0, serveur.recues("confirmDocumentPickUps").size());
    }
}
