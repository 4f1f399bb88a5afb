/*
 * Shows the inventory module's main menu and opens its screens (synchronisation, reception,
 * inventory count, barcode collection, supplies pre-order and login) with startActivity. The
 * stored session is re-read on every resume. initControls looks up the views once, ends a session
 * whose login stamp no longer matches today's prefix, sets the button labels and enabled states,
 * and runs the location download and barcode upload. onResume then attaches the listeners and
 * starts ServiceBg when a connection exists, and onDestroy stops it. Logging out calls
 * LogoutUsager and then initControls again.
 */
package com.calbefen.m_calbefen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * Interface principale du module inventaire
 * Regroupe et lance les différentes fonctions du module :
 * ->	Login utilisateur
 * ->	Synchronisation
 * ->	Saisie de réception
 * ->	Collecte des barcodes
 * ->	Saisie de l'inventaire
 * ->	Pré-commande des fournitures
 */
public class MainInventaireActivity extends AppCompatActivity {
    /**
     * Holds the activity itself so that the anonymous location callback can pass it to msgToast
     * and getString.
     */
    private final Context CONTEXTE = this;
    private final String TAGLOG = "MainInventaireAct";

    private Configuration oConfig;
    private Outils oTools;
    private TextView tvEntrepot, tvUser;
    private Button btnLogin, btnSync, btnReception, btnInventaire, btnPreOrdreSupp, btnCollect, btnFin;
    private boolean isLogin;


    /**
     * Module code "2" is stored under currentModule. The same code goes out as lastAppLogin and
     * appOrigine when the login screen opens. This local Configuration is separate from the field,
     * which initControls fills later.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main_inventaire );

        // Mémorise l'application courante :
        Configuration oConfig = new Configuration( this );
        oConfig.setParam( "currentModule", "2" );


    }

    /**
     * initControls must run first: it looks up the button fields that the listeners below are
     * attached to. setOnClickListener replaces any earlier listener, so attaching them again on
     * each resume does not stack handlers.
     */
    @Override
    protected void onResume() {
        super.onResume();

        initControls();


        btnLogin.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                // One button toggles the session: when logged in it logs out, otherwise it opens
                // the login screen.
                if ( isLogin ) { logout(); } else { lancerLogin(); }
            }
        });

        btnSync.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                lancerSynchroniser();
            }
        });

        btnReception.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                lancerReception();
            }
        });

        btnPreOrdreSupp.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                lancerPreOrderSupp();
            }
        });

        btnInventaire.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                lancerInventaire();
            }
        });

        btnCollect.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                lancerCollectBarcode();
            }
        });


        btnFin.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                exit_inventaire();
            }
        });


        // Lance le service en tache de fond :
        if ( oTools.isConnected() )
            startService( new Intent( this, ServiceBg.class ) );

    }
    /**
     * Pairs with the start in onResume. stopService on a service that is not running only returns
     * false.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopService( new Intent( this, ServiceBg.class ) );
    }


    /**
     * Initialisations ...
     */
    private void initControls() {
        // Runs on every resume and after each logout. Each field is created or looked up only when
        // still null, so later calls reuse the same views and only refresh text and enabled states
        // from the stored configuration.
        isLogin = false;

        if ( oConfig == null )
            oConfig = new Configuration( this );

        if ( oTools == null )
            oTools = ( Outils )getApplication();

        if ( tvEntrepot == null )
            tvEntrepot = ( TextView )findViewById( R.id.tv_inv_entrepot );
        if ( tvUser == null )
            tvUser = ( TextView )findViewById( R.id.tv_inv_user );

        // Vérifie si l'utilisateur est déjà connecté :
        isLogin = oConfig.isLogin();
        String idEntrepot = oConfig.getParam( "idEntrepot" );
        String nomEntrepot = oConfig.getParam( "nomEntrepot" );
        // Vérifie si la session est toujours valide :
        String dateLogin = oConfig.getParam( "dateLogin" );
        // A session is kept only while the first ten characters of dateLogin match those of
        // getMaintenant(). A missing or empty stamp also ends it. logout re-enters initControls,
        // which reads isLogin again from the configuration.
        if ( isLogin )
            if ( dateLogin == null || dateLogin.isEmpty() || !dateLogin.substring( 0, 10 ).equals( oTools.getMaintenant().substring( 0, 10 ) ) )
                logout();
        // Read after the session check, so a logout leaves no user name shown.
        String nomUsager = ( ( !isLogin ) ? "" : oConfig.getParam( "nomUsager" ) );

        // An empty or missing warehouse name leaves the view's current text untouched.
        if ( nomEntrepot != null && ! nomEntrepot.isEmpty() )
            tvEntrepot.setText( nomEntrepot );
        tvUser.setText( nomUsager );

        if ( btnLogin == null )
            btnLogin = ( Button )findViewById( R.id.btn_inv_login );
        if ( btnSync == null )
            btnSync = ( Button )findViewById( R.id.btn_inv_sync );
        if ( btnReception == null )
            btnReception = ( Button )findViewById( R.id.btn_inv_reception );
        if ( btnInventaire == null )
            btnInventaire = ( Button )findViewById( R.id.btn_inv_prise );
        if ( btnCollect == null )
            btnCollect = ( Button )findViewById( R.id.btn_inv_collect );
        if ( btnPreOrdreSupp == null )
            btnPreOrdreSupp = ( Button )findViewById( R.id.btn_pre_ordre_supplies );
        if ( btnFin == null )
            btnFin = ( Button )findViewById( R.id.btn_inv_fin );


        // Every function button except Fin depends on the login state. Fin stays usable so the
        // module can always be left.
        String libelleLogin = getResources().getString( isLogin ? R.string.action_logout : R.string.action_login );
        btnLogin.setText( libelleLogin );
        btnSync.setEnabled( isLogin );
        btnReception.setEnabled( isLogin );
        btnInventaire.setEnabled( isLogin );
        btnCollect.setEnabled( isLogin );
        btnPreOrdreSupp.setEnabled( isLogin );

        // Locations are downloaded only while updateEmplacements is empty. The callback shows a
        // toast only when the load reports success, and a failure stays silent.
        String majEmplacements = oConfig.getParam( "updateEmplacements" );
        if ( majEmplacements == null || majEmplacements.isEmpty() ) {
            Emplacements oEmplacs = new Emplacements( this );
            oEmplacs.loadEmplacements( idEntrepot, new InterfaceBooleenne () {
                @Override
                public void wasMade( boolean fait ) {
                    if ( fait )
                        oTools.msgToast( CONTEXTE, CONTEXTE.getString( R.string.sync_locations_updated ), true );
                }
            } );
        }

        // Runs on every initControls call, whatever the login state, so barcodes are pushed on
        // each resume and again after each logout.
        Produits produits = new Produits( this );
        produits.sendBarcodes2Calbefen();

    }


    private void lancerSynchroniser() {
        startActivity( new Intent( this, SyncInventaireActivity.class ) );
    }

    private void lancerReception() {
        startActivity( new Intent( this, ReceptionProduitsActivity.class ) );
    }

    private void lancerInventaire() {
        startActivity( new Intent( this, PriseInventaireActivity.class ) );
    }

    private void lancerPreOrderSupp() {
        startActivity( new Intent( this, PreOrderdSuppliesActivity.class ) );
    }


    /**
     * Module code "2" is recorded as the last login origin and also sent to LoginUserActivity as
     * the int extra appOrigine.
     */
    private void lancerLogin() {
        oConfig.setParam( "lastAppLogin", "2" );

        Intent intent = new Intent( this, LoginUserActivity.class );
        intent.putExtra( "appOrigine", 2 );
        startActivity( intent );
    }

    private void lancerCollectBarcode() {
        startActivity( new Intent( this, RamasserBarcodesActivity.class ) );
    }


    /**
     * LogoutUsager is built only for what its constructor does. initControls then redraws the
     * labels and button states.
     */
    private void logout() {
        new LogoutUsager( this );

        initControls();
    }

    /**
     * The session is closed before finish(). finish() then leads to onDestroy, which stops
     * ServiceBg.
     */
    private void exit_inventaire() {
        logout();

        // Finalise l'interface de l'application :
        finish();
    }


}
