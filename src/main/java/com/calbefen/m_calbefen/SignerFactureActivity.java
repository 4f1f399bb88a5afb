/*
 * Looks up an invoice by number, typed or scanned, shows its customer, vehicle, totals and item
 * lines, then collects contact choices and a drawn signature and saves them. Four panels, wind1 to
 * wind4, act as successive steps, and every handler here leaves exactly one of them visible.
 * onResume binds the views through initControls and attaches the listeners. rechercherFacture
 * fills panel 2 from the Ventes response. btnSigner and btnContinue copy those values into panels
 * 3 and 4. btnSave runs saveFacture, which validates the input and hands a ContentValues record to
 * Documents; go2Win1 clears everything for the next invoice.
 */
package com.calbefen.m_calbefen;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import org.json.JSONException;
import org.json.JSONObject;

public class SignerFactureActivity extends AppCompatActivity {
    private final String TAGLOG = "SignerFactureAct";

    /**
     * The activity itself, kept in a field so the anonymous listeners and the search callback can
     * pass a Context where `this` would mean the listener.
     */
    private final Context CONTEXTE  = this;
    /**
     * Drawing view from the layout. verifierSignature treats getEtat() > 0 as signed, and
     * getSignature() supplies the string that is saved.
     */
    private Signature oSignature;
    private Outils oTools;
    private Configuration oConfig;
    private InputMethodManager inputKey;

    //region Areas
    private LinearLayout wind1, wind2, wind3, wind4;
    //endregion

    //region Treeview
    private  ScrollView scItems;
    /**
     * Item rows are rebuilt from scratch on each successful search and emptied by initControls and
     * go2Win1.
     */
    private TableLayout tabItems;
    //endregion


    //region UI
    private EditText etFacure, etIdPlaque, etCourriel, etCellulaire;
    /**
     * The tv...Sig, tvClientSig, tvDirClte, tvCarSig, tvIdFactSig, tvNoReference and tvDateFactSiq
     * views are copies shown on panels 3 and 4. They are filled from the panel 2 views when the
     * user moves forward, not from the server response.
     */
    private TextView tvIdFacture, tvIdReference, tvVehicule,
            tvIdClt, tvNomClt, tvAdresseClt, tvCodPostalClt, tvPhoneClt, tvEmailClt, tvEntrepot,
            tvDateFacture, tvSubtotal, tvTPS, tvTVQ, tvTotalFact,
            tvTPSSig, tvTVQSig, tvTotSig, tvMontanSig,
            tvClientSig, tvDirClte, tvPhoneCltSig, tvCarSig, tvIdFactSig, tvNoReference, tvDateFactSiq;
    private CheckBox cbCopyFact, cbNewLetter;
    private Button btnFind, btnCancel, btnSigner, btnReculSig, btnContinue, btnClean, btnSave, btnScan, btnExit;
    //endregion


    //region Variables
    private String idMagasin, idUsager;
    //endregion

    //region Constructeur
    public SignerFactureActivity() {

    }
    //endregion


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is inflated here; view binding and listeners are done in onResume.
        setContentView(R.layout.activity_signer_facture);
    }

    @Override
    protected void onResume() {
        // Every resume, including the return from the scanner, runs initControls, which shows
        // panel 1 again and empties the item table. The listeners are set again each time,
        // replacing the previous ones.
        super.onResume();

        // Must run before the listeners below, since it assigns the view fields they are attached
        // to.
        initControls();

        etFacure.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Go and Next from the soft keyboard all start a search; returning true
                // keeps the focus from moving on.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
                    rechercherFacture();
                    return true;
                }
                return false;
            }
        });

        etFacure.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter and TAB are taken only on key up, so one press searches once; a TAB press
                // is consumed.
                if ((event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) || keyCode == KeyEvent.KEYCODE_TAB) {
                    if (event.getAction() != KeyEvent.ACTION_UP) return true;
                    rechercherFacture();
                    return true;
                }
                return false;
            }
        });

        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanQR();
            }
        });

        btnFind.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rechercherFacture();
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                go2Win1();
            }
        });

        btnSigner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves from the invoice details to the contact step and prefills it. The address
                // is combined as "address, city (postal code)". The stored email is placed in the
                // editable email field so the user can change it.
                wind1.setVisibility(View.GONE);
                wind2.setVisibility(View.GONE);
                wind3.setVisibility(View.VISIBLE);
                wind4.setVisibility(View.GONE);

                tvCarSig.setText(tvVehicule.getText());
                tvClientSig.setText(tvNomClt.getText());
                tvDirClte.setText(tvAdresseClt.getText() + " (" + tvCodPostalClt.getText() + ")");
                // tvPhoneClt already holds the result of getPhoneFormate from the search, and it
                // is passed through the formatter once more here.
                tvPhoneCltSig.setText(oTools.getPhoneFormate(tvPhoneClt.getText().toString()));
                etCourriel.setText(tvEmailClt.getText());

                // The cell number is the field the user is expected to type first, so the keyboard
                // is requested for it.
                etCellulaire.requestFocus();
                inputKey.showSoftInput(etCellulaire, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard through both InputMethodManager calls before the signature
                // panel is shown, so it does not cover the drawing area.
                inputKey.hideSoftInputFromInputMethod(etCellulaire.getWindowToken(), 0);
                inputKey.hideSoftInputFromWindow(etCellulaire.getWindowToken(), 0);

                wind1.setVisibility(View.GONE);
                wind2.setVisibility(View.GONE);
                wind3.setVisibility(View.GONE);
                wind4.setVisibility(View.VISIBLE);


                // Panel 4 shows the invoice number, reference, date and the three amounts, copied
                // as text from panel 2.
                tvIdFactSig.setText(tvIdFacture.getText());
                tvNoReference.setText(tvIdReference.getText());
                tvDateFactSiq.setText(tvDateFacture.getText());
                tvMontanSig.setText(tvSubtotal.getText());
                tvTPSSig.setText(tvTPS.getText());
                tvTVQSig.setText(tvTVQ.getText());
                tvTotSig.setText(tvTotalFact.getText());
            }
        });

        btnReculSig.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back to the details panel; go2Win2 only changes visibility, so the loaded
                // invoice and the contact entries stay as they were.
                go2Win2();
            }
        });

        btnClean.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                oSignature.clearToile();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The canvas is cleared and the screen reset only on success. On failure
                // everything stays in place so the user can correct it and press save again.
                // saveFacture may already have shown its own dialog before this toast appears.
                if (saveFacture()) 	{
                    oSignature.clearToile();
                    go2Win1();
                    oTools.msgToast(CONTEXTE, getString(R.string.msg_success), true);
                } else {
                    oTools.msgToast(CONTEXTE, getString(R.string.msg_echec), true);
                }
            }
        });

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitApp();
            }
        });

    }

    //region Scan code-barre
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled scan gives null contents, and an empty scan gives empty contents; in either
        // case the search field is left unchanged.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data)   ;
        String datoLeido = scanResult.getContents();

        Log.d(TAGLOG, "onActivityResult() -> datoLeido=" + datoLeido);

        if (datoLeido != null && datoLeido.length() > 0) {
            etFacure.setText(datoLeido);
            rechercherFacture();
        }
    }

    /**
     * Each view is looked up only while its field is still null, so later resumes reuse the
     * bindings. The configuration values, panel visibility, list height, item table and plate id
     * are still reset on every call. Every id used below must exist in activity_signer_facture, or
     * the casts and later calls fail.
     */
    private void initControls() {
        if (oTools == null)
            oTools = (Outils) getApplication();

        if (oConfig == null)
            oConfig = new Configuration(this);

        if (oSignature == null)
            oSignature = (Signature) findViewById(R.id.signature_facture);

        idMagasin = oConfig.getParam("idEntrepot");
        idUsager = oConfig.getParam("idUsager");

        String nomEntrepot = oConfig.getParam("nomEntrepot");

        if (tvEntrepot == null)
            tvEntrepot = (TextView) findViewById(R.id.tv_vte_entrepot);

        // A missing or empty warehouse name leaves whatever text the view already shows.
        if (nomEntrepot != null && !nomEntrepot.isEmpty())
            tvEntrepot.setText(nomEntrepot);


        if (inputKey == null)
            inputKey = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        if (wind1 == null)
            wind1 = (LinearLayout) findViewById(R.id.ll_fact_wind1);

        if (wind2 == null)
            wind2 = (LinearLayout) findViewById(R.id.ll_fact_wind2);

        if (wind3 == null)
            wind3 = (LinearLayout) findViewById(R.id.ll_fact_wind3);

        if (wind4 == null)
            wind4 = (LinearLayout) findViewById(R.id.ll_fact_wind4);


        wind1.setVisibility(View.VISIBLE);
        wind2.setVisibility(View.GONE);
        wind3.setVisibility(View.GONE);
        wind4.setVisibility(View.GONE);

        if (scItems == null)
            scItems = (ScrollView) findViewById(R.id.sc_vte_facture);

        if (tabItems == null)
            tabItems = (TableLayout) findViewById(R.id.tab_vte_facture);

        // The item list gets 40% of the screen height reported by Outils; for example, 1920 px
        // gives (int)(1920 * .40) = 768 px.
        int heightItems = (int)(oTools.getHeightScreen(this) * .40);
        scItems.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightItems));
        tabItems.removeAllViews();

        if (tvIdFacture == null)
            tvIdFacture = (TextView) findViewById(R.id.tv_fact_facture);

        if (tvIdReference == null)
            tvIdReference = (TextView) findViewById(R.id.tv_fact_reference);

        if (tvDateFacture == null)
            tvDateFacture = (TextView) findViewById(R.id.tv_fact_date);

        if (tvIdClt == null)
            tvIdClt = (TextView) findViewById(R.id.tv_fact_idclient);

        if (tvNomClt == null)
            tvNomClt = (TextView) findViewById(R.id.tv_fact_nom);

        if (tvAdresseClt == null)
            tvAdresseClt = (TextView) findViewById(R.id.tv_fact_adresse);

        if (tvCodPostalClt == null)
            tvCodPostalClt = (TextView) findViewById(R.id.tv_fact_codepostal);

        if (tvPhoneClt == null)
            tvPhoneClt = (TextView) findViewById(R.id.tv_fact_phone);

        if (tvEmailClt == null)
            tvEmailClt = (TextView) findViewById(R.id.tv_fact_email);

        if (tvVehicule == null)
            tvVehicule = (TextView) findViewById(R.id.tv_fact_vehicule);

        if (tvTPS == null)
            tvTPS = (TextView) findViewById(R.id.tv_fact_tps);

        if (tvTVQ == null)
            tvTVQ = (TextView) findViewById(R.id.tv_fact_tvq);

        if (tvSubtotal == null)
            tvSubtotal = (TextView) findViewById(R.id.tv_fact_subtotal);

        if (tvTotalFact == null)
            tvTotalFact = (TextView) findViewById(R.id.tv_fact_total);

        if (tvIdFactSig == null)
            tvIdFactSig = (TextView) findViewById(R.id.tv_fact_idfact);

        if (tvNoReference == null)
            tvNoReference = (TextView) findViewById(R.id.tv_fact_refer_sig);

        if (tvDateFactSiq == null)
            tvDateFactSiq = (TextView) findViewById(R.id.tv_fact_datefact);

        if (tvMontanSig == null)
            tvMontanSig = (TextView)  findViewById(R.id.tv_fact_montant);

        if (tvTPSSig == null)
            tvTPSSig = (TextView) findViewById(R.id.tv_fact_hd_tps);

        if (tvTVQSig == null)
            tvTVQSig = (TextView) findViewById(R.id.tv_fact_hd_tvq);

        if (tvTotSig == null)
            tvTotSig = (TextView) findViewById(R.id.tv_fact_hd_total);

        if (tvClientSig == null)
            tvClientSig = (TextView) findViewById(R.id.tv_fact_client);

        if (tvDirClte == null)
            tvDirClte = (TextView) findViewById(R.id.tv_fact_dir);

        if (tvPhoneCltSig == null)
            tvPhoneCltSig = (TextView) findViewById(R.id.tv_fact_phone_sig);

        if (tvCarSig == null)
            tvCarSig = (TextView) findViewById(R.id.tv_fact_car_sig);


        if (etFacure == null)
            etFacure = (EditText) findViewById(R.id.et_vte_facture);

        if (etIdPlaque == null)
            etIdPlaque = (EditText) findViewById(R.id.et_vte_idplaque);

        if (etCellulaire == null)
            etCellulaire = (EditText) findViewById(R.id.et_vte_cell);

        if (etCourriel == null)
            etCourriel = (EditText) findViewById(R.id.et_vte_mail);

        // This field carries the plate id from the last search to saveFacture. It is cleared here
        // so a resumed screen does not send a stale plate.
        etIdPlaque.setText("");

        if (cbCopyFact == null)
            cbCopyFact = (CheckBox) findViewById(R.id.cb_vte_copy_fact);

        if (cbNewLetter == null)
            cbNewLetter = (CheckBox) findViewById(R.id.cb_vte_newlett);

        if (btnFind == null)
            btnFind = (Button) findViewById(R.id.btn_vte_find);

        if (btnClean == null)
            btnClean = (Button) findViewById(R.id.btn_fact_clean);

        if (btnSave == null)
            btnSave = (Button) findViewById(R.id.btn_fact_save);

        if (btnSigner == null)
            btnSigner = (Button) findViewById(R.id.btn_fact_signer);

        if (btnReculSig == null)
            btnReculSig = (Button) findViewById(R.id.btn_fact_reculer);

        if (btnContinue == null)
            btnContinue = (Button) findViewById(R.id.btn_fact_continue);

        if (btnCancel == null)
            btnCancel = (Button) findViewById(R.id.btn_fact_cancel);

        if (btnScan == null)
            btnScan = (Button) findViewById(R.id.btn_fact_scan);

        if (btnExit == null)
            btnExit = (Button) findViewById(R.id.btn_fact_exit);
    }

    private void scanQR() {
        // Starts the ZXing scanner through IntentIntegrator; the scanned text comes back through
        // onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);

        integrator.initiateScan();
    }


    /**
     * Needs a non-blank number and a connection; otherwise it only refocuses the field or shows
     * the offline toast. The result is handled in the EcouteurEnvoieDonnes callback given to
     * Ventes.getFacture, and the screen changes only from there.
     */
    private void rechercherFacture() {
        final String idFacture = etFacure.getText().toString().trim();

        if (idFacture != null && !idFacture.isEmpty()) {

            if (oTools.isConnected()) {


                Ventes oWSCall = new Ventes(this);

                oWSCall.getFacture(idFacture, new EcouteurEnvoieDonnes() {
                    @Override
                    public void obtenirResultat(String strResultat) {
                        Log.d(TAGLOG, "rechercherFacture(): strResultat=" + strResultat);
                        // A null or empty response is ignored with no message; the search panel
                        // stays visible.
                        if (strResultat != null &&  !strResultat.isEmpty()) {

                            try {
                                JSONObject rspReponse = new JSONObject(strResultat);
                                String trouv = "";

                                // "trouve" is optional: when it is absent or JSON null, trouv
                                // stays "" and the invoice is treated as not found.
                                if (!rspReponse.isNull("trouve"))
                                    trouv = rspReponse.getString("trouve");


                                // Success needs "erreur" equal to "ok" and "trouve" equal to "1".
                                // A response without "erreur" makes getString throw JSONException,
                                // which the catch below only prints.
                                if (rspReponse.length() > 0 && rspReponse.getString("erreur").equals("ok") && trouv.equals("1")) {
                                    inputKey.hideSoftInputFromInputMethod(etFacure.getWindowToken(), 0);
                                    inputKey.hideSoftInputFromWindow(etFacure.getWindowToken(), 0);

                                    wind1.setVisibility(View.GONE);
                                    wind2.setVisibility(View.VISIBLE);
                                    tabItems.removeAllViews();

                                    // Every key read here is required; any one that is missing
                                    // throws JSONException, and the remaining views are not
                                    // filled.
                                    String idClt=rspReponse.getString("idClient");
                                    String nomClt=rspReponse.getString("nomClient");
                                    String adresseClt=rspReponse.getString("adresseClt");
                                    String villeClt=rspReponse.getString("villeClt");
                                    String codePostalClt=rspReponse.getString("codePostalClt");
                                    String phoneClt=rspReponse.getString("phoneClt");
                                    String mailClt=rspReponse.getString("emailClt");
                                    String ouiPromos = rspReponse.getString("ouiPromos");
                                    String lngClt=rspReponse.getString("lngClt");
                                    String idPlaque=rspReponse.getString("idPlaque");
                                    String plaque=rspReponse.getString("plaque");
                                    String vehicule=rspReponse.getString("vehicule");
                                    String idReference=rspReponse.getString("idReference");
                                    String dateFacture=rspReponse.getString("dateFacture");
                                    String heureTrx=rspReponse.getString("heureTrx");
                                    String tps=rspReponse.getString("tps");
                                    String tvq=rspReponse.getString("tvq");
                                    String totalAvanTax=rspReponse.getString("totalAvanTax");
                                    String totalFacture=rspReponse.getString("totalFacture");
                                    String items=rspReponse.getString("items");

                                    // The invoice number shown, and later saved, is the trimmed
                                    // text the user searched for, not a value from the response.
                                    tvIdFacture.setText(idFacture);
                                    tvIdReference.setText(idReference);
                                    tvDateFacture.setText(dateFacture + " " + heureTrx);
                                    tvIdClt.setText(idClt);
                                    tvNomClt.setText(nomClt);
                                    tvAdresseClt.setText(adresseClt + ", " + villeClt);
                                    tvCodPostalClt.setText(codePostalClt);
                                    tvPhoneClt.setText(oTools.getPhoneFormate(phoneClt));
                                    tvEmailClt.setText(mailClt);
                                    tvVehicule.setText(plaque + " - " + vehicule);
                                    // The plate id is kept in etIdPlaque so saveFacture can read
                                    // it back.
                                    etIdPlaque.setText(idPlaque);

                                    tvSubtotal.setText(totalAvanTax);
                                    tvTotalFact.setText(totalFacture);
                                    tvTPS.setText(tps);
                                    tvTVQ.setText(tvq);

                                    // Items: lines separated by "$00$", fields by "|"
                                    if (items != null && items.indexOf("$00$") > 0) {
                                        // The separator must appear after position 0, so a list
                                        // with a single line and no "$00$" shows no rows. For
                                        // example, "1|A|123|Oil|9.99|0|9.99$00$" passes. split
                                        // drops the trailing empty element and yields one line.
                                        tabItems.removeAllViews();

                                        String[] arrItems = items.split("\\$00\\$");
                                        String[] champs;

                                        for (String ligItem : arrItems) {
                                            if (ligItem != null && !ligItem.isEmpty()) {
                                                // The -1 limit keeps trailing empty fields, so
                                                // "…|0|" still gives seven entries with an empty
                                                // subtotal. Each line needs at least seven fields
                                                // for the index reads below.
                                                champs = ligItem.split("\\|", -1);

                                                String idItem = champs[0];
                                                String nomItem = champs[1];
                                                String noUpc = champs[2];
                                                String desc = champs[3];
                                                String prixVte = champs[4];
                                                String remise = champs[5];
                                                String sousTotal = champs[6];

                                                // Only the description goes through
                                                // Outils.badUtf2ascci before display; the other
                                                // fields are shown as received.
                                                String descItem = Outils.badUtf2ascci(desc);

                                                TableRow tr = new TableRow(CONTEXTE);

                                                // Row ids run 101, 102, … in insertion order. The
                                                // colour uses the same count: the first row (1, odd)
                                                // is white, the second light blue, and so on
                                                // alternately.
                                                tr.setId(100+ tabItems.getChildCount() + 1);
                                                tr.setBackgroundColor(((tabItems.getChildCount() + 1) % 2 == 0 ? Color.argb(255, 193, 226, 238) : Color.WHITE));

                                                // Five cells per row: UPC, description, price,
                                                // discount and line subtotal, with maximum widths
                                                // 100, 240, 50, 100 and 100 and a minimum height of
                                                // 45.
                                                TextView celVal = new TextView(CONTEXTE);
                                                celVal.setText(noUpc);
                                                celVal.setMinHeight(45);
                                                celVal.setMaxWidth(100);
                                                tr.addView(celVal);

                                                celVal = new TextView(CONTEXTE);
                                                celVal.setText(descItem);
                                                celVal.setMinHeight(45);
                                                celVal.setMaxWidth(240);
                                                tr.addView(celVal);

                                                celVal = new TextView(CONTEXTE);
                                                celVal.setText(prixVte);
                                                celVal.setMinHeight(45);
                                                celVal.setMaxWidth(50);
                                                tr.addView(celVal);

                                                celVal = new TextView(CONTEXTE);
                                                celVal.setText(remise);
                                                celVal.setMinHeight(45);
                                                celVal.setMaxWidth(100);
                                                tr.addView(celVal);

                                                celVal = new TextView(CONTEXTE);
                                                celVal.setText(sousTotal);
                                                celVal.setMinHeight(45);
                                                celVal.setMaxWidth(100);
                                                tr.addView(celVal);

                                                tabItems.addView(tr);
                                            }
                                        }
                                    }
                                } else {
                                    // A not-found or error response keeps panel 1 and sends focus
                                    // back to the number field, so the user can type another
                                    // number.
                                    etFacure.requestFocus();
                                    oTools.msgToast(CONTEXTE, getString(R.string.msg_echec), true);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });

            } else
                oTools.msgToast(this, getString(R.string.msg_sync_echec) + ", " + getString(R.string.msg_sanswifi), true);
        } else
            etFacure.requestFocus();
    }

    /**
     * Returns to the search step and blanks every value from the previous invoice on all panels,
     * including the contact fields, both check boxes and the hidden plate id. The signature canvas
     * is not touched here; btnSave clears it before calling this.
     */
    private void go2Win1() {
        wind1.setVisibility(View.VISIBLE);
        wind2.setVisibility(View.GONE);
        wind3.setVisibility(View.GONE);
        wind4.setVisibility(View.GONE);

        tabItems.removeAllViews();
        tvIdFacture.setText("");
        tvIdReference.setText("");
        tvDateFacture.setText("");
        tvIdClt.setText("");
        tvNomClt.setText("");
        tvAdresseClt.setText("");
        tvCodPostalClt.setText("");
        tvPhoneClt.setText("");
        tvEmailClt.setText("");
        tvSubtotal.setText("");
        tvTotalFact.setText("");
        tvTPS.setText("");
        tvTVQ.setText("");

        tvCarSig.setText("");
        tvClientSig.setText("");
        tvDirClte.setText("");
        tvPhoneCltSig.setText("");
        etCourriel.setText("");
        etCellulaire.setText("");
        cbNewLetter.setChecked(false);
        cbCopyFact.setChecked(false);

        tvIdFactSig.setText("");
        tvNoReference.setText("");
        tvDateFactSiq.setText("");
        tvMontanSig.setText("");
        tvTPSSig.setText("");
        tvTVQSig.setText("");
        tvTotSig.setText("");
        etIdPlaque.setText("");

        // The search field is emptied and focused after the keyboard request, so the next number
        // can be typed at once.
        inputKey.showSoftInput(etFacure, InputMethodManager.SHOW_IMPLICIT);
        etFacure.setText("");
        etFacure.requestFocus();
    }

    /**
     * Shows the details panel without clearing or reloading any data.
     */
    private void go2Win2() {
        wind2.setVisibility(View.VISIBLE);
        wind1.setVisibility(View.GONE);
        wind3.setVisibility(View.GONE);
        wind4.setVisibility(View.GONE);
    }

    /**
     * Returns true only when a signature is present, the invoice and client ids are non-empty,
     * both contact checks pass, and Documents reports the save as done. All values are read from
     * the views filled by the search and contact steps, not from the server response.
     */
    private boolean saveFacture() {
        boolean isOk = false;


        if (verifierSignature()) {
            String idFacture = tvIdFacture.getText().toString().trim();
            String idClient = tvIdClt.getText().toString().trim();
            String nomClient = tvNomClt.getText().toString().trim();
            String email = etCourriel.getText().toString().trim();
            String phone = etCellulaire.getText().toString().trim();
            String idPlaque = etIdPlaque.getText().toString().trim();
            // Check boxes are sent as 1 or 0; swRappeler comes from the newsletter box,
            // swCopyFacture from the copy box.
            int swRappeler = cbNewLetter.isChecked() == true ? 1 : 0;
            int swCopyFact = cbCopyFact.isChecked() == true ? 1 : 0;
            String strSignature = oSignature.getSignature();
            String dateSignature = oTools.getMaintenant();



            // The && chain stops at the first failure, so verifierRappel(2) runs, and shows its
            // toast, only when the reminder check passed.
            if (idFacture != null && !idFacture.isEmpty() && idClient != null && !idClient.isEmpty() && verifierRappel(1) && verifierRappel(2)) {
                ContentValues ctvInfos = new ContentValues();

                ctvInfos.put("idMagasin", idMagasin);
                ctvInfos.put("idUsager", idUsager);
                // The batch number is always sent as the fixed value "9999999".
                ctvInfos.put("noLot", "9999999");

                ctvInfos.put("idFacture", idFacture);
                ctvInfos.put("idClient", idClient);
                ctvInfos.put("nomClient", nomClient);
                ctvInfos.put("email", email);
                ctvInfos.put("cellulaire", phone);
                ctvInfos.put("idPlaque", idPlaque);
                ctvInfos.put("swRappeler", swRappeler);
                ctvInfos.put("swCopyFacture", swCopyFact);
                ctvInfos.put("strSignature", strSignature);
                ctvInfos.put("dateSignature", dateSignature);


                Documents oFactureWS = new Documents(this);
                // The record is handed to Documents whether or not the device is online;
                // AutoSynchronization is created only when Outils reports a connection.
                isOk = oFactureWS.saveSignatureFactureVteDetail(ctvInfos);

                if (oTools.isConnected()) {
                    new AutoSynchronization(this);
                }


                // This dialog reports the save result on top of the toast shown by the btnSave
                // handler.
                oTools.dialogue(this, getString(R.string.vte_signer_fact), (isOk == true ? getString(R.string.msg_success) : getString(R.string.msg_echec)), 1);
            }
        }


        return isOk;
    }

    /**
     * Signed means getEtat() > 0; otherwise a dialog of type 2 reports an empty signature and
     * false is returned.
     */
    private boolean verifierSignature() {
        boolean isOk = false;

        //region verifier signature
        if (oSignature.getEtat() > 0  )
            isOk = true;


        if (!isOk)
            oTools.dialogue(this, getResources().getString(R.string.lbl_signature), getResources().getString(R.string.msg_signeture_vide), 2);
        //endregion

        return isOk;
    }

    /**
     * swRappel 1 checks the newsletter box and 2 the invoice-copy box; any other value passes. A
     * check fails only when its box is ticked and both email and cell are blank. For example, copy
     * ticked with only a cell number filled passes. The failure toast uses the message for the box
     * being checked.
     */
    private boolean verifierRappel(int swRappel) {
        boolean isOk = true;

        String email = etCourriel.getText().toString().trim();
        String phone = etCellulaire.getText().toString().trim();
        String strErn = (swRappel == 1 ? getString(R.string.msg_rcv_rappel) : getString(R.string.msg_rcv_copy_fact));


        switch (swRappel) {
            case 1: // Rappel
                if ( cbNewLetter.isChecked() && ((email == null || email.isEmpty()) && (phone == null || phone.isEmpty())))
                       isOk = false;

                break;
            case 2: // Copy Facture
                if ( cbCopyFact.isChecked() && ((email == null || email.isEmpty()) && (phone == null || phone.isEmpty())))
                       isOk = false;

                break;
        }

        if (!isOk) {
            oTools.msgToast(this, strErn, true);
        }

        return isOk;
    }

    private void exitApp() {
        // finish() closes only this activity.
        finish();
    }




}
