/*
 * Shows a screen for syncing picking data: locations, storage, product master and barcodes, each
 * button labelled with its local record count and the first ten characters of a stored update
 * value. onCreate only inflates the layout, and onResume calls initControls to create the helpers,
 * read the warehouse and user parameters, bind the views and rebuild every label before it
 * attaches the click listeners. Each update method checks connectivity, then posts a Runnable to
 * the main looper that starts a load and passes an InterfaceBooleenne callback, which refreshes
 * that button's label. The buttons are enabled from oTools.isConnected() at refresh time only, so
 * they do not follow later connectivity changes until the next resume or load callback.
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

public class SyncPickingsActivity extends AppCompatActivity {

    /**
     * Log tag used by the Log.d calls in updateLocations and updateMaitreProduits.
     */
    private final String TAGLOG    = "SyncPickingsAct";

    //Définition des variables
    private Context contexte    = this;
    /**
     * Application object cast to Outils, set once in initControls; used for connectivity checks
     * and toasts.
     */
    private Outils oTools       = null;
    /**
     * Source of the company, warehouse and name parameters and of the "update..." values shown in
     * the labels; updateBarcodes also writes to it.
     */
    private Configuration oConfig = null;
    /**
     * Created in initControls on the first resume; getCoordonnees runs on every resume and gpsStop
     * runs in onDestroy.
     */
    private Traqueur gps        = null;

    /**
     * Re-read from the configuration on every resume, so a change made on another screen takes
     * effect on return; updateLocations does nothing while it is null or empty.
     */
    private String idEntrepot   = null;
    private String idCompagnie  = null;

    //restrainte
    private TextView tvEntrepot    = null;
    private TextView tvUser        = null;

    //Boutons
    private Button btnLocations     = null;
    /**
     * Like the other buttons, bound once by initControls and relabelled by its own refresh method.
     */
    private Button btnRemisage      = null;
    private Button btnProduits      = null;
    private Button btnBarcodes      = null;

    /**
     * Closes this screen through sortie.
     */
    private Button btnFin            = null;

    //---------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set here; views are bound later in onResume, so their labels are
        // rebuilt each time the screen comes back to the front.
        setContentView(R.layout.activity_sync_pickings);
    }
    //---------------------------------------------------------------------------
    @Override
    protected void onResume() {
        super.onResume();

        // initControls must run before the listeners are set, because it is what assigns the
        // button fields on the first resume.
        initControls();

        // setOnClickListener replaces the previous listener, so attaching the listeners again on
        // every resume does not stack handlers.
        btnLocations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { updateLocations(); }
        });


        btnRemisage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { updateRemisage(); }
        });

        btnProduits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { updateMaitreProduits(); }
        });

        btnBarcodes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { updateBarcodes(); }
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
        // Stops the tracker that initControls created and started.
        gps.gpsStop();
    }
    //-----------------------------------------------------------------------------
    private void initControls(){
        //Instances de la classe dependantes
        if ( oConfig == null ) { oConfig = new Configuration( SyncPickingsActivity.this ); }
        // getApplication is cast to Outils, so the app's Application class has to be Outils or
        // this cast throws.
        if ( oTools == null ) { oTools = (Outils) getApplication(); }
        if ( gps == null ) { gps = new Traqueur( SyncPickingsActivity.this ); }
        // Requests coordinates on every resume, not just the first one.
        gps.getCoordonnees();
        oTools.isConnected();
        //----------------------------------------------------------------------
        //Lectures de parametres du systeme
        idCompagnie = oConfig.getParam("idCompagnie");
        // Passed to loadEmplacements and loadRemisage when those buttons are pressed.
        idEntrepot  = oConfig.getParam("idEntrepot");
        String nomEntrepot = oConfig.getParam("nomEntrepot");
        String nomUsager   = oConfig.getParam("nomUsager");
        //----------------------------------------------------
        //TextViews restraints
        if ( tvEntrepot == null ) { tvEntrepot = (TextView) this.findViewById(R.id.tv_pick_sync_entrepot); }
        if ( tvUser == null ) { tvUser = (TextView) this.findViewById(R.id.tv_pick_sync_user); }
        // The name is written only when it is non-empty; otherwise the TextView keeps the text
        // from the layout or the last resume.
        if ( nomEntrepot != null && !nomEntrepot.isEmpty() ) { tvEntrepot.setText( nomEntrepot ); }
        if ( nomUsager != null && !nomUsager.isEmpty() ) { tvUser.setText( nomUsager ); }
        //---------------------------------------------------------------------
        //Boutons
        if ( btnLocations == null ) { btnLocations = (Button) findViewById(R.id.btn_pick_locations); }
        if ( btnRemisage == null ) { btnRemisage = (Button) findViewById(R.id.btn_pick_remisage ); }
        if ( btnProduits == null ) { btnProduits = (Button) findViewById(R.id.btn_pick_produits ); }
        if ( btnBarcodes == null ) { btnBarcodes = (Button) findViewById(R.id.btn_sync_barcodes ); }
        if ( btnFin == null ) { btnFin = (Button) findViewById(R.id.btn_pick_sync_fin); }
        //---------------------------------------------------------------------------
        resfreshBtns();
    }
    //---------------------------------------------------------------------------
    private void resfreshBtns(){
        // Each refresh method reads its own count, so the order here does not change the result.
        refreshBtnLocations();
        refreshBtnRemisage();
        refreshBtnProduits();
        refreshBtnBarcodes();
    }
    //---------------------------------------------------------------------------
    private void refreshBtnLocations(){
        //Ajustement auto de la valeur de locations //----------------------------------------------
        int totEmplacements = new Emplacements(SyncPickingsActivity.this).compterEmplacements();
        // With a count of 42 and a stored value at least ten characters long, the label becomes
        // "label [42→" plus those ten characters and "]"; a shorter or missing value gives "label
        // [42]", and a count of 0 gives the bare label.
        String emplacementsLabel = getString(R.string.sync_locations );
        if ( totEmplacements > 0 ){
            String emplacementsLastUpdate = oConfig.getParam("updateEmplacements");
            emplacementsLabel += " [" + String.valueOf(totEmplacements);
            if ( emplacementsLastUpdate != null && emplacementsLastUpdate.length() >= 10 )
                emplacementsLabel += "→" + emplacementsLastUpdate.substring( 0, 10 );
            emplacementsLabel += "]";
        }
        btnLocations.setText( emplacementsLabel );
        // The enabled state follows connectivity at this moment, whatever the count is.
        btnLocations.setEnabled( oTools.isConnected() );
    }
    //---------------------------------------------------------------------------
    private void refreshBtnProduits(){
        //Ajustement auto de la valeur de produits //----------------------------------------------
        int totProduits = new Produits(SyncPickingsActivity.this).compterProduits();
        // Same label rule as the locations button, using the product count and the
        // "updateProduits" value.
        String produitsLabel = getString(R.string.sync_mai_prd);
        if ( totProduits > 0 ){
            String produitsLastUpdate = oConfig.getParam("updateProduits");
            produitsLabel += " [" + String.valueOf(totProduits);
            if ( produitsLastUpdate != null && produitsLastUpdate.length() >= 10 )
                produitsLabel += "→" + produitsLastUpdate.substring( 0, 10 );
            produitsLabel += "]";
        }
        btnProduits.setText( produitsLabel );
        // Offline the button is disabled, which prevents a product load from starting.
        btnProduits.setEnabled( oTools.isConnected() );
    }
    //-----------------------------------------------------------------------------------
    private void refreshBtnRemisage(){
        //Ajustement auto de la valeur de remisage
        int totRemisage = new Remisage( contexte ).compterRemisages();
        // The count and date are added only when the count is above 0. The button is enabled only
        // while online.
        String remisageLabel = getResources().getString( R.string.sync_remisage );
        // The date suffix is built first in extension, so the bracket is assembled in one step; it
        // stays empty when the value is missing or shorter than ten characters.
        if ( totRemisage > 0 ) {
            String remisageLastUpdate = oConfig.getParam( "updateRemisage" );
            String extension = "";
            if (remisageLastUpdate != null && remisageLastUpdate.length() >= 10) {
                extension = "→" + remisageLastUpdate.substring(0, 10);
            }
            remisageLabel += " [" + String.valueOf(totRemisage) + extension + "]";
        }
        btnRemisage.setText(remisageLabel);
        btnRemisage.setEnabled( oTools.isConnected() );
    }
    //---------------------------------------------------------------------------
    private void refreshBtnBarcodes(){
        //Ajustement auto de la valeur de codes-barres //----------------------------------------------
        int totBarcodes = new Produits(SyncPickingsActivity.this).compterBarcodes();
        // Barcodes are counted through Produits and dated by the "updateBarcodes" value.
        String barcodesLabel = getString(R.string.lbl_barcodes);
        if ( totBarcodes > 0 ){
            String barcodesLastUpdate = oConfig.getParam("updateBarcodes");
            barcodesLabel += " [" + String.valueOf(totBarcodes);
            if ( barcodesLastUpdate != null && barcodesLastUpdate.length() >= 10 )
                barcodesLabel += "→" + barcodesLastUpdate.substring( 0, 10 );
            barcodesLabel += "]";
        }
        btnBarcodes.setText( barcodesLabel );
        btnBarcodes.setEnabled( oTools.isConnected() );
    }
    //-----------------------------------------------------------------------------------
    private void updateBarcodes(){
        // Offline the press does nothing: no toast and no change to the stored value.
        if ( !oTools.isConnected() ) { return; }
        oTools.msgToast(contexte, contexte.getString(R.string.msg_synchronizing), true );
        // The stored value is cleared before the load, so until a new value is stored, any refresh
        // shows the count with no date, because an empty value is shorter than ten characters.
        oConfig.setParam( "updateBarcodes", "" );
        // Posting to the main looper runs the load after the current click handling returns, so
        // the "synchronizing" toast is queued first.
        new Handler(Looper.getMainLooper())
                .post(new Runnable(){
                    public void run(){
                        new Produits(contexte).loadBarcodes( new InterfaceBooleenne() {
                            @Override
                            public void wasMade(boolean fait) {
                                // The label and the toast change only on success; a failed load
                                // gives no message.
                                if ( fait ) {
                                    refreshBtnBarcodes();
                                    oTools.msgToast(contexte, contexte.getString(R.string.sync_barcodes_updated), true);
                                }
                            }
                        } );
                    }
                });
    }
    //-----------------------------------------------------------------------------------
    private void updateLocations(){
        Log.d( TAGLOG, "entro a updateLocations!!" );
        // Nothing is loaded without a warehouse id, because the locations load is keyed on it.
        if ( idEntrepot != null && !idEntrepot.isEmpty() ) {
            if ( oTools.isConnected() ) {
                oTools.msgToast( contexte, contexte.getString(R.string.msg_synchronizing), true);
                new Handler(Looper.getMainLooper())
                        .post(new Runnable(){
                            public void run() {
                                new Emplacements(contexte).loadEmplacements( idEntrepot, new InterfaceBooleenne() {
                                    @Override
                                    public void wasMade(boolean fait) {
                                        // The label is refreshed whatever the outcome, and this
                                        // path shows no success toast.
                                        refreshBtnLocations();
                                    }
                                });
                            }
                        });
            }
        }
    }
    //------------------------------------------------------------------------------------------
    private void updateRemisage(){
        // Unlike updateLocations, this path does not check idEntrepot before passing it to
        // loadRemisage.
        if ( oTools.isConnected() ) {
            oTools.msgToast(contexte, contexte.getString(R.string.msg_synchronizing), true);
            new Handler(Looper.getMainLooper())
                    .post(new Runnable(){
                        public void run(){
                            // The label is refreshed once the reply is stored.
                            new Remisage( contexte ).loadRemisage( idEntrepot, 1, new InterfaceBooleenne() {
                                @Override
                                public void wasMade(boolean fait) { refreshBtnRemisage(); }
                            });
                        }
                    });
        }
    }
    //---------------------------------------------------------------------------------
    private void updateMaitreProduits(){
        // No "synchronizing" toast is shown here; the only message is the success toast in the
        // callback.
        Log.d( TAGLOG, "entro a updateMaitreProduits!!" );
        if ( oTools.isConnected() ) {
            new Handler(Looper.getMainLooper())
                    .post(new Runnable(){
                        public void run(){
                            new Produits( contexte ).loadProduits( new InterfaceBooleenne() {
                                @Override
                                public void wasMade(boolean fait) {
                                    // On failure neither the label nor a toast changes.
                                    if ( fait ) {
                                        refreshBtnProduits();
                                        oTools.msgToast(contexte, contexte.getString(R.string.sync_products_updated), true);
                                    }
                                }
                            } );
                        }
                    });
        }
    }
    //----------------------------------------------------------------------------------------
    private void sortie(){ finish(); }
    //--------------------------------------------------------------------------------------------
}//SyncPickingsActivity
