/*
 * Shows the delivery module's main menu: login/logout, truck inspection, route-sheet
 * synchronisation, itinerary, pickup, delivery, messages and exit. On each resume, initControls
 * checks the stored session and ends it when the login stamp's prefix differs from today's. It
 * then calls refreshBoutons, which enables each button from the login state, document counts, the
 * truck-inspection flag and the message count. ServiceBg is started on resume when a connection
 * exists and stopped before most sub-screens open and when the activity is destroyed. Loading the
 * route sheet first pushes unsent documents, then refreshes the buttons when the load succeeds.
 */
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
 * Menu principal du module Livraison
 */
public class MainLivraison extends AppCompatActivity {
    /**
     * Holds the activity so that the route-sheet callback can build Documents with it.
     */
    private final Context CONTEXTE = this;
    private final String TAGLOG = MainLivraison.class.getSimpleName();

    private Configuration oConfig;
    private Outils oTools;
    private TextView tvEntrepot, tvUser;
    private Button btnSync, btnItineraire, btnRamassage, btnLivrer, btnMessages, btnLogin, btnInspecter, btnFin;

    private boolean isLogin;

    /**
     * Module code "1" is stored under currentModule. LoginUserActivity later receives the same
     * number as appOrigine. This local Configuration is separate from the field set in
     * initControls.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main_livraison );

        // Mémorise l'application courante :
        Configuration oConfig = new Configuration( this );
        oConfig.setParam( "currentModule", "1" );
    }


    /**
     * initControls runs before the listeners are attached because it looks up the button fields.
     * Re-attaching on each resume replaces the previous listeners rather than adding to them.
     */
    @Override
    protected void onResume() { super.onResume();
        initControls();


        btnLogin.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View value ) {
                // When logged in the button logs out, otherwise it opens the login screen.
                if ( isLogin ) { logout(); } else { lancerLogin(); }
            }
        });

        btnInspecter.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View value ) {
                lancerInspecter();
            }
        });

        btnSync.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // The sync button runs loadFeuilleRoute, which pushes unsent documents and then
                // loads the route sheet.
                Log.d( TAGLOG, "btnSync.setOnClickListener -> loadLivreurs()" );
                loadFeuilleRoute();
            }
        });

        btnItineraire.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Sends to VoirItinerary:
                lancerVoirItineraire();
            }
        });

        btnRamassage.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                lancerRamassage();
            }
        });


        btnLivrer.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // Ouvre l'interface de livraison:
                lancerLivraison();
            }
        });

        btnMessages.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // The View argument is not read, so null is passed.
                lancerVoirMessages( null );
            }
        });


        btnFin.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                exit_livraison();
            }
        });


        // Lance le service en tache de fond :
        if ( oTools.isConnected() )
            startService( new Intent( this, ServiceBg.class ) );

    }

    /**
     * The background service is also stopped before each sub-screen opens, and onResume starts it
     * again when a connection is available.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopService( new Intent( this, ServiceBg.class ) );
    }

    /**
     * Called on each resume and from logout. Config, tools and views are created only when null,
     * and the button states are then recomputed through refreshBoutons.
     */
    private void initControls() {
        isLogin = false;

        if ( oConfig == null )
            oConfig = new Configuration( this );

        if ( oTools == null )
            oTools = ( Outils )getApplication();

        if ( tvEntrepot == null )
            tvEntrepot = ( TextView )findViewById( R.id.tv_liv_entrepot );
        if ( tvUser == null )
            tvUser = ( TextView )findViewById( R.id.tv_liv_user );


        // Vérifie si le livreur est déjà connecté :
        isLogin = oConfig.isLogin();
        // Vérifie si la session est toujours valide :
        String dateLogin = oConfig.getParam( "dateLogin" );
        // The session survives only while the first ten characters of dateLogin equal those of
        // getMaintenant(). A missing or empty stamp also logs out. logout re-runs initControls, so
        // isLogin is re-read before the name below is shown.
        if ( isLogin )
            if ( dateLogin == null || dateLogin.isEmpty() || !dateLogin.substring( 0, 10 ).equals( oTools.getMaintenant().substring( 0, 10 ) ) )
                logout();


        String nomEntrepot = oConfig.getParam( "nomEntrepot" );
        if ( nomEntrepot != null && ! nomEntrepot.isEmpty() )
            tvEntrepot.setText( nomEntrepot );
        // Evaluated after the session check, so an expired session shows an empty user name.
        tvUser.setText( isLogin ? oConfig.getParam( "nomUsager" ) : "" );


        if ( btnLogin == null )
            btnLogin = ( Button )findViewById( R.id.btn_liv_login );
        if ( btnInspecter == null )
            btnInspecter = ( Button )findViewById( R.id.btn_liv_truck );
        if ( btnSync == null )
            btnSync = ( Button )findViewById( R.id.btn_liv_sync );
        if ( btnItineraire == null )
            btnItineraire = ( Button )findViewById( R.id.btn_liv_itin );
        if ( btnRamassage == null )
            btnRamassage = ( Button )findViewById( R.id.btn_liv_ramassage );
        if ( btnLivrer == null )
            btnLivrer = ( Button )findViewById( R.id.btn_liv_livrer );
        if ( btnMessages == null )
            btnMessages = ( Button )findViewById( R.id.btn_liv_message );
        if ( btnFin == null )
            btnFin = ( Button )findViewById( R.id.btn_liv_fin );

        // Must come after the lookups above, since every refresh method writes to the button
        // fields.
        refreshBoutons();
    }

    /**
     * Also called from the route-sheet callback, so the labels and enabled states follow the newly
     * loaded documents without a resume.
     */
    private void refreshBoutons() {
        refreshBtnLogin();
        refreshBtnSync();
        refreshBtnLivrer();
        refreshBtnInspecter();
        refreshBtnMessages();
        // Pickup depends only on the login state, not on any document count.
        btnRamassage.setEnabled( isLogin );
    }

    private void refreshBtnLogin() {
        btnLogin.setText( getResources().getString(isLogin ? R.string.action_logout : R.string.action_login) );
    }

    private void refreshBtnSync() {
        btnSync.setEnabled( isLogin );
        // The label changes to the reload text once any document is stored locally, for example
        // when the count is 3. With a count of 0 it shows the plain synchronisation text.
        if ( new Documents( this ).getCountDocus() > 0 )
            btnSync.setText( getResources().getString(R.string.sync_recharge) );
        else
            btnSync.setText( getResources().getString(R.string.synchronisation) );
    }

    private void refreshBtnLivrer() {
        // Counted once and used for both buttons. With 0 documents left to deliver, delivery and
        // itinerary stay disabled even when logged in.
        int countDocus2Delivered = new Documents(this).getCountDocus2Delivered();
        btnLivrer.setEnabled( isLogin && countDocus2Delivered > 0 );
        btnItineraire.setEnabled( isLogin && countDocus2Delivered > 0 );
    }

    private void refreshBtnInspecter() {
        String inspecteTruck = oConfig.getParam( "inspecteTruck" );
        // Only the exact value "1" counts as inspected. Null, empty, "2" or any other value
        // becomes "0", which leaves the inspect button enabled for a logged-in user.
        inspecteTruck = ( inspecteTruck == null || inspecteTruck.isEmpty() || !inspecteTruck.equals( "1" ) ? "0" : "1" );
        btnInspecter.setEnabled( isLogin && inspecteTruck.equals("0") );

        String camion = oConfig.getParam( "camion" );
        // The truck number is shown on a second line under the label only when logged in and a
        // non-empty camion value is stored.
        if ( isLogin && camion != null && ! camion.isEmpty() ) {
            btnInspecter.setText( getResources().getString(R.string.truck_inspecter) + "\n" + camion );
        } else {
            btnInspecter.setText( getResources().getString(R.string.truck_inspecter) );
        }
    }

    private void refreshBtnMessages() {
        MessagesCalbefen oMsgs = new MessagesCalbefen( this, 0, null, null, null, null, 0 );
        // Enabled only from the message count, independent of the login state.
        btnMessages.setEnabled( oMsgs.compterMessages() > 0 );
    }

    /**
     * Charge la feuille de route du livreur
     */
    private void loadFeuilleRoute() {
        // When online, documents not yet sent are handed to AutoSynchronization before the route
        // sheet is requested.
        if ( oTools.isConnected() ) {
            Documents oDocs = new Documents(this);
            if (oDocs.countDocusNotSent2Calbefen() > 0) {
                new AutoSynchronization( this );
            }
        }


        // The route sheet loads only for a logged-in user. A failed load leaves the buttons as
        // they were.
        if ( isLogin ) {
            Documents oDocus = new Documents( CONTEXTE );
            oDocus.loadFeuilleRoute( new InterfaceBooleenne() {
                @Override
                public void wasMade( boolean fait ) {
                    if (fait) refreshBoutons();
                }
            } );
        }
    }


    /**
     * Lance l'itinéraire de livraison
     */
    private void lancerVoirItineraire() {
        // The background service is stopped before each sub-screen opens. onResume restarts it
        // when this menu returns and a connection is available.
        stopService( new Intent( this, ServiceBg.class ) );
        startActivity( new Intent( this, VoirItineraireActivity.class ) );
    }

    /**
     * Lance la livraison
     */
    private void lancerLivraison() {
        stopService( new Intent( this, ServiceBg.class ) );
        startActivity( new Intent( this, LivraisonActivity.class ) );
    }


    private void lancerInspecter() {
        stopService( new Intent( this, ServiceBg.class ) );
        startActivity( new Intent( this, InspecterTruckActivity.class ) );
    }


    private void lancerLoginLivreur() {
        stopService( new Intent( this, ServiceBg.class ) );
        startActivity( new Intent( this, LoginLivreurActivity.class ) );
    }


    /**
     * Passes 1 as appOrigine so the login screen knows it was opened from the delivery module.
     */
    private void lancerLogin() {
        Log.d( TAGLOG, "lancerLogin()..." );
        stopService( new Intent( this, ServiceBg.class ) );

        Intent intent = new Intent( this, LoginUserActivity.class );
        intent.putExtra( "appOrigine", 1 );
        startActivity( intent );

    }


    private void lancerRamassage() {
        stopService( new Intent( this, ServiceBg.class ) );
        startActivity( new Intent( this, RamassageActivity.class ) );
    }


    /**
     * The View parameter is unused, so it can be called with null.
     */
    private void lancerVoirMessages( View view ) {
        startActivity( new Intent( this, GestionMessagesActivity.class ) );
    }


    /**
     * Il s'agit d'un logout pour tout type d'utilisateur : Livreur ou autre
     */
    private void logout() {
        // Checks the stored configuration rather than the isLogin field, so LogoutUsager runs only
        // when a session is really recorded. initControls still runs in both cases.
        if ( oConfig.isLogin() )
            new LogoutUsager( this );

        // Rafraichit l'interface visuelle de l'application :
        initControls();
    }


    /**
     * Ends the session, then finishes the activity. onDestroy then stops ServiceBg.
     */
    private void exit_livraison() {
        // Met fin à la session utilisateur dans l'application:
        logout();

        // Libère l'application :
        finish();
    }

}
