/*
 * Main menu that reads the stored configuration, fills the title and warehouse labels, and sends
 * each module button to its own activity. Each onResume runs initControls, which looks views up
 * once, re-enables module buttons from the "allowedModules" parameter, ends a login not dated
 * today, and opens the settings or preferences screens when connection or company and warehouse
 * values are missing. After that the listeners are attached and the labels are set in the stored
 * language. A first run with no configuration records, or a language switch, replaces the activity
 * through refreshApp. refreshApp raises a flag so that onDestroy skips the logout it would
 * otherwise perform.
 */
package com.calbefen.m_calbefen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {
    private Configuration       oConfig;
    private Outils              oTools;
    private boolean             isLogin;
    private String              langue;
    private final String        TAGLOG = "MainActivity";
    /**
     * Set only by refreshApp; onDestroy reads it so that replacing this instance with a new one
     * does not log the user out.
     */
    private boolean             enRafraichissement = false;

    private TextView tvEntrepot, tvTitre;
    private Button  btnVente, btnLivraison,  btnInventaire, btnRemisage,
                    btnCueillettes, btnWorkshop, btnFin, btnTest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must run before the listeners are attached: on the first resume oConfig, oTools and
        // every button are still null until initControls creates or finds them.
        initControls();

        // "0" marks the main menu as the current module; the picking menu stores "5" for itself.
        oConfig.setParam("currentModule", "0");

        // On écoute le clic sur le bouton VENTES
        btnVente.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                lancerVentes();
            }
        });

        btnLivraison.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                lancerLivraison();
            }
        });

        btnInventaire.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                lancerInventaire();
            }
        });

        btnRemisage.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                lancerRemisage();
            }
        });

        btnCueillettes.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                lancerCueillettes();
            }
        });

        btnWorkshop.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                lancerWorkshop();
            }
        });

        btnTest.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                lancerTest();
            }
        });

        btnFin.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                exitApp();
            }
        });

        // Labels are set last, after the stored language table has been applied to Outils.
        refreshMenu();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // activité terminée, on se déloggue
        if (!enRafraichissement && !isChangingConfigurations() && oConfig.isLogin()) {
            // Logs out whenever the stored configuration says a user is logged in, not only when
            // this activity logged them in, unless this instance is being replaced by refreshApp()
            // or rebuilt for a configuration change (the tablet turned).
            new LogoutUsager(this);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mnu_ppal, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Le bouton "deconnecter" dépend de l'état de connectivité (visible ou non)
        MenuItem miLogout = menu.findItem(R.id.mnu_logout);
        // isLogin is refreshed by initControls on each resume, so the item follows the login state
        // as of the last resume or logout.
        miLogout.setVisible(isLogin);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The messages item is handled outside the switch, and every item, handled or not, still
        // goes to super for the return value.
        if (id == R.id.lire_messages) {
            lancerVoirMessages(null);
        } else {
            switch (item.getItemId()) {
                case R.id.mnu_about:
                    this.lancerAboutCalbefen();
                    break;
                case R.id.mnu_config:
                    this.lancerSettingActivity();
                    break;
                case R.id.mnu_preferences:
                    this.lancerPreferencesActivity();
                    break;
                case R.id.mnu_langue:
                    // Toggles between two languages: a stored "en" becomes "fr", and "fr" or any
                    // other value becomes "en". The new value is saved only when setTabLang
                    // accepts it, but the activity is restarted either way.
                    langue = oConfig.getParam("langue");
                    String nouvelleLangue = langue.equals("en") ? "fr" : "en";
                    langue = nouvelleLangue;
                    if (oTools.setTabLang(nouvelleLangue)) {
                        oConfig.setParam("langue", langue);
                    }
                    refreshApp();
                    break;
                case R.id.mnu_logout:
                    logout();
                    break;
                case R.id.mnu_finir:
                    exitApp();
                    break;
                default:
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void refreshApp() { // doit faire une nouvelle instance de l'activité pour rafraichir le menu et les bilingues
        // The flag must be set before finish(), because finish() leads to onDestroy on this
        // instance.
        enRafraichissement = true;
        // The new instance runs onResume again, so initControls and refreshMenu rebuild labels and
        // button states from the saved configuration.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void refreshMenu() {
        langue = oConfig.getParam("langue");
        if (langue != null && !langue.isEmpty()) {
            // A null or empty stored language leaves Outils with whatever language table it
            // already holds.
            oTools.setTabLang(langue);
        }

        btnVente.setText(R.string.mod_ventes);
        btnLivraison.setText(R.string.mod_livraison);
        btnInventaire.setText(R.string.mod_inventaire);
        btnRemisage.setText(R.string.mod_remisage);
        btnCueillettes.setText(R.string.mod_cueillettes);
        btnWorkshop.setText(R.string.mod_workshop);
        btnFin.setText(R.string.btn_exit);

    }

    /**
     * Initialisations des objets et des contrôles principaux
     */
    private void initControls() {

        isLogin = false;
        // oTools is the Application object cast to Outils. It and oConfig are created once and
        // reused when logout() calls initControls again.
        if (oTools == null) {
            oTools = (Outils) this.getApplication();
        }

        if (oConfig == null) {
            oConfig = new Configuration(this);
        }

        isLogin = oConfig.isLogin();
        String dateLogin    = oConfig.getParam("dateLogin");

        String  host        = oConfig.getParam("host"),
                port        = oConfig.getParam("port"),
                url         = oConfig.getParam("url"),
                compagnie   = oConfig.getParam("idCompagnie"),
                entrepot    = oConfig.getParam("idEntrepot"),
                nomEntrepot = oConfig.getParam("nomEntrepot"),
                nomTablette = oConfig.getParam("nomTablette");

        // Views are looked up only while their fields are null, so repeated calls from onResume
        // and logout reuse the same references.
        if (tvTitre == null) {
            tvTitre = (TextView) findViewById(R.id.main_title);
        }
        if (tvEntrepot == null) {
            tvEntrepot = (TextView) findViewById(R.id.tv_main_entrepot);
        }

        // Title is the app name, a space, then the version string from Outils.
        String  strTitre    = this.getString(R.string.app_name) + " " + oTools.getAppVersion();
        if (strTitre != null && !strTitre.isEmpty()) {
            tvTitre.setText(strTitre);
        }
        if (nomEntrepot != null && !nomEntrepot.isEmpty()) {
            tvEntrepot.setText(nomEntrepot);
        }

        // Les références
        if (btnVente == null) {
            btnVente = (Button) findViewById(R.id.btn_ventes);
        }
        if (btnLivraison == null) {
            btnLivraison = (Button) findViewById(R.id.btn_livraison);
        }
		if (btnCueillettes == null) {
			btnCueillettes = (Button) findViewById(R.id.btn_cueillettes);
		}
        if (btnInventaire == null) {
            btnInventaire = (Button) findViewById(R.id.btn_inventaire);
        }
        if (btnRemisage == null) {
            btnRemisage = (Button) findViewById(R.id.btn_remisage);
        }
        if (btnWorkshop == null) {
            btnWorkshop = (Button) findViewById(R.id.btn_workshop);
        }
        if (btnFin == null) {
            btnFin = (Button) findViewById(R.id.btn_fin);
        }
        if (btnTest == null) {
            btnTest = (Button) findViewById(R.id.btn_test);
        }
        // The test button is hidden on every call, whatever the rest of the setup does.
        btnTest.setVisibility(View.GONE);

        int qteRecords = oConfig.getQteRecords();
        // No configuration records means a first run. Permissions are checked, the configuration
        // is seeded with the device id and the current language table, and the activity restarts.
        // The rest of this method still runs in this instance after refreshApp(), because finish()
        // does not stop execution.
        if (qteRecords <= 0) { // Première installation, rien dans DB
            oTools.verifierToutesPermissions(this);

            String  android_id = oTools.getIdAndroid(),
                    strLangue  = oTools.getTabLang();
            oConfig.initConfiguration(android_id, strLangue);
            refreshApp();
        }

        // Matching uses contains(), so any entry holding a module name as a substring counts. The
        // key "pickering" controls the Cueillettes button. A missing or empty list leaves every
        // button enabled. Buttons are enabled again first on each call, so changes to the list
        // show up on return.
        String listeModules = oConfig.getParam("allowedModules");
        btnVente.setEnabled(true);
        btnLivraison.setEnabled(true);
        btnCueillettes.setEnabled(true);
        btnInventaire.setEnabled(true);
        btnRemisage.setEnabled(true);
        btnWorkshop.setEnabled(true);
        if (listeModules != null && !listeModules.isEmpty()) {
            if (!listeModules.contains("ventes")) {
                btnVente.setEnabled(false);
            }
            if (!listeModules.contains("livraison")) {
                btnLivraison.setEnabled(false);
            }
            if (!listeModules.contains("pickering")) {
                btnCueillettes.setEnabled(false);
            }
            if (!listeModules.contains("inventaire")) {
                btnInventaire.setEnabled(false);
            }
            if (!listeModules.contains("remisage")) {
                btnRemisage.setEnabled(false);
            }
            if (!listeModules.contains("workshop")) {
                btnWorkshop.setEnabled(false);
            }
        }
        // The workshop button is hidden after its enabled state is set, so the allowed-modules
        // check has no visible effect on it.
        btnWorkshop.setVisibility(View.GONE);

        // S'assurer qu'il n'y a pas d'ancienne session de journées passées
        if (isLogin && (dateLogin == null || dateLogin.isEmpty()
            || !dateLogin.substring(0,10).equals(oTools.getMaintenant().substring(0,10))) ) {
            // Only the first 10 characters of the login date and of getMaintenant() are compared.
            // A missing date or a different prefix forces logout(), and logout() runs initControls
            // again from the top inside this call.
            logout();
        }

        if (! oTools.isSdOk()) {
            // Shows a dialog when Outils reports the storage as not usable; setup continues
            // afterwards.
            oTools.dialogue(this, getResources().getString(R.string.lbl_memsd), getResources().getString(R.string.msg_sdDisabled), 2);
        }

        // traitement des permissions
        oTools.verifierPermissionEcriture(this);
        oConfig.existeBackupConf();
        oTools.verifierPermissionPhone(this);

        if (nomTablette == null || nomTablette.isEmpty() ||
               host == null ||    host.isEmpty() ||
               port == null ||    port.isEmpty() ||
                url == null ||     url.isEmpty() ) {
            // Settings open when the tablet name or any of host, port or url is missing.
            lancerSettingActivity();
        }
        // la compagnie et l'entrepot n'ont pas été déterminés
        if (host != null && !host.isEmpty() && port != null && !port.isEmpty() && url != null && !url.isEmpty() &&
                (   compagnie == null || compagnie.isEmpty() ||
                    entrepot == null || entrepot.isEmpty() ) )
        {
            // Preferences open only when host, port and url are all set but company or warehouse
            // is missing. If only the tablet name is missing, both screens are started, with
            // preferences last.
            lancerPreferencesActivity();
        }

    }

    /**
     * Appelle le menu MainVentesActivity
     */
    private void lancerVentes() {
        // Each launcher starts its activity with no extras and keeps this one on the back stack,
        // so coming back goes through onResume and re-runs initControls.
        Intent prochainActivity = new Intent(this, MainVentesActivity.class);
        startActivity(prochainActivity);
    }

    private void lancerVoirMessages(View v) {
        Intent prochainActivity = new Intent(this, GestionMessagesActivity.class);
        startActivity(prochainActivity);
    }

    private void lancerLoginUsager() {
        Intent prochainActivity = new Intent(this, LoginActivity.class);
        startActivity(prochainActivity);
    }

    private void lancerAboutCalbefen() {
        Intent prochainActivity = new Intent(this, AboutActivity.class);
        startActivity(prochainActivity);
    }

    /**
     * Appelle le menu de modif's
     * @return true
     */
    private boolean lancerSettingActivity() {
        Intent prochainActivity = new Intent(this, SettingActivity.class);
        startActivity(prochainActivity);
        return true;
    }

    private boolean lancerPreferencesActivity() {
        Intent prochainActivity = new Intent(this, PreferencesActivity.class);
        startActivity(prochainActivity);
        return true;
    }

    private void lancerLivraison() {
        Intent prochainActivity = new Intent(this, MainLivraison.class);
        startActivity(prochainActivity);
    }

    private void lancerInventaire() {
        Intent prochainActivity = new Intent(this, MainInventaireActivity.class);
        startActivity(prochainActivity);
    }

    private void lancerRemisage() {
        Intent prochainActivity = new Intent(this, MainRemisageActivity.class);
        startActivity(prochainActivity);
    }

    private void lancerCueillettes() {
        Intent prochainActivity = new Intent(this, MainCueillettesActivity.class);
        startActivity(prochainActivity);
    }

    private void lancerWorkshop() {
        Intent prochainActivity = new Intent(this, MainWorkshopActivity.class);
        startActivity(prochainActivity);
    }

    private void lancerTest() {
    }

    private void logout() {
        Log.d(TAGLOG, "logout() ->  isLogin=" + isLogin);
        // LogoutUsager runs only when this activity saw a login; initControls is then called
        // either way to re-read isLogin and rebuild button states.
        if (isLogin) {
            new LogoutUsager(this);
        }
        initControls();

    }

    private void exitApp() {
        // finish() is followed by System.exit(0), which ends the whole process rather than just
        // returning to a previous screen.
        System.gc();
        finish();
        System.exit(0);
    }

}
