package com.calbefen.m_calbefen;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The storage (remisage) module, from MainActivity, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class RemisageTest extends AvecServeur {

    /** The storage work orders and the locations of the user's warehouse on the server. */
    private int stock, emplacements;

    @Before
    public void demarrer() throws Exception {
        stock = (int) serveur.donnees.lignes("remisages", "idEntrepot", Banc.ENTREPOT).stream().filter(r -> !r.has("dateSortie")).count();
        emplacements = serveur.donnees.lignes("emplacements", "idEntrepot", Banc.ENTREPOT).size();
    }

    private static int compter(String table) {
        return new BdCalbefen(Banc.app()).countRecords(table);
    }

    /** The length of the warehouse's list to count on the server. */
    private int aCompter() {
        return serveur.donnees.ligne("inventairesRemisage", "idEntrepot", Banc.ENTREPOT).getAsJsonArray("remisages").size();
    }

    /** One column of a table's rows, in order. */
    private static String colonne(String sql) {
        StringBuilder valeurs = new StringBuilder();
        Cursor c = new BdCalbefen(Banc.app()).query(sql, new String[0]);
        while (c.moveToNext()) valeurs.append(valeurs.length() > 0 ? "," : "").append(c.getString(0));
        c.close();
        return valeurs.toString();
    }

    /**
     * MainActivity → Remisage, logged in as the storage user, with the warehouses that the
     * preferences screen loaded; waits for the locations and the storage list that the menu loads.
     */
    private Activity menuRemisage() {
        Banc.ouvrirSession(conf, 3, "2101", "Marie Tremblay");
        Activity main = Banc.ouvrir(MainActivity.class);
        new Entrepot(main).loadEntrepots(Banc.COMPAGNIE, fait -> { });
        Banc.attendre(() -> new Entrepot(main).compterEntrepots() == serveur.donnees.lignes("entrepots", "idCompagnie", Banc.COMPAGNIE).size());
        Banc.cliquer(main, R.id.btn_remisage);
        Activity menu = Banc.suivant(main);
        Banc.attendre(() -> compter("remisage") == stock && compter("emplacement") == emplacements);
        return menu;
    }

    /** The texts of a table's row. */
    private static String ligne(Activity ecran, int idTable, int rang) {
        ViewGroup rangee = (ViewGroup) ((ViewGroup) ecran.findViewById(idTable)).getChildAt(rang);
        StringBuilder textes = new StringBuilder();
        for (int i = 0; i < rangee.getChildCount(); i++) {
            if (rangee.getChildAt(i) instanceof TextView) textes.append(((TextView) rangee.getChildAt(i)).getText()).append(';');
        }
        return textes.toString();
    }

    /** The menu loads the stale locations and storage list; the sync screen's buttons load and show their counts. */
    @Test
    public void leMenuEtLaSynchronisation() {
        Activity menu = menuRemisage();
        assertEquals("Marie Tremblay", Banc.texte(menu, R.id.tv_rem_user));
        String jour = Banc.app().getMaintenant().substring(0, 10);

        Banc.cliquer(menu, R.id.btn_rem_sync);
        Activity sync = Banc.suivant(menu);
        assertEquals(Banc.s(R.string.sync_remisage) + " [" + stock + "→" + jour + "]", Banc.texte(sync, R.id.btn_rem_remisage));
        // a new work order in the office: the storage button shows it once the reply is in
        JsonObject nouveau = serveur.donnees.ligne("remisages", "idRemisage", "100103").deepCopy();
        nouveau.addProperty("workOrder", "500199");
        nouveau.addProperty("idRemisage", "100199");
        serveur.donnees.ajouter("remisages", nouveau);
        Banc.cliquer(sync, R.id.btn_rem_remisage);
        Banc.attendre(() -> Banc.texte(sync, R.id.btn_rem_remisage).contains("[" + (stock + 1) + "→"));

        Banc.cliquer(sync, R.id.btn_rem_inventaire);
        Banc.attendre(() -> Banc.texte(sync, R.id.btn_rem_inventaire).equals(Banc.s(R.string.sync_rem2invent) + " [" + aCompter() + "→" + jour + "]"));
        assertEquals("41", conf.getParam("nLotInvtRemisage"));
        // a list with nothing to count: the wait ends
        serveur.donnees.ligne("inventairesRemisage", "idEntrepot", Banc.ENTREPOT).add("remisages", new com.google.gson.JsonArray());
        Banc.cliquer(sync, R.id.btn_rem_inventaire);
        Banc.attendre(() -> serveur.recues("getRemisage2Inventorier").size() == 2
                && Banc.tachesFinies());
        Banc.idle();
        assertFalse(org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());

        Banc.cliquer(sync, R.id.btn_rem_locations);
        Banc.attendre(() -> serveur.recues("getEmplacements").size() == 2);
        Banc.attendre(() -> Banc.texte(sync, R.id.btn_rem_locations).equals(Banc.s(R.string.sync_locations) + " [" + emplacements + "→" + jour + "]"));
    }

    /**
     * A location, then a storage label: an unknown location and another warehouse's label are refused, and the
     * location still holds; the move is sent and leaves the tablet.
     */
    @Test
    public void deplacerUnRemisage() {
        Activity menu = menuRemisage();
        Banc.cliquer(menu, R.id.btn_rem_deplacer);
        Activity dep = Banc.suivant(menu);
        Banc.entrer(dep, R.id.et_dep_rem_location, "Z09Z09");
        assertEquals(Banc.s(R.string.msg_invalide_location), Banc.dialogue());
        Banc.fermerDialogue();
        Banc.entrer(dep, R.id.et_dep_rem_location, "r01a02");
        Banc.entrer(dep, R.id.et_dep_rem_remisage, "100220020101");
        assertEquals(Banc.s(R.string.msg_invalide_storage), Banc.dialogue());
        Banc.fermerDialogue();
        Banc.entrer(dep, R.id.et_dep_rem_remisage, "100110010101");
        Banc.attendre(() -> serveur.recues("updateDeplacementRemisage").size() == 1 && compter("remDeplacements") == 0);
        JsonObject envoi = serveur.recues("updateDeplacementRemisage").get(0).parametres;
        assertEquals("1001|100101|R01A02|2101", String.join("|", envoi.get("idEntrepot").getAsString(),
                envoi.get("idRemisage").getAsString(), envoi.get("idEmplacement").getAsString(), envoi.get("idUsager").getAsString()));
        assertEquals("R01A02", serveur.donnees.ligne("remisages", "idRemisage", "100101")
                .getAsJsonArray("pneus").get(3).getAsJsonObject().get("idEmplacement").getAsString());
    }

    /** A store and a driver, then labels checked on the server and counted; a short count can't be saved; the hand-over is sent. */
    @Test
    public void remettreDesPneusAUnLivreur() throws Exception {
        Activity menu = menuRemisage();
        Banc.cliquer(menu, R.id.btn_rem_livraison);
        Activity liv;
        // first use: the driver list comes from the server after the screen shows
        synchronized (serveur.donnees) {
            liv = Banc.suivant(menu);
        }
        Spinner livreurs = liv.findViewById(R.id.sp_livrem_livreur);
        Banc.attendre(() -> livreurs.getCount() > 1);
        for (int i = 0; i < livreurs.getCount(); i++) if (livreurs.getItemAtPosition(i).toString().startsWith("3101")) livreurs.setSelection(i);
        Banc.idle();
        Banc.entrer(liv, R.id.et_livrem_remisage, "104217");
        assertEquals("104217;Déneigement Ouellet;215/60R16 HANKOOK WINTER I*PIKE;1 / 2;", ligne(liv, R.id.tab_livrem_detail, 0));
        // the tablet locks and wakes: the scan stays, the driver is chosen again
        Banc.reprendre(liv);
        assertEquals("104217;Déneigement Ouellet;215/60R16 HANKOOK WINTER I*PIKE;1 / 2;", ligne(liv, R.id.tab_livrem_detail, 0));
        for (int i = 0; i < livreurs.getCount(); i++) if (livreurs.getItemAtPosition(i).toString().startsWith("3101")) livreurs.setSelection(i);
        Banc.idle();
        Banc.cliquer(liv, R.id.btn_livrem_save);
        assertEquals(Banc.s(R.string.msg_echec_qte), Banc.toast());
        Banc.tabuler(liv, R.id.et_livrem_remisage, "100110421701");
        assertEquals(Banc.s(R.string.msg_echec_qte), Banc.toast());
        assertEquals("104217;Déneigement Ouellet;215/60R16 HANKOOK WINTER I*PIKE;2 / 2;", ligne(liv, R.id.tab_livrem_detail, 0));
        Banc.entrer(liv, R.id.et_livrem_remisage, "104217");
        assertEquals(Banc.s(R.string.msg_qte_d_plus), Banc.toast());
        assertEquals("104217;Déneigement Ouellet;215/60R16 HANKOOK WINTER I*PIKE;2 / 2;", ligne(liv, R.id.tab_livrem_detail, 0));
        Banc.entrer(liv, R.id.et_livrem_remisage, "100198");
        assertEquals(Banc.s(R.string.msg_invalide_storage), Banc.toast());
        assertEquals(1, ((ViewGroup) liv.findViewById(R.id.tab_livrem_detail)).getChildCount());
        // the server out of reach: the hand-over waits, and goes when the screen comes back
        serveur.arreter();
        Banc.cliquer(liv, R.id.btn_livrem_save);
        Banc.attendre(() -> colonne("select status from preLivraison").equals("0"));
        serveur = stubs.ServeurCalbefen.demarrer(java.nio.file.Path.of("stubs", "donnees.json"), serveur.portHttp, serveur.portSocket, 0);
        Banc.reprendre(liv);
        Banc.attendre(() -> serveur.recues("ajouterRemisage2Livraison").size() == 1 && compter("preLivraison") == 0);
        assertEquals("104217|500105|L0500105|1001|3101$00$",
                serveur.recues("ajouterRemisage2Livraison").get(0).param("strWorkOrders"));
        assertEquals(0, ((ViewGroup) liv.findViewById(R.id.tab_livrem_detail)).getChildCount());
    }

    /**
     * The list to count, then a location and labels: a listed one is saved at once, another asks for
     * its work order and client; a row is removed; the sync screen sends the counts in the server's format.
     */
    @Test
    public void compterLesRemisagesParEmplacement() {
        Activity menu = menuRemisage();
        Banc.cliquer(menu, R.id.btn_rem_sync);
        Activity sync = Banc.suivant(menu);
        Banc.cliquer(sync, R.id.btn_rem_inventaire);
        Banc.attendre(() -> compter("remisage2Invent") == aCompter());
        Banc.cliquer(menu, R.id.btn_rem_invent);
        Activity inv = Banc.suivant(menu);
        Banc.entrer(inv, R.id.et_irem_location, "R01A01");
        Banc.entrer(inv, R.id.et_irem_remisage, "100101");
        assertEquals("100101;", ligne(inv, R.id.tab_irem_detail, 0));
        Banc.entrer(inv, R.id.et_irem_remisage, "100103");
        assertEquals(Banc.s(R.string.msg_invalide_storage), Banc.dialogue());
        Banc.fermerDialogue();
        assertEquals(View.VISIBLE, inv.findViewById(R.id.ll_irem_new).getVisibility());
        Banc.entrer(inv, R.id.irem_workorder, "500103");
        Banc.entrer(inv, R.id.irem_idclient, "20017");
        Banc.cliquer(inv, R.id.btn_irem_save);
        assertEquals("100103;", ligne(inv, R.id.tab_irem_detail, 1));
        ((ViewGroup) inv.findViewById(R.id.tab_irem_detail)).getChildAt(0).performClick();
        Banc.cliquer(inv, R.id.btn_irem_del);
        assertEquals("100103", colonne("Select idRemisage From remInventaire"));

        Banc.cliquer(menu, R.id.btn_rem_sync);
        Activity envoi = Banc.suivant(menu);
        assertEquals(Banc.s(R.string.sync_fermer_invent) + " [1]", Banc.texte(envoi, R.id.btn_rem_sync_invent));
        Banc.cliquer(envoi, R.id.btn_rem_sync_invent);
        Banc.attendre(() -> compter("remInventaire") == 0);
        assertFalse(envoi.findViewById(R.id.btn_rem_sync_invent).isEnabled());
        assertTrue(serveur.recues("loadInventaire").get(0).param("strInventaire").startsWith("1001|R01A01|100103|500103|20017|2101|"));
        JsonObject compte = serveur.donnees.ligne("comptesRemisage", "idRemisage", "100103");
        assertEquals("41 1001 R01A01 500103 20017 2101", String.join(" ", compte.get("nLot").getAsString(),
                compte.get("idEntrepot").getAsString(), compte.get("idEmplacement").getAsString(),
                compte.get("workOrder").getAsString(), compte.get("idClient").getAsString(), compte.get("idUsager").getAsString()));
    }

    /** Labels in the hand-over: 12 digits must name the chosen store, other lengths are refused. */
    @Test
    public void lesEtiquettesDeLaRemise() {
        Activity menu = menuRemisage();
        Banc.cliquer(menu, R.id.btn_rem_livraison);
        Activity liv = Banc.suivant(menu);
        Spinner livreurs = liv.findViewById(R.id.sp_livrem_livreur);
        Banc.attendre(() -> livreurs.getCount() > 1);
        livreurs.setSelection(1);
        Banc.idle();
        Banc.entrer(liv, R.id.et_livrem_remisage, "100220020101");
        assertEquals(Banc.s(R.string.msg_invalide_storage), Banc.toast());
        assertTrue(ShadowToast.showedToast(Banc.s(R.string.msg_bad_entrepot)));
        Banc.entrer(liv, R.id.et_livrem_remisage, "1001010");
        assertEquals(0, ((ViewGroup) liv.findViewById(R.id.tab_livrem_detail)).getChildCount());
        assertEquals(0, serveur.recues("validRemisage2Livrer").size());
    }

    /** A 12-digit label in the count carries its warehouse: the item is saved under it, not under the spinner's. */
    @Test
    public void leCompteGardeLEntrepotDeLEtiquette() {
        Activity menu = menuRemisage();
        new Remisage(menu).loadRemisage2Inventorier(fait -> { });
        Banc.attendre(() -> compter("remisage2Invent") == aCompter());
        Banc.cliquer(menu, R.id.btn_rem_invent);
        Activity inv = Banc.suivant(menu);
        Banc.entrer(inv, R.id.et_irem_location, "R01A01");
        Banc.entrer(inv, R.id.et_irem_remisage, "100220020101");
        assertEquals("", Banc.dialogue());
        Banc.entrer(inv, R.id.et_irem_remisage, "100101");
        assertEquals("1002 200201,1001 100101", colonne("Select idEntrepot || ' ' || idRemisage From remInventaire Order By rowid"));
    }

    /** The storage list: each work order's tyres in order with their fields; a full reload drops what left the storage. */
    @Test
    public void laListeDesRemisages() {
        Activity menu = menuRemisage();
        assertEquals("1 R01A01 MICHELIN X-ICE SNOW 225/65R17 9/32,2 R01A01 MICHELIN X-ICE SNOW 225/65R17 9/32,"
                + "3 R01A01 MICHELIN X-ICE SNOW 225/65R17 8/32,4 R01A01 MICHELIN X-ICE SNOW 225/65R17 8/32",
                colonne("Select ind || ' ' || idEmplacement || ' ' || descPrd || ' ' || grandeur || ' ' || epaisseur"
                        + " From remisageDetail Where workOrder='500101' Order By ind"));
        assertEquals("1001 100101 20017 Garage Lafleur 4.0", colonne("Select idEntrepot || ' ' || idRemisage || ' ' || idClient"
                + " || ' ' || nomClient || ' ' || qteSystem From remisage Where workOrder='500101'"));
        serveur.donnees.ligne("remisages", "idRemisage", "100102").addProperty("dateSortie", Banc.app().getMaintenant());
        new Remisage(menu).loadRemisage(Banc.ENTREPOT, 1);
        Banc.attendre(() -> compter("remisage") == stock - 1);
        assertEquals("", colonne("Select ind From remisageDetail Where workOrder='500102'"));
    }

    /** The day-change logout leaves the menu without the previous user. */
    @Test
    public void laSessionDHierEstFermee() {
        Banc.ouvrirSession(conf, 3, "2101", "Marie Tremblay");
        conf.setParam("dateLogin", "2001-01-01 08:00:00");
        Activity menu = Banc.ouvrir(MainRemisageActivity.class);
        assertEquals("", Banc.texte(menu, R.id.tv_rem_user));
        assertEquals(Banc.s(R.string.action_login), Banc.texte(menu, R.id.btn_rem_login));
        assertFalse(menu.findViewById(R.id.btn_rem_livraison).isEnabled());
    }
}
