package com.calbefen.m_calbefen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Main menu of the workshop module. Module code 6 is written to currentModule and sent as
 * appOrigine to the login screen.
 */
public class MainWorkshopActivity extends AppCompatActivity {
    private final Context CONTEXTE = this;
    private final String TAGLOG = MainWorkshopActivity.class.getSimpleName();

    private Outils oTools;
    private Configuration oConfig;

    private TextView tvEntrepot, tvUser;
    private Button btnLogin, btnSyncWo, btnVoirWo, btnWorkshop, btnFin;

    private String idAtelier;
    private String idMechanic;
    private String nomUsager;
    private boolean isLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_workshop);
        Log.d(TAGLOG, "onCreate().....");

        new Configuration(this).setParam("currentModule", "6");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // initControls must run first, because it fills the button fields that the listeners are
        // attached to.
        Log.d(TAGLOG, "onResume().....");
        // Initialiser les contrôles du menu
        //
        initControls();

        // gérer les événements de l'utilisateur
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

        btnSyncWo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAGLOG, "btnSyncWo(): isLogin=" + isLogin);
                loadWorkorder();
            }
        });

        btnVoirWo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        btnWorkshop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                workshop();
            }
        });

        btnFin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitApp();
            }
        });

        // Lancer le service d'arrière plan si le téléphone est connecté à internet
        //
        if(oTools.isConnected()) {
            // The background service runs while this menu is shown. It is started here when
            // connected, and stopped before login, before the workshop screen and on destroy.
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
        Log.d(TAGLOG, "onDestroy()......");

        Intent i = new Intent(this, ServiceBg.class);
        stopService(i);
    }


    /**
     * Initialiser les contrôles du menu
     */
    private void initControls() {
        Log.d(TAGLOG, "initControls(0).....");
        if(oConfig == null) {
            oConfig = new Configuration(this);
        }

        if(oTools == null) {
            oTools = ((Outils)getApplication());
        }

        // Vérifier si on est dans une session utilisateur valide
        //
        String dtSession = oConfig.getParam("dateLogin");
        // When oConfig.logout() succeeds, the nested initControls has already set isLogin again,
        // so the values below use the closed session.
        isLogin = oConfig.isLogin();
        // The session is valid only while the first ten characters of dateLogin match those of
        // getMaintenant(). A missing or empty dateLogin closes it.
        if(isLogin && (dtSession == null || dtSession.isEmpty() || ! dtSession.substring(0,10).equals(oTools.getMaintenant().substring(0,10)))) {
            // On n'est pas en pari à une session valide
            // On termine la session en cours
            logout();
        }

        idAtelier = oConfig.getParam("idEntrepot");
        String entrepot = oConfig.getParam("nomEntrepot");
        // The mechanic id and user name are blank without a session.
        idMechanic = isLogin ? oConfig.getParam("idUsager") : "";
        nomUsager = isLogin ? oConfig.getParam("nomUsager") : "";

        if(tvEntrepot == null)
            tvEntrepot = (TextView)findViewById(R.id.mnu_ws_entrepot);
        if(tvUser == null)
            tvUser = (TextView)findViewById(R.id.mnu_ws_user);
        if(entrepot != null && ! entrepot.isEmpty())
            tvEntrepot.setText(entrepot);
        if(btnLogin == null)
            btnLogin = (Button)findViewById(R.id.btn_ws_login);
        if(btnSyncWo == null)
            btnSyncWo = (Button)findViewById(R.id.btn_ws_download_wo);
        if(btnVoirWo == null)
            btnVoirWo = (Button)findViewById(R.id.btn_ws_see_wo);
        if(btnWorkshop == null)
            btnWorkshop = (Button)findViewById(R.id.btn_ws_workshop);
        if(btnFin == null)
            btnFin = (Button)findViewById(R.id.btn_ws_exit);

        // This must follow the assignments above, because miseAjourBoutons uses nomUsager and the
        // button fields.
        miseAjourBoutons();

        Log.d(TAGLOG, "initControls(f).....");
    }

    /**
     * Mettre à jour les 4 boutons du menu atelier
     *
     */
    private void miseAjourBoutons() {
        // isLogin is read again so the buttons match the stored session. This also holds when
        // called back after a work order download.
        isLogin = oConfig.isLogin();
        String status = isLogin ?  getResources().getString(R.string.action_logout) : getResources().getString(R.string.action_login);
        btnLogin.setText(status);
        tvUser.setText(isLogin ? nomUsager : "");

        // les boutons suivants sont actifs si l'usager est identifié
        // Pas testé pour les droits usager
        //
        btnSyncWo.setEnabled(isLogin);
        // Download, view and workshop are enabled only for a logged-in user.
        btnVoirWo.setEnabled(isLogin);
        btnWorkshop.setEnabled(isLogin);
    }

    /**
     * Opens the login screen with origin 6. The background service is stopped first, and onResume
     * starts it again on return when connected.
     */
    private void lancerLogin() {
        Log.d(TAGLOG, "lancerLogin()()...");
        // Dans le cas où le service d'arrière plan est actif
        // Arrêter le service
        //
        Intent i;
        i = new Intent(this, ServiceBg.class);
        stopService(i);

        // lancer la fonction de login
        //
        int messageApp = 6;

        i = new Intent(this, LoginUserActivity.class);
        i.putExtra("appOrigine", messageApp);
        startActivity(i);
    }

    /**
     * Downloads work orders for warehouse idEntrepot and the logged-in mechanic. Without a session
     * it does nothing, and the buttons are refreshed only when the callback reports success.
     */
    private void loadWorkorder() {
        Log.d(TAGLOG, "loadWorkorder(0) -> isLogin=" + isLogin);
        if(isLogin) {
            Workshop oWorkshop = new Workshop(CONTEXTE);
            oWorkshop.loadWorkorder(idAtelier, idMechanic, new InterfaceBooleenne() {
                @Override
                public void wasMade(boolean b) {
                    Log.d(TAGLOG, "loadWorkorder() -> fait=" + b);
                    if(b) {
                        miseAjourBoutons();
                    }
                }
            });
        }
    }


    /**
     * Arrêter la session usager
     */
    private void logout() {
        // The screen is refreshed only when Configuration reports that the logout was done;
        // otherwise nothing changes.
        if (oConfig.logout()) {
            new LogoutUsager(this);
            initControls();
        }
    }

    /**
     * Poste de travail pour les "mécanos"
     *
     */
    private void workshop() {
        // Lancer la fonction de travail avec les WO non terminés
        //
        Intent i;
        // The service is stopped before the workshop screen, and onResume restarts it on return
        // when connected.
        i = new Intent(this, ServiceBg.class);
        stopService(i);

        i = new Intent(this, WorkshopActivity.class);
        startActivity(i);
    }

    /**
     * Fin de l'application
     */
    private void exitApp() {
        // The session is closed before finish(), and onDestroy then stops the background service.
        logout();
        finish();
    }
}
