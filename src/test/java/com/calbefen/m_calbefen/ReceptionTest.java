/*
 * Drives the inventory screens reached from MainActivity: receiving an order, linking and
 * collecting barcodes, and pre-ordering supplies. Each test checks what the screens show, which
 * rows the tablet's database keeps and what ServeurCalbefen's data holds afterwards. The helpers
 * build on each other: menuInventaire opens a session and waits for the menu's seven locations,
 * menuCharge adds the download of manufacturers, products and barcodes that the lookup tests need,
 * and receptionA starts order 40512 at a chosen location. The inherited serveur and conf are
 * shared, and compter reads the local database so a test can wait until uploads have cleared the
 * pending rows.
 */
package com.calbefen.m_calbefen;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ServeurCalbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Order reception, barcodes collection and linking, supplies pre-order, from MainActivity → Inventaire, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ReceptionTest extends AvecServeur {


    /** MainActivity → Inventaire, logged in as the inventory user (the menu loads the locations). */
    private Activity menuInventaire() {
        // User 2101 opened here is the idUsager that recevoirUneCommande and
        // preCommanderDesFournitures later find on the server rows.
        Banc.ouvrirSession(conf, 2, "2101", "Marie Tremblay");
        Activity main = Banc.ouvrir(MainActivity.class);
        Banc.cliquer(main, R.id.btn_inventaire);
        Activity menu = Banc.suivant(main);
        // The menu loads its locations in the background, so the helper returns only after all
        // seven are stored; the next step would otherwise race that load.
        Banc.attendre(() -> new Emplacements(menu).compterEmplacements() == 7);
        return menu;
    }

    /** The menu, once the sync screen has downloaded the manufacturers, products and barcodes. */
    private Activity menuCharge() {
        Activity menu = menuInventaire();
        Banc.cliquer(menu, R.id.btn_inv_sync);
        Activity sync = Banc.suivant(menu);
        // Each button's label gains a "→" once its download is done, so clicking and waiting in
        // turn runs the three downloads one after another; the later lookups by barcode,
        // manufacturer and product read what they store.
        for (int bouton : new int[]{R.id.btn_inv_manufact, R.id.btn_inv_produits, R.id.btn_sync_barcodes}) {
            Banc.cliquer(sync, bouton);
            Banc.attendre(() -> Banc.texte(sync, bouton).contains("→"));
        }
        // The menu is returned rather than the sync screen, because the tests start their next
        // screen from the menu.
        Banc.cliquer(sync, R.id.btn_inv_sync_fin);
        return menu;
    }



    private static boolean visible(Activity ecran, int id) {
        // Only VISIBLE counts, so both INVISIBLE and GONE read as hidden; this is how the tests
        // tell which reception window is active.
        return ecran.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static int compter(String sql, String... args) {
        // The count is the first column of the first row, and a query with no row gives 0.
        Cursor c = new BdCalbefen(Banc.app()).query(sql, args);
        int n = c.moveToFirst() ? c.getInt(0) : 0;
        // The cursor is closed before returning, so repeated polls inside Banc.attendre leave no
        // cursor open.
        c.close();
        return n;
    }

    /** The reception screen with an order found and started, and a location entered (the server is asked to lock it). */
    private Activity receptionA(Activity menu, String emplacement) {
        Banc.cliquer(menu, R.id.btn_inv_reception);
        Activity rec = Banc.suivant(menu);
        // 40512 is the order whose details recevoirUneCommande checks; Find has to come before
        // Reception so the order is loaded.
        Banc.saisir(rec, R.id.et_irecep_commande, "40512");
        Banc.cliquer(rec, R.id.btn_irecep_find);
        Banc.cliquer(rec, R.id.btn_irecep_reception);
        // Only the location is entered here. The helper does not wait for the lock reply, so each
        // caller waits on the outcome it expects.
        Banc.entrer(rec, R.id.et_irecep_location, emplacement);
        return rec;
    }

    /**
     * An order is found (an unknown one and another warehouse's are refused), its products are received at a
     * locked location (typed in lower case), which is released for the next one, and sent.
     */
    @Test
    public void recevoirUneCommande() {
        Activity menu = menuCharge();
        Banc.cliquer(menu, R.id.btn_inv_reception);
        Activity rec = Banc.suivant(menu);
        // 99999 is no order at all, and 40520 belongs to another warehouse; each case shows its
        // own refusal message.
        Banc.saisir(rec, R.id.et_irecep_commande, "99999");
        Banc.cliquer(rec, R.id.btn_irecep_find);
        assertEquals(Banc.s(R.string.msg_bad_order), Banc.toast());
        Banc.saisir(rec, R.id.et_irecep_commande, "40520");
        Banc.cliquer(rec, R.id.btn_irecep_find);
        assertEquals(Banc.s(R.string.msg_bad_order_store), Banc.toast());

        Banc.saisir(rec, R.id.et_irecep_commande, "40512");
        Banc.cliquer(rec, R.id.btn_irecep_find);
        assertEquals("Distribution Pneus Laurentides", Banc.texte(rec, R.id.tv_irecep_provider));
        assertEquals("Marie Tremblay", Banc.texte(rec, R.id.tv_irecp_buyer));
        assertEquals("2025-03-12", Banc.texte(rec, R.id.tv_irecep_date_achat));
        // The total quantity shows as double text, 16.0 for this order, and the items table has
        // one row per order line, three here.
        assertEquals("16.0", Banc.texte(rec, R.id.tv_irecep_total_qte));
        assertEquals(3, ((TableLayout) rec.findViewById(R.id.tab_irecep_items)).getChildCount());

        Banc.cliquer(rec, R.id.btn_irecep_reception);
        assertTrue(visible(rec, R.id.ll_irecep_wind2));
        // The location is typed in lower case. The server's lock row is found under upper-case
        // A01B02, while the field keeps the typed text, as asserted below.
        Banc.entrer(rec, R.id.et_irecep_location, "a01b02");
        // the lock, and its reply handed back to the screen
        Banc.attendre(() -> serveur.donnees.ligne("verrous", "idEmplacement", "A01B02") != null
                && Banc.tachesFinies());
        // Runs the main looper so the UI work of the lock reply is done before the field is read.
        Banc.idle();
        assertEquals("a01b02", Banc.texte(rec, R.id.et_irecep_location));
        Banc.entrer(rec, R.id.et_irecep_produit, "086699012345");
        Banc.entrer(rec, R.id.et_irecep_produit, "086699012352");
        // This barcode's product is not in the order, so it is refused with a message.
        Banc.entrer(rec, R.id.et_irecep_produit, "092971513428");
        assertEquals(Banc.s(R.string.msg_prd_out_commande), Banc.toast());
        TableLayout recus = rec.findViewById(R.id.tab_irecep_recu);
        // Both earlier scans count toward product 48213, so row 0 shows 8.0 expected and 2.0
        // received. Row 1 has 0.0 in its second column, and its first cell is drawn in red.
        assertEquals(2, recus.getChildCount());
        assertEquals("48213 - MICHELIN X-ICE SNOW 225/65R17 102T", Banc.cellule(recus, 0, 0));
        assertEquals("8.0", Banc.cellule(recus, 0, 1));
        assertEquals("2.0", Banc.cellule(recus, 0, 2));
        assertEquals("0.0", Banc.cellule(recus, 1, 1));
        assertEquals(android.graphics.Color.RED, ((TextView) ((TableRow) recus.getChildAt(1)).getChildAt(0)).getCurrentTextColor());
        // New location releases the lock, so the wait ends when the server's verrous row for
        // A01B02 is gone.
        Banc.cliquer(rec, R.id.btn_irecep_newlocation);
        Banc.attendre(() -> serveur.donnees.ligne("verrous", "idEmplacement", "A01B02") == null);

        // back to the menu and in again: the received lines are sent, and leave the tablet once confirmed
        Banc.cliquer(rec, R.id.btn_irecep_exit);
        Banc.cliquer(menu, R.id.btn_inv_reception);
        Banc.suivant(menu);
        // The wait ends once the local receptionPrd table is empty; the server row is asserted
        // only after that, so its fields have been written.
        Banc.attendre(() -> compter("Select count(*) From receptionPrd") == 0);
        JsonObject recu = serveur.donnees.ligne("receptions", "idProduit", "48213");
        assertEquals("40512", ServeurCalbefen.texte(recu, "idReception"));
        assertEquals("A01B02", ServeurCalbefen.texte(recu, "idEmplacement"));
        // The server returns quantities as text, compared here as doubles with zero tolerance: 2
        // received against 8 expected.
        assertEquals(2, Double.parseDouble(ServeurCalbefen.texte(recu, "qteRecu")), 0);
        assertEquals(8, Double.parseDouble(ServeurCalbefen.texte(recu, "qtePrev")), 0);
        assertEquals("2101", ServeurCalbefen.texte(recu, "idUsager"));
    }

    /**
     * An unknown barcode during reception opens the link window; linked to a product chosen by its manufacturer,
     * it is sent; another product's barcode is blacklisted.
     */
    @Test
    public void lierUnCodeInconnuPendantLaReception() {
        // A01B01 is free in this test, unlike in
        // unEmplacementVerrouilleParUneAutreTabletteEstRefuse, where the same location is locked
        // beforehand.
        Activity rec = receptionA(menuCharge(), "A01B01");
        Banc.entrer(rec, R.id.et_irecep_produit, "062100987654");
        assertEquals(Banc.s(R.string.msg_barcode_inexistant), Banc.toast());
        assertTrue(visible(rec, R.id.ll_irecep_wind3));

        // The manufacturer is picked first, so the product suggestions come from its products.
        // Choosing 48377 fills the id field and replaces the product text with its description.
        Banc.suggestion(rec, R.id.ac_irecep_manufact, "MICHELIN");
        Banc.suggestion(rec, R.id.mac_irecep_produit, "48377");
        assertEquals("48377", Banc.texte(rec, R.id.et_irecep_idPrd));
        assertEquals("MICHELIN DEFENDER LTX M/S 265/70R17 115T", Banc.texte(rec, R.id.mac_irecep_produit));
        TableLayout codes = rec.findViewById(R.id.tab_irecep_barcodes);
        // The chosen product's existing barcode is listed first; once the unknown code is added,
        // the table holds two rows.
        assertEquals("086699045671", Banc.cellule(codes, 0, 0));
        Banc.entrer(rec, R.id.et_irecep_barcode, "062100987654");
        assertEquals(Banc.s(R.string.msg_barcode_ajoute), Banc.toast());
        assertEquals(2, codes.getChildCount());
        // This barcode was linked to product 48213 during the earlier sync, so it is refused as a
        // duplicate. It is written to barcodesBlack and not to barcodesPrd.
        Banc.entrer(rec, R.id.et_irecep_barcode, "086699012345");
        assertEquals(Banc.s(R.string.msg_barcode_duplicate), Banc.toast());
        assertEquals(1, compter("Select count(*) From barcodesBlack Where barcode=?", "086699012345"));
        assertEquals(0, compter("Select count(*) From barcodesPrd Where barcode=?", "086699012345"));

        Banc.cliquer(rec, R.id.btn_irecep_bcexit);
        assertTrue(visible(rec, R.id.ll_irecep_wind2));
        // Leaving the window is followed by the upload. The wait ends when no barcodesPrd row is
        // left with etat 0, and the server then holds the new link.
        Banc.attendre(() -> compter("Select count(*) From barcodesPrd Where etat=0") == 0);
        assertEquals("48377", ServeurCalbefen.texte(serveur.donnees.ligne("barcodes", "barcode", "062100987654"), "idProduit"));
        assertNotNull(serveur.donnees.ligne("barcodesNoirs", "barcode", "086699012345"));
        assertNull(serveur.donnees.ligne("barcodes", "barcode", "086699012345"));
        // The blacklist entry is sent as well, so no barcodesBlack row is left with etat 0.
        assertEquals(0, compter("Select count(*) From barcodesBlack Where etat=0"));
    }

    /** A known barcode shows its product; an unknown one switches to collecting, where a product is chosen and barcodes added and sent. */
    @Test
    public void verifierEtCollecterDesCodes() {
        Activity menu = menuCharge();
        Banc.cliquer(menu, R.id.btn_inv_collect);
        Activity bc = Banc.suivant(menu);
        // A barcode downloaded by menuCharge resolves on the tablet to product 51207, its
        // description and its manufacturer, and the screen stays in verify mode.
        Banc.entrer(bc, R.id.et_bc_barcode, "092971512070");
        assertEquals("51207", Banc.texte(bc, R.id.tv_bc_idProduit));
        assertEquals("BRIDGESTONE BLIZZAK WS90 205/55R16 91H", Banc.texte(bc, R.id.tv_bc_desc_produit));
        assertEquals("Bridgestone", Banc.texte(bc, R.id.tv_bc_manufact));

        Banc.entrer(bc, R.id.et_bc_barcode, "062100555555");
        assertEquals(Banc.s(R.string.msg_barcode_inexistant), Banc.toast());
        // The title changing to the collect text shows that the screen moved from verifying to
        // collecting.
        assertEquals(Banc.s(R.string.inv_collect_barcode), Banc.texte(bc, R.id.bc_tv_titre));
        assertTrue(visible(bc, R.id.bc_win_collect));
        // a manufacturer with no product, then one with products
        Banc.suggestion(bc, R.id.ac_bc_manufact, "CONTINENTAL");
        // CONTINENTAL has no products, so the product field's adapter is empty; choosing PIRELLI
        // next fills it again.
        assertEquals(0, ((AutoCompleteTextView) bc.findViewById(R.id.mac_bc_produit)).getAdapter().getCount());
        Banc.suggestion(bc, R.id.ac_bc_manufact, "PIRELLI");
        Banc.suggestion(bc, R.id.mac_bc_produit, "60418");
        assertEquals("60418", Banc.texte(bc, R.id.et_bc_idPrd));
        TableLayout codes = bc.findViewById(R.id.tab_barcodes);
        assertEquals("080386604182", Banc.cellule(codes, 0, 0));
        Banc.entrer(bc, R.id.et_bc_new_barcode, "062100555555");
        assertEquals(Banc.s(R.string.msg_barcode_ajoute), Banc.toast());
        assertEquals(2, codes.getChildCount());
        // Unlike the reception window, this screen sends on an explicit button, and the wait is
        // for the server's barcode row to appear.
        Banc.cliquer(bc, R.id.btn_bc_send);
        Banc.attendre(() -> serveur.donnees.ligne("barcodes", "barcode", "062100555555") != null);
        assertEquals("60418", ServeurCalbefen.texte(serveur.donnees.ligne("barcodes", "barcode", "062100555555"), "idProduit"));

        // by its id
        Banc.cliquer(bc, R.id.btn_bc_exit);
        // After Exit, another unknown code opens collecting again. This time the product is chosen
        // by typing its id, 51342, which fills the description and that product's barcode table.
        Banc.entrer(bc, R.id.et_bc_barcode, "062100666666");
        Banc.entrer(bc, R.id.et_bc_idPrd, "51342");
        assertEquals("BRIDGESTONE ALENZA A/S 02 235/60R18 103H", Banc.texte(bc, R.id.mac_bc_produit));
        assertEquals("092971513428", Banc.cellule(codes, 0, 0));
    }

    /**
     * A sector, an item (multiple, minimum, maximum), a quantity out of range refused, one within range listed, a
     * line corrected; sync sends the list and clears it.
     */
    @Test
    public void preCommanderDesFournitures() {
        // Pre-ordering needs no product download, so the plain inventory menu is enough.
        Activity menu = menuInventaire();
        Banc.cliquer(menu, R.id.btn_pre_ordre_supplies);
        Activity pos = Banc.suivant(menu);
        Spinner secteurs = pos.findViewById(R.id.comm_supp_location);
        // the first visit downloads the supplies, and their sectors then show
        Banc.attendre(() -> secteurs.getCount() == 3);
        secteurs.setSelection(2);
        Banc.idle();
        assertEquals("MEC", secteurs.getSelectedItem());
        // an item typed but not looked up can't be added
        Banc.saisir(pos, R.id.comm_supp_item, "VAL-TR413");
        Banc.saisir(pos, R.id.comm_supp_qte, "3");
        assertFalse(pos.findViewById(R.id.btn_comm_supp_add).isEnabled());
        // Done on the item looks it up and fills multiple 50, minimum 100 and maximum 500.
        Banc.entrer(pos, R.id.comm_supp_item, "VAL-TR413");
        assertEquals(50, Double.parseDouble(Banc.texte(pos, R.id.comm_supp_mult)), 0);
        assertEquals(100, Double.parseDouble(Banc.texte(pos, R.id.comm_supp_min)), 0);
        assertEquals(500, Double.parseDouble(Banc.texte(pos, R.id.comm_supp_max)), 0);

        // The quantity counts multiples. 1 × 50 = 50 is under the minimum of 100, 11 × 50 = 550 is
        // over the maximum of 500, and 4 × 50 = 200 fits and is listed as 200.0.
        Banc.saisir(pos, R.id.comm_supp_qte, "1");
        Banc.cliquer(pos, R.id.btn_comm_supp_add);
        assertEquals(Banc.s(R.string.msg_qte_plus_ptti), Banc.toast());
        Banc.saisir(pos, R.id.comm_supp_qte, "11");
        Banc.cliquer(pos, R.id.btn_comm_supp_add);
        assertEquals(Banc.s(R.string.msg_qte_plus_grand), Banc.toast());
        Banc.saisir(pos, R.id.comm_supp_qte, "4");
        Banc.cliquer(pos, R.id.btn_comm_supp_add);
        TableLayout liste = pos.findViewById(R.id.comm_supp_tab_items);
        assertEquals(1, liste.getChildCount());
        assertEquals("MEC", Banc.cellule(liste, 0, 0));
        assertEquals("VAL-TR413", Banc.cellule(liste, 0, 1));
        assertEquals("200.0", Banc.cellule(liste, 0, 2));

        // another sector's item, then the first line corrected: the sector that the list shows holds for the next
        // item; Done with no quantity does nothing
        secteurs.setSelection(1);
        Banc.idle();
        Banc.entrer(pos, R.id.comm_supp_item, "SAC-PNEU");
        Banc.entrer(pos, R.id.comm_supp_qte, "2");
        secteurs.setSelection(2);
        Banc.idle();
        // Entering VAL-TR413 again with 3 corrects its existing line instead of adding one, and
        // the server later receives 3 × 50 = 150.
        Banc.entrer(pos, R.id.comm_supp_item, "VAL-TR413");
        Banc.entrer(pos, R.id.comm_supp_qte, "3");
        // PLB-ADH5 is in MEC. Done on an empty quantity adds nothing, and 2 then lists 20.0.
        Banc.entrer(pos, R.id.comm_supp_item, "PLB-ADH5");
        Banc.entrer(pos, R.id.comm_supp_qte, "");
        Banc.entrer(pos, R.id.comm_supp_qte, "2");
        // Three rows: VAL-TR413 corrected, SAC-PNEU under ENT and PLB-ADH5 under MEC.
        assertEquals(3, liste.getChildCount());
        assertEquals("ENT SAC-PNEU", Banc.cellule(liste, 1, 0) + " " + Banc.cellule(liste, 1, 1));
        assertEquals("MEC PLB-ADH5 20.0", Banc.cellule(liste, 2, 0) + " " + Banc.cellule(liste, 2, 1) + " " + Banc.cellule(liste, 2, 2));

        // Sync sends the orderSupplies rows. The wait is for the local table to empty, and idle
        // lets the screen clear its list after the reply.
        Banc.cliquer(pos, R.id.btn_comm_supp_synchro);
        Banc.attendre(() -> compter("Select count(*) From orderSupplies") == 0);
        Banc.idle();
        assertEquals(0, liste.getChildCount());
        JsonObject ligne = serveur.donnees.ligne("preCommandesSupplies", "idSupplies", "VAL-TR413");
        assertEquals("MEC", ServeurCalbefen.texte(ligne, "secteur"));
        // 150 comes from the corrected line, 3 × 50, not from the first 200.
        assertEquals(150, Double.parseDouble(ServeurCalbefen.texte(ligne, "qteRequise")), 0);
        assertEquals("2101", ServeurCalbefen.texte(ligne, "idUsager"));
    }

    /** A location that another tablet holds is refused; the screen asks for another. */
    @Test
    public void unEmplacementVerrouilleParUneAutreTabletteEstRefuse() {
        // The lock on A01B01 in warehouse 1001 is put in the server data before the screen opens,
        // held under another tablet's id, so the request made by receptionA finds the location
        // taken.
        JsonObject verrou = new JsonObject();
        verrou.addProperty("idEntrepot", "1001");
        verrou.addProperty("idEmplacement", "A01B01");
        verrou.addProperty("bloquePar", "FEDCBA9876543210");
        serveur.donnees.ajouter("verrous", verrou);
        Activity rec = receptionA(menuCharge(), "A01B01");
        Banc.attendre(() -> Banc.s(R.string.msg_locked_location).equals(Banc.toast()));
        // The refused location is cleared and New location stays disabled, since no location is
        // held.
        assertEquals("", Banc.texte(rec, R.id.et_irecep_location));
        assertFalse(rec.findViewById(R.id.btn_irecep_newlocation).isEnabled());
    }
}
