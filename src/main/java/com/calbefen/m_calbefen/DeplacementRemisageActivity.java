/*
 * Records the move of a stock item into a storage location. The user picks a warehouse in the
 * spinner, types or scans a location code, then a stock code, and the pair is saved through
 * Remisage.saveDeplacement. Input arrives by keyboard action, by Enter or Tab key-up, or as a
 * barcode scan returned to onActivityResult, where whereIsFocus picks the field to fill. Every
 * save runs locationIsValid and then remisageIsValide, and all of them share the idEntrepot field:
 * an accepted 12-digit stock code replaces it with its first four digits, and it is reloaded from
 * Configuration after a rejected stock code or any save attempt.
 */
package com.calbefen.m_calbefen;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.List;

public class DeplacementRemisageActivity extends AppCompatActivity {

    /**
     * Holds the activity itself so that the anonymous listeners below can pass it wherever a
     * Context is needed.
     */
    private final Context contexte = this;
    private Outils oTools;
    private InputMethodManager inputKey;	/** Stocke le manager des entrees clavier*/
    private Configuration oConfig;

    private EditText etLocation;
    private EditText etRemisage;

    private TextView tvEntrepot;
    private TextView tvUser;
    private Spinner spEntrepot;
    private Button btnExit;
    private Button btnScan;
    private Button btnLocation;
    private Button btnSyncRem;
    private Button btnSave;

    /**
     * Warehouse used to check locations and stock codes and written into each saved record; it is
     * read from the configuration and can be replaced for one save by the prefix of a 12-digit
     * stock code.
     */
    private String idEntrepot;
    private String idUsager;
    /**
     * Four-digit warehouse taken from the spinner selection; when it differs from idEntrepot, the
     * locations of that warehouse are reloaded.
     */
    private String idEntrepotRem;

    /**
     * Stays 0 until one of the two fields gets focus, and onActivityResult ignores scans while it
     * is 0.
     */
    private int whereIsFocus = 0;  // 1=etLocation  2=etRemisage

    private final String TAGLOG = DeplacementRemisageActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initControls, because initControls finds every view by id
        // in it.
        setContentView(R.layout.activity_deplacement_remisage);

        initControls();
    }

    @Override
    protected void onResume() {
        // Listeners are attached here rather than in onCreate, so each resume replaces them with
        // fresh instances; they rely on the views that initControls has already looked up.
        super.onResume();
        Log.d(TAGLOG, "onResume(0) .....");

        spEntrepot.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int posicion, long id) {
                // getIdEntrepot returns "" and shows its own toast when the item does not start
                // with four digits above zero, so nothing else happens; an item starting with
                // "0002", while idEntrepot is "0001", starts a reload of the locations for "0002".
                idEntrepotRem = getIdEntrepot();
                if(!idEntrepotRem.isEmpty()){
                    if(!idEntrepotRem.equals(idEntrepot)) syncEmplacements();
                    etLocation.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                oTools.msgToast(contexte, getString(R.string.msg_necessaire)+" "+getString(R.string.auth_sel_Store), false);
            }
        });

        etLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    // Taking focus empties the field, so that a new scan or typed code starts from
                    // blank, and it points later scan results at this field.
                    whereIsFocus = 1;
                    etLocation.getText().clear();
                }

            }
        });

        etLocation.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done, Go and Next are handled alike: a valid location moves focus to the stock
                // field, and a bad one leaves the user on the location field after the dialog
                // shown by locationIsValid.
                if((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO) || (actionId == EditorInfo.IME_ACTION_NEXT)){

                    if(locationIsValid()) viderEtRemisage();   // Vider le stock   (whereIsFocus=2)
                    else viderEtLocation();  // Vider le locations de stockage

                    return true;
                }
                return false;
            }
        });

        etLocation.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                //If the keyevent is a key-up event on the "enter" or "tab" button; a "tab" key-down is consumed without action
                if ((((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER))) || (keyCode == KeyEvent.KEYCODE_TAB)) {
                    if (event.getAction() != KeyEvent.ACTION_UP) return true;

                    if(locationIsValid()) viderEtRemisage();   // Vider le stock   (whereIsFocus=2)
                    else viderEtLocation();  // Vider le locations de stockage

                    return true;
                }
                return false;
            }
        });

        etRemisage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus){
                    // The stock field can only be used once the location checks out; otherwise
                    // focus is sent back to the location field.
                    if(locationIsValid()){
                        whereIsFocus = 2;
                        etRemisage.getText().clear();
                    }else{
                        viderEtLocation();
                    }
                }
            }
        });

        etRemisage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO) || (actionId == EditorInfo.IME_ACTION_NEXT)){

                    // The keyboard action saves straight away, without the "000000" check that the
                    // Enter key path below makes first.
                    enregisterDeplacement();
                    return true;
                }
                return false;
            }
        });

        etRemisage.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                //If the keyevent is a key-up event on the "enter" or "tab" button; a "tab" key-down is consumed without action
                if ((((event.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER))) || (keyCode == KeyEvent.KEYCODE_TAB)){
                    if (event.getAction() != KeyEvent.ACTION_UP) return true;

                    // A normalised code equal to "000000" only clears the stock field for another
                    // entry; an invalid code normalises to "", goes on to enregisterDeplacement
                    // and is rejected there by remisageIsValide with a dialog.
                    if(clearIdRemisage().equals("000000")) viderEtRemisage();   // Vider le stock   (whereIsFocus=2)
                    else enregisterDeplacement();

                    return true;
                }
                return false;
            }
        });

        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanQR();
            }
        });

        btnLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears both fields so that a new location can be entered; focus ends on the
                // location field.
                viderEditTexts();
            }
        });

        btnSyncRem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncRemisage();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enregisterDeplacement();
            }
        });

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortie();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The scanner returns here; the scanned text is put into the field named by whereIsFocus
        // and then follows the same path as an Enter key-up on that field.
        super.onActivityResult(requestCode, resultCode, data);

        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        String datoLeido = result.getContents();

        Log.d(TAGLOG, "onActivityResult(0) -> whereIsFocus="+whereIsFocus+" -> datoLeido=["+datoLeido+"]");

        // An empty scan result, or a scan started before either field had focus, is ignored.
        if(datoLeido != null && datoLeido.length() > 0 && whereIsFocus > 0){
            switch (whereIsFocus){
                case 1:    // Localisation
                    etLocation.setText(datoLeido);

                    Log.d(TAGLOG, "onActivityResult(1) -> etLocation="+etLocation.getText());

                    if(locationIsValid()) viderEtRemisage();   // Vider le stock   (whereIsFocus=2)
                    else viderEtLocation();  // Vider le locations de stockage

                    Log.d(TAGLOG, "onActivityResult(2) -> etLocation="+etLocation.getText());
                    break;
                case 2:    // Remisage
                    etRemisage.setText(datoLeido);

                    if(clearIdRemisage().equals("000000")) viderEtRemisage();   // Vider le stock   (whereIsFocus=2)
                    else enregisterDeplacement();

                    break;
                default:
                    break;
            }
        }

    }

    private void initControls(){

        Log.d(TAGLOG, "initControls(0) .....");

        if(oTools == null) oTools = ((Outils)getApplication());  // Accés à la class Outils
        if(oConfig == null) oConfig = new Configuration(this);

        idEntrepot = oConfig.getParam("idEntrepot");
        idUsager = oConfig.getParam("idUsager");

        // Starting equal to idEntrepot means selecting the configured warehouse does not trigger a
        // location reload.
        idEntrepotRem = idEntrepot;

        if(tvEntrepot == null) tvEntrepot = (TextView) findViewById(R.id.tv_dep_rem_entrepot);  // Entrepot
        if(tvUser == null) tvUser = (TextView) findViewById(R.id.tv_dep_rem_user);  // Usager
        if(spEntrepot == null) spEntrepot = (Spinner) findViewById(R.id.sp_dep_rem_entrepot);

        String nomEntrepot = oConfig.getParam("nomEntrepot");
        String nomUsager = oConfig.getParam("nomUsager");
        if(nomEntrepot != null && !nomEntrepot.isEmpty())  tvEntrepot.setText(nomEntrepot);
        if(nomUsager != null && !nomUsager.isEmpty())  tvUser.setText(nomUsager);

        if(inputKey==null) inputKey = (InputMethodManager)	contexte.getSystemService(Context.INPUT_METHOD_SERVICE);

        if(etLocation == null) etLocation = (EditText) findViewById(R.id.et_dep_rem_location);
        if(etRemisage == null) etRemisage = (EditText) findViewById(R.id.et_dep_rem_remisage);

        etLocation.setFocusable(true);
        etRemisage.setFocusable(true);

        if(etLocation.length() > 0)	etLocation.getText().clear();
        if(etRemisage.length() > 0)	etRemisage.getText().clear();

        if(btnExit == null) btnExit = (Button) findViewById(R.id.btn_dep_rem_exit);
        if(btnSave == null) btnSave = (Button) findViewById(R.id.btn_dep_rem_save);
        if(btnLocation == null) btnLocation = (Button) findViewById(R.id.btn_dep_rem_location);
        if(btnSyncRem == null) btnSyncRem = (Button) findViewById(R.id.btn_dep_rem_remisage);
        if(btnScan == null) btnScan = (Button) findViewById(R.id.btn_dep_rem_scan);

        // Save stays disabled until a save fails, and btnLocation until a location is accepted by
        // locationIsValid.
        btnSave.setEnabled(false);
        btnLocation.setEnabled(false);

        remplirSpinnerEntrepots();  // Remplir le Spinner a partir de la base des Entrepots

        Log.d(TAGLOG, "initControls(f) .....");
    }

    private void scanQR(){
        // Starts a scan through the ZXing IntentIntegrator; the scanned text comes back through
        // onActivityResult.
        IntentIntegrator integrator = new IntentIntegrator(this);

        integrator.initiateScan();
    }

    private void syncEmplacements(){
        // Shows a progress toast and loads the locations of the warehouse chosen in the spinner
        // (idEntrepotRem).
        oTools.msgToast(this, getString(R.string.msg_updating_locations), true);
        Emplacements emplacements = new Emplacements(this);

        emplacements.loadEmplacements(idEntrepotRem,   new InterfaceBooleenne() {
            @Override
            public void wasMade(boolean madeIt) {

            }
        });
    }

    private void syncRemisage(){
        // Runs only when a connection is available and otherwise does nothing. The load is posted
        // to the main looper, so it runs on the UI thread after the current click handler returns,
        // and it fetches the stock of idEntrepot.
        if(oTools.isConnected()){
            oTools.msgToast(contexte, contexte.getString(R.string.msg_synchronizing), true);
            new Handler(Looper.getMainLooper()).post(new Runnable(){
                @Override
                public void run() {
                    Remisage oRemisage = new Remisage(contexte);
                    oRemisage.loadRemisage(idEntrepot, 1);
                }
            });
        }
    }

    private void remplirSpinnerEntrepots(){
        // Fills the spinner from the warehouse list and finds the first entry that contains
        // idEntrepot as a substring; with an empty list the spinner gets no adapter and stays as
        // laid out.
        List<String> listeOptions;

        Entrepot oEntrepot = new Entrepot(this);
        listeOptions = oEntrepot.getListEntrepotsRemisage();

        if(listeOptions.size() > 0){

            int posIdEntrepot = -1;
            int ind = 0;
            for(String elemento: listeOptions){
                Log.d(TAGLOG, "remplirSpinnerEntrepots(): elemento="+elemento);

                if(elemento.indexOf(idEntrepot)>=0){
                    posIdEntrepot = ind;
                    break;
                }
                ind++;
            }

            Log.d(TAGLOG, "remplirSpinnerEntrepots(): posIdEntrepot="+posIdEntrepot+" -> ind="+ind+" -> listeOptions.size()="+listeOptions.size());

            ArrayAdapter dataAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, listeOptions);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            spEntrepot.setAdapter(dataAdapter);

            spEntrepot.setEnabled(true);
            spEntrepot.setFocusable(true);
            spEntrepot.setFocusableInTouchMode(true);
            spEntrepot.requestFocusFromTouch();

            // The matched index is used only when idEntrepot parses to a number above zero;
            // otherwise the first entry is selected. For example, idEntrepot "0003" found at index
            // 2 selects entry 2.
            spEntrepot.setSelection(( (idEntrepot != null && !idEntrepot.isEmpty() && Integer.parseInt(idEntrepot) > 0) && spEntrepot.getAdapter().getCount() > 0 ) ? posIdEntrepot : 0);

            // When no entry matched, posIdEntrepot is still -1, so the user is asked to choose a
            // warehouse and the spinner takes focus.
            if ((spEntrepot.getAdapter().getCount() > 0) && (posIdEntrepot < 0)) {
                oTools.msgToast(this, getString(R.string.auth_choisirentrepot), true);
                spEntrepot.requestFocus();
            }

            if ( spEntrepot.getAdapter().getCount() > 0 ) oTools.msgToast(this, getString(R.string.auth_choisirentrepot), false);
        }
    }

    private String getIdEntrepot(){
        // Reads the first four characters of the selected item and accepts them only when all are
        // digits, their value is above zero and the item is longer than four characters: "0004xyz"
        // gives "0004", while "0000xyz" or "0004" gives "" and a toast.
        String elElemento = "";
        int idMag = 0;

        Object myElement = spEntrepot.getSelectedItem();
        if(myElement!=null){
            elElemento = spEntrepot.getSelectedItem().toString().trim();
        }

        if(elElemento != null && !elElemento.isEmpty() && elElemento.length()>4 && oTools.seulementChiffres(elElemento.substring(0, 4))) idMag = new Integer(elElemento.substring(0, 4));

        if (idMag > 0){
            return elElemento.substring(0, 4);
        }

        oTools.msgToast(contexte, getString(R.string.livrer_sel_entrepot), true);
        spEntrepot.requestFocus();

        return "";
    }

    private void viderEtLocation(){
        // Also disables btnLocation, which is enabled again only by the next successful
        // locationIsValid.
        whereIsFocus = 1;

        btnLocation.setEnabled(false);

        etLocation.getText().clear();
        etLocation.setFocusable(true);
        etLocation.requestFocus();
    }

    private void viderEtRemisage(){
        // Also disables Save, which is enabled again only after a failed save.
        whereIsFocus = 2;

        btnSave.setEnabled(false);

        etRemisage.getText().clear();
        etRemisage.setFocusable(true);
        etRemisage.requestFocus();
    }

    private void viderEditTexts(){
        // The location field is cleared last so that it ends up with focus; whereIsFocus is
        // already 1 after viderEtLocation.
        viderEtRemisage();
        viderEtLocation();
        whereIsFocus = 1;
    }

    /**
     * Normalises the stock code typed or scanned into etRemisage; a kept code is left in the field
     * as typed, so repeated calls give the same result. Only all-digit codes of 6 or 12 characters are kept; anything else becomes "" and
     * the field is cleared. A 12-digit code also sets idEntrepot from its first 4 digits and keeps
     * digits 5 to 10, so "012345678901" gives idEntrepot "0123" and idRemisage "456789". A 6-digit
     * code resets idEntrepot from the configuration.
     */
    private String clearIdRemisage(){
        String idRemisage = etRemisage.getText().toString().trim();

        Log.d(TAGLOG, "clearIdRemisage(): idRemisage="+idRemisage);

        if(idRemisage == null || idRemisage.isEmpty() || !oTools.seulementChiffres(idRemisage) || (idRemisage.length() != 6 && idRemisage.length() != 12)){
            idRemisage = "";
        }else{
            idEntrepot = oConfig.getParam("idEntrepot");
            if(idRemisage.length() == 12){
                idEntrepot = idRemisage.substring(0, 4);
                idRemisage = idRemisage.substring(4, 10);
            }
        }

        // The field is emptied only when the code was rejected; an accepted code stays as typed,
        // which keeps repeated calls consistent.
        if(idRemisage.isEmpty()) etRemisage.setText(idRemisage);

        return idRemisage;
    }

    /**
     * Besides returning the result, this also acts on the screen: a failure shows a dialog and
     * clears the location field, and a success enables btnLocation. The code is uppercased before
     * it is looked up in idEntrepot, which an accepted 12-digit stock code may have changed.
     */
    private boolean locationIsValid(){
        boolean isValide;

        String idEmplacement = etLocation.getText().toString().toUpperCase().trim();

        // Thanks to short-circuit evaluation, an empty code is rejected without any location
        // lookup.
        isValide = (idEmplacement != null && !idEmplacement.isEmpty() && new Emplacements(contexte).existeEmplacemente(idEntrepot, idEmplacement));

        Log.d(TAGLOG, "locationIsValid(): isValide="+isValide+" -> idEmplacement=["+idEmplacement+"]");

        if(!isValide){
            oTools.dialogue(contexte, getString(R.string.inv_emplacement), getString(R.string.msg_invalide_location), 4);
            viderEtLocation();
        }else {
            btnLocation.setEnabled(true);
        }

        return isValide;
    }

    private boolean remisageIsValide(){
        // Validates the normalised stock code against idEntrepot, which a 12-digit code has just
        // set to its prefix. On failure idEntrepot is reloaded from the configuration, undoing
        // that prefix, and the stock field is cleared after a dialog.
        boolean isValide;

        String idRemisage = clearIdRemisage();

        isValide = (idRemisage != null && !idRemisage.isEmpty() && oTools.seulementChiffres(idRemisage) && new Remisage(contexte).itemIsValid(idEntrepot, idRemisage));

        Log.d(TAGLOG, "remisageIsValide() -> isValide="+isValide+" -> idEntrepot="+idEntrepot+" -> idRemisage="+idRemisage);

        if(!isValide){
            oTools.dialogue(contexte, getString(R.string.rem_id_remisage), getString(R.string.msg_invalide_storage), 4);
            idEntrepot = oConfig.getParam("idEntrepot");
            viderEtRemisage();
        }

        return isValide;
    }

    private boolean enregisterDeplacement(){
        // Returns false when either check fails; the dialogs for those cases come from the two
        // validators.
        boolean isOk = false;

        if(locationIsValid()){
            if(remisageIsValide()){
                String idEmplacement = etLocation.getText().toString().toUpperCase().trim();
                // Called again to get the normalised code, since remisageIsValide does not return
                // it; for a 12-digit code idEntrepot still holds its prefix at this point, so the
                // record uses that warehouse.
                String idRemisage = clearIdRemisage();

                ContentValues paRegistro = new ContentValues();

                paRegistro.put("idEntrepot", idEntrepot);
                paRegistro.put("idUsager", idUsager	);
                paRegistro.put("idRemisage", idRemisage);
                paRegistro.put("idEmplacement", idEmplacement	);
                // dateDeplacement comes from oTools.getMaintenant().
                paRegistro.put("dateDeplacement", oTools.getMaintenant());

                Remisage	oRemisage = new Remisage(contexte);
                isOk	= oRemisage.saveDeplacement(paRegistro);
                // idEntrepot is reloaded from the configuration whether or not the save worked, so
                // a prefix from a 12-digit code applies to one record only.
                idEntrepot = oConfig.getParam("idEntrepot");
                if(isOk){
                    oTools.msgToast(contexte, getString(R.string.msg_update_completed), false);
                    // On success the location is kept and only the stock field is cleared, so
                    // several items can be moved into the same location one after another.
                    viderEtRemisage();   // Vider le stock   (whereIsFocus=2)
                }else{
                    oTools.dialogue(contexte, getString(R.string.btn_save), getString(R.string.msg_echec), 1);
                    // After a failed save, Save is enabled so that the same pair can be sent
                    // again.
                    btnSave.setEnabled(true);
                }

            }

        }

        return isOk;
    }

    private void sortie(){
        // Closes the screen without saving anything; fields in progress are lost.
        finish();
    }
}
