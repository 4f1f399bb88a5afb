/*
 * Drives the login screen: it checks connectivity and the saved company id, fills a warehouse
 * spinner, then guides the user through warehouse, four-character user id and password before
 * submitting. Each onResume calls initControls and rewires every listener, swapping out the
 * previous text watchers. setFocusEntrees moves focus from step to step and turns the submit
 * button off at each step but the last. On submit, Authentifier checks the credentials for the
 * resolved module; on success miseAjourEmplacements may reload locations, after which the activity
 * finishes. A missing company id opens PreferencesActivity, and an empty local warehouse list is
 * first fetched from the server.
 */
package com.calbefen.m_calbefen;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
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

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * The activity itself, used as the Context inside anonymous listeners where this would mean
     * the listener.
     */
    private final Context contexte = LoginActivity.this;
    private final int etatLogin = 0;
    private final Boolean ajour = false;

    private Configuration oConfig;
    private Outils oTools;
    private Traqueur gps;

    private TextView tv_idcie;
    private EditText et_idUser;
    private EditText et_mpUser;
    private TextWatcher watcherIdUser, watcherMpUser;
    private Button btnSubmit;
    private Button btnExit;
    private Spinner spEntrepot;

    private InputMethodManager inputKey;
    private final String TAGLOG = "LoginActivity";

    private String idEntrepot;
    private String nomEntrepot;
    private String idUsager;
    private String nomUsager;
    private String idCompagnie;
    private String password;

    private ContentValues configTablet;

    private String strResultat;
    private String strRequet;
    private String strTmp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only inflates the layout; views and listeners are set up in onResume so they are set up
        // again each time the activity returns to the foreground.
        setContentView(R.layout.activity_login);
    }


    @Override
    protected void onResume() {
        super.onResume();

        // Must run before the listeners below: it binds the views they use, and it may open the
        // preferences screen or finish the activity.
        initControls();

        // sélection de l'entreprot

        spEntrepot.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                String item = adapterView.getItemAtPosition(i).toString().trim();

                // Taken from the spinner's selected item, so the prompt entry at position 0 gives
                // an empty id.
                idEntrepot = getIdEntrepotFromSpinner();

                if (idEntrepot != null && !idEntrepot.isEmpty()) {
                    // Keeps the label from character 7 on as the warehouse name; e.g. a
                    // 10-character label keeps its last 3 characters.
                    nomEntrepot = item.substring(7);
                    setFocusEntrees(2);
                } else {
                    // An empty id shows a toast and returns focus to the spinner.
                    oTools.msgToast(contexte, getString(R.string.msg_necessaire) + " " + getString(R.string.auth_sel_Store), true);
                    setFocusEntrees(1);
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
                oTools.msgToast(contexte, getString(R.string.msg_necessaire) + " " + getString(R.string.auth_sel_Store), false);
            }
        });


        // sélection / saisi du champ ID Usager

        et_idUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // On gaining focus, a field holding only whitespace is emptied.
                if (b) {
                    String strTmp = et_idUser.getText().toString().trim();
                    if (strTmp.isEmpty()) {
                        et_idUser.setText("");
                    }
                }
            }
        });

        // onResume runs on every return to the activity; removing the previous watcher keeps one
        // per field instead of adding another each time.
        if(watcherIdUser != null) et_idUser.removeTextChangedListener(watcherIdUser);
        et_idUser.addTextChangedListener(watcherIdUser = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                idUsager = et_idUser.getText().toString().trim();
                // Exactly four characters after trimming jumps to the password field; e.g. typing
                // "1234" moves on at the fourth key.
                if (idUsager != null && !idUsager.isEmpty() && idUsager.length() == 4) {
                    setFocusEntrees(3);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        et_idUser.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionKey, KeyEvent event) {

                boolean avancer = false;

                // Done, Go or Next advance only with a four-character id; returning false
                // otherwise leaves the key event unconsumed.
                if (actionKey == EditorInfo.IME_ACTION_DONE || actionKey == EditorInfo.IME_ACTION_GO || actionKey == EditorInfo.IME_ACTION_NEXT) {

                    idUsager = et_idUser.getText().toString().trim();

                    if (idUsager != null && !idUsager.isEmpty() && idUsager.length() == 4) {
                        avancer = true;
                    }

                    if (avancer) {
                        setFocusEntrees(3);
                    }
                }
                return avancer;
            }
        });


        // saisi du champ MP

        et_mpUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    // Reads the user id field, not the password: if the id is still empty, focus
                    // goes back to it.
                    String strTmp = et_idUser.getText().toString().trim();
                    if (strTmp.isEmpty()) {
                        setFocusEntrees(2);
                    }
                }
            }
        });

        if(watcherMpUser != null) et_mpUser.removeTextChangedListener(watcherMpUser);
        et_mpUser.addTextChangedListener(watcherMpUser = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                String strPassword = et_mpUser.getText().toString().trim();
                // Submit is on only while the trimmed password has at least 4 characters; e.g.
                // "abc" turns it off and "abcd" turns it on.
                btnSubmit.setEnabled(strPassword != null && !strPassword.isEmpty() && strPassword.trim().length() >= 4);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        et_mpUser.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionKey, KeyEvent event) {
                if (actionKey == EditorInfo.IME_ACTION_DONE || actionKey == EditorInfo.IME_ACTION_GO || actionKey == EditorInfo.IME_ACTION_NEXT) {

                    password = et_mpUser.getText().toString().trim();

                    if (password != null && !password.isEmpty() && password.length() >= 4) {
                        // Case 9 hides the keyboard and enables submit.
                        setFocusEntrees(9);
                    } else {
                        btnSubmit.setEnabled(false);
                    }
                }
                // Consumes the keyboard action only when submit ended up enabled.
                return btnSubmit.isEnabled();
            }
        });


        // action de l'object Button

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendLogin();
            }
        });


        // action de fermer l'activité

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exit_login();
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the location tracking started in initControls.
        gps.gpsStop();
    }


    // ======================================================================================================

    private void initControls() {

        // Each guard lets onResume call this repeatedly without recreating objects or looking
        // views up again.
        if (oTools == null) {
            oTools = (Outils) getApplication();
        }

        if (oConfig == null) {
            oConfig = new Configuration(this);
        }

        // localiser le appareil

        if (gps == null) {
            gps = new Traqueur(this);
        }
        // A fresh location lookup is requested on every resume.
        gps.getCoordonnees();

        // pas de wifi

        if (!oTools.isConnected()) {
            // With no connection a dialog is shown and finish() is called, yet the rest of this
            // method still runs.
            oTools.dialogue(this, getString(R.string.txt_wifi), getString(R.string.msg_offline) + "\n" + getString(R.string.msg_checkwifi), 1);
            exit_login();
        }

        if (inputKey == null) {
            inputKey = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        if (spEntrepot == null) {
            spEntrepot = (Spinner) findViewById(R.id.sp_entrepot);
        }

        if (btnSubmit == null) {
            btnSubmit = (Button) findViewById(R.id.btn_login);
        }
        // Submit starts off on each resume; only the password watcher, the password editor action
        // or setFocusEntrees(9) turn it on.
        btnSubmit.setEnabled(false);

        if (btnExit == null) {
            btnExit = (Button) findViewById(R.id.btn_exitLogin);
        }

        if (et_idUser == null) {
            et_idUser = (EditText) findViewById(R.id.id_user);
        }

        if (et_mpUser == null) {
            et_mpUser = (EditText) findViewById(R.id.mp_user);
        }

        if (tv_idcie == null) {
            tv_idcie = (TextView) findViewById(R.id.tv_idcie);
        }

        // Saved configuration supplies the company and the warehouse; idEntrepot here decides
        // which spinner entry is preselected.
        idCompagnie = oConfig.getParam("idCompagnie");
        idEntrepot = oConfig.getParam("idEntrepot");
        nomEntrepot = oConfig.getParam("nomEntrepot");


        // Validation du id du compagnie, sert ŕ signifier si les préferences
        // ont été configuré et obliger l'utilisateur ŕ le faire si n'a pas encore de valeur

        if (idCompagnie != null && !idCompagnie.isEmpty() && idCompagnie.length() >= 7 && Integer.parseInt(idCompagnie) > 0) {

            // Reached only when the company id has at least 7 characters and parses to a positive
            // int, e.g. "0001234"; otherwise the preferences screen opens instead.
            tv_idcie.setText(idCompagnie);

            Entrepot entrepot = new Entrepot(this);
            // With local warehouses the spinner is filled now; with none they are fetched from the
            // server, and miseAjourEntrepots fills the spinner once the load reports success.
            int nbEntrepots = entrepot.compterEntrepots();
            if (nbEntrepots > 0) {
                remplirSpinnerEntrepots();
            } else {
                miseAjourEntrepots(idCompagnie);
            }

            setFocusEntrees(2);

        } else {
            lancerPreferencesActivity();
        }

        // A 7-character company id plus a 4-character saved warehouse id also sends focus to the
        // user id field.
        if (idCompagnie != null && !idCompagnie.isEmpty() && Integer.parseInt(idCompagnie) > 0 && idCompagnie.length() == 7) {
            if (idEntrepot != null && !idEntrepot.isEmpty() && idEntrepot.length() == 4) {
                setFocusEntrees(2);
            }
        }
    }


    // ======================================================================================================

    // 1: entrepôt, 2: id usager, 3: mot de passe, 9: bouton de connexion actif
    private void setFocusEntrees(int cas) {

        // Cases 1, 2 and 3 turn submit off, so only case 9 turns it on; cases 2 and 3 also raise
        // the soft keyboard on their field, and unknown values do nothing.
        switch (cas) {
            case 3:
                et_mpUser.setEnabled(true);
                et_mpUser.setFocusable(true);
                et_mpUser.requestFocus();
                inputKey.showSoftInput(et_mpUser, InputMethodManager.SHOW_IMPLICIT);
                btnSubmit.setEnabled(false);
                break;

            case 9:
                inputKey.hideSoftInputFromWindow(et_mpUser.getWindowToken(), 0);
                btnSubmit.setEnabled(true);
                btnSubmit.setFocusable(true);
                break;

            case 2:
                et_idUser.setEnabled(true);
                et_idUser.setFocusable(true);
                et_idUser.requestFocus();
                inputKey.showSoftInput(et_idUser, InputMethodManager.SHOW_IMPLICIT);
                btnSubmit.setEnabled(false);
                break;

            case 1:
                spEntrepot.clearFocus();
                spEntrepot.setEnabled(true);
                spEntrepot.requestFocusFromTouch();
                btnSubmit.setEnabled(false);
                break;

            default:
                break;
        }
    }


    // ======================================================================================================

    private String getIdEntrepotFromSpinner() {

        // Returns the first four characters of the selected label when they pass seulementChiffres
        // and parse to a positive number, otherwise an empty string; e.g. "0123 Nord" gives "0123"
        // and "0000 Nord" gives "".
        String item = "";
        String id = "";

        if(spEntrepot.getSelectedItem() != null){
            item = spEntrepot.getSelectedItem().toString().trim();
        }

        // The label must be longer than 4 characters, so a bare four-digit label also yields an
        // empty id.
        if (item != null && !item.isEmpty() && item.length() > 4 && oTools.seulementChiffres(item.substring(0, 4))) {
            int i = new Integer(item.substring(0, 4));
            if (i > 0) {
                id = item.substring(0, 4);
            }
        }
        return id;
    }


    // ======================================================================================================

    private void remplirSpinnerEntrepots() {

        Entrepot entrepots = new Entrepot(this);

        List<String> liste = entrepots.getListeEntrepots();

        // With no warehouses the spinner is left as it was.
        if (liste.size() > 0) {

            // Inserts a prompt entry at position 0, so warehouses start at position 1 and choosing
            // the prompt yields an empty id.
            liste.add(0, "     " + getString(R.string.pref_choisirentrepot));

            // positionner sur le nom d'entrepot
            int position = 0, i = 0;
            // Picks the first entry whose text contains the saved idEntrepot; e.g. "0123" found in
            // the second warehouse's label selects position 2. With no match position stays 0, the
            // prompt.
            Iterator it = liste.iterator();
            while (it.hasNext()) {
                String elem = (String) it.next();
                if (elem.indexOf(idEntrepot) >= 0) {
                    position = i;
                    break;
                }
                i++;
            }

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, liste);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spEntrepot.setAdapter(adapter);


            spEntrepot.setEnabled(true);
            spEntrepot.setFocusable(true);
            spEntrepot.setFocusableInTouchMode(true);
            spEntrepot.requestFocusFromTouch();

            // A missing or non-positive saved id forces the prompt entry even if the search
            // matched.
            if (idEntrepot == null || idEntrepot.isEmpty() || Integer.parseInt(idEntrepot) <= 0 || spEntrepot.getAdapter().getCount() <= 0) {
                position = 0;
            }

            spEntrepot.setSelection(position);

            if (spEntrepot.getAdapter().getCount() > 0) {
                oTools.msgToast(this, getString(R.string.auth_choisirentrepot), false);
            }

        }
    }


    // ======================================================================================================

    private void sendLogin() {

        // Needs a user id and a non-empty password; the password is re-read from the field rather
        // than taken from the editor action.
        Log.d(TAGLOG, "sendLogin(): idEntrepot=" + idEntrepot + " / idUsager=" + idUsager);

        if (idUsager != null && !idUsager.isEmpty()) {

            password = et_mpUser.getText().toString().trim();

            if (password != null && !password.isEmpty()) {

                JSONObject paramLoginJson = new JSONObject();

                try {
                    paramLoginJson.put("idEntrepot", idEntrepot);
                    paramLoginJson.put("idUser", idUsager);
                    paramLoginJson.put("password", password);

                    // The module comes from currentModule, then lastAppLogin, then "3"; e.g. an
                    // empty currentModule with lastAppLogin "5" gives module 5.
                    String currentModule = oConfig.getParam("currentModule");

                    if (currentModule == null || currentModule.isEmpty()) {
                        currentModule = oConfig.getParam("lastAppLogin");
                    }

                    if (currentModule == null || currentModule.isEmpty()) {
                        currentModule = "3";
                    }

                    int testModule = Integer.valueOf(currentModule);

                    // The callback gets the login outcome: success loads locations for the chosen
                    // warehouse, failure clears the password, which turns submit off through its
                    // watcher.
                    Authentifier login = new Authentifier(contexte, testModule, paramLoginJson, new InterfaceBooleenne() {
                        @Override
                        public void wasMade(boolean fait) {
                            if (fait) {
                                miseAjourEmplacements(idEntrepot);
                            } else {
                                et_mpUser.setText("");
                            }

                        }
                    });

                } catch (JSONException jex) {
                    Log.d(TAGLOG, "sendLogin() -> EncodingException: " + jex.getMessage());
                }
            } else {
                et_mpUser.requestFocus();
                oTools.msgToast(contexte, getString(R.string.txt_entre) + " " + getString(R.string.auth_passw), false);
            }
        } else {
            oTools.msgToast(contexte, getString(R.string.msg_necessaire) + " " + getString(R.string.auth_sel_Store), false);
            btnSubmit.setEnabled(false);
            spEntrepot.requestFocusFromTouch();
        }
    }


    // ======================================================================================================

    private void miseAjourEmplacements(String idEntrepot) {

        Log.d(TAGLOG, "miseAjourEmplacements(): idEntrepot=" + idEntrepot);

        // With an empty warehouse id nothing is loaded and the activity stays open.
        if (idEntrepot != null && !idEntrepot.isEmpty()) {

            // The module is resolved as in sendLogin: currentModule, then lastAppLogin, then "3".
            String currentModule = oConfig.getParam("currentModule");

            if (currentModule == null || currentModule.isEmpty()) {
                currentModule = oConfig.getParam("lastAppLogin");
            }

            if (currentModule == null || currentModule.isEmpty()) currentModule = "3";

            int testModule = Integer.valueOf(currentModule);

            // seuls les modules 2, 3 et 5 chargent les emplacements
            if (testModule == 2 ||
                    testModule == 3 ||
                    testModule == 5) {

                // For modules 2, 3 and 5 the activity finishes once loadEmplacements reports back,
                // whatever the result; any other module finishes at once.
                Emplacements emplacements = new Emplacements(contexte);

                emplacements.loadEmplacements(idEntrepot, new InterfaceBooleenne() {
                    @Override
                    public void wasMade(boolean fait) {
                        exit_login();
                    }
                });
            }
            else{
                exit_login();
            }
        }
    }


    // ======================================================================================================

    private void miseAjourEntrepots(String idCompagnie) {

        Entrepot entrepots = new Entrepot(contexte);

        // The spinner is filled only when the load reports success; on failure it is left as it
        // was.
        entrepots.loadEntrepots(idCompagnie, new InterfaceBooleenne() {
            @Override
            public void wasMade(boolean fait) {
                if (fait) {
                    remplirSpinnerEntrepots();
                }
            }
        });
    }


    // ======================================================================================================

    private void lancerPreferencesActivity() {
        // Opens the preferences screen on top; when it closes, onResume runs initControls again
        // and re-checks the company id.
        startActivity(new Intent(this, PreferencesActivity.class));
    }


    // ======================================================================================================

    private void exit_login() {
        // Closes the screen; called after login, from the exit button and when there is no
        // connection.
        finish();
    }

}
