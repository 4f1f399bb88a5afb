/*
 * Shows the storage (remisage) module's main menu and launches its screens: synchronisation,
 * delivery, moves, inventory count and login. Reception is kept hidden. On each resume,
 * initControls reads the session, warehouse id and name, and ends an expired session. When a
 * connection exists, reception and move documents are then sent through Remisage before ServiceBg
 * starts. Locations and storage documents are downloaded again when their stored stamps are empty
 * or reported past by Outils. The warehouse id that initControls stores in a field is shared by
 * both downloads.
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
 * Interface principale du module remisage
 * Regroupe et lance les différentes fonctions du module :
 * ->	Login utilisateur
 * ->	Synchronisation des documents de remisage
 * ->	Saisie de la réception
 * ->	Livraisons
 * ->	Déplacements
 * ->	Saisie de l'inventaire
 */
public class MainRemisageActivity extends AppCompatActivity {
    /**
     * Holds the activity so that the location callback can show its toast and read the string.
     */
    private final Context contexte = this;
    private final String TAGLOG = MainRemisageActivity.class.getSimpleName();

    private Configuration oConfig;
    private Outils oTools;
    private TextView tvEntrepot, tvUser;
    private Button btnLogin, btnSync, btnReception, btnInventaire, btnDeplacer, btnLivraison, btnFin;
    private boolean isLogin;
    private String idEntrepot;


    /**
     * Module code "3" is stored under currentModule. The same code is used for lastAppLogin and
     * appOrigine at login. The local Configuration here is separate from the field.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main_remisage );

        // Mémorise l'application courante :
        Configuration oConfig = new Configuration( this );
        oConfig.setParam( "currentModule", "3" );
    }

    /**
     * initControls must come first. It sets oTools, which the connection checks below need, and
     * idEntrepot, which both downloads use, and it looks up the buttons that get listeners.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initControls();

        btnLogin.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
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

        btnLivraison.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                lancerLivrasion();
            }
        });

        btnInventaire.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                lancerPriseInventaire();
            }
        });

        btnDeplacer.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                lancerDeplacements();
            }
        });


        btnFin.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                exit_remisage();
            }
        });

        // Local reception and move documents are sent before the service starts and before
        // anything is downloaded.
        if ( oTools.isConnected() ) {
            // Envoie les documents de réception du remîsage à CALBEFEN
            envoyerReception2Calbefen();

            // Envoie les documents de déplacements du remîsage à CALBEFEN
            envoyerDeplacements2Calbefen();
        }

        // Lance le service en tache de fond :
        if ( oTools.isConnected() )
            startService( new Intent( this, ServiceBg.class ) );

        // Met à jour le fichier des emplacements :
        updateEmplacements();

        // Charge les documents de remisage :
        updateRemisage();
    }
    /**
     * Stops the service started in onResume. When it is not running, stopService only returns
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
        // Runs on each resume and from logout. Config, tools and views are created only when still
        // null, and the labels and enabled states are then recomputed from the stored session.
        if ( oConfig == null )
            oConfig = new Configuration(this);

        if ( oTools == null )
            oTools = ( Outils )getApplication();

        isLogin = oConfig.isLogin();
        // Kept in a field, not a local, because updateEmplacements and updateRemisage pass it to
        // their loaders.
        idEntrepot = oConfig.getParam( "idEntrepot" );
        String nomEntrepot = oConfig.getParam( "nomEntrepot" );
        // Vérify if the session is still valid :
        String dateLogin = oConfig.getParam( "dateLogin" );
        // The session is kept only while the first ten characters of dateLogin match those of
        // getMaintenant(). A missing or empty stamp also logs out, and logout re-enters
        // initControls, which re-reads isLogin.
        if ( isLogin )
            if ( dateLogin == null || dateLogin.isEmpty() || !dateLogin.substring( 0, 10 ).equals( oTools.getMaintenant().substring( 0, 10 ) ) )
                logout();
        // Read after the session check, so an expired session shows an empty user name.
        String nomUsager = ( ( !isLogin ) ? "" : oConfig.getParam( "nomUsager" ) );

        if ( tvEntrepot == null )
            tvEntrepot = ( TextView )findViewById( R.id.tv_rem_entrepot );
        if ( tvUser == null )
            tvUser = ( TextView )findViewById( R.id.tv_rem_user );

        if ( nomEntrepot != null && !nomEntrepot.isEmpty() )
            tvEntrepot.setText( nomEntrepot );
        tvUser.setText( nomUsager );

        if ( btnLogin == null )
            btnLogin = ( Button )findViewById( R.id.btn_rem_login );
        if ( btnSync == null )
            btnSync = ( Button )findViewById( R.id.btn_rem_sync );
        if ( btnReception == null )
            btnReception = ( Button )findViewById( R.id.btn_rem_reception );
        if ( btnLivraison == null )
            btnLivraison = ( Button )findViewById( R.id.btn_rem_livraison );
        if ( btnDeplacer == null )
            btnDeplacer = ( Button )findViewById( R.id.btn_rem_deplacer );
        if ( btnInventaire == null )
            btnInventaire = ( Button )findViewById( R.id.btn_rem_invent );
        if ( btnFin == null )
            btnFin = ( Button )findViewById( R.id.btn_rem_fin );


        String libelleLogin = getResources().getString( isLogin ? R.string.action_logout : R.string.action_login );
        btnLogin.setText( libelleLogin );
        // Sync needs both a connection and a login. The connection is sampled only when
        // initControls runs, so the state is not updated until the next resume or logout.
        btnSync.setEnabled( oTools.isConnected() && isLogin );
        btnLivraison.setEnabled( isLogin );
        btnInventaire.setEnabled( isLogin );

        btnReception.setEnabled( isLogin );
        // Hidden on every refresh. GONE also removes the button's space from the layout, whatever
        // its enabled state.
        btnReception.setVisibility( View.GONE );

        btnDeplacer.setEnabled( isLogin );

    }


    /**
     * Télécharge les ( contenants ) emplacements de remisage
     */
    private void updateEmplacements() {
        // Télécharge le fichier des emplacements :
        String updateEmplacements = oConfig.getParam( "updateEmplacements" );
        // A download happens when the stored stamp is missing or empty, or when either Outils
        // check on it (isPastDate, or isPastHour with 3) returns true. The toast appears only when
        // the load succeeds.
        if ( updateEmplacements == null || updateEmplacements.isEmpty() || oTools.isPastDate( updateEmplacements ) || oTools.isPastHour( updateEmplacements, 3 ) ) {
            Emplacements oEmplacs = new Emplacements( this );
            oEmplacs.loadEmplacements( idEntrepot, new InterfaceBooleenne() {
                @Override
                public void wasMade( boolean fait ) {
                    if ( fait ) {
                        oTools.msgToast(contexte, contexte.getString( R.string.sync_locations_updated ), true);
                    }
                }
            } );
        }
    }

    private void updateRemisage() {
        // Charge les documents de remisage - les récupérer :
        String updateRemisage = oConfig.getParam( "updateRemisage" );
        // Uses the same refresh rule as the locations, applied to the updateRemisage stamp.
        if ( updateRemisage == null || updateRemisage.isEmpty() || oTools.isPastDate( updateRemisage ) || oTools.isPastHour( updateRemisage, 3 ) ) {
            // The toast is shown before the load starts, so it appears even if the load later
            // fails.
            oTools.msgToast( this, getString( R.string.msg_updating_remisage ), true );
            Remisage oRemisage = new Remisage( this );
            oRemisage.loadRemisage( idEntrepot, 1 );
        }
    }


    /**
     * Génère et transmet à CALBEFEN les documents de réception faits auprès du remisage
     */
    private void envoyerReception2Calbefen() {
        // Each send builds its own Remisage for this context.
        Remisage oRemisage = new Remisage( this );
        oRemisage.envoyerReception2Calbefen();
    }


    private void envoyerDeplacements2Calbefen() {
        Remisage oRemisage = new Remisage( this );
        oRemisage.envoyerDeplacements2Calbefen();
    }


    private void lancerSynchroniser() {
        startActivity( new Intent( this, SyncRemisageActivity.class ) );
    }

    private void lancerReception() {
        startActivity( new Intent( this, ReceptionRemisageActivity.class ) );
    }

    private void lancerLivrasion() {
        startActivity( new Intent( this, LivraisonRemisageActivity.class ) );
    }

    private void lancerDeplacements() {
        startActivity( new Intent( this, DeplacementRemisageActivity.class ) );
    }

    private void lancerPriseInventaire() {
        startActivity( new Intent( this, PriseInventaireRemActivity.class ) );
    }


    private void lancerLogin() {
        // Module code "3" is stored as the last login origin and also passed as the int extra
        // appOrigine.
        oConfig.setParam( "lastAppLogin", "3" );

        Intent intent = new Intent( this, LoginUserActivity.class );
        intent.putExtra( "appOrigine", 3 );
        startActivity( intent );
    }


    private void logout() {
        // Uses the isLogin field set by initControls, so LogoutUsager is skipped when no session
        // was found. initControls still refreshes the screen.
        if ( isLogin ) new LogoutUsager( this );

        initControls();
    }

    private void exit_remisage() {
        // The session is closed before finish(). finish() then leads to onDestroy, which stops
        // ServiceBg.
        logout();
        finish();
    }

}
