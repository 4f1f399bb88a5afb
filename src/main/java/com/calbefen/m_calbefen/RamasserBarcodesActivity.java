/*
 * Checks a scanned barcode against the product store in oProduit. If the barcode is unknown, the
 * screen switches to a collection mode where the user picks a product and attaches new barcodes to
 * it. The product is chosen either by typing its id or by picking a manufacturer and then a
 * product from autocomplete lists. idWin records the active mode and field, and clearScreen uses
 * it to decide where focus goes. hasChanged marks edits that are not yet sent; the Send button and
 * leaving the screen push them through oProduit.sendBarcodes2Calbefen. initControls runs on every
 * onResume and resets the screen, then each listener is attached.
 */
package com.calbefen.m_calbefen;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MultiAutoCompleteTextView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

public class RamasserBarcodesActivity extends AppCompatActivity {
    /**
     * Holds the activity itself so anonymous listeners can pass it to adapters and toasts, where
     * this would refer to the listener.
     */
    private final Context contexte = this;
    /**
     * Set true by a successful addBarcode and by deleteBarcode. It decides whether btnSend is
     * enabled and whether sendBarcodes2Calbefen uploads anything; that method resets it to false.
     */
    private boolean hasChanged = false;
    private final String TAGLOG = "RamasserBarcodesAct";
    private String barcode;
    private String idProduit;
    private String descProduit;
    private String idManufacturier;
    private String nomManufact;

    private EditText etBarcode;
    private EditText etIdProduit;
    private TextWatcher watcherIdProduit;
    private EditText etNewBarcode;
    private TextView tvIdProduit, tvManufacturier, tvDecPrd, tvMsg;
    private TableLayout tabBarcodes;
    private LinearLayout winValidation, winColecteur, llTabBarcodes;
    private Button btnClean, btnFind, btnSend, btnDuplicated, btnExit;
    private ScrollView scBarcodes;
    private TextView tvTitre;
    /**
     * 1 is the validation panel with etBarcode, 2 is collection by product id, 3 is collection by
     * manufacturer. clearScreen picks the focused field from it, and btnExit either finishes the
     * activity or returns to validation based on it.
     */
    private int idWin;

    private AutoCompleteTextView acManufact;
    private MultiAutoCompleteTextView macProduit;

    private Outils oTools;
    private Manufacturiers oManufact;
    private Produits oProduit;

    private InputMethodManager inputKey;

    /**
     * Only inflates the layout. View lookups, screen state and listeners are set up in onResume,
     * so they are reset each time the activity comes back to the front.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ramasser_barcodes);
    }
    @Override
    protected void onResume(){
        super.onResume();

        // Must run before the listeners below, because it looks up every field they attach to.
        initControls();
        //region listerners
        //region events ------------------------------------------
        etBarcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) { // has focus
                    // Focusing the barcode field puts the screen back in validation mode and wipes
                    // every field and the barcode table.
                    idWin = 1;
                    clearScreen();
                }
            }
        });

        etBarcode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // Done, Go and Next are all treated as submitting the scanned code.
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_NEXT:
                        voirProduit();
                        return true;
                }
                return false;
            }
        });

        etBarcode.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Enter and Tab are handled on key release only. Returning true consumes the key so
                // it does not also reach the field.
                if ((event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) || keyCode == KeyEvent.KEYCODE_TAB) {
                    // Enter's key-down does not match the condition and returns false. Tab's
                    // key-down is matched and swallowed here.
                    if (event.getAction() != KeyEvent.ACTION_UP) return true;
                    voirProduit();
                    return true;
                }

                return false;
            }
        });

        etIdProduit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) { // has focus
                    idWin = 2;
                    clearScreen();
                }
            }
        });

        // Removing the previous watcher first keeps repeated onResume calls from stacking several
        // watchers on the same field.
        if(watcherIdProduit != null) etIdProduit.removeTextChangedListener(watcherIdProduit);
        etIdProduit.addTextChangedListener(watcherIdProduit = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Find becomes usable once the id has 3 characters. It is not disabled again here;
                // clearScreen disables it in mode 2.
                if (etIdProduit.getText().toString().length() >= 3)
                    btnFind.setEnabled(true);
            }
        });

        etIdProduit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_NEXT:
                        // The barcode list is refreshed only when the typed id matched a product.
                        if (voirDetailProduit())
                            voirBarcodes();
                        return true;
                }
                return false;
            }
        });

        etIdProduit.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) || keyCode == KeyEvent.KEYCODE_TAB) {
                    if (event.getAction() != KeyEvent.ACTION_UP) return true;
                    if (voirDetailProduit())
                        voirBarcodes();
                    return true;
                }
                return false;
            }
        });

        acManufact.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {// has focus
                    idWin = 3;
                    clearScreen();
                }

            }
        });

        acManufact.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The chosen manufacturer name is mapped to its id, and that id filters the
                // product suggestions offered next.
                nomManufact = adapterView.getItemAtPosition(i).toString();
                if (nomManufact != null && !nomManufact.isEmpty()) {
                    idManufacturier = oManufact.getIdManufacturier(nomManufact);
                    ArrayAdapter<String> prdAdaptor = new ArrayAdapter<String>(contexte, android.R.layout.simple_dropdown_item_1line,
                            oProduit.getTabProduits(idManufacturier));
                    macProduit.setAdapter(prdAdaptor);
                    macProduit.setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer()); // utile si saisie multiple
                    macProduit.setFocusable(true);
                    macProduit.requestFocus();
                }
            }
        });

        macProduit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {// has focus
                    // Typing in the product field clears any typed id, so a product picked by
                    // description replaces it. Without a chosen manufacturer, focus returns to the
                    // manufacturer field, because the product suggestions come from it.
                    etIdProduit.setText("");

                    if (idManufacturier == null || idManufacturier.isEmpty())
                        acManufact.requestFocus();
                }
            }
        });

        macProduit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                descProduit = adapterView.getItemAtPosition(i).toString();
                // Text after the first "| " is kept as the description, so "X| Blue cap" becomes
                // "Blue cap". A separator at position 0 leaves the text unchanged.
                if (descProduit.indexOf("| ") > 0)
                    descProduit = descProduit.substring(descProduit.indexOf("| ") + 2).trim();

                // The id is found from the manufacturer and description together. It is written
                // into etIdProduit because voirBarcodes reads the product id from that field.
                idProduit = oProduit.getIdProduit(idManufacturier, descProduit);
                macProduit.setText(descProduit);
                etIdProduit.setText(idProduit);
                voirBarcodes();
            }
        });

        etNewBarcode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // Each focus starts a fresh entry, so a partly typed barcode is dropped.
                if(b)//withFocus
                    etNewBarcode.setText("");
            }
        });

        etNewBarcode.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_NEXT:
                        addBarcode();
                        return true;
                }
                return false;
            }
        });

        etNewBarcode.setOnKeyListener(new EditText.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) || keyCode == KeyEvent.KEYCODE_TAB) {
                    if (event.getAction() != KeyEvent.ACTION_UP) return true;
                    addBarcode();
                    return true;
                }
                return false;
            }
        });

        //region Clicks -----------------
        btnClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearScreen();
            }
        });

        btnFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Find upper-cases the id, while voirDetailProduit only trims it.
                idProduit = etIdProduit.getText().toString().trim().toUpperCase();

                if (idProduit != null && !idProduit.isEmpty()) {
                    ArrayList<String> produit = oProduit.getProduit(idProduit);
                    if (produit.size() > 0) {
                        // Per the column order noted, index 1 is the description and index 3 the
                        // manufacturer name. The list is assumed to hold at least 4 entries when
                        // it is non-empty.
                        descProduit = produit.get(1); // IdProduit='0', strProduit='1', idManufacturier='2', strManufacturier'3',idProduit='4'
                        nomManufact = produit.get(3);

                        macProduit.setText(descProduit);
                        acManufact.setText(nomManufact);
                        etIdProduit.setText(idProduit);

                        voirBarcodes();
                    }
                    else
                        oTools.msgToast(contexte, getString(R.string.msg_code_pas_trouve), true);
                }
            }
        });

        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendBarcodes2Calbefen();
            }
        });

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // From validation mode, exit sends pending changes and closes the screen. From
                // either collection mode, it returns to validation.
                if (idWin == 1)
                    sortie();
                else
                    fermerRecollection();
            }
        });
        //endregion
        //endregion

    }

    /**
     * Looks up each view only while its field is null, so references survive across resumes.
     * Screen state is reset every time: validation panel shown, collector and table hidden, Send
     * hidden and disabled, Duplicate disabled, idWin back to 1. It also uploads pending barcodes
     * and then reloads them.
     */
    private void initControls(){
        //region init Controls
        if (oTools == null)
            oTools = (Outils) getApplication(); /// call common functions

        if (oManufact == null)
            oManufact = new Manufacturiers(this);

        if (oProduit == null)
            oProduit = new Produits(this);

        if (winValidation == null)
            winValidation = (LinearLayout) findViewById(R.id.bc_win_valid);
        winValidation.setVisibility(View.VISIBLE);

        if (tvTitre == null)
            tvTitre = (TextView) findViewById(R.id.bc_tv_titre);

        if (tvIdProduit == null)
            tvIdProduit = (TextView) findViewById(R.id.tv_bc_idProduit);

        if (tvManufacturier == null)
            tvManufacturier = (TextView) findViewById(R.id.tv_bc_manufact);

        if (tvDecPrd == null)
            tvDecPrd = (TextView) findViewById(R.id.tv_bc_desc_produit);

        if (tvMsg == null)
            tvMsg = (TextView) findViewById(R.id.tv_bc_msg);
        tvMsg.setVisibility(View.GONE);

        tvTitre.setText(R.string.inv_check_barcode);

        if (inputKey == null)
            inputKey = (InputMethodManager) contexte.getSystemService(Context.INPUT_METHOD_SERVICE);

        if (etBarcode == null)
            etBarcode = (EditText) findViewById(R.id.et_bc_barcode);
        etBarcode.setEnabled(true);

        // collecte
        if (winColecteur == null)
            winColecteur = (LinearLayout) findViewById(R.id.bc_win_collect);

        if (llTabBarcodes == null)
            llTabBarcodes = (LinearLayout) findViewById(R.id.bc_tab_barcodes);
        winColecteur.setVisibility(View.GONE);
        llTabBarcodes.setVisibility(View.GONE);

        if (scBarcodes == null)
            scBarcodes = (ScrollView) findViewById(R.id.sc_barcodes);
        if (tabBarcodes == null)
            tabBarcodes = (TableLayout) findViewById(R.id.tab_barcodes);

        // liste des barcodes sur 40% de la hauteur de l'écran
        int scHeight = (int) (oTools.getHeightScreen(this) * 0.4);
        LinearLayout.LayoutParams layoutScBc = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, scHeight);
        scBarcodes.setLayoutParams(layoutScBc);
        // Clears rows left from a previous visit before the panel is shown again.
        tabBarcodes.removeAllViews();

        if (etIdProduit == null)
            etIdProduit = (EditText) findViewById(R.id.et_bc_idPrd);

        if (etNewBarcode == null)
            etNewBarcode = (EditText) findViewById(R.id.et_bc_new_barcode);

        if (acManufact == null)
            acManufact = (AutoCompleteTextView) findViewById(R.id.ac_bc_manufact);

        if (macProduit == null)
            macProduit = (MultiAutoCompleteTextView) findViewById(R.id.mac_bc_produit);

        // Suggestions appear only after 3 characters are typed.
        macProduit.setThreshold(3); //  seuil pour suggestion multiple
        acManufact.setThreshold(3); // seuil pour suggestion
        ArrayAdapter<String> mnfAdaptor = new ArrayAdapter<String>(contexte, android.R.layout.simple_dropdown_item_1line,
                oManufact.getTabManufacturiers());
        acManufact.setAdapter(mnfAdaptor);

        if (btnClean == null)
            btnClean = (Button) findViewById(R.id.btn_bc_clean);

        if (btnDuplicated == null)
            btnDuplicated = (Button) findViewById(R.id.btn_bc_dupliated);

        if (btnExit == null)
            btnExit = (Button) findViewById(R.id.btn_bc_exit);

        if (btnFind == null)
            btnFind = (Button) findViewById(R.id.btn_bc_find);

        if (btnSend == null)
            btnSend = (Button) findViewById(R.id.btn_bc_send);

        /// default
        btnDuplicated.setEnabled(false);
        btnSend.setEnabled(false);
        btnSend.setVisibility(View.GONE);

        // The upload is started before the reload on every resume.
        oProduit.sendBarcodes2Calbefen();
        loadBarcodes();

        idWin = 1;
        //endregion
    }

    private void loadBarcodes(){
        // Posting to the main looper queues the load to run after onResume returns instead of
        // inline. A toast appears only when the callback reports that barcodes were updated.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                oProduit.loadBarcodes(new InterfaceBooleenne() {
                    @Override
                    public void wasMade(boolean b) {
                        if(b)
                            oTools.msgToast(contexte, contexte.getString(R.string.sync_barcodes_updated), true);
                    }
                });
            }
        });
    }
    /**
     * Normalizes the scan: trims it, turns % into ~, drops newlines, and writes the result back.
     * Codes under 5 characters are rejected and blacklisted codes are announced by speech; both
     * clear the field. A known barcode shows its product with a duplicate hint and enables
     * Duplicate. An unknown one switches to collection mode.
     */
    private void voirProduit(){
        String NouveauBarcode = etBarcode.getText().toString().trim().replaceAll("\\%","~").replaceAll("\\n","");
        etBarcode.setText(NouveauBarcode);

        if (NouveauBarcode.length() >= 5)
        {
            if (!oProduit.barcodeIsBlackList(NouveauBarcode))
            {
                String idProduitExistant = oProduit.getIdProduitFromBc(NouveauBarcode);
                if(idProduitExistant != null && !idProduitExistant.isEmpty()) {
                    tvIdProduit.setText(idProduitExistant);
                    ArrayList<String> produit = oProduit.getProduit(idProduitExistant);
                    // If the id has no product row, only the id is shown and no message appears.
                    if (produit.size() > 0) {
                        String descPrd = produit.get(1); // IdProduit='0', strProduit='1', idManufacturier='2', strManufacturier'3',idProduit='4'
                        String nomMnf = produit.get(3);
                        tvManufacturier.setText(nomMnf);
                        tvDecPrd.setText(descPrd);
                        tvMsg.setText(getString(R.string.msg_if_barcode_duplicate));
                        tvMsg.setVisibility(View.VISIBLE);
                        btnDuplicated.setEnabled(true);
                    }
                }
                else
                {
                    oTools.msgToast(this, getString(R.string.msg_barcode_inexistant), true);
                    collectBarcodes();
                }
            }//not in blackList
            else
            {
                oTools.sayThis(getString(R.string.msg_code_duplicated));
                etBarcode.setText("");
                etBarcode.requestFocus();
            }
        } //length>=5
        else
        {
            oTools.sayThis(getString(R.string.msg_bad_barcode));
            etBarcode.setText("");
            etBarcode.requestFocus();
        }
    }

    // --------------------------- Collecteur
    private void collectBarcodes(){
        // Set before clearScreen so focus lands on the product id field and Find is disabled.
        idWin = 2;

        winValidation.setVisibility(View.GONE);
        winColecteur.setVisibility(View.VISIBLE);
        llTabBarcodes.setVisibility(View.VISIBLE);
        tvTitre.setText(R.string.inv_collect_barcode);
        // The scan field is disabled while collecting, so its focus listener cannot reset the
        // mode.
        etBarcode.setEnabled(false);
        btnSend.setVisibility(View.VISIBLE);

        clearScreen();
    }

    private void fermerRecollection(){
        // Set before clearScreen so the reset targets the validation field.
        idWin = 1;

        clearScreen();

        winValidation.setVisibility(View.VISIBLE);
        winColecteur.setVisibility(View.GONE);
        llTabBarcodes.setVisibility(View.GONE);
        btnSend.setVisibility(View.GONE);
        tvTitre.setText(R.string.inv_check_barcode);
        etBarcode.setEnabled(true);
        // Focus is requested again after re-enabling etBarcode, because it was still disabled when
        // clearScreen asked for focus.
        etBarcode.requestFocus();
    }

    /**
     * Returns true when the typed id matches a product, and fills the manufacturer id, the product
     * description and the manufacturer name. An unknown id shows a toast, clears the field and
     * refocuses it. An empty id returns false with no message.
     */
    private boolean voirDetailProduit(){
        idProduit = etIdProduit.getText().toString().trim();

        if (idProduit != null && !idProduit.isEmpty()) {
            ArrayList<String> produit = oProduit.getProduit(idProduit);
            if (produit.size() > 0) {
                // idManufacturier is kept so that product suggestions and lookups use the same
                // manufacturer.
                idManufacturier = produit.get(2); // IdProduit='0', strProduit='1', idManufacturier='2', strManufacturier'3',idProduit='4'
                macProduit.setText(produit.get(1));
                acManufact.setText(produit.get(3));
                return (true);
            }
            else {
                oTools.msgToast(contexte, getString(R.string.msg_bad_idproduit), true);
                etIdProduit.setText("");
                etIdProduit.requestFocus();
            }
        }
        return (false);
    }

    /**
     * Checks run in order: product id present, barcode longer than 5 characters, barcode not
     * blacklisted, then store it. The normalized code is also copied into etBarcode. Every path
     * clears the new-barcode field at the end.
     */
    private void addBarcode(){
        idProduit = etIdProduit.getText().toString().trim();
        barcode = etNewBarcode.getText().toString().trim();
        barcode =  barcode.replaceAll("\\%","~");
        barcode = barcode.replaceAll("\\n","");
        etBarcode.setText(barcode);

        if(idProduit != null && !idProduit.isEmpty()) {
            if(barcode != null && !barcode.isEmpty() && barcode.length() > 5){
                if (!oProduit.barcodeIsBlackList(barcode)) {
                    // On success the change is flagged and the list redrawn.
                    if(oProduit.putBarcode(idProduit, barcode, 0)){
                        oTools.msgToast(getApplicationContext(), getString(R.string.msg_barcode_ajoute), false);
                        hasChanged = true;
                        voirBarcodes();
                    }
                    else if(oProduit.barcodeIsDuplicated(idProduit, barcode)) {
                        oProduit.putBarcode2BlackList(barcode, 0);
                        oTools.msgToast(getApplicationContext(), getString(R.string.msg_barcode_duplicate), true);
                    }
                }
                else
                    oTools.msgToast(getApplicationContext(), getString(R.string.msg_code_duplicated), true);
            }
            else
                oTools.msgToast(getApplicationContext(), getString(R.string.msg_bad_barcode), true);
        }
        else
            oTools.msgToast(getApplicationContext(), getString(R.string.msg_bad_idproduit), true);


        etNewBarcode.setText("");
    }

    /**
     * Reads the product id from etIdProduit and fetches its barcodes as one "|"-separated string,
     * then rebuilds the table with one row per code plus a delete icon. For example "A|B||C" gives
     * three rows; the empty piece is skipped. The method ends by readying etNewBarcode for the
     * next scan.
     */
    private void voirBarcodes(){
        idProduit = etIdProduit.getText().toString().trim();
        String strBarcodes = oProduit.getStrBarcodes(idProduit);
        tabBarcodes.removeAllViews();

        if(strBarcodes != null && !strBarcodes.isEmpty()){
            TextView oText;
            ImageView iconDel;
            TableRow oRow;

            String[] barcodes = strBarcodes.split("\\|");

            int id = 0;

            for(String bc : barcodes) {
                if(bc != null && !bc.isEmpty()) {
                    oRow = new TableRow(this);
                    // id is incremented after it is used, so the first row gets id 100 and leaves
                    // id at 1 (odd, white). The second row gets 101 and leaves 2 (even, blue), so
                    // row colours alternate starting with white.
                    oRow.setId(100 + id++);

                    if (id % 2 == 0) {
                        int background = Color.argb(255, 193, 226, 238); // bleu
                        oRow.setBackgroundColor(background);
                    } else
                        oRow.setBackgroundColor(Color.WHITE);

                    oRow.setMinimumHeight(40);

                    oText = new TextView(this);
                    oText.setText(bc);
                    oText.setMaxWidth(175);
                    oText.setGravity(Gravity.CENTER);
                    oRow.addView(oText);

                    iconDel = new ImageView(this);
                    iconDel.setImageResource(R.drawable.ic_trasher);
                    iconDel.setMaxWidth(40);
                    oText.setGravity(Gravity.CENTER);
                    iconDel.setClickable(true);
                    // Each icon gets its own listener holding the barcode text of its row.
                    iconDel.setOnClickListener(new EnleverBarcode(bc));
                    oRow.addView(iconDel);

                    tabBarcodes.addView(oRow);
                }
            }
        }
        // Send is enabled only while there are unsent changes.
        btnSend.setEnabled(hasChanged);
        etNewBarcode.setText("");
        etNewBarcode.setEnabled(true);
        etNewBarcode.setFocusable(true);
        etNewBarcode.requestFocus();
    }

    private void sendBarcodes2Calbefen(){
        // Uploads only when something changed; the flag is cleared either way.
        if(hasChanged){
            oProduit.sendBarcodes2Calbefen();

        }
        hasChanged = false;
    }

    /**
     * Marks the data as changed before checking the inputs. The table is redrawn only when
     * oProduit reports the code was removed.
     */
    private void deleteBarcode(String bc){
        idProduit = etIdProduit.getText().toString().trim();
        hasChanged = true;
        if(idProduit != null && !idProduit.isEmpty() && bc != null && !bc.isEmpty()) {
            if(oProduit.enleverBarcode(idProduit, bc))
                voirBarcodes();
        }
    }

    /**
     * Empties every display and input field and the barcode table, then focuses the field for the
     * current idWin. In mode 2 it also disables Find until 3 characters are typed again. It does
     * not touch hasChanged or the panel visibility.
     */
    private void clearScreen(){
        tvIdProduit.setText("");
        tvManufacturier.setText("");
        tvDecPrd.setText("");
        tvMsg.setText("");
        tvMsg.setVisibility(View.GONE);
        etBarcode.setText("");
        etIdProduit.setText("");
        acManufact.setText("");
        macProduit.setText("");
        tabBarcodes.removeAllViews();

        switch (idWin){
            case 1: etBarcode.requestFocus();break;
            case 2: btnFind.setEnabled(false); etIdProduit.requestFocus(); break;
            case 3: acManufact.requestFocus(); break;
        }
    }

    /**
     * Pending barcode changes are sent before the activity closes.
     */
    private void sortie() {
        sendBarcodes2Calbefen();
        finish();
    }

    /**
     * Delete-icon listener that keeps the barcode value from the moment its row was built and
     * passes it to deleteBarcode when tapped.
     */
    private class EnleverBarcode implements View.OnClickListener{
        String barcode;

        public EnleverBarcode(String _barcode) {
            this.barcode = _barcode;
        }

        @Override
        public void onClick(View view) {
            deleteBarcode(barcode);
        }
    }
}
