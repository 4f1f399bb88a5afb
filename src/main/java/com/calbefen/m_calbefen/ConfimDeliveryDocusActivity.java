package com.calbefen.m_calbefen;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.regex.Pattern;

/**
 * Screen that collects delivery documents by number (typed or scanned), shows each accepted one as
 * a table row, and confirms them all in one call. Each row holds four cells in a fixed order:
 * hidden delivery key (0), document number (1), client name (2) and delete checkbox (3). The
 * lookups here read cells 0 and 1 by index, so that order must not change.
 */
public class ConfimDeliveryDocusActivity extends AppCompatActivity {

    private final Context CONTEXTE = this;
    private final String TAGLOG = "ConfiDelivDoc";

    private boolean isLogin;

    private Configuration oConfig;
    private Outils oTools;
    private Picking oPicking;

    private String idEntrepot, idPicker;

    //Controls
    private TextView  tvEntrepot, tvUser;

    private ScrollView scDocus2Conf;
    private TableLayout tabDocus2Conf;

    private EditText etDocument;
    private Button btnConfirmer, btnSubmit, btnScan, btnFin;

    public ConfimDeliveryDocusActivity(){}


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confim_delivery_docus);

    }//onCreate.

    //---------------------

    @Override
    protected void onResume() {
        super.onResume();

        // This runs on every resume; the table keeps its rows when the screen comes back, as from
        // the scanner. Calling setOn*Listener again replaces the old listener rather than adding
        // another.
        initControls();

        etDocument.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus empties the field, so a new scan or entry never appends to the old
                // number.
                if (hasFocus){
                    etDocument.setText("");
                }
            }//onFocusChange

        });//setOnFocusChangeListener.

        etDocument.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE ||
                        actionId == EditorInfo.IME_ACTION_GO ||
                        actionId == EditorInfo.IME_ACTION_NEXT){

                    // An empty field only hides the keyboard and does not call the server.
                    if(etDocument.getText().length() > 0){ documentIsValid(); }
                    else{

                        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(etDocument.getWindowToken(), 0);

                    }//fin-else.

                    // Returning true consumes Done, Go and Next, so focus does not move away from
                    // the field.
                    return true;

                }//fin-if.

                return false;

            }//onEditorAction.

        });//setOnEditorActionListener.

        etDocument.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Enter and Tab count only on key release, so one press validates once; a Tab
                // press is consumed.
                if((event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) ||
                        (keyCode == KeyEvent.KEYCODE_TAB)){
                    if (event.getAction() != KeyEvent.ACTION_UP) return true;

                    documentIsValid();

                    return true;

                }//Fin-if.

                return false;
            }//onKey.

        });//setOnKeyListener.

        btnConfirmer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(etDocument.getText().length() > 0){ documentIsValid(); }
                else{

                    InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(etDocument.getWindowToken(), 0);

                }//fin-else.

            }

        });//setOnClickListener.

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { confirmmerDocuments(); }

        });//btnSubmit.setOnClickListener.

        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { scanQR(); }

        });//btnScan.setOnClickListener.

        btnFin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { exitApp(); }

        });//btnFin.setOnClickListener.

    }//Fin-onResume.

    //-----------------------------

    @Override
    public void onDestroy(){
        super.onDestroy();

    }//onDestroy.

    //-----------------------------

    //Pout le result du scan.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Android delivers this result before onResume. The scanned number is read in
        // documentIsValid before initControls empties the field. Null or empty contents add
        // nothing.
        if(etDocument == null){ initControls(); }
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        String datoLeido = result.getContents();

        Log.d(TAGLOG, "onActivityResult() -> datoLeido=" + datoLeido);

        if(datoLeido != null && datoLeido.length() > 0){

            etDocument.setText(datoLeido);

            documentIsValid();

        }//fin-if.

    }//Fin-onActivityResult

    //-----------------------------

    //Initialisation des objets et des controles.
    private void initControls(){

        // Helpers are created only once. The parameters below are read again on every resume.
        if(oConfig == null) { oConfig = new Configuration(this); }
        // getApplication() must be an Outils, or this cast fails.
        if(oTools == null) { oTools = (Outils)getApplication(); }
        if(oPicking == null) { oPicking = new Picking(this); }

        //Recup des donnees.
        idEntrepot = oConfig.getParam("idEntrepot");
        String nomEntrepot = oConfig.getParam("nomEntrepot");
        idPicker = oConfig.getParam("idUsager");
        String nomUsager = oConfig.getParam("nomUsager");


        //Controls.
        if(tvEntrepot == null) { tvEntrepot = (TextView)findViewById(R.id.tv_pick_doc_entrepot); }
        if(tvUser == null) { tvUser = (TextView)findViewById(R.id.tv_pick_doc_user); }

        // An empty warehouse name leaves the label's previous text in place.
        if(nomEntrepot != null && !nomEntrepot.isEmpty()){ tvEntrepot.setText(nomEntrepot); }
        tvUser.setText(nomUsager);


        if(scDocus2Conf == null) { scDocus2Conf = (ScrollView)findViewById(R.id.sc_pick_doc_locations); }
        if(tabDocus2Conf == null){ tabDocus2Conf = (TableLayout)findViewById(R.id.tab_pick_doc_items); }

        if(etDocument == null){ etDocument = (EditText) findViewById(R.id.et_pick_doc_nodoc); }
        if(btnConfirmer == null){ btnConfirmer = (Button) findViewById(R.id.btn_pick_doc_confirmer); }
        if(btnSubmit == null){ btnSubmit = (Button) findViewById(R.id.btn_pick_doc_send); }
        if(btnScan == null){ btnScan = (Button) findViewById(R.id.btn_pick_doc_scan); }
        if(btnFin == null){ btnFin = (Button) findViewById(R.id.btn_pick_doc_exit); }
        btnSubmit.setEnabled(tabDocus2Conf.getChildCount() > 0);

        etDocument.setText("");
        etDocument.requestFocus();

    }// Fin de initControls.

    //-----------------------------

    private void scanQR(){

        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.initiateScan();

    }//Fin-scanQR.

    //-----------------------------

    //Valide le document saisi puis l'ajoute au tableau.
    private void documentIsValid(){

        String noDocument = etDocument.getText().toString().trim();
        Log.d(TAGLOG, "getCleLivraison4Docu(0): -> noDocument=" + noDocument);

        // Empty input and numbers already in the table reset the field without calling the server.
        if(noDocument == null || noDocument.isEmpty() || documentIsAlready(noDocument)) {

            etDocument.setText("");
            etDocument.requestFocus();

            return;

        }//Fin-if.

        //Cet appel pour valider le document.
        oPicking.getCleLivraison4Docu(noDocument, new InterfaceString() {

            @Override
            public void lireChaine(String strJsonCleLivraison) {
                Log.d(TAGLOG, "getCleLivraison4Docu(1): -> noDocument=" + noDocument +
                " -> strJsonCleLivraison=" + strJsonCleLivraison);

                // The reply is accepted only if it starts with '{' and mentions "cleLivraison".
                // Otherwise the field is cleared and no row is added.
                if (strJsonCleLivraison == null || strJsonCleLivraison.isEmpty() ||
                        strJsonCleLivraison.charAt(0) != '{' || strJsonCleLivraison.indexOf("cleLivraison")<0) {

                    etDocument.setText("");
                    etDocument.requestFocus();

                }else{ addDocument2Tab(strJsonCleLivraison); }


            }//Fin-lireChaine.

        });//Fin-getCleLivraison4Docu.

    }//Fin-documentIsValid.

    //-----------------------------

    //Verifie si le document est deja dans le tableau.
    private boolean documentIsAlready(String noDocument){
        boolean isIn = false;

        int tabSize = tabDocus2Conf.getChildCount();
        View childAt;
        TableRow rowAt;
        String strNoDoc;
        for(int i = 0; i < tabSize; i++){

            childAt = tabDocus2Conf.getChildAt(i);
            if(childAt instanceof TableRow) {
                rowAt = (TableRow)childAt;
                // Cell 1 holds the document number shown to the user, not the delivery key.
                strNoDoc = ((TextView)rowAt.getChildAt(1)).getText().toString().trim();
                if(noDocument.equals(strNoDoc)){ isIn = true; break; }
            }//Fin-if.

        }//Fin-for.

        return isIn;

    }//Fin-documentIsAlready.

    //-----------------------------

    private void addDocument2Tab(String strJsonCleLivraison){

        Log.d(TAGLOG, "addDocument2Tab(0): -> strJsonCleLivraison=" + strJsonCleLivraison);
        if(strJsonCleLivraison != null && !strJsonCleLivraison.isEmpty() && strJsonCleLivraison.indexOf("cleLivraison")>=0) {

            try {
                JSONObject jsonItem = new JSONObject(strJsonCleLivraison);

                // getString throws if any of the three keys is missing. The row is then skipped,
                // but the submit button state below is still updated.
                String cleLivraison = jsonItem.getString("cleLivraison");
                String noDocument = jsonItem.getString("noDocument");
                String nomClient = jsonItem.getString("nomClient");

                // The position is 1-based. For example, with two rows already present the new row
                // gets 3, id 103, and the blue background.
                int lineReposition = tabDocus2Conf.getChildCount() + 1;   //Pour simplifier le #ligne du tableau.

                //Creation de la ligne du tableau.
                TableRow rowTable = new TableRow(this);
                rowTable.setId(100 + lineReposition);
                rowTable.setMinimumHeight(45);
                rowTable.setClickable(true);

                //Formate des lignes: Ajout d'un Zebre.
                int backColor;
                if (lineReposition % 2 == 0) {
                    backColor = Color.WHITE;
                } else {
                    backColor = Color.argb(0xff, 0xC1, 0xE2, 0xEE);
                }//fin-else.
                rowTable.setBackgroundColor(backColor);


                //Creation des cellules de la ligne du tableau.

                //Cell Id Livrasion (jamais afficher).
                TextView txtCellCleLivraison = new TextView(this);
                // The delivery key is stored in a hidden cell so that confirming and deleting can
                // read it back from the row.
                txtCellCleLivraison.setText(cleLivraison);
                txtCellCleLivraison.setVisibility(View.GONE);
                rowTable.addView(txtCellCleLivraison);


                //Cell No. Document.
                TextView txtCellNodocument = new TextView(this);
                txtCellNodocument.setMaxWidth(120);
                txtCellNodocument.setText(noDocument);
                txtCellNodocument.setGravity(Gravity.LEFT);
                rowTable.addView(txtCellNodocument);

                //Cellule du nom de client.
                TextView txtCellNomClient = new TextView(this);
                txtCellNomClient.setMaxWidth(200);
                txtCellNomClient.setText(nomClient);
                txtCellNomClient.setGravity(Gravity.LEFT);
                rowTable.addView(txtCellNomClient);


                //Boutton del qui Efface cette Ligne.
                CheckBox cbDel = new CheckBox(this);
                cbDel.setGravity(Gravity.RIGHT);
                // The listener holds the key rather than an index, because indexes shift as rows
                // are removed.
                cbDel.setOnClickListener(new ClickSurDelItem(cleLivraison));
                rowTable.addView(cbDel);

                //Ajout de la nouvelle ligne au tab.
                tabDocus2Conf.addView(rowTable);
                etDocument.setText("");
                etDocument.requestFocus();

            } catch (JSONException jsonException) {
                Log.d(TAGLOG, "addDocument2Tab(): -> JSONException=" + jsonException.getMessage());
            }//Fin-try-catch.

        }//fin-if.

        // Submit stays enabled only while at least one row exists.
        btnSubmit.setEnabled(tabDocus2Conf.getChildCount() > 0);

    }//Fin-addDocument2Tab.

    //---------------------------

    //Click sur un Document, pour effacer cet ligne.
    public class ClickSurDelItem implements View.OnClickListener {

        String cleLivraison;

        public ClickSurDelItem(String cleLivraison){ this.cleLivraison = cleLivraison; }

        @Override
        public void onClick(View view) { enleverItems(this.cleLivraison); }

    }//Fin-class ClickSurDelItem.

    //-----------------------------

    //Confirmmr tout les documnts dn le tableau.
    private void confirmmerDocuments(){

        Log.d(TAGLOG, "confirmmerDocuments(0): -> " + tabDocus2Conf.getChildCount());
        int tabSize = tabDocus2Conf.getChildCount();
        String clesLivraison = "";
        View childAt;
        TableRow rowAt;
        TextView txtValClesLivraison;
        String strValCleLivraison;
        for(int i = 0; i < tabSize; i++){

            childAt = tabDocus2Conf.getChildAt(i);

            if(childAt instanceof TableRow){
                rowAt = (TableRow)childAt;
                txtValClesLivraison = (TextView)rowAt.getChildAt(0);
                strValCleLivraison = txtValClesLivraison.getText().toString().trim();

                // Keys are joined with a trailing separator, e.g. keys 12 and 7 give "12|7|". An
                // empty table gives "", and then nothing is sent.
                clesLivraison += strValCleLivraison + "|";
                Log.d(TAGLOG, "confirmmerDocuments(1): -> cleLivraison=" + strValCleLivraison);
            }//fin-if.

        }//Fin-for.

        if(clesLivraison != null  && !clesLivraison.isEmpty()) {

            oPicking.confirmDocuments2Deliver(clesLivraison, new InterfaceString() {
                @Override
                public void lireChaine(String strClesPasReussi) {

                    Log.d(TAGLOG, "confirmmerDocuments(2): -> strClesPasReussi=" + strClesPasReussi);

                    // An empty reply means every key was confirmed. Any other reply is taken as
                    // the list of keys that failed, and only those rows stay; with no reply at all
                    // every row stays.
                    if (strClesPasReussi != null && strClesPasReussi.isEmpty()) {

                        //Tous correct.
                        btnSubmit.setEnabled(false);
                        tabDocus2Conf.removeAllViews();

                        oTools.msgToast(CONTEXTE, CONTEXTE.getString(R.string.msg_success), true);

                    }else {

                        //Il y a des document no traite.
                        oTools.msgToast(CONTEXTE, CONTEXTE.getString(R.string.msg_doc_non_traite), true);

                        if (strClesPasReussi != null) { refaireTableau(strClesPasReussi); }


                    }//Fin-else.


                }//Fin-lireChaine.

            });//Fin-confirmDocuments2Deliver;

        }//Fin-if.

        Log.d(TAGLOG, "confirmmerDocuments(f): -> strClesPasReussi=" + "");

    }//Fin-confirmmerDocuments.

    //-----------------------------

    //Refiare le tableau avec les Id des Documnts in errurs.
    private void refaireTableau(String clesAgarder){

        int tabSize = tabDocus2Conf.getChildCount();
        String clesAEnlever = "";
        View childAt;
        TableRow rowAt;
        TextView txtValClesLivraison;
        String tabCleLivraison;
        for(int i = 0; i < tabSize; i++){

            childAt = tabDocus2Conf.getChildAt(i);
            if(childAt instanceof TableRow) {
                rowAt = (TableRow)childAt;
                txtValClesLivraison = (TextView)rowAt.getChildAt(0);
                tabCleLivraison = txtValClesLivraison.getText().toString().trim();
                Log.d(TAGLOG, "refaireTableau(): -> clesAgarder=" + clesAgarder
                + " / tabCleLivraison=" + tabCleLivraison);

                // Rows whose key appears in the reply are kept as failures; all others were
                // confirmed and are collected as "key|" for removal. Matching is by whole key
                // within the reply.
                if(!contientCle(clesAgarder, tabCleLivraison)){ clesAEnlever += tabCleLivraison + "|"; }
            }//Fin-if.

        }//Fin-for.

        Log.d(TAGLOG, "refaireTableau(): -> clesAEnlever=" + clesAEnlever);
        if(clesAEnlever != null && !clesAEnlever.isEmpty()){

            enleverItems(clesAEnlever);

        }//Fin-if.

    }//Fin-refaireTableau.

    //-----------------------------

    //Enleve du tableau les lignes dont la cle de livraison est dans la chaine.
    private void enleverItems(String strCleLivraison){

        Log.d(TAGLOG, "enleverItem(0) -> strCleLivraison=" + strCleLivraison);

        boolean isDel = false;

        int tabSize = tabDocus2Conf.getChildCount();
        View childAt;
        TableRow rowAt;
        TextView txtValClesLivraison;
        String tabCleLivraison;
        //Parcours a rebours: un retrait ne decale pas les lignes restantes.
        for(int i = tabSize - 1; i >= 0; i--){

            childAt = tabDocus2Conf.getChildAt(i);

            if(childAt instanceof TableRow) {

                rowAt = (TableRow)childAt;
                txtValClesLivraison = (TextView)rowAt.getChildAt(0);
                tabCleLivraison = txtValClesLivraison.getText().toString().trim();

                Log.d(TAGLOG, "enleverItems(1): -> strCleLivraison=" + strCleLivraison
                + " / tabCleLivraison=" + tabCleLivraison);

                // Matching is by whole key, so one call can remove several rows when given a
                // "k1|k2|" string from refaireTableau.
                if(contientCle(strCleLivraison, tabCleLivraison)) {

                    tabDocus2Conf.removeViewAt(i);
                    isDel = true;

                }//Fin-if.

            }//Fin-if.

        }//Fin-for.

        //On reglemente le back color.
        if(isDel) {

            // After a removal the alternating colours no longer follow the row positions, so they
            // are reapplied.
            if (tabDocus2Conf.getChildCount() > 1) {repeindreTab();}

        }//Fin-if.

    }//Fin-enleverItems.

    //-----------------------------

    //Vrai si la cle apparait entiere dans la liste.
    private static boolean contientCle(String liste, String cle){
        return Pattern.compile("(?<![0-9A-Za-z])" + Pattern.quote(cle) + "(?![0-9A-Za-z])").matcher(liste).find();
    }//Fin-contientCle.

    //-----------------------------

    //Refait l'alternance des couleurs des lignes.
    private void repeindreTab(){

        Log.d(TAGLOG, "repeindreTab()....");

        int tabSize = tabDocus2Conf.getChildCount();
        View childAt;
        TableRow rowAt;
        for(int i = 0; i < tabSize; i++){

            childAt = tabDocus2Conf.getChildAt(i);
            if(childAt instanceof TableRow) {

                rowAt = (TableRow)childAt;
                // Java's % keeps the sign, so for i = 0 the test is (-1) % 2 == -1 and row 0 turns
                // blue, row 1 white, row 2 blue. This matches the odd and even lineReposition rule
                // in addDocument2Tab.
                if((i-1) % 2 == 0) {

                    rowAt.setBackgroundColor(Color.WHITE);

                }else{

                    rowAt.setBackgroundColor(Color.argb(0xff, 0xC1, 0xE2, 0xEE));

                }//Fin-else.

            }//Fin-if.

        }//Fin-for.

    }//Fin-repeindreTab.

    //-----------------------------

    private void exitApp(){

        finish();

    }//Fin-exitApp.

    //-----------------------------

}//Fin-Class-ConfimDeliveryDocusActivity.
