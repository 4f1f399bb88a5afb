/*
 * Runs a three-window goods-receiving screen: window 1 looks up a purchase order and lists its
 * ordered quantities, window 2 records scanned items against a locked storage location, and window
 * 3 attaches barcodes to a product. The currentWin field tells clearScreen which window's fields
 * to reset, and changerEcran always sets it before calling clearScreen. Every listener is attached
 * in onResume, after initControls has found the views and reset the screen to window 1. In window
 * 2 the location must be validated and then locked through an asynchronous callback before
 * ajouterItem accepts a scan. The lock is released on pause, on a change of location and whenever
 * window 2 is cleared.
 */
package com.calbefen.m_calbefen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceptionProduitsActivity extends AppCompatActivity {

    /**
     * Kept as a field so the anonymous listeners and callbacks below can reach the activity
     * without writing ReceptionProduitsActivity.this.
     */
    private final Context contexte = this;
    private Outils oTools;
    private Commandes oCommande;
    private Manufacturiers oManufact;
    private Produits oProduit;
    private JSONObject jsonCommande;

    private InputMethodManager inputKey;
    private ContentValues aPrdCommande, aPrdRecu;

    private String idEntrepot, idManufacturier;
    /**
     * Window being shown: 1 is the order lookup, 2 is reception and 3 is barcodes; clearScreen
     * branches on it.
     */
    private int currentWin;
    /**
     * Set by addBarcode after a barcode is stored, so btnFinBc sends barcodes only when this visit
     * to window 3 added at least one.
     */
    private  boolean isAddedBc = false;
    /**
     * True only after the server callback in bloquerEmplacement confirms the lock; focusing the
     * location field or clearing window 2 sets it back to false, so ajouterItem refuses scans
     * until a new lock succeeds.
     */
    private boolean locLocked = false;
    /**
     * The location this screen has locked, released when the user leaves it or the screen.
     */
    private String emplacementBloque;


    private LinearLayout windCommande, windReception, windBarcodes;
    private TextView tvQteTotal, tvEntrepot;
    private EditText etCommande, etLocation, etProduit;
    private EditText etIdProduit, etBarcode;
    private TextWatcher watcherCommande, watcherIdProduit;
    private Button btnFind, btnClean, btnReception, btnExit, btnNewLocation, btnFin;
    private Button btnFindPrd, btnClBc, btnBcDuplicated, btnFinBc;
    private TextView tvProvider, tvBuyer, tvDateAchat, tvCommande;
    private AutoCompleteTextView acManufacturier;
    private MultiAutoCompleteTextView macProduit;
    private TableLayout tabCommande, tabReception, tabBarcodes;
    private ScrollView scRecept, scCommande, scBarcodes;

    private final String TAGLOG ="ReceptionProduitsAct";

    /**
     * Only inflates the layout; the views are found and the listeners attached in onResume, so
     * they are set up again on every return to the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reception_produits);
    }

    /**
     * Calls initControls first because every listener below uses the views it finds; it also puts
     * the screen back on window 1 with empty tables.
     */
    @Override
    protected void onResume() {
        super.onResume();

        initControls();

        // Focusing the order field resets window 1, order number included, so a new order starts
        // from an empty screen.
        etCommande.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) clearScreen();
            }
        });

        // addTextChangedListener adds a watcher rather than replacing one, so the watcher from an
        // earlier onResume is removed first to avoid stacking copies; the set...Listener calls
        // replace their listener and need no such step.
        if(watcherCommande != null) etCommande.removeTextChangedListener(watcherCommande);
        etCommande.addTextChangedListener(watcherCommande = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // This only enables the button once at least three characters are typed;
                // clearScreen is what disables it again.
                if (etCommande.getText().toString().length() >= 3)
                    btnFind.setEnabled(true);
            }
        });

        etCommande.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // NEXT, GO and DONE from the soft keyboard all load the order, the same as the
                // Find button.
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                    voirCommande();
                    handled = true;
                }
                return handled;
            }
        });

        etCommande.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // ENTER and TAB are handled only on key up, so one press runs voirCommande once; a
                // TAB press is consumed.
                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER) ||
                        (keyCode == KeyEvent.KEYCODE_TAB)) {
                    if (event.getAction() != KeyEvent.ACTION_UP) return true;
                    voirCommande();
                    handled = true;
                }
                return handled;
            }
        });

        // Entering the location field drops the current lock flag and the text, so a new location
        // must be scanned and locked again.
        etLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    locLocked = false;
                    etLocation.setText("");
                }
            }
        });

        etLocation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                    // The lock is requested asynchronously, so locLocked may still be false when
                    // focus moves to the product field; ajouterItem checks it again on each scan.
                    if(locationIsValid()) {
                        bloquerEmplacement();
                        btnNewLocation.setEnabled(true);
                        etProduit.requestFocus();
                    }
                    handled = true;
                }
                return handled;
            }
        });

        etLocation.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // As in the order field, TAB runs the location check and lock only on key up.
                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER) ||
                        (keyCode == KeyEvent.KEYCODE_TAB)) {
                    if (event.getAction() != KeyEvent.ACTION_UP) return true;
                    if(locationIsValid()) {
                        bloquerEmplacement();
                        btnNewLocation.setEnabled(true);
                        etProduit.requestFocus();
                    }
                    handled = true;
                }
                return handled;
            }
        });


        etProduit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.d(TAGLOG,"llama a locationIsValid(3)...");
                // locationIsValid shows a message and clears window 2 when the location is bad, so
                // merely focusing the product field with an unknown location sends the user back
                // to the location field.
                if (hasFocus && locationIsValid()) etProduit.setText("");
            }
        });

        etProduit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.d(TAGLOG,"llama a locationIsValid(4)...");
                    // Short-circuit order matters: when the location is invalid the barcode is not
                    // checked, which avoids its messages and a switch to window 3.
                    if(locationIsValid() && isBarcodeValid()) ajouterItem();
                    handled = true;
                }
                return handled;
            }
        });

        etProduit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // TAB is consumed on key down and reaches ajouterItem only on key up, like ENTER.
                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER) ||
                        (keyCode == KeyEvent.KEYCODE_TAB)) {
                    Log.d(TAGLOG,"llama a locationIsValid(5)...");
                    if(event.getAction() == KeyEvent.ACTION_UP && locationIsValid() && isBarcodeValid()) ajouterItem();
                    handled = true;
                }
                return handled;
            }
        });

        btnFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                voirCommande();
            }
        });

        btnClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearScreen();
            }
        });

        btnReception.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows window 2 and then stores the loaded order; jsonCommande is the object
                // returned by the last voirCommande call.
                changerEcran(2);
                oCommande.saveCommande(jsonCommande);
            }
        });

        btnNewLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changerEmplacement();
            }
        });

        btnFin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back to window 1; changerEcran clears that window, so the order number has
                // to be entered again.
                changerEcran(1);
            }
        });

        etIdProduit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) clearScreen();
            }
        });

        // Same removal as for the order watcher, for the same reason.
        if(watcherIdProduit != null) etIdProduit.removeTextChangedListener(watcherIdProduit);
        etIdProduit.addTextChangedListener(watcherIdProduit = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                if (etIdProduit.getText().toString().length() >= 3)
                    btnFindPrd.setEnabled(true);
            }
        });

        etIdProduit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                    // Barcodes are listed only when voirDetailProduit found the product and filled
                    // the manufacturer and name fields.
                    if(voirDetailProduit()) voirBarcodes();
                    handled = true;
                }
                return handled;
            }
        });

        etIdProduit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER) ||
                        (keyCode == KeyEvent.KEYCODE_TAB)) {
                    if (event.getAction() != KeyEvent.ACTION_UP) return true;
                    if(voirDetailProduit()) voirBarcodes();
                    handled = true;
                }
                return handled;
            }
        });


        acManufacturier.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // In window 3 this clears every field, the manufacturer text included; clearScreen
                // leaves focus here because this field already has it.
                if(hasFocus) clearScreen();
            }
        });

        acManufacturier.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String nomManufact = parent.getItemAtPosition(position).toString();

                // Nothing selected means there is no manufacturer to load products for.
                if(nomManufact == null || nomManufact.isEmpty()) return;

                // Kept in a field because the product picker below needs it both to list products
                // and to resolve a chosen name to an id.
                idManufacturier = oManufact.getIdManufacturier(nomManufact);
                Log.d(TAGLOG,"acManufact.setOnItemClickListener: idManufacturier=" + idManufacturier + " -> nomManufact=" + nomManufact);

                // Product suggestions are limited to the chosen manufacturer; the comma tokenizer
                // lets the field hold several comma-separated entries.
                ArrayAdapter<String> adapter = new ArrayAdapter<String>(contexte,
                        android.R.layout.simple_dropdown_item_1line,
                        oProduit.getTabProduits(idManufacturier));
                macProduit.setAdapter(adapter);
                macProduit.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());

                macProduit.setFocusable(true);
                macProduit.requestFocus();
            }
        });


        macProduit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    etIdProduit.setText("");
                    // Without a chosen manufacturer the product list is not filtered, so focus is
                    // sent back to the manufacturer field.
                    if(idManufacturier == null || idManufacturier.isEmpty()) acManufacturier.requestFocus();
                }
            }
        });

        macProduit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String nomProduit = parent.getItemAtPosition(position).toString();

                // Entries may carry a prefix before "| "; only the text after it is kept as the
                // name, and only when the separator is not at the start. Example: "X12| Widget"
                // becomes "Widget".
                if(nomProduit.indexOf("| ") > 0) nomProduit = nomProduit.substring(nomProduit.indexOf("| ") + 2).trim();
                String idProduit = oProduit.getIdProduit(idManufacturier, nomProduit);

                macProduit.setText(nomProduit);
                etIdProduit.setText(idProduit);
                voirBarcodes();
            }
        });

        etBarcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) etBarcode.setText("");
            }
        });

        etBarcode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                    addBarcode();
                    handled = true;
                }
                return handled;
            }
        });

        etBarcode.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // TAB calls addBarcode only on key up, as ENTER does.
                if ((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER) ||
                                                                 (keyCode == KeyEvent.KEYCODE_TAB)) {
                    if (event.getAction() != KeyEvent.ACTION_UP) return true;
                    addBarcode();
                    handled = true;
                }
                return handled;
            }
        });

        btnClBc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearScreen();
            }
        });

        btnFinBc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Barcodes are pushed only if this visit added some, the flag is reset in either
                // case, and the return to window 2 clears the location and its lock.
                if(isAddedBc) oProduit.sendBarcodes2Calbefen();
                isAddedBc = false;
                changerEcran(2);
            }
        });

        btnFindPrd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed id is upper-cased before the lookup, unlike in voirDetailProduit.
                String idProduit = etIdProduit.getText().toString().trim().toUpperCase();
                if(idProduit == null || idProduit.isEmpty()) return;

                ArrayList<String> produit = oProduit.getProduit(idProduit);
                // From the uses here and in voirDetailProduit, index 1 holds the product name and
                // index 3 the manufacturer name; an empty list means not found.
                if(produit.size() > 0) {
                    macProduit.setText(produit.get(1));
                    acManufacturier.setText(produit.get(3));
                    voirBarcodes();
                }
                else {
                    oTools.msgToast(contexte, getString(R.string.msg_code_pas_trouve), true);
                }
            }
        });



        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortie();
            }
        });

    }

    /**
     * Releases the locked location whenever the screen leaves the foreground, including after
     * sortie calls finish.
     */
    @Override
    protected void onPause() {
        super.onPause();
        libererEmplacement();
    }

    /**
     * Finds each view only once (null checks), then resets all three windows so that only window 1
     * is visible, with empty tables and its action buttons disabled. The three scroll areas get
     * 49% of the screen height; for a 1280-pixel screen that is (int) 627.2 = 627 pixels.
     */
    private void initControls() {
        if(oTools==null) oTools   = (Outils) getApplication();
        if(oProduit==null) oProduit = new Produits(contexte);
        if(oManufact==null) oManufact = new Manufacturiers(contexte);
        if(oCommande==null) oCommande = new Commandes(contexte);
        // Read again on each resume; locationIsValid checks scanned locations against this
        // warehouse.
        idEntrepot = (new Configuration(contexte)).getParam("idEntrepot");
        int hauteur = (int) (oTools.getHeightScreen(this) * 0.49 );


        // --- global
        if(tvEntrepot==null) tvEntrepot = (TextView) findViewById(R.id.tv_irecep_entrepot);
        tvEntrepot.setText((new Configuration(contexte)).getParam("nomEntrepot"));
        if(inputKey==null) inputKey = (InputMethodManager) contexte.getSystemService(INPUT_METHOD_SERVICE);

        // --- window 1
        currentWin = 1;
        if(windCommande==null) windCommande = (LinearLayout) findViewById(R.id.ll_irecep_wind1);
        windCommande.setVisibility(View.VISIBLE);

        if(tvProvider==null) tvProvider = (TextView) findViewById(R.id.tv_irecep_provider);
        if(tvBuyer==null) tvBuyer = (TextView) findViewById(R.id.tv_irecp_buyer);
        if(tvDateAchat==null) tvDateAchat = (TextView) findViewById(R.id.tv_irecep_date_achat);
        if(tvQteTotal==null) tvQteTotal = (TextView) findViewById(R.id.tv_irecep_total_qte);
        if(scCommande==null) scCommande = (ScrollView) findViewById(R.id.sc_icommande);
        if (tabCommande==null) tabCommande = (TableLayout) findViewById(R.id.tab_irecep_items);
        scCommande.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, hauteur));
        tabCommande.removeAllViews();


        if (etCommande==null) etCommande = (EditText) findViewById(R.id.et_irecep_commande);
        if(btnFind==null) btnFind = (Button) findViewById(R.id.btn_irecep_find);
        if(btnClean==null) btnClean = (Button) findViewById(R.id.btn_irecep_clean);
        if(btnReception==null) btnReception = (Button) findViewById(R.id.btn_irecep_reception);
        if(btnExit==null) btnExit = (Button) findViewById(R.id.btn_irecep_exit);

        // Find waits for three characters in the order field; Clean and Reception wait for
        // voirCommande.
        btnFind.setEnabled(false);
        btnClean.setEnabled(false);
        btnReception.setEnabled(false);

        // --- window 2
        if(windReception==null) windReception = (LinearLayout) findViewById(R.id.ll_irecep_wind2);
        windReception.setVisibility(View.GONE);

        if(scRecept==null) scRecept = (ScrollView) findViewById(R.id.sc_irecep);
        if(tabReception==null) tabReception = (TableLayout) findViewById(R.id.tab_irecep_recu);
        scRecept.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, hauteur));
        tabReception.removeAllViews();

        if(tvCommande==null) tvCommande = (TextView) findViewById(R.id.tv_irecep_commande);
        if(etLocation==null) etLocation = (EditText) findViewById(R.id.et_irecep_location);
        if(etProduit==null) etProduit = (EditText) findViewById(R.id.et_irecep_produit);
        etLocation.setFocusable(true);
        etProduit.setFocusable(true);


        if(btnNewLocation==null) btnNewLocation = (Button) findViewById(R.id.btn_irecep_newlocation);
        if(btnFin==null) btnFin = (Button) findViewById(R.id.btn_irecep_fin);

        btnNewLocation.setEnabled(false);

        // --- window 3
        isAddedBc = false;
        if(windBarcodes==null) windBarcodes = (LinearLayout) findViewById(R.id.ll_irecep_wind3);
        windBarcodes.setVisibility(View.GONE);

        if(scBarcodes==null) scBarcodes = (ScrollView) findViewById(R.id.sc_irecep_barcodes);
        if(tabBarcodes==null) tabBarcodes = (TableLayout) findViewById(R.id.tab_irecep_barcodes);
        scBarcodes.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, hauteur));
        tabBarcodes.removeAllViews();

        if(acManufacturier==null) acManufacturier = (AutoCompleteTextView) findViewById(R.id.ac_irecep_manufact);
        if(macProduit==null) macProduit = (MultiAutoCompleteTextView) findViewById(R.id.mac_irecep_produit);
        acManufacturier.setThreshold(3); // seuil pour suggestion
        acManufacturier.setAdapter(new ArrayAdapter<String>(contexte, android.R.layout.simple_dropdown_item_1line,
                oManufact.getTabManufacturiers()));
        if(etIdProduit==null) etIdProduit = (EditText) findViewById(R.id.et_irecep_idPrd);
        if(etBarcode==null) etBarcode = (EditText) findViewById(R.id.et_irecep_barcode);
        etIdProduit.setFocusable(true);
        etBarcode.setFocusable(true);

        if(btnFindPrd==null) btnFindPrd = (Button) findViewById(R.id.btn_irecep_find_prd);
        if(btnClBc==null) btnClBc = (Button) findViewById(R.id.btn_irecep_clbc);
        if(btnBcDuplicated==null) btnBcDuplicated = (Button) findViewById(R.id.btn_irecep_bcdupliated);
        if(btnFinBc==null) btnFinBc = (Button) findViewById(R.id.btn_irecep_bcexit);

        // Called on every resume, once all controls are ready.
        oCommande.sendBatReception();
    }

    /**
     * Loads an order by number and fills window 1. Any failure (empty number, no result, an
     * "erreur" value other than "ok", or a JSON error) shows a message and clears window 1. Clean
     * and Reception are enabled as soon as the number is non-empty; a failure clears and disables
     * them again.
     */
    private void voirCommande() {
        aPrdCommande = new ContentValues();
        aPrdRecu = new ContentValues();

        String numCommande = etCommande.getText().toString().trim();
        if(numCommande == null || numCommande.isEmpty()) {
            oTools.msgToast(contexte, getString(R.string.msg_bad_order), true);
            clearScreen();
            return;
        }

        btnClean.setEnabled(true);
        btnReception.setEnabled(true);

        // A null or empty object means the order was not found.
        jsonCommande = oCommande.getCommande(numCommande);
        if(jsonCommande == null || jsonCommande.length() <= 0) {
            oTools.msgToast(contexte, getString(R.string.msg_bad_order), true);
            clearScreen();
            return;
        }
        inputKey.hideSoftInputFromInputMethod(etCommande.getWindowToken(), 0);
        inputKey.hideSoftInputFromWindow(etCommande.getWindowToken(), 0);

        try {
            // "ok" means the order is usable; any other value is an error code, and "badEntrepot"
            // gets its own message.
            String erreur = jsonCommande.getString("erreur").trim();
            if(erreur.equals("ok")) {
                tvProvider.setText(jsonCommande.getString("fournisseur"));
                tvBuyer.setText(jsonCommande.getString("acheteur"));
                tvDateAchat.setText(jsonCommande.getString("dateAchat"));
                tvCommande.setText(numCommande + " - " + jsonCommande.getString("fournisseur"));

                tabCommande.removeAllViews();

                int i=0;
                double qte, qteTotal = 0;
                String idProduit, descProduit;

                // "produits" holds a JSON object in string form that maps product id to ordered
                // quantity. Example: {"A1":2,"B2":3.5} gives rows "A1 - desc" with 2.0 and "B2 -
                // desc" with 3.5, and a total of 5.5.
                JSONObject obj = new JSONObject(jsonCommande.getString("produits"));
                for(Iterator it = obj.keys(); it.hasNext(); i++) {
                    idProduit = (String) it.next();

                    qte = obj.getDouble(idProduit);
                    descProduit = oProduit.getDescProduit(idProduit);
                    qteTotal += qte;

                    TableRow row = new TableRow(this);

                    row.setId(i+100); // because ids must be unique
                    // Alternating stripes: i=0 gives (0+1)%2=1, so white; i=1 gives 0, so light
                    // blue.
                    row.setBackgroundColor((i+1)%2==0?Color.argb(255, 193, 226, 238):Color.WHITE);
                    row.setMinimumHeight(40);

                    TextView tv1 = new TextView(this);
                    tv1.setText(idProduit + " - " + descProduit);
                    row.addView(tv1);

                    TextView tv2 = new TextView(this);
                    tv2.setText(String.valueOf(qte));
                    row.addView(tv2);

                    tabCommande.addView(row);
                }
                tvQteTotal.setText(String.valueOf(qteTotal));
            }
            else {
                String msg = erreur.equals("badEntrepot")?getString(R.string.msg_bad_order_store):getString(R.string.msg_bad_order);
                oTools.msgToast(contexte, msg, true);
                clearScreen();
            }
        } catch (JSONException e) {
            Log.d(TAGLOG,"voirCommande() -> JSONException=" + e.getMessage());
            oTools.msgToast(contexte, getString(R.string.msg_bad_order), true);
            clearScreen();
        }
    }

    /**
     * Resets only the window named by currentWin, then shows the keyboard and puts focus on that
     * window's first input field.
     */
    private void clearScreen() {
        switch (currentWin) {
            case 1:
                tvProvider.setText("");
                tvBuyer.setText("");
                tvDateAchat.setText("");
                tvQteTotal.setText("");
                tabCommande.removeAllViews();

                btnFind.setEnabled(false);
                btnClean.setEnabled(false);
                btnReception.setEnabled(false);

                etCommande.setText("");
                inputKey.showSoftInput(etCommande, InputMethodManager.SHOW_IMPLICIT);
                etCommande.requestFocus();
                break;
            case 2:
                etProduit.setText("");

                tabReception.removeAllViews();
                btnNewLocation.setEnabled(false);

                etProduit.setText("");
                locLocked = false;
                // Leaving window 2 uncleared would keep the server lock, so the lock is released
                // along with the fields.
                libererEmplacement();
                etLocation.setText("");
                inputKey.showSoftInput(etLocation, InputMethodManager.SHOW_IMPLICIT);
                etLocation.requestFocus();
                break;
            case 3:
                acManufacturier.setText("");
                macProduit.setText("");
                etBarcode.setText("");
                btnFindPrd.setEnabled(false);
                btnClBc.setEnabled(false);
                btnBcDuplicated.setEnabled(false);

                etIdProduit.setText("");
                inputKey.showSoftInput(etIdProduit, InputMethodManager.SHOW_IMPLICIT);
                // The manufacturer field triggers this clear on focus; checking hasFocus keeps
                // focus there instead of moving it to the id field.
                if(!acManufacturier.hasFocus()) etIdProduit.requestFocus();
                break;
        }
    }

    /**
     * Shows only the requested window (1, 2 or 3). currentWin is updated before clearScreen so
     * that the new window, not the old one, is reset.
     */
    private void changerEcran(int ecran) {
        switch (ecran) {
            case 1:
                windReception.setVisibility(View.GONE);
                windBarcodes.setVisibility(View.GONE);
                windCommande.setVisibility(View.VISIBLE);
                etCommande.requestFocus();
                break;
            case 2:
                windCommande.setVisibility(View.GONE);
                windBarcodes.setVisibility(View.GONE);
                windReception.setVisibility(View.VISIBLE);
                etLocation.requestFocus();
                break;
            case 3:
                windReception.setVisibility(View.GONE);
                windCommande.setVisibility(View.GONE);
                windBarcodes.setVisibility(View.VISIBLE);
                etIdProduit.requestFocus();
        }
        currentWin = ecran;
        clearScreen();
    }

    /**
     * Starts over with a new location in window 2: releases the lock, empties the received table
     * and the inputs, and focuses the location field.
     */
    private void changerEmplacement() {
        btnNewLocation.setEnabled(false);
        tabReception.removeAllViews();
        libererEmplacement();

        etProduit.setText("");
        etLocation.setText("");
        inputKey.showSoftInput(etLocation, InputMethodManager.SHOW_IMPLICIT);
        etLocation.requestFocus();
    }

    /**
     * Records one unit of the scanned product at the locked location. It needs non-empty order,
     * location and barcode, and the typed location must equal the one locked. A product not in the
     * order is still recorded after a warning. The received table is refreshed and the product
     * field emptied in every case, ready for the next scan.
     */
    private void ajouterItem() {
        double qteRecu = 1;
        String numCommande = etCommande.getText().toString().trim();
        String emplacement = etLocation.getText().toString().toUpperCase().trim();
        String produit = etProduit.getText().toString().trim();

        if(numCommande == null || numCommande.isEmpty() || emplacement == null || emplacement.isEmpty() ||
           produit == null || produit.isEmpty()) {
            oTools.msgToast(contexte, getString(R.string.msg_bad_idproduit), true);
        }
        else if(!locLocked || !emplacement.equals(emplacementBloque)) {
            // Also reached when the location text was edited after the lock, since it must match
            // emplacementBloque exactly after upper-casing and trimming.
            oTools.msgToast(contexte, getString(R.string.msg_locked_location), true);
        }
        else {
            // A barcode with no product id is passed over without a message; the table is still
            // refreshed below.
            String idProduit = oProduit.getIdProduitFromBc(produit);
            if(idProduit != null && !idProduit.isEmpty()) {
                if(!oCommande.itemIsInOrder(numCommande, idProduit)) {
                    oTools.msgToast(contexte, getString(R.string.msg_prd_out_commande), true);
                }
                // qteRecu is always 1, so each scan adds one unit.
                oCommande.addItemReceived(numCommande, emplacement, idProduit, qteRecu);
            }
        }

        montrerItemsRecus();

        etProduit.setText("");
        etProduit.requestFocus();
    }

    /**
     * Rebuilds the received table for the current order and location. Cursor columns are 0 =
     * product id, 1 = description and 2 = quantity received; the ordered quantity is looked up for
     * each row.
     */
    private void montrerItemsRecus() {
        String idProduit, descProduit;
        int i = 0;

        String numCommande = etCommande.getText().toString().trim();
        String emplacement = etLocation.getText().toString().toUpperCase().trim();

        if(numCommande == null || numCommande.isEmpty() || emplacement == null || emplacement.isEmpty()) return;

        Cursor aCursor = oCommande.getItemsReceived(numCommande, emplacement);
        // The table is emptied only when the cursor has rows, so an empty result leaves the
        // previous rows visible.
        if(aCursor != null && aCursor.moveToFirst()) {
            tabReception.removeAllViews();

            do {
                idProduit = aCursor.getString(0);
                descProduit = aCursor.getString(1);

                double qteRecue = aCursor.getDouble(2);
                double qteCommande = oCommande.getQteCommande(numCommande, idProduit);
                // Ordered quantity 0 marks a product outside the order (id and ordered shown in
                // red); received above ordered, such as 3 received against 2 ordered, shows the
                // received cell in red.
                boolean isAbsent = (qteCommande == 0.0);
                boolean isSurplus = (qteRecue > qteCommande);

                TableRow row = new TableRow(this);

                row.setId(i + 100);
                row.setBackgroundColor((i + 1) % 2 == 0 ? Color.argb(255, 193, 226, 238) : Color.WHITE);
                row.setMinimumHeight(40);

                TextView tv1 = new TextView(this);
                tv1.setText(idProduit + " - " + descProduit);
                if(isAbsent) tv1.setTextColor(Color.RED);
                row.addView(tv1);

                TextView tv2 = new TextView(this);
                tv2.setText(String.valueOf(qteCommande));
                if(isAbsent) tv2.setTextColor(Color.RED);
                row.addView(tv2);

                TextView tv3 = new TextView(this);
                tv3.setText(String.valueOf(qteRecue));
                if(isSurplus) tv3.setTextColor(Color.RED);
                row.addView(tv3);

                tabReception.addView(row);
                i++;
            } while(aCursor.moveToNext());
        }

        // Closed whether or not any row was read.
        if(aCursor != null) aCursor.close();
    }

    /**
     * Checks that the upper-cased, trimmed location exists in this warehouse. On failure it also
     * shows a message and clears window 2, releasing any lock, so callers get that side effect
     * whenever the result is false.
     */
    private boolean locationIsValid() {
        String idEmplacement = etLocation.getText().toString().toUpperCase().trim();

        boolean existe = (idEmplacement != null && !idEmplacement.isEmpty() && new Emplacements(contexte).existeEmplacemente(idEntrepot, idEmplacement));
        if (!existe) {
            oTools.msgToast(contexte, getString(R.string.msg_invalide_location), true);
            clearScreen();
        }

        Log.d(TAGLOG,"locationIsValid() -> idEntrepot=" + idEntrepot + " -> idEmplacement=" + idEmplacement + " -> isValide=" + existe);

        return existe;
    }

    /**
     * Releases a lock held on a different location before requesting this one. The result arrives
     * later through wasMade; on success the location is remembered and its received items shown,
     * and on refusal window 2 is cleared.
     */
    private void bloquerEmplacement() {
        String idEmplacement = etLocation.getText().toString().toUpperCase().trim();
        // Re-locking the same location keeps the existing lock instead of releasing it first.
        if(!idEmplacement.equals(emplacementBloque)) libererEmplacement();

        // The server's answer comes after this returns, through the callback.
        new Emplacements(contexte).bloquerEmplacement(idEmplacement, new InterfaceBooleenne() {
            @Override
            public void wasMade(boolean bloque) {
                // The callback is the only place locLocked becomes true.
                locLocked = bloque;

                if (!bloque) {
                    oTools.msgToast(contexte, getString(R.string.msg_locked_location), true);
                    clearScreen();
                }
                else {
                    emplacementBloque = idEmplacement;
                    montrerItemsRecus();
                }
            }
        });
    }

    /**
     * Called on pause, when window 2 is cleared, on a change of location and before a different
     * location is locked; the second argument is null, so no callback is run.
     */
    private void libererEmplacement() {
        // debloquerEmplacement does nothing without a location.
        new Emplacements(contexte).debloquerEmplacement(emplacementBloque, null);
        emplacementBloque = null;
    }

    /**
     * Accepts codes of at least five characters after upper-casing and trimming. A short code is
     * cleared with a message and returns false; a well-formed but unknown code switches to window
     * 3 so it can be attached to a product, and returns false.
     */
    private boolean isBarcodeValid() {
        String barcodePrd = etProduit.getText().toString().toUpperCase().trim();
        boolean isValide = (barcodePrd != null && !barcodePrd.isEmpty() && barcodePrd.length() >= 5);
        boolean existeBarcode = (isValide && oProduit.existeBarcode(barcodePrd));

        Log.d(TAGLOG,"isBarcodeValid() -> barcodePrd=" + barcodePrd + " -> isValide=" + isValide + " -> existeBarcode=" + existeBarcode);

        if (!isValide) {
            oTools.msgToast(contexte, getString(R.string.msg_bad_barcode), true);
            etProduit.setText("");
            etProduit.requestFocus();
        }
        else if (!existeBarcode) {
            oTools.msgToast(contexte, getString(R.string.msg_barcode_inexistant), true);
            // Entering window 3 clears it, and coming back through btnFinBc clears window 2 and
            // releases the lock, so the location has to be scanned again.
            changerEcran(3);
            return false;
        }

        return isValide;
    }

    /**
     * Looks up the typed id (trimmed, case kept) and fills the manufacturer name and product name;
     * returns false and empties the field when nothing is found.
     */
    private boolean voirDetailProduit() {
        boolean isTrouve = true;
        String idProduit = etIdProduit.getText().toString().trim();

        if(idProduit==null || idProduit.isEmpty()) return false;

        ArrayList<String> produit = oProduit.getProduit(idProduit);
        if(produit.size()>0) {
            // Index 2 holds the manufacturer id; keeping it lets the product picker filter by this
            // manufacturer.
            idManufacturier = produit.get(2);
            macProduit.setText(produit.get(1));
            acManufacturier.setText(produit.get(3));
        }
        else {
            isTrouve = false;
            oTools.msgToast(contexte, getString(R.string.msg_bad_idproduit), true);
            etIdProduit.setText("");
            etIdProduit.requestFocus();
        }

        return isTrouve;
    }

    /**
     * Lists the barcodes of the product in the id field, each with a trash icon that removes it.
     * In both branches the barcode field ends up emptied, enabled and focused for the next entry.
     */
    private void voirBarcodes() {
        String idProduit = etIdProduit.getText().toString().trim();
        String strBarcodes = oProduit.getStrBarcodes(idProduit);
        tabBarcodes.removeAllViews();

        Log.d(TAGLOG,"voirBarcodes() ->  strBarcodes=" + strBarcodes);

        if(strBarcodes ==null || strBarcodes.isEmpty()) {
            etBarcode.setText("");
            etBarcode.setEnabled(true);
            etBarcode.requestFocus();

            return;
        }

        int i=0;

        // The stored value separates codes with "|"; empty pieces are skipped. Example:
        // "123456||789012" gives two rows.
        String[] aBarcodes = strBarcodes.split("\\|");
        for (String barcode : aBarcodes) {
            if(barcode == null || barcode.isEmpty()) continue;

            TableRow row = new TableRow(this);

            row.setId(i+100); // because ids must be unique
            row.setBackgroundColor((i+1)%2==0?Color.argb(255, 193, 226, 238):Color.WHITE);
            row.setMinimumHeight(40);

            TextView tvBarcode = new TextView(this);
            tvBarcode.setText(barcode);
            tvBarcode.setMaxWidth(175);
            tvBarcode.setGravity(Gravity.CENTER);
            row.addView(tvBarcode);

            ImageView ivTrash = new ImageView(this);
            ivTrash.setImageResource(R.drawable.ic_trasher);
            ivTrash.setMaxWidth(40);
            tvBarcode.setGravity(Gravity.CENTER);
            ivTrash.setClickable(true);
            // Each icon carries its own barcode, so a click deletes that row's code whatever the
            // fields hold.
            ivTrash.setOnClickListener(new EnleverBarcode(barcode));
            row.addView(ivTrash);

            tabBarcodes.addView(row);
            i++;
        }

        etBarcode.setText("");
        etBarcode.setEnabled(true);
        etBarcode.requestFocus();
    }

    /**
     * Normalises the entered code (each "%" becomes "~", line breaks removed; "12%34\n" becomes
     * "12~34") and shows it, then tries to store it for the product in the id field. It must be
     * longer than five characters, six at least. A blacklisted code is refused; a failed store
     * that turns out to be a duplicate blacklists the code. The field is emptied at the end in
     * every case.
     */
    private void addBarcode() {
        String idProduit = etIdProduit.getText().toString().trim();
        String barcode = (etBarcode.getText().toString().trim()).replaceAll("\\%","~").replaceAll("\\n","");
        etBarcode.setText(barcode);

        if(idProduit == null || idProduit.isEmpty()) {
            oTools.msgToast(getApplicationContext(), getString(R.string.msg_bad_idproduit),true);
        }
        else if(barcode == null || barcode.isEmpty() || barcode.length()<=5) {
            oTools.msgToast(getApplicationContext(), getString(R.string.msg_bad_barcode),true);
        }
        else if(oProduit.barcodeIsBlackList(barcode)) {
            oTools.msgToast(getApplicationContext(), getString(R.string.msg_code_duplicated),true);
        }
        else {
            // On success the list is redrawn and the session is flagged so btnFinBc sends
            // barcodes; a failed store that is not a duplicate gives no message.
            if(oProduit.putBarcode(idProduit, barcode, 0)) {
                oTools.msgToast(getApplicationContext(), getString(R.string.msg_barcode_ajoute),false);
                isAddedBc = true;
                voirBarcodes();
            }
            else if(oProduit.barcodeIsDuplicated(idProduit, barcode)) {
                oProduit.putBarcode2BlackList(barcode,0);
                oTools.msgToast(getApplicationContext(), getString(R.string.msg_barcode_duplicate),true);
            }
        }
        etBarcode.setText("");
    }

    /**
     * Removes one barcode from the product in the id field and redraws the list only when the
     * removal reports success.
     */
    private void deleteBarcode(String barcode) {
        String idProduit = etIdProduit.getText().toString().trim();
        Log.d(TAGLOG,"deleteBarcode() ->  idProduit=" + idProduit + " -> barcode=" + barcode);

        if(idProduit != null && !idProduit.isEmpty() && barcode != null && !barcode.isEmpty()) {
            if(oProduit.enleverBarcode(idProduit, barcode)) voirBarcodes();
        }
    }

    /**
     * finish ends the activity; onPause then releases any locked location.
     */
    private void sortie() {
        finish();
    }

    /**
     * Click handler bound to one barcode at creation, so each trash icon in the barcode table
     * deletes its own code.
     */
    private class EnleverBarcode implements View.OnClickListener {
        String barcode;

        public EnleverBarcode(String bcode) {
            this.barcode = bcode;
        }

        @Override
        public void onClick(View view) {
            deleteBarcode(barcode);
        }
    }

}
