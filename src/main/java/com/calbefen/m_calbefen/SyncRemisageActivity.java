/*
 * Shows a screen for syncing storage (remisage) inventory data: it loads locations, storage
 * records and items to inventory, and sends the counted inventory. onResume calls initControls,
 * which creates the Configuration and Outils helpers, reads the company, warehouse and user
 * parameters, binds the views and refreshes all four buttons before the click listeners are
 * attached. Each action checks connectivity, then posts a Runnable to the main looper that starts
 * a load or send and passes an InterfaceBooleenne callback that refreshes the matching button. The
 * label rules differ from button to button: the locations, storage and items-to-inventory labels
 * change only when their count is above 0, and the send button is disabled whenever there is
 * nothing to send.
 */
package com.calbefen.m_calbefen;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SyncRemisageActivity extends AppCompatActivity {

    /**
     * Log tag for the Log.d calls in this class.
     */
    private final String TAGLOG    = "SyncRemisageActv";

    //Définition des variables
    private final Context contexte = this;
    /**
     * Application object cast to Outils, set once in initControls; used for connectivity checks
     * and toasts.
     */
    private Outils oTools       = null;
    private Configuration oConfig = null;

    /**
     * Re-read on every resume; used as the locations load key, the storage load argument and, with
     * idCompagnie, to build each Inventaire.
     */
    private String idEntrepot      = null;
    /**
     * Paired with idEntrepot to build the same Inventaire for counting in refreshBtnSendInvent and
     * for sending in fermerInventaire.
     */
    private String idCompagnie     = null;

    //restrainte
    private TextView tvEntrepot    = null;
    private TextView tvUser        = null;

    //Boutons
    private Button btnLocations     = null;
    private Button btnRemisage      = null;
    /**
     * Loads the storage records to be inventoried through loadRemisage2Inventorier.
     */
    private Button btnItem2Invent   = null;
    /**
     * Sends the counted inventory; it is enabled only when records exist and the device is online.
     */
    private Button btnSendInvent    = null;

    private Button btnFin            = null;

    //---------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set here; initControls runs on each resume, so the counts are re-read
        // whenever the screen returns.
        setContentView(R.layout.activity_sync_remisage);
    }
    //---------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();

        // initControls must run first because it assigns the button fields that the listeners are
        // attached to next.
        initControls();

        // setOnClickListener replaces any earlier listener, so re-attaching on every resume does
        // not stack handlers.
        btnLocations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { updateLocations(); }
        });


        btnRemisage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { updateRemisage(); }
        });

        btnItem2Invent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { updateRemisage2Inventorier(); }
        });

        btnSendInvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { fermerInventaire(); }
        });

        btnFin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { sortie(); }
        });
    }
    //---------------------------------------------------------------------------
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    //-----------------------------------------------------------------------------
    private void initControls(){
        //Instances de la classe dependantes
        if ( oConfig == null ) { oConfig = new Configuration( SyncRemisageActivity.this ); }
        // The application object has to be an Outils, or this cast throws.
        if ( oTools == null ) { oTools = (Outils) getApplication(); }
        //----------------------------------------------------------------------
        //Lectures de parametres du systeme
        idCompagnie = oConfig.getParam("idCompagnie");
        // A missing value leaves idEntrepot null, which stops updateLocations but is still passed
        // to the other loads.
        idEntrepot  = oConfig.getParam("idEntrepot");
        String nomEntrepot = oConfig.getParam("nomEntrepot");
        String nomUsager   = oConfig.getParam("nomUsager");
        //----------------------------------------------------
        //TextViews restraints
        if ( tvEntrepot == null ) { tvEntrepot = (TextView) this.findViewById(R.id.tv_rem_sync_entrepot); }
        if ( tvUser == null ) { tvUser = (TextView) this.findViewById(R.id.tv_rem_sync_user); }
        // Names are written only when non-empty; otherwise the TextViews keep their current text.
        if ( nomEntrepot != null && !nomEntrepot.isEmpty() ) { tvEntrepot.setText( nomEntrepot ); }
        if ( nomUsager != null && !nomUsager.isEmpty() ) { tvUser.setText( nomUsager ); }
        //---------------------------------------------------------------------
        //Boutons
        if ( btnLocations == null ) { btnLocations = (Button) findViewById(R.id.btn_rem_locations ); }
        // Views are looked up once while the fields are null; the binding order here has no
        // effect.
        if ( btnSendInvent == null ) { btnSendInvent = (Button) findViewById(R.id.btn_rem_sync_invent ); }
        if ( btnRemisage == null ) { btnRemisage = (Button) findViewById(R.id.btn_rem_remisage ); }
        if ( btnItem2Invent == null ) { btnItem2Invent = (Button) findViewById(R.id.btn_rem_inventaire ); }
        if ( btnFin == null ) { btnFin = (Button) findViewById(R.id.btn_rem_sync_fin); }
        //---------------------------------------------------------------------------
        refreshBtns();
    }
    //---------------------------------------------------------------------------
    private void refreshBtns(){
        // Each refresh reads its own count and settings, so the order does not change the result.
        refreshBtnEmplacements();
        refreshBtnRemisage();
        refreshBtnSendInvent();
        refreshBtnItem2Invent();
    }
    //---------------------------------------------------------------------------
    private void refreshBtnEmplacements(){
        //Ajustement auto de la valeur de locations //----------------------------------------------
        int totEmplacements = new Emplacements(SyncRemisageActivity.this).compterEmplacements();
        // At a count of 0 the text keeps its previous value (from the layout or an earlier label),
        // but the enabled state below is still set.
        if ( totEmplacements > 0 ){
            //locations
            String emplacementsLastUpdate = oConfig.getParam("updateEmplacements");
            // With 12 records and a stored value of at least ten characters, the text is "label
            // [12→" plus those characters and "]"; a shorter or missing value gives "label [12]".
            String emplacementsLabel = getResources().getString(R.string.sync_locations ) + " [" + String.valueOf(totEmplacements);
            if ( emplacementsLastUpdate != null ) {
                if ( emplacementsLastUpdate.length() >= 10 ) { emplacementsLabel += "→" + emplacementsLastUpdate.substring(0, 10 ); }
            }
            emplacementsLabel += "]";
            btnLocations.setText( emplacementsLabel );
        }

        // Enabled from connectivity at refresh time, whatever the count is.
        btnLocations.setEnabled( oTools.isConnected() );
    }
    //-----------------------------------------------------------------------------------
    private void refreshBtnRemisage(){
        //Ajustement auto de la valeur de remisage
        int totRemisage = new Remisage( contexte ).compterRemisages();
        // With no else branch, the text keeps its previous value when the count is 0, and this
        // method never changes the button's enabled state.
        if ( totRemisage > 0 ) {
            String remisageLastUpdate = oConfig.getParam( "updateRemisage" );
            String extension = "";
            if (remisageLastUpdate != null && remisageLastUpdate.length() >= 10) {
                extension = "→" + remisageLastUpdate.substring(0, 10);
            }
            String remisageLabel = getResources().getString( R.string.sync_remisage ) + " [" + String.valueOf(totRemisage) + extension + "]";
            btnRemisage.setText(remisageLabel);
        }
    }
    //---------------------------------------------------------------------------
    private void refreshBtnSendInvent(){
        //Recherche du total d'items
        int totInventaire = new Inventaire( contexte, 1, idCompagnie, idEntrepot ).compterRecords();
        // Logs the pending inventory count on every refresh.
        Log.d( TAGLOG, "refreshBtnSendInvent() -> totInventaire=" + totInventaire );

        // With 5 records the label is "label [5]" and the button is enabled only when online; with
        // 0 it shows the bare label and is disabled even when online.
        if ( totInventaire > 0 ){
            String inventairekLabel = getResources().getString( R.string.sync_fermer_invent ) + " [" + String.valueOf(totInventaire) + "]";
            btnSendInvent.setText( inventairekLabel );
            btnSendInvent.setEnabled( oTools.isConnected() );
        } else {
            btnSendInvent.setText( getResources().getString( R.string.sync_fermer_invent ) );
            btnSendInvent.setEnabled( false );
        }
    }
    //---------------------------------------------------------------------------------
    private void refreshBtnItem2Invent(){
        //Ajustement auto de la valeur des items a inventorier
        int totRemisage2Inv = new Remisage( contexte ).compterRemisages2Inv();
        // At a count of 0 neither the text nor the enabled state changes here.
        if ( totRemisage2Inv > 0 ) {
            String remisage2InvLastUpdate = oConfig.getParam( "updateRemisage2Inv" );
            String extension = "";
            if (remisage2InvLastUpdate != null && remisage2InvLastUpdate.length() >= 10) {
                extension = "→" + remisage2InvLastUpdate.substring(0, 10);
            }
            String remisage2InvLabel = getResources().getString( R.string.sync_rem2invent ) + " [" + String.valueOf(totRemisage2Inv) + extension + "]";
            btnItem2Invent.setText(remisage2InvLabel);

            // Enabled state is updated only inside this branch, from connectivity at refresh time.
            btnItem2Invent.setEnabled( oTools.isConnected() );
        }
    }
    //-----------------------------------------------------------------------------------
    private void updateLocations(){
        Log.d( TAGLOG, "entro a updateLocations!!" );
        // Without a warehouse id the press does nothing, because the locations load is keyed on
        // it.
        if ( idEntrepot != null && !idEntrepot.isEmpty() ) {
            if ( oTools.isConnected() ) {
                new Handler(Looper.getMainLooper())
                        .post(new Runnable(){
                            public void run() {
                                new Emplacements( contexte ).loadEmplacements( idEntrepot, new InterfaceBooleenne() {
                                    @Override
                                    public void wasMade(boolean fait) {
                                        // This refresh runs even when the load reports failure.
                                        // The toast is shown only on success.
                                        refreshBtnEmplacements();
                                        if ( fait ) { oTools.msgToast( contexte, contexte.getString(R.string.sync_locations_updated), true ); }
                                    }
                                } );
                            }
                        });
            }
        }
    }
    //------------------------------------------------------------------------------------------
    private void updateRemisage(){
        if ( oTools.isConnected() ) {
            // The "synchronizing" toast is shown before the load is posted; the callback adds no
            // success message.
            oTools.msgToast(contexte, contexte.getString(R.string.msg_synchronizing), true);
            new Handler(Looper.getMainLooper())
                    .post(new Runnable(){
                        public void run(){
                            new Remisage( contexte ).loadRemisage( idEntrepot, 1, new InterfaceBooleenne() {
                                @Override
                                public void wasMade(boolean fait) { refreshBtnRemisage(); }
                            });
                        }
                    });
        }
    }
    //--------------------------------------------------------------------------------------
    private void updateRemisage2Inventorier(){
        // This path shows no "synchronizing" toast; the user sees a message only on success.
        if ( oTools.isConnected() ) {
            new Handler(Looper.getMainLooper())
                    .post(new Runnable(){
                        public void run(){
                            new Remisage( contexte ).loadRemisage2Inventorier( new InterfaceBooleenne() {
                                @Override
                                public void wasMade(boolean fait) {
                                    // On failure the button and its label stay as they were and no
                                    // message is shown.
                                    if ( fait ) {
                                        refreshBtnItem2Invent();
                                        oTools.msgToast(contexte, contexte.getString(R.string.sync_invent_updated), true);
                                    }
                                }
                            });
                        }
                    });
        }
    }
    //--------------------------------------------------------------------------------
    private void fermerInventaire(){
        // Offline the press does nothing.
        if ( oTools.isConnected() ) {
            oTools.msgToast(contexte, contexte.getString(R.string.msg_synchronizing), true);
            new Handler(Looper.getMainLooper())
                    .post(new Runnable(){
                        public void run(){
                            // Built with the same arguments as in refreshBtnSendInvent, so the
                            // records sent are the ones that were counted for the label.
                            new Inventaire( contexte, 1,
                                            idCompagnie, idEntrepot ).sendInventaireRem2Calbefen( new InterfaceBooleenne() {
                                @Override
                                    public void wasMade(boolean fait) {
                                    // Logs the outcome of the send, whichever it is.
                                    Log.d( TAGLOG, "updateInventaire() -> fait=" + fait );
                                    // After a successful send the count is read again; if it drops
                                    // to 0, the button is relabelled and disabled.
                                    if ( fait ) { refreshBtnSendInvent(); }
                                }
                            });
                        }
                    });
        }
    }

    //----------------------------------------------------------------------------------------
    private void sortie(){ finish(); }
    //--------------------------------------------------------------------------------------------
}//SyncRemisageActivity
