/*
 * Shows the route screen: the warehouse and user names from Configuration, then a table with one
 * tappable row per client returned by Documents.getItineraire, sized to part of the screen height.
 * onResume drives everything through initControls, which caches the views and then calls
 * montrerItineraire to rebuild the table. Tapping a row hands its client id through a
 * ClickDocument listener to voirDocument, which opens a PopupWindow covering most of the screen
 * and listing that client's documents. The popup is kept in the pw field so the close button
 * listener and onDestroy can both dismiss it.
 */
package com.calbefen.m_calbefen;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class VoirItineraireActivity extends AppCompatActivity {
    private Button btnSortie;
    /**
     * contexte is this activity, passed wherever Documents and Outils need a Context.
     */
    private Context contexte = this;
    private Configuration oConfig;
    private Outils oTools;
    private TextView tvEntrepot,tvLivreur;
    /**
     * pw holds the most recently opened document popup and stays null until a row is tapped.
     */
    private PopupWindow pw;
    private final String TAGLOG = "VoirItineraireAct";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voir_itineraire);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on every resume rather than only in onCreate, so the route table is re-read from
        // Documents each time the activity comes back to the front.
        initControls();

        // The listener is attached again on each resume, and setting it replaces the earlier one
        // rather than adding a second.
        btnSortie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortie();
            }
        });


    }

    @Override
    public void onDestroy() {
        // Dismissing a popup still on screen before the activity goes away keeps its window from
        // outliving the activity.
        if (pw != null && pw.isShowing()) {
            pw.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Initialiser tous les controles de la View
     */
    private void initControls(){

        // Each null check makes initControls safe to call on every resume: objects and view
        // lookups are created once and then reused.
        if ( oConfig == null ){
            oConfig = new Configuration( this );
        }

        // The Application object is cast to Outils, which supplies the screen sizes used to size
        // the scroll view and the popup.
        if ( oTools == null )
            oTools = ( Outils ) getApplication();


        String nomEntrepot = oConfig.getParam( "nomEntrepot" );
        String codeUser = oConfig.getParam( "idUsager" );
        String nomUser = oConfig.getParam( "nomUsager" );

        if ( tvEntrepot == null){
            tvEntrepot = ( TextView ) findViewById( R.id.tv_iti_sync_entrepot );
        }

        if ( tvLivreur == null){
            tvLivreur = ( TextView ) findViewById( R.id.tv_iti_sync_user );
        }

        // Names are shown only when present; a null or empty value leaves whatever text the layout
        // already holds.
        if ( ( ! (nomEntrepot == null) ) && ( ! nomEntrepot.isEmpty() ) )
            tvEntrepot.setText( nomEntrepot );

        if ( ( ! ( nomUser == null ) ) && ( ! nomUser.isEmpty() ) )
            tvLivreur.setText( nomUser );

        //Button sortie
        if ( btnSortie == null )
            btnSortie = ( Button ) findViewById( R.id.btn_iti_exit );

        // Called last because it needs oTools, set above, to size the scroll view.
        montrerItineraire();

    }


    /**
     * Remplir la scroll View avec les détails d'Itinéraire
     */
    private void montrerItineraire() {
        ScrollView sc = null;
        TableLayout tbL = null;
        Cursor oCurItiDocu = null;
        // Columns of the route cursor are read by position: 0 client id, 1 name, 2 address, 3
        // postal code, 4 city, 5 document count.
        Documents oDocument = new Documents( contexte );
        oCurItiDocu = oDocument.getItineraire();


        // With a null or empty cursor the table is left untouched, so rows from an earlier pass
        // stay on screen.
        if ( oCurItiDocu != null && oCurItiDocu.moveToFirst() ){
            sc = ( ScrollView ) findViewById( R.id.sc_itineraire );
            String idClient = "";
            String nomClient = "";
            String adresse = "";
            String cpostal = "";
            String ville = "";
            int qtDocument = 0;
            int cpt = 0;
            // The scroll view gets 57% of the screen height, truncated to an int: a 1920-pixel
            // screen gives 1094 pixels (1920 * 0.57 = 1094.4).
            int iHeight = (int) ( oTools.getHeightScreen( this ) * 0.57 );
            LinearLayout.LayoutParams paramsSc = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, iHeight );
            sc.setLayoutParams( paramsSc );

            tbL = (TableLayout) findViewById( R.id.tab_itineraire );
            // Clearing first is what keeps repeated resumes from stacking duplicate rows.
            tbL.removeAllViews();

            do {

                idClient = oCurItiDocu.getString( 0 );
                nomClient = oCurItiDocu.getString( 1 );
                adresse = oCurItiDocu.getString( 2 );
                cpostal = oCurItiDocu.getString( 3 );
                ville = oCurItiDocu.getString( 4 );
                qtDocument = oCurItiDocu.getInt( 5 );
                // controle is the 1-based row number; the row id is 100 plus it (first row 101),
                // odd rows get the light blue background and even rows white.
                int controle = cpt + 1;


                TableRow row = new TableRow( this );
                row.setId( 100 + controle );
                row.setBackgroundColor( ( controle % 2 == 0 ) ? Color.WHITE : Color.argb( 255, 193, 226, 238 ) );
                row.setClickable( true );
                // Each row gets its own ClickDocument carrying that row's client id, so a tap
                // opens the documents of that client only.
                row.setOnClickListener( new ClickDocument( idClient ) );

                TextView tv = new TextView( this );
                tv.setMaxWidth( 240 );
                tv.setLines( 2 );
                tv.setText( nomClient );
                tv.setTextSize( 12 );
                tv.setGravity( Gravity.LEFT );
                row.addView( tv );

                tv = new TextView( this );
                tv.setLines( 2 );
                // Address and postal code with city are stacked on two lines of the same cell.
                tv.setText( adresse + "\n" + cpostal + " " + ville );
                tv.setTextSize( 12 );
                tv.setMaxWidth( 400 );
                tv.setGravity( Gravity.LEFT );
                row.addView( tv );


                tv = new TextView( this );
                tv.setText( String.valueOf( qtDocument ) );
                tv.setTextSize( 12 );
                tv.setMaxWidth( 40 );
                tv.setGravity( Gravity.RIGHT );
                row.addView( tv );

                tbL.addView( row );

                cpt = controle;
            } while ( oCurItiDocu.moveToNext() );
        }

        // The cursor is closed whether or not it had rows; a null cursor is simply skipped.
        if ( oCurItiDocu != null && ! oCurItiDocu.isClosed()){
            oCurItiDocu.close();
            oCurItiDocu = null;
        }


    }

    /**
     * Action du click sur un client, et voir détail du document
     * @param idClient
     */
    private void voirDocument( String idClient ){
        // An empty client id does nothing; every exception inside, from inflating the layout to
        // reading the cursor, is caught and only logged.
        if( ! idClient.isEmpty() ) {
            try {

                Button btnSortPopup = null;
                int cpt = 0;
                Documents oDocument = null;
                Cursor oCurDocument = null;
                //Largeur du popup
                int iWidth = (int) (oTools.getWidthScreen(contexte) * 0.97);
                //Hauter du popup
                int iHeight = (int) (oTools.getHeightScreen(contexte) * 0.93);

                // The popup takes 97% of the screen width and 93% of its height, truncated: on
                // 1080 by 1920 pixels that is 1047 by 1785.
                LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
                final View popupView = inflater.inflate(R.layout.popup_document, (ViewGroup) findViewById(R.id.ly_document));


                // Passing true makes the popup focusable; opening another one replaces the
                // reference kept in pw.
                pw = new PopupWindow(popupView, iWidth, iHeight, true);
                // The popup is shown before the cursor is read, so it appears even when the client
                // has no documents, with only the layout's own text.
                pw.showAtLocation(popupView, Gravity.CENTER, 0, 0);

            /*En cliquant sur le button close_popup on ferme le popup*/
                btnSortPopup = (Button) popupView.findViewById(R.id.close_popup_iti);
                btnSortPopup.setOnClickListener(fermer_popup);

                //Chercher d'abord les informations du client
                oDocument = new Documents( contexte );
                // Each row of this cursor repeats the client in columns 0-3 (name, address, postal
                // code, city) and adds one document in 4-6 (number, description, quantity); the
                // client part is read from the first row only.
                oCurDocument = oDocument.getResumenDocusParClient( idClient );

                //Parcourir le curseur
                if ( oCurDocument != null && oCurDocument.moveToFirst() ){

                    TextView tvIti_client = ( TextView ) popupView.findViewById( R.id.iti_client );
                    TextView tvIti_adress = ( TextView ) popupView.findViewById( R.id.iti_adress );
                    TextView tvIti_cpostal = ( TextView ) popupView.findViewById( R.id.iti_cpostal );

                    String nomClient = oCurDocument.getString( 0 );
                    String adresse = oCurDocument.getString( 1 );
                    String cpostal = oCurDocument.getString( 2 );
                    String ville = oCurDocument.getString( 3 );

                    tvIti_client.setText( nomClient );
                    tvIti_adress.setText( adresse + cpostal  );
                    tvIti_cpostal.setText( ville );

                    //Remplir la Table de documents
                    TableLayout tbl = ( TableLayout ) popupView.findViewById( R.id.iti_detailDocu );
                    // Removes any rows the inflated layout already contains before filling it.
                    tbl.removeAllViews();

                    do {

                        String noDocu = "";
                        int qt = 0;
                        String description = "";

                        noDocu = oCurDocument.getString( 4 );
                        description = oCurDocument.getString( 5 );
                        qt = oCurDocument.getInt( 6 );

                        int controle = cpt + 1;
                        TableRow row = new TableRow( this );
                        row.setId( controle + 100 );
                        // Colour here follows cpt, the 0-based count: the first row (cpt 0) gets
                        // the half-transparent argb(128, 231, 199, 50), the second white, and so
                        // on alternately.
                        row.setBackgroundColor( ( ( cpt % 2 ) != 0 ) ? Color.WHITE : Color.argb( 128, 231, 199, 50 ) );

                        TextView tv = new TextView( this );
                        tv.setText( noDocu );
                        tv.setWidth( 10 );
                        tv.setTextSize( 12 );
                        tv.setGravity( Gravity.CENTER_HORIZONTAL );
                        row.addView( tv );

                        tv = new TextView( this );
                        tv.setText( description );
                        tv.setWidth( 500 );
                        tv.setLines( 2 );
                        tv.setTextSize( 12 );
                        tv.setGravity( Gravity.LEFT );
                        row.addView( tv );

                        tv = new TextView( this );
                        tv.setText( String.valueOf( qt ) );
                        tv.setWidth( 7 );
                        tv.setTextSize( 12 );
                        tv.setGravity( Gravity.RIGHT );
                        row.addView( tv );

                        tbl.addView( row );

                        cpt = controle;

                    }while ( oCurDocument.moveToNext() );
                }

                // Releases the database cursor once the table is filled; the reference is cleared
                // so nothing reads it afterwards.
                if ( ! oCurDocument.isClosed() ){
                    oCurDocument.close();
                    oCurDocument = null;
                }

            }catch ( Exception e ){
                Log.d( TAGLOG, "voirDocument() -> Exception:" + e.getMessage() );
            }
        }

    }

    /**
     * Sortie de l'itinéraire
     */
    private void sortie(){
        // Ending the activity leads to onDestroy, which dismisses a popup left open.
        finish();
    }

    /**
     * Fermer le popup
     */
    private View.OnClickListener fermer_popup = new View.OnClickListener() {
        // Shared by every popup: it dismisses whatever pw refers to at the time, which is the last
        // popup opened.
        public void onClick(View v) {
            /*On appelle la méthode dismiss pour fermer le popup*/
            pw.dismiss();
        }
    };


    /**
     * Classe interne pour résoudre l'évènement du click <br>
     * sur un document (Client)
     */
    public class ClickDocument implements View.OnClickListener{
        /**
         * The client id is captured at construction so each table row's listener keeps its own
         * client after the loop variables have moved on.
         */
        String noClient = "";

        public ClickDocument(String noClient){
            this.noClient = noClient;
        }
        @Override
        public void onClick(View v) {
            voirDocument( noClient );
        }
    }
}
