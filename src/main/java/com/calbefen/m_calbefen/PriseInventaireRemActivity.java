/*
 * Runs a stock count of storage items by location in a chosen warehouse. The user picks a
 * warehouse in the spinner, enters a location checked through Emplacements, then enters storage
 * numbers. A number found in Remisage's to-inventory list is saved at once through Inventaire; any
 * other six-digit number opens a panel that asks for a work order and a client number before
 * saving. Tapping a row of the location's contents table opens a delete panel. idEntrepotInvt is
 * shared state: the spinner sets it, a 12-character scan can overwrite it, and it picks the
 * warehouse for every Inventaire call.
 */
package com.calbefen.m_calbefen;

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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.List;

public class PriseInventaireRemActivity extends AppCompatActivity {
    private final String TAGLOG = "PriseInvRemAct";
    private Outils oTools;
    private Configuration oConfig;
    private Remisage oRemisage;
    /**
     * idEntrepot is the user's configured warehouse from Configuration; idEntrepotInvt is the
     * warehouse being counted, which starts equal to it and follows the spinner and scans. strTmp
     * only carries names between Configuration and the header labels.
     */
    private String idCompagnie, idUsager, idEntrepot, idEntrepotInvt, strTmp;
    private Context contexte = this;
    /**
     * llPpal holds the scanning fields and contents table, and llEdit the edit panel. llNew lives
     * inside the edit panel and holds the work-order and client fields that only new items need.
     */
    private LinearLayout llPpal, llEdit, llNew;

    private TextView tvEntrepot, tvUser, tvLocation;
    /**
     * The three del* fields hold the warehouse, location and storage number of the item shown in
     * the edit panel; the delete button reads the last two.
     */
    private EditText etIdLocation, etIdRemisage, etWorkOrder, etIdClient, delEntrepot, delLocation, delRemisage;
    private Button btnExit, btnLocation, btnAbort, btnDel, btnSave;
    private Spinner spEntrepot;
    private ScrollView scItems;
    private TableLayout tabDetail;
    private TableRow tabRow;
    /**
     * Set to 0 wherever the table is cleared, and nothing in this class raises it, so
     * etIdRemisage's focus handler reloads the location's contents each time that field gains
     * focus.
     */
    private int rows = 0;
    private InputMethodManager inputKey;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.activity_prise_inventaire_rem);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must run before the listeners below, because they are attached to the views that
        // initControls looks up; attaching them again on each resume replaces the earlier ones.
        initControls();
        spEntrepot.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View arg1, int position, long id) {
                // getIdEntrepotFromSpinner yields "" for an entry that does not start with a
                // positive four-digit code, which sends control to the toast branch and keeps
                // focus on the spinner.
                idEntrepotInvt = getIdEntrepotFromSpinner();
                if (idEntrepotInvt != null && !idEntrepotInvt.isEmpty()) {
                    viderEditTexts();
                    etIdLocation.requestFocus();
                } else {
                    spEntrepot.requestFocus();
                    oTools.msgToast(contexte, (getString(R.string.msg_necessaire) + " " + getString(R.string.auth_sel_Store)), true);
                }
            }
            public void onNothingSelected(AdapterView<?> arg0) {
                oTools.msgToast(contexte, (getString(R.string.msg_necessaire) + " " + getString(R.string.auth_sel_Store)), false);
            }
        });
        // Gaining focus clears the table and both entry fields so each location starts fresh;
        // losing focus upper-cases what was typed.
        etIdLocation.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    viderEditTexts();
                } else {
                    etIdLocation.setText(etIdLocation.getText().toString().toUpperCase());
                }
            }
        });
        etIdLocation.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int idAction, KeyEvent event) {
                switch (idAction) {
                    // IME_ACTION_DONE, IME_ACTION_GO and IME_ACTION_NEXT all act like Enter. Returning
                    // the result lets a rejected location keep the action from moving focus on.
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_NEXT:
                        return allerEditRemisage();
                }
                return false;
            }
        });
        etIdLocation.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int iKeyCode, KeyEvent keyEvent) {
                // Enter counts only on key-up and Tab only on key-down, so one press is handled
                // once.
                if (((keyEvent.getAction() == KeyEvent.ACTION_UP) && (iKeyCode == KeyEvent.KEYCODE_ENTER)) || ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (iKeyCode == KeyEvent.KEYCODE_TAB))) {
                    return allerEditRemisage();
                }
                return false;
            }
        });
        // Entering the storage field clears it, ready for the next scan, and reloads the current
        // location's contents into the table.
        etIdRemisage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etIdRemisage.setText("");
                    if (rows == 0) afficherContenuEmplacement();
                }
            }
        });
        etIdRemisage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView tView, int idAction, KeyEvent keyEvent) {
                switch (idAction) {
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_NEXT:
                        Log.d(TAGLOG, "[PriseInventaireActivity] entro a setOnEditorActionListener(1): -> " + etIdRemisage.getText().toString());
                        // A number found in the to-inventory list is saved immediately; otherwise
                        // remisageIsNew tries to open the new-item panel. Returning true consumes
                        // the action, so focus stays in the field for the next scan.
                        if (remisageIsValide()) {
                            enregisterItemInventaire();
                        } else {
                            remisageIsNew();
                        }
                        return true;
                }
                return false;
            }
        });
        // Mirrors the editor-action handler above for hardware Enter and Tab keys, with the same
        // key-up and key-down split used on the location field.
        etIdRemisage.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int iKeyCode, KeyEvent keyEvent) {
                if (((keyEvent.getAction() == KeyEvent.ACTION_UP) && (iKeyCode == KeyEvent.KEYCODE_ENTER)) || ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (iKeyCode == KeyEvent.KEYCODE_TAB))) {
                    Log.d(TAGLOG, "[PriseInventaireActivity] entro a setOnKeyListener(2): -> " + etIdRemisage.getText().toString());
                    if (remisageIsValide()) {
                        enregisterItemInventaire();
                    } else {
                        remisageIsNew();
                    }
                    return true;
                }
                return false;
            }
        });
        etWorkOrder.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Clearing both the work order and the client and disabling save means save can
                // only be enabled again after a fresh work order and client are entered in that
                // order.
                if (hasFocus) {
                    etWorkOrder.setText("");
                    etIdClient.setText("");
                    btnSave.setEnabled(false);
                }
            }
        });
        etWorkOrder.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int idAction, KeyEvent event) {
                switch (idAction) {
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_NEXT:
                        // Focus moves to the client field only when the work order is all digits;
                        // otherwise the action is still consumed and focus stays on the work
                        // order.
                        if (oTools.seulementChiffres(etWorkOrder.getText().toString())) {
                            etIdClient.requestFocus();
                        }
                        return true;
                }
                return false;
            }
        });
        etWorkOrder.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int iKeyCode, KeyEvent keyEvent) {
                if (((keyEvent.getAction() == KeyEvent.ACTION_UP) && (iKeyCode == KeyEvent.KEYCODE_ENTER)) || ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (iKeyCode == KeyEvent.KEYCODE_TAB))) {
                    if (oTools.seulementChiffres(etWorkOrder.getText().toString())) {
                        etIdClient.requestFocus();
                    }
                    return true;
                }
                return false;
            }
        });
        etIdClient.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    etIdClient.setText("");
                    btnSave.setEnabled(false);
                    // Forces the entry order: if the work order is not all digits, focus is sent
                    // back to it, and its own focus handler then clears both fields.
                    if (!oTools.seulementChiffres(etWorkOrder.getText().toString())) {
                        etWorkOrder.requestFocus();
                    }
                }
            }
        });
        etIdClient.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int idAction, KeyEvent event) {
                switch (idAction) {
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_NEXT:
                        // The IME action only enables the save button, leaving the save to
                        // btnSave, while the hardware-key handler below saves directly once the
                        // client number is all digits.
                        if (oTools.seulementChiffres(etIdClient.getText().toString())) {
                            btnSave.setEnabled(true);
                        }
                        return true;
                }
                return false;
            }
        });
        etIdClient.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int iKeyCode, KeyEvent keyEvent) {
                if (((keyEvent.getAction() == KeyEvent.ACTION_UP) && (iKeyCode == KeyEvent.KEYCODE_ENTER)) || ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && (iKeyCode == KeyEvent.KEYCODE_TAB))) {
                    if (oTools.seulementChiffres(etIdClient.getText().toString())) {
                        ajouterItem2Inventaire();
                    }
                    return true;
                }
                return false;
            }
        });
        // Starts a new location. The button is disabled by each initControls call and enabled only
        // after allerEditRemisage accepts a location.
        btnLocation.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                viderEditTexts();
            }
        });
        btnDel.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The location and storage number come from the del fields that editRemisage
                // filled, but the warehouse comes from the current idEntrepotInvt, not from
                // delEntrepot. On failure the edit panel stays open and no message is shown.
                String idEmplacement = delLocation.getText().toString().trim();
                String idRemisage = delRemisage.getText().toString().trim();
                Inventaire oInventaire = new Inventaire(contexte, 1, idCompagnie, idEntrepotInvt);
                if (oInventaire.enleverItemInventarie(idEmplacement, idRemisage)) {
                    llEdit.setVisibility(View.GONE);
                    llPpal.setVisibility(View.VISIBLE);
                    afficherContenuEmplacement();
                    etIdRemisage.requestFocus();
                }
            }
        });
        btnSave.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                ajouterItem2Inventaire();
            }
        });
        btnAbort.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves the edit panel without saving or deleting and clears the storage field,
                // so the next scan starts empty.
                llEdit.setVisibility(View.GONE);
                llPpal.setVisibility(View.VISIBLE);
                etIdRemisage.setText("");
                etIdRemisage.requestFocus();
            }
        });
        btnExit.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortie();
            }
        });
    }

    /**
     * Looks up helpers and views only once, when a field is still null, then resets the per-resume
     * state: ids from Configuration, the visible panel, the table, the button states and the
     * spinner contents.
     */
    private void initControls() {
        // Outils is obtained by casting the Application object, so it is shared by the whole app
        // rather than created here.
        if (oTools == null) oTools = (Outils) getApplication();
        if (oConfig == null) oConfig = new Configuration(this);
        if (oRemisage == null) oRemisage = new Remisage(contexte);
        idCompagnie = oConfig.getParam("idCompagnie");
        idEntrepot = oConfig.getParam("idEntrepot");
        idUsager = oConfig.getParam("idUsager");
        // idEntrepotInvt must be set before remplirSpinnerEntrepots, which searches the list for
        // it to choose the initial selection.
        idEntrepotInvt = idEntrepot;
        if (tvEntrepot == null) tvEntrepot = (TextView) findViewById( R.id.tv_irem_entrepot);
        if (tvUser == null) tvUser = (TextView) findViewById( R.id.tv_irem_user);
        strTmp = oConfig.getParam("nomEntrepot");
        if (strTmp != null && !strTmp.isEmpty()) tvEntrepot.setText(strTmp);
        strTmp = oConfig.getParam("nomUsager");
        if (strTmp != null && !strTmp.isEmpty()) tvUser.setText(strTmp);
        if (inputKey == null) inputKey = (InputMethodManager) contexte.getSystemService( INPUT_METHOD_SERVICE);
        if (llPpal == null) llPpal = (LinearLayout) this.findViewById( R.id.ll_window_ppal);
        if (llEdit == null) llEdit = (LinearLayout) this.findViewById( R.id.ll_window_edit);
        if (llNew == null) llNew = (LinearLayout) this.findViewById( R.id.ll_irem_new);
        llPpal.setVisibility(View.VISIBLE);
        llEdit.setVisibility(View.GONE);
        llNew.setVisibility(View.GONE);
        if (spEntrepot == null) spEntrepot = (Spinner) findViewById( R.id.irem_sp_entrepot);
        if (etIdLocation == null) etIdLocation = (EditText) findViewById( R.id.et_irem_location);
        if (etIdRemisage == null) etIdRemisage = (EditText) findViewById( R.id.et_irem_remisage);
        if (etWorkOrder == null) etWorkOrder = (EditText) findViewById( R.id.irem_workorder);
        if (etIdClient == null) etIdClient = (EditText) findViewById( R.id.irem_idclient);
        if (delEntrepot == null) delEntrepot = (EditText) findViewById( R.id.irem_del_entrepot);
        if (delLocation == null) delLocation = (EditText) findViewById( R.id.irem_del_location);
        if (delRemisage == null) delRemisage = (EditText) findViewById( R.id.irem_del_remisage);
        etIdRemisage.setFocusable(true);
        etIdLocation.setFocusable(true);
        if (scItems == null) scItems = (ScrollView) findViewById( R.id.sc_irem_detail);
        if (tabDetail == null) {
            tabDetail = (TableLayout) findViewById( R.id.tab_irem_detail);
        }
        // Clears any table left from an earlier visit, together with its row counter.
        tabDetail.removeAllViews();
        rows = 0;
        if (btnExit == null) btnExit = (Button) findViewById( R.id.btn_irem_exit);
        if (btnLocation == null) btnLocation = (Button) findViewById( R.id.btn_irem_location);
        if (btnAbort == null) btnAbort = (Button) findViewById( R.id.btn_irem_abort);
        if (btnDel == null) btnDel = (Button) findViewById( R.id.btn_irem_del);
        if (btnSave == null) btnSave = (Button) findViewById( R.id.btn_irem_save);
        btnLocation.setEnabled(false);
        // Save stays hidden until newRemisage shows it for an unknown storage number.
        btnSave.setVisibility(View.GONE);
        remplirSpinnerEntrepots();
    }

    /**
     * Loads the remisage warehouses into the spinner and preselects the first entry whose text
     * contains idEntrepotInvt; for example, "0012" selects an entry reading "0012 Main". With an
     * empty list nothing is set up, and the spinner is left with no adapter.
     */
    private void remplirSpinnerEntrepots () {
        Entrepot ObjEntr = new Entrepot(this);
        List<String> ArrayListEntr = ObjEntr.getListEntrepotsRemisage();
        if (ArrayListEntr.size() > 0) {
            int iCount = 0;
            int iPositionEntrepot = 0;
            for (String strValor : ArrayListEntr) {
                if (strValor.indexOf(idEntrepotInvt) >= 0) {
                    iPositionEntrepot = iCount;
                    break;
                }
                iCount ++;
            }
            ArrayAdapter<String> ArrayEntrepots = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ArrayListEntr);
            ArrayEntrepots.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spEntrepot.setAdapter(ArrayEntrepots);
            spEntrepot.setEnabled(true);
            spEntrepot.setFocusable(true);
            spEntrepot.setFocusableInTouchMode(true);
            spEntrepot.requestFocusFromTouch();
            int iSelection = 0;
            if ((idEntrepot != null) && (!idEntrepot.isEmpty())) {
                // The preselection applies only when the configured warehouse is set and parses to
                // a positive integer; parseInt requires idEntrepot to be numeric text. In every
                // other case the first entry is selected.
                if ((Integer.parseInt(idEntrepot) > 0) && (spEntrepot.getAdapter().getCount() > 0)) iSelection = iPositionEntrepot;
            }
            spEntrepot.setSelection(iSelection);
        }
    }

    /**
     * Takes the warehouse code from the first four characters of the selected entry. "0012 Main"
     * gives "0012", while "0000 Main" gives "", and so does "12 Main", whose first four characters
     * "12 M" are not all digits. An entry of four characters or fewer also gives "".
     */
    private String getIdEntrepotFromSpinner() {
        String strAux = "";
        String strEntrepot = (spEntrepot.getSelectedItem() != null) ? spEntrepot.getSelectedItem().toString().trim() : "";
        if ((strEntrepot != null) && (!strEntrepot.isEmpty()) && (strEntrepot.length() > 4)) {
            if (oTools.seulementChiffres(strEntrepot.substring(0, 4))) {
                strAux = (new Integer(strEntrepot.substring(0, 4))).intValue() > 0 ? strEntrepot.substring(0, 4) : "";
            }
        }
        return strAux;
    }

    /**
     * Empties the table and both entry fields and returns focus to the location field; the
     * spinner, the location button and several handlers use this to start over.
     */
    private void viderEditTexts() {
        tabDetail.removeAllViews();
        rows = 0;
        etIdLocation.setText("");
        etIdRemisage.setText("");
        etIdLocation.requestFocus();
    }

    /**
     * Normalises the storage number and writes the result back into the field. Only input that
     * passes seulementChiffres and has 6 or 12 characters survives; anything else becomes "". A
     * 12-character scan carries its own warehouse: "001212345699" sets idEntrepotInvt to "0012"
     * and keeps "123456", dropping the last two characters. A 6-character entry keeps the
     * warehouse that remisageIsValide took from the spinner, so a later call on the overwritten
     * field keeps the warehouse of a 12-character scan.
     */
    private String clearIdRemisage() {
        String strNumero = etIdRemisage.getText().toString().trim();
        if ((strNumero != null) && (!strNumero.isEmpty()) && (oTools.seulementChiffres(strNumero))) {
            if ((strNumero.length() != 6) && (strNumero.length() != 12)) {
                strNumero = "";
            } else {
                if (strNumero.length() == 12) {
                    idEntrepotInvt = strNumero.substring(0, 4);
                    strNumero = strNumero.substring(4, 10);
                }
            }
        } else {
            strNumero = "";
        }
        // Callers that read the field after this call see the normalised number, and callers that
        // only use the return value get the same string.
        etIdRemisage.setText(strNumero);
        return strNumero;
    }

    /**
     * Checks the location against the configured warehouse idEntrepot. The error dialog is shown
     * here, so callers only react to the result; null or empty input counts as invalid.
     */
    private boolean emplacementIsValide(String strEmplacement) {
        boolean isValid = false;
        if ((strEmplacement != null) && (!strEmplacement.isEmpty())) {
            Emplacements oEmplacements = new Emplacements(this);
            isValid = oEmplacements.existeEmplacemente(idEntrepot, strEmplacement);
        }
        if (!isValid) {
            oTools.dialogue(contexte, getString(R.string.inv_emplacement), getString(R.string.msg_invalide_location), 4);
        }
        return isValid;
    }

    private boolean remisageIsValide() {
        boolean isValid = false;
        // Resetting from the spinner first means a warehouse taken from an earlier 12-character
        // scan does not carry over; clearIdRemisage may then replace it again.
        idEntrepotInvt = getIdEntrepotFromSpinner();
        String strRemisage = clearIdRemisage();
        // "000000" acts as a reset: it clears the location and the number and returns false. The
        // caller then runs remisageIsNew on the emptied field, which gets "" and opens nothing.
        if ((strRemisage != null) && (strRemisage.equals("000000"))) {
            viderEditTexts();
        } else {
            if ((strRemisage != null) && (!strRemisage.isEmpty()) && (oTools.seulementChiffres(strRemisage))) {
                // For the scan "001212345699" with spinner warehouse "0005", the lookup is done in
                // warehouse "0012" with number "123456".
                isValid = oRemisage.remisageExisteInListe2Inventorier(idEntrepotInvt, strRemisage);
            }
            Log.d(TAGLOG, "remisageIsValide(): idRemisage=" + strRemisage + " -> isValide=" + isValid + " -> seulementChiffres=" +
                    oTools.seulementChiffres(strRemisage) + " -> remisageExisteInListe2Inventorier=" +
                    oRemisage.remisageExisteInListe2Inventorier(idEntrepotInvt, strRemisage));
            if (!isValid) {
                oTools.dialogue(contexte, getString(R.string.rem_id_remisage), getString(R.string.msg_invalide_storage), 4);
            }
        }
        return isValid;
    }

    /**
     * Runs after remisageIsValide has already normalised the field, so clearIdRemisage here gets
     * either six digits or "", and only six digits reach newRemisage.
     */
    private boolean remisageIsNew() {
        boolean isValid = false;
        String strRemisage = clearIdRemisage();
        if ((strRemisage != null) && (!strRemisage.isEmpty())) {
            if ((strRemisage.length() == 6) || (strRemisage.length() == 12)) {
                if (strRemisage.length() == 12) {
                    idEntrepotInvt = strRemisage.substring(0, 4);
                    strRemisage = strRemisage.substring(4, 10);
                }
                etIdRemisage.setText(strRemisage);
                isValid = oTools.seulementChiffres(strRemisage);
            }
        }
        Log.d(TAGLOG, "remisageIsNew(): idRemisage=" + strRemisage + " -> isNew=" + isValid);
        if (isValid) newRemisage();
        return isValid;
    }

    /**
     * Returns whether the location was accepted, which lets the IME handler hold or release the
     * action. On failure the location field is cleared and keeps focus for another try.
     */
    private boolean allerEditRemisage() {
        boolean isValid = false;
        String strEmplacement = etIdLocation.getText().toString().toUpperCase();
        if (emplacementIsValide(strEmplacement)) {
            isValid = true;
            // The upper-cased text must be in the field before afficherContenuEmplacement runs,
            // because that method reads the location from the field.
            etIdLocation.setText(strEmplacement);
            btnLocation.setEnabled(true);
            afficherContenuEmplacement();
            etIdRemisage.setFocusableInTouchMode(true);
            etIdRemisage.requestFocus();
            etIdRemisage.setText("");
        } else {
            etIdLocation.setText("");
            etIdLocation.requestFocus();
        }
        return isValid;
    }

    /**
     * Opened by tapping a table row. It shows the edit panel with only the delete button and fills
     * the del fields with the row's values and the current warehouse.
     */
    private void editRemisage(String strIdEmplacement, String strIdRemisage) {
        llPpal.setVisibility(View.GONE);
        llEdit.setVisibility(View.VISIBLE);
        llNew.setVisibility(View.GONE);
        btnDel.setVisibility(View.VISIBLE);
        btnSave.setVisibility(View.GONE);
        delEntrepot.setText(idEntrepotInvt);
        delLocation.setText(strIdEmplacement);
        delRemisage.setText(strIdRemisage);
    }

    /**
     * Shows the edit panel together with the new-item fields. Save is shown but disabled until a
     * digits-only client number is entered, and focusing the work order clears both new-item
     * fields through its focus handler.
     */
    private void newRemisage() {
        Log.d(TAGLOG, "newRemisage()......");
        llPpal.setVisibility(View.GONE);
        llEdit.setVisibility(View.VISIBLE);
        llNew.setVisibility(View.VISIBLE);
        btnDel.setVisibility(View.GONE);
        btnSave.setVisibility(View.VISIBLE);
        btnSave.setEnabled(false);
        delEntrepot.setText(idEntrepotInvt);
        delLocation.setText(etIdLocation.getText().toString());
        // Re-running clearIdRemisage on the already normalised six digits returns them unchanged
        // and leaves the field as it was.
        delRemisage.setText(clearIdRemisage());
        etWorkOrder.requestFocus();
    }

    /**
     * Saves a known storage number at the entered location with no work order or client. If the
     * location or the number is empty nothing happens; on success the table is redrawn and focus
     * returns to the storage field for the next scan.
     */
    private void enregisterItemInventaire() {
        String idEmplacement = etIdLocation.getText().toString().trim();
        String idRemisage = clearIdRemisage();
        if (idEmplacement != null && !idEmplacement.isEmpty() && idRemisage != null && !idRemisage.isEmpty()) {
            Inventaire oInventaire = new Inventaire(contexte, 1, idCompagnie, idEntrepotInvt);
            if (oInventaire.sauverItemInventarie(idEmplacement, idRemisage, null, null)) {
                afficherContenuEmplacement();
                etIdRemisage.setText("");
                etIdRemisage.requestFocus();
            } else {
                oTools.dialogue(contexte, getString(R.string.btn_save), getString(R.string.msg_echec), 4);
            }
        }
    }

    /**
     * Saves a new storage number with its work order and client. It reads the number from
     * etIdRemisage, which still holds the six digits that newRemisage left there, and uses the
     * warehouse last set in idEntrepotInvt.
     */
    private void ajouterItem2Inventaire() {
        String idEmplacement = etIdLocation.getText().toString().trim();
        String idRemisage = clearIdRemisage();
        String workOrder = etWorkOrder.getText().toString().trim();
        String idClient = etIdClient.getText().toString().trim();
        Log.d(TAGLOG, "ajouterItem2Inventaire(): idEntrepotInvt=" + idEntrepotInvt + " -> idEmplacement=" + idEmplacement +
                " -> idRemisage=" + idRemisage + " -> workOrder=" + workOrder + " -> idClient=" + idClient);
        if (idEmplacement != null && !idEmplacement.isEmpty() && idRemisage != null && !idRemisage.isEmpty()) {
            Inventaire oInventaire = new Inventaire(contexte, 1, idCompagnie, idEntrepotInvt);
            if (oInventaire.sauverItemInventarie(idEmplacement, idRemisage, workOrder, idClient)) {
                btnSave.setEnabled(false);
                afficherContenuEmplacement();
                etIdRemisage.setText("");
                etWorkOrder.setText("");
                etIdClient.setText("");
                // After a successful save the edit panel closes and the main panel returns with
                // the refreshed table, ready for the next scan.
                llEdit.setVisibility(View.GONE);
                llPpal.setVisibility(View.VISIBLE);
                etIdRemisage.requestFocus();
            } else {
                oTools.dialogue(contexte, getString(R.string.btn_save), getString(R.string.msg_echec), 4);
            }
        }
    }

    /**
     * Rebuilds the table from the stored items at the location currently in etIdLocation. With an
     * empty location the table is left unchanged; with no stored items it ends up empty.
     */
    private void afficherContenuEmplacement() {
        String idEmplacement = (etIdLocation.getText() != null) ? etIdLocation.getText().toString().trim() : "";
        Log.d(TAGLOG, "afficherContenuEmplacement(): idEmplacement=" + idEmplacement);
        if (idEmplacement != null && !idEmplacement.isEmpty()) {
            tabDetail.removeAllViews();
            Cursor oCursor = new Inventaire(contexte, 1, idCompagnie, idEntrepotInvt).getContenuEmplacement(idEmplacement);
            String idRemisage;
            if (oCursor != null) {
                if (oCursor.moveToFirst()) {
                    // Each cursor row becomes one table row with id i + 100 and its storage number
                    // taken from column 1. Three items give ids 101, 102 and 103; rows 1 and 3 get
                    // the tint and row 2 is white.
                    for (int i = 1; ; i++) {
                        idRemisage = oCursor.getString(1);
                        tabRow = new TableRow(this);
                        tabRow.setId(i + 100);
                        tabRow.setBackgroundColor(i % 2 == 0 ? Color.WHITE : Color.argb(128, 231, 199, 50));
                        tabRow.setGravity(Gravity.CENTER);
                        tabRow.setClickable(true);
                        // Each row keeps its own location and storage number, so a tap opens the
                        // edit panel for that item.
                        tabRow.setOnClickListener(new ClickFila(idEmplacement, idRemisage));
                        tvLocation = new TextView(this);
                        tvLocation.setText(idRemisage);
                        tvLocation.setWidth(100);
                        tvLocation.setPadding(5, 2, 5, 2);
                        tvLocation.setGravity(Gravity.CENTER);
                        tabRow.addView(tvLocation);
                        tabDetail.addView(tabRow);
                        if (!oCursor.moveToNext()) break;
                    }
                }
                // The cursor is closed here once it has been read, whether or not it held any
                // rows.
                if (!oCursor.isClosed()) oCursor.close();
            }
        }
    }

    private void sortie() {
        finish();
    }

    /**
     * Holds the values of one table row for its click; being an inner class, it can call the
     * activity's editRemisage directly.
     */
    private class ClickFila implements View.OnClickListener {
        String idEmplacement, idRemisage;
        @Override
        public void onClick(View v) {
            editRemisage(idEmplacement, idRemisage);
        }
        public ClickFila( String strEmplacement, String strRemisage) {
            idEmplacement = strEmplacement;
            idRemisage = strRemisage;
        }
    }
}
