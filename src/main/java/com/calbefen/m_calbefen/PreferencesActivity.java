/*
 * Lets the user enter a seven-digit company code and pick a warehouse, then stores both through
 * Configuration. Controls are bound and listeners attached on each resume. A valid code entered in
 * the company field either refills the spinner from the stored warehouses or clears the stored
 * warehouse and loads the new company's list through Entrepot, whose callback refills the spinner.
 * Choosing a spinner entry takes a four-digit warehouse id from the start of the text and enables
 * Save only when it differs from the stored one. Save writes the changed values and backs up the
 * configuration.
 */
package com.calbefen.m_calbefen;

import android.content.Context;
import android.os.Bundle;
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

import java.util.List;

public class PreferencesActivity extends AppCompatActivity {

    /**
     * Kept as a field so the anonymous listeners can pass the activity, since inside them `this`
     * is the listener object.
     */
    private final Context contexte = this;
    private final String TAGLOG = "PreferencesActivity";
    private Outils oTools;
    private Configuration oConfig;
    /**
     * idEntrepot and nomEntrepot are set by the spinner listener and read later by
     * save_preferences, so they carry the current selection between the two.
     */
    private String strTmp, selSpinner, idCompagnie, idEntrepot, nomEntrepot;

    private InputMethodManager inputKey;
    private EditText et_Compagnie;
    private Spinner spEntrepot;
    private Button btn_exit, btn_save, btn_refresh;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Controles associés à la vue
        initControls();

        // Verifier le code de compagnie a la perte du focus
        et_Compagnie.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
            // Only emptiness is checked when focus leaves the field; length and value are checked
            // when the keyboard action is sent.
            if (!hasFocus) {
                String codeCompagnie = et_Compagnie.getText().toString().trim();
                Log.d(TAGLOG, "setOnFocusChangeListener(): codeCompagnie=" + codeCompagnie);

                // Code de compagnie vide
                if (codeCompagnie == null || codeCompagnie.isEmpty()) {
                    oTools.dialogue(contexte, getString(R.string.pref_compagnie), getString(R.string.msg_invalide_compagnie), 2);
                    et_Compagnie.requestFocus();
                }
            }
            }
        });

        et_Compagnie.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
                    String codeCompagnie = et_Compagnie.getText().toString().trim();
                    Log.d(TAGLOG, "setOnEditorActionListener(): codeCompagnie=" + codeCompagnie);

                    // The checks run in order, so parseInt only sees strings of exactly seven
                    // characters: "0001234" is accepted, while "0000000" and "123" are rejected
                    // and focus returns to the field.
                    if (codeCompagnie == null || codeCompagnie.isEmpty() || codeCompagnie.length() != 7 || Integer.parseInt(codeCompagnie) <= 0) {
                        oTools.dialogue(contexte, getString(R.string.pref_compagnie), getString(R.string.msg_invalide_compagnie), 2);
                        et_Compagnie.requestFocus();

                    } else {
                        inputKey.showSoftInput(et_Compagnie, 0);

                        // Meme compagnie : remplir le Spinner avec les entrepots connus
                        if (codeCompagnie.equals(oConfig.getParam("idCompagnie"))) {
                            remplirSpinnerEntrepots();
                        } else {
                            oConfig.setParam("idCompagnie", codeCompagnie);

                            // Effacer l'ancien entrepot
                            oConfig.setParam("idEntrepot","");
                            // The stored warehouse is blanked before loading so that a warehouse
                            // of the old company is not kept with the new one.
                            chargerEntrepot(codeCompagnie);
                        }
                        // Returning true consumes the keyboard action; an invalid code falls
                        // through to return false so the default action still runs.
                        return true;
                    }
                }
                return  false;
            }
        });

        // Control effectue sur Spinner
        spEntrepot.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                selSpinner = parent.getItemAtPosition(position).toString().trim();
                Log.d(TAGLOG, "setOnFocusChangeListener(): selSpinner=" + selSpinner);
                // Entries are expected to begin with a four-character id. For "0123 - Main" the
                // first four characters "0123" give 123. An entry of four characters or fewer, or
                // one whose first four characters fail seulementChiffres, gives 0 and keeps Save
                // disabled.
                int idObjet = selSpinner == null || selSpinner.isEmpty() || selSpinner.length() <= 4
                        || !oTools.seulementChiffres(selSpinner.substring(0,4)) ? 0 : new Integer(selSpinner.substring(0,4));

                if (idObjet == 0) {
                    btn_save.setEnabled(false);
                    oTools.msgToast(contexte, getString(R.string.msg_necessaire)+" "+ getString(R.string.pref_sel_Store), false);
                    spEntrepot.requestFocusFromTouch();
                } else {
                    // The four-character text is kept rather than the parsed number, so "0123"
                    // compares equal to the stored parameter text.
                    idEntrepot = selSpinner.substring(0,4);

                    // Le nom de l'Entrepot s'extrait à partir de la BD
                    Entrepot oEntrepot = new Entrepot(contexte);
                    nomEntrepot = oEntrepot.getNomShort(idEntrepot);

                    // Extraire le nom de l'Entrepot fourni avec idEntrepot
                    if(nomEntrepot == null || nomEntrepot.isEmpty()) nomEntrepot = selSpinner.substring(7).trim();

                    // Selecting the warehouse that is already stored leaves Save disabled; only a
                    // different positive id enables it.
                    if (idEntrepot != null && !idEntrepot.isEmpty() && Integer.parseInt(idEntrepot)>0 && !idEntrepot.equals(oConfig.getParam("idEntrepot"))) {
                        oTools.msgToast(contexte, getString(R.string.txt_appuyez)+" "+ getString(R.string.btn_save), false);
                        btn_save.setEnabled(true);
                        btn_save.setFocusable(true);
                    } else {
                        btn_save.setEnabled(false);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                oTools.msgToast(contexte, getString(R.string.msg_necessaire)+" "+ getString(R.string.pref_sel_Store), false);
            }
        });


        //
        // Rafraichir la liste d'entrepots
        //
        btn_refresh.setOnClickListener(new View.OnClickListener() {

            // The code is read on each click, so the refresh uses the text currently in the field.
            @Override
            public void onClick(View view) {
                final String codeCompagnie = et_Compagnie.getText().toString().trim();
                Entrepot oEntrepot = new Entrepot(contexte);
                // loadEntrepots reports through a callback, and the spinner is rebuilt only when
                // it passes true.
                oEntrepot.loadEntrepots(codeCompagnie, new InterfaceBooleenne() {
                    @Override
                    public void wasMade(boolean response) {
                        if(response) remplirSpinnerEntrepots();
                    }
                });
            }
        });


        //
        // Sauvegarde des Préférences
        //
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                save_preferences();
            }
        });


        //
        // Sortir de Préférences
        //
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                exit_preferences();
            }
        });
    }


    /**
     * Associer les objets des controles avec les identificateurs de activity_preferences.xml
     */
    private void initControls() {
        // Outils is the Application object, cast once and reused across resumes.
        if (oTools == null) oTools = ((Outils) getApplication());
        if (oConfig == null) oConfig = new Configuration(this);

        // The offline dialog is informational; setup continues even without a connection.
        if (!oTools.isConnected()) {
            oTools.dialogue(contexte, getString(R.string.txt_wifi), getString(R.string.msg_offline)+"\n"+ getString(R.string.msg_checkwifi), 4);
        }

        if (inputKey == null) {
            inputKey = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        idCompagnie = oConfig.getParam("idCompagnie");
        idEntrepot = oConfig.getParam("idEntrepot");

        if (spEntrepot == null) spEntrepot = findViewById(R.id.pref_sp_store);
        spEntrepot.setEnabled(true);
        if (btn_save == null) btn_save = findViewById(R.id.pref_save);
        if (btn_refresh == null) btn_refresh = findViewById(R.id.pref_refresh);
        if (btn_exit == null) btn_exit = findViewById(R.id.pref_exit);
        // Save starts disabled on each resume; only a spinner selection enables it.
        btn_save.setEnabled(false);

        if (et_Compagnie == null) et_Compagnie = findViewById(R.id.pref_idCompagnie);
        et_Compagnie.setFocusable(true);

        // Afficher l'identifiant de la compagnie sauvegardee
        // Sinon, la première fenêtre a laquelle accédera l'usager
        if (idCompagnie == null || idCompagnie.isEmpty() || idCompagnie.length() != 7 || Integer.parseInt(idCompagnie)<=0) {
                    et_Compagnie.requestFocus();

        } else {
            // Afficher la compagnie
            et_Compagnie.setText(idCompagnie);

            // Charger la liste d'entrepots
            Entrepot oEntrepot = new Entrepot(this);
            // The warehouse list is loaded only when compterEntrepots reports none; otherwise the
            // spinner is filled from what is already stored.
            if (oEntrepot.compterEntrepots() <= 0) {
                chargerEntrepot(idCompagnie);
            } else {
                remplirSpinnerEntrepots();
            }
        }
    }


    /**
     * Obtenir la liste d'entrepots et remplir le Spinner en selectionnant l'entrepot par defaut.
     */
    private void remplirSpinnerEntrepots() {
        // The old adapter is dropped before the list is rebuilt.
        spEntrepot.setSelection(0);
        spEntrepot.setAdapter(null);

        // Extraire le nom des entrepots de la BD
        Entrepot oEntrepot = new Entrepot(this);
        List <String> listeEntrepots = oEntrepot.getListeEntrepots();

        if (listeEntrepots.size() > 0) {
            // A placeholder goes at index 0, so position 0 always means that no warehouse has been
            // chosen.
            listeEntrepots.add(0, "     "+ getString(R.string.pref_choisirentrepot));

            // Rechercher l'entrepot par defaut dans la liste d'entrepots
            int iPosition = 0;
            boolean trouve = false;
            for (String oStore : listeEntrepots) {
                // Matches on substring: the first entry containing idEntrepot wins. For example,
                // "0123" finds "0123 - Main". An empty idEntrepot matches the placeholder at index
                // 0, because indexOf("") is 0.
                if (oStore.indexOf(idEntrepot) >= 0) {
                    trouve = true;
                    break;
                }
                iPosition += 1;
            }
            // Entrepot par defaut absent : premiere position
            if (!trouve) iPosition = 0;

            // Remplir le Spinner avec la liste d'entrepots
            ArrayAdapter <String> dataAdapter = new ArrayAdapter <> (this, android.R.layout.simple_spinner_item, listeEntrepots);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spEntrepot.setAdapter(dataAdapter);

            spEntrepot.setEnabled(true);
            spEntrepot.setFocusable(true);
            spEntrepot.setFocusableInTouchMode(true);
            spEntrepot.requestFocusFromTouch();
            spEntrepot.requestFocus();

            // Selectionner l'entrepot par defaut seulement s'il est valide
            spEntrepot.setSelection(idEntrepot == null || idEntrepot.isEmpty() || Integer.parseInt(idEntrepot)<=0 || spEntrepot.getAdapter().getCount() <= 0 ? 0 : iPosition);

            // Position 0 means no stored warehouse was found, so the user is prompted to choose
            // one.
            if (spEntrepot.getAdapter().getCount() > 0 && iPosition == 0)
                oTools.msgToast(this, getString(R.string.auth_choisirentrepot), false);
        }
    }


    /**
     * Charger la liste d'entrepots
     * @param codeCompagnie identifiant de compagnie
     */
    private void chargerEntrepot(String codeCompagnie) {
        Entrepot oEntrepot = new Entrepot(contexte);
        // Loading replaces the stored list for this company, and the spinner is rebuilt only when
        // the load reports success.
        oEntrepot.loadEntrepots(codeCompagnie, new InterfaceBooleenne() {
            @Override
            public void wasMade(boolean response) {
                if (response) remplirSpinnerEntrepots();
            }
        });
    }


    private void save_preferences() {
        boolean success = false;

        // Enregistrer le nouveau idCompagnie si modifié (incluant celle par défaut)
        String codeCompagnie = et_Compagnie.getText().toString().trim();
        // The company is written only when it is non-empty, positive and different from the stored
        // value; idCompagnie is then updated to match.
        if (codeCompagnie != null && !codeCompagnie.isEmpty() && Integer.parseInt(codeCompagnie)>0 && !codeCompagnie.equals(oConfig.getParam("idCompagnie"))) {
            success = oConfig.setParam("idCompagnie", codeCompagnie);
            idCompagnie = codeCompagnie;

            // Charger une liste a jour d'entrepots!
            if (oTools.isConnected()) {
                oTools.msgToast(this, getString(R.string.msg_updating_stores), false);
                // The spinner is refilled with the new company's warehouses once they are loaded.
                chargerEntrepot(codeCompagnie);
            }
        }

        // Enregistrer le nouveau idEntrepot si modifié (incluant celle par défaut)
        if (idEntrepot != null && !idEntrepot.isEmpty() && Integer.parseInt(idEntrepot)>0 && !idEntrepot.equals(oConfig.getParam("idEntrepot"))) {
            // Changing the warehouse also blanks updateEmplacements and updateRemisage.
            success = oConfig.setParam("idEntrepot", idEntrepot);
            oConfig.setParam("updateEmplacements","");
            oConfig.setParam("updateRemisage","");
        }

        // Associer le nouveau nomEntrepot si modifié..
        if(nomEntrepot != null && !nomEntrepot.isEmpty()) {
            // The name is written whenever it is non-empty, even if unchanged, so any selection
            // with a name makes success true. Success reflects the last setParam call made.
            success = oConfig.setParam("nomEntrepot", nomEntrepot);
        }

        // Force une nouvelle entente
        if (success) {
            // Deconnecter l'usager pour le reauthentifier
            LogoutUsager oLogout = new LogoutUsager(this);
            // The confirmation toast appears only when at least one of the writes above ran and
            // the last of them returned true.
            oTools.msgToast(contexte, getString(R.string.msg_success), false);
        }

        // Save is disabled after every attempt, and the configuration is backed up whether or not
        // anything was written.
        btn_save.setEnabled(false);
        oConfig.backupConfiguration();
    }


    /**
     * Closes the screen; a selection that was not saved is discarded.
     */
    private void exit_preferences() { this.finish(); }

}
