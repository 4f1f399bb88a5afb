/*
 * Drives a step-by-step reception screen. The user enters a location, which is checked against the
 * warehouse's locations. Next comes a numeric work order, whose rows are listed in a table. The
 * user then marks the item good or bad, adds an observation, and saves one reception record.
 * onResume looks up the helpers and views through initControls and wires all listeners. Focus then
 * carries the user from location to work order to observation. Save becomes enabled only after
 * montrerDetailWorkOrder finds the work order. viderEditTexts clears the work-order part of the
 * form and keeps the location, so several work orders can follow one location.
 */
package com.calbefen.m_calbefen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

public class ReceptionRemisageActivity extends AppCompatActivity {

    private TextView tvEntrepot, tvUser, tvRemisage, tvClient;
    private TextView tvProduit, tvEpaisseur;
    private TableRow tabRow;
    private TableLayout tabDetail;
    private ScrollView scItems;
    private EditText etLocation  , etWorkOrder, etObservation;
    private CheckBox cbBad, cbGood;
    private Button btnLocation, btnExit, btnSave;
    private InputMethodManager inputKey;
    /**
     * Taken from the Application object (see initControls), so it is shared with the rest of the
     * app rather than created here.
     */
    private Outils oTools;
    private Configuration oConfig;
    private Remisage oRemisage;
    /**
     * The activity itself, used as the Context for dialogs, toasts and the data helpers.
     */
    private Context contexte = this;
    /**
     * idEntrepot and idUsager are re-read from Configuration on every initControls call, so a
     * change in settings shows up on the next resume.
     */
    private String strTmp, idEntrepot, nomEntrepot, idUsager;

    private final String TAGLOG = "ReceptionRemisageAct";

    /**
     * Only inflates the layout; view lookup and listener wiring happen in onResume, so they run
     * every time the screen comes back to the foreground.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reception_remisage);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAGLOG, "onCreate(()....");
        // Must run before the listeners below, because it assigns every view field they use; it
        // also resets the form and focuses the location field.
        initControls();

        // Focusing the location starts a new entry: the whole form and the location text are
        // cleared. The location button stays disabled until a location passes validation.
        etLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    viderEditTexts();
                    etLocation.setText("");
                    btnLocation.setEnabled(false);
                }
            }
        });

        etLocation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Go and Next all confirm the location. If it is invalid, locationIsValid
                // has already shown its dialog, so here the text is only cleared and focus kept.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
                    if(locationIsValid()) {
                        btnLocation.setEnabled(true);
                        etWorkOrder.requestFocus();
                    }else{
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
                // Enter is matched only on key up, so one press validates once. Tab is matched
                // only on key down, since focus moves before its key up.
                if ((event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) || (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_TAB)) {
                    if(locationIsValid()) {
                        btnLocation.setEnabled(true);
                        etWorkOrder.requestFocus();
                    }else{
                        etLocation.setText("");
                        etLocation.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });

        // When the location is invalid, locationIsValid shows its dialog and the form is left as
        // is; when it is valid, the work-order section is emptied for a new entry.
        etWorkOrder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    if(locationIsValid()) {
                        viderEditTexts();
                    }
                }
            }
        });

        // montrerDetailWorkOrder fills the table and enables Save on success; on failure it has
        // already shown its dialog, so this only clears the form and keeps focus on the work
        // order.
        etWorkOrder.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (montrerDetailWorkOrder())
                        etObservation.requestFocus();
                    else{
                        viderEditTexts();
                        etWorkOrder.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });

        etWorkOrder.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Unlike the location key listener, this always returns false, so Enter and Tab
                // also reach the default key handling after being acted on here.
                if ((event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) || (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_TAB)) {

                    // "000000" returns to the location input
                    if(etWorkOrder.getText().toString().trim().equals("000000")){
                        viderEditTexts();
                        etLocation.setText("");
                        etLocation.requestFocus();
                    }else{
                        if (montrerDetailWorkOrder())
                            etObservation.requestFocus();
                        else{
                            viderEditTexts();
                            etWorkOrder.requestFocus();
                        }
                    }

                }
                return false;
            }
        });

        // The two boxes mirror each other so that exactly one is checked; the chained calls stop
        // because setChecked notifies its listener only when the state actually changes.
        cbGood.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cbBad.setChecked(!cbGood.isChecked());
            }
        });

        cbBad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cbGood.setChecked(!cbBad.isChecked());
            }
        });

        etObservation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // The work order details are loaded, which enables Save, when the observation
                    // field gets focus, but only if both location and work order are still valid.
                    if(locationIsValid() && workOrderIsValid()) {
                        montrerDetailWorkOrder();
                    }
                }else{
                    // Leaving the observation field while Bad is checked and no text is entered
                    // shows the required-reason dialog and pulls focus back.
                    if(cbBad.isChecked() && etObservation.getText().toString().isEmpty()) {
                        oTools.dialogue(contexte, getString(R.string.lb_etat_recep)  + ":" + getString(R.string.lb_bad),
                                getString(R.string.msg_oblig_motif), 4);
                        etObservation.requestFocus();
                    }
                }
            }
        });

        // Resets the whole entry, location included; the button is enabled only after a location
        // has been accepted.
        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viderEditTexts();
                etLocation.setText("");
                etLocation.requestFocus();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enregisterReception();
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
     * Each helper and view is looked up only while its field is null, so repeated resumes reuse
     * them. Every call still re-reads the ids, resets the boxes to Good, clears the table,
     * disables Save and the location button, reloads data and focuses the location.
     */
    private void initControls(){

        if(oTools == null)
            oTools = (Outils) getApplication();

        if(oConfig == null)
            oConfig = new Configuration(this);

        if(oRemisage == null)
            oRemisage = new Remisage(contexte);

        idEntrepot = oConfig.getParam("idEntrepot");
        idUsager =  oConfig.getParam("idUsager");

        if(tvEntrepot == null)
            tvEntrepot = (TextView) findViewById(R.id.tv_rec_rem_entrepot);

        if(tvUser == null)
            tvUser = (TextView) findViewById(R.id.tv_rec_rem_user);

        if(tvRemisage == null)
            tvRemisage = (TextView) findViewById(R.id.tv_rec_rem_remisage);

        if(tvClient == null)
            tvClient = (TextView)findViewById(R.id.tv_rec_rem_client);

        // A label is overwritten only when the setting is non-empty; otherwise it keeps the text
        // from the layout.
        String strTmp = oConfig.getParam("nomEntrepot");
        String strTmp2 = oConfig.getParam("nomUsager");
        if(strTmp != null && !strTmp.isEmpty())
            tvEntrepot.setText(strTmp);

        if(strTmp2 != null && !strTmp2.isEmpty())
            tvUser.setText( strTmp2 );

        if(inputKey == null)
            inputKey = (InputMethodManager)contexte.getSystemService(Context.INPUT_METHOD_SERVICE);

        if(etLocation == null)
            etLocation = (EditText) findViewById(R.id.et_rec_rem_location);

        if(etWorkOrder == null)
            etWorkOrder = (EditText) findViewById(R.id.et_rec_rem_workorder);

        if(etObservation == null)
            etObservation = (EditText) findViewById(R.id.et_rec_rem_observation);

        if(cbBad == null)
            cbBad = (CheckBox)findViewById(R.id.cb_rec_rem_bad);

        if(cbGood == null)
            cbGood = (CheckBox)findViewById(R.id.cb_rec_rem_good);

        cbGood.setChecked(true);
        cbBad.setChecked(false);

        if(scItems == null) {
            scItems = (ScrollView) findViewById(R.id.sc_rec_rem_detail);
        }

        if(tabDetail == null)
            tabDetail = (TableLayout) findViewById(R.id.tab_rec_rem_detail);
        tabDetail.removeAllViews();

        if(btnExit == null)
            btnExit = (Button) findViewById(R.id.btn_rec_rem_exit);

        if(btnSave == null)
            btnSave = (Button) findViewById(R.id.btn_rec_rem_save);

        if(btnLocation == null)
            btnLocation = (Button) findViewById(R.id.btn_rec_rem_location);

        // Both stay disabled until a valid location and then a found work order enable them.
        btnSave.setEnabled(false);
        btnLocation.setEnabled(false);

        Log.d(TAGLOG, "initControls()....");

        // Uses idEntrepot, which is read above, so this call must stay after those reads.
        loadRemisage();

        // Kept last: focusing the location can run its focus listener, which touches Save, the
        // table and the text fields looked up above.
        etLocation.requestFocus();

    }

    /**
     * Loading is skipped when oTools reports no connection; the work-order lookups below then use
     * whatever oRemisage already holds.
     */
    private void loadRemisage(){
        if(oTools.isConnected()){
            oRemisage.loadRemisage(idEntrepot, 2);
        }
    }

    /**
     * Leaves the location text alone; callers that start over clear etLocation themselves. Save is
     * disabled because the table it depended on is gone.
     */
    private void viderEditTexts(){
        btnSave.setEnabled(false);
        tabDetail.removeAllViews();
        tvRemisage.setText("");
        tvClient.setText("");
        etWorkOrder.setText("");
        etObservation.setText("");
        cbGood.setChecked(true);
        cbBad.setChecked(false);

    }

    /**
     * The text is upper-cased and trimmed before the lookup, so "a1 " is looked up as "A1". Empty
     * text is invalid without any lookup. Every failure shows a dialog and refocuses the location,
     * and several callers rely on that side effect.
     */
    private boolean locationIsValid(){
        boolean zValide = false;
        String strTmpp = etLocation.getText().toString().toUpperCase().trim();
        if(strTmpp != null && !strTmpp.isEmpty()){
            Emplacements oEmplacement = new Emplacements(contexte);
            zValide = oEmplacement.existeEmplacemente(idEntrepot, strTmpp);
        }

        if(!zValide){
            oTools.dialogue(contexte, getString(R.string.inv_emplacement),
                    getString(R.string.msg_invalide_location), 4);

            etLocation.requestFocus();
        }

        return zValide;

    }

    /**
     * The work order must be non-empty, pass seulementChiffres and exist in oRemisage; unlike
     * locationIsValid, a failure here shows no message.
     */
    private boolean workOrderIsValid(){
        String strTmp = etWorkOrder.getText().toString().trim();
        return (strTmp != null && !strTmp.isEmpty() && oTools.seulementChiffres(strTmp) && oRemisage.existeWorkorder(strTmp));
    }

    /**
     * Requires a warehouse id and a numeric work order. The first row supplies the remisage id and
     * client; each row adds one table line. Save is enabled exactly when rows were found, and a
     * dialog reports any failure, including a non-numeric entry.
     */
    private boolean montrerDetailWorkOrder(){

        boolean zTrouve = false;
        int nbAfficher, posi = 0, hauteur, largeur;
        Cursor oCursor;

        String strNumWorkOrder = etWorkOrder.getText().toString().trim();

        if(idEntrepot != null && !idEntrepot.isEmpty() && strNumWorkOrder != null && !strNumWorkOrder.isEmpty() && oTools.seulementChiffres(strNumWorkOrder) ) {
            oCursor = oRemisage.getWorkorder(strNumWorkOrder);
            if(oCursor != null && oCursor.moveToFirst()){

                zTrouve = true;

                // The product column gets 89% of the screen width; the list can take at most 45%
                // of the screen height.
                largeur = (int)(oTools.getWidthScreen(this) * 0.89);
                hauteur = (int)(oTools.getHeightScreen(this) * 0.45);

                nbAfficher = oCursor.getCount();
                // Example: 5 rows on a screen 1000 high gives a cap of 450. 5*47=235 is within it,
                // so the height is 5*47=235. Past the cap, the height stays at 450.
                hauteur = nbAfficher * 47 <= hauteur ?  nbAfficher * 47 : hauteur;
                scItems.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, hauteur));

                // Remisage id, client and city come from the first row only, and columns 2 to 4
                // are read by position.
                String id_remisage = oCursor.getString(2);
                String client = oCursor.getString(3);
                String ville = oCursor.getString(4);

                // Save later copies idRemisage from this label, so the label must hold the work
                // order currently shown.
                tvRemisage.setText(id_remisage);
                tvClient.setText(client + " - " + ville);

                tabDetail.removeAllViews();
                do {
                    String grade, produit, epaisseur;
                    grade = oCursor.getString(9).trim();
                    produit = oCursor.getString(10).trim();
                    epaisseur = oCursor.getString(11).trim();

                    tabRow = new TableRow(this);
                    // Row ids start at 101 for the first row (posi 0 gives 0+1+100).
                    tabRow.setId(posi + 1 + 100 );

                    // Rows alternate: first, third and later odd rows get a half-transparent
                    // colour, and even rows are white.
                    tabRow.setBackgroundColor(( (( posi + 1) % 2 == 0) ? Color.WHITE : Color.argb(128, 231, 199, 50)));
                    tabRow.setGravity(Gravity.CENTER);

                    tvProduit = new TextView(this);
                    tvProduit.setText(produit + " " + grade);
                    tvProduit.setWidth(largeur);
                    tabRow.addView(tvProduit);

                    tvEpaisseur = new TextView(this);
                    tvEpaisseur.setText(epaisseur);
                    tvEpaisseur.setWidth(50);
                    tvEpaisseur.setGravity(Gravity.CENTER);
                    tabRow.addView(tvEpaisseur);

                    tabDetail.addView(tabRow);
                    posi++;

                }while(oCursor.moveToNext());
            }

            // Closed whether or not any row was found.
            if(oCursor != null && !oCursor.isClosed())
                oCursor.close();

        }

        btnSave.setEnabled(zTrouve);
        if(!zTrouve) {
            oTools.dialogue(contexte, getString(R.string.rem_work_order),
                    getString(R.string.msg_rem_workorder), 4);
        }

        return zTrouve;
    }

    /**
     * A Bad state with an empty observation blocks saving. Otherwise location and work order are
     * checked again; an invalid location shows its dialog, but an invalid work order returns false
     * with no message. Returns whether saveReception succeeded.
     */
    private boolean enregisterReception(){
        boolean zResultat = false;

        if(cbBad.isChecked() && etObservation.getText().toString().isEmpty()) {
            oTools.dialogue(contexte, getString(R.string.lb_etat_recep)  + ":" + getString(R.string.lb_bad),
                    getString(R.string.msg_oblig_motif), 4);
            etObservation.requestFocus();
        }else {

            if (locationIsValid() && workOrderIsValid()) {
                ContentValues cv = new ContentValues();
                cv.put("workOrder", etWorkOrder.getText().toString().trim());
                // Read from the label that montrerDetailWorkOrder filled, not looked up again.
                cv.put("idRemisage", tvRemisage.getText().toString().trim());
                cv.put("idEmplacement", etLocation.getText().toString().toUpperCase().trim());
                cv.put("idUsager", idUsager);
                cv.put("dateReception", oTools.getMaintenant());
                // Each save records a quantity of one.
                cv.put("qteRecu", 1);
                // 0 means Good and 1 means Bad; the boxes are kept mutually exclusive, so cbGood
                // alone decides.
                cv.put("etat", cbGood.isChecked() ? 0 : 1);
                cv.put("observations", etObservation.getText().toString().trim());

                zResultat = oRemisage.saveReception(cv);

                if(zResultat){
                    // The location is kept and focus goes to the work order, so the next item at
                    // the same location needs only a new work order.
                    viderEditTexts();
                    etWorkOrder.requestFocus();
                    oTools.msgToast(contexte, getString(R.string.msg_update_completed), true);
                }else{
                    oTools.dialogue(contexte, getString(R.string.btn_save), getString(R.string.msg_echec), 4);
                }
            }
        }

        return zResultat;

    }

    /**
     * Closes the screen without saving; any entry in progress is dropped.
     */
    private void sortie(){
        finish();

    }

}
