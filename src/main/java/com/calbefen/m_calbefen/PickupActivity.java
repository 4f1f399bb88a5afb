/*
 * Drives a warehouse picking screen with three panels that replace one another: a summary of docks
 * and their open documents, an input panel where a location and an item are scanned for one
 * document, and a deposit panel where picked items are assigned to a dock chosen in a spinner.
 * onResume first runs initControls, which builds the helpers and views, sends statuses, starts a
 * location sync and draws the summary, and only then attaches the listeners, which need those
 * views. Clicking a document row runs ramasserItems and then showDocDetail. Together they set the
 * shared fields noDocument, typeDocument, strItems and strEmplacements, which the scan validators,
 * ajouterItem and confirmerQteItemSaisi then read. Each recorded pick redraws the detail table,
 * and a document with nothing left sends the user back to the summary.
 */
package com.calbefen.m_calbefen;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

/**
 * All screen state lives in fields. The panels ecranResume, ecranInputs and ecranDepot are shown
 * one at a time by showSummary, ramasserItems and deposerItemsRamassees.
 */
public class PickupActivity extends AppCompatActivity {
    /**
     * The activity itself, used as the Context for new views, strings, toasts and helper objects.
     */
    private Context CONTEXTE = this;
    private Configuration oConfig;
    private Outils oTools;
    private Picking oPicking;
    private Produits oProduit;
    private Remisage oRemisage;

    private LinearLayout ecranResume, ecranInputs, ecranDepot, llPickQte;
    private CheckBox cbPneus, cbRemisage;

    private ScrollView scLocations, scDockers, scDepot;
    private TableLayout tabDockers, tabItems, tabDepot;
    private Spinner spDockers;
    private TextView tvDock, tvDoc, tvEntrepot, tvUser;
    private EditText etLocation, etItem, etQtePick;
    private Button btnBack, btnDepot, btnConfirm, btnConfQte, btnFin;

    /**
     * noDocument and typeDocument identify the document being picked. ramasserItems sets them, and
     * every later pick call and validator passes them to oPicking.
     */
    private String idPicker, idEntrepot, noDocument, typeDocument, idQuai;
    /**
     * The last location and item read from the fields. Each validator, ajouterItem and
     * confirmerQteItemSaisi overwrites them.
     */
    private String idLocation, idArticle;
    /**
     * Pipe-separated lists that showDocDetail rebuilds from the rows still to pick; for example,
     * items A1 and B2 give "A1|B2". The validators test membership in them with indexOf.
     */
    private String strEmplacements, strItems;
    /**
     * Sums of demanded and picked quantities over the listed rows, built by showDocDetail; their
     * difference decides whether the document is complete.
     */
    private int totQteRam4Doc, totQteDem4Doc;

    /**
     * Screen size in pixels taken from oTools; width sizes the nested document tables of the
     * summary.
     */
    private int height, width;
    /**
     * Upper bound for a manually typed quantity. ramasserFullItem sets it from the clicked row,
     * and showDocDetail resets it to 0.
     */
    private int qteMaxItem;
    private int typeEntree = 0;  //  0: à confirmer,  1: pneus,  2:remisage
    /**
     * Picker type returned by oPicking; setTypeEntree uses it only when no entry type has been
     * chosen yet.
     */
    private int typePicker;

    private final String TAGLOG = PickupActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pickup);
    }

    @Override
    protected void onResume() {
        // Everything is rebuilt on each resume rather than in onCreate, so coming back to the
        // activity refreshes the configuration, statuses, locations and summary.
        super.onResume();
        // Must run before the listeners below are attached, because the view fields stay null
        // until initControls looks them up.
        initControls();

        // The two checkboxes act as a pair: checking one unchecks the other. The nested setChecked
        // fires the other box's listener once. That listener sets this box to the state it already
        // has, so CompoundButton sends no further event and the chain stops.
        cbPneus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cbRemisage.setChecked(!cbPneus.isChecked());
                // 1 makes etItem validation expect a product barcode; 2 makes it expect a storage
                // code.
                typeEntree = (cbPneus.isChecked() ? 1 : 2);
            }
        });
        cbRemisage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cbPneus.setChecked(!cbRemisage.isChecked());
                typeEntree = (cbRemisage.isChecked() ? 2 : 1);
            }
        });

        // Gaining focus clears both fields, so every requestFocus on etLocation below, including
        // after a failed check, also empties the item field.
        etLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focus) {
                if (focus) {
                    etLocation.setText("");
                    etItem.setText("");
                }
            }
        });
        // The soft keyboard's Done, Go or Next validates the location. On success focus moves to
        // etItem, whose own focus listener clears it; on failure the location is cleared and
        // focused again.
        etLocation.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (locationIsValid()) {
                        etItem.requestFocus();
                    } else {
                        etLocation.setText("");
                        etLocation.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });
        etLocation.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // ENTER and TAB are handled only on key release, so one press does not validate twice.
                if (event.getAction() == KeyEvent.ACTION_UP
                        && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB)) {
                    if (locationIsValid()) {
                        etItem.requestFocus();
                    } else {
                        etLocation.setText("");
                        etLocation.requestFocus();
                    }
                    return true;
                }
                // Outside the handled release, TAB is still consumed, including its key-down, so
                // default focus navigation never moves focus by itself; all other keys reach the
                // field.
                return keyCode == KeyEvent.KEYCODE_TAB;
            }
        });

        // Clearing on focus keeps a new scan from being appended to the previous text.
        etItem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focus) {
                if (focus) {
                    etItem.setText("");
                }
            }
        });
        etItem.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_GO
                        || actionId == EditorInfo.IME_ACTION_NEXT) {
                    // typeEntree 1 validates a product barcode, and any other value validates a
                    // storage code. Only an accepted entry is recorded; the validators show their
                    // own messages and clear fields on failure.
                    if ((typeEntree == 1 && barcodeProduitIsValide() == true) || (typeEntree != 1 && remisageIsValide() == true)) {
                        ajouterItem();
                    }
                    return true;
                }
                return false;
            }
        });
        // Same hardware-key handling as etLocation: act on the release of ENTER or TAB, and
        // otherwise swallow TAB.
        etItem.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP
                        && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB)) {
                    if ((typeEntree == 1 && barcodeProduitIsValide() == true) || (typeEntree != 1 && remisageIsValide() == true)) {
                        ajouterItem();
                    }
                    return true;
                }
                return keyCode == KeyEvent.KEYCODE_TAB;
            }
        });

        // Any selection reloads the deposit table. That includes the placeholder and the selection
        // that follows setAdapter in remplirSpinnerQuais.
        spDockers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String sITem = parent.getItemAtPosition(position).toString().trim();
                showDocker();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Back returns to the summary from either the input panel or the deposit panel.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSummary();
            }
        });
        btnDepot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deposerItemsRamassees();
            }
        });
        // Deposits into the dock number parsed from the spinner. Only a true result from oPicking
        // returns to the summary; otherwise the deposit panel stays open.
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String noDock = getDockFromSpinner();
                if (oPicking.deposerItemsDansQuai(noDock) == true) {
                    showSummary();
                }
            }
        });
        // Confirms the quantity panel that ramasserFullItem opened when an item row was clicked.
        btnConfQte.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmerQteItemSaisi();
            }
        }));
        btnFin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitApp();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Has oPicking drop finished documents when the activity goes away. oPicking is created in
        // initControls, which runs from onResume.
        oPicking.enleverDocumentsFinis();
    }

    //**********************************************************************************************
    //  METHODS
    //**********************************************************************************************
    private void initControls() {
        // Helpers are created once and reused across resumes. oTools is the Application object
        // cast to Outils, so the app's Application class must be Outils for this cast to succeed.
        if (oConfig == null) {
            oConfig = new Configuration(this);
        }
        if (oTools == null) {
            oTools = (Outils) getApplication();
        }
        if (oPicking == null) {
            oPicking = new Picking(this);
        }
        if (oProduit == null) {
            oProduit = new Produits(this);
        }
        if (oRemisage == null) {
            oRemisage = new Remisage(this);
        }
        height = oTools.getHeightScreen(this);
        width = oTools.getWidthScreen(this);

        // Warehouse and user come from the stored configuration. typePicker is derived from the
        // user id and must be set before setTypeEntree runs further down.
        idEntrepot = oConfig.getParam("idEntrepot");
        String nomEntrepot = oConfig.getParam("nomEntrepot");
        idPicker = oConfig.getParam("idUsager");
        String nomPicker = oConfig.getParam("nomUsager");

        typePicker = oPicking.getTypePicker(idPicker);

        if (tvEntrepot == null) {
            tvEntrepot = (TextView) findViewById(R.id.tv_pick_entrepot);
        }
        if (tvUser == null) {
            tvUser = (TextView) findViewById(R.id.tv_pick_user);
        }
        // The warehouse label keeps its layout text when no name is configured, while the user
        // label is set unconditionally.
        if (nomEntrepot != null && !nomEntrepot.isEmpty()) {
            tvEntrepot.setText(nomEntrepot);
        }
        tvUser.setText(nomPicker);

        // Views are looked up only while their field is still null, so later resumes reuse the
        // same references.
        if (ecranResume == null) {
            ecranResume = (LinearLayout) findViewById(R.id.ll_pick_ppal);
        }
        if (ecranInputs == null) {
            ecranInputs = (LinearLayout) findViewById(R.id.ll_pick_inputs);
        }
        if (ecranDepot == null) {
            ecranDepot = (LinearLayout) findViewById(R.id.ll_pick_depot);
        }
        if (llPickQte == null) {
            llPickQte = (LinearLayout) findViewById(R.id.ll_pick_qte);
        }

        // Every resume starts on the summary panel with the quantity panel hidden.
        ecranResume.setVisibility(View.VISIBLE);
        ecranInputs.setVisibility(View.GONE);
        ecranDepot.setVisibility(View.GONE);
        llPickQte.setVisibility(View.GONE);

        if (cbPneus == null) {
            cbPneus = (CheckBox) findViewById(R.id.cb_pick_pneus);
        }
        if (cbRemisage == null) {
            cbRemisage = (CheckBox) findViewById(R.id.cb_pick_remisage);
        }
        // Reapplies the current typeEntree. On the first resume it is still 0, so it is derived
        // from typePicker.
        setTypeEntree(typeEntree);

        if (scDockers == null) {
            scDockers = (ScrollView) findViewById(R.id.sc_pick_docks);
        }
        if (scLocations == null) {
            scLocations = (ScrollView) findViewById(R.id.sc_pick_locations);
        }
        if (tabDockers == null) {
            tabDockers = (TableLayout) findViewById(R.id.tab_pick_docks);
        }
        if (tabItems == null) {
            tabItems = (TableLayout) findViewById(R.id.tab_pick_items);
        }
        if (tvDock == null) {
            tvDock = (TextView) findViewById(R.id.tv_pick_dock_doc);
        }
        if (tvDoc == null) {
            tvDoc = (TextView) findViewById(R.id.tv_pick_docu);
        }
        if (etLocation == null) {
            etLocation = (EditText) findViewById(R.id.et_pick_location);
        }
        if (etItem == null) {
            etItem = (EditText) findViewById(R.id.et_pick_iditem);
        }
        if (etQtePick == null) {
            etQtePick = (EditText) findViewById(R.id.et_pick_qte);
        }
        if (scDepot == null) {
            scDepot = (ScrollView) findViewById(R.id.sc_pick_depot);
        }
        if (tabDepot == null) {
            tabDepot = (TableLayout) findViewById(R.id.tab_pick_items_depot);
        }
        if (spDockers == null) {
            spDockers = (Spinner) findViewById(R.id.sp_pick_dock);
        }

        if (btnBack == null) {
            btnBack = (Button) findViewById(R.id.btn_pick_back);
        }
        if (btnDepot == null) {
            btnDepot = (Button) findViewById(R.id.btn_pick_deposer);
        }
        if (btnConfirm == null) {
            btnConfirm = (Button) findViewById(R.id.btn_pick_confirm);
        }
        if (btnConfQte == null) {
            btnConfQte = (Button) findViewById(R.id.btn_pick_confqte);
        }
        if (btnFin == null) {
            btnFin = (Button) findViewById(R.id.btn_pick_exit);
        }

        // The navigation buttons start hidden, and showSummary then decides whether the deposit
        // button appears.
        btnBack.setVisibility(View.GONE);
        btnDepot.setVisibility(View.GONE);
        btnConfirm.setVisibility(View.GONE);

        oPicking.envoyerStatus2Calbefen(); //envoyer les statuts à Calbefen
        // The location sync is started before the summary is drawn from local data; its outcome
        // only produces a toast.
        syncEmplacements();
        showSummary();

    }

    /**
     * Normalises the entry type and mirrors it on the checkboxes. Example: typeEtree 0 with
     * typePicker 3 or 1 gives 1 (tyres), and with typePicker 2 gives 2 (storage). A non-zero
     * argument is kept as given.
     */
    private void setTypeEntree(int typeEtree) {
        /**
         * PickupActivity.setTypeEntree()    type 0 : déterminé selon le type du picker (1: pneus, sinon 2: remisage)
         */
        if (typeEtree == 0) {
            typeEtree = (typePicker == 3 || typePicker == 1 ? 1 : 2);
        }
        typeEntree = typeEtree;
        cbPneus.setChecked(typeEntree == 1);
        // When cbPneus changes, its listener already updates cbRemisage and typeEntree. This line
        // still sets cbRemisage, which covers the case where cbPneus kept its state and no
        // listener ran.
        cbRemisage.setChecked(!cbPneus.isChecked());
    }

    /**
     * Rebuilds the dock table from scratch: one clickable row for each dock with a quantity left,
     * each followed by a hidden nested table of that dock's open documents.
     */
    private void showSummary() {
        /**
         * PickupActivity.showSummary()    afficher ce qu'il faudra ramasser pour completer les bons de livraisons.
         */
        boolean aPendingDeposits = new Picking(CONTEXTE).isPending2Deposit();

        ecranResume.setVisibility(View.VISIBLE);
        ecranInputs.setVisibility(View.GONE);
        ecranDepot.setVisibility(View.GONE);

        // Clearing first keeps repeated calls from stacking old rows under new ones.
        tabDockers.removeAllViews();

        btnBack.setVisibility(View.GONE);
        btnDepot.setVisibility(aPendingDeposits == true ? View.VISIBLE : View.GONE);   //  l'user voit ce bouton si des ramassages sont à déposer
        btnConfirm.setVisibility(View.GONE);

        etItem.setText("");
        etLocation.setText("");

        etItem.setText("");
        etQtePick.setText("");

        // Restores the checkboxes from typeEntree, which ramasserItems may have changed for the
        // last opened document.
        setTypeEntree(typeEntree);

        // Minimum width of each nested document table: half the screen, e.g. 400 px on an 800 px
        // wide screen.
        int wRemaining = (int) (width * .50);

        final String lbRush = CONTEXTE.getString(R.string.lb_rush); //string sous un document indiquant qu'il est urgent
        final String  lblDate           = CONTEXTE.getString(R.string.lbl_date);
        final String lblRow            = CONTEXTE.getString(R.string.lb_row);
        final String lblQte            = CONTEXTE.getString(R.string.lbl_qte);
        final String lblClient         = CONTEXTE.getString(R.string.lbl_client);
        final String lblRows           = CONTEXTE.getString(R.string.lb_rows);
        final String lblDocument       = CONTEXTE.getString(R.string.lbl_document);

        TableRow tbRow, trDetail, trHeader;
        TextView tvCol;
        LinearLayout llDetail;
        TableLayout tbDetail;

        int nbDockers = 0, nbDetailRows = 0, rush, qte1, qte2;
        Cursor cDockers, cDocu;
        String idDock, noDock, libelle, bureau, sQteInv,
                sLibelle, sDocu, sClient, sTypeDocu, sPrimaire, sQteDem, sQteRam, sQteDep, sQteAutres, sDate;

        // Dock cursor columns: 0 id, 1 number, 2 libelle, 3 bureau, 4 rush flag, and 5 to 8 the
        // demanded, picked, deposited and other quantities.
        cDockers = oPicking.getSummaryPickering();
        if (cDockers != null && cDockers.moveToFirst()) {
            do {
                idDock = cDockers.getString(0);
                noDock = cDockers.getString(1);
                libelle = cDockers.getString(2);
                bureau = cDockers.getString(3);
                rush = cDockers.getInt(4);
                sQteDem = cDockers.getString(5);
                sQteRam = cDockers.getString(6);
                sQteDep = cDockers.getString(7);
                sQteAutres = cDockers.getString(8);

                // A null or empty quantity counts as 0 so Integer.valueOf gets a number. Any other
                // non-numeric text would still throw NumberFormatException here.
                if (sQteDem == null || sQteDem.isEmpty()) {
                    sQteDem = "0";
                }
                if (sQteRam == null || sQteRam.isEmpty()) {
                    sQteRam = "0";
                }
                if (sQteDep == null || sQteDep.isEmpty()) {
                    sQteDep = "0";
                }
                if (sQteAutres == null || sQteAutres.isEmpty()) {
                    sQteAutres = "0";
                }
                // Quantity left = demanded - picked - deposited - other, e.g. 10 - 3 - 2 - 1 = 4.
                // A dock at 0 or below is skipped together with all of its documents.
                qte1 = Integer.valueOf(sQteDem) - Integer.valueOf(sQteRam) - Integer.valueOf(sQteDep) - Integer.valueOf(sQteAutres);

                if (qte1 > 0) {

                    sQteInv = String.valueOf(qte1);

                    nbDockers++;

                    tbRow = new TableRow(this);
                    // Row ids are 100 plus the running count of shown docks.
                    tbRow.setId(100 + nbDockers);
                    tbRow.setMinimumHeight(45);
                    // Colours alternate by position; a dock with rush flag 1 overrides this with
                    // red and white text.
                    tbRow.setBackgroundColor(nbDockers % 2 == 0 ? Color.argb(200, 221, 223, 224) : Color.argb(255, 193, 226, 238));
                    if (rush == 1) {
                        tbRow.setBackgroundColor(Color.RED);
                    }
                    tbRow.setClickable(true);

                    tvCol = new TextView(this);
                    tvCol.setMaxWidth(50);
                    tvCol.setText(noDock);
                    tvCol.setGravity(Gravity.LEFT);
                    if (rush == 1) {
                        tvCol.setTextColor(Color.WHITE);
                    }
                    tbRow.addView(tvCol);

                    tvCol = new TextView(this);
                    tvCol.setMaxWidth(150);
                    tvCol.setText(libelle + " " + bureau);
                    tvCol.setGravity(Gravity.LEFT);
                    if (rush == 1) {
                        tvCol.setTextColor(Color.WHITE);
                    }
                    tbRow.addView(tvCol);

                    tvCol = new TextView(this);
                    tvCol.setMaxWidth(50);
                    tvCol.setText(sQteInv);
                    tvCol.setGravity(Gravity.RIGHT);
                    if (rush == 1) {
                        tvCol.setTextColor(Color.WHITE);
                    }
                    tbRow.addView(tvCol);

                    //est-ce un dock RUSH
                    tvCol = new TextView(this);
                    tvCol.setMaxWidth(45);
                    tvCol.setText(rush == 1 ? lbRush : "");
                    tvCol.setGravity(Gravity.CENTER);
                    tvCol.setTextColor(Color.WHITE);
                    tbRow.addView(tvCol);

                    tabDockers.addView(tbRow); //ajouter TR au tableau


                    // The nested table sits in its own LinearLayout added right after the dock row
                    // and starts hidden; ClickSurDock shows and hides it.
                    llDetail = new LinearLayout(this);
                    llDetail.setGravity(Gravity.CENTER_HORIZONTAL);

                    tbDetail = new TableLayout(this);
                    tbDetail.setMinimumWidth(wRemaining);
                    tbDetail.setGravity(Gravity.CENTER_HORIZONTAL);

                    llDetail.addView(tbDetail);
                    llDetail.setVisibility(View.GONE);

                    tabDockers.addView(llDetail);  //ajouter LinearLayout au tableau
                    // The detail count restarts so colour alternation begins anew for each dock.
                    nbDetailRows = 0;

                    //Ajouter le Header de la ligne
                    trHeader = new TableRow(this);
                    // Header ids use 1000 plus the dock count. The header is added to the nested
                    // table before any document row.
                    trHeader.setId(1000 + nbDockers);
                    trHeader.setBackgroundColor(Color.argb(255, 148, 151, 154));
                    // Clicking the dock row toggles the LinearLayout built above.
                    tbRow.setOnClickListener(new ClickSurDock(llDetail));



                    tvCol = new TextView(this);
                    tvCol.setMinimumWidth(140);
                    tvCol.setText(lblDate);
                    tvCol.setGravity(Gravity.CENTER_HORIZONTAL);
                    tvCol.setTextColor(Color.BLACK);
                    trHeader.addView(tvCol);

                    tvCol = new TextView(this);
                    tvCol.setMinimumWidth(70);
                    tvCol.setText(lblDocument);
                    tvCol.setGravity(Gravity.CENTER_HORIZONTAL);
                    tvCol.setTextColor(Color.BLACK);
                    trHeader.addView(tvCol);

                    tvCol = new TextView(this);
                    tvCol.setMinimumWidth(250);
                    tvCol.setText(lblClient);
                    tvCol.setGravity(Gravity.CENTER_HORIZONTAL);
                    tvCol.setTextColor(Color.BLACK);
                    trHeader.addView(tvCol);

                    tvCol = new TextView(this);
                    tvCol.setMinimumWidth(70);
                    tvCol.setText(lblQte);
                    tvCol.setGravity(Gravity.CENTER_HORIZONTAL);
                    tvCol.setTextColor(Color.BLACK);
                    trHeader.addView(tvCol);

                    tvCol = new TextView(this);
                    tvCol.setMinimumWidth(70);
                    tvCol.setText(lblRows);
                    tvCol.setTextColor(Color.BLACK);
                    trHeader.addView(tvCol);

                    tvCol = new TextView(this);
                    tvCol.setMinimumWidth(50);
                    tvCol.setTextColor(Color.BLACK);
                    trHeader.addView(tvCol);

                    tbDetail.addView(trHeader);

                    // Document cursor columns: 0 primary text, 1 date, 2 rush flag, 3 document
                    // type, 4 document number, 5 client, and 6 to 9 the same four quantities as
                    // for docks.
                    cDocu = oPicking.getSummaryDocs(idDock);
                    if (cDocu != null && cDocu.moveToFirst()) {
                        do {
                            sPrimaire = cDocu.getString(0);
                            sDate = cDocu.getString(1);
                            rush = cDocu.getInt(2);

                            sTypeDocu = cDocu.getString(3);
                            sDocu = cDocu.getString(4);
                            sClient = cDocu.getString(5);

                            sQteDem = cDocu.getString(6);
                            sQteRam = cDocu.getString(7);
                            sQteDep = cDocu.getString(8);
                            sQteAutres = cDocu.getString(9);

                            if (sQteDem == null || sQteDem.isEmpty()) {
                                sQteDem = "0";
                            }
                            if (sQteRam == null || sQteRam.isEmpty()) {
                                sQteRam = "0";
                            }
                            if (sQteDep == null || sQteDep.isEmpty()) {
                                sQteDep = "0";
                            }
                            if (sQteAutres == null || sQteAutres.isEmpty()) {
                                sQteAutres = "0";
                            }
                            // Same formula as for docks. A document with nothing left gets no row,
                            // even when its dock has other open documents.
                            qte2 = Integer.valueOf(sQteDem) - Integer.valueOf(sQteRam) - Integer.valueOf(sQteDep) - Integer.valueOf(sQteAutres);

                            if (qte2 > 0) {

                                sQteInv = String.valueOf(qte2);

                                // Text for the last column comes from oPicking for this document
                                // type and number.
                                sLibelle = oPicking.getStrRangee4Docu(sTypeDocu, sDocu);

                                // Keeps the first five characters of the date, so the stored date
                                // must have at least five. A client name longer than 17 characters
                                // is cut to 17 and followed by an ellipsis.
                                sDate = sDate.substring(0, 5);
                                sClient = sClient.length() > 17 ? sClient.substring(0, 17) + "..." : sClient;

                                nbDetailRows++;

                                trDetail = new TableRow(this);
                                // All document rows of one dock share the id 2000 plus the dock
                                // count.
                                trDetail.setId(2000 + nbDockers);
                                trDetail.setMinimumHeight(50);
                                // Colour rules apply in order: alternating colours, then red for
                                // rush flag 1, then green for flag 7. Only flag 1 also turns the
                                // text white and adds the rush label column.
                                trDetail.setBackgroundColor(nbDetailRows % 2 == 0 ? Color.argb(255, 221, 223, 224) : Color.argb(255, 251, 201, 83));
                                if (rush == 1) {
                                    trDetail.setBackgroundColor(Color.RED);
                                }
                                if (rush == 7) {
                                    trDetail.setBackgroundColor(Color.argb(255, 117, 203, 80));
                                }

                                trDetail.setClickable(true);
                                // Clicking a document opens it for picking through
                                // ClickSurDocument and ramasserItems.
                                trDetail.setOnClickListener(new ClickSurDocument(sTypeDocu, sDocu));

                                tvCol = new TextView(this);
                                tvCol.setMinimumWidth(140);
                                tvCol.setText(sPrimaire + " " + sDate);
                                tvCol.setPadding(5, 5, 5, 5);
                                tvCol.setGravity(Gravity.CENTER_HORIZONTAL);
                                if (rush == 1) {
                                    tvCol.setTextColor(Color.WHITE);
                                }
                                trDetail.addView(tvCol);

                                tvCol = new TextView(this);
                                tvCol.setMaxWidth(120);
                                tvCol.setText(sDocu);
                                tvCol.setGravity(Gravity.CENTER_HORIZONTAL);
                                if (rush == 1) {
                                    tvCol.setTextColor(Color.WHITE);
                                }
                                trDetail.addView(tvCol);

                                tvCol = new TextView(this);
                                tvCol.setMaxWidth(250);
                                tvCol.setText(sClient);
                                tvCol.setGravity(Gravity.LEFT);
                                if (rush == 1) {
                                    tvCol.setTextColor(Color.WHITE);
                                }
                                trDetail.addView(tvCol);

                                tvCol = new TextView(this);
                                tvCol.setMaxWidth(70);
                                tvCol.setText(sQteInv);
                                tvCol.setGravity(Gravity.CENTER_HORIZONTAL);
                                if (rush == 1) {
                                    tvCol.setTextColor(Color.WHITE);
                                }
                                trDetail.addView(tvCol);

                                tvCol = new TextView(this);
                                tvCol.setMinimumWidth(70);
                                tvCol.setText(sLibelle);
                                if (rush == 1) {
                                    tvCol.setTextColor(Color.WHITE);
                                }
                                trDetail.addView(tvCol);

                                //est-ce un document Rush
                                if (rush == 1) {
                                    tvCol = new TextView(this);
                                    tvCol.setMaxWidth(50);
                                    tvCol.setText(lbRush);
                                    tvCol.setGravity(Gravity.CENTER_HORIZONTAL);
                                    tvCol.setTextColor(Color.WHITE);
                                    trDetail.addView(tvCol);
                                }

                                tbDetail.addView(trDetail);

                            }
                        } while (cDocu.moveToNext());
                    }

                    // Each dock's document cursor is closed before the next dock row is read.
                    if (!cDocu.isClosed()) {
                        cDocu.close();
                    }

                }

            } while (cDockers.moveToNext());
        }
        if (!cDockers.isClosed()) {
            cDockers.close();
        }

    }

    /**
     * Switches to the input panel for one document: reads its header, sets the entry type and
     * current document, then draws its rows through showDocDetail.
     */
    private void ramasserItems(String typeDocu, String noDoc) {
        /**
         * PickupActivity.ramasserItems()    démarrage de la cueillette d'un document spécifique.
         *                                                    Faire un setFocus sur le zoneLocation pour simplifier la cueillette.
         */
        ecranResume.setVisibility(View.GONE);
        ecranInputs.setVisibility(View.VISIBLE);

        btnBack.setVisibility(View.VISIBLE);
        btnDepot.setVisibility(View.GONE);
        btnConfirm.setVisibility(View.GONE);
        // Header columns used: 0 into idQuai, 1 libelle, 4 and 5 primary and secondary text, 7
        // client, 8 document type.
        Cursor cHeader = oPicking.getHdrDocument(typeDocu, noDoc);
        if (cHeader != null && cHeader.moveToFirst()) {
            idQuai = cHeader.getString(0);
            String libelle = cHeader.getString(1);
            String primaire = cHeader.getString(4);
            String secondaire = cHeader.getString(5);
            primaire = primaire + " " + secondaire;
            String strClient = cHeader.getString(7);
            int iTypeDocu = cHeader.getInt(8);
            // The entry type follows the document. Type 0 gives 1 (tyre barcodes) and type 1 gives
            // 2 (storage codes); -1 would give 0 and fall back to the picker's type.
            setTypeEntree(iTypeDocu + 1);
            // The dock label is cut to 25 characters and the client to 20.
            libelle = libelle.length() > 25 ? libelle.substring(0, 25) : libelle;
            strClient = strClient.length() > 20 ? strClient.substring(0, 20) : strClient;

            // Both fields must be set before showDocDetail and any later pick, since all of them
            // pass these values to oPicking.
            noDocument = noDoc;
            typeDocument = typeDocu;

            tvDock.setText(libelle);
            tvDoc.setText(primaire);
            etLocation.requestFocus();

        }
        if (!cHeader.isClosed()) {
            cHeader.close();
        }

        //Afficher les rows du document
        showDocDetail(typeDocu, noDoc);
    }

    /**
     * Opens the quantity panel for a clicked item row. A missing location or item, or a quantity
     * of 0 or less, is ignored. The row's remaining quantity becomes both the default value and
     * the largest value allowed.
     */
    private void ramasserFullItem(String rangee, String idItem, int totQte) {
        /**
         * PickupActivity.ramasserFullItem()    permettre au picker d'entrer manuellement un total en
         *                                                          indiquant au programme les valeurs d'emplacements et d'idItem.
         */
        if (rangee == null || rangee.isEmpty() || idItem == null || idItem.isEmpty() || totQte <= 0) {
            return;
        }

        qteMaxItem = totQte;
        llPickQte.setVisibility(View.VISIBLE);
        etLocation.setText(rangee);
        // Location and item are locked so the manual quantity applies to the row that was clicked;
        // confirmerQteItemSaisi and showDocDetail unlock them.
        etLocation.setEnabled(false);
        etItem.setText(idItem);
        etItem.setEnabled(false);
        etQtePick.setText(String.valueOf(totQte));
        etQtePick.requestFocus();
    }

    /**
     * Validates the typed quantity and records it through the oPicking.ramasserItem overload that
     * takes a quantity.
     */
    private void confirmerQteItemSaisi() {
        /**
         * PickupActivity.confirmerQteItemSaisi()    valider la quantité entrée manuellement et l'enregistrer pour l'item.
         */
        idLocation = etLocation.getText().toString().trim();
        idArticle = etItem.getText().toString().trim();
        int i;
        // Non-numeric input becomes 0 and is rejected. Accepted values run from 1 to qteMaxItem:
        // with 7 left, 7 passes while 8 or -1 is refused, and the panel stays open for another
        // try.
        try {
            i = Integer.valueOf(etQtePick.getText().toString());
        } catch (NumberFormatException e) {
            i = 0;
        }
        if (i <= 0 || i > qteMaxItem) {
            oTools.msgToast(CONTEXTE, getString(R.string.msg_qte_invalilde), true);
            etQtePick.setText("");
            etQtePick.requestFocus();
            return;
        }
        // Fields are unlocked and cleared only after a quantity is accepted.
        etLocation.setEnabled(true);
        etItem.setEnabled(true);

        etItem.setText("");
        etLocation.setText("");

        etItem.setText("");
        etQtePick.setText("");
        etLocation.requestFocus();

        llPickQte.setVisibility(View.GONE);

        //noter le ramassage
        int codOperation = oPicking.ramasserItem(typeDocument, noDocument, idArticle, idLocation, i);
        if (codOperation == 7) {
            if (strEmplacements.indexOf(idLocation) == -1) {
                strEmplacements = strEmplacements + "|" + idLocation;
            }
        } else {
            oTools.msgToast(CONTEXTE,
                    getString(typeEntree == 1 ? R.string.msg_bad_barcode : R.string.msg_invalide_storage), true);
        }
        // The redraw rebuilds strEmplacements and the totals from stored data, and may return to
        // the summary if the document is now complete.
        showDocDetail(typeDocument, noDocument);

    }

    /**
     * Rebuilds the item table for one document, along with the lists and totals the validators
     * use. When nothing is left, it shows the completion message and returns to the summary.
     */
    private void showDocDetail(String typeDocu, String noDoc) {
        /**
         * PickupActivity.showDocDetail()    afficher les items à ramasser pour le document choisi.
         */
        int nbRows = 0, qte;
        String idArticle, strDescArticle, locArticle, sQteDem, sQteRam, sQteDep, sQteAutres;

        // The reset also unlocks the fields that ramasserFullItem may have disabled.
        strEmplacements = "";
        strItems = "";
        totQteDem4Doc = 0;
        totQteRam4Doc = 0;
        qteMaxItem = 0;
        etLocation.setEnabled(true);
        etItem.setEnabled(true);

        tabItems.removeAllViews();

        // At status 4 or above the query is skipped, so nbRows stays 0 and the document is
        // reported completed.
        if (oPicking.getStatusDocument(typeDocu, noDoc) < 4) { //ce n'est pas un document completé
            // Detail columns used: 2 item id, 3 description, 4 location, and 5 to 8 the demanded,
            // picked, deposited and other quantities.
            Cursor cDetail = oPicking.getDocDetail(typeDocu, noDoc);
            if (cDetail != null && cDetail.moveToFirst()) {
                do {
                    idArticle     = cDetail.getString(2);
                    strDescArticle = cDetail.getString(3);
                    locArticle   = cDetail.getString(4);
                    sQteDem = cDetail.getString(5);
                    sQteRam = cDetail.getString(6);
                    sQteDep = cDetail.getString(7);
                    sQteAutres = cDetail.getString(8);

                    if (sQteDem == null || sQteDem.isEmpty()) {
                        sQteDem = "0";
                    }
                    if (sQteRam == null || sQteRam.isEmpty()) {
                        sQteRam = "0";
                    }
                    if (sQteDep == null || sQteDep.isEmpty()) {
                        sQteDep = "0";
                    }
                    if (sQteAutres == null || sQteAutres.isEmpty()) {
                        sQteAutres = "0";
                    }
                    qte = Integer.valueOf(sQteDem) - Integer.valueOf(sQteRam) - Integer.valueOf(sQteDep) - Integer.valueOf(sQteAutres);

                    // A row is listed when its demanded quantity is 0 or less, or when something
                    // is still left. Fully picked rows drop out of the table, of strItems and of
                    // the totals.
                    if (Integer.valueOf(sQteDem) <= 0 || qte > 0) {


                        totQteDem4Doc += Integer.valueOf(sQteDem);
                        totQteRam4Doc += Integer.valueOf(sQteRam);

                        if (strItems.isEmpty()) {
                            strItems = idArticle;
                        } else {
                            strItems = strItems + "|" + idArticle;
                        }
                        if (strEmplacements.isEmpty()) {
                            strEmplacements = locArticle;
                        } else {
                            strEmplacements = strEmplacements + "|" + locArticle;
                        }

                        // The displayed quantity is this row's remaining amount plus what this
                        // row has picked. Example: demanded 10 and picked 3 gives 7 + 3 = 10
                        // shown, and the click then passes 10 - 3 = 7.
                        qte = qte + Integer.valueOf(sQteRam);

                        nbRows++;

                        TableRow tbRow = new TableRow(CONTEXTE);
                        tbRow.setId(100 + nbRows);
                        tbRow.setMinimumHeight(40);
                        tbRow.setBackgroundColor(nbRows % 2 == 0 ? Color.WHITE : Color.argb(255, 193, 226, 238));
                        tbRow.setClickable(true);
                        // ClickSurItem receives qte minus picked, which is the row's remaining
                        // quantity from before the addition above.
                        tbRow.setOnClickListener(new ClickSurItem(locArticle, idArticle, qte - Integer.valueOf(sQteRam)));

                        TextView tvCol = new TextView(CONTEXTE);
                        tvCol.setMaxWidth(275);
                        tvCol.setText(idArticle + " - " + strDescArticle);
                        tvCol.setGravity(Gravity.LEFT);
                        tbRow.addView(tvCol);

                        tvCol = new TextView(CONTEXTE);
                        tvCol.setMaxWidth(70);
                        tvCol.setText(locArticle);
                        tvCol.setGravity(Gravity.CENTER);
                        tbRow.addView(tvCol);

                        //AFFICHER QTE A AJOUTER
                        tvCol = new TextView(CONTEXTE);
                        tvCol.setMaxWidth(30);
                        tvCol.setText(String.valueOf(qte));
                        tvCol.setGravity(Gravity.RIGHT);
                        tbRow.addView(tvCol);

                        //AFFICHER QTE DEJA RAMASEE
                        tvCol = new TextView(CONTEXTE);
                        tvCol.setMinWidth(50);
                        tvCol.setGravity(Gravity.CENTER);
                        tvCol.setText(sQteRam);
                        tbRow.addView(tvCol);

                        tabItems.addView(tbRow);
                    }

                } while (cDetail.moveToNext());

                // After the loop, nbRows is replaced by total demanded minus total picked, and the
                // completion test below uses that difference. Example: 12 demanded and 12 picked
                // over the listed rows gives 0, so the document is done. An empty cursor never
                // reaches this line and leaves 0.
                nbRows = totQteDem4Doc - totQteRam4Doc;

            }
            if (!cDetail.isClosed()) {
                cDetail.close();
            }

        }

        // On completion the screen goes back to the summary, so callers of showDocDetail can end
        // up off the input panel.
        if (nbRows <= 0) {
            oTools.msgToast(CONTEXTE, getString(R.string.msg_doc_completed), true);
            showSummary();
        }
    }

    /**
     * Records the scanned item at the scanned location through the ramasserItem overload without a
     * quantity. A validator must first accept the entry and write the resolved id back into
     * etItem.
     */
    private void ajouterItem() {
        /**
         * PickupActivity.ajouterItem()    enregistrer l'item saisi pour le document actif et rafraîchir le détail.
         */
        int codOperation;

        idArticle = etItem.getText().toString().trim();
        idLocation = etLocation.getText().toString().trim();
        codOperation = oPicking.ramasserItem(typeDocument, noDocument, idArticle, idLocation);
        Log.d(TAGLOG, "ajouterItem() -> codOperation=" + codOperation);
        if (codOperation == 7) {
            if (strEmplacements.indexOf(idLocation) == -1) {
                strEmplacements = strEmplacements + "|" + idLocation;
            }
        } else {
            oTools.msgToast(CONTEXTE,
                    getString(typeEntree == 1 ? R.string.msg_bad_barcode : R.string.msg_invalide_storage), true);
        }
        // The refresh comes first so strItems and the table reflect the pick; then the item field
        // is cleared and focused for the next scan.
        showDocDetail(typeDocument, noDocument);
        etItem.setText("");
        etItem.requestFocus();
    }

    /**
     * Opens the deposit panel. The confirm button stays disabled until showDocker finds a dock
     * number in the selection.
     */
    private void deposerItemsRamassees() {
        /**
         * PickupActivity.deposerItemsRamassees()    affichage du menu déroulant pour sélectionner le quai où l'user fait le dépôt.
         */
        remplirSpinnerQuais();
        ecranDepot.setVisibility(View.VISIBLE);
        ecranInputs.setVisibility(View.GONE);
        ecranResume.setVisibility(View.GONE);

        btnBack.setVisibility(View.VISIBLE);
        btnDepot.setVisibility(View.GONE);
        btnConfirm.setVisibility(View.VISIBLE);
        btnConfirm.setEnabled(false);
        spDockers.requestFocus();
    }

    /**
     * Reloads the deposit table for the dock number parsed from the spinner selection.
     */
    private void showDocker() {
        /**
         * PickupActivity.showDocker()    Quand on change le quai dans le menu déroulant, recharger le tableau du dépôt
         *                                                 et activer le bouton de confirmation.
         */
        String sDock = getDockFromSpinner();
        int nbRows = 0;
        TableRow tbRow;
        Cursor cItems;

        String idArticle, strDescArticle, idPalette, qteArticle, ts;

        tabDepot.removeAllViews();
        btnConfirm.setEnabled(false);

        // An empty dock number, from the placeholder or from a spinner with no adapter, leaves the
        // table empty and confirm disabled. Any parsed dock enables confirm, even when there are
        // no items to show.
        if (sDock != null && !sDock.isEmpty()) {

            btnConfirm.setEnabled(true);

            // Columns shown: 1 item, 3 description, 4 idPalette, 5 quantity.
            cItems = oPicking.getSummaryDock4Depot(sDock);
            if (cItems != null && cItems.moveToFirst()) {
                do {
                    ts = cItems.getString(0);
                    idArticle     = cItems.getString(1);
                    ts = cItems.getString(2);
                    strDescArticle   = cItems.getString(3);
                    idPalette = cItems.getString(4);
                    qteArticle = cItems.getString(5);
                    nbRows++;
                    tbRow = new TableRow(CONTEXTE);
                    tbRow.setId(100 + nbRows);
                    tbRow.setMinimumHeight(40);
                    tbRow.setBackgroundColor(nbRows % 2 == 0 ? Color.WHITE : Color.argb(255, 193, 226, 238));

                    TextView tvCol = new TextView(CONTEXTE);
                    tvCol.setMaxWidth(70);
                    tvCol.setText(idArticle);
                    tvCol.setGravity(Gravity.CENTER);
                    tbRow.addView(tvCol);

                    tvCol = new TextView(CONTEXTE);
                    tvCol.setMaxWidth(250);
                    tvCol.setText(strDescArticle);
                    tvCol.setGravity(Gravity.LEFT);
                    tbRow.addView(tvCol);

                    tvCol = new TextView(CONTEXTE);
                    tvCol.setMaxWidth(40);
                    tvCol.setText(idPalette);
                    tvCol.setGravity(Gravity.RIGHT);
                    tbRow.addView(tvCol);

                    tvCol = new TextView(CONTEXTE);
                    tvCol.setMinWidth(40);
                    tvCol.setGravity(Gravity.CENTER);
                    tvCol.setText(qteArticle);
                    tbRow.addView(tvCol);

                    tabDepot.addView(tbRow);

                } while (cItems.moveToNext());
            }
            if (cItems != null && !cItems.isClosed()) {
                cItems.close();
            }
        }
    }


    /**
     * Fills the dock spinner with a leading placeholder, and selects the only dock directly when
     * there is just one.
     */
    private void remplirSpinnerQuais() {
        /**
         * PickupActivity.remplirSpinnerQuais()    remplir le menu déroulant des quais où l'user peut faire le dépôt.
         */
        ArrayAdapter<String> adapterSpin;
        List<String> spinnerQuais;

        // The old adapter is dropped first. With an empty dock list the method returns below with
        // no adapter, so getDockFromSpinner yields an empty string.
        spDockers.setSelection(0);
        spDockers.setAdapter(null);
        // The returned list must accept add, because the placeholder is inserted into it.
        spinnerQuais = oPicking.getListDockers2Depot();
        if (spinnerQuais.size() <= 0) {
            return;
        }
        // With one dock, the dock sits at index 1 once the placeholder is inserted at 0, and it is
        // selected. With several docks, index 0 (the placeholder) is selected and a toast asks for
        // a choice.
        int itemAffiche = spinnerQuais.size() == 1 ? 1 : 0;
        //ajouter l'item vide du debut
        spinnerQuais.add(0, "     " + getString(R.string.pick_sel_dock));

        // The spinner shows plain strings, so getDockFromSpinner parses the dock number from the
        // displayed text.
        adapterSpin = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, spinnerQuais);
        adapterSpin.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spDockers.setAdapter(adapterSpin);
        spDockers.setEnabled(true);
        spDockers.setFocusable(true);
        spDockers.setFocusableInTouchMode(true);
        spDockers.requestFocusFromTouch();
        spDockers.setSelection(itemAffiche);
        if (itemAffiche == 0) {
            oTools.msgToast(this, getString(R.string.pick_sel_dock), true);
        }
    }

    /**
     * Checks the typed location against the stored locations of idEntrepot. On success it caps the
     * item field's length by entry type, and only warns, without failing, when the location is not
     * among those listed for the document.
     */
    private boolean locationIsValid() {
        /*
         *   PickupActivity.locationIsValid()    confirmer que le choix de l'emplacement est valide,
         *                                                     s'il est dans la table Emplacements pour un entrepot donné
         */
        boolean b;
        // Matching uses the upper-cased, trimmed text, while the field keeps what was typed.
        String sLocation = etLocation.getText().toString().toUpperCase().trim();
        if (sLocation == null || sLocation.isEmpty()) {
            b = false;
        } else {
            Emplacements oEmp = new Emplacements(CONTEXTE);
            b = oEmp.existeEmplacemente(idEntrepot, sLocation);
        }
        if (b) {
            if (etItem != null) {
                // Item length cap: 20 characters for tyre barcodes, 14 for storage codes, the
                // longest raw length clearIdRemisage accepts.
                etItem.setFilters(new InputFilter[]{new InputFilter.LengthFilter(typeEntree == 1 ? 20 : 14)});
            }
            if (strEmplacements.indexOf(sLocation) == -1) {
                oTools.msgToast(CONTEXTE, getString(R.string.msg_location_pas_suggere), true);
            }
        } else {
            oTools.msgToast(CONTEXTE, getString(R.string.msg_invalide_location), true);
            etLocation.requestFocus();
        }
        return b;
    }

    /**
     * Returns the first three characters of the selection when they are all digits and not zero,
     * otherwise "". Example: "012 Dock A" gives "012", while "000 X", the placeholder, or a
     * three-character "012" give "", because the length must exceed 3.
     */
    private String getDockFromSpinner() {
        /**
         * PickupActivity.getDockFromSpinner()  extraire le no du quai que l'user a pris dans le Spinner
         */
        int i;
        String sKey, sRP = "";
        sKey = (spDockers.getSelectedItem() != null ? spDockers.getSelectedItem().toString().trim() : "");
        i = (sKey == null || sKey.isEmpty() || sKey.length() <= 3 || oTools.seulementChiffres(sKey.substring(0, 3)) == false ? 0 : new Integer(sKey.substring(0, 3)));
        if (i > 0) {
            sRP = sKey.substring(0, 3);
        }
        return sRP;
    }

    /**
     * Normalises a storage code typed or scanned into etItem, writes the result back into the
     * field and returns it.
     */
    private String clearIdRemisage() {
        String sIdRemisage = etItem.getText().toString();
        sIdRemisage = (sIdRemisage == null ? "" : sIdRemisage.trim());
        // Only raw codes of length 6, 12 or 14 are accepted; anything else clears the field and
        // returns "".
        if (sIdRemisage == null || sIdRemisage.isEmpty() || (sIdRemisage.length() != 6 && sIdRemisage.length() != 12 && sIdRemisage.length() != 14)) {
            etItem.setText("");
            return "";
        }
        // The raw lengths 6, 12 and 14 are checked before oTools.getChiffres runs, so the
        // 12-character split below tests what getChiffres returns.
        sIdRemisage = oTools.getChiffres(sIdRemisage);

        // idEntrepot is reset from configuration on every call, and only a 12-character result
        // overrides it.
        idEntrepot = oConfig.getParam("idEntrepot");

        // code à 12 chiffres : entrepôt (4) suivi du no de remisage (6)
        if (sIdRemisage.length() == 12) {
            // Example: 123456789012 sets idEntrepot to 1234 and the code to 567890; the last two
            // characters are dropped.
            idEntrepot = sIdRemisage.substring(0, 4);
            sIdRemisage = sIdRemisage.substring(4, 10);
        }
        etItem.setText(sIdRemisage);
        return sIdRemisage;
    }

    /**
     * Accepts a storage code that normalises to a non-empty, all-digit string found in strItems. A
     * code listed but not at the scanned location only warns. An invalid code clears the location
     * and focuses it, and when focus moves there the focus listener also clears the item.
     */
    private boolean remisageIsValide() {
        boolean bValide;
        String
                noRemisage;

        idLocation = etLocation.getText().toString().trim();
        // clearIdRemisage also rewrites etItem, so ajouterItem later reads the normalised code
        // rather than the raw scan.
        noRemisage = clearIdRemisage();
        etItem.setText(noRemisage);

        // An empty result from clearIdRemisage fails here before the digit and membership tests.
        bValide = ((noRemisage != null && !noRemisage.isEmpty() && oTools.seulementChiffres(noRemisage) && strItems.indexOf(noRemisage) >= 0) ? true : false);

        if (bValide && !oPicking.itemIsInPlace(typeDocument, noDocument, noRemisage, idLocation)) {
            oTools.msgToast(CONTEXTE, getString(R.string.msg_item_mal_place), true);
        }

        if (bValide == false) {
            oTools.msgToast(CONTEXTE, getString(R.string.msg_invalide_storage), true);
            etLocation.setText("");
            etLocation.requestFocus();

        }
        return bValide;
    }

    /**
     * Resolves a scanned barcode to a product id, and accepts it only when that product is listed
     * in strItems for the current document.
     */
    private boolean barcodeProduitIsValide() {
        /**
         * PickupActivity.barcodeProduitIsValide()    confirmer que le produit scanné ou entré est valide,
         *                                                          s'il est dans la table des produits pour un Bon de Ramassage donné
         */
        boolean b;
        String
                sBarcode,
                sIdProduit = "";

        idLocation = etLocation.getText().toString().trim();
        // Percent signs become tildes and newlines are removed before the lookup, and the field
        // shows the cleaned text.
        sBarcode = etItem.getText().toString().trim().replaceAll("\\%", "~").replaceAll("\\n", "");
        etItem.setText(sBarcode);
        // Barcodes shorter than 5 characters are rejected without a lookup.
        if (sBarcode.length() >= 5) {
            sIdProduit = oProduit.getIdProduitFromBc(sBarcode);
            b = ((sIdProduit == null || sIdProduit.isEmpty()) ? false : true);
        } else {
            b = false;
        }
        if (b) {
            b = ((strItems.indexOf(sIdProduit) >= 0) ? true : false);
        }
        // On failure only the item field is cleared, so the accepted location stays for the next
        // scan.
        if (b == false) {
            oTools.msgToast(CONTEXTE, getString(R.string.msg_bad_barcode), true);
            etItem.setText("");
            etItem.requestFocus();
        }

        // A product not at the scanned location only warns; the pick is still allowed.
        if (b && !oPicking.itemIsInPlace(typeDocument, noDocument, sIdProduit, idLocation)) {
            oTools.msgToast(CONTEXTE, getString(R.string.msg_item_mal_place), true);
        }
        // ajouterItem records the pick under the field's text: the product, not its barcode.
        if (b) {
            etItem.setText(sIdProduit);
        }

        return b;
    }

    /**
     * Loads the locations of the configured warehouse into Emplacements, which locationIsValid
     * queries.
     */
    private void syncEmplacements() {
        //    PickupActivity.syncEmplacements()    synchroniser les emplacements de l'entrepôt
        String sIdEntrepot = oConfig.getParam("idEntrepot");
        Emplacements oEmps = new Emplacements(this);
        // The callback shows the updated-locations message only when it receives true.
        oEmps.loadEmplacements(sIdEntrepot, new InterfaceBooleenne() {
            @Override
            public void wasMade(boolean b) {
                if (b) {
                    oTools.msgToast(CONTEXTE, CONTEXTE.getString(R.string.sync_locations_updated), true);
                }
            }
        });
    }

    private void exitApp() {
        finish();
    }

    //**********************************************************************************************
    //  CLICKS
    //**********************************************************************************************
    public class ClickSurDock implements View.OnClickListener {
        /**
         * The nested layout that this dock row shows and hides.
         */
        LinearLayout tbRows;

        public ClickSurDock(LinearLayout tbRows) {
            this.tbRows = tbRows;
        }

        @Override
        public void onClick(View v) {
            // Each click flips the layout between visible and gone, so a second click closes it.
            tbRows.setVisibility(tbRows.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }
    }

    public class ClickSurDocument implements View.OnClickListener {
        /**
         * Document type and number handed to ramasserItems when the row is clicked.
         */
        String idTypeDocu, idDocument;

        public ClickSurDocument(String idTypeDocu, String idDocument) {
            this.idTypeDocu = idTypeDocu;
            this.idDocument = idDocument;
        }

        @Override
        public void onClick(View v) {
            ramasserItems(idTypeDocu, idDocument);
        }
    }

    public class ClickSurItem implements View.OnClickListener {
        String emplacement, idItem;
        /**
         * The row's remaining quantity when the table was drawn; ramasserFullItem turns it into
         * qteMaxItem.
         */
        int qteItem;

        public ClickSurItem(String emplacement, String idItem, int qteItem) {
            this.emplacement = emplacement;
            this.idItem = idItem;
            this.qteItem = qteItem;
        }

        @Override
        public void onClick(View v) {
            ramasserFullItem(emplacement, idItem, qteItem);
        }
    }

}
