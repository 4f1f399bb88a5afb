/*
 * Shows the workshop screen for the configured mechanic: workshop and user names from
 * Configuration, a spinner of work orders from Workshop, and a ViewPager whose pages are
 * WorkshopFragments. initControls runs on every resume, caching views and reading the company,
 * workshop (stored as idEntrepot) and mechanic ids that remplirSpinnerWorkorders passes to
 * Workshop.getListeWorkorders. Spinner entries begin with the work order number, which
 * remplirSpinnerWorkorders matches against noWorkorder and getWorkorderFromSpinner extracts again.
 * AdaptateurFragments creates one fragment per tab, each given its position as an idPanel value
 * that picks the layout it inflates.
 */
package com.calbefen.m_calbefen;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

public class WorkshopActivity extends AppCompatActivity {

    private Button btnSearch, btnAdd, btnCancel,  btnSave_inv, btnSync, btnExit;
    private TextView tvUser, tvEntrepot;
    private Spinner spWorkorders;
    private ViewPager vP_Worshop;

    /**
     * Filled from Configuration in initControls; idAtelier is the value stored under idEntrepot.
     */
    private String idMechanic, idAtelier, idCompagnie;
    /**
     * noWorkorder is the number to preselect in the spinner; while it is null or empty the spinner
     * falls back to position 0.
     */
    private String noWorkorder;
    private final String TAGLOG = WorkshopActivity.class.getSimpleName();
    private final Context contexte = this;

    private Outils oTools;
    private Configuration oConfig;
    private Workshop oWorkshop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workshop);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAGLOG, "onResume().....");

        // Called on every resume; the null checks inside limit view lookups to the first call.
        initControls();

        //Button exit
        btnExit.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitApp();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d( TAGLOG, "onDestroy()......" );
    }

    /**
     * Initialisation des variables
     */
    private void initControls(){
        if ( oTools == null )
            oTools = ( Outils ) getApplication();

        if ( oConfig == null ){
            oConfig = new Configuration( this );
        }

        // Workshop gets this activity as its context, so its toasts and dialogs show on this
        // screen.
        if ( oWorkshop == null )
            oWorkshop = new Workshop( this );

        //Récupérer les options de Configuration
        idCompagnie =  oConfig.getParam( "idCompagnie" );
        idAtelier =    oConfig.getParam( "idEntrepot" );
        String nomEntrepot = oConfig.getParam( "nomEntrepot" );
        idMechanic =   oConfig.getParam( "idUsager" );
        String nomUser = oConfig.getParam( "nomUsager" );

        Log.d( TAGLOG, "initControls(): idCompagnie=" + idCompagnie + " -> idAtelier=" + idAtelier+ " -> nomEntrepot=" + nomEntrepot + " -> idMechanic=" + idMechanic + " -> nomUsager="+ nomUser );

        if ( tvEntrepot == null )
            tvEntrepot = ( TextView ) findViewById( R.id.tv_ws_atelier );

        if ( tvUser == null )
            tvUser = ( TextView ) findViewById( R.id.tv_ws_user );

        //Remplir l'Atelier et le Mécanicien
        if ( ( ! ( nomEntrepot == null ) ) && ( ! nomEntrepot.isEmpty() ) )
            tvEntrepot.setText( nomEntrepot );

        // A null or empty name leaves the layout's own text in place.
        if ( ( ! ( nomUser == null ) ) && ( ! nomUser.isEmpty() ) )
            tvUser.setText( nomUser );

        if ( spWorkorders == null )
            spWorkorders = ( Spinner ) findViewById( R.id.sp_ws_workorders );

        if ( vP_Worshop == null )
            vP_Worshop = ( ViewPager ) findViewById( R.id.vp_workshop );

        if ( btnExit == null )
            btnExit = ( Button ) findViewById( R.id.btn_ws_exit );

    }

    /**
     * Rebuilds the spinner: clears it, loads the work orders, and only when at least one exists
     * adds a prompt at index 0 and reselects noWorkorder; with none the adapter stays null.
     */
    public void remplirSpinnerWorkorders(){
        spWorkorders.setSelection( 0 );
        spWorkorders.setAdapter( null );
        List<String> listeWorkorders = oWorkshop.getListeWorkorders( idAtelier, idMechanic );
        if( listeWorkorders.size() > 0 ){
            // The prompt moves every work order one place down, so spinner positions are list
            // indices plus one.
            listeWorkorders.add( 0, "     " + getString( R.string.auth_selnom ) );
            ArrayAdapter<String> oArrayWorkorders = null;
            String numero;
            int cpt = 0;
            int iSelected = 0;
            for ( String selectwk : listeWorkorders ){
                // Index 0 is the prompt and gives an empty numero, so it never matches; others
                // compare their first four characters, e.g. with [prompt, "0041  -  A", "0042  -
                // B"] and noWorkorder "0042", iSelected becomes 2.
                numero = ( cpt > 0 ) ? selectwk.substring(0,4) : "";
                if ( ( noWorkorder != null ) && ( ! noWorkorder.isEmpty() ) && ( numero != null ) && ( ! numero.isEmpty() ) ) {
                    if ( noWorkorder.equals(numero) ) {
                        iSelected = cpt;
                        break;
                    }
                }
                cpt++;
            }

            oArrayWorkorders = new ArrayAdapter<String>( this, android.R.layout.simple_spinner_item, listeWorkorders );
            oArrayWorkorders.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
            spWorkorders.setAdapter( oArrayWorkorders );
            spWorkorders.setEnabled( true );
            spWorkorders.setFocusable( true );
            spWorkorders.setFocusableInTouchMode( true );
            spWorkorders.requestFocusFromTouch();
            // The match is kept only when noWorkorder parses to a number above 0; otherwise the
            // prompt at position 0 is selected.
            iSelected = ( ( noWorkorder != null ) && ( !noWorkorder.isEmpty() ) && ( Integer.parseInt(noWorkorder) > 0 ) && ( spWorkorders.getAdapter().getCount() > 0 )) ? iSelected: 0;
            spWorkorders.setSelection( iSelected );
            if ( spWorkorders.getAdapter().getCount() > 0 )
                oTools.msgToast( this, getString( R.string.auth_choisirentrepot ), false );
        }

    }

    private String getWorkorderFromSpinner(){
        String retourCodeEntrepot = "";
        String strCodeEntrepot = "";
        int iCodeEntrepot = 0;
        // The selected text is trimmed before its leading characters are tested.
        strCodeEntrepot = ( spWorkorders.getSelectedItem() != null ) ? spWorkorders.getSelectedItem().toString().trim() : "";
        if ( ( strCodeEntrepot != null ) && ( ! strCodeEntrepot.isEmpty() ) && ( strCodeEntrepot.length() > 4 ) ){
            // The first seven characters are kept only if oTools.seulementChiffres accepts them
            // and they parse above 0, so "0001234  -  A" returns "0001234" while "0000000  -  A"
            // returns "".
            strCodeEntrepot = ( oTools.seulementChiffres( strCodeEntrepot.substring( 0, 7 ) ) ) ? strCodeEntrepot.substring( 0, 7 ) : "";
            iCodeEntrepot = ( strCodeEntrepot != null ) && ( ! strCodeEntrepot.isEmpty() ) ? new Integer( strCodeEntrepot ): 0;
            retourCodeEntrepot = ( iCodeEntrepot > 0 ) ? strCodeEntrepot.substring( 0, 7 ) : "";
        }
        return retourCodeEntrepot;
    }

    private void exitApp(){
        finish();
    }

    /**
     * Classe interne pour l'Onglet
     */
    public class AdaptateurFragments extends FragmentPagerAdapter {
      /**
       * Fragments are created on demand: getItem builds a new WorkshopFragments for each position
       * and getCount reports the tab total fixed at construction.
       */
      int totalTabs;

        public AdaptateurFragments(FragmentManager fm, int iTotal) {
            super(fm);
            this.totalTabs = iTotal;
        }

        @Override
        public Fragment getItem(int i) {
            Log.d("AdaptateurFragments", "getItem(): idPanel=" + i );

            Bundle datos = new Bundle();
            // The position goes into the bundle as idPanel, which decides the fragment's layout.
            datos.putInt( "idPanel", i ); //put the panel position in datos object
            WorkshopFragments frAval = new WorkshopFragments( datos ); // Object Fragment
            return frAval;
        }

        @Override
        public int getCount()   {
            return totalTabs;
        }
    }

    /**
     * Classe interne pour la récupération de Fragment suivant le type de bouton appeler
     */
    public static class WorkshopFragments extends Fragment{
        /**
         * Inflates one of three workshop layouts chosen by idPanel: 0 tasks, 1 car information, 2
         * history.
         */
        Bundle dataInput;
        Bundle dataResults;
        private int idPanel = 0;

        /**
         * A fragment built by this constructor keeps idPanel at 0, so it shows the tasks layout.
         */
        public WorkshopFragments(){
            Log.d("WorkshopFragments", "WorkshopFragments non-parameter constructor");
        }

        public WorkshopFragments(Bundle bundle) {
            super();
            this.dataInput = bundle;
            // idPanel is read from the bundle passed here, not from getArguments, which
            // onCreateView only logs.
            this.idPanel = dataInput.getInt( "idPanel" );
            Log.d("WorkshopFragments", "WorkshopFragments(): construct with parameter: idPanel=" + idPanel + " -> " + bundle.toString());
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View popup = null;
            int id = 0;
            Bundle datosRecuperados = getArguments();
            Log.d("WorkshopFragments", "onCreateView(): datosRecuperados=" + datosRecuperados );

            // dataResults is rebuilt on every view creation with the panel number and a type label
            // matching the chosen layout.
            dataResults = new Bundle();
            dataResults.putInt( "idPanel" , this.idPanel );

            switch ( idPanel ){
                case 0:
                    id = R.layout.fragment_ws_tasks;
                    dataResults.putString( "type", "tâches" );
                    break;
                case 1:
                    id = R.layout.fragment_ws_infocar;
                    dataResults.putString( "type", "infocar" );
                    break;
                case 2:
                    id = R.layout.fragment_ws_history;
                    dataResults.putString( "type", "history" );
                    break;
            }

            Log.d("WorkshopFragments", "onCreateView(f)...");

            popup = inflater.inflate( id, container, false);
            return popup;
        }
    }
}
