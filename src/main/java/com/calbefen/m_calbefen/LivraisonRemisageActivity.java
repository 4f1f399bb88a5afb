/*
 * Builds a list of scanned remisage ids for one chosen store and delivery person, then saves that
 * list as a pre-delivery. The store spinner drives the delivery-person spinner. Each accepted scan
 * goes through remisageIsValide and then ajouterItem, which adds or updates an 11-string row in
 * mItems. afficherRemisageScanne then redraws the table and sets the buttons from that map. Saving
 * is allowed only when every row's scanned count has reached its expected quantity; a successful
 * save empties the list through annulerLivraison, and sendPreLivraison runs on every initControls
 * and after every save attempt.
 */
package com.calbefen.m_calbefen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LivraisonRemisageActivity extends AppCompatActivity {

    /**
     * Kept as a field so the anonymous listeners and the Livraison, Livreur and Remisage
     * constructors can refer to the activity directly.
     */
    private final Context CONTEXTE = this;
    private final String TAGLOG = this.getClass().getSimpleName();

    private Configuration oConfig;
    private Outils oTools;

    private String idCompagnie;
    /**
     * The configured home store, read again on every initControls and in getIdRemisage. It is
     * compared with the selected store to choose typeValidation.
     */
    private String idEntrepot;
    private String idUsager;

    /**
     * The 4-digit store id taken from the store spinner by getIdEntrepot. It is refreshed before
     * most uses and forms the prefix of every mItems key.
     */
    private String idEntrepotRem;
    /**
     * The 4-digit key of the selected delivery person, cut from the spinner text.
     * remplirSpinnerLivreur uses the last value to reselect the same person after the list is
     * rebuilt.
     */
    private String idLivreur;

    /**
     * Set to 1 when the selected store equals the configured store. remisageIsValide and
     * ajouterItem set 2 otherwise, and the store spinner listener sets 0. The value is passed to
     * Remisage for validation and lookup.
     */
    private int typeValidation;

    /**
     * Running number stored at index 0 of each newly added row. It is reset to 0 only when mItems
     * is created, so removing rows leaves gaps in the numbering.
     */
    private int seqAjoute;

    private InputMethodManager inputKey;
    private TextView tvEntrepot;
    private TextView tvUser;
    private Spinner spEntrepot;
    private Spinner spLivreurs;
    private EditText etIdRemisage;

    private ScrollView scItems;
    private TableLayout tabDetail;
    /**
     * Reused for every row built in afficherRemisageScanne, so it only refers to the last row
     * created.
     */
    private TableRow tabRow;

    private Button btnSave;
    private Button btnCancel;
    private Button btnExit;

    /**
     * Scanned rows keyed by store id followed by remisage id; for example, store 0012 and remisage
     * 345678 give 0012345678. Each value holds 11 strings at indexes 0 to 10, with the expected
     * quantity at index 9 and the scanned count at index 10. Being a TreeMap, the table shows rows
     * in key order.
     */
    private Map<String, ArrayList> mItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Only the layout is set here. Views are looked up and listeners attached in onResume, so
        // the listeners are set again each time the activity returns to the front.
        setContentView(R.layout.activity_livraison_remisage);

    }

    @Override
    protected void onResume() {
        // initControls keeps the scanned list across resumes and redraws the table from it.
        super.onResume();

        // Initialisation des controles
        initControls();

        // Entrepot :
        spEntrepot.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // If the selection has no positive 4-digit prefix, getIdEntrepot returns an empty
                // string and shows a toast, and the delivery-person list is left untouched.
                idEntrepotRem = getIdEntrepot();
                if (! idEntrepotRem.isEmpty()) {
                    // For a foreign store this listener sets 0, but remisageIsValide and
                    // ajouterItem recompute the value as 1 or 2 before calling Remisage.
                    typeValidation = (idEntrepot.equals(idEntrepotRem) ? 1 : 0);
                    // Rebuilds the delivery-person list for the newly selected store and tries to
                    // keep the current person selected.
                    remplirSpinnerLivreur();
                    spLivreurs.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                oTools.msgToast(CONTEXTE,getString(R.string.msg_necessaire) + " " + getString(R.string.auth_sel_Store),false);
            }
        });

        spLivreurs.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                idEntrepotRem = getIdEntrepot();
                // When this spinner gains focus and no valid store is selected, focus goes back to
                // the store spinner, so a person cannot be chosen first.
                if (b) {
                    if (idEntrepotRem == null || idEntrepotRem.isEmpty()) {
                        spEntrepot.requestFocus();
                    } else {
                        if (idLivreur == null || idLivreur.isEmpty()) spLivreurs.requestFocus();
                    }
                }
            }
        });

        spLivreurs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // If no 4-digit key can be cut from the selection, as with the placeholder row,
                // focus stays on the spinner. A real person moves focus to the scan field.
                idLivreur = getIdLivreurFromSpinner();
                if (idLivreur == null || idLivreur.isEmpty()) {
                    spLivreurs.requestFocus();
                } else {
                    etIdRemisage.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // ---------------------------
        // Contrôles de Remisage
        // ---------------------------

        // Item :
        etIdRemisage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    // Each entry into the field starts from an empty value, so a new scan never
                    // appends to the previous one.
                    etIdRemisage.setText("");
                    // - Se assegura da seleccao do STORE e LIVREUR - ok
                    idLivreur = getIdLivreurFromSpinner();
                    if (idLivreur == null || idLivreur.isEmpty()) {
                        spLivreurs.requestFocus();
                    }

                }
            }
        });


        etIdRemisage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {

                boolean response = false;

                // The soft-keyboard actions Done, Go and Next all submit the scan. Returning true
                // marks the action as handled.
                if (i == EditorInfo.IME_ACTION_DONE || i == EditorInfo.IME_ACTION_GO || i == EditorInfo.IME_ACTION_NEXT) {
                    // - Se assegura da seleccao do STORE e LIVREUR - ok
                    if (remisageIsValide()) {
                        ajouterItem();
                    } else {
                        // remisageIsValide has already shown the error toast, so only the field is
                        // cleared here.
                        etIdRemisage.setText("");
                    }

                    response = true;
                }

                return response;
            }
        });

        // - Capta o evento de acion do EditText -
        // - Se assegura da seleccao do STORE e LIVREUR - ok
        etIdRemisage.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter counts only on key release. A Tab press is consumed and the scan is
                // handled on release.
                if (   (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_ENTER) ||
                       (keyCode == KeyEvent.KEYCODE_TAB) ) {
                    if (event.getAction() != KeyEvent.ACTION_UP) return true;
                    // Takes the same path as the editor action, so input ending in Enter or Tab is
                    // handled like a soft-keyboard submit.
                    if (remisageIsValide()) {
                        ajouterItem();
                    } else {
                        etIdRemisage.setText("");
                    }
                    return true;
                }
                return false;
            }
        });

        // - Evento de salvar
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // validerQteEntree returns false when the list is empty or when any row's scanned
                // count is below its expected quantity.
                if (validerQteEntree()) {
                    sauvegarderLivraison();
                } else {
                    oTools.msgToast(CONTEXTE, getString(R.string.msg_echec_qte), true);
                }
            }
        });

        // - Evento de cancelar
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                annulerLivraison();
            }
        });

        // - Evento de sair
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortie();
            }
        });
    }


    /********************************
     Inicializando los controles
     ********************************/
    private void initControls() {
        // The Configuration and Outils objects are created once and reused across resumes. Outils
        // is the Application object cast to that type.
        if (oConfig == null) oConfig = new Configuration(this);
        if (oTools == null) oTools = ((Outils) this.getApplication());

        // Ids and names are read again on every resume, so configuration changes appear when the
        // activity comes back.
        idCompagnie = oConfig.getParam("idCompagnie");
        idEntrepot = oConfig.getParam("idEntrepot");
        idUsager = oConfig.getParam("idUsager");

        String wNomEntrepot = oConfig.getParam("nomEntrepot");
        String wNomUser = oConfig.getParam("nomUsager");

        // The selected store starts as the configured one until the spinner is read again.
        idEntrepotRem = idEntrepot;

        if (tvEntrepot == null)
            tvEntrepot = (TextView) findViewById(R.id.tv_rem_liv_entrepot);
        if (tvUser == null)
            tvUser = (TextView) findViewById(R.id.tv_rem_liv_user);

        if (wNomEntrepot != null && ! wNomEntrepot.isEmpty()) tvEntrepot.setText(wNomEntrepot);
        if (wNomUser != null && ! wNomUser.isEmpty()) tvUser.setText(wNomUser);

        if (inputKey == null) inputKey = (InputMethodManager) CONTEXTE.getSystemService(INPUT_METHOD_SERVICE);

        if (spEntrepot == null)
            spEntrepot = (Spinner) findViewById(R.id.sp_livrem_entrepot);

        if (spLivreurs == null)
            spLivreurs = (Spinner) findViewById(R.id.sp_livrem_livreur);

        if (etIdRemisage == null)
            etIdRemisage = (EditText) findViewById(R.id.et_livrem_remisage);

        if (scItems == null)
            scItems = (ScrollView) findViewById(R.id.sc_livrem_detail);

        if (tabDetail == null)
            tabDetail = (TableLayout) findViewById(R.id.tab_livrem_detail);

        // Barra de Scroll de la detail de la recption
        int heightScreen = oTools.getHeightScreen(this);

        // The list area is sized to 38% of the screen height, truncated to an int: a 1920-pixel
        // screen gives 729 pixels.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (heightScreen * 0.38));
        scItems.setLayoutParams(lp);

        // mItems is created only on the first resume. Later resumes keep the scanned rows, and
        // afficherRemisageScanne below redraws them.
        if (mItems == null) {
            tabDetail.removeAllViews();

            mItems = new TreeMap<>();

            seqAjoute = 0;
        }

        if (btnSave == null)
            btnSave = (Button) findViewById(R.id.btn_livrem_save);
        if (btnCancel == null)
            btnCancel = (Button) findViewById(R.id.btn_livrem_cancel);
        if (btnExit == null)
            btnExit = (Button) findViewById(R.id.btn_livrem_exit);

        // The buttons are first disabled; afficherRemisageScanne then sets them according to the
        // number of rows in mItems.
        btnCancel.setEnabled(false);
        btnSave.setEnabled(false);
        afficherRemisageScanne();

        // - Carga de la combo de entrepots de recepcion y de su ultimo usado
        remplirSpinnerEntrepots();

        // - Carga de la combo de l'entrepot selectedionado
        remplirSpinnerLivreur();

        // - Envia el preLivraison
        Livraison mLiv = new Livraison(CONTEXTE);
        // The pending pre-delivery is sent through Livraison on every resume, and also after every
        // save attempt.
        mLiv.sendPreLivraison();
    }


    /*****************************************
     Instauration de la liste des entrepots *
     *****************************************
     **/
    private void remplirSpinnerEntrepots() {
        // Carga la lista de entrepots de remisage para este USAGER
        Entrepot wEntrepot = new Entrepot(this);
        List<String> listEnt = wEntrepot.getListEntrepotsRemisage();

        if (listEnt.size() > 0) {

            int x = 0;
            int idxEnt = 0;
            for (String mEntrepot : listEnt) {
                // Preselects the first entry whose text contains the configured store id. The test
                // is a substring match on the whole entry text.
                if (mEntrepot.indexOf(idEntrepot) >= 0) {
                    idxEnt = x;
                    break;
                }
                x++;
            }

            ArrayAdapter<String> adaptador = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listEnt);
            adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spEntrepot.setAdapter(adaptador);

            spEntrepot.setEnabled(true);
            spEntrepot.setFocusable(true);
            spEntrepot.setFocusableInTouchMode(true);
            spEntrepot.requestFocusFromTouch();


            // idEntrepot must be a numeric string here because it goes through Integer.parseInt. A
            // positive id selects idxEnt; otherwise the first entry is selected.
            spEntrepot.setSelection((idEntrepot != null && !idEntrepot.isEmpty() && Integer.parseInt(idEntrepot) > 0 && spEntrepot.getAdapter().getCount() > 0 ? idxEnt : 0));
            // The toast shows whenever the chosen index is 0, which covers both no match and a
            // match on the first entry.
            if (spEntrepot.getAdapter().getCount() > 0 && idxEnt <= 0) {
                oTools.msgToast(this, getString(R.string.auth_choisirentrepot), true);
                spEntrepot.requestFocus();
            }
        }

    }

    private void remplirSpinnerLivreur() {
        // Carga la lista de livreurs par cet entrepot

        spLivreurs.setSelection(0);
        // The adapter is removed first, so no list from the previous store remains when the new
        // store has no persons.
        spLivreurs.setAdapter(null);

        idEntrepotRem = getIdEntrepot();
        if (idEntrepotRem != null && !idEntrepotRem.isEmpty()) {

            // - Si hay nada en la tabla de livreurs, va cargarla
            if (new Livreur(CONTEXTE, idEntrepotRem).countRecords() <= 0) {
                // When the local table for this store is empty, loadLivreurs is started, and its
                // callback calls this method again once it reports success. The code below still
                // runs right away on whatever is stored locally.
                new Livreur(CONTEXTE, idEntrepotRem).loadLivreurs(idEntrepotRem, new InterfaceBooleenne() {
                    @Override
                    public void wasMade(boolean fait) { if (fait) remplirSpinnerLivreur(); }
                });
            }

            // - Recupera la lista local de livreurs
            List<String> listLivKey = new Livreur(CONTEXTE, idEntrepotRem).getListeLivreurs();

            if (listLivKey.size() > 0) {

                // A placeholder is inserted at index 0, so real persons start at index 1 and index
                // 0 means nobody is chosen.
                listLivKey.add(0, "     " + getString(R.string.livrer_sel_livreur));

                int x = 0;
                int idxLiv = 0;
                String keyLiv;
                for (String mLivreur : listLivKey) {

                    keyLiv = "";
                    // Each real entry must start with a 4-character person key. The placeholder
                    // keeps an empty key and is therefore never matched.
                    if (x > 0) keyLiv = mLivreur.substring(0, 4);    // On prend que sa seule cle (idLivreur)

                    // Looks for the last chosen person so a rebuilt list keeps the same selection.
                    // With no previous person, idxLiv stays 0.
                    if (idLivreur != null && !idLivreur.isEmpty()) {
                        if (keyLiv != null && !keyLiv.isEmpty() && idLivreur.equals(keyLiv)) {
                            idxLiv = x;
                            break;
                        }
                    }

                    x++;
                }

                ArrayAdapter<String> wAdapLiv = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listLivKey);
                wAdapLiv.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spLivreurs.setAdapter(wAdapLiv);

                spLivreurs.setEnabled(true);
                spLivreurs.setFocusable(true);
                spLivreurs.setFocusableInTouchMode(true);
                spLivreurs.requestFocusFromTouch();


                // As with stores, idLivreur must be numeric for parseInt. A positive id selects
                // its row; otherwise the placeholder is selected.
                spLivreurs.setSelection((idLivreur != null && !idLivreur.isEmpty() && Integer.parseInt(idLivreur) > 0 && spLivreurs.getAdapter().getCount() > 0 ? idxLiv : 0));
                // An idxLiv of 0 means the placeholder is selected, so the user is asked to choose
                // a person.
                if (spLivreurs.getAdapter().getCount() > 0 && idxLiv <= 0) {
                    oTools.msgToast(this, getString(R.string.livrer_sel_livreur), true);
                    spLivreurs.requestFocus();
                }
            }


        } else {
            // Reached when getIdEntrepot found no valid store; that method has already shown its
            // own toast as well.
            oTools.msgToast(this, getString(R.string.msg_bad_entrepot),true);
            spEntrepot.requestFocus();
        }
    }


    // - Annule la liste des remisages scannes pour livraison -
    private void annulerLivraison() {
        // Returns the screen to its empty state, with Exit enabled only when no rows remain,
        // matching afficherRemisageScanne. The store spinner keeps its selection, while the person
        // spinner goes back to the placeholder.
        btnCancel.setEnabled(false);
        btnSave.setEnabled(false);
        btnExit.setEnabled(true);

        mItems.clear();
        tabDetail.removeAllViews();

        // - Se assegura da seleccao do STORE e LIVREUR - ok
        spLivreurs.setSelection(0);
        etIdRemisage.setText("");
        etIdRemisage.requestFocus();
    }



    // Si le remisage existe en mItems ou est valide a livrer --> True sinon--> False -
    private boolean remisageIsValide() {
        // getIdRemisage normalises the field and writes it back, so a 12-digit barcode is already
        // reduced to its 6-digit id when ajouterItem reads the field again.
        String idRemisage = getIdRemisage();
        idEntrepotRem = getIdEntrepot();

        typeValidation = (idEntrepot.equals(idEntrepotRem) ? 1 : 2);

        boolean isValid = false;
        if (idRemisage != null && ! idRemisage.isEmpty()) {
            // A remisage already in the list is accepted without asking Remisage again, so a
            // repeat scan reaches the quantity increment in ajouterItem. Otherwise
            // validRemisage2Livrer must return a positive value.
            if ( (mItems.get(idEntrepotRem+idRemisage) != null) ||
                  (new Remisage(CONTEXTE).validRemisage2Livrer(idEntrepotRem, idRemisage, typeValidation)) > 0 ) {
                isValid = true;
            }
        }

        if (!isValid) {
            oTools.msgToast(CONTEXTE, getString(R.string.msg_invalide_storage), true);
        }

        return isValid;
    }


    // - Validacion y retorna el idRemisage
    private String getIdRemisage() {
        String remisage = etIdRemisage.getText().toString().trim();

        // Only digits are accepted, with a length of 6 or 12. Anything else becomes an empty
        // string, which every caller treats as no scan.
        if (remisage != null && ! remisage.isEmpty() && oTools.seulementChiffres(remisage)) {
            if (remisage.length() ==  6 || remisage.length() == 12) {

                idEntrepot = oConfig.getParam("idEntrepot");

                // A 12-digit barcode keeps the 6 digits at positions 4 to 9 as the id. Its first
                // four digits must equal the selected store, or the id is cleared.
                if (remisage.length() == 12) {
                    // Recupera el codigo de Barre que contenia el idRemisage con la diferenciacion del Store
                    if (! (idEntrepotRem = getIdEntrepot()).equals(remisage.substring(0, 4))) {
                        // For example, 001234567890 with store 0012 selected yields 345678, while
                        // the same code with store 0013 selected is cleared.
                        oTools.msgToast(this, getString(R.string.msg_bad_entrepot), true);
                        remisage = "";
                    } else remisage = remisage.substring(4, 10);

                }
            } else {
                remisage = "";
            }
        } else {
            remisage = "";
        }

        // The cleaned value is written back into the field, so later reads of the field see the
        // normalised id.
        etIdRemisage.setText(remisage);

        return remisage;
    }


    // - Retorna el idEntrepot -
    private String getIdEntrepot() {
        String idEntrep = "";

        // - Recupera el idEntrepot seleccionado
        idEntrep = (spEntrepot.getSelectedItem() != null ? spEntrepot.getSelectedItem().toString().trim() : "");

        int idEnt = 0;
        // The selected text must be longer than 4 characters and start with 4 digits. For example,
        // "0012 X" gives the number 12 and the method returns "0012".
        if (idEntrep != null && ! idEntrep.isEmpty() && idEntrep.length() > 4 && oTools.seulementChiffres(idEntrep.substring(0,4))) {
            idEnt = new Integer(idEntrep.substring(0, 4));
        }

        // Any call that finds no positive store id shows this toast and moves focus to the store
        // spinner as a side effect.
        if (idEnt <= 0) {
            oTools.msgToast(this, getString(R.string.livrer_sel_entrepot), true);
            spEntrepot.requestFocus();
        }

        // Returns the 4 characters as written, leading zeros included, because they form the
        // mItems key prefix.
        return (idEnt > 0 ? idEntrep.substring(0, 4) : "");
    }


    // - Retorna el idLivreur en el spinner -
    private String getIdLivreurFromSpinner() {
        String idLivreur = "";

        idLivreur = (spLivreurs.getSelectedItem() != null ? spLivreurs.getSelectedItem().toString().trim() : "");

        // Uses the same 4-digit prefix rule as getIdEntrepot, but shows no toast and does not
        // check that the number is positive.
        if (idLivreur != null && ! idLivreur.isEmpty() && idLivreur.length() > 4 && oTools.seulementChiffres(idLivreur.substring(0, 4))) {
            idLivreur = idLivreur.substring(0, 4);
        } else {
            idLivreur = "";
        }
        return idLivreur;
    }


    // - Trouve le remisage et l'ajoute a la liste des items
    private void ajouterItem() {
        String idRemisage = getIdRemisage();
        idEntrepotRem = getIdEntrepot();

        idLivreur = getIdLivreurFromSpinner();
        // Both a store and a person are required before a scan is recorded. The store is checked
        // first, and only one message is shown.
        if (idEntrepotRem == null || idEntrepotRem.isEmpty() || idLivreur == null || idLivreur.isEmpty()) {
            if (idEntrepotRem == null || idEntrepotRem.isEmpty()) {
                oTools.msgToast(this, getString(R.string.auth_choisirentrepot), true);
                spEntrepot.requestFocus();
            } else {
                oTools.msgToast(this, getString(R.string.livrer_sel_livreur),true);
                spLivreurs.requestFocus();
            }
            return;
        }


        ArrayList itemTable = new ArrayList();

        if (idRemisage != null && ! idRemisage.isEmpty()) {
            // - Si el remisage ya fue ajoutado en la tabla mItems, o hay una quantidad escaneada diferente aumenta en 1, sino
            // añade el remisage la primera vez
            if (mItems.get(idEntrepotRem+idRemisage) == null) {
                // - Trouve la requisition de ce remisage
                try {
                    typeValidation = (idEntrepot.equals(idEntrepotRem) ? 1 : 2);
                    // The first scan of a remisage fetches its details through Remisage. A null or
                    // empty reply adds nothing and shows no message.
                    JSONObject wRemisage = new Remisage(CONTEXTE).getRemisageOnline(idEntrepotRem, idRemisage, typeValidation);
                    if (wRemisage != null && wRemisage.length() > 0) {

                        seqAjoute += 1;
                        String strPneus = wRemisage.getString("strPneus");
                        // Keeps only the text before $00$ when that marker appears after position
                        // 0, then turns commas and pipes into spaces: A,B|C$00$xyz gives A B C.
                        String pneusNettoye = (strPneus.indexOf("$00$") > 0 ? strPneus.substring(0, strPneus.indexOf("$00$")) : strPneus);
                        pneusNettoye = pneusNettoye.replaceAll("\\,|\\|", " ");

                        itemTable.add(String.valueOf(seqAjoute));    // 01
                        itemTable.add(idEntrepotRem);               // 02
                        itemTable.add(idLivreur);                   // 03
                        itemTable.add(idRemisage);                  // 04
                        itemTable.add(wRemisage.getString("idWorkOrder"));      // 05
                        itemTable.add(wRemisage.getString("cleLivraison"));     // 06
                        itemTable.add(wRemisage.getString("noFactureCher"));    // 07
                        itemTable.add(wRemisage.getString("nomClient"));        // 08
                        itemTable.add(pneusNettoye);                            // 09
                        itemTable.add(wRemisage.getString("qtePneus"));         // 10
                        itemTable.add("1");                         // 11 - Qte Scannee - Inicio en un por el remisage
                         // Envoi en variable temporal -
                        mItems.put(idEntrepotRem+idRemisage, itemTable);
                    }
                } catch (JSONException e) {
                    // On a JSON error nothing is added. seqAjoute has already been incremented if
                    // the failure came after the increment.
                    Log.d(TAGLOG, "ajouterItem():  JSONException=" + e.getMessage());
                }
            } else {
                // Recupera el remisage
                itemTable = mItems.get(idEntrepotRem+idRemisage);

                // - Valida la quantidade scannee es superior a la quantidad de pneus del remisage -

                int qtePneus = Integer.valueOf((String) itemTable.get(9));
                // The expected quantity comes from index 9 of the row and the scanned count from
                // index 10. The first scan already counted as 1.
                int qteScan = Integer.valueOf((String) itemTable.get(10)) + 1;

                // Going over the expected quantity is refused: the count stays as it was.
                if (qteScan > qtePneus) {
                    oTools.msgToast(this, getString(R.string.msg_qte_d_plus), true);
                } else {
                    // For example, an expected quantity of 4 with 3 already scanned becomes 4/4,
                    // and a fifth scan is then refused by the check above.
                    itemTable.set(10, String.valueOf(qteScan));

                    // - Envoi en variable temporal -
                    mItems.put(idEntrepotRem + idRemisage, itemTable);
                }

            }

            // - Afficher le remisage lu avec le totale de pneus scannes
            afficherRemisageScanne();
        }

        // - Efface este idRemisage y lo realse -
        etIdRemisage.setText("");
        // The field is cleared and refocused after every attempt, valid or not, ready for the next
        // scan.
        etIdRemisage.requestFocus();
    }





    // - Affiche l'item scanne a la liste -
    private void afficherRemisageScanne() {

        // The whole table is rebuilt from mItems on every change, so the screen always matches the
        // map.
        tabDetail.removeAllViews();

        int x = 0;
        for (Object mRemisage : mItems.keySet()) {
            // Recuperando el item
            String idKeyRemisage = mRemisage.toString();
            ArrayList itemRem = mItems.get(idKeyRemisage);

            // Removing the first 4 characters of the key, which are the store prefix, gives back
            // the remisage id.
            String idRemisage = idKeyRemisage.substring(4);
            String idEnt = itemRem.get(1).toString();
            String wNomClient = itemRem.get(7).toString();
            String wNomPneus = itemRem.get(8).toString();
            String qteAtenu = itemRem.get(9).toString();
            String qteRecu = itemRem.get(10).toString();

            // Nouvelle ligne
            tabRow = new TableRow(this);
            x++;
            // Rows get ids 101, 102 and so on. Odd-numbered rows are tinted and even-numbered rows
            // are white.
            tabRow.setId(x + 100);
            tabRow.setBackgroundColor((x % 2 == 0 ? Color.WHITE : Color.argb(128,231,199,50)));

            // Column 02 : id Remisage
            TextView tvIdRemisage = new TextView(this);
            tvIdRemisage.setText(idRemisage);
            tvIdRemisage.setWidth(70);
            tabRow.addView(tvIdRemisage);

            // Column 04 : Client
            TextView tvClient = new TextView(this);
            tvClient.setText(wNomClient);
            tvClient.setWidth(300);
            tabRow.addView(tvClient);

            // Column 05 : Nom Pneus
            TextView tvPneus = new TextView(this);
            tvPneus.setText(wNomPneus);
            tvPneus.setWidth(230);
            tabRow.addView(tvPneus);

            // Column 06 : Quantite au/recu
            TextView tvQte = new TextView(this);
            // Shown as scanned / expected, in red until the two strings are equal.
            tvQte.setText(qteRecu + " / " + qteAtenu);
            tvQte.setWidth(60);
            if (! qteRecu.equals(qteAtenu)) tvQte.setTextColor(Color.RED);
            tabRow.addView(tvQte);

            // Column 07 : Borrar
            ImageView imgIcon = new ImageView(this);
            imgIcon.setImageResource(R.drawable.ic_trasher);
            imgIcon.setMaxWidth(40);
            imgIcon.setClickable(true);
            // Each trash icon holds the full key of its row.
            imgIcon.setOnClickListener(new ClickFila(idKeyRemisage));
            tabRow.addView(imgIcon);

            // Agregando la row a el Tablero Screen
            tabDetail.addView(tabRow);
        }

        // Cancel and Save need at least one row, and Exit is available only while the list is
        // empty.
        if (mItems.size() > 0) {
            btnCancel.setEnabled(true);
            btnSave.setEnabled(true);
            btnExit.setEnabled(false);
        } else {
            btnCancel.setEnabled(false);
            btnSave.setEnabled(false);
            btnExit.setEnabled(true);
        }
    }


    /*************************************
     Se usuario clico en el icono Trasher
     **************************************/
    private class ClickFila implements View.OnClickListener {

        /**
         * The full map key is kept, store prefix included. Removal therefore matches on the whole
         * key.
         */
        String idRemisage;

        public ClickFila(String idRemisage) {
            this.idRemisage = idRemisage;
        }

        @Override
        public void onClick(View v) {
            enleverRemisage(idRemisage);
        }
    }


    // - Effacer le i item de la liste -
    private void enleverRemisage(final String idRemisage) {

        // Nothing happens for an empty key or an empty list. Otherwise removal waits for a
        // confirmation dialog that cannot be dismissed with back or an outside touch.
        if (idRemisage != null && !idRemisage.isEmpty()) {
            if (mItems.size() > 0) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // add a dialog message
                builder.setMessage(R.string.txt_are_you_sure)
                        .setTitle(R.string.txt_effacer_item)
                        .setIcon(R.drawable.ic_warning);

                builder.setCancelable(false);
                builder.setPositiveButton(R.string.txt_oui, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Eliminando en item seleccionado de la lista

                        for (Object mRemisage : mItems.keySet()) {
                            String idKeyRemisage = mRemisage.toString();
                            // Matches on the whole key, store prefix included.
                            if (idRemisage.equals(idKeyRemisage)) {
                                // The loop stops right after the removal, so the key-set iterator
                                // is never advanced after the map has changed; advancing it would
                                // throw ConcurrentModificationException.
                                mItems.remove(idKeyRemisage);
                                break;
                            }
                        }

                        // - Refaciendo la lista sin el item eliminado - ok
                        afficherRemisageScanne();
                    }
                });
                // A null listener on No just closes the dialog and keeps the row.
                builder.setNegativeButton(R.string.txt_non, null);
                builder.show();
            }
        }
    }

    // - Sauvegarde les items de la livraison -
    private void sauvegarderLivraison() {
        if (mItems.size() > 0) {
            // The list is cleared only when savePreReceptionRem reports success; on failure the
            // rows stay for another try. sendPreLivraison runs afterward in both cases.
            if (new Livraison(CONTEXTE).savePreReceptionRem(mItems)) {
                annulerLivraison();
            }
        }

        // - Sincronise o preLivraison en el servidor si es posible
        new Livraison(CONTEXTE).sendPreLivraison();

    }

    // - Valide les quantites a recevoir -
    private boolean validerQteEntree() {
        int qtePneus = 0;
        int qteItem = 0;
        int itemOK = 0;

        // Counts the rows whose scanned quantity has reached the expected one. An empty quantity
        // string counts as 0.
        if (mItems.size() > 0) {
            qteItem = mItems.size();
            for (Object mRemisage : mItems.keySet()) {
                // Recuperando el remisage en variable
                ArrayList itemRem = mItems.get(mRemisage.toString());
                String wNum = itemRem.get(9).toString();
                qtePneus = (wNum != null && !wNum.isEmpty() ? Integer.valueOf(wNum) : 0);
                wNum = itemRem.get(10).toString();
                int qteRecu = (wNum != null && !wNum.isEmpty() ? Integer.valueOf(wNum) : 0);
                if (qteRecu >= qtePneus) itemOK++;
            }
        }

        Log.d(TAGLOG, "validerQteEntree() :  qteItem=" + qteItem + " -> itemOk=" + itemOK);

        // Returns true only for a non-empty list in which every row is complete. For example, rows
        // at 4/4 and 3/4 give qteItem 2 and itemOK 1, so the result is false.
        return (qteItem > 0 && qteItem == itemOK);
    }


    // - Quitte l'ecran
    private void sortie() {
        // Closes the activity. The Exit button that calls this is enabled only while the list is
        // empty.
        finish();
    }
}
