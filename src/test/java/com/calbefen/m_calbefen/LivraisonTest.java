/*
 * Drives the delivery screens end to end under Robolectric against the ServeurCalbefen server held
 * in the inherited serveur field. Most tests reach MainLivraison through menuLivraison, which
 * opens a session for today, sets truck 12 in conf and syncs the route. The tests then click
 * through the screens with the Banc helpers. They check the views, the requests the server
 * recorded (serveur.recues) and its data (serveur.donnees), and the tablet's database through
 * Documents and BdCalbefen. State carries across steps in conf, that local database and serveur,
 * which some tests stop and restart on the same ports so the app keeps reaching it.
 */
package com.calbefen.m_calbefen;

import android.app.Activity;
import android.content.ContentValues;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.location.Location;
import android.location.LocationManager;
import android.util.Size;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Path;
import java.util.List;

import stubs.ServeurCalbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The delivery module against the replacement server: from MainActivity's Livraison button, the driver's route
 * sheet, itinerary, signed delivery, deposit with a photo, new documents, truck inspection and storage pick-up.
 */
@RunWith(RobolectricTestRunner.class)
public class LivraisonTest extends AvecServeur {

    /**
     * The truck label that menuLivraison stores as "camion"; the inspection screen shows it as the
     * truck being inspected.
     */
    private static final String CAMION = "FXK1234 Ford Transit 2019";


    /** The driver logs in with a truck; Sync downloads his route sheet and enables the route and delivery. */
    @Test
    public void leLivreurSeConnecteAvecSonCamionEtChargeSaFeuilleDeRoute() {
        // Unlike the other tests, no session is opened first, so the driver and truck come only
        // from the login screen.
        Activity menu = Banc.ouvrir(MainActivity.class);
        // the warehouse list that the preferences screen loaded when the user chose his warehouse
        Banc.chargerEntrepots();
        Banc.cliquer(menu, R.id.btn_livraison);
        Activity livraison = Banc.suivant(menu);
        Banc.cliquer(livraison, R.id.btn_liv_login);
        Activity login = Banc.suivant(livraison);
        Spinner camions = login.findViewById(R.id.sp_loginn_camion);
        Spinner usagers = login.findViewById(R.id.sp_user_login);
        // Both lists fill asynchronously, so the test waits for three entries in each. Selecting
        // earlier would index an empty adapter.
        Banc.attendre(() -> camions.getCount() == 3 && usagers.getCount() == 3);
        // Index 2 is the truck whose id the later assertion expects as "14", with the label
        // GHT5678 Isuzu NPR 2021.
        camions.setSelection(2);
        usagers.setSelection(1);
        // Lets the spinners' selection callbacks run before the password is typed and the login is
        // sent.
        Banc.idle();
        Banc.saisir(login, R.id.passw_user, "liv3101");
        Banc.cliquer(login, R.id.btn_user_login);
        // The login screen finishes itself on success; waiting for that ensures idCamion is
        // written before it is read.
        Banc.attendre(login::isFinishing);
        assertEquals("14", conf.getParam("idCamion"));

        livraison = Banc.ouvrir(MainLivraison.class);
        assertTrue(Banc.texte(livraison, R.id.btn_liv_truck).endsWith("GHT5678 Isuzu NPR 2021"));
        // Delivery stays disabled until a route has been downloaded.
        assertFalse(livraison.findViewById(R.id.btn_liv_livrer).isEnabled());
        synchroniser(livraison);
        assertTrue(livraison.findViewById(R.id.btn_liv_livrer).isEnabled());
        assertTrue(livraison.findViewById(R.id.btn_liv_itin).isEnabled());
        // The route request carries the truck chosen at login rather than a preset one.
        assertEquals("14", serveur.recues("getRoutesLivreur").get(0).param("idCamion"));
        // Four documents on this route for three clients; the Garage Lafleur client holds two of
        // them (7004601 and 7004610).
        assertEquals(4, new Documents(livraison).getCountDocus2Delivered());
    }

    /** One row per client in route order; a row opens that client's documents and products. */
    @Test
    public void lItineraireMontreLesClientsDansLOrdreEtLeursDocuments() {
        Activity livraison = menuLivraison("3101", "Luc Bouchard");
        Banc.cliquer(livraison, R.id.btn_liv_itin);
        Activity itineraire = Banc.suivant(livraison);
        ViewGroup clients = itineraire.findViewById(R.id.tab_itineraire);
        // Rows are per client, not per document, so the four documents give three rows.
        assertEquals(3, clients.getChildCount());
        assertTrue(textes(clients.getChildAt(0)).startsWith("Garage Lafleur 4820 rue Wellington"));
        assertTrue(textes(clients.getChildAt(1)).startsWith("Sophie Gauthier"));
        assertTrue(textes(clients.getChildAt(2)).startsWith("Pneus Beaulieu & Fils"));
        clients.getChildAt(0).performClick();
        Banc.idle();
        // The row's click shows a popup window, not an activity, so it is read back from the
        // application shadow.
        View popup = shadowOf(Banc.app()).getLatestPopupWindow().getContentView();
        assertEquals("Garage Lafleur", textes(popup.findViewById(R.id.iti_client)));
        // The two documents of Garage Lafleur are listed one after the other: two product lines
        // for 7004601, then one for 7004610, each with number, product and quantity.
        assertEquals("7004601 MICHELIN X-ICE SNOW 225/65R17 4 7004601 BRIDGESTONE BLIZZAK WS90 205/55R16 1 "
                + "7004610 PIRELLI SCORPION VERDE 255/55R18 2", textes(popup.findViewById(R.id.iti_detailDocu)));
    }

    /**
     * The receiver accepts with an observation (an empty reason, of a rejection too, is refused) and signs (saving unsigned is
     * refused); the documents get status 1, the push reaches the server and they leave the tablet and the route.
     */
    @Test
    public void leClientSigneLaLivraisonQuiPartAuServeur() {
        Activity livraison = menuLivraison("3101", "Luc Bouchard");
        // Index 1 is Sophie Gauthier, client 20021, the second client of the route order.
        Activity ecran = livrer(livraison, 1);
        assertEquals("412.5$", Banc.texte(ecran, R.id.montant));
        // A cash-on-delivery amount brings up the collect-money dialog as soon as the client is
        // chosen.
        assertEquals(Banc.s(R.string.msg_collectmoney), Banc.dialogue());
        recepteur(ecran, "Sophie Gauthier");
        // Rejecting without a reason is refused when signing is asked.
        Banc.cliquer(ecran, R.id.cb_rejeter);
        Banc.cliquer(ecran, R.id.btn_liv_signer);
        assertEquals(Banc.s(R.string.msg_raison_vide), Banc.dialogue());
        Banc.fermerDialogue();
        // Unticks the rejection and ticks accept-with-observation, which needs a reason just the
        // same.
        Banc.cliquer(ecran, R.id.cb_rejeter);
        Banc.cliquer(ecran, R.id.cb_acept_obs);
        Banc.cliquer(ecran, R.id.btn_liv_signer);
        assertEquals(Banc.s(R.string.msg_raison_vide), Banc.dialogue());
        Banc.saisir(ecran, R.id.et_motifs, "Jante arrière éraflée");
        // With a reason typed, signing goes on to the signature pad.
        Banc.cliquer(ecran, R.id.btn_liv_signer);
        // Saving before any stroke on the pad is refused, and Save stays usable for a later try.
        Banc.cliquer(ecran, R.id.btn_save_liv);
        assertEquals(Banc.s(R.string.msg_sanssignature), Banc.dialogue());
        assertTrue("Save waits for the signature", ecran.findViewById(R.id.btn_save_liv).isEnabled());
        Banc.cliquer(ecran, R.id.btn_back_liv);
        Banc.cliquer(ecran, R.id.btn_liv_signer);
        // Only after a stroke can the save go through.
        dessiner(ecran.findViewById(R.id.signature_document));
        Location ici = new Location(LocationManager.GPS_PROVIDER);
        ici.setLatitude(45.5535);
        ici.setLongitude(-73.5871);
        // The GPS last known location is set before saving because the save reads it; the push
        // sends its latitude as "45.5535".
        shadowOf(Banc.app().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, ici);
        Banc.cliquer(ecran, R.id.btn_save_liv);
        // The screen closes at once; the push runs in the background, hence the wait on the
        // document count going from 4 to 3.
        assertTrue(ecran.isFinishing());
        Banc.attendre(() -> new Documents(ecran).getCountDocus() == 3);
        ServeurCalbefen.Requete envoi = serveur.recues("putDocuSigne").get(0);
        assertEquals("Sophie Gauthier", envoi.param("signataire"));
        // Pipe-separated fields: a leading number, the document 7004588, its type FA, a code, then
        // the typed reason.
        assertTrue(envoi.param("dDocuments").matches("\\d+\\|7004588\\|FA\\|2\\|Jante arrière éraflée"));
        assertFalse(envoi.param("signature").isEmpty());
        assertEquals("45.5535", envoi.param("lat"));
        // A new sync removes the signed document from the downloaded route, leaving 3 to deliver.
        synchroniser(livraison);
        assertEquals(3, new Documents(livraison).getCountDocus2Delivered());
        assertEquals(0, new BdCalbefen(livraison).query("select * from feuilleRoute where NoDocument='7004588'", null).getCount());
    }

    /** The client is absent: the driver deposits and takes a photo with the tablet's back camera. */
    @Test
    public void leClientAbsentLeLivreurDeposeAvecUnePhoto() {
        CameraCharacteristics dos = ShadowCameraCharacteristics.newCameraCharacteristics();
        // The delivery screen's photo needs a back-facing camera; Robolectric's camera manager has
        // none until one is added here.
        shadowOf(dos).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // Gives the camera a JPEG output size and a second size, so the screen can choose a
        // picture and preview size.
        shadowOf(dos).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21 /* JPEG (BLOB) */, new Size(1920, 1080)).addOutputSize(new Size(1280, 720)).build());
        shadowOf(Banc.app().getSystemService(CameraManager.class)).addCamera("0", dos);
        // and its shutter sound
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + Banc.app().getPackageName() + "/" + R.raw.photo),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        // Driver 3102's route holds a single client, taken at index 0.
        Activity livraison = menuLivraison("3102", "Sam Wilson");
        Activity ecran = livrer(livraison, 0);
        // Deposit replaces the signature with the photo preview.
        Banc.cliquer(ecran, R.id.btn_liv_deposer);
        // the preview's surface, as the shown view gets it
        TextureView vue = ecran.findViewById(R.id.tv_liv_photo);
        // Setting a texture and calling the view's listener by hand does what the view does when
        // it is shown, which starts the screen's camera preview.
        SurfaceTexture surface = new SurfaceTexture(0);
        vue.setSurfaceTexture(surface);
        vue.getSurfaceTextureListener().onSurfaceTextureAvailable(surface, vue.getWidth(), vue.getHeight());
        // Lets the camera open and preview callbacks run before the shutter is pressed.
        Banc.idle();
        Banc.cliquer(ecran, R.id.btn_click_photo);
        Banc.cliquer(ecran, R.id.btn_save_liv);
        // Waits for the single document to be sent and removed, leaving 0.
        Banc.attendre(() -> new Documents(ecran).getCountDocus() == 0);
        ServeurCalbefen.Requete envoi = serveur.recues("putDocuSigne").get(0);
        // With no receiver, the signer is the absent text, and the reason field carries the
        // not-present text.
        assertEquals(Banc.s(R.string.txt_absent), envoi.param("signataire"));
        assertTrue(envoi.param("dDocuments").endsWith("|7004602|FA|3|" + Banc.s(R.string.txt_client_pas_present)));
        // For a deposit the photo travels in the signature field.
        assertTrue(envoi.param("signature").startsWith("/9j/"));
        // his only document delivered, his route is empty
        Banc.cliquer(livraison, R.id.btn_liv_sync);
        Banc.attendre(() -> Banc.toast().equals(Banc.s(R.string.sync_downdload) + Banc.s(R.string.msg_sanslivraison)));
    }

    /** The documents scanned since the route was made for the chosen client join the route and show. */
    @Test
    public void lesNouveauxDocumentsDuClientSAjoutentALaRoute() {
        Activity livraison = menuLivraison("3101", "Luc Bouchard");
        Activity ecran = livrer(livraison, 1);
        // The newer document is absent before the reload.
        assertFalse(textes(ecran.findViewById(R.id.detailDocu)).contains("7004625"));
        Banc.cliquer(ecran, R.id.btn_liv_recharger);
        // Reload queries the server first and only then starts the next screen, so the test waits
        // until an activity start is pending.
        Banc.attendre(() -> shadowOf(ecran).peekNextStartedActivity() != null);
        // The query carries the chosen client's number, 20021.
        assertEquals("20021", serveur.recues("chercherNouveauxDocuments").get(0).param("idClient"));
        Activity recharge = Banc.suivant(ecran);
        ((Spinner) recharge.findViewById(R.id.sp_sel_clt)).setSelection(1);
        Banc.idle();
        assertTrue(textes(recharge.findViewById(R.id.detailDocu)).contains("7004625 - Facture"));
        // The route's 4 documents plus the one new document make 5.
        assertEquals(5, new Documents(recharge).getCountDocus2Delivered());
    }

    /**
     * The form filled and signed is saved for the day and the truck; the menu's Inspect button is then
     * disabled; the next push sends it; after a new login the same day it opens locked.
     */
    @Test
    public void lInspectionDuCamionEstGardeeEnvoyeeEtVerrouillee() {
        Activity livraison = menuLivraison("3101", "Luc Bouchard");
        Banc.cliquer(livraison, R.id.btn_liv_truck);
        Activity inspection = Banc.suivant(livraison);
        assertEquals(CAMION, Banc.texte(inspection, R.id.tv_insp_truc));
        // a pause empties the form: a box ticked Bad does not come back as OK
        Banc.cliquer(inspection, R.id.cb_bad_aut_essuie);
        Banc.reprendre(inspection);
        // After the pause, the box ticked Bad does not reappear as OK.
        assertFalse(((android.widget.CheckBox) inspection.findViewById(R.id.cb_ok_aut_essuie)).isChecked());
        Banc.saisir(inspection, R.id.et_inps_plaque, "FXK1234");
        Banc.saisir(inspection, R.id.et_inps_km, "84210");
        // The four tyre fields get the same tread depth.
        for (int id : new int[]{R.id.et_km_tire_fl, R.id.et_km_tire_fr, R.id.et_km_tire_rl, R.id.et_km_tire_rr}) {
            Banc.saisir(inspection, id, "8/32");
        }
        Banc.saisir(inspection, R.id.et_km_prox_insp, "90000");
        // Wipers ticked Bad again, since the pause emptied the form; the sent items later show
        // "essuie" as "0".
        for (int id : new int[]{R.id.cb_ok_huil_moteur, R.id.cb_ok_huil_transm, R.id.cb_ok_huil_freins, R.id.cb_ok_liq_cooling,
                R.id.cb_ok_liq_lave, R.id.cb_ok_liq_essence, R.id.cb_ok_aut_courroie, R.id.cb_bad_aut_essuie,
                R.id.cb_ok_aut_tableau, R.id.cb_ok_aut_lumieres, R.id.cb_ok_clean_int, R.id.cb_ok_clean_ext}) {
            Banc.cliquer(inspection, id);
        }
        Banc.cliquer(inspection, R.id.btn_signe_inspect);
        dessiner(inspection.findViewById(R.id.signature_inspecteur));
        // Saving closes the form; a fresh menu is opened to read the button state it leaves.
        Banc.cliquer(inspection, R.id.btn_save_inspect);
        assertTrue(inspection.isFinishing());
        livraison = Banc.ouvrir(MainLivraison.class);
        assertFalse(livraison.findViewById(R.id.btn_liv_truck).isEnabled());

        // The inspection has no send of its own; delivering and signing a document triggers the
        // push that carries it.
        Activity ecran = livrer(livraison, 0);
        recepteur(ecran, "Marc Lafleur");
        Banc.cliquer(ecran, R.id.btn_liv_signer);
        dessiner(ecran.findViewById(R.id.signature_document));
        Banc.cliquer(ecran, R.id.btn_save_liv);
        // Waits for the server to hold an inspection row for truck 12 before its items are read.
        Banc.attendre(() -> serveur.donnees.ligne("inspectionsCamion", "idCamion", "12") != null);
        JsonObject items = serveur.donnees.ligne("inspectionsCamion", "idCamion", "12").getAsJsonObject("items");
        assertEquals("FXK1234", items.get("immatriculation").getAsString());
        assertEquals("0", items.get("essuie").getAsString());

        Banc.cliquer(livraison, R.id.btn_liv_login);
        // A new login the same day is simulated by reopening the session and setting truck 12
        // again, as menuLivraison does.
        Banc.ouvrirSession(conf, 1, "3101", "Luc Bouchard");
        conf.setParam("idCamion", "12");
        livraison = Banc.ouvrir(MainLivraison.class);
        Banc.cliquer(livraison, R.id.btn_liv_truck);
        inspection = Banc.suivant(livraison);
        // The saved form comes back filled and read-only, and it cannot be saved again.
        assertEquals("FXK1234", Banc.texte(inspection, R.id.et_inps_plaque));
        assertFalse(inspection.findViewById(R.id.et_inps_plaque).isEnabled());
        assertFalse(inspection.findViewById(R.id.btn_save_inspect).isEnabled());
    }

    /**
     * Storage labels typed at the pick-up (a wrong length, another warehouse's prefix or an unknown label
     * refused with their message) complete a work order, which is sent; the route then holds it.
     */
    @Test
    public void leRamassageDesRemisagesLesAjouteALaRoute() {
        Activity livraison = menuLivraison("3101", "Luc Bouchard");
        Banc.cliquer(livraison, R.id.btn_liv_ramassage);
        Activity ramassage = Banc.suivant(livraison);
        // Seven characters is a refused length, with the invalid-label toast.
        etiquette(ramassage, "1001100");
        assertEquals(Banc.s(R.string.msg_rem_invalide), Banc.toast());
        // A twelve-character label with another warehouse's prefix gets its own toast. Toasts are
        // reset so the next check sees only newer ones.
        etiquette(ramassage, "100210010101");
        assertTrue(ShadowToast.showedToast(Banc.s(R.string.msg_bad_entrepot)));
        ShadowToast.reset();
        // An unknown label is refused only after a server lookup, so the test waits for the toast.
        etiquette(ramassage, "999999");
        Banc.attendre(() -> Banc.toast().equals(Banc.s(R.string.msg_rem_invalide)));
        // Four labels of one work order fill one row; its last column counts them from 1 to 4
        // while the third stays 4.
        for (int i = 1; i <= 4; i++) {
            etiquette(ramassage, "10011001010" + i);
            String ligne = "500101 100101 4 " + i;
            Banc.attendre(() -> textes(ramassage.findViewById(R.id.tab_ramassage)).equals(ligne));
        }
        Banc.cliquer(ramassage, R.id.btn_ram_ramasser);
        // After the send, the exit button reads Fin.
        Banc.attendre(() -> Banc.texte(ramassage, R.id.btn_ram_exit).equals(Banc.s(R.string.btn_fin)));
        // One work order: storage id, document, a code, warehouse and driver, closed by "$00$".
        assertEquals("100101|500101|L0500101|1001|3101$00$", serveur.recues("ajouterRemisage2Livraison").get(0).param("strWorkOrders"));
        // The server now assigns storage 100101 to driver 3101.
        assertEquals("3101", serveur.donnees.ligne("remisages", "idRemisage", "100101").get("idLivreur").getAsString());
        assertTrue(new Documents(ramassage).getListeClients().get(0).startsWith("Garage Lafleur"));
        // The pick-up adds its document 500101 as a row of the local route.
        assertEquals(1, new BdCalbefen(ramassage).query("select * from feuilleRoute where NoDocument='500101'", null).getCount());
    }

    /** The route read: order by sequence, pickup clients marked, postal codes cleaned, empty amounts 0, signers. */
    @Test
    public void laFeuilleDeRouteEstLueDansSonOrdre() {
        // The server data is changed before the sync: a postal code with an underscore and an
        // empty COD amount.
        serveur.donnees.ligne("clients", "noClient", "20017").addProperty("codePostal", "H4G_1X3");
        serveur.donnees.ligne("documentsLivraison", "NoDocument", "7004588").addProperty("MontantCod", "");
        Activity livraison = menuLivraison("3101", "Luc Bouchard");
        Documents documents = new Documents(livraison);
        // Each entry is name, address and client number in brackets; the arrow marks the pick-up
        // client.
        assertEquals(List.of("Garage Lafleur, 4820 rue Wellington [20017]", "Sophie Gauthier, 3480 rue Beaubien Est [20021]",
                "\u2191Pneus Beaulieu & Fils, 980 boulevard Décarie [20042]"), documents.getListeClients());
        // A client's signers are joined by a pipe.
        assertEquals("Marc Lafleur|Josée Lafleur", documents.getStrSignataires("20017"));
        android.database.Cursor c = new BdCalbefen(livraison).query(
                "select NoSequense, NoDocument, codePostal, MontantCod from feuilleRoute order by NoSequense", null);
        StringBuilder lu = new StringBuilder();
        while (c.moveToNext()) lu.append(c.getString(0)).append(' ').append(c.getString(1)).append(' ').append(c.getString(2)).append(' ').append(c.getString(3)).append(';');
        // Rows come in NoSequense order. "H4G_1X3" is stored as "H4G1X3" for both of client
        // 20017's documents, and the empty MontantCod of 7004588 as 0.
        assertEquals("1 7004601 H4G1X3 0;2 7004610 H4G1X3 0;3 7004588 H1X 1H1 0;4 7004620 H4L 3M1 0;", lu.toString());
    }

    /**
     * The push groups the signed documents per client and signer, one request each; a group that the server
     * refuses (its document went to another driver) stays on the tablet to be sent again.
     */
    @Test
    public void lesDocumentsSignesPartentParClientEtSignataire() {
        Activity livraison = menuLivraison("3101", "Luc Bouchard");
        // Gives 7004588 to another driver on the server, so the push of that group is refused.
        serveur.donnees.ligne("documentsLivraison", "NoDocument", "7004588").addProperty("idLivreur", "3102");
        Documents documents = new Documents(livraison);
        // Saves three signatures straight into the database: two of Marc Lafleur for client 20017
        // and one of Sophie Gauthier for 20021.
        for (String[] signe : new String[][]{{"7004601", "Marc Lafleur"}, {"7004588", "Sophie Gauthier"}, {"7004610", "Marc Lafleur"}}) {
            ContentValues valeurs = new ContentValues();
            valeurs.put("noDocument", signe[0]);
            valeurs.put("codLivreur", "3101");
            valeurs.put("signataire", signe[1]);
            valeurs.put("signature", "iVBORw0KGgo=");
            valeurs.put("dateSignature", Banc.app().getMaintenant());
            valeurs.put("rejete", 0);
            valeurs.put("motifs", "");
            valeurs.put("status", 1);
            assertTrue(documents.saveSignature(valeurs));
        }
        // Builds AutoSynchronization to start the push; the instance itself is not kept.
        new AutoSynchronization(livraison);
        // Two requests, one per client and signer; the two sent documents leave 2 of the 4 on the
        // tablet.
        Banc.attendre(() -> serveur.recues("putDocuSigne").size() == 2 && documents.getCountDocus() == 2);
        List<ServeurCalbefen.Requete> envois = serveur.recues("putDocuSigne");
        // Both Marc Lafleur documents go in one request, each as sequence, number, type and code,
        // separated by "$00$".
        assertTrue(envois.get(0).param("dDocuments").matches("1\\|7004601\\|FA\\|0\\|\\$00\\$2\\|7004610\\|BL\\|0\\|"));
        // The first of the two requests is not flagged as last.
        assertEquals("0", envois.get(0).param("isLast"));
        assertEquals("Sophie Gauthier", envois.get(1).param("signataire"));
        // Only the refused document, 7004588, remains unsent.
        assertEquals(1, documents.countDocusNotSent2Calbefen());
    }

    /**
     * The pick-up of a one-tyre work order can be sent, but not while another work order lacks a tyre; a camera
     * scan stays in the table; a send that fails (the server unreachable) keeps the scans and can be sent again.
     */
    @Test
    public void unRamassageDUnPneuEchoueEtSeRenvoie() throws Exception {
        Activity livraison = menuLivraison("3101", "Luc Bouchard");
        Banc.cliquer(livraison, R.id.btn_liv_ramassage);
        Activity ramassage = Banc.suivant(livraison);
        etiquette(ramassage, "100104");
        // Columns are document, storage label, tyres expected and tyres scanned; a one-tyre order
        // scanned once is complete.
        Banc.attendre(() -> textes(ramassage.findViewById(R.id.tab_ramassage)).equals("500104 100104 1 1"));
        assertTrue(ramassage.findViewById(R.id.btn_ram_ramasser).isEnabled());
        etiquette(ramassage, "100103");
        Banc.attendre(() -> textes(ramassage.findViewById(R.id.tab_ramassage)).equals("500103 100103 2 1 500104 100104 1 1"));
        // A second order with 1 of 2 tyres scanned blocks the send.
        assertFalse(ramassage.findViewById(R.id.btn_ram_ramasser).isEnabled());
        // A camera scan of the same label counts the second tyre, and the send is enabled again.
        Banc.scanner(ramassage, R.id.btn_ram_scan, "100103");
        assertEquals("500103 100103 2 2 500104 100104 1 1", textes(ramassage.findViewById(R.id.tab_ramassage)));
        assertTrue(ramassage.findViewById(R.id.btn_ram_ramasser).isEnabled());
        // With the server stopped the send fails, and the button coming back enabled marks that
        // the scans were kept.
        serveur.arreter();
        Banc.cliquer(ramassage, R.id.btn_ram_ramasser);
        Banc.attendre(() -> ramassage.findViewById(R.id.btn_ram_ramasser).isEnabled());
        // Restarted on the same ports so the app reaches it again without new settings.
        serveur = ServeurCalbefen.demarrer(Path.of("stubs", "donnees.json"), serveur.portHttp, serveur.portSocket, 0);
        Banc.cliquer(ramassage, R.id.btn_ram_ramasser);
        // A successful send empties the table.
        Banc.attendre(() -> textes(ramassage.findViewById(R.id.tab_ramassage)).isEmpty());
        assertEquals("3101", serveur.donnees.ligne("remisages", "idRemisage", "100104").get("idLivreur").getAsString());
        assertEquals("3101", serveur.donnees.ligne("remisages", "idRemisage", "100103").get("idLivreur").getAsString());
    }

    /** Exit with a scan not sent shows the cancel message, and the screen closes a second later. */
    @Test
    public void quitterLeRamassageAvantLEnvoiLAnnonce() {
        Activity livraison = menuLivraison("3101", "Luc Bouchard");
        Banc.cliquer(livraison, R.id.btn_liv_ramassage);
        Activity ramassage = Banc.suivant(livraison);
        etiquette(ramassage, "100104");
        Banc.attendre(() -> ramassage.findViewById(R.id.btn_ram_ramasser).isEnabled());
        Banc.cliquer(ramassage, R.id.btn_ram_exit);
        // With a scan not sent, exiting shows the cancel message first and leaves the screen open.
        assertEquals(Banc.s(R.string.msg_canceled_operation) + "!!", Banc.dialogue());
        assertFalse(ramassage.isFinishing());
        // Advancing the main looper's clock by one second runs the delayed close.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(ramassage.isFinishing());
    }

    /**
     * Documents delivered while the server is out of reach stay on the tablet through a failed Sync and through
     * the route reload after a pick-up, still delivered; the next Sync sends them.
     */
    @Test
    public void lesDocumentsLivresSansServeurRestentAuRechargementDeLaRoute() throws Exception {
        Activity livraison = menuLivraison("3101", "Luc Bouchard");
        Documents documents = new Documents(livraison);
        serveur.arreter();
        // Index 0 is Garage Lafleur, whose two documents are both delivered by this one signature.
        Activity ecran = livrer(livraison, 0);
        recepteur(ecran, "Marc Lafleur");
        Banc.cliquer(ecran, R.id.btn_liv_signer);
        dessiner(ecran.findViewById(R.id.signature_document));
        Banc.cliquer(ecran, R.id.btn_save_liv);
        // With no server, both signed documents stay unsent.
        Banc.attendre(() -> documents.countDocusNotSent2Calbefen() == 2);
        ShadowToast.reset();
        Banc.cliquer(livraison, R.id.btn_liv_sync);
        // The failed sync shows the download message with the failure text and keeps both
        // documents.
        Banc.attendre(() -> Banc.toast().equals(Banc.s(R.string.sync_downdload) + Banc.s(R.string.msg_echec)));
        assertEquals(2, documents.countDocusNotSent2Calbefen());

        serveur = ServeurCalbefen.demarrer(Path.of("stubs", "donnees.json"), serveur.portHttp, serveur.portSocket, 0);
        Banc.cliquer(livraison, R.id.btn_liv_ramassage);
        Activity ramassage = Banc.suivant(livraison);
        etiquette(ramassage, "100104");
        Banc.attendre(() -> ramassage.findViewById(R.id.btn_ram_ramasser).isEnabled());
        // A successful pick-up reloads the route from the server.
        Banc.cliquer(ramassage, R.id.btn_ram_ramasser);
        Banc.attendre(() -> textes(ramassage.findViewById(R.id.tab_ramassage)).isEmpty());
        assertEquals(2, documents.countDocusNotSent2Calbefen());
        // The reload keeps the unsent deliveries and does not put their client back on the route.
        assertFalse(documents.getListeClients().toString().contains("Garage Lafleur"));

        synchroniser(livraison);
        // The next sync sends them, leaving 0 unsent.
        Banc.attendre(() -> documents.countDocusNotSent2Calbefen() == 0);
        assertEquals("Marc Lafleur", serveur.recues("putDocuSigne").get(0).param("signataire"));
    }

    /** MainActivity → Livraison for a driver logged in today with truck 12 (as the login leaves it), route synced. */
    private Activity menuLivraison(String idLivreur, String nom) {
        // Opens today's session for the driver and sets truck 12 and its label, as a login with
        // that truck would leave them.
        Banc.ouvrirSession(conf, 1, idLivreur, nom);
        conf.setParam("idCamion", "12");
        conf.setParam("camion", CAMION);
        Activity menu = Banc.ouvrir(MainActivity.class);
        Banc.cliquer(menu, R.id.btn_livraison);
        Activity livraison = Banc.suivant(menu);
        // Syncs so that every caller starts with the route downloaded.
        synchroniser(livraison);
        return livraison;
    }

    private void synchroniser(Activity livraison) {
        // Clears earlier toasts, so a completed message left from a previous sync cannot end the
        // wait at once.
        ShadowToast.reset();
        Banc.cliquer(livraison, R.id.btn_liv_sync);
        // Waits for the completed message, which appears only when the whole sync has finished.
        Banc.attendre(() -> Banc.toast().equals(Banc.s(R.string.msg_update_completed)));
    }

    /** The delivery screen, with the client at that place of the list chosen. */
    private static Activity livrer(Activity livraison, int client) {
        Banc.cliquer(livraison, R.id.btn_liv_livrer);
        Activity ecran = Banc.suivant(livraison);
        ((Spinner) ecran.findViewById(R.id.sp_sel_clt)).setSelection(client);
        Banc.idle();
        return ecran;
    }

    /** The receiver's name typed and confirmed on the keyboard. */
    private static void recepteur(Activity ecran, String nom) {
        Banc.entrer(ecran, R.id.nom_receiver, nom);
    }

    /** A storage label typed, confirmed on the keyboard. */
    private static void etiquette(Activity ecran, String code) {
        Banc.entrer(ecran, R.id.et_liv_remisage, code);
    }

    /** A stroke on a signature pad. */
    private static void dessiner(View pad) {
        // Down, move and up, 10 ms apart from (20,40) to (120,80), make one stroke with length
        // that the pad can record.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 120, 80, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 120, 80, 0));
    }

    /** The texts of a view and its children, joined by spaces. */
    private static String textes(View vue) {
        // Checked before ViewGroup; a Button or EditText, being TextViews, gives its own text.
        if (vue instanceof TextView) return ((TextView) vue).getText().toString();
        StringBuilder texte = new StringBuilder();
        if (vue instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vue).getChildCount(); i++) {
                String t = textes(((ViewGroup) vue).getChildAt(i));
                // Empty texts are skipped, so no double spaces appear; cells "500101", "100101",
                // "4" and "1" give "500101 100101 4 1".
                if (!t.isEmpty()) texte.append(texte.length() > 0 ? " " : "").append(t);
            }
        }
        // A view that is neither a TextView nor a ViewGroup, or a group with no text, gives an
        // empty string.
        return texte.toString();
    }
}
