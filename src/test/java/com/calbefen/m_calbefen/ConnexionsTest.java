/*
 * Drives logins, logouts, the background message check and the low-level transports against the
 * stub server that AvecServeur starts before each test. JUnit runs the superclass @Before first,
 * so the server and configuration exist when this class loads the warehouses. A click records the
 * next intent, lancer builds and resumes that screen, and Banc.attendre polls the main looper
 * until background tasks post their results. Tests that change the default time zone depend on the
 * @After restoring the zone saved in fuseau.
 */
package com.calbefen.m_calbefen;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Calendar;
import java.util.TimeZone;

import stubs.ServeurCalbefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Logins to each module, logout and the server's messages, run from MainActivity as a user does them,
 * against the replacement server; then the transport rules that they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnexionsTest extends AvecServeur {

    /**
     * JUnit builds a fresh instance per test, so this holds the zone as it was before that test's
     * heureOuvrable changed it.
     */
    private final TimeZone fuseau = TimeZone.getDefault();

    @Before
    public void demarrer() {
        Banc.chargerEntrepots();
    }

    @After
    public void arreter() {
        // Restores the zone so that later tests in the same JVM do not inherit the one
        // heureOuvrable picked.
        TimeZone.setDefault(fuseau);
    }

    /** Opens, resumed, the screen that an activity started last. */
    private static ActivityController<? extends Activity> lancer(Activity depuis) throws Exception {
        Intent intent = shadowOf(depuis).getNextStartedActivity();
        // setup() takes the activity through create, start and resume. A screen must have been
        // started, or intent is null here.
        ActivityController<? extends Activity> c = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        Banc.idle();
        return c;
    }

    /** Picks the spinner row that starts with the text, once the list has come. */
    private static void choisir(Activity a, int id, String debut) {
        Spinner s = a.findViewById(id);
        // The spinner's rows may only arrive after a background call, so each poll rescans the
        // list; the first match is selected and ends the wait, and no match times out after 15 s.
        Banc.attendre(() -> {
            for (int i = 0; i < s.getCount(); i++) {
                if (s.getItemAtPosition(i).toString().trim().startsWith(debut)) {
                    s.setSelection(i);
                    return true;
                }
            }
            return false;
        });
        Banc.idle();
    }

    /** The login screen: the user (picked from the list or typed), the password, the Login button. */
    private static void sIdentifier(Activity login, String idUsager, String motDePasse) {
        // The login screen offers either a user list or a free text field, and the visible one
        // decides how the user is entered.
        if (login.findViewById(R.id.sp_user_login).getVisibility() == View.VISIBLE) {
            choisir(login, R.id.sp_user_login, idUsager);
        } else {
            Banc.saisir(login, R.id.id_user_user, idUsager);
        }
        Banc.saisir(login, R.id.passw_user, motDePasse);
        Banc.cliquer(login, R.id.btn_user_login);
    }

    @Test
    public void chaqueModuleSeConnecteEtSeDeconnecte() throws Exception {
        // MainActivity's button, the module's login button, user name and a button that needs a login;
        // the module number (appOrigine), the user, the password
        Object[][] modules = {
                {R.id.btn_livraison, R.id.btn_liv_login, R.id.tv_liv_user, R.id.btn_liv_sync, 1, "3101", "Luc Bouchard", "liv3101"},
                {R.id.btn_inventaire, R.id.btn_inv_login, R.id.tv_inv_user, R.id.btn_inv_reception, 2, "2101", "Marie Tremblay", "inv2101"},
                {R.id.btn_remisage, R.id.btn_rem_login, R.id.tv_rem_user, R.id.btn_rem_livraison, 3, "2101", "Marie Tremblay", "inv2101"},
                {R.id.btn_ventes, R.id.btn_vte_login, R.id.tv_vte_user, R.id.btn_vte_sign_fact, 4, "4101", "Julie Gagnon", "vte4101"},
                {R.id.btn_cueillettes, R.id.btn_mnu_pick_login, R.id.tv_mnu_pick_user, R.id.btn_pick_deplacer, 5, "5101", "Éric Lavoie", "pick5101"},
        };
        Activity menu = Banc.ouvrir(MainActivity.class);
        for (Object[] m : modules) {
            int module = (Integer) m[4];
            String idUsager = (String) m[5], nom = (String) m[6];
            Banc.cliquer(menu, (Integer) m[0]);
            ActivityController<? extends Activity> ecran = lancer(menu);
            Activity a = ecran.get();
            // Before any login, the module's button that needs a session must be disabled.
            assertFalse(a.findViewById((Integer) m[3]).isEnabled());

            Banc.cliquer(a, (Integer) m[1]);
            // peek leaves the intent queued so that lancer can still take it.
            Intent versLogin = shadowOf(a).peekNextStartedActivity();
            assertEquals(module, versLogin.getIntExtra("appOrigine", 0));
            Activity login = lancer(a).get();
            // Only the delivery module (1) asks for a truck; the row starting with "12" is chosen
            // before the user.
            if (module == 1) choisir(login, R.id.sp_loginn_camion, "12");
            sIdentifier(login, idUsager, "mauvais");
            // A wrong password first: the auth_msg2 dialog must show and nobody is logged in.
            Banc.attendre(() -> Banc.s(R.string.auth_msg2).equals(Banc.dialogue()));
            assertFalse(conf.isLogin());
            Banc.fermerDialogue();

            Banc.saisir(login, R.id.passw_user, (String) m[7]);
            Banc.cliquer(login, R.id.btn_user_login);
            // A successful login finishes the login screen, which is what this waits for.
            Banc.attendre(login::isFinishing);
            assertTrue(conf.isLogin());
            assertEquals(idUsager, conf.getParam("idUsager"));
            assertEquals(String.valueOf(module), conf.getParam("lastAppLogin"));

            // The assertions that follow expect the module screen to show the session only after
            // it has been paused and resumed.
            ecran.pause().resume();
            Banc.idle();
            assertEquals(nom, Banc.texte(a, (Integer) m[2]));
            assertTrue(a.findViewById((Integer) m[3]).isEnabled());
            assertEquals(Banc.s(R.string.action_logout), Banc.texte(a, (Integer) m[1]));

            // The server's list of logouts grows across modules, so the count taken before the
            // click is the index of the new request.
            int deconnexions = serveur.recues("logout").size();
            Banc.cliquer(a, (Integer) m[1]);
            Banc.attendre(() -> serveur.recues("logout").size() > deconnexions);
            assertEquals(idUsager, serveur.recues("logout").get(deconnexions).param("idUsager"));
            assertFalse(conf.isLogin());
            assertEquals("", Banc.texte(a, (Integer) m[2]));
            assertFalse(a.findViewById((Integer) m[3]).isEnabled());
        }

        // logged in again, then out from MainActivity's menu
        Banc.cliquer(menu, R.id.btn_ventes);
        Activity ventes = lancer(menu).get();
        Banc.cliquer(ventes, R.id.btn_vte_login);
        Activity login = lancer(ventes).get();
        sIdentifier(login, "4101", "vte4101");
        Banc.attendre(login::isFinishing);
        // A freshly opened MainActivity builds its options menu from the current login state.
        menu = Banc.ouvrir(MainActivity.class);
        Menu options = new RoboMenu(menu);
        menu.onCreateOptionsMenu(options);
        // Visibility of the logout item is decided in onPrepareOptionsMenu, so both calls are
        // needed before checking it.
        menu.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.mnu_logout).isVisible());
        int deconnexions = serveur.recues("logout").size();
        shadowOf(menu).clickMenuItem(R.id.mnu_logout);
        Banc.attendre(() -> serveur.recues("logout").size() > deconnexions);
        assertFalse(conf.isLogin());
        assertEquals("", conf.getParam("idUsager"));
    }

    /** Sets the clock's zone to one where it is a working hour (Monday to Saturday, 5 h to 20 h). */
    private static void heureOuvrable() {
        // Tries whole-hour offsets from GMT-23:00 to GMT+23:00. The format pads to two digits with
        // a sign, so -5 gives "GMT-05:00". A zone is kept if its local hour is 5 to 19 and the day
        // is not Sunday.
        for (int h = -23; h <= 23; h++) {
            TimeZone zone = TimeZone.getTimeZone(String.format("GMT%+03d:00", h));
            Calendar c = Calendar.getInstance(zone);
            if (c.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY && c.get(Calendar.HOUR_OF_DAY) > 4
                    && c.get(Calendar.HOUR_OF_DAY) < 20) {
                TimeZone.setDefault(zone);
                return;
            }
        }
        // Reached only if none of the 47 offsets falls within those hours.
        throw new AssertionError("no working hour in any zone");
    }

    @Test
    public void lesMessagesArriventSontLusEtEffaces() throws Exception {
        heureOuvrable();
        // the tablet's notification sound
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Banc.app(), Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(800, 0));
        // The session is written straight into the configuration, for module 1 and user 3101, with
        // no login screen involved.
        Banc.ouvrirSession(conf, 1, "3101", "Luc Bouchard");
        Activity menu = Banc.ouvrir(MainActivity.class);
        Banc.cliquer(menu, R.id.btn_livraison);
        lancer(menu);
        // Opening the delivery screen starts ServiceBg, but Robolectric only records the start, so
        // the test builds the service from that intent itself.
        Intent service = shadowOf(Banc.app()).getNextStartedService();
        assertEquals(ServiceBg.class.getName(), service.getComponent().getClassName());
        ServiceController<ServiceBg> bg = Robolectric.buildService(ServiceBg.class, service).create().startCommand(0, 1);
        NotificationManager notifications = (NotificationManager) Banc.app().getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            Banc.attendre(() -> shadowOf(notifications).size() > 0);
        } finally {
            // Destroyed in finally, so the service stops even when the wait times out.
            bg.destroy();
        }
        // The first status request carries the user and, in its envelope, the tablet name.
        ServeurCalbefen.Requete status = serveur.recues("status").get(0);
        assertEquals("3101", status.param("idUsager"));
        assertEquals(Banc.TABLETTE, status.enveloppe.get("nomTablette").getAsString());
        Notification n = shadowOf(notifications).getNotification(1);
        assertEquals(Banc.s(R.string.mr_recus), shadowOf(n).getContentText().toString());
        assertEquals(GestionMessagesActivity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        shadowOf(menu).clickMenuItem(R.id.lire_messages);
        Activity messages = Banc.suivant(menu);
        assertEquals(GestionMessagesActivity.class, messages.getClass());
        // The title and the row count both reflect the two stub messages.
        assertEquals(Banc.s(R.string.mr_recus) + ": 2", Banc.texte(messages, R.id.liv_titre));
        TableLayout liste = messages.findViewById(R.id.tab_messages);
        assertEquals(2, liste.getChildCount());

        // Row 1 is the second message; tapping it opens a popup with its details, and its delete
        // button closes the popup and updates the title to 1.
        liste.getChildAt(1).performClick();
        PopupWindow popup = shadowOf(Banc.app()).getLatestPopupWindow();
        View contenu = popup.getContentView();
        assertEquals("Route modifiée", ((TextView) contenu.findViewById(R.id.tv_msg_sujet)).getText().toString());
        assertEquals("dispatch", ((TextView) contenu.findViewById(R.id.tv_msg_from)).getText().toString());
        assertEquals("Le client Garage Lafleur reçoit avant midi.",
                ((TextView) contenu.findViewById(R.id.tv_msg_message)).getText().toString());
        contenu.findViewById(R.id.btn_msg_del).performClick();
        Banc.idle();
        assertFalse(popup.isShowing());
        assertEquals(1, liste.getChildCount());
        assertEquals(Banc.s(R.string.mr_recus) + ": 1", Banc.texte(messages, R.id.liv_titre));
    }

    /** A refused login: an unknown user, a user without the module; nobody is logged in. */
    @Test
    public void unLoginRefuseNeConnectePersonne() throws Exception {
        Activity menu = Banc.ouvrir(MainActivity.class);
        Banc.cliquer(menu, R.id.btn_ventes);
        Activity ventes = lancer(menu).get();
        Banc.cliquer(ventes, R.id.btn_vte_login);
        Activity login = lancer(ventes).get();
        sIdentifier(login, "4999", "vte4999");
        Banc.attendre(() -> Banc.s(R.string.auth_msg1).equals(Banc.dialogue()));
        Banc.fermerDialogue();
        sIdentifier(login, "2101", "inv2101");
        Banc.attendre(() -> Banc.s(R.string.auth_msg3).equals(Banc.dialogue()));
        assertEquals(2, serveur.recues("authentifierUsager").size());
        assertFalse(conf.isLogin());
        assertFalse(login.isFinishing());
    }

    private static String transmettre(int typeTrx, int module, String fonction, String cle, String valeur) throws Exception {
        // "?" marks that no answer has come yet, since null is itself a possible result (the 404
        // case) and could not be waited on.
        String[] recu = {"?"};
        // Nothing calls execute here, unlike ServicesCalbefen below; the transmission is expected
        // to start from its constructor.
        new Transmission2Calbefen(Banc.app(), typeTrx, module, fonction, new JSONObject().put(cle, valeur), 1, r -> recu[0] = r);
        Banc.attendre(() -> !"?".equals(recu[0]));
        return recu[0];
    }

    /**
     * Transmission2Calbefen: HTTP, and the bare socket framing when HTTP fails; only the statuses
     * 4, 200 and 201 give a result; a deflated reply comes inflated. ServicesCalbefen hands the whole
     * envelope.
     */
    @Test
    public void lesTransportsLisentLesReponsesDuServeur() throws Exception {
        assertEquals("A01B01|C03D01", transmettre(1, 3, "getEmplacements", "idEntrepot", "1002"));
        // an unknown function (status 404) gives null, after a second try by socket
        assertNull(transmettre(1, 3, "getInventaireInconnu", "idEntrepot", "1002"));
        // Two requests received means HTTP was tried first and the socket second.
        assertEquals(2, serveur.recues("getInventaireInconnu").size());

        int portFerme;
        // Binding port 0 and closing the socket leaves a free port with nothing listening, so the
        // HTTP call fails at once.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            portFerme = s.getLocalPort();
        }
        conf.setParam("url", "http://127.0.0.1:" + portFerme + "/Calbefen.php");
        int avant = serveur.recues("getEmplacements").size();
        // With the URL dead, the answer can only come over the socket, and the server sees exactly
        // one more request.
        assertEquals("A01B01|C03D01", transmettre(3, 3, "getEmplacements", "idEntrepot", "1002"));
        assertEquals(avant + 1, serveur.recues("getEmplacements").size());
        // The working URL is put back for the rest of the test.
        conf.setParam("url", serveur.url());

        String remisages = transmettre(3, 3, "getRemisage", "idEntrepot", "1002");
        // The getRemisage reply is sent deflated, and transmettre must hand back the inflated
        // text.
        assertTrue(remisages, remisages.startsWith("1|1002|600201|200201|30005|Transport Roy|4|C03D01~GOODYEAR WRANGLER"));
        String[] enveloppe = {null};
        // ServicesCalbefen hands back the whole envelope, so its status and deflated flag can be
        // read.
        new ServicesCalbefen(Banc.app(), 3, 3, "getRemisage", new JSONObject().put("idEntrepot", "1002"), null, false,
                r -> enveloppe[0] = r).execute();
        Banc.attendre(() -> enveloppe[0] != null);
        JSONObject reponse = new JSONObject(enveloppe[0]);
        assertEquals(200, reponse.getInt("status"));
        assertTrue(reponse.getBoolean("deflated"));
    }

    /** A reply that the server sends behind a byte order mark is read whole by both HTTP clients. */
    @Test
    public void uneReponsePrecedeeDUneMarqueDOrdreEstLueEntiere() throws Exception {
        // Every reply is now preceded by a byte order mark.
        serveur.avantReponse = "\uFEFF";
        assertEquals("A01B01|C03D01", transmettre(1, 3, "getEmplacements", "idEntrepot", "1002"));
        // read from the HTTP reply, with no second try by socket
        assertEquals(1, serveur.recues("getEmplacements").size());
        String[] enveloppe = {null};
        new ServicesCalbefen(Banc.app(), 1, 3, "getEmplacements", new JSONObject().put("idEntrepot", "1002"), null, false,
                r -> enveloppe[0] = r).execute();
        Banc.attendre(() -> enveloppe[0] != null);
        // The second client, ServicesCalbefen, must also read the result past the byte order mark.
        assertEquals("A01B01|C03D01", new JSONObject(enveloppe[0]).getString("resultat"));
    }
}
