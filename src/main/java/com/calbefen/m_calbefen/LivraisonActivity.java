/*
 * Runs one delivery at a time for a client picked from a spinner that the Documents helper fills.
 * Picking a client fills the document table and sets noDucument and strDocSelectd. Validating the
 * receiver name and the accept, observation or reject boxes then leads to one of two modes: a
 * signature pad, or a camera photo when the client is absent (swPhoto). saveDocument writes one
 * ContentValues row per selected document through Documents.saveSignature, starts
 * AutoSynchronization when online, and finishes the activity. The listeners registered in onResume
 * rely on the views that initControls finds from onCreate, so that order matters.
 */
package com.calbefen.m_calbefen;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class LivraisonActivity extends AppCompatActivity {

    /**
     * Context handed to every Outils dialog and every Documents or Livraison helper created here.
     */
    private Context contexte = this;
    private TextureView photoLiv;
    private ContentValues tFeuilleRoute;
    private Outils oTools;
    private Configuration oConfig;
    /**
     * Stay at 0 until saveDocument gets a GPS fix, and otherwise keep the last fix read by this
     * instance.
     */
    private double lat = 0, lng = 0;
    /**
     * entreeOk holds the last result of verifier_entrees; swPhoto is true only in deposit mode:
     * aller2deposer sets it, and aller2signer and reculer2Document clear it.
     */
    private boolean entreeOk = false, swPhoto = false;
    private Traqueur gps;
    private Signature oSignature;
    private String idCompagnie, codCompagnie, idEntrepot, codEntrepot, idClient,
            idLivreur, noDucument, nomRecepteur, motifs, signature64, dateSignature, pathCalbefen, strDocSelectd, strImgBase64;
    /**
     * swRejete codes written to each saved row: 0 accepted, 1 rejected, 2 accepted with
     * observation, 3 left with a photo; wHeight is the screen height used to size the detail
     * scroll area.
     */
    private int swRejete = 0, wHeight;
    private Spinner spClt;
    private LinearLayout lyDocument, lySignature, lyDeposer, lyRcepteur, lySelecDoc, lyBtnsDoc, lyBtnsSig, lyCheckBoxs, lyMotifs;
    private Button btnSigner, btnSave, btnClear, btnClick, btnDeposer, btnBack, btnRecharger, btnSortie;
    private TextView tvRecepteur, tv_motifs;
    private InputMethodManager inputKey;
    private AutoCompleteTextView nomReceiver;
    private ScrollView scDetailDoc;
    private CheckBox cbAccepter, cbAceptObs, cbRejeter;
    private EditText etMotifs;
    private Camera79 camera;

    private final String TAGLOG = LivraisonActivity.class.getSimpleName();

    /**
     * initControls runs here, before onResume, so every view and helper used by the listeners
     * exists when they are attached.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_livraison);

        initControls();

        Log.d(TAGLOG, "onCreate()....");
    }




    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAGLOG, "onResume()....");

        btnSave.setEnabled(false);

        spClt.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> a, View v, int position, long id) {

                // A marker character in the item text sets remasser, which makes montrerClient
                // list only the RMA, AJP and NRP1 statuses instead of all the others.
                String selSpinner = a.getItemAtPosition(position).toString().trim();
                boolean remasser = selSpinner.contains("\u2191");
                Log.d(TAGLOG, "onCreate() -> spClt.setOnItemSelectedListener() -> selSpinner=" + selSpinner + " -> "+ (remasser ? "*** SI ***" : "*** NO ***"));

                if (selSpinner != null && !selSpinner.isEmpty()) {
                    // Préparer Client
                    if (position > 1) {
                        oTools.dialogue(
                                contexte,
                                getString(R.string.txt_roadmap),
                                getString(R.string.msg_livrerprecedent) + "\n\r" + getString(R.string.msg_suivezroute), 1
                        );
                    }
                    // The client id is the text between brackets in the item, as extracted by
                    // getCodeSpinner.
                    idClient = getCodeSpinner(selSpinner);
                    Log.d(TAGLOG, "onCreate() -> spClt.setOnItemSelectedListener() -> idClient=" + idClient);
                    montrerClient(idClient, remasser);

                    nomReceiver.setEnabled(true);
                    nomReceiver.setText("");

                    // Opens the keyboard on the receiver field so the name can be typed right
                    // after the client's documents are shown.
                    inputKey.showSoftInput(nomReceiver, InputMethodManager.SHOW_IMPLICIT);
                    nomReceiver.setFocusable(true);
                    nomReceiver.requestFocus();


                } else {
                    // An empty item hides the document panel and blocks signing.
                    lyDocument.setVisibility(View.GONE);
                    btnSigner.setEnabled(false);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });  // Fin setOnItemSelectedListener

        // Lorsque la saisie du récepteur est validée, vérifier les entrées et activer Signer
        nomReceiver.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Go and Next are consumed here (true) after validation decides whether Sign
                // is enabled; any other action returns false and is left to the system.
                if ((actionId == EditorInfo.IME_ACTION_DONE)
                        || (actionId == EditorInfo.IME_ACTION_GO)
                        || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    //Clic sur Done in text
                    btnSigner.setEnabled(verifier_entrees());
                    return true;
                } else {
                    return false;
                }
            }
        });


        // Le client accepte, accepte avec observation ou refuse
        cbAccepter.setOnClickListener(new View.OnClickListener() {
            // Each of the three boxes runs verifier_entrees first, which forces Accept back on
            // when neither other box is checked, and only then lets activerMotif set swRejete and
            // the reason panel.
            @Override
            public void onClick(View v) {
                if(verifier_entrees()){
                    activerMotif();
                }

            }
        });

        cbAceptObs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(verifier_entrees()){
                    activerMotif();
                }

            }
        });
        cbRejeter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(verifier_entrees()){
                    activerMotif();
                }

            }
        });

        // Le recepteur remplis Motifs
        etMotifs.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // On gaining focus, the reason field shrinks the document scroll area to 20% of the
            // screen height, for example 1920 px giving 384 px.
            @Override
            public void onFocusChange(View view, boolean b) {
                if(b)
                    scDetailDoc.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (wHeight * 0.20)));
            }
        });

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oSignature.clearToile();
            }
        });



        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reculer2Document();
            }
        });


        btnClick.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reachable in deposit mode, where aller2deposer has already created the
                // camera that prendrePhoto reads.
                prendrePhoto();
            }
        });


        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDocument();
            }
        });




        btnRecharger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks the Livraison helper for new documents for the current idClient and reloads
                // the screen only when it reports success.
                chercherNouveauxDocuments();
            }
        });


        btnSigner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Inputs are validated again on click, so a stale enabled Sign button cannot skip
                // the receiver or document checks.
                if (verifier_entrees()) aller2signer();
            }
        });


        btnDeposer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deposit mode needs a document, which only a client selection in montrerClient
                // can set.
                if(noDucument != null && !noDucument.isEmpty())
                    aller2deposer();
                else {
                    oTools.dialogue(contexte, getString(R.string.livrer_titre), getString(R.string.txt_manque) + " " + getString(R.string.lbl_document), 1);
                    spClt.requestFocus();
                }
            }
        });

        btnSortie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validExit();
            }
        });

    }  // Fin onResume






    /**
     * Starts a fresh instance so initControls reloads the client spinner from the database; this
     * instance is not finished here.
     */
    private void refreshApp(){
        Intent i = new Intent(this, LivraisonActivity.class);
        startActivity(i);
    }

    /**
     * Finds the views and helpers, reading the company, warehouse, driver and folder parameters
     * from Configuration. The null checks let a repeated call reuse what is already found, while
     * the spinner, text fields and buttons are looked up again each time.
     */
    private void initControls() {
        if (oSignature == null)
            oSignature = (Signature) findViewById(R.id.signature_document);

        if (oConfig == null)
            oConfig = new Configuration(this);

        if(oTools == null)
            oTools = (Outils) getApplication();

        if(gps == null)
            gps = new Traqueur(this);

        wHeight = oTools.getHeightScreen(contexte);

        idCompagnie = oConfig.getParam("idCompagnie");
        idEntrepot = oConfig.getParam("idEntrepot");
        idLivreur = oConfig.getParam("idUsager");
        pathCalbefen = oConfig.getParam("dirCalbefen");


        if (scDetailDoc == null)
            scDetailDoc = (ScrollView) findViewById(R.id.scrollDetailDocu);

        if (lyDocument == null)
            lyDocument = (LinearLayout) findViewById(R.id.ly_liv_document);

        if (lySelecDoc == null)
            lySelecDoc = (LinearLayout) findViewById(R.id.ly_liv_seldoc);

        if (lyRcepteur == null)
            lyRcepteur = (LinearLayout) findViewById(R.id.ly_liv_recepteur);

        if (lySignature == null)
            lySignature = (LinearLayout) findViewById(R.id.ly_liv_signature);

        if (lyDeposer == null)
            lyDeposer = (LinearLayout) findViewById(R.id.ly_box_photo);

        if (lyBtnsSig == null)
            lyBtnsSig = (LinearLayout) findViewById(R.id.ly_btns_sig);

        if (lyBtnsDoc == null)
            lyBtnsDoc = (LinearLayout) findViewById(R.id.ly_btns_doc);

        if (lyCheckBoxs == null)
            lyCheckBoxs = (LinearLayout) findViewById(R.id.ly_liv_checkbox);

        if (lyMotifs == null)
            lyMotifs = (LinearLayout) findViewById(R.id.ly_motifs);


        if (tvRecepteur == null)
            tvRecepteur = (TextView) findViewById(R.id.lbl_liv_recepteur);

        if (tv_motifs == null)
            tv_motifs = (TextView) findViewById(R.id.lbl_motifs);


        // The initial state shows only the document button row; every other panel waits for a
        // client selection or a mode switch.
        lyDocument.setVisibility(View.GONE);
        lySignature.setVisibility(View.GONE);
        lyDeposer.setVisibility(View.GONE);
        lyBtnsSig.setVisibility(View.GONE);
        lyMotifs.setVisibility(View.GONE);
        lyBtnsDoc.setVisibility(View.VISIBLE);


        if (photoLiv == null)
            photoLiv = (TextureView) findViewById(R.id.tv_liv_photo);

        spClt = (Spinner) findViewById(R.id.sp_sel_clt);
        spClt.setEnabled(true);
        spClt.setFocusable(true);

        nomReceiver = (AutoCompleteTextView) findViewById(R.id.nom_receiver);
        // Signatory suggestions appear only after three typed characters.
        nomReceiver.setThreshold(3);
        inputKey = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputKey.hideSoftInputFromInputMethod(nomReceiver.getWindowToken(), 0);
        inputKey.hideSoftInputFromWindow(nomReceiver.getWindowToken(), 0);

        etMotifs = (EditText) findViewById(R.id.et_motifs);

        cbAccepter = (CheckBox) findViewById(R.id.cb_accepter);
        cbAceptObs = (CheckBox) findViewById(R.id.cb_acept_obs);
        cbRejeter = (CheckBox) findViewById(R.id.cb_rejeter);

        btnSigner = (Button) findViewById(R.id.btn_liv_signer);
        btnDeposer = (Button) findViewById(R.id.btn_liv_deposer);
        btnSave = (Button) findViewById(R.id.btn_save_liv);
        btnClear = (Button) findViewById(R.id.btn_clear_liv);
        btnClick = (Button) findViewById(R.id.btn_click_photo);
        btnBack = (Button) findViewById(R.id.btn_back_liv);
        btnRecharger = (Button) findViewById(R.id.btn_liv_recharger);
        btnSortie = (Button) findViewById(R.id.btn_liv_exit);

        btnSigner.setEnabled(false);
        btnSave.setEnabled(false);
        btnClick.setVisibility(View.GONE);

        // Runs last because it needs spClt and oTools to be set.
        chargerSpinnerClients();
    }



    /**
     * idClient is whatever the last selection set, and a false result leaves the screen as it is.
     */
    private void chercherNouveauxDocuments() {
        new Livraison(contexte).chercherNouveauxDocuments(idClient, new InterfaceBooleenne() {
            @Override
            public void wasMade(boolean wasDone) {
                if (wasDone) {
                    refreshApp();
                }
            }
        });
    }


    /**
     * Fills the spinner with the client list; an empty list shows the "no documents" dialog
     * instead of the selection hint.
     */
    private void chargerSpinnerClients() {


        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, new Documents(contexte).getListeClients());

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spClt.setEnabled(true);
        spClt.setAdapter(dataAdapter);
        spClt.setFocusable(true);
        spClt.setFocusableInTouchMode(true);
        spClt.requestFocusFromTouch();

        if (spClt.getAdapter().getCount() > 0) {
            oTools.msgToast(contexte, getString(R.string.livrer_seldoc), false);
        } else
            oTools.dialogue(contexte, getString(R.string.livrer_livrer), getString(R.string.msg_sansdocts), 1);

    }


    /**
     * Returns true only when a document is loaded and a receiver name is typed. Along the way it
     * disables Sign, tidies the three checkboxes and saves the signatory for later autocomplete.
     * For example, document "1001" with an empty name shows the missing-receiver dialog and
     * returns false.
     */
    private boolean verifier_entrees() {
        entreeOk = false;
        nomRecepteur = nomReceiver.getText().toString().trim();
        motifs = etMotifs.getText().toString().trim();
        btnSigner.setEnabled(false);

        if (noDucument != null && !noDucument.isEmpty()) {
            if (nomRecepteur == null || nomRecepteur.isEmpty()) {
                // Afficher Sel recepteur
                lyRcepteur.setVisibility(View.VISIBLE);
                nomReceiver.setEnabled(true);
                nomReceiver.setFocusable(true);
                oTools.dialogue(contexte, getString(R.string.livrer_titre), getString(R.string.txt_manque) + " " + getString(R.string.livrer_receiver), 1);
            } else {
                inputKey.hideSoftInputFromInputMethod(nomReceiver.getWindowToken(), 0);
                inputKey.hideSoftInputFromWindow(nomReceiver.getWindowToken(), 0);
                // Reject or observation wins over accept and opens the reason field; with neither
                // checked, Accept is forced on and the others are cleared.
                if(cbRejeter.isChecked() || cbAceptObs.isChecked()) {
                    cbAccepter.setChecked(false);
                    lyMotifs.setVisibility(View.VISIBLE);
                    etMotifs.requestFocus();
                } else {
                    lyMotifs.setVisibility(View.GONE);
                    cbAccepter.setChecked(true);
                    cbRejeter.setChecked(false);
                    cbAceptObs.setChecked(false);
                }
                // Stores the name as a known signatory of this client, which montrerClient later
                // loads into the autocomplete list.
                if (nomRecepteur != null && !nomRecepteur.isEmpty()) new Documents(contexte).setSignataires(idClient, nomRecepteur);
                btnSigner.setEnabled(true);
                entreeOk = true;
            }
        } else {
            // Without a document, the detail panel is hidden and focus goes back to the client
            // spinner.
            lyDocument.setVisibility(View.GONE); // En attendant recharger lyDocument.
            lySelecDoc.setVisibility(View.VISIBLE);
            oTools.dialogue(contexte, getString(R.string.livrer_titre), getString(R.string.txt_manque) + " " + getString(R.string.lbl_document), 1);
            spClt.setFocusable(true);
            spClt.setFocusableInTouchMode(true);
            spClt.requestFocus();
        }

        return entreeOk;
    }


    /**
     * Reject takes precedence: with both Reject and Observation checked, swRejete becomes 1 and
     * Observation is unchecked.
     */
    private void activerMotif() {
        swRejete = 0; // Accepte tout
        if (cbRejeter.isChecked()) swRejete = 1;
        else {
            if(cbAceptObs.isChecked()) swRejete = 2;
        }
        switch (swRejete) {
            case 1: // rejeter
                cbAccepter.setChecked(false);
                cbAceptObs.setChecked(false);
                tv_motifs.setText(R.string.lbl_motifs);
                scDetailDoc.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (wHeight * 0.20)));
                lyMotifs.setVisibility(View.VISIBLE);
                etMotifs.setFocusable(true);
                break;
            case 2: // Avec Observation
                cbAccepter.setChecked(false);
                cbRejeter.setChecked(false);
                tv_motifs.setText(R.string.lbl_observation);
                scDetailDoc.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (wHeight * 0.20)));
                lyMotifs.setVisibility(View.VISIBLE);
                etMotifs.setFocusable(true);
                break;
            // Accept clears any typed reason so no stale text is saved with an accepted delivery.
            default:
                cbAccepter.setChecked(true);
                cbAceptObs.setChecked(false);
                cbRejeter.setChecked(false);
                etMotifs.setText("");
                lyMotifs.setVisibility(View.GONE);
        }
    }

    /**
     * Signing is blocked when Accept is unchecked and either no other box is checked or the reason
     * is empty. For example, Reject with an empty reason shows the empty-reason dialog, while
     * Accept passes whatever the reason text is.
     */
    private void aller2signer() {
        String p = etMotifs.getText().toString().trim();
        swPhoto = false;
        // Blocks signing when Accept is not checked and either no choice is made or the reason of
        // the observation or the rejection is empty.
        if ( !cbAccepter.isChecked() && ((!cbRejeter.isChecked() && !cbAceptObs.isChecked()) || (p == null || p.isEmpty()))) {
            etMotifs.setEnabled(true);
            etMotifs.setFocusable(true);
            etMotifs.requestFocus();
            oTools.dialogue(contexte, getString(R.string.livrer_titre), getString(R.string.msg_raison_vide), 1);
        } else {
             // Si tout est bien vaquart à la signature
            lySelecDoc.setVisibility(View.GONE);
            lyRcepteur.setVisibility(View.GONE);
            lyBtnsDoc.setVisibility(View.GONE);
            lyCheckBoxs.setVisibility(View.GONE);
            lyDeposer.setVisibility(View.GONE);
            tvRecepteur.setText(nomRecepteur);
            lySignature.setVisibility(View.VISIBLE);
            lyBtnsSig.setVisibility(View.VISIBLE);
            setZoneSignature();
        }
    }


    /**
     * Switches to deposit mode for an absent client: the document and signature panels are hidden,
     * and a new Camera79 preview is bound to photoLiv each time this runs.
     */
    private void aller2deposer() {
        String p = getString(R.string.txt_client_pas_present);
        swPhoto = true;
        lySelecDoc.setVisibility(View.GONE);
        lyRcepteur.setVisibility(View.GONE);
        lyBtnsDoc.setVisibility(View.GONE);
        lyCheckBoxs.setVisibility(View.GONE);
        lySignature.setVisibility(View.GONE);
        btnClear.setVisibility(View.GONE);
        lyDocument.setVisibility(View.GONE);
        lyDeposer.setVisibility(View.VISIBLE);
        lyBtnsSig.setVisibility(View.VISIBLE);
        btnClick.setVisibility(View.VISIBLE);
        camera = new Camera79(this, photoLiv);
    }




    /**
     * Restores the document view. The reason panel comes back only if it holds text, and Save is
     * disabled, so a new signature zone or photo is needed before saving.
     */
    private void reculer2Document() {
        String p = etMotifs.getText().toString().trim();
        swPhoto = false;
        btnSave.setEnabled(false);

        lyBtnsSig.setVisibility(View.GONE);
        lySignature.setVisibility(View.GONE);
        lyDeposer.setVisibility(View.GONE);
        btnClick.setVisibility(View.GONE);
        photoLiv.clearAnimation();
        if (p != null && !p.isEmpty()) {
            lyMotifs.setVisibility(View.VISIBLE);
        }
        btnClear.setVisibility(View.VISIBLE);
        lyCheckBoxs.setVisibility(View.VISIBLE);
        lySelecDoc.setVisibility(View.VISIBLE);
        lyRcepteur.setVisibility(View.VISIBLE);
        lyBtnsDoc.setVisibility(View.VISIBLE);
        lyDocument.setVisibility(View.VISIBLE);


    }

    /**
     * Reads the client's rows; the columns used are 1 to 4 for the address, 5 for the document
     * number, 6 status, 7 product, 8 amount, 9 and 10 description and 11 quantity. Matching rows
     * build the table and strDocSelectd. If no row matches, noDucument keeps its previous value.
     */
    private void montrerClient(String idClient, boolean remasser) {

        if(idClient != null && !idClient.isEmpty()) {
            Cursor rsDocusDuClient = new Documents(contexte).getDocusParClient(idClient);
            try {

            if (rsDocusDuClient != null && rsDocusDuClient.moveToFirst()) {
                int qte = 0, qtans = 0, idr = 0;
                String lafac = "", codStatut, montant = "";
                double mtot = 0;
                strDocSelectd = "";
                TextView tvNomClient = (TextView) findViewById(R.id.nom_client);
                TextView tvAdresse = (TextView) findViewById(R.id.liv_adress);
                TextView tvVille = (TextView) findViewById(R.id.liv_ville);
                TextView tvCodePostal = (TextView) findViewById(R.id.liv_code_postal);
                TextView tvQteDoc = (TextView) findViewById(R.id.qte_doc);
                TextView tvMontant = (TextView) findViewById(R.id.montant);
                TextView tvLblMontant = (TextView) findViewById(R.id.lblmontant);
                TextView tvDotMontant = (TextView) findViewById(R.id.dotmontant);

                tvQteDoc.setText("");
                tvMontant.setText("");
                tvLblMontant.setVisibility(View.GONE);
                tvDotMontant.setVisibility(View.GONE);
                tvMontant.setVisibility(View.GONE);
                lyDocument.setVisibility(View.VISIBLE);
                TableLayout articleTable = (TableLayout) findViewById(R.id.detailDocu);
                articleTable.removeAllViews();

                String nom = rsDocusDuClient.getString(1);
                String adresse = rsDocusDuClient.getString(2);
                String ville = rsDocusDuClient.getString(3);
                String codePostal = rsDocusDuClient.getString(4);

                tvNomClient.setText(nom);
                tvAdresse.setText(adresse);
                tvVille.setText(ville);
                tvCodePostal.setText(codePostal);


                lafac = "";
                mtot = 0;
                do {
                    codStatut = rsDocusDuClient.getString(6).trim();

                    if (
                            ((remasser && "RMA|AJP|NRP1".contains(codStatut)) || (!remasser && !"RMA|AJP|NRP1".contains(codStatut))) // Si isRetour
                    ) {
                        noDucument = rsDocusDuClient.getString(5);
                        String codProduit = rsDocusDuClient.getString(7);
                        String c1 = rsDocusDuClient.getString(9);
                        String c2 = rsDocusDuClient.getString(10);
                        int tq = rsDocusDuClient.getInt(11);

                        // Compter les qte remesées
                        if(codStatut.equals("RMA") || codStatut.equals("AJP") || codStatut.equals("NRP1"))  qtans += (tq < 0) ? tq * -1 : tq;

                        // Garder la liste des documents au format String avec délimiteur |
                        strDocSelectd += (strDocSelectd.isEmpty()) ? noDucument : "|" + noDucument;

                        idr++;
                        TableRow tr1 = new TableRow(this);
                        tr1.setId(idr + 100);
                        // A header row is added only when the number differs from the previous
                        // matching row, so each document's amount is added to mtot once per
                        // consecutive run of its rows.
                        if (!noDucument.equals(lafac)) { // Différent de la dernière facture
                            lafac = noDucument;
                            mtot += rsDocusDuClient.getDouble(8);
                            tr1.setBackgroundColor(Color.argb(255, 193, 226, 238));// #C1E2EE;
                            TextView tv1 = new TextView(this);  tv1.setText(noDucument + " - " + codProduit); tv1.setGravity(Gravity.LEFT); tv1.setTextColor(Color.BLUE);
                            tr1.addView(tv1);
                            TextView tv2 = new TextView(this);  tv2.setText(""); tr1.addView(tv2);
                            TextView tv3 = new TextView(this);  tv3.setText(""); tr1.addView(tv3);
                            // The checkbox id is the document number parsed as an int, which
                            // requires a numeric document number; the click listener reads it back
                            // as the entry to add or remove.
                            CheckBox cb =  new CheckBox(this);  cb.setChecked(true); cb.setId(Integer.parseInt(noDucument)); tr1.addView(cb);

                            // Keeps strDocSelectd in sync with the header checkboxes. Checking
                            // adds the number only if it is absent as a whole entry.
                            cb.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String st = Integer.toString(v.getId());

                                    if (((CheckBox) v).isChecked()) {
                                        // Ajouter si pas déjà présent
                                        if(!("|" + strDocSelectd + "|").contains("|" + st + "|")) strDocSelectd += (!strDocSelectd.isEmpty()) ? "|" + st : st;
                                    } else {
                                        // Enlever
                                        strDocSelectd = strDocSelectd.replaceAll("(?<![^|])" + st + "(?![^|])", "");
                                        strDocSelectd = strDocSelectd.replace("||", "|");
                                        if ( !strDocSelectd.isEmpty())
                                            strDocSelectd = ( (strDocSelectd.substring(0,1)).contains("|")) ? strDocSelectd.substring(1) : strDocSelectd;
                                        else {
                                            // Unchecking the only remaining document is refused: a
                                            // dialog is shown, the entry is restored and the box
                                            // is checked again, so at least one document stays
                                            // selected.
                                            oTools.dialogue(
                                                    contexte,
                                                    getString(R.string.livrer_titre),
                                                    getString(R.string.msg_pas_docu),
                                                    1
                                            );

                                            strDocSelectd = st;
                                            ((CheckBox) v).setChecked(true);
                                        }


                                    }
                                }
                            });

                            articleTable.addView(tr1);
                            // After a header, a fresh white row is started for the article line of
                            // that same record.
                            idr++;
                            tr1 = new TableRow(this);
                            tr1.setId(idr + 100);
                            tr1.setBackgroundColor(Color.WHITE);
                        } else
                            tr1.setBackgroundColor(Color.WHITE);

                        c1 += " " + c2;
                        TextView tv4 = new TextView(this);
                        tv4.setText(c1);
                        tv4.setGravity(Gravity.LEFT);
                        // Caps the description cell at 430 pixels so the quantity column stays on
                        // screen.
                        tv4.setMaxWidth(430);
                        tr1.addView(tv4);
                        TextView tv5 = new TextView(this);
                        tv5.setText(Integer.toString(tq));
                        tv5.setGravity(Gravity.RIGHT);
                        tr1.addView(tv5);
                        articleTable.addView(tr1);
                        qte++;
                    }

                } while (rsDocusDuClient.moveToNext());
                // Closed here once the rows are read; the isClosed checks below and in finally
                // avoid closing it twice.
                rsDocusDuClient.close();

                tvQteDoc.setText(Integer.toString(qte));

                // A positive total is shown and announced for collection; Double.toString turns
                // 125.5 into "125.5$".
                if (mtot > 0){
                    if(mtot > 0) montant = Double.toString(mtot) + "$";
                    tvLblMontant.setVisibility(View.VISIBLE);
                    tvDotMontant.setVisibility(View.VISIBLE);
                    tvMontant.setVisibility(View.VISIBLE);
                    tvMontant.setText(montant);
                    oTools.dialogue(contexte, getString(R.string.lbl_du) + " :" + montant, getString(R.string.msg_collectmoney), 1);
                }

                // Montrer un message car il y a du rma
                if (qtans > 0) {
                    // Ajouter Qte Rma au message
                    String msg = getString(R.string.msg_rappel_ram).replaceFirst("%qte%", String.valueOf(qtans));
                    // Message au Livreur
                    oTools.dialogue(contexte, getString(R.string.lb_rma) + " :" + montant, msg, 2);
                }

                if(!rsDocusDuClient.isClosed()) rsDocusDuClient.close();

                // Activer la saisie du récepteur
                nomReceiver.setEnabled(true);

                // Acualiser liste des signatuaires
                String signit = new Documents(contexte).getStrSignataires(idClient);

                if(signit != null && !signit.isEmpty()) {
                    // Known signatories are stored pipe-delimited and split into the receiver's
                    // autocomplete list.
                    String[] stsigs = signit.split("\\|");
                    ArrayAdapter<String> signatairesListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, stsigs);
                    nomReceiver.setAdapter(signatairesListAdapter);
                }

            } // Fin si curseur
            } finally {
                if (rsDocusDuClient != null && !rsDocusDuClient.isClosed()) rsDocusDuClient.close();
            }
        } // Fin si client
    }


    /**
     * Depends on the camera created in aller2deposer; Save is enabled even if no image comes back,
     * since saveDocument checks the string again.
     */
    private void prendrePhoto() {
        strImgBase64 = camera.getBase64Img();
        btnSave.setEnabled(true);
    }


    private void setZoneSignature() {
        btnSave.setEnabled(true);
        btnClear.setEnabled(true);
    }


    /**
     * Exits only when getEtat() returns 0 or 2; any other state shows the not-saved dialog and
     * keeps the activity open.
     */
    private void validExit() {
        int etatSign = oSignature.getEtat();

        // Si pas encore sauvegardé un document lancer la boîte de dialogue.
        if (etatSign != 0 && etatSign != 2)
            oTools.dialogue(
                    contexte,
                    getString(R.string.livrer_signedoc),
                    getString(R.string.msg_nosave),
                    1
            );
        else
            sortie();
    }

    /**
     * Needs a non-empty strDocSelectd, plus either a photo in deposit mode or a signature state
     * above 0 otherwise. Save is disabled on entry and re-enabled only when the signature is
     * missing, so a deposit without a photo leaves it disabled.
     */
    private void saveDocument() {
        boolean save2db = false;
        btnSave.setEnabled(false);
        Log.d(TAGLOG, "saveDocument() ->  oSignature.getEtat()=" + oSignature.getEtat() + "  /  swRejete=" + swRejete
                + " -> noDucument=" + noDucument + " -> strDocSelectd=" + strDocSelectd);
        int etatSign = oSignature.getEtat();

        // Tester Si il y a une feuille de route non Null
        if (strDocSelectd != null && !strDocSelectd.isEmpty()) {
            // Il faut une photo en mode dépôt, sinon au moins une signature

            if ( (swPhoto && (strImgBase64 != null && strImgBase64.length() > 0)) || (!swPhoto && etatSign > 0)) {
                dateSignature = oTools.getMaintenant();
                // In deposit mode the photo's Base64 text takes the signature's place in the saved
                // row.
                signature64 = (swPhoto) ? strImgBase64 : (etatSign > 0) ? oSignature.getSignature() : ""; // "" car pas encore de signature collectée.

                // An absent client with no typed name is recorded under the "absent" text.
                if(swPhoto && (nomRecepteur== null || nomRecepteur.isEmpty()))
                    nomRecepteur = getString(R.string.txt_absent);

                // Obtenir la position
                if (gps.isLocationEnabled() && gps.getCoordonnees() != null) {
                    lat = Double.valueOf(gps.getLatitude());
                    lng = Double.valueOf(gps.getLongitude());
                }

                // Later assignments win, so the order gives photo over observation over reject
                // over accept; deposit mode always saves 3 with the "client not present" reason.
                swRejete = (cbAccepter.isChecked()) ? 0 : swRejete;
                swRejete = (cbRejeter.isChecked()) ? 1 : swRejete;
                swRejete = (cbAceptObs.isChecked()) ? 2 : swRejete;
                swRejete = (swPhoto) ? 3 : swRejete;
                motifs = (swPhoto) ? getString(R.string.txt_client_pas_present) : motifs;

                // Enregistrer la signature pour chaque document sélectionné
                String[] strDocuments = this.strDocSelectd.split("\\|");

                for (String s : strDocuments) {
                    tFeuilleRoute = new ContentValues();
                    tFeuilleRoute.put("codLivreur", idLivreur);
                    tFeuilleRoute.put("noDocument", s);
                    tFeuilleRoute.put("signataire", nomRecepteur);
                    tFeuilleRoute.put("signature", signature64);
                    tFeuilleRoute.put("lat", lat);
                    tFeuilleRoute.put("lng", lng);
                    tFeuilleRoute.put("dateSignature", dateSignature);
                    tFeuilleRoute.put("rejete", swRejete);
                    tFeuilleRoute.put("motifs", motifs);
                    tFeuilleRoute.put("status", 1);
                    // save2db keeps only the last document's result, so success or failure of
                    // earlier rows does not change the outcome.
                    save2db =  new Documents(contexte).saveSignature(tFeuilleRoute);
                }

                if (save2db) {
                    if(oTools.isConnected()) {
                        Log.d(TAGLOG, "saveDocument() -> auto(0)...");

                        // Constructing AutoSynchronization is the only step taken here; the
                        // instance is logged and not kept.
                        AutoSynchronization auto = new AutoSynchronization(this);

                        Log.d(TAGLOG, "saveDocument() -> auto=" + auto.hashCode());
                    }
                }
            }
            else if (swPhoto)
                oTools.dialogue(contexte, getString(R.string.livrer_reception), getString(R.string.txt_photo_required), 2);
            else {
                btnSave.setEnabled(true);
                oTools.dialogue(contexte, getString(R.string.livrer_reception), getString(R.string.msg_sanssignature), 2);
            }
        } else
            oTools.dialogue(contexte, getString(R.string.livrer_titre), getString(R.string.msg_pas_docu), 1);

        // Finishes only after a save reported success; every refusal path keeps the screen open.
        if(save2db)  sortie();
    }

    /**
     * Returns the text between the first "[" and the next "]", for example "Dupont [C123]
     * Montreal" gives "C123". A "[" at index 0, an empty "[]" or a missing bracket gives "".
     */
    private String getCodeSpinner(String sp){
        String cde = "";
        Log.d(TAGLOG, "getCodeSpinner() -> itemSpinner=" + sp);
        if(sp != null && !sp.isEmpty()) {
            int i = sp.indexOf("[");
            if (i > 0) {
                String st = sp.substring(i + 1);
                i = st.indexOf("]");
                if (i > 0)  cde = st.substring(0, i);
            }
        }
        Log.d(TAGLOG, "getCodeSpinner() -> code=" + cde);
        return cde;
    }

    /**
     * Every exit path, validExit and a successful save, ends the activity through this method.
     */
    private void sortie(){
        finish();
    }
}
