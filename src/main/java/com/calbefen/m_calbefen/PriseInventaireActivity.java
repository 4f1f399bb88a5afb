/*
 * An Android screen for counting warehouse stock. The user picks a sector, then a location, and
 * montrerProduits lists that location's items in a table. Tapping a row, or the add button, calls
 * entrerStockProduit, which swaps the list for a quantity form. Saving checks the quantity against
 * the system stock and stores it through Inventaire, and clearControls then resets the form or the
 * whole screen. The selected location, lot, page, product id, system stock and the save-press
 * counter are fields shared by these steps, so they must be set by selection or entrerStockProduit
 * before a save. Sync sends entered counts, reloads the inventory and rebuilds the controls.
 */
package com.calbefen.m_calbefen;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.ArrayList;
import java.util.List;

public class PriseInventaireActivity extends AppCompatActivity{
    /**
     * The activity itself, so the anonymous listeners below can pass a Context where their own
     * this would be the listener.
     */
    private final Context contexte = this;
    private final String TAGLOG = PriseInventaireActivity.class.getSimpleName();
    private Outils oTools;
    private Configuration oConfig;
    private LinearLayout mainWindow, stockWindows;
    private InputMethodManager inputKey;
    /**
     * currentEmplacement is the raw id of the chosen location and is read by saving, the
     * empty-location save and the exit check; selSpinner holds the label last read from either
     * spinner.
     */
    private String currentEmplacement, idCompagnie, idEntrepot, idProduit, descProduit, selSpinner;
    // The location id behind each entry of spEmplacements, the prompt's included.
    private final List<String> idsEmplacements = new ArrayList<String>();
    private Spinner spSecteurs, spEmplacements;
    private AutoCompleteTextView etManufact;
    /**
     * currentLot comes from Inventaire on init and is then overwritten by the first row of the
     * shown location. lastSequence only grows, one per product added with the add button, and
     * nothing here resets it.
     */
    private int currentLot = 0, currentPage = 0, lastSequence = 0;
    /**
     * System stock of the line being counted, compared with the entered quantity; the add button
     * passes 0, so a new product's first nonzero count always asks for a recount.
     */
    private double stockSys;
    private Inventaire oInventaire;
    private Produits oProduit;
    private Manufacturiers oManufact;
    private String strTmp, nomManufact, idManufacturier;
    private EditText etIdProduit, etFilterDesc, et_filtre, qte_entree, etSequence;
    private TextWatcher watcherIdProduit, watcherFiltre;
    private ArrayAdapter<String> descPrdAdapter;
    private TableLayout tabProduits;
    private ScrollView scProduits;
    private TextView tvEntrepot, tvUser, tvLocation, tvUnite;
    private Button btn_exit, btn_vide, btn_add, btn_cancel, btn_save_inv, btn_search, btn_sync, btnScan;
    private MultiAutoCompleteTextView acProduit;
    /**
     * combien counts save presses, valid or not, since the last cancel, successful save, empty
     * save or reload; it decides whether a differing quantity is accepted.
     */
    private int combien, decimals;

    /**
     * True when the shown location has no item rows or holds the "vide" marker row; it enables the
     * empty-location button and makes a save delete that marker.
     */
    private boolean sectorIsEmpty = false;



    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_prise_inventaire );
        // initControls runs here, not on every resume, so coming back from the scanner keeps the
        // scanned product; it must run before onResume, which attaches listeners to the views it looks up.
        initControls();
    }

    @Override
    protected void onResume() {

        super.onResume();



        // Listeners are set on every resume; the setOn... calls replace the previous listener,
        // unlike the text watchers further down.
        spSecteurs.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int pos, long id ) {
                // A new sector invalidates the shown items and the location list until
                // remplirEmplacements refills it.
                tabProduits.removeAllViews();
                spEmplacements.setAdapter( null );

                selSpinner = parent.getItemAtPosition( pos ).toString().trim();
                // Labels look like "A1  (5 items)": "(" is at 4, the substring to 3 gives "A1 "
                // and trim gives "A1". For an unnamed sector the trimmed label starts with "(", so
                // ndx is 0 and Math.max keeps the end index from going to -1.
                int ndx = selSpinner.indexOf( "(" );
                if (ndx >= 0) {
                    // a sector without a name leaves the label starting with "("
                    String isSecteur = selSpinner.substring( 0, Math.max( 0, ndx - 1 ) ).trim();
                    if (isSecteur.isEmpty()) {
                        // Two spaces are passed for an unnamed sector, so the location query gets
                        // a non-empty sector value.
                        isSecteur = "  ";
                    }
                    remplirEmplacements( isSecteur );
                } else {
                    // Entries without "(" come from the prompt row, which is built without a
                    // count, so nothing can be added until a real sector is chosen.
                    btn_add.setEnabled( false );
                    oTools.msgToast( contexte, getString( R.string.msg_necessaire ) + " " + getString( R.string.msg_choisir_secteur ), false );
                    spSecteurs.requestFocusFromTouch();
                }
            }

            @Override
            public void onNothingSelected( AdapterView<?> parent ) {
                oTools.msgToast( contexte, getString( R.string.msg_necessaire ) + " " + getString( R.string.msg_choisir_secteur ), false );
            }
        } );


        spEmplacements.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Only real locations carry the "(n items)" suffix; the prompt at position 0 does
                // not.
                selSpinner=parent.getItemAtPosition(pos).toString().trim();
                int ndx = selSpinner.indexOf( "(" );
                if ( ndx >= 0 ) {
                    // The entry's own id, also for the one shown with the no-location label.
                    currentEmplacement = idsEmplacements.get(pos);

                    // Showing the items also recomputes sectorIsEmpty and the empty-location
                    // button for this location.
                    montrerProduits(currentEmplacement);
                    btn_add.setEnabled(true);
                } else {
                    btn_add.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                oTools.msgToast(contexte, getString(R.string.msg_necessaire) + " " + getString(R.string.pref_sel_Store), false);
            }
        } );

        // onResume runs again after each pause, for example after the scanner returns, so the old
        // watcher is removed first or each resume would stack another copy.
        if(watcherIdProduit != null) etIdProduit.removeTextChangedListener(watcherIdProduit);
        etIdProduit.addTextChangedListener( watcherIdProduit = new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {
                // The quantity field is usable only while a product id is typed.
                qte_entree.setEnabled( s != null && s.length() > 0 );
            }

            @Override
            public void afterTextChanged( Editable s ) {
            }
        } );
        etManufact.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
                // The manufacturer's name is mapped to its id, and the product list of that
                // manufacturer becomes the description suggestions.
                nomManufact = parent.getItemAtPosition( position ).toString();
                idManufacturier = oManufact.getIdManufacturier( nomManufact );
                descPrdAdapter = new ArrayAdapter<>( contexte, android.R.layout.simple_dropdown_item_1line,
                                                     oProduit.getTabProduits( idManufacturier ) );
                setDescPrdAdapter( descPrdAdapter );

                // Moving focus here clears the filter field through its focus listener.
                etFilterDesc.requestFocus();
            }

        } );
        etFilterDesc.setOnFocusChangeListener( new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange( View v, boolean hasFocus ) {
                // Gaining focus clears the old filter text; losing focus with text narrows the
                // suggestions to the manufacturer's products matching it.
                if ( hasFocus ) {
                    etFilterDesc.setText( "" );
                } else {
                    String descProduit = etFilterDesc.getText().toString();
                    if ( descProduit != null && !descProduit.isEmpty() ) {
                        String[] tabPrd = oProduit.getTabProduits( idManufacturier, descProduit );
                        // With no match the previous adapter is set again, so the suggestions stay
                        // as they were.
                        if ( tabPrd != null && tabPrd.length > 0 ) {
                            descPrdAdapter = new ArrayAdapter<>( contexte, android.R.layout.simple_dropdown_item_1line,
                                                                 tabPrd );
                        }
                        setDescPrdAdapter( descPrdAdapter );
                    }
                }
            }
        } );
        etFilterDesc.setOnEditorActionListener( new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction( TextView tv, int actId, KeyEvent event ) {
                // Done, Go and Next all apply the filter and the event is consumed; with empty
                // text only the current adapter is reapplied.
                if (actId == EditorInfo.IME_ACTION_DONE ||
                        actId == EditorInfo.IME_ACTION_GO ||
                        actId == EditorInfo.IME_ACTION_NEXT ) {
                    String descProduit = etFilterDesc.getText().toString();
                    if (descProduit != null && !descProduit.isEmpty() ) {
                        String[] tabPrd = oProduit.getTabProduits( idManufacturier, descProduit );
                        if ( tabPrd != null && tabPrd.length > 0 ) {
                            Log.d( TAGLOG, "[PriseInventaireActivity] -> etFilterDesc...(1) : tabPrd=" + tabPrd.length );
                            descPrdAdapter = new ArrayAdapter<>( contexte, android.R.layout.simple_dropdown_item_1line,
                                    tabPrd );
                        }
                    }
                    setDescPrdAdapter( descPrdAdapter );
                    return true;
                }
                return false;
            }
        } );
        etFilterDesc.setOnKeyListener( new View.OnKeyListener() {
            @Override
            public boolean onKey( View v, int keyCode, KeyEvent event ) {
                // By operator precedence this reads (Enter released) or (Tab, up or down). A Tab
                // press is consumed without filtering and its release filters; an Enter press is
                // not consumed here.
                if ( event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER ||
                        keyCode == KeyEvent.KEYCODE_TAB ) {
                    if (event.getAction() != KeyEvent.ACTION_UP) return true;
                    String descProduit = etFilterDesc.getText().toString();
                    if ( descProduit != null && !descProduit.isEmpty() ) {
                        String[] tabPrd = oProduit.getTabProduits( idManufacturier, descProduit );
                        if ( tabPrd != null && tabPrd.length > 0 ) {
                            Log.d( TAGLOG, "[PriseInventaireActivity] -> etFilterDesc...(2) : tabPrd=" + tabPrd.length );
                            descPrdAdapter = new ArrayAdapter<>( contexte, android.R.layout.simple_dropdown_item_1line,
                                                                 tabPrd );
                        }
                    }
                    setDescPrdAdapter( descPrdAdapter );
                    return true;
                }
                return false;
            }
        } );
        // Removed first for the same reason as the product id watcher: one copy per resume.
        if(watcherFiltre != null) et_filtre.removeTextChangedListener(watcherFiltre);
        et_filtre.addTextChangedListener( watcherFiltre = new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
            }
            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {
            }
            @Override
            public void afterTextChanged( Editable s ) {
                int i = 0;
                TableRow tr;
                TextView dp;


                // Matching ignores case and looks at the second cell of each row, "[id]
                // description", so both the code and the text can be searched.
                String tmp = et_filtre.getText().toString().toUpperCase();

                // filter the rows on the product column once two characters are typed
                if (tmp != null && tmp.length() >= 2) {
                    while (i < tabProduits.getChildCount()) {
                        tr = (TableRow) tabProduits.getChildAt(i);

                        dp = (TextView) tr.getChildAt(1);

                        if (dp.getText().toString().toUpperCase().indexOf(tmp) >= 0) {
                            // Hidden rows stay in the table and are only shown or hidden;
                            // repeindreTableau is then called on the whole table.
                            oTools.montrerLigneTableau(tr);
                        } else {
                            oTools.cacherLigneTableau(tr);
                        }
                        i++;
                    }
                    oTools.repeindreTableau(tabProduits, 0, 0);
                } else {
                    // Fewer than two characters, an empty field included, shows every row again.
                    oTools.setVisibleAllTable(tabProduits);
                }
            }
        } );
        acProduit.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A suggestion may carry extra parts split by bars. For "ABC | Tire 205 | 4" the
                // first cut gives "Tire 205 | 4" and the second gives "Tire 205". A bar at
                // position 0 is not cut.
                descProduit = parent.getItemAtPosition(position).toString();
                int pos = descProduit.indexOf("| ");
                if (pos > 0) {
                    descProduit = descProduit.substring(pos + 2).trim();
                }
                pos = descProduit.indexOf(" |");
                if (pos > 0) {
                    descProduit = descProduit.substring(0, pos).trim();
                }
                // The product id is found from the manufacturer and the cleaned description, so a
                // manufacturer must have been chosen first for the lookup to use the right id.
                idProduit = oProduit.getIdProduit(idManufacturier, descProduit);
                acProduit.setText(descProduit);
                // Setting the id enables the quantity field through watcherIdProduit.
                etIdProduit.setText(idProduit);

                qte_entree.setFocusable(true);
                qte_entree.requestFocus();
            }
        });

        qte_entree.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if ( hasFocus ) {
                    // Entering the quantity field runs the product search on the typed id, which
                    // fills description, manufacturer, unit and decimal input type.
                    btn_search.performClick();
                }
            }
        });

        btn_add.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Type 2 starts a new product line on page 9999 with the next sequence, system
                // stock 0, no unit and decimals 3, so decimal input is allowed.
                entrerStockProduit( 2, currentLot, 9999, lastSequence, currentEmplacement, idProduit, descProduit,
                                    nomManufact, 0, "", 3 );
            }
        } );
        btn_search.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                searchProduit();
            }
        } );
        btn_save_inv.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // A local copy, distinct from the strTmp field.
                String strTmp = qte_entree.getText().toString();
                // Counted before validation, so a rejected entry also uses up the first try.
                combien++;
                // The negated comparison also rejects "NaN", which Double.valueOf accepts but
                // which is not >= 0.
                if (strTmp==null || strTmp.isEmpty() || !estNombre( strTmp ) || !(Double.valueOf( strTmp ) >= 0)) {
                    oTools.dialogue( contexte, getString( R.string.inv_qte_prd ), getString(R
                            .string.msg_qte_positive), 4 );
                } else if ( stockSys != Double.valueOf( strTmp ) && combien <= 1) {
                    // first entry differing from the system stock asks for a recount
                    oTools.dialogue( contexte, getString( R.string.inv_qte_prd ), getString(R
                            .string.msg_recompte), 4 );
                    // Example: stockSys 10 and the user enters 8. combien becomes 1, the recount
                    // dialog shows and the field is cleared. Entering 8 again makes combien 2 and
                    // the value is saved.
                    qte_entree.setText("");
                    qte_entree.setFocusable( true );
                    qte_entree.requestFocus();

                } else if (enregisterInventaireProduit( Double.valueOf( strTmp ) )) {
                    // After a successful save the list comes back and is reloaded so the new count
                    // and colours show.
                    mainWindow.setVisibility( View.VISIBLE );
                    stockWindows.setVisibility( View.GONE );
                    montrerProduits( currentEmplacement );

                } else {
                    oTools.dialogue( contexte, getString( R.string.msg_echec ), getString( R.string
                                                                                                   .txt_retry ),
                                     4 );
                }

            }

        } );
        btn_cancel.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                mainWindow.setVisibility( View.VISIBLE );
                stockWindows.setVisibility( View.GONE );
                montrerProduits( currentEmplacement );
                // Cancelling resets the counter, so the next attempt gets a recount prompt again.
                combien = 0;
                oTools.msgToast( contexte, getString( R.string.msg_prd_no_saved ), false );
            }
        } );
        btn_sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // initControls runs right away, while the send and reload finish in callbacks that
                // call initControls again.
                synchroInventaire();
                initControls();
            }
        });
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanQR();
            }
        });
        btn_exit.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {

                // Leaving is blocked while the current location still has uncounted items; with no
                // location chosen the count is 0 and the activity closes.
                int countItems = verifierEmplacement();
                if ( countItems > 0 ) {
                    oTools.dialogue( contexte, getString( R.string.inv_titre ), countItems + " " + getString(R.string.inv_uncounted ),
                                     1 );
                } else {
                    exit_priseInventaire();
                }

            }
        } );
        btn_vide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveLocationEmpty();
            }
        });

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
        // The ZXing helper turns the scanner's result into an IntentResult; empty or cancelled
        // scans leave the form untouched.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        String datoLeido = result.getContents();
        Log.d(TAGLOG, "onActivityResult() -> datoLeido="+datoLeido);
        if(datoLeido!=null && datoLeido.length()>0) {

          // The scanned text is treated as a product id and looked up like a typed one.
          etIdProduit.setText(datoLeido);
          searchProduit();
        }
    }

    /**
     * Views and helpers are looked up only once. Every call resets the form, spinners and buttons
     * and reloads sectors. It runs on create, after sync, after each reload and when clearControls
     * finds nothing left.
     */
    private void initControls() {

        if ( oTools == null ) {oTools=(Outils) getApplication();}
        if ( oConfig == null ) {oConfig = new Configuration( this );}
        // Company and warehouse ids are read again on each call, but oInventaire below keeps the
        // ids it was built with on the first call.
        idCompagnie=oConfig.getParam( "idCompagnie" );
        idEntrepot=oConfig.getParam( "idEntrepot" );
        if ( oInventaire == null ) {oInventaire = new Inventaire( PriseInventaireActivity.this.contexte,
                                                                2, idCompagnie,
                                                  idEntrepot );}
        if ( oManufact == null ) {oManufact = new Manufacturiers( PriseInventaireActivity.this );}
        if ( oProduit == null ) {oProduit = new Produits( PriseInventaireActivity.this );}
        if ( mainWindow == null ) {mainWindow = (LinearLayout) findViewById( R.id.main_window_inv );}
        if ( stockWindows == null ) {stockWindows = (LinearLayout) findViewById( R.id.qte_window_inv );}
        mainWindow.setVisibility( View.VISIBLE );
        stockWindows.setVisibility( View.GONE );

        if (this.inputKey==null) {
            inputKey = (InputMethodManager) contexte
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        if ( tabProduits == null ) {
            tabProduits = (TableLayout) findViewById( R.id.tab_produits );
        }
        // The item table is emptied; it is filled again only when a location is selected.
        tabProduits.removeAllViews();

        if ( scProduits == null ) {scProduits = (ScrollView) findViewById(R.id.sc_produits );}

        if ( tvEntrepot == null ) {tvEntrepot = (TextView) findViewById(R.id.tv_invt_entrepot );}
        if ( tvUser == null ) {tvUser = (TextView) findViewById( R.id.tv_invt_user );}
        if ( tvLocation == null ) {tvLocation = (TextView) findViewById( R.id.tv_inv_location );}
        if ( tvUnite == null ) {tvUnite = (TextView) findViewById( R.id.tv_inv_unite );}
        strTmp = oConfig.getParam("nomEntrepot");
        if (strTmp!=null && !strTmp.isEmpty()) {tvEntrepot.setText(strTmp);}
        strTmp = oConfig.getParam("nomUsager");
        if (strTmp!=null && !strTmp.isEmpty()) {tvUser.setText(strTmp);}

        if ( etSequence == null ) {etSequence = (EditText) findViewById( R.id.et_inv_sequence );}
        if ( et_filtre == null ) {et_filtre = (EditText) findViewById( R.id.et_inv_filtre );}
        if ( etIdProduit == null ) {etIdProduit = (EditText) findViewById( R.id.et_inv_idPrd );}
        if ( etFilterDesc == null ) {etFilterDesc = (EditText) findViewById( R.id.et_inv_tire_size );}
        if ( etManufact == null ) {etManufact = (AutoCompleteTextView) findViewById( R.id.ac_inv_manufact );}
        if ( acProduit == null ) {acProduit = (MultiAutoCompleteTextView) findViewById( R.id.mac_inv_produit );}
        if ( qte_entree == null ) {qte_entree = (EditText) findViewById( R.id.et_inv_qte_entree );}

        etManufact.setText("");
        etFilterDesc.setText("");
        acProduit.setText( "" );
        qte_entree.setText( "" );
        descProduit = "";
        idManufacturier = "";
        nomManufact = "";
        decimals = 0;
        strTmp = getString(R.string.lbl_model) + " " + getString(R.string.txt_or) +" "+ getString(R
                .string.txt_autre_mot);
        etFilterDesc.setHint(strTmp);

        etSequence.setEnabled(false);
        etSequence.setVisibility(View.GONE);

        if ( spSecteurs == null ) {spSecteurs = (Spinner) findViewById( R.id.inv_sp_secteurs );}
        if ( spEmplacements == null ) {spEmplacements = (Spinner) findViewById( R.id.inv_sp_emplacement );}
        // Removing the adapters clears both lists until remplirSpinnerSecteurs and the sector
        // listener refill them.
        spSecteurs.setAdapter( null );
        spEmplacements.setAdapter( null );
        spSecteurs.setSelection( 0 );
        spEmplacements.setSelection( 0 );

        if ( btn_search == null ) {btn_search = (Button) findViewById(R.id.btn_inv_find);}
        if ( btn_add == null ) {btn_add = (Button) findViewById(R.id.btn_inv_add );}
        if ( btn_exit == null ) {btn_exit = (Button) findViewById(R.id.btn_inv_exit );}
        if ( btn_cancel == null ) {btn_cancel = (Button) findViewById(R.id.btn_inv_abort );}
        if ( btn_save_inv == null ) {btn_save_inv = (Button) findViewById(R.id.btn_inv_save );}
        if ( btn_vide == null ) {btn_vide = (Button) findViewById(R.id.btn_inv_location_empty );}
        if ( btn_sync == null ) {btn_sync = (Button) findViewById(R.id.btn_inv_synchro );}
        if ( btnScan == null ) {btnScan = (Button) findViewById(R.id.btn_inv_scan );}

        // Add and empty-location wait for a location; sync is enabled only when there are no
        // sectors or the current location has nothing left to count.
        btn_add.setEnabled( false );
        btn_vide.setEnabled( false );
        btn_sync.setEnabled( false );

        // The lot is taken from the inventory here and replaced by the lot of the first item row
        // once a location is shown.
        currentLot=oInventaire.getLot();
        remplirSpinnerSecteurs();
        // Manufacturer suggestions need stored manufacturers, so they are loaded when none exist.
        if (oManufact.compterManufacturiers()<=0){
            oTools.msgToast(this,getString(R.string.msg_synchronizing), true);
            oManufact.loadManufacturiers(null);
        }
        sectorIsEmpty = false;
        Log.d(TAGLOG, "initControls(f)...");
    }


    /**
     * The scanner app's result comes back through onActivityResult.
     */
    private void scanQR() {
        IntentIntegrator integrator = new IntentIntegrator(this);
        integrator.initiateScan();
    }
    /**
     * The id is normalized to upper case and written back, so lookups and the saved id use the
     * same form.
     */
    private void searchProduit() {

        idProduit=etIdProduit.getText().toString().trim().toUpperCase();
        if ( idProduit != null && !idProduit.isEmpty()) {
            etIdProduit.setText( idProduit );
            ArrayList<String> alProduit = oProduit.getProduit( idProduit );
            // The result list is read by position: 1 description, 2 manufacturer id, 3
            // manufacturer name, 4 unit, 5 decimals; an empty list means the code is unknown.
            if ( alProduit.size() > 0 ) {
                descProduit = alProduit.get( 1 );
                idManufacturier = alProduit.get( 2 );
                nomManufact = alProduit.get( 3 );
                acProduit.setText( descProduit );
                etManufact.setText( nomManufact );
                tvUnite.setText( alProduit.get( 4 ) );
                decimals = Integer.valueOf( alProduit.get( 5 ) );
                // Products with decimals get a decimal keyboard; others accept whole numbers only.
                qte_entree.setInputType( decimals > 0 ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType
                        .TYPE_CLASS_NUMBER );
                qte_entree.setFocusable(true);
                qte_entree.requestFocus();

            } else {

                // An unknown code clears the product fields, disables the quantity and sends focus
                // back to the id field.
                clearControls();
                qte_entree.setEnabled(false);
                oTools.msgToast( this, getString( R.string.msg_code_pas_trouve ), true );
                etIdProduit.requestFocus();
            }
        }
    }

    private void remplirSpinnerSecteurs() {
        String strTmp;

        spSecteurs.setAdapter(null);
        // Each sector row gives its name in column 0 and its item count in column 1.
        Cursor cr = oInventaire.getSecteurs();
        if (cr != null && cr.moveToFirst()) {
            List<String> lables = new ArrayList<String>();
            // The prompt at position 0 has no "(", which the sector listener uses to tell it
            // apart.
            lables.add("       "+getString(R.string.msg_choisir_secteur));
            do {
                strTmp = cr.getString(0) + "  (" + cr.getInt(1)+" "+getString(R.string.lbl_items).toLowerCase() + ")";
                lables.add(strTmp);
            } while (cr.moveToNext());

            ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(this, android
                    .R.layout.simple_spinner_item, lables);
            spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item );
            spSecteurs.setAdapter(spinner_adapter);
            spSecteurs.setEnabled(true);
            spSecteurs.setFocusable(true);
            spSecteurs.setFocusableInTouchMode(true);
            spSecteurs.requestFocusFromTouch();

            // a single sector besides the prompt is selected directly
            if (spSecteurs.getAdapter().getCount()==2){
                spSecteurs.setSelection(1);
            } else {
                oTools.msgToast(this, getString(R.string.msg_choisir_secteur), false);
            }

        } else {
            // With no sectors there is nothing to count, so sync is offered to fetch an inventory.
            btn_sync.setEnabled(true);
            oTools.msgToast( contexte, contexte.getString( R.string.inv_vide ), true );
         }
        if (cr != null) { cr.close(); }
    }

    /**
     * Any text Double.valueOf parses counts as a number, such as "1e3" or "NaN"; null would throw
     * NullPointerException, which is not caught here, so callers test for null first.
     */
    private boolean estNombre( String s ) {
        try {
            Double.valueOf( s );
            return true;
        } catch ( NumberFormatException e ) {
            return false;
        }
    }

    private void setDescPrdAdapter( ArrayAdapter<String> pAdapter ) {
        acProduit.setAdapter( pAdapter );
        // The comma tokenizer makes each comma-separated part of the field complete on its own.
        acProduit.setTokenizer( new MultiAutoCompleteTextView.CommaTokenizer() );
        acProduit.setFocusable( true );
        acProduit.requestFocus();
    }

    private void remplirEmplacements(String secteur) {
        String strTmp, sansEmplacement, idEmplacement, qteProduits;
        spEmplacements.setAdapter( null );
        Cursor cr = oInventaire.getEmplacements( 0, secteur );
        if (cr != null && cr.moveToFirst()) {
            sansEmplacement = getString( R.string.inv_no_location ).trim();
            List<String> lables = new ArrayList<String>();
            lables.add("       "+getString(R.string.msg_choisir_lieu));
            // idsEmplacements is rebuilt in step with the labels, its first slot "" matching the
            // prompt, so a spinner position indexes both lists. It is cleared only when rows
            // exist.
            idsEmplacements.clear();
            idsEmplacements.add("");
            do {
                // The raw id is stored for saving, while the label uses the trimmed id.
                idsEmplacements.add(cr.getString(0));
                idEmplacement = cr.getString(0).trim();
                qteProduits = cr.getString(1);
                // An empty id or the value "rien" is shown with the no-location label but keeps
                // its own id in idsEmplacements.
                if (idEmplacement!=null && !idEmplacement.isEmpty() && !idEmplacement.equals("rien")) {
                    strTmp = idEmplacement + "  (" + qteProduits +" "+
                                getString(R.string.lbl_items).toLowerCase() + ")";
                }else{
                    strTmp = sansEmplacement + "  (" +qteProduits +" "+
                                getString(R.string.lbl_items).toLowerCase() + ")";
                }
                lables.add(strTmp);
            } while (cr.moveToNext());

            ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(this, android
                    .R.layout.simple_spinner_item, lables);
            spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item );
            spEmplacements.setAdapter(spinner_adapter);
            spEmplacements.setEnabled(true);
            spEmplacements.setFocusable(true);
            spEmplacements.setFocusableInTouchMode(true);
            spEmplacements.requestFocusFromTouch();
            // A single location besides the prompt is selected at once, which shows its items.
            if (spEmplacements.getAdapter().getCount()==2){
                spEmplacements.setSelection(1);

            } else {
                oTools.msgToast(this, getString(R.string.msg_choisir_lieu), false);
            }
        }
        if (cr != null) { cr.close(); }
    }

    private int verifierEmplacement(){
        int countItems = 0;

        // With no location chosen the count stays 0 and the sync button is left as is.
        if (currentEmplacement != null && !currentEmplacement.isEmpty()) {

            countItems = oInventaire.compterItemsNoncomptes(currentEmplacement);
            // Sync is enabled only once every item of this location has a count.
            btn_sync.setEnabled(countItems<=0);
        }
        return countItems;
    }

    private void montrerProduits(String idEmplacement){
        btn_vide.setEnabled(false);
        et_filtre.setFocusable( true );
        et_filtre.requestFocus();
        // Both calls hide the soft keyboard from the quantity field's window, so the list is not
        // covered.
        inputKey.hideSoftInputFromInputMethod(qte_entree.getWindowToken(), 0);
        inputKey.hideSoftInputFromWindow(qte_entree.getWindowToken(), 0);


        tabProduits.removeAllViews();
        if (idEmplacement != null && !idEmplacement.isEmpty() ) {
            String countUnit;
            int i = 0;
            Cursor cr = oInventaire.getItemsPourEmplacement(idEmplacement);

            if (cr != null && cr.moveToFirst()) {
                // Every row carries the lot in column 0; the first row's lot becomes the current
                // lot used when saving.
                currentLot = cr.getInt(0);

                // These locals shadow the fields of the same names, so filling the table changes
                // neither stockSys, decimals nor nomManufact.
                int lot = currentLot, lastPage, sequence, decimals;
                double stockSys, qteComptee;
                String idEmpl, idProd, descProd, nomManufact, unite, soloVerInventaire=null;
                boolean collapsed = false;
                do {
                    lastPage = cr.getInt(1);
                    sequence = cr.getInt(2);
                    idEmpl = cr.getString(3).trim();
                    idProd = cr.getString(4).trim();
                    descProd = cr.getString(5).trim();
                    nomManufact = cr.getString(7).trim();
                    // Column 9 is the counted quantity; it is null while the product has not been
                    // counted, which the colour and "X" tests rely on.
                    soloVerInventaire = cr.getString(9);
                    stockSys = cr.getDouble(8);
                    qteComptee = cr.getDouble(9);
                    // "X" marks a product not counted yet
                    countUnit = cr.getString(9) == null ? "X" : String.valueOf(qteComptee);
                    unite = cr.getString( 10 );
                    decimals = cr.getInt(11);
                    String org_idProduit = cr.getString(12);

                    // The regex matches a backslash followed by a slash, so "205\/55" is shown as
                    // "205/55".
                    descProd = descProd.replaceAll("\\\\/", "/");
                    if (!collapsed) {
                        // Once any product id contains "vide", the marker stored by
                        // saveLocationEmpty, the location counts as empty.
                        collapsed = idProd.contains( "vide" );
                    }
                    i++;
                    TableRow tblRow = new TableRow(this);
                    // Each row gets its own listener holding that row's values, so a tap opens the
                    // count form for that line.
                    final ClickProduit clickProduit = new ClickProduit( lot, lastPage, sequence, idEmpl, idProd, descProd,
                                                                        nomManufact,stockSys, unite, decimals);
                    // Row ids start at 101 so they do not clash with small ids.
                    tblRow.setId(i + 100);
                    tblRow.setBackgroundColor(Color.argb( 255, 255, 255, 255));
                    // Even rows get a light blue background to tell neighbouring lines apart.
                    if (i % 2 == 0) {
                        tblRow.setBackgroundColor(Color.argb(255, 193, 226, 238));
                    }

                    // counted quantity differs from the system stock
                    if (soloVerInventaire!=null && stockSys != qteComptee && org_idProduit==null) {
                        // Yellow marks a counted line that differs from the system stock, unless
                        // column 12 is set.
                        tblRow.setBackgroundColor(Color.argb( 255, 255, 246, 16));
                    }


                    tblRow.setClickable(true);
                    tblRow.setMinimumHeight(40);
                    tblRow.setOnClickListener(clickProduit);

                    TextView txtCel = new TextView(this);
                    txtCel.setText(nomManufact);
                    txtCel.setMinHeight(45);
                    txtCel.setMaxWidth(95);


                    tblRow.addView(txtCel);

                    TextView txtCel2 = new TextView(this);
                    txtCel2.setText("[" + idProd + "] " + descProd);
                    txtCel2.setTypeface(null, Typeface.BOLD);
                    txtCel2.setTextColor(Color.argb( 255, 0, 0, 0));

                    txtCel2.setMaxWidth(500);
                    tblRow.addView(txtCel2);

                    txtCel2 = new TextView(this);
                    txtCel2.setText( countUnit );

                    // Red text flags any difference between the counted and system values.
                    txtCel2.setTextColor( stockSys != qteComptee ? Color.argb( 255, 255, 0, 0) : Color.argb( 255, 0, 0, 0));
                    txtCel2.setMaxWidth(60);
                    txtCel2.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
                    tblRow.addView(txtCel2);

                    tabProduits.addView(tblRow);
                }
                while (cr.moveToNext());
                // A location whose rows hold no marker is not empty; one without rows at all is.
                sectorIsEmpty = collapsed;
            } else {
                sectorIsEmpty = true;
            }
            if (cr != null) { cr.close(); }
            // Marking a location empty is allowed only when it has no items or already holds the
            // marker.
            btn_vide.setEnabled(sectorIsEmpty);

        } else {
            // Without a location the flag is cleared, leaving the empty table from above.
            sectorIsEmpty = false;
        }

    }
    private void clearControls() {

        etManufact.setText("");
        etFilterDesc.setText("");
        acProduit.setText( "" );
        qte_entree.setText( "" );

        descProduit = "";
        idManufacturier = "";
        nomManufact = "";
        decimals = 0;
        // A fresh Inventaire counts the remaining records; when none are left the whole screen is
        // rebuilt, otherwise only the sync button state is refreshed for the current location.
        Inventaire iShow = new Inventaire( contexte, 2, idCompagnie,
                                                              idEntrepot );
        int totPrd2Invent = iShow.compterRecords();
        Log.d( TAGLOG, "clearControls(): totPrd2Invent=" + totPrd2Invent );
        if (totPrd2Invent<=0) {
            initControls();
        } else {
            verifierEmplacement();
        }

    }

    private void entrerStockProduit(int typEntree, int lot, int page, int sequence, String idEmplacement,
                                    String idProduit, String descProduit, String manufact, double stockCalbefen, String unite, int
                                            decimals ) {
        // Page, product id and system stock are stored in fields because the save button reads
        // them later.
        currentPage = page;
        this.idProduit = idProduit;
        stockSys = stockCalbefen;
        if (page > 0) {
            currentPage = page;
        }
        mainWindow.setVisibility( View.GONE );
        stockWindows.setVisibility( View.VISIBLE );

        etFilterDesc.setText("");
        etFilterDesc.setHint( getString( R.string.lbl_model ) + " " + getString(R.string.txt_or) + " " + getString
                (R.string.txt_autre_mot));
        tvLocation.setText( idEmplacement);
        // Type 1 locks the known product's id, manufacturer and description and enables the
        // quantity at once. Other types leave the fields empty and editable, and the quantity
        // waits for a product id.
        etIdProduit.setText( typEntree == 1 ? idProduit : "" );
        etIdProduit.setEnabled( !(typEntree == 1) );
        etManufact.setText( typEntree == 1 ? manufact : "" );
        etManufact.setEnabled( !(typEntree == 1) );
        acProduit.setText( typEntree == 1 ? descProduit : "" );
        acProduit.setEnabled( !(typEntree == 1) );
        tvUnite.setText( typEntree == 1 ? unite : "" );
        // The decimals of the line decide whether the quantity keyboard allows a decimal point.
        qte_entree.setInputType( decimals > 0 ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_NUMBER );
        qte_entree.setText( "" );
        qte_entree.setEnabled( typEntree == 1 );
        btn_search.setEnabled( !(typEntree == 1) );

        // type 2 adds a new product, otherwise an existing line is counted
        if (typEntree == 2) {
            // A new line takes the next sequence; the value shown in the sequence field is the one
            // saved.
            lastSequence += 1;
            etSequence.setText(String.valueOf(lastSequence));
            etIdProduit.setFocusable( true );
            etIdProduit.requestFocus();
            // Manufacturer and description suggestions start after two typed characters.
            etManufact.setThreshold(2);
            acProduit.setThreshold(2);

            inputKey.hideSoftInputFromInputMethod(etManufact.getWindowToken(), 0);
            inputKey.hideSoftInputFromWindow(etManufact.getWindowToken(), 0);
            inputKey.showSoftInput( etManufact, InputMethodManager.SHOW_IMPLICIT );
            // All manufacturers are offered as suggestions for a new line.
            ArrayAdapter<String> spinner_adapter = new ArrayAdapter<String>(contexte, android
                    .R.layout.simple_dropdown_item_1line, oManufact.getTabManufacturiers());
            etManufact.setAdapter(spinner_adapter);

        } else {
            // An existing line keeps its stored sequence, and focus goes straight to the quantity.
            etSequence.setText(String.valueOf(sequence));
            this.nomManufact = manufact;
            inputKey.hideSoftInputFromInputMethod(qte_entree.getWindowToken(), 0);
            inputKey.hideSoftInputFromWindow(qte_entree.getWindowToken(), 0);
            inputKey.showSoftInput( qte_entree, InputMethodManager.SHOW_IMPLICIT );
            qte_entree.setFocusable( true );
            qte_entree.requestFocus();

        }


    }


    private boolean enregisterInventaireProduit(Double qteEntree) {
        boolean isSaved = false;
        // The sequence is parsed from the hidden field filled by entrerStockProduit; empty or
        // non-numeric text would throw NumberFormatException.
        int sequence = Integer.valueOf( etSequence.getText().toString() );
        Log.d(TAGLOG, "enregisterInventaireProduit(): "+
                "sectorIsEmpty="+sectorIsEmpty+
                " -> lot="+currentLot+
                " -> page="+currentPage+
                " -> sequence="+sequence+
                " -> idEmplacement="+currentEmplacement+
                " -> idProduit="+idProduit+
                " -> qteEntree="+qteEntree);

        // Lot, page, location and product come from the fields set by selection and
        // entrerStockProduit.
        isSaved = oInventaire.sauverProduit(currentLot, currentPage, sequence, currentEmplacement,
                idProduit, qteEntree);
        if (isSaved) {

            if ( sectorIsEmpty ) {
                // Saving a real count into a location marked empty removes its "vide" marker for
                // this lot and location.
                oInventaire.deleteItemVide( currentLot, currentEmplacement );
            }
            // The form is reset and the inventory recounted, which may rebuild the whole screen
            // when nothing is left.
            clearControls();
            combien=0;
        }

        return isSaved;

    }

    private void saveLocationEmpty() {

        // The empty marker is stored as product "vide" on page 9999 with sequence 0 and quantity
        // 0, the value montrerProduits looks for.
        boolean isSaved = oInventaire.sauverProduit(currentLot,
                9999,
                0,
                currentEmplacement,
                "vide",
                0.0);
        Log.d( TAGLOG, "saveLocationEmpty() -> isSaved="+isSaved+" -> sectorIsEmpty="+sectorIsEmpty );


        combien=0;
        if (isSaved) {
            sectorIsEmpty = false;
            btn_vide.setEnabled(false);
            // A successful empty mark is sent right away and the inventory is reloaded.
            synchroInventaire();
        }

    }


    private void synchroInventaire() {
        // Only entered items are sent; with none the inventory is reloaded directly.
        int totItemsInvt = new Inventaire(contexte, 2, idCompagnie,
                idEntrepot).compterItemsEntres();
        Log.d(TAGLOG, "synchroInventaire() -> totItemsInvt="+totItemsInvt);

        if (totItemsInvt>0) {
            Inventaire oInventaire = new Inventaire( contexte, 2, idCompagnie,
                                                     idEntrepot );
            // The send reports through the callback; on failure nothing more happens and nothing
            // is reloaded.
            oInventaire.sendInventaire2Calbefen(new InterfaceBooleenne() {
                @Override
                public void wasMade( boolean fait ) {
                    Log.d(TAGLOG, "synchroInventaire() -> fait="+fait);
                    if (fait) {
                        try {
                            // A half-second pause before the reload; an interrupt restores the
                            // thread's interrupt flag and skips the reload.
                            Thread.sleep(500);
                            updateInventaire();
                        } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            Log.d(TAGLOG, "synchroInventaire(): InterruptedException() -> e="+ie.getLocalizedMessage());
                        }
                    }
                }
            });

        } else {
            updateInventaire();
        }
    }

    private void updateInventaire() {
        Log.d(TAGLOG, "updateInventaire(0) entro ...");
        // Without company, warehouse or a connection the reload is skipped silently.
        if (this.idCompagnie==null || this.idCompagnie.isEmpty()){return;}
        if (this.idEntrepot==null  || this.idEntrepot.isEmpty())  {return;}
        if (!oTools.isConnected()){return;}

        combien = 0;
        oTools.msgToast(this,getString(R.string.msg_synchronizing), true);
        Inventaire oInventaire = new Inventaire(this.contexte, 2, this.idCompagnie, this
                .idEntrepot);
        oInventaire.loadInventaire(new InterfaceBooleenne() {
            @Override
            public void wasMade( boolean fait ) {
                Log.d(TAGLOG, "updateInventaire() -> fait="+fait);
                // The screen is rebuilt after the load whether it succeeded or not.
                initControls();
            }
        });
    }

    private void exit_priseInventaire() {

        finish();
    }


    /**
     * Holds one table row's values at the time the table was filled; a tap opens that line in the
     * count form as type 1.
     */
    private class ClickProduit implements View.OnClickListener {
        String idEmplacement, idProduit, descProduit, nomManufact, unite;
        int lot, page, sequence, decimals;
        double stockSys;

        public ClickProduit( int lot, int page, int sequence, String idEmplacement, String
                idProduit, String descProduit, String manufact, double stockSys, String
                                     unite, int decimals) {
            this.lot = lot;
            this.page = page;
            this.sequence = sequence;
            this.idEmplacement = idEmplacement;
            this.idProduit = idProduit;
            this.descProduit = descProduit;
            this.nomManufact = manufact;
            this.stockSys = stockSys;
            this.unite = unite;
            this.decimals = decimals;
        }

        @Override
        public void onClick( View v ) {

            entrerStockProduit(1, lot, page, sequence, idEmplacement, idProduit, descProduit, nomManufact,
                    stockSys, unite, decimals);

        }
    }




}
