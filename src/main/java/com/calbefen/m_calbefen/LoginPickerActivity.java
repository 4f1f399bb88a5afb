/*
 * Runs the warehouse picker sign-in screen: the user picks a store, then a picker from that store,
 * types a password and submits. Each onResume rebuilds the listeners and calls initControls, which
 * fills both spinners from local data or loads them asynchronously, refilling the spinner in the
 * callback. The listeners keep idEntrepot, nomEntrepot, idPicker and nomPicker in step with the
 * spinners and with the Configuration parameters. sendLogin builds a JSON request for
 * Authentifier, and only a successful check followed by saveLogin closes the activity.
 */
package com.calbefen.m_calbefen;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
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

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginPickerActivity extends AppCompatActivity {

    /**
     * Lets the anonymous listeners below reach the activity, since inside them this refers to the
     * listener.
     */
    private final Context contexte = this;
    private final boolean enMiseAJour = false;
    private final String TAGLOG = LoginPickerActivity.class.getSimpleName();

    private Button btnSubmit, btnRefresh, btnExit;
    private EditText etPassword;
    private Spinner spEntrepot, spPickers;

    private TextView tvEntrepot, tvUser;

    private Outils oTools;
    private Configuration oConfig;
    private InputMethodManager inputKey;
    private Traqueur gps;

    /**
     * Working copies of the selection, first read from Configuration in initControls and then
     * overwritten by the spinner listeners; sendLogin and saveLogin read idEntrepot, idPicker and
     * nomPicker from here.
     */
    private String idCompagnie, idEntrepot, nomEntrepot, idPicker, nomPicker, password;

    /**
     * Kept in a field so each onResume can remove the previous watcher before adding a new one,
     * otherwise every resume would stack one more watcher on etPassword.
     */
    private TextWatcher watcherPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_picker);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the views and helpers are looked up lazily and the stored
        // selection is re-read each time the screen returns.
        initControls();
        // GESTION DES ACTIONS DU CHOIX DU PICKER A PARTIR DE L'ENTREPOT CHOISI
        spEntrepot.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String entrepotSelected = parent.getItemAtPosition(pos).toString().trim();
                // The header row has no four-digit prefix, so picking it yields an empty id and
                // the warning toast instead of a store change.
                idEntrepot = getIdEntrepotFromSpinner();
                if( idEntrepot == null || idEntrepot.isEmpty() ) {
                    oTools.msgToast(contexte, getString(R.string.msg_necessaire) + " " + getString(R.string.auth_sel_Store), true);
                } else {
                    nomEntrepot = entrepotSelected.substring(7); // 7 car XXXX + 3 espaces set le 1er caractère du nom d'entrepot
                    // Stored parameters and the picker list are only reset when the chosen store
                    // differs from the saved one, so reselecting the current store keeps the
                    // signed-in picker.
                    if ( !idEntrepot.equals(oConfig.getParam("idEntrepot")) ) {
                        oConfig.setParam("idEntrepot", idEntrepot);
                        oConfig.setParam("nomEntrepot", nomEntrepot);
                        tvEntrepot.setText(nomEntrepot);
                        miseAjourEntrepot(idEntrepot);
                    }
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // GESTION DU BOUTON POUR LA MISE A JOUR DE LA LISTE DE PICKERS
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                idEntrepot = getIdEntrepotFromSpinner();
                // Reloads pickers for whatever store the spinner shows; with the header selected
                // an empty id is passed on.
                miseAjourPickers(idEntrepot);
            }
        });

        // GESTION DES ACTIONS SUR LE SPINNER DES PICKERS
        spPickers.setOnFocusChangeListener(new Spinner.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                idEntrepot = getIdEntrepotFromSpinner();
                if( hasFocus && (idEntrepot == null || idEntrepot.isEmpty() )) {
                    oTools.msgToast(contexte,
                            getString(R.string.livrer_sel_entrepot), true);
                }
            }
        });
        spPickers.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String pickerSelected = parent.getItemAtPosition(pos).toString().trim();
                String tmpIdPicker = "";
                // A row without a numeric four-character prefix, such as the header, leaves
                // idPicker and nomPicker at their previous values.
                tmpIdPicker = getIdPickerFromSpinner();
                if( tmpIdPicker != null && !tmpIdPicker.isEmpty() ) {
                    // 4 caractères pour l'id_user
                    idPicker = pickerSelected.substring(0, 4);
                    // le nom commence au 8e caractère
                    nomPicker = pickerSelected.substring(7).trim();
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        // GESTION DES actions FOCUS SUR LE FIELD D'ENTRÉE
        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if( hasFocus ) {
                    // On repasse par ici pour valider les choix de l'usager
                    if (getIdEntrepotFromSpinner().isEmpty() ) {
                        oTools.msgToast(contexte, getString(R.string.msg_necessaire) + " " + getString(R.string.auth_sel_Store), true);
                        spEntrepot.requestFocus();
                    } else {
                        String idPicker = getIdPickerFromSpinner();
                        // This local idPicker shadows the field and only checks the spinner; it
                        // does not change the stored selection.
                        if ( idPicker.isEmpty() ) {
                            oTools.msgToast(contexte, getString(R.string.livrer_sel_livreur), true);
                            spPickers.requestFocus();
                        }
                    }
                }
            }
        });
        // GESTION DES ACTIONS SUR LA LIGNE DE SAISIE DU MOT DE PASSE
        if( watcherPassword != null ) {
            etPassword.removeTextChangedListener(watcherPassword);
        }
        watcherPassword = new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String pass = etPassword.getText().toString();
                // The length test uses the trimmed text: "ab c" has four characters and enables
                // the button, while "  abc " trims to "abc" and leaves it disabled.
                btnSubmit.setEnabled( ( pass != null && !pass.isEmpty() && pass.trim().length() >= 4 ) );
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
        };
        etPassword.addTextChangedListener(watcherPassword);
        etPassword.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Go and Next are handled alike; the keyboard is only hidden when the
                // trimmed password has at least four characters.
                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT){
                    // On ferme le clavier virtuel quand on quitte le field d'entrée
                    String pass = etPassword.getText().toString().trim();
                    if( pass == null || pass.isEmpty() || pass.length() < 4) {
                        btnSubmit.setEnabled(false);
                    } else {
                        inputKey.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
                        btnSubmit.setEnabled(true);
                    }
                }
                // Returning true consumes the action when the button is enabled; otherwise the
                // editor's default handling still runs.
                return btnSubmit.isEnabled();
            }
        });
        // GESTION DES ACTIONS SUR LE BOUTON DE SOUMISSION
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On valide les choix de l'usager
                // test de sécurité additionnel : isAuthenticated ci-dessous
                sendLogin();
            }
        });
        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortie();
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the location tracker created in initControls so it does not keep running after the
        // screen is gone.
        gps.gpsStop();
    }

    /**
     * Each helper and view is created or looked up only while still null, so repeated onResume
     * calls reuse them.
     */
    private void initControls() {
        if( inputKey == null ) {
            inputKey = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if( oTools == null ) {
            oTools = (Outils) getApplication();
        }
        if( oConfig == null ) {
            oConfig = new Configuration(this);
        }
        if( gps == null ) {
            gps = new Traqueur(this);
        }

        // When offline the dialog is shown and finish is requested, but the rest of the method
        // still runs.
        if( !oTools.isConnected() ) {
            oTools.dialogue(this, getString(R.string.txt_wifi),
                    getString(R.string.msg_offline) + "\n" + getString(R.string.msg_checkwifi), 2);
            sortie();
        }

        idCompagnie = oConfig.getParam("idCompagnie");
        idEntrepot = oConfig.getParam("idEntrepot");
        nomEntrepot = oConfig.getParam("nomEntrepot");
        idPicker = oConfig.getParam("idUsager");
        nomPicker = oConfig.getParam("nomUsager");

        if( tvEntrepot == null ){
            tvEntrepot = (TextView) findViewById(R.id.tv_pick_login_entrepot);
        }
        if( tvUser == null ){
            tvUser = (TextView) findViewById(R.id.tv_picker_login);
        }
        if( nomEntrepot != null && !nomEntrepot.isEmpty() ) {
            tvEntrepot.setText(nomEntrepot);
        }
        if( nomPicker != null && !nomPicker.isEmpty() ) {
            tvUser.setText(nomPicker);
        }

        if( spEntrepot == null ) {
            spEntrepot = (Spinner) findViewById(R.id.sp_pick_entrepot);
        }
        if( spPickers == null ) {
            spPickers = (Spinner) findViewById(R.id.sp_picker_login);
        }
        if( etPassword == null  ) {
            etPassword = (EditText) findViewById(R.id.passwpicker);
        }
        if( btnSubmit == null ) {
            btnSubmit = (Button) findViewById(R.id.btn_pick_login);
        }
        if( btnRefresh == null ) {
            btnRefresh = (Button) findViewById(R.id.btn_pick_login_refresh);
        }
        if( btnExit == null ) {
            btnExit = (Button) findViewById(R.id.btn_pick_exit_login);
        }
        btnSubmit.setEnabled(false);
        // With no stores saved locally, the list is fetched for idCompagnie and the spinner is
        // filled only in the success callback; otherwise it is filled at once.
        if ( new Entrepot(this).compterEntrepots() <= 0 ) {
            // Aucun entrepôt en local : on prépare un raffraichissement des informations
            Entrepot entrepot = new Entrepot(contexte);
            entrepot.loadEntrepots(idCompagnie, new InterfaceBooleenne() {
                @Override
                public void wasMade(boolean success) {
                    if( success ) {
                        remplirSpinnerEntrepots();
                    }
                }
            });
        } else {
            remplirSpinnerEntrepots();
        }
        // Pickers are fetched from the server only when a store is already known and none are
        // stored locally; the fetch refills the spinner itself when it succeeds.
        if( idEntrepot != null && !idEntrepot.isEmpty() && new Picking(contexte).countPickers() <= 0 ) {
            // Aucun picker en local : on prépare un raffraichissement des informations
            miseAjourPickers(idEntrepot);
        }
        // Counted again right away, so this fills from data already stored; pickers loaded by the
        // call above arrive later through its callback.
        if( new Picking(contexte).countPickers() > 0 ) {
            remplirSpinnerPiker();
        }
    }

    /**
     * Rows start with a four-digit id, so "0012   Nord" yields "0012"; the header row, rows of
     * four characters or fewer, and a prefix of "0000" all yield an empty string.
     */
    private String getIdEntrepotFromSpinner() {
        String entrepot = "";
        String entrepotSelected = "";
        if( spEntrepot.getSelectedItem() != null ) {
            entrepotSelected = spEntrepot.getSelectedItem().toString().trim();
        }
        int idEntrepotFromString = 0;
        if( entrepotSelected != null && !entrepotSelected.isEmpty() && entrepotSelected.length() > 4
                && oTools.seulementChiffres(entrepotSelected.substring(0, 4)) ) {
            idEntrepotFromString = new Integer(entrepotSelected.substring(0, 4));
        }
        if ( idEntrepotFromString > 0 ) {
            // les 4 premiers caractères sont l'id de l'entrepot
            entrepot = entrepotSelected.substring(0, 4);
        }
        return entrepot;
    }

    /**
     * Same prefix rule as for stores, but without the greater-than-zero test, so a "0000" prefix
     * is still returned.
     */
    private String getIdPickerFromSpinner() {
        String idTitullaire = "";
        String pickerSelected = "";
        if( spPickers.getSelectedItem() != null ) {
            pickerSelected = spPickers.getSelectedItem().toString().trim();
        }
        // 4 caractères pour l'id_user
        if ( pickerSelected != null && !pickerSelected.isEmpty() && pickerSelected.length() > 4
                && oTools.seulementChiffres(pickerSelected.substring(0, 4)) ) {
            idTitullaire = pickerSelected.substring(0, 4);
        }
        return idTitullaire;
    }

    /**
     * Rebuilds the store spinner with a header row at position 0 and preselects the saved store
     * when it is found.
     */
    private void remplirSpinnerEntrepots() {
        int choix = 0, pos = 0;
        spEntrepot.setSelection(0);
        spEntrepot.setAdapter(null);

        // The header is only added when the list has stores; with an empty list the spinner is
        // left without an adapter.
        List<String> lstPoste = new Entrepot(this).getListeEntrepots();
        if( lstPoste.size() > 0 ) {
            lstPoste.add(0, "     " + getString(R.string.pref_choisirentrepot));
            for ( String idEntre :  lstPoste) {
                // Matching uses indexOf, so the saved id may appear anywhere in a row, and the
                // header row is checked too; with no saved id the loop stops at position 0.
                if ( idEntrepot == null || idEntrepot.isEmpty() || idEntre.indexOf(idEntrepot) >= 0 ) {
                    choix = pos;
                    break;
                }
                pos++;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, lstPoste);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spEntrepot.setAdapter(adapter);

            spEntrepot.setEnabled(true);
            spEntrepot.setFocusable(true);
            spEntrepot.setFocusableInTouchMode(true);
            spEntrepot.requestFocusFromTouch();

            // Setting the selection after the adapter makes spEntrepot call its item listener,
            // which compares the id with the stored one before changing anything.
            spEntrepot.setSelection((idEntrepot != null && !idEntrepot.isEmpty() && Integer.parseInt(idEntrepot) > 0
                    && spEntrepot.getAdapter().getCount() > 0) ? choix : 0);
            // choix stays 0 when there is no saved store or no row matches, and the user is then
            // asked to choose.
            if( spEntrepot.getAdapter().getCount() > 0 && choix == 0) {
                oTools.msgToast(this, getString(R.string.auth_choisirentrepot), true);
            }
        }
    }

    // REMPLISSAGE DE LA LISTE DÉROULANTE DES PICKERS
    public void remplirSpinnerPiker() {
        spPickers.setSelection(0);
        spPickers.setAdapter(null);
        List<String> lstPickers = new Picking(contexte).getListePickers();
        int choix = 0, pos = 0;
        if( lstPickers.size() > 0 ) {
            lstPickers.add(0, "     " + getString(R.string.auth_selnom));

            for ( String nomLivreur :  lstPickers) {
                String idResponsable = "";
                if( pos > 0 ) {
                    idResponsable = nomLivreur.substring(0, 4);
                }
                if ( idPicker != null && !idPicker.isEmpty()
                        && idResponsable != null && !idResponsable.isEmpty()
                        && idPicker.equals(idResponsable) ) {
                    choix = pos;
                    break;
                }
                pos++;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, lstPickers);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spPickers.setAdapter(adapter);

            spPickers.setEnabled(true);
            spPickers.setFocusable(true);
            spPickers.setFocusableInTouchMode(true);
            spPickers.requestFocusFromTouch();

            // Integer.parseInt expects idPicker to be numeric, as the spinner listener only stores
            // numeric prefixes.
            spPickers.setSelection((idPicker == null || idPicker.isEmpty() || Integer.parseInt(idPicker) <= 0
                    || spPickers.getAdapter().getCount() <= 0) ? 0 : choix);
            if( spPickers.getAdapter().getCount() > 0 ) {
                // Shown whenever the list is filled, even when a picker was preselected.
                oTools.msgToast(this, getString(R.string.livrer_sel_livreur), false);
            }
        }
    }

    /**
     * A picker belongs to one store, so changing store first forgets the saved user and disables
     * submission.
     */
    private void miseAjourEntrepot(final String idEntrepot_) {
        this.btnSubmit.setEnabled(false);
        // DANS TOUS LES CAS : On vide l'usager
        oConfig.setParam("idUsager", "");
        oConfig.setParam("nomUsager", "");
        idPicker = "";
        nomPicker = "";

        // SI LE SPINNER A DES VALEURS : IL FAUT D'ABORD LE NETTOYER
        this.spPickers.setSelection(0);
        // The old adapter is dropped before the async reload so names from the previous store
        // cannot be chosen in the meantime.
        this.spPickers.setAdapter(null);

        this.miseAjourPickers(idEntrepot_);

        // When called from the store listener, the idEntrepot field already holds the same value
        // as idEntrepot_.
        this.miseAjourEmplacements();
    }

    private void miseAjourPickers(String idEntrepot_) {
        /**
         * Chargement de la liste des pickers de l'entrepot
         */
        new Picking(this).loadPickers(idEntrepot_, new InterfaceBooleenne() {
            @Override
            public void wasMade(boolean success) {
                if( success ) {
                    remplirSpinnerPiker();
                }
            }
        });
    }

    private void miseAjourEmplacements() {
        // This uses the idEntrepot field rather than the parameter. The toast appears only on
        // success.
        new Emplacements(this).loadEmplacements(idEntrepot, new InterfaceBooleenne() {
            @Override
            public void wasMade(boolean success) {
                if (success) oTools.msgToast(contexte, contexte.getString(R.string.sync_locations_updated), true);
            }
        });
    }

    /**
     * Validates in order: a four-character store id, then a picker, then a non-empty password;
     * each failure shows a message and moves focus back to the missing choice.
     */
    private void sendLogin() {
        Log.d(TAGLOG, "sendLogin(): idEntrepot=" + idEntrepot + " / idPicker=" + idPicker);
        if( idEntrepot != null && !idEntrepot.isEmpty() && idEntrepot.length() == 4 ) {
            if( idPicker != null && !idPicker.isEmpty() ) {
                // On valide le mot de passe et l'utilisateur
                password = etPassword.getText().toString().trim();
                if( password == null || password.isEmpty() ) {
                    etPassword.requestFocus();
                    oTools.dialogue(contexte, getString(R.string.auth_passw),
                            getString(R.string.msg_invalide_password), 4);
                } else {
                    JSONObject jsonParamsFonction = new JSONObject();
                    try {
                        jsonParamsFonction.put("idEntrepot", idEntrepot);
                        jsonParamsFonction.put("idUser", idPicker);
                        jsonParamsFonction.put("password", password);

                        Log.d(TAGLOG, "sendLogin(): " + "idPicker=" + idPicker);
                        // Authentifier reports the result through the callback, so the outcome is
                        // handled only after the check completes.
                        new Authentifier(contexte, 5, jsonParamsFonction, new InterfaceBooleenne() {
                            @Override
                            public void wasMade(boolean isAuthenticated) {
                                Log.d(TAGLOG, "sendLogin(): " + "isAuthenticated=" + isAuthenticated);

                                // With the short-circuit, saveLogin only runs once authentication
                                // has succeeded, and the screen closes only when the three main
                                // parameters were saved.
                                if( isAuthenticated && saveLogin() ) {
                                    sortie();
                                } else {
                                    // Nettoyer le champ de texte
                                    etPassword.setText("") ;
                                }
                            }
                        });
                    } catch (JSONException e) {
                        Log.d(TAGLOG, "sendLogin() -> EncodingException: " + e.getMessage());
                    }
                }
            } else {
                oTools.dialogue(contexte, getString(R.string.mnu_liv_login), getString(R.string.auth_msg1), 4);
                spPickers.requestFocusFromTouch();
            }
        } else {
            oTools.msgToast(contexte, getString(R.string.msg_necessaire) + " " + getString(R.string.auth_sel_Store), false);
            oTools.dialogue(contexte, getString(R.string.auth_store), getString(R.string.auth_sel_Store), 1);
            spEntrepot.requestFocusFromTouch();
        }
    }

    /**
     * The && chain stops at the first setParam that returns false; lastAppLogin and dateLogin are
     * only written after all three succeed, and their own results do not affect the return value.
     */
    private boolean saveLogin() {
        boolean passed = oConfig.setParam("login", "1")
                && oConfig.setParam("idUsager", idPicker)
                && oConfig.setParam("nomUsager", nomPicker);
        if( passed ) {
            oConfig.setParam("lastAppLogin", "5");
            oConfig.setParam("dateLogin", oTools.getMaintenant());
        }

        return passed;
    }

    /**
     * Single exit point used by the exit button, the offline check and a successful login.
     */
    private void sortie() {
        finish();
    }
}
