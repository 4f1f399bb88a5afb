package com.calbefen.m_calbefen;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.TableLayout;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import stubs.ServeurCalbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The inventory module (sync screen, counting a location, sending the counts), from MainActivity, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class InventaireTest extends AvecServeur {


    /** MainActivity → Inventaire, logged in as the inventory user. */
    private Activity menuInventaire() {
        Banc.ouvrirSession(conf, 2, "2101", "Marie Tremblay");
        Activity main = Banc.ouvrir(MainActivity.class);
        Banc.cliquer(main, R.id.btn_inventaire);
        return Banc.suivant(main);
    }

    private static String jour() {
        return Banc.app().getMaintenant().substring(0, 10);
    }

    private static String libelle(int chaine, int nombre) {
        return Banc.s(chaine) + " [" + nombre + "→" + jour() + "]";
    }

    /** The menu, once the sync screen has downloaded what counting rests on: manufacturers, products, the inventory. */
    private Activity menuCharge() {
        Activity menu = menuInventaire();
        Banc.cliquer(menu, R.id.btn_inv_sync);
        Activity sync = Banc.suivant(menu);
        Banc.cliquer(sync, R.id.btn_inv_manufact);
        Banc.attendre(() -> Banc.texte(sync, R.id.btn_inv_manufact).contains("→"));
        Banc.cliquer(sync, R.id.btn_inv_produits);
        Banc.attendre(() -> Banc.texte(sync, R.id.btn_inv_produits).contains("→"));
        Banc.cliquer(sync, R.id.btn_sync_prd2invent);
        Banc.attendre(() -> Banc.texte(sync, R.id.btn_sync_prd2invent).contains("→"));
        Banc.cliquer(sync, R.id.btn_inv_sync_fin);
        return menu;
    }



    /** The count screen, showing the products of a location. */
    private PriseInventaireActivity emplacement(Activity menu, String secteur, String emplacement) {
        Banc.cliquer(menu, R.id.btn_inv_prise);
        PriseInventaireActivity prise = (PriseInventaireActivity) Banc.suivant(menu);
        Banc.choisir(prise, R.id.inv_sp_secteurs, secteur);
        Banc.choisir(prise, R.id.inv_sp_emplacement, emplacement);
        return prise;
    }

    /** The server's inventory line of a location and product of warehouse 1001. */
    private JsonObject ligneServeur(String idEmplacement, String idProduit) {
        return serveur.donnees.ligne("inventaires", "idEntrepot", "1001", "idEmplacement", idEmplacement, "idProduit", idProduit);
    }

    /** The tablet's inventory line of a location and product: page, sequence, qteSys, qteEntree, or null. */
    private static String[] ligneTablette(String idEmplacement, String idProduit) {
        Cursor c = new BdCalbefen(Banc.app()).query("Select page, sequence, qteSys, qteEntree From inventaire "
                + "Where idEmplacement=? And idProduit=?", new String[]{idEmplacement, idProduit});
        String[] ligne = c.moveToFirst() ? new String[]{c.getString(0), c.getString(1), c.getString(2), c.getString(3)} : null;
        c.close();
        return ligne;
    }

    private static void compter(Activity prise, String qte) {
        Banc.saisir(prise, R.id.et_inv_qte_entree, qte);
        Banc.cliquer(prise, R.id.btn_inv_save);
    }

    /** Each button of the sync screen downloads its list and shows its count and date; Send waits for counted lines. */
    @Test
    public void lEcranDeSynchronisationTelechargeChaqueListe() {
        Activity menu = menuInventaire();
        Banc.cliquer(menu, R.id.btn_inv_sync);
        Activity sync = Banc.suivant(menu);
        int[][] boutons = {{R.id.btn_inv_locations, R.string.sync_locations, 7}, {R.id.btn_inv_manufact, R.string.sync_mai_manufact, 5},
                {R.id.btn_inv_raw_materials, R.string.sync_raw_mat, 5}, {R.id.btn_inv_produits, R.string.sync_mai_prd, 6},
                {R.id.btn_sync_barcodes, R.string.lbl_barcodes, 6}, {R.id.btn_sync_prd2invent, R.string.sync_inv2take, 8}};
        // run in the hour after midnight: the stamps read hour 00, not 24
        java.util.TimeZone fuseau = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(
                String.format("GMT-%02d:00", java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour())));
        try {
            for (int[] b : boutons) {
                Banc.cliquer(sync, b[0]);
                Banc.attendre(() -> Banc.texte(sync, b[0]).equals(libelle(b[1], b[2])));
            }
            assertEquals("00", conf.getParam("updateManufact").substring(11, 13));
            assertEquals("00", conf.getParam("updateinventaire").substring(11, 13));
        } finally {
            java.util.TimeZone.setDefault(fuseau);
        }
        assertEquals(Banc.s(R.string.sync_fermer_invent), Banc.texte(sync, R.id.btn_inv_sync_invent));
        assertFalse(sync.findViewById(R.id.btn_inv_sync_invent).isEnabled());
        // the next supplies download asks for the whole list again, as it replaces the table
        Banc.cliquer(sync, R.id.btn_inv_raw_materials);
        Banc.attendre(() -> serveur.recues("getSupplies").size() == 2);
        assertEquals("", serveur.recues("getSupplies").get(1).param("date"));
    }

    /** A location's products show; a count that differs asks once for a recount; filter; a scanned product opens for counting. */
    @Test
    public void compterUnEmplacement() {
        Activity menu = menuCharge();
        PriseInventaireActivity prise = emplacement(menu, "A01", "A01B01");
        TableLayout table = prise.findViewById(R.id.tab_produits);
        assertEquals(2, table.getChildCount());
        assertEquals("[48213] MICHELIN X-ICE SNOW 225/65R17 102T", Banc.cellule(table, 0, 1));
        assertEquals("X", Banc.cellule(table, 0, 2));

        table.getChildAt(0).performClick();
        assertEquals("MICHELIN X-ICE SNOW 225/65R17 102T", Banc.texte(prise, R.id.mac_inv_produit));
        compter(prise, "7");
        assertEquals(Banc.s(R.string.msg_recompte), Banc.dialogue());
        Banc.fermerDialogue();
        compter(prise, "7");
        assertEquals("7.0", Banc.cellule(table, 0, 2));
        // a recount left with Cancel: the next product's differing count asks again
        table.getChildAt(1).performClick();
        compter(prise, "5");
        assertEquals(Banc.s(R.string.msg_recompte), Banc.dialogue());
        Banc.fermerDialogue();
        Banc.cliquer(prise, R.id.btn_inv_abort);
        table.getChildAt(0).performClick();
        compter(prise, "9");
        assertEquals(Banc.s(R.string.msg_recompte), Banc.dialogue());
        Banc.fermerDialogue();
        Banc.cliquer(prise, R.id.btn_inv_abort);

        table.getChildAt(1).performClick();
        compter(prise, "");
        assertEquals(Banc.s(R.string.msg_qte_positive), Banc.dialogue());
        Banc.fermerDialogue();
        compter(prise, "-2");
        assertEquals(Banc.s(R.string.msg_qte_positive), Banc.dialogue());
        Banc.fermerDialogue();
        compter(prise, ".");
        assertEquals(Banc.s(R.string.msg_qte_positive), Banc.dialogue());
        Banc.fermerDialogue();
        Banc.cliquer(prise, R.id.btn_inv_abort);

        Banc.saisir(prise, R.id.et_inv_filtre, "bliz");
        assertEquals(View.GONE, table.getChildAt(0).getVisibility());
        assertEquals(View.VISIBLE, table.getChildAt(1).getVisibility());
        Banc.saisir(prise, R.id.et_inv_filtre, "");

        // the scanner app answers with the product's label
        Banc.cliquer(prise, R.id.btn_inv_add);
        Banc.scanner(prise, R.id.btn_inv_scan, "51342");
        assertEquals(View.VISIBLE, prise.findViewById(R.id.qte_window_inv).getVisibility());
        assertEquals("BRIDGESTONE ALENZA A/S 02 235/60R18 103H", Banc.texte(prise, R.id.mac_inv_produit));
        compter(prise, "2");
        Banc.fermerDialogue();
        compter(prise, "2");
        assertEquals(3, table.getChildCount());
        assertEquals("2.0", Banc.cellule(table, 2, 2));
    }

    /** A product that the server lists without a location shows when the no-location entry is chosen. */
    @Test
    public void unProduitSansEmplacementSeMontre() {
        JsonObject ligne = ligneServeur("B02C01", "51342").deepCopy();
        ligne.addProperty("idEmplacement", "rien");
        serveur.donnees.ajouter("inventaires", ligne);
        PriseInventaireActivity prise = emplacement(menuCharge(), "rie", Banc.s(R.string.inv_no_location));
        TableLayout table = prise.findViewById(R.id.tab_produits);
        assertEquals(1, table.getChildCount());
        assertEquals("[51342] BRIDGESTONE ALENZA A/S 02 235/60R18 103H", Banc.cellule(table, 0, 1));
    }

    /** A product that the location does not list is added (manufacturer, then product); an empty location is marked empty and sent. */
    @Test
    public void ajouterUnProduitEtMarquerUnEmplacementVide() {
        Activity menu = menuCharge();
        PriseInventaireActivity prise = emplacement(menu, "A01", "A01B02");
        TableLayout table = prise.findViewById(R.id.tab_produits);
        assertEquals(2, table.getChildCount());
        assertFalse(prise.findViewById(R.id.btn_inv_location_empty).isEnabled());

        Banc.cliquer(prise, R.id.btn_inv_add);
        // a description typed before the manufacturer is chosen
        Banc.entrer(prise, R.id.et_inv_tire_size, "ALENZA");
        Banc.suggestion(prise, R.id.ac_inv_manufact, "BRIDGESTONE");
        Banc.entrer(prise, R.id.et_inv_tire_size, "ALENZA");
        Banc.suggestion(prise, R.id.mac_inv_produit, "51342");
        assertEquals("51342", Banc.texte(prise, R.id.et_inv_idPrd));
        compter(prise, "5");
        Banc.fermerDialogue();
        compter(prise, "5");
        assertEquals(3, table.getChildCount());
        assertEquals("[51342] BRIDGESTONE ALENZA A/S 02 235/60R18 103H", Banc.cellule(table, 2, 1));

        Banc.choisir(prise, R.id.inv_sp_emplacement, "A01B03");
        assertEquals("[vide] Emplacement vide / Empty location", Banc.cellule(table, 0, 1));
        Banc.cliquer(prise, R.id.btn_inv_location_empty);
        // both lines are sent, then the inventory to take reloads
        Banc.attendre(() -> serveur.recues("getPriseInventaire").size() == 2);
        Banc.attendre(() -> ligneTablette("A01B03", "vide") != null && ligneTablette("A01B03", "vide")[3] != null);
        assertEquals(0, Double.parseDouble(ServeurCalbefen.texte(ligneServeur("A01B03", ""), "qteEntree")), 0);
        JsonObject ajoute = ligneServeur("A01B02", "51342");
        assertEquals(5, Double.parseDouble(ServeurCalbefen.texte(ajoute, "qteEntree")), 0);
        assertEquals("9999", ServeurCalbefen.texte(ajoute, "page"));
        assertEquals("2101", ServeurCalbefen.texte(ajoute, "idUsager"));
        assertEquals(5, Double.parseDouble(ligneTablette("A01B02", "51342")[3]), 0);
    }

    /** Leaving is refused while the location has uncounted lines; a count equal to the system's is saved at once. */
    @Test
    public void laSortieEstRefuseeTantQueDesLignesNeSontPasComptees() {
        Activity menu = menuCharge();
        PriseInventaireActivity prise = emplacement(menu, "A01", "A01B01");
        TableLayout table = prise.findViewById(R.id.tab_produits);
        table.getChildAt(1).performClick();
        compter(prise, "4");
        assertEquals("4.0", Banc.cellule(table, 1, 2));
        Banc.cliquer(prise, R.id.btn_inv_exit);
        assertEquals("1 " + Banc.s(R.string.inv_uncounted), Banc.dialogue());
        assertFalse(prise.isFinishing());
    }

    /** The sync screen sends the counted lines, which leave the tablet; the inventory to take then reloads with them. */
    @Test
    public void envoyerLesComptes() {
        Activity menu = menuCharge();
        PriseInventaireActivity prise = emplacement(menu, "A01", "A01B01");
        TableLayout table = prise.findViewById(R.id.tab_produits);
        table.getChildAt(0).performClick();
        compter(prise, "8");
        table.getChildAt(1).performClick();
        compter(prise, "3");
        Banc.fermerDialogue();
        compter(prise, "3");
        Banc.cliquer(prise, R.id.btn_inv_exit);
        assertTrue(prise.isFinishing());

        Banc.cliquer(menu, R.id.btn_inv_sync);
        Activity sync = Banc.suivant(menu);
        assertEquals(Banc.s(R.string.sync_fermer_invent) + " [2]", Banc.texte(sync, R.id.btn_inv_sync_invent));
        Banc.cliquer(sync, R.id.btn_inv_sync_invent);
        Banc.attendre(() -> Banc.texte(sync, R.id.btn_inv_sync_invent).equals(Banc.s(R.string.sync_fermer_invent)));
        assertEquals("7", serveur.recues("loadInventaire").get(0).param("nLot"));
        assertEquals(8, Double.parseDouble(ServeurCalbefen.texte(ligneServeur("A01B01", "48213"), "qteEntree")), 0);
        assertEquals(3, Double.parseDouble(ServeurCalbefen.texte(ligneServeur("A01B01", "51207"), "qteEntree")), 0);
        assertNull(ligneTablette("A01B01", "48213"));

        Banc.cliquer(sync, R.id.btn_sync_prd2invent);
        Banc.attendre(() -> serveur.recues("getPriseInventaire").size() == 2 && ligneTablette("A01B01", "51207") != null);
        assertEquals(3, Double.parseDouble(ligneTablette("A01B01", "51207")[3]), 0);
        assertFalse(sync.findViewById(R.id.btn_inv_sync_invent).isEnabled());
    }

    /** The download: a received count is kept, a blank one stays uncounted, an empty location becomes the "vide" line. */
    @Test
    public void leTelechargementLitLesLignesCompteesEtNonComptees() {
        ligneServeur("A01B01", "48213").addProperty("qteEntree", "6");
        Activity menu = menuCharge();
        assertEquals(6, Double.parseDouble(ligneTablette("A01B01", "48213")[3]), 0);
        assertNull(ligneTablette("A01B01", "51207")[3]);
        String[] vide = ligneTablette("A01B03", "vide");
        assertEquals("9999", vide[0]);
        assertEquals("0", vide[1]);
        assertNull(vide[3]);
        // downloaded counts are not the tablet's to send
        assertEquals(0, new Inventaire(menu, 2, Banc.COMPAGNIE, Banc.ENTREPOT).compterItemsEntres());
    }

    /** The send's reply: 0 (the office closed the lot) keeps the lines to send again; a positive count removes them. */
    @Test
    public void unEnvoiRefuseGardeLesLignes() {
        Activity menu = menuCharge();
        PriseInventaireActivity prise = emplacement(menu, "B02", "B02C02");
        ((TableLayout) prise.findViewById(R.id.tab_produits)).getChildAt(0).performClick();
        compter(prise, "10");
        for (JsonElement l : serveur.donnees.table("inventaires")) l.getAsJsonObject().addProperty("lot", "8");
        Banc.cliquer(prise, R.id.btn_inv_synchro);
        // the reply has come once the send's progress dialog closes
        Banc.attendre(() -> !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, serveur.recues("loadInventaire").size());
        assertEquals(10, Double.parseDouble(ligneTablette("B02C02", "51207")[3]), 0);
        for (JsonElement l : serveur.donnees.table("inventaires")) l.getAsJsonObject().addProperty("lot", "7");
        Banc.cliquer(menu, R.id.btn_inv_sync);
        Activity sync = Banc.suivant(menu);
        Banc.cliquer(sync, R.id.btn_inv_sync_invent);
        Banc.attendre(() -> ligneTablette("B02C02", "51207") == null);
        assertEquals(10, Double.parseDouble(ServeurCalbefen.texte(ligneServeur("B02C02", "51207"), "qteEntree")), 0);
    }

    /** A login of another day is closed when the menu comes back to the front: no user name stays shown. */
    @Test
    public void uneSessionDUnAutreJourEstFermee() {
        Activity menu = menuInventaire();
        assertEquals("Marie Tremblay", Banc.texte(menu, R.id.tv_inv_user));
        // the menu was left open overnight
        conf.setParam("dateLogin", "2024-01-15 08:00:00");
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(menu);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(menu);
        Banc.idle();
        assertEquals("", Banc.texte(menu, R.id.tv_inv_user));
        assertEquals(Banc.s(R.string.action_login), Banc.texte(menu, R.id.btn_inv_login));
        assertFalse(menu.findViewById(R.id.btn_inv_prise).isEnabled());
    }
}
