/*
 * Runs a two-stage stock move screen: the user picks up an item (source location, product barcode,
 * quantity), then deposits it (target location, quantity). Each field can be filled by the soft
 * keyboard's Done/Go/Next, a hardware or scanner Enter or Tab, or a camera scan. The field that
 * last gained focus is recorded in whereIsFocus, and that value decides where a scan result lands
 * and which location field is checked. Locations are checked against Emplacements for the current
 * warehouse and barcodes through Produits. A failed check clears the field and puts focus back on
 * it. onCreate must find the views in initControls before onResume attaches listeners to them.
 */
package com.calbefen.m_calbefen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class MoveProductActivity extends AppCompatActivity {

    /**
     * Holds the activity so that anonymous listeners and callbacks can pass a Context, since
     * `this` inside them refers to the listener.
     */
    private final Context CONTEXTE = this;
    private final String TAGLOG = "MoveProductAct";
    /**
     * Code of the last field to gain focus: 1 pickup location, 2 item barcode, 3 pickup quantity,
     * 4 deposit location, 5 deposit quantity. It starts at 0, so a scan before any field has focus
     * matches no case in onActivityResult and is dropped.
     */
    private int whereIsFocus;
    /**
     * Warehouse id read from Configuration in initControls, used by locationIsValid for every
     * location lookup.
     */
    private String idEntrepot;
    private String idPicker;
    /**
     * Derived from Picking for the user id in idPicker during initControls.
     */
    private int typePicker;

    private Configuration oConfig;
    private Picking oPicking;
    private Produits oProduit;
    private Remisage oRemisage;
    private Outils oTools;

    // les controle
    private TextView tvEntrepot;
    private TextView tvUser;
    private TextView tvDescItemRam;
    private TextView tvIdItemDep;
    private TextView tvDescItemDep;
    private LinearLayout llRamasser;
    private LinearLayout llDeposer;
    private ScrollView scItems2Mov;
    private TableLayout tabItems2Mov;
    private EditText etLocRam;
    private EditText etLocDep;
    private EditText etIdItem;
    private EditText etQteRam;
    private EditText etQteDep;
    private Button btnConfQteRam;
    private Button btnConfQteDep;
    private Button btnGo2Dep;
    private Button btnGo2Ram;
    private Button btnCancel;
    private Button btnSubmit;
    private Button btnScan;
    private Button btnFin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_move_product);
        initControls();
    }

    @Override
    protected void onResume() {
        // Listeners are attached on every resume. Each setter replaces the listener set before it,
        // so repeated resumes do not stack handlers.
        super.onResume();
        Log.d(TAGLOG, "onResume(0) .....");
        // Entering the pickup location clears both the location and the item, so the whole pickup
        // entry restarts from the location.
        etLocRam.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(final View v, boolean hasFocus) {
                if (hasFocus) { // On ne va pas déclencher quand on perds le focus
                    whereIsFocus = 1; // Le controle qui détient le focus Id=1
                    etLocRam.setText(""); // On efface le contrôle
                    etIdItem.setText("");
                }
            }
        });
        // Handles the soft keyboard's action key. A valid location moves on to the item field, and
        // an invalid one is cleared and keeps focus. Returning true stops the IME from moving
        // focus on its own.
        etLocRam.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                    (actionId == EditorInfo.IME_ACTION_GO) ||
                    (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    if (locationIsValid()) {
                        etIdItem.requestFocus();
                    } else {
                        etLocRam.setText("");
                        etLocRam.requestFocus();
                    }
                    return true; // On consomme
                }
                return false; // On veut pas de ceci
            }
        });
        // Only Enter and Tab return true, so ordinary character keys still reach the field and are
        // typed.
        etLocRam.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyevent) {
                boolean isDone = false;
                // A hardware or scanner Enter is handled on key release only, so one press
                // validates once. Tab is handled on key press only.
                if (((keyevent.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) ||
                        ((keyevent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_TAB))) {
                    if (locationIsValid()) {
                        etIdItem.requestFocus();
                    } else {
                        etLocRam.setText("");
                        etLocRam.requestFocus();
                    }
                    isDone = true;
                }
                return isDone;
            }
        });
        // Clearing on focus makes a new scan or entry replace the old barcode rather than append
        // to it.
        etIdItem.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(final View v, boolean hasFocus) {
                if (hasFocus) { // On ne va pas déclencher quand on perds le focus
                    whereIsFocus = 2; // Le controle qui détient le focus Id=2
                    etIdItem.setText(""); // On efface le contrôle
                }
            }
        });
        etIdItem.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                        (actionId == EditorInfo.IME_ACTION_GO) ||
                        (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    // barcodeProduitIsValide already sets focus on etQteRam or etIdItem and clears
                    // the field on failure. The calls here repeat that outcome.
                    if (barcodeProduitIsValide()) {
                        etQteRam.requestFocus();
                    } else {
                        etIdItem.setText("");
                        etIdItem.requestFocus();
                    }
                    return true; // On consomme
                }
                return false; // On veut pas de ceci
            }
        });
        etIdItem.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyevent) {
                boolean isDone = false;
                if (((keyevent.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) ||
                        ((keyevent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_TAB))) {
                    if (barcodeProduitIsValide()) {
                        etQteRam.requestFocus();
                    } else {
                        etIdItem.setText("");
                        etIdItem.requestFocus();
                    }
                    isDone = true;
                }
                return isDone;
            }
        });
        // The pickup quantity is not validated on any key. Only its focus code is recorded, so
        // that a scan lands here.
        etQteRam.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(final View v, boolean hasFocus) {
                if (hasFocus) { // On ne va pas déclencher quand on perds le focus
                    whereIsFocus = 3; // Le controle qui détient le focus Id=3
                }
            }
        });
        // Unlike the pickup location, gaining focus here does not clear the existing text.
        etLocDep.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(final View v, boolean hasFocus) {
                if (hasFocus) { // On ne va pas déclencher quand on perds le focus
                    whereIsFocus = 4; // Le controle qui détient le focus Id=4
                }
            }
        });
        // This listener runs while etLocDep has focus, so whereIsFocus is 4 and locationIsValid
        // reads etLocDep rather than etLocRam.
        etLocDep.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                        (actionId == EditorInfo.IME_ACTION_GO) ||
                        (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    if (locationIsValid()) {
                        etQteDep.requestFocus();
                    } else {
                        etLocDep.setText("");
                        etLocDep.requestFocus();
                    }
                    return true; // On consomme
                }
                return false; // On veut pas de ceci
            }
        });
        etLocDep.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyevent) {
                boolean isDone = false;
                if (((keyevent.getAction() == KeyEvent.ACTION_UP) && (keyCode == KeyEvent.KEYCODE_ENTER)) ||
                        ((keyevent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_TAB))) {
                    if (locationIsValid()) {
                        etQteDep.requestFocus();
                    } else {
                        etLocDep.setText("");
                        etLocDep.requestFocus();
                    }
                    isDone = true;
                }
                return isDone;
            }
        });
        etQteDep.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(final View v, boolean hasFocus) {
                if (hasFocus) { // On ne va pas déclencher quand on perds le focus
                    whereIsFocus = 5; // Le controle qui détient le focus Id=5
                }
            }
        });
        // Scanning is only started by this button. The result comes back later through
        // onActivityResult.
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                scanQR();
            }
        });
        btnFin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitApp();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Creates helpers and looks up views only when they are still null, so a second call reuses
     * them. It then loads the warehouse and user from Configuration and sets the starting state:
     * pickup section shown, deposit section hidden, navigation buttons gone, and confirm and
     * cancel buttons disabled. Last, it reloads the warehouse's locations.
     */
    private void initControls() {

        Log.d(TAGLOG, "initControls(0) .....");
        // Les objets
        if (oConfig == null) {
            oConfig = new Configuration(this);
        }
        if (oTools == null) {
            // The cast requires the app's Application class to be Outils. With any other class,
            // this throws ClassCastException.
            oTools = (Outils)getApplication();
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
        // Les variables
        idEntrepot = oConfig.getParam("idEntrepot");
        String nomEntrepot = oConfig.getParam("nomEntrepot");
        idPicker = oConfig.getParam("idUsager");
        String nomUsager = oConfig.getParam("nomUsager");
        typePicker = oPicking.getTypePicker(idPicker);
        // Les controles
        if (tvEntrepot == null) {
            tvEntrepot = (TextView)findViewById(R.id.tv_pick_mov_entrepot);
        }
        if (tvUser == null) {
            tvUser = (TextView)findViewById(R.id.tv_pick_mov_user);
        }
        if (tvDescItemRam == null) {
            tvDescItemRam = (TextView)findViewById(R.id.tv_pick_mov_desc_item_ram);
        }
        if (tvIdItemDep == null) {
            tvIdItemDep = (TextView)findViewById(R.id.tv_pick_mov_id_item_dep);
        }
        if (tvDescItemDep == null) {
            tvDescItemDep = (TextView)findViewById(R.id.tv_pick_mov_desc_item_dep);
        }
        // The warehouse name replaces the layout text only when it is non-empty. The user name is
        // set unconditionally.
        if ((nomEntrepot != null) && (!nomEntrepot.isEmpty())) {
            tvEntrepot.setText(nomEntrepot);
        }
        tvUser.setText(nomUsager);
        if (llRamasser == null) {
            llRamasser = (LinearLayout)findViewById(R.id.ll_pick_mov_ramasser);
        }
        if (llDeposer == null) {
            llDeposer = (LinearLayout)findViewById(R.id.ll_pick_mov_depot);
        }
        llRamasser.setVisibility(View.VISIBLE);
        llDeposer.setVisibility(View.GONE);
        if (scItems2Mov == null) {
            scItems2Mov = (ScrollView)findViewById(R.id.sc_pick_mov_locations);
        }
        scItems2Mov.setVisibility(View.VISIBLE);
        if (tabItems2Mov == null) {
            tabItems2Mov = (TableLayout)findViewById(R.id.tab_pick_mov_items);
        }
        if (etLocRam == null) {
            etLocRam = (EditText)findViewById(R.id.et_pick_mov_loc_orig);
        }
        if (etLocDep == null) {
            etLocDep = (EditText)findViewById(R.id.et_pick_mov_loc_final);
        }
        if (etIdItem == null) {
            etIdItem = (EditText)findViewById(R.id.et_pick_mov_iditem);
        }
        if (etQteRam == null) {
            etQteRam = (EditText)findViewById(R.id.et_pick_mov_qte_ram);
        }
        if (etQteDep == null) {
            etQteDep = (EditText)findViewById(R.id.et_pick_mov_qte_depose);
        }
        if (btnConfQteRam == null) {
            btnConfQteRam = (Button)findViewById(R.id.btn_pick_mov_confqteram);
        }
        if (btnConfQteDep == null) {
            btnConfQteDep = (Button)findViewById(R.id.btn_pick_mov_confqtedep);
        }
        if (btnGo2Dep == null) {
            btnGo2Dep = (Button)findViewById(R.id.btn_pick_mov_godepo);
        }
        if (btnGo2Ram == null) {
            btnGo2Ram = (Button)findViewById(R.id.btn_pick_mov_goram);
        }
        if (btnCancel == null) {
            btnCancel = (Button)findViewById(R.id.btn_pick_mov_cancel);
        }
        if (btnSubmit == null) {
            btnSubmit = (Button)findViewById(R.id.btn_pick_mov_send);
        }
        if (btnScan == null) {
            btnScan = (Button)findViewById(R.id.btn_pick_mov_scan);
        }
        if (btnFin == null) {
            btnFin = (Button)findViewById(R.id.btn_pick_mov_exit);
        }
        btnGo2Ram.setVisibility(View.GONE);
        btnGo2Dep.setVisibility(View.GONE);
        btnConfQteRam.setEnabled(false);
        btnConfQteDep.setEnabled(false);
        btnCancel.setEnabled(false);
        // This runs after idEntrepot is read, but syncEmplacements reads the warehouse id from
        // Configuration again on its own.
        syncEmplacements(); // On fabrique la structure des emplacements en local
        Log.d(TAGLOG, "initControls(f) .....");
    }

    private void scanQR() {
        // Starts the ZXing scanner activity. Its result is delivered to onActivityResult in this
        // activity.
        new IntentIntegrator(this).initiateScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        String datoLeido;

        // Decodes the scanner's reply into an IntentResult. getContents is null when the scan is
        // cancelled.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        datoLeido = result.getContents();
        Log.d(TAGLOG, "onActivityResult(0) -> whereIsFocus=" + whereIsFocus + " -> datoLeido=" + datoLeido);
        // Routes the scanned text by focus code. For example, with whereIsFocus=2, the text goes
        // into etIdItem and is validated, and focus moves to the pickup quantity. Cases 3 and 5
        // store the text without any check, and case 3 then moves focus to the deposit location.
        switch (whereIsFocus) {
            case 1: // On est dans l'ex-emplacement (location can be scanned)
                etLocRam.setText(datoLeido);
                if (locationIsValid()) {
                    etIdItem.requestFocus();
                } else {
                    // A null scan result gives an empty field, which fails validation and ends up
                    // here.
                    etLocRam.setText("");
                    etLocRam.requestFocus();
                }
                break;
            case 2: // On est dans le Item ramassé (valid barcode)
                etIdItem.setText(datoLeido);
                if (barcodeProduitIsValide()) {
                    etQteRam.requestFocus();
                } else {
                    etIdItem.setText("");
                    etIdItem.requestFocus();
                }
                break;
            case 3: // On est dans la quantité ramassée
                etQteRam.setText(datoLeido);
                etLocDep.requestFocus();
                break;
            case 4: // On est dans l'emplacer final (location can be scanned)
                etLocDep.setText(datoLeido);
                if (locationIsValid()) {
                    etQteDep.requestFocus();
                } else {
                    etLocDep.setText("");
                    etLocDep.requestFocus();
                }
                break;
            case 5: // On est dans la quantité finalement déposée
                etQteDep.setText(datoLeido);
                break;
        }
    }

    /**
     * Returns whether the active location field names an existing location in idEntrepot. A new
     * Emplacements is created for each check. On failure it shows a toast but leaves clearing and
     * refocusing to the caller.
     */
    private boolean locationIsValid() {

        String locationText;
        boolean status = false;
        Emplacements oEmplacement;

        // Checks the text of etLocDep when it has the focus (4), else etLocRam, upper-cased and
        // trimmed, so " a1-03 " is looked up as
        // "A1-03" in warehouse idEntrepot. Empty text skips the lookup, stays false and still
        // shows the toast.
        locationText = (whereIsFocus == 4 ? etLocDep : etLocRam).getText().toString().toUpperCase().trim();
        if ((locationText != null) && (!locationText.isEmpty())) {
            oEmplacement = new Emplacements(CONTEXTE);
            // The result comes entirely from existeEmplacemente for the current warehouse id.
            status = oEmplacement.existeEmplacemente(idEntrepot, locationText);
        }
        if (!status) {
            oTools.msgToast(CONTEXTE, getString(R.string.msg_invalide_location), true);
        }
        return status;
    }

    /**
     * Normalizes and validates the item field, then writes the normalized text back so the field
     * shows what was looked up. For example, " AB%123 " becomes "AB~123": trim first, then %
     * becomes ~, then any newline is removed. That value has 6 characters, which meets the
     * 5-character minimum, so it is looked up. Shorter input fails without a lookup. Success shows
     * the product description and moves focus to the pickup quantity. Failure shows a toast,
     * clears the description and the field, and keeps focus on the field.
     */
    private boolean barcodeProduitIsValide() {

        String barcode;
        String idProduit = "";
        boolean status = false;

        barcode = etIdItem.getText().toString().trim().replaceAll("\\%", "~").replaceAll("\\n", "");
        etIdItem.setText(barcode);
        Log.d(TAGLOG, "barcodeProduitIsValide() -> barcode=" + barcode);
        if (barcode.length() >= 5) {
            idProduit = oProduit.getIdProduitFromBc(barcode);
            // A null or empty product id from getIdProduitFromBc counts as an unknown barcode.
            if ((idProduit != null) && (!idProduit.isEmpty())) {
                status = true;
            }
        }
        if (status) {
            tvDescItemRam.setText(oProduit.getDescProduit(idProduit));
            etQteRam.requestFocus();
        } else {
            oTools.msgToast(CONTEXTE, getString(R.string.msg_bad_barcode), true);
            tvDescItemRam.setText("");
            etIdItem.setText("");
            etIdItem.requestFocus();
        }
        return status;
    }



    /**
     * Starts a reload of the warehouse's locations, given that locationIsValid checks against
     * Emplacements.
     */
    private void syncEmplacements() {

        // This local variable shadows the field of the same name and is read from Configuration
        // again here.
        String idEntrepot;
        Emplacements oEmplacement;

        idEntrepot = oConfig.getParam("idEntrepot");
        // The toast shows before the load starts; the spoken message comes from the callback when
        // loading succeeds.
        oTools.msgToast(this, getString(R.string.msg_updating_locations), false);
        oEmplacement = new Emplacements(this);
        oEmplacement.loadEmplacements(idEntrepot, new InterfaceBooleenne() {
            @Override
            public void wasMade(boolean status) {
                // Only a successful load produces spoken feedback. A failed load is silent apart
                // from the earlier toast.
                if (status) oTools.sayThis(CONTEXTE.getString(R.string.sync_locations_updated));
            }
        });
    }

    private void exitApp() {
        // Closes only this activity and returns to the previous screen in the back stack.
        finish();
    }
}
