/*
 * Picking ("Cueillettes") module menu that enables its buttons from the login state and from
 * pending work recorded by Picking. Each onResume runs initControls, which ends a login not dated
 * today, finds the views and calls miseAjourBoutons. onResume then attaches listeners and, when
 * connected, sends pending moves. It reloads the remisage table when its update stamp is missing
 * or stale, and starts ServiceBg when connected. ServiceBg is stopped in onDestroy and before the
 * login and pickup screens open. Login, logout and exit first send the current picking status and
 * a sign-out through lastDataSubmission.
 */
package com.calbefen.m_calbefen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class MainCueillettesActivity extends AppCompatActivity {
    /**
     * Activity reference for the anonymous callbacks, where "this" would be the inner class.
     */
    private final Context CONTEXTE = this;
    private final String TAGLOG = MainCueillettesActivity.class.getSimpleName();

    private Configuration   oConfig;
    private Outils          oTools;
    private String          idEntrepot,
                            idPicker;
    private boolean         isLogin;

    private TextView tvEntrepot, tvUser;
    private Button  btnLogin,
            btnConfDocLiv, btnDeplacerRem,
            btnRamasser, btnDeplacerPrd, btnSyncPicking, btnSyncLocations,
            btnMessages,  btnFin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_cueillettes);

        // A throwaway Configuration is used because oConfig is only created later in initControls;
        // "5" is stored once, on creation.
        new Configuration(this).setParam("currentModule", "5");
    }

    @Override
    protected void onResume() {
        super.onResume();
        initControls();

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Chooses between logout and login from isLogin as last read by initControls or
                // miseAjourBoutons.
                if (isLogin) {
                    logout();
                } else {
                    lancerLogin();
                }
            }
        });
        btnSyncPicking.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                downloadWorkorder();
            }
        });
        btnRamasser.setOnClickListener(new View.OnClickListener() {
            @Override  public void onClick(View v) {
                lancerLoadWorkorder();
            }
        });
        btnDeplacerPrd.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                lancerDeplacerPrd();
            }
        });
        btnDeplacerRem.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                lancerDeplacementsRem();
            }
        });
        btnSyncLocations.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                lancerSynchroniser();
            }
        });
        btnMessages.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                lancerVoirMessages(null);
            }
        });
        btnConfDocLiv.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                lancerConfirmationDocuments(null);
            }
        });
        btnFin.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                exitApp();
            }
        });

        // Envoi des déplacements courants
        if(oTools.isConnected()) {
            // Pending moves are sent before the remisage table may be reloaded below.
            miseAjourDeplacements();
        }

        // Détermine si la table remisage doit être actualisée
        String strDateUpdate = oConfig.getParam("updateRemisage");
        // miseAjourRemisage does nothing while offline, so this condition can stay true across
        // resumes until a connected reload happens.
        if (strDateUpdate == null || strDateUpdate.isEmpty()
                || oTools.isPastDate(strDateUpdate) // update à cette date && n'a pas été fait
                || oTools.isPastHour(strDateUpdate, 3) ) { // update durant cette date && 3 hres sont passées
            miseAjourRemisage();
        }
        if (oTools.isConnected()) {
            // Started on every connected resume; it is stopped in onDestroy, lancerLogin and
            // lancerLoadWorkorder.
            startService(new Intent(this, ServiceBg.class));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy(); // activité terminée, on arrête le service
        Log.d(TAGLOG, "onDestroy()......");
        // stopService is called even when the service was never started, for example when the
        // activity was always offline.
        stopService(new Intent(this, ServiceBg.class));
    }

    private void initControls() {
        if (oConfig == null) {
            oConfig = new Configuration(this);
        }

        if (oTools == null) {
            oTools = (Outils) this.getApplication();
        }

        isLogin     = oConfig.isLogin();

        idEntrepot = oConfig.getParam("idEntrepot");
        String nomEntrepot  = oConfig.getParam("nomEntrepot"),
               nomUsager    = "";
        // The user id and name are read only for a logged-in user; otherwise both stay empty.
        idPicker    = isLogin ? oConfig.getParam("idUsager") : "";
        nomUsager   = isLogin ? oConfig.getParam("nomUsager") : "";
        String dateLogin   = oConfig.getParam("dateLogin");

        // S'assurer qu'il n'y a pas d'ancienne session de journées passées
        if (isLogin && (dateLogin == null || dateLogin.isEmpty()
                || !dateLogin.substring(0,10).equals(oTools.getMaintenant().substring(0,10)))) {
            // On the first pass this runs before any button is found; miseAjourBoutons returns
            // early in that case.
            logout();
        }

        if (tvEntrepot == null) {
            tvEntrepot = (TextView) findViewById(R.id.tv_mnu_pick_entrepot);
        }
        if (tvUser == null) {
            tvUser = (TextView) findViewById(R.id.tv_mnu_pick_user);
        }
        if (nomEntrepot != null && !nomEntrepot.isEmpty()) {
            tvEntrepot.setText(nomEntrepot);
        }
        tvUser.setText(nomUsager);

        if (btnLogin == null) {
            btnLogin = (Button) findViewById(R.id.btn_mnu_pick_login);
        }

        if (btnConfDocLiv == null) {
            btnConfDocLiv = (Button) findViewById(R.id.btn_mnu_pick_conf_doc);
        }

        if (btnSyncPicking == null) {
            btnSyncPicking = (Button) findViewById(R.id.btn_mnu_pick_load_wo);
        }
        if (btnRamasser == null) {
            btnRamasser = (Button) findViewById(R.id.btn_mnu_pick_job);
        }

        if (btnDeplacerPrd == null) {
            btnDeplacerPrd = (Button) findViewById(R.id.btn_pick_deplacer);
        }
        if (btnDeplacerRem == null) {
            btnDeplacerRem = (Button) findViewById(R.id.btn_pick_deplacer_remisage);
        }

        if (btnMessages == null) {
            btnMessages = (Button) findViewById(R.id.btn_pick_message);
        }

        if (btnSyncLocations == null) {
            btnSyncLocations = (Button) findViewById(R.id.btn_pick_sync_locations);
        }

        if (btnFin == null) {
            btnFin = (Button) findViewById(R.id.btn_mnu_pick_fin);
        }

        btnLogin.setText(getResources().getString(isLogin ? R.string.action_logout : R.string.action_login));

        // On vérifie s'il existe au moins un travail de ramassage et de dépôt
        miseAjourBoutons();
    }

    private void miseAjourBoutons() {
        // isLogin is re-read before the guard, so the field is current even when the buttons are
        // not yet referenced.
        isLogin = oConfig.isLogin();
        // Les boutons ne sont pas encore référencés (logout pendant initControls)
        if (btnLogin == null) {
            return;
        }

        btnLogin.setText(getResources().getString(isLogin ? R.string.action_logout : R.string.action_login));
        tvUser.setText(isLogin ? oConfig.getParam("nomUsager") : "");

        // Downloading a new workorder is allowed only when logged in and Picking reports nothing
        // still waiting to be sent.
        btnSyncPicking.setEnabled(isLogin && !new Picking(CONTEXTE).isPending2Send());
        btnDeplacerPrd.setEnabled(isLogin);
        btnDeplacerRem.setEnabled(isLogin);
        btnConfDocLiv.setEnabled(isLogin);

        // On vérifie s'il existe au moins un travail de ramassage et de dépôt
        int qteValides = 0;
        // Counts work only when Picking reports something to pick up. Example: a count of 3 gives
        // the pick_ramasser text followed by an arrow and "3"; a count of 0 leaves the plain text.
        if (new Picking(CONTEXTE).isPending2PickUp()) {
            qteValides = new Picking(CONTEXTE).countPickering(8);
        }
        String libelle = qteValides > 0 ? CONTEXTE.getString(R.string.pick_ramasser) + " \u2192  " + qteValides : CONTEXTE.getString(R.string.pick_ramasser);
        boolean deposer  = new Picking(CONTEXTE).isPending2Deposit();
        btnRamasser.setText(libelle);
        // Picking stays reachable with nothing to pick up, as long as Picking reports something to
        // deposit.
        btnRamasser.setEnabled(isLogin && (qteValides > 0 || deposer) );
        btnSyncLocations.setEnabled(isLogin);
        // Messages depend only on the message count, not on the login state.
        btnMessages.setEnabled(new MessagesCalbefen(this, 0, null, null, null, null, 0).compterMessages() > 0);
    }

    /**
     * Mise à jour des bin locations
     */
    private void miseAjourEmplacements() {
        new Emplacements(CONTEXTE).loadEmplacements(idEntrepot, new InterfaceBooleenne() {
            // Only a successful load shows a toast; the buttons are not refreshed here.
            @Override public void wasMade(boolean isDone) {
                if (isDone) oTools.msgToast(CONTEXTE, CONTEXTE.getString(R.string.sync_locations_updated), true);
            }
        });
    }


    /**
     * Mise à jour du remisage
     */
    private void miseAjourRemisage()     {
        if(oTools.isConnected()) {
            oTools.msgToast(CONTEXTE, getString(R.string.msg_updating_remisage), true);
            // onResume already runs on the main thread, so posting to the main looper defers the
            // load and the button refresh until the current onResume work has finished.
            Handler handler = new Handler( Looper.getMainLooper() );
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new Remisage(CONTEXTE).loadRemisage(idEntrepot, 1);
                    miseAjourBoutons();
                }
            });
        }
    }

    private void miseAjourDeplacements() {
        new Remisage(this).envoyerDeplacements2Calbefen();
    }

    private void downloadWorkorder() {
        new Picking(CONTEXTE).downloadWorkorder(idPicker, new InterfaceBooleenne() {
            @Override public void wasMade(boolean wasDone) {
                // Buttons are refreshed only after a successful download, so the pick count and
                // label update.
                if (wasDone) {
                    miseAjourBoutons();
                }
            }
        });
    }

    private void lancerLogin(){
        // The background service is stopped and the current status and sign-out are sent before
        // the login screen opens; appOrigine 5 matches this module's number.
        stopService(new Intent(this, ServiceBg.class));
        lastDataSubmission();
        Intent prochainActivity = new Intent(this, LoginUserActivity.class);
        prochainActivity.putExtra("appOrigine", 5);
        startActivity(prochainActivity);
    }

    private void lancerLoadWorkorder() {
        // The service is stopped while picking; onResume starts it again on return when a
        // connection is available.
        stopService(new Intent(this, ServiceBg.class));
        startActivity(new Intent(this, PickupActivity.class));
    }


    private void lancerVoirMessages(View v) {
        Intent prochainActivity = new Intent(this, GestionMessagesActivity.class);
        startActivity(prochainActivity);
    }

    private void lancerConfirmationDocuments(View v) {
        Intent prochainActivity = new Intent(this, ConfimDeliveryDocusActivity.class);
        startActivity(prochainActivity);
    }

    private void lancerSynchroniser() {
        Intent prochainActivity = new Intent(this, SyncPickingsActivity.class);
        startActivity(prochainActivity);
    }

    private void lancerDeplacerPrd() {
        Intent prochainActivity = new Intent(this, MoveProductActivity.class);
        startActivity(prochainActivity);
    }

    private void lancerDeplacementsRem() {
        Intent prochainActivity = new Intent(this, DeplacementRemisageActivity.class);
        startActivity(prochainActivity);
    }

    private void logout() {
        // Status and sign-out are sent even when nobody is logged in; only the LogoutUsager call
        // depends on isLogin.
        lastDataSubmission();
        if (isLogin) {
            new LogoutUsager(this);
        }
        miseAjourBoutons();
    }

    private void lastDataSubmission() {
        // envoi la sauvegarde du travail courant
        new Picking(this).envoyerStatus2Calbefen();
        // envoi du logout aux serveurs
        new Picking(this).signOut();
    }

    private void exitApp() {
        // Logs out first, then finishes only this activity; unlike the main menu's exit, the
        // process keeps running.
        logout();
        finish();
    }



}
