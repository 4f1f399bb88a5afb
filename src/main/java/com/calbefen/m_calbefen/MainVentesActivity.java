package com.calbefen.m_calbefen;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Main menu of the sales module. Module code 4 is written to currentModule, to lastAppLogin and to
 * the appOrigine extra, and the three values must stay the same.
 */
public class MainVentesActivity extends AppCompatActivity {
    private final String TAGLOG = "MainVentesAct";

    private Outils oTools;
    private Configuration oConfig;

    private TextView tvEntrepot, tvUser;
    private Button btnLogin, btnSignature, btnFin;

    private boolean isLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_ventes);

        // Informer l'application que le Module courant est le Module Ventes
        //
        new Configuration(this).setParam("currentModule", "4");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initControls must run before the listeners are set, because it fills the button fields
        // on the first resume. Each resume replaces the earlier listeners.
        initControls();

        // L'usager pourrait s'identifier
        //
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isLogin) {
                    logout();
                }
                else {
                    lancerLogin();
                }
            }
        });

        // L'usager pourrait lancer la fonction Signature de facture
        //
        btnSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lancerSignerFacture();
            }
        });

        // L'usager pourrait terminer l'application
        //
        btnFin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitApp();
            }
        });

        // Lancer le service d'arrière plan si le téléphone est connecté à internet
        //
        if(oTools.isConnected()) {
            // The background service is started on each resume, and only when connected. onDestroy
            // stops it.
            Intent i = new Intent(this, ServiceBg.class);
            startService(i);
        }
    }

    /**
     * Arrêter le service avant de terminer l'activité
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // nettoyer ici les processus relatifs à cette activité
        //
        Intent i = new Intent(this, ServiceBg.class);
        stopService(i);

        // terminer la session usager, sauf quand l'écran est recréé (rotation de la tablette)
        if (!isChangingConfigurations()) logout();
    }

    /**
     * Initialiser les contrôles de cette activité
     */
    private void initControls() {
        // Configuration and Outils are created on the first call only, and later calls reuse them.
        if(oConfig == null) {
            oConfig = new Configuration(this);
        }

        if(oTools == null) {
            oTools = ((Outils)getApplication());
        }

        // The session state is read again from Configuration on every call, so the menu follows a
        // login or logout done in another activity.
        isLogin = oConfig.isLogin();
        String entrepot = oConfig.getParam("nomEntrepot");
        String usager = "";
        if(isLogin) {
            usager = oConfig.getParam("nomUsager");
        }

        // Vérifier si on est dans une session utilisateur valide
        //
        String dtSession = oConfig.getParam("dateLogin");
        Log.d(TAGLOG, "initControls() -> isLogin=" + isLogin);
        // A session is closed when dateLogin is missing or empty, or when its first ten characters
        // differ from those of getMaintenant(). A login stays valid only while these match.
        if(isLogin && (dtSession == null || dtSession.isEmpty() || ! dtSession.substring(0,10).equals(oTools.getMaintenant().substring(0,10)))) {
            // On n'est pas en pari à une session valide
            // On termine la session en cours
            logout();
        }

        // Views are looked up once. The warehouse name is written only when it is not empty;
        // otherwise the current text stays.
        if(tvEntrepot == null)
            tvEntrepot = (TextView)findViewById(R.id.tv_vte_entrepot);
        if(tvUser == null)
            tvUser = (TextView)findViewById(R.id.tv_vte_user);
        if(entrepot != null && ! entrepot.isEmpty())
            tvEntrepot.setText(entrepot);
        // The user name is empty without a session.
        tvUser.setText(usager);
        if(btnLogin == null)
            btnLogin = (Button)findViewById(R.id.btn_vte_login);
        if(btnSignature == null)
            btnSignature = (Button)findViewById(R.id.btn_vte_sign_fact);
        if(btnFin == null)
            btnFin = (Button)findViewById(R.id.btn_vte_fin);

        // paramètres du libellé status sur la page
        String status = isLogin ?  getResources().getString(R.string.action_logout) : getResources().getString(R.string.action_login);
        btnLogin.setText(status);
        // Invoice signing is available only to a logged-in user.
        btnSignature.setEnabled(isLogin);
    }

    /**
     * Appeler l'activité de login
     */
    private void lancerLogin() {
        // l'appelant pour le retour vers le Menu Ventes
        oConfig.setParam("lastAppLogin", "4");

        Intent i;
        int messageApp = 4;

        // Voir la fonction de login
        //
        i = new Intent(this, LoginUserActivity.class);
        i.putExtra("appOrigine", messageApp);
        startActivity(i);
    }

    /**
     * Se rendre à l'activité de signature de factures
     *
     */
    private void lancerSignerFacture() {
        Intent i;

        i = new Intent(this, SignerFactureActivity.class);
        startActivity(i);
    }

    /**
     * Arrêter la session usager
     */
    private void logout() {
        // LogoutUsager is created only when a session is open. initControls then reads the state
        // again and refreshes the button label and the signature button.
        if (isLogin) {
            new LogoutUsager(this);
        }

        initControls();
    }

    /**
     * Arrêter l'application
     */
    private void exitApp() {
        // The session is closed before finish(). The logout in onDestroy then only refreshes the
        // screen, since no session is open.
        logout();
        finish();
    }

}
