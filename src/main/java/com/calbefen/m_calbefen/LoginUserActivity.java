/*
 * Login screen that gets a warehouse, optionally a truck, a user and a password, and sends them
 * for authentication. onCreate reads the launching origin and picks between typing a user id and
 * choosing a user from a list. Each onResume runs initControls, which binds views, reloads the
 * saved selections from Configuration, syncs and fills the warehouse, truck and user spinners, and
 * then attaches listeners. The listeners write idEntrepot, idUser, idCamion and related fields,
 * and sendLogin reads them. On success it may refresh locations before the activity finishes.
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginUserActivity extends AppCompatActivity {
    /**
     * Kept so anonymous listeners can pass the activity as a Context, since inside them `this` is
     * the listener.
     */
    private final Context contexte = this;
    private final String TAGLOG = LoginUserActivity.class.getSimpleName();

    private Outils oTools;
    private Configuration oConfig;
    private Traqueur gps;
    private InputMethodManager inputKey; //utilisé pour masquer le clavier une fois le mot de passe saisi
    /**
     * appOrigine comes from the launching intent and selects titles, colours and which syncs run.
     * typeUsager is 1 when the user id is typed and 2 when it is picked from spUsers.
     */
    private int appOrigine, typeUsager;
    private String idUser, nomUser, password;
    private String idCompagnie, idEntrepot, nomEntrepot;
    private String idCamion, camion;
    /**
     * needUpdateUsers gates every user sync, so a false value turns miseAjourUsers into a no-op.
     * changedEntrepot forces a location reload after login even when the last reload was recent.
     */
    private boolean needUpdateLocations = false, changedEntrepot = false, needUpdateUsers = false;

    private Button btnSubmit, btnRefresh, btnExit;
    private Spinner spEntrepot, spTrucks, spUsers;
    private TextView tvTitre, tvEntrepot, tvUser, tvCompagnie;
    private EditText et_idUser, etPassword;
    private LinearLayout llTruck;
    /**
     * Kept as fields so a later onResume can detach the previous watcher before adding a new one.
     */
    private TextWatcher watcherIdUser, watcherPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_user);

        // The intent must carry extras, because getExtras() is dereferenced directly. A missing
        // "appOrigine" key reads as 0, which falls into the list-selection mode.
        appOrigine = getIntent().getExtras().getInt("appOrigine");

        // -- LE TYPE D'USAGER VA DICTACTE LA FAÇON DE PROCEDER POUR L'AUTHENTIFICATION --
        // Pour les origines 2 à 4 on saisit un id (type 1), sinon on choisit l'usager dans une liste (type 2)
        if(appOrigine >= 2 && appOrigine <= 4)
            typeUsager = 1;
        else
            typeUsager = 2;
        Log.d(TAGLOG, "onCreate(): appOrigine="+ appOrigine +" -> typeUsager="+ typeUsager);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Views and helpers must exist before any listener is attached below. Because this runs on
        // every resume, set*Listener calls replace earlier listeners.
        initControls();

        spEntrepot.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // The selected label is expected to start with a 4-digit id, with the name from
                // index 7 onward.
                String sEntrepot = parent.getItemAtPosition(position).toString().trim();

                // The field is overwritten even when the prompt row is selected, so idEntrepot
                // becomes "" and sendLogin will refuse to proceed.
                idEntrepot = getIdEntrepotFromSpinner();
                if(idEntrepot == null || idEntrepot.isEmpty()) {
                    oTools.msgToast(contexte, getString(R.string.msg_necessaire) +" "+ getString(R.string.auth_sel_Store), true);
                }else{
                    nomEntrepot = sEntrepot.substring(7);

                    // Selecting the warehouse already saved in Configuration, as happens when
                    // remplirSpinnerEntrepots preselects it, is not treated as a change and
                    // triggers no reload.
                    if(!idEntrepot.equals(oConfig.getParam("idEntrepot"))) {
                        changedEntrepot = true;
                        tvEntrepot.setText(nomEntrepot);

                        miseAjourEntrepot(idEntrepot);
                    }
                }
            } // fin de onItemSelected(Spinner)
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            } // fin de onNothingSelected(Spinner)
        }); // fin du setOnItemSelectedListener(Spinner)

        // =========================
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Refresh is only visible in list-selection mode. Forcing needUpdateUsers to true
                // lets the reload run even for origins that set it to false.
                idEntrepot = getIdEntrepotFromSpinner();

                // on ne vide pas la liste, on la remplace à la réception si vs avez des résultats
                needUpdateUsers = true;
                miseAjourUsers(idEntrepot);
            }
        });

        // =========================
        spTrucks.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // A truck list is only meaningful once a warehouse is chosen, so focus is sent
                // back to the warehouse spinner.
                idEntrepot = getIdEntrepotFromSpinner();

                if(hasFocus && (idEntrepot == null || idEntrepot.isEmpty() )) {
                    oTools.msgToast(contexte, getString(R.string.msg_necessaire) +" "+ getString(R.string.auth_sel_Store), true);
                    spEntrepot.requestFocus();
                }
            }
        });

        spTrucks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                String sCamion = parent.getItemAtPosition(position).toString().trim();
                // For a label such as "0012 - Truck A", the id is "0012" and camion becomes "Truck
                // A", the text after the first dash.
                String idCamionTmp = getIdCamionFromSpinner();

                // The prompt row yields an empty id, which leaves the previous idCamion and camion
                // untouched.
                if(idCamionTmp == null || idCamionTmp.isEmpty()) {
                    oTools.msgToast(contexte, getString(R.string.truck_selcam), true);
                }else{
                    idCamion = idCamionTmp;
                    camion = sCamion.substring(sCamion.indexOf("-")+1).trim();
                }
            } // fin de onItemSelected()
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                oTools.msgToast(contexte, getString(R.string.msg_necessaire) +" "+ getString(R.string.auth_selnom), false);
            } // fin de onNothingSelected()
        }); // fin du setOnItemSelectedListener()

        // =========================
        spUsers.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                idEntrepot = getIdEntrepotFromSpinner();

                if(hasFocus && (idEntrepot == null || idEntrepot.isEmpty()) )
                    oTools.msgToast(contexte, getString(R.string.livrer_sel_entrepot), true);
            }
        });

        spUsers.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                String ssUser = parent.getItemAtPosition(position).toString().trim();
                // This call only checks that the row starts with four digits; the id and name are
                // then sliced directly from the label.
                String idUserTmp = getidUserFromSpinner();

                if(idUserTmp != null && !idUserTmp.isEmpty()) {
                    // For a label such as "0042 - Name", idUser is "0042" and nomUser is "Name",
                    // because "0042 - " is exactly seven characters.
                    idUser = ssUser.substring(0, 4);
                    nomUser = ssUser.substring(7).trim();
                }
            } // fin de onItemSelected()
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            } // fin de onNothingSelected()
        }); // fin du setOnItemSelectedListener()

        // =========================
        et_idUser.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // Clears whitespace-only text so the field starts empty when it gains focus.
                    if (et_idUser.getText().toString().trim().isEmpty()) et_idUser.setText("");
                }
            }
        });

        // addTextChangedListener accumulates watchers rather than replacing them, so without this
        // removal every resume would add another copy.
        if(watcherIdUser != null) et_idUser.removeTextChangedListener(watcherIdUser);
        et_idUser.addTextChangedListener(watcherIdUser = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // idUser tracks every keystroke, including partial ids, so sendLogin sends
                // whatever is currently typed.
                idUser = et_idUser.getText().toString().trim();

                // Focus moves to the password as soon as exactly four characters are present; for
                // example, "004" stays and "0042" jumps.
                if(idUser != null && !idUser.isEmpty() && idUser.length() == 4) {
                    etPassword.requestFocus();
                }
            } // fin de afterTextChanged()

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {} // fin de beforeTextChanged()
            public void onTextChanged(CharSequence s, int start, int before, int count) {} // fin de onTextChanged()
        }); // fin de addTextChangedListener()

        et_idUser.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    idUser = et_idUser.getText().toString().trim();
                    // The IME action counts as handled only for a complete 4-character id.
                    // Otherwise the keyboard's default action still applies.
                    if(idUser != null && !idUser.isEmpty() && idUser.length() == 4) {
                        handled = true;
                        etPassword.requestFocus();
                    }
                }
                return handled;
            }
        }); // fin de setOnEditorActionListener()

        // =========================
        etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    // getIdEntrepotFromSpinner never returns null (it defaults to ""), so isEmpty
                    // is called without a null check.
                    if(getIdEntrepotFromSpinner().isEmpty()) {
                        oTools.msgToast(contexte, getString(R.string.msg_necessaire) +" "+ getString(R.string.auth_sel_Store), true);
                        spEntrepot.requestFocus();

                    }else if(getidUserFromSpinner().isEmpty() && et_idUser.getText().toString().trim().isEmpty()) {
                                oTools.msgToast(contexte, getString(typeUsager == 1 ? R.string.auth_enter_id : R.string.auth_selnom), true);

                            if (typeUsager == 1)
                                et_idUser.requestFocus();
                            else
                                spUsers.requestFocus();
                    }
                }
            }
        });

        if(watcherPassword != null) etPassword.removeTextChangedListener(watcherPassword);
        etPassword.addTextChangedListener(watcherPassword = new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // This is the only place the submit button is enabled during typing. For example,
                // "  ab " trims to length 2 and keeps it disabled, while "abcd" enables it.
                String valueToCheck = etPassword.getText().toString();

                btnSubmit.setEnabled(valueToCheck != null && !valueToCheck.isEmpty() && valueToCheck.trim().length() >= 4);
            } // fin de afterTextChanged()
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            } // fin de beforeTextChanged()
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            } // fin de onTextChanged()
        }); // fin de addTextChangedListener()

        etPassword.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if ((actionId == EditorInfo.IME_ACTION_DONE) || (actionId == EditorInfo.IME_ACTION_GO) || (actionId == EditorInfo.IME_ACTION_NEXT)) {
                    String valueToCheck = etPassword.getText().toString().trim();

                    if(valueToCheck == null || valueToCheck.isEmpty() || valueToCheck.length() < 4) {
                        btnSubmit.setEnabled(false);
                    }else {
                        // The keyboard is hidden only for a valid password, so the button it would
                        // cover can be tapped.
                        inputKey.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
                        btnSubmit.setEnabled(true);
                    }
                }
                // The return value reports the button state even for other IME actions, so those
                // count as consumed whenever the button is already enabled.
                return btnSubmit.isEnabled();
            } // fin de onEditorAction()
        }); //fin du setOnEditorActionListener()

        // =========================
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sendLogin();
            } // fin de onClick()
        }); // fin du setOnClickListener()

        // =========================
        btnExit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                sortie();
            } // fin de onClick()
        }); // fin du setOnClickListener()

    } // fin de onResume()

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the tracker that initControls created.
        gps.gpsStop();
    }

    // Méthodes spécifiques à cette classe
    private void initControls() {
        // Each helper and view is created only on the first call, so later resumes reuse the same
        // instances.
        if(inputKey == null)      inputKey = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if(oTools == null)        oTools = (Outils) getApplication(); // contient des fonctions d'usage variés
        if(oConfig == null)       oConfig = new Configuration(this);
        if(gps == null)           gps = new Traqueur(this);

        if(!oTools.isConnected()) {
            oTools.dialogue(this, getString(R.string.txt_wifi), getString(R.string.msg_offline) +"\n" + getString(R.string.msg_checkwifi), 2);
            // finish() only schedules closing, so the rest of this method still runs after the
            // offline dialog.
            sortie();
        }

        // -- Mise à jour des attributs de la classe --
        idCompagnie = oConfig.getParam("idCompagnie");
        // Fields are reloaded from the saved configuration on every resume. A warehouse change
        // survives because miseAjourEntrepot saved it. An unsaved user choice is replaced by the
        // stored one.
        idEntrepot = oConfig.getParam("idEntrepot");
        nomEntrepot = oConfig.getParam("nomEntrepot");
        idUser = oConfig.getParam("idUsager");
        nomUser = oConfig.getParam("nomUsager");

        if(llTruck == null) llTruck =  this.findViewById(R.id.ll_loginn_camion);
        // Hidden by default. Only origin 1 shows the truck row again below.
        llTruck.setVisibility(View.GONE);

        if(tvTitre == null)       tvTitre =  this.findViewById(R.id.tv_user_titre);
        if(tvEntrepot == null)    tvEntrepot =  this.findViewById(R.id.tv_user_login_entrepot);
        if(tvUser == null)        tvUser =  this.findViewById(R.id.lbl_user);
        if(tvCompagnie == null)   tvCompagnie =  this.findViewById(R.id.tv_user_idcie);

        tvCompagnie.setText(idCompagnie);

        if(nomEntrepot != null && !nomEntrepot.isEmpty()) {
            tvEntrepot.setText(nomEntrepot);
        }

        if(spEntrepot == null)     spEntrepot =  this.findViewById(R.id.sp_user_entrepot);
        if(spTrucks == null)       spTrucks =  this.findViewById(R.id.sp_loginn_camion);
        if(spUsers == null)        spUsers =  this.findViewById(R.id.sp_user_login);
        if(et_idUser == null)       et_idUser =  this.findViewById(R.id.id_user_user);
        if(etPassword == null)   etPassword =  this.findViewById(R.id.passw_user);
        if(btnSubmit == null)    btnSubmit =  this.findViewById(R.id.btn_user_login);
        if(btnRefresh == null)   btnRefresh =  this.findViewById(R.id.btn_user_login_refresh);
        if(btnExit == null)      btnExit =  this.findViewById(R.id.btn_user_exit_login);

        // Login starts disabled until the password watcher or editor action sees at least four
        // characters.
        btnSubmit.setEnabled(false);

        // -- LE TYPE D'USAGER VA DICTACTE SI ON DOIT SAISIR UN ID OU CHOISIR UN USAGER PAR SON NOM --
        if(typeUsager == 1) {
            et_idUser.setVisibility(View.VISIBLE);
            spUsers.setVisibility(View.GONE);
            btnRefresh.setVisibility(View.GONE);
        }else{
            spUsers.setVisibility(View.VISIBLE);
            btnRefresh.setVisibility(View.VISIBLE);
            et_idUser.setVisibility(View.GONE);
        }

        // -- Variation selon l'application en cours --
        switch(appOrigine){
            case 1: // Livraison
                needUpdateLocations = false;
                needUpdateUsers = true;

                tvTitre.setText(getString(R.string.mnu_liv_login));
                tvUser.setText(getString(R.string.lbl_livreur));

                //Si la liste de camions est vide on essai une synchro
                if(idEntrepot != null && !idEntrepot.isEmpty()) {
                    if((new Camion(contexte, idEntrepot)).countRecords() <= 0)
                        miseAjourCamions(idEntrepot);
                }
                // This fills the spinner immediately only when records already exist locally,
                // which covers the case where no sync was needed.
                if((new Camion(contexte, idEntrepot)).countRecords() > 0)
                    remplirSpinnerCamion();
                llTruck.setVisibility(View.VISIBLE);

                break;

            case 6: // Garage
                needUpdateLocations = false;
                needUpdateUsers = true;

                tvTitre.setText(getString(R.string.mnu_workshop_login));
                tvUser.setText(getString(R.string.lb_mechanic));

                // The drawable set next becomes the visible background for this origin.
                btnRefresh.setBackgroundColor(R.color.noir);
                btnRefresh.setBackground(getDrawable(R.drawable.bg_charcoal));

                btnSubmit.setBackgroundColor(R.color.noir);
                btnSubmit.setBackground(getDrawable(R.drawable.bg_charcoal));

                btnExit.setBackground(getDrawable(R.drawable.bg_charcoal));

                break;

            case 7: // Garage
                needUpdateLocations = false;
                needUpdateUsers = true;

                tvTitre.setText(getString(R.string.mnu_workshop_login));
                tvUser.setText(getString(R.string.lb_mechanic));

                break;

            case 5:
                // Origins 2, 3 and 5 set needUpdateLocations, so a successful login refreshes
                // locations before closing.
                needUpdateLocations = true;
                needUpdateUsers = true;

                tvTitre.setText(getString(R.string.pick_login));
                tvUser.setText(getString(R.string.lb_picker));

                btnRefresh.setBackgroundColor(R.color.noir);
                btnRefresh.setBackground(getDrawable(R.drawable.btn_violet));

                btnSubmit.setBackgroundColor(R.color.noir);
                btnSubmit.setBackground(getDrawable(R.drawable.btn_violet));

                btnExit.setBackgroundColor(R.color.noir);
                btnExit.setBackground(getDrawable(R.drawable.btn_violet));

                break;

            case 3:
                needUpdateLocations = true;
                needUpdateUsers = false;

                tvTitre.setText(getString(R.string.auth_titre));
                tvUser.setText(getString(R.string.auth_user));

                btnRefresh.setBackgroundColor(R.color.noir);
                btnRefresh.setBackground(getDrawable(R.drawable.btn_vert));

                btnSubmit.setBackgroundColor(R.color.noir);
                btnSubmit.setBackground(getDrawable(R.drawable.btn_vert));

                btnExit.setBackgroundColor(R.color.noir);
                btnExit.setBackground(getDrawable(R.drawable.btn_vert));

                break;

            case 4:
                needUpdateLocations = false;
                needUpdateUsers = false;

                tvTitre.setText(getString(R.string.auth_titre));
                tvUser.setText(getString(R.string.auth_user));

                btnRefresh.setBackgroundColor(R.color.noir);
                btnRefresh.setBackground(getDrawable(R.drawable.btn_gold));

                btnSubmit.setBackgroundColor(R.color.noir);
                btnSubmit.setBackground(getDrawable(R.drawable.btn_gold));

                btnExit.setBackgroundColor(R.color.noir);
                btnExit.setBackground(getDrawable(R.drawable.btn_gold));

                break;

            case 2:
                needUpdateLocations = true;
                needUpdateUsers = false;

                tvTitre.setText(getString(R.string.auth_titre));
                tvUser.setText(getString(R.string.auth_user));

                btnRefresh.setBackgroundColor(R.color.noir);
                btnRefresh.setBackground(getDrawable(R.drawable.btn_blue));

                btnSubmit.setBackgroundColor(R.color.noir);
                btnSubmit.setBackground(getDrawable(R.drawable.btn_blue));

                btnExit.setBackgroundColor(R.color.noir);
                btnExit.setBackground(getDrawable(R.drawable.btn_blue));

                break;

            // Any other origin keeps the flags' current values and the layout's default titles and
            // colours.
            default:
                break;
        }

        // Si la liste d'usagers est vide on essai une synchro
        if(needUpdateUsers && (idEntrepot != null && !idEntrepot.isEmpty())) {
            // The user count is per warehouse and origin, so an empty list for this combination
            // triggers a server load.
            if((new Usagers(contexte)).countRecords(idEntrepot, appOrigine) <= 0)
                miseAjourUsers(idEntrepot);
        }
        // Maintenant que tout est bien 'mappé', voyons si les listes locales sont assez remplies...

        // Si la liste d'entrepôt est vide on essai une synchro
        if((new Entrepot(this)).compterEntrepots() <= 0) {
            (new Entrepot(contexte)).loadEntrepots( idCompagnie, new InterfaceBooleenne() {
                @Override
                public void wasMade(boolean itWas) {
                    if(itWas) remplirSpinnerEntrepots();
                }
            });
        }else
            remplirSpinnerEntrepots();

        // Si des usagers sont attendus on les charge en mémoire
        if(needUpdateUsers)
            remplirSpinnerUsers();

    } // fin de initControls()

    private void miseAjourCamions(String idEntrepot) {
        (new Camion(contexte, idEntrepot)).loadCamions( new InterfaceBooleenne() {
            @Override
            public void wasMade(boolean itWas) {
                // The spinner is refilled only when the load succeeded. A failure leaves the
                // current list as it was.
                if(itWas) remplirSpinnerCamion();
            }
        });
    } // fin de miseAjourCamions()

    private String getIdEntrepotFromSpinner() {
        String rValeur = "";
        String valeur = "";
        int numEntrepot = 0;

        // Returns "" for no selection, the prompt row, labels of four characters or fewer, a
        // non-digit prefix, or "0000". For example, "0105 Main" gives "0105".
        if(spEntrepot.getSelectedItem() != null)
            valeur = spEntrepot.getSelectedItem().toString().trim();

        if(valeur != null && !valeur.isEmpty() && valeur.length() > 4 && oTools.seulementChiffres(valeur.substring(0,4)))
            numEntrepot = new Integer(valeur.substring(0,4));
        if(numEntrepot > 0)
            rValeur = valeur.substring(0,4);

        return rValeur;
    } // fin de getIdEntrepotFromSpinner()

    private String getIdCamionFromSpinner() {
        String rValeur = "";
        String valeur = "";

        if(spTrucks.getSelectedItem() != null)
            valeur = spTrucks.getSelectedItem().toString().trim();

        // Labels must be longer than ten characters with a dash after the first character. The id
        // is the trimmed text before the first dash.
        if(valeur != null && !valeur.isEmpty() && valeur.length() > 10 && valeur.indexOf("-") > 0) {
            rValeur = valeur.substring(0, valeur.indexOf("-")).trim();
        }

        return rValeur;
    } // fin de getIdCamionFromSpinner()

    private String getidUserFromSpinner() {
        String rValeur = "";
        String valeur = "";

        if(spUsers.getSelectedItem() != null)
            valeur = spUsers.getSelectedItem().toString().trim();

        // Unlike the warehouse id, "0000" is accepted here because there is no numeric
        // greater-than-zero check.
        if(valeur != null && !valeur.isEmpty() && valeur.length() > 4 && oTools.seulementChiffres(valeur.substring(0,4))) {
            rValeur = valeur.substring(0, 4);
        }

        return rValeur;
    } // fin de getidUserFromSpinner()

    private void remplirSpinnerEntrepots() {
        // Removing the adapter first means an empty result leaves the spinner with no items rather
        // than a stale list.
        spEntrepot.setSelection(0);
        spEntrepot.setAdapter(null);

        List<String> listeEntrepots = (new Entrepot(this)).getListeEntrepots();
        int rang = 0;
        if(listeEntrepots.size() > 0) {
            // The prompt row at index 0 trims to text that yields an empty id, so selecting it
            // reads as "nothing chosen" everywhere.
            listeEntrepots.add(0, "     " + getString(R.string.pref_choisirentrepot));

            for(int i = 0; i < listeEntrepots.size(); i++) {
                // The match is a substring search anywhere in the label, and index 0 is included.
                // The first row containing the saved id wins.
                if(idEntrepot != null && !idEntrepot.isEmpty() && (listeEntrepots.get(i).indexOf(idEntrepot) >= 0)) {
                    rang = i;
                    break;
                }
            }

            ArrayAdapter<String> asEntrepot = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listeEntrepots);
            asEntrepot.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spEntrepot.setAdapter(asEntrepot);
            spEntrepot.setEnabled(true);
            spEntrepot.setFocusable(true);
            spEntrepot.setFocusableInTouchMode(true);
            spEntrepot.requestFocusFromTouch();

            // This selection reaches the item listener set in onResume. With rang 0, that listener
            // sets idEntrepot to "" and asks for a warehouse.
            spEntrepot.setSelection( (idEntrepot != null && !idEntrepot.isEmpty() && Integer.parseInt(idEntrepot) > 0 && spEntrepot.getAdapter().getCount() > 0) ? rang : 0);
            // A saved warehouse that is not found in the list leaves the prompt selected, and the
            // user is asked to choose.
            if(spEntrepot.getAdapter().getCount() > 0 && rang == 0)
                oTools.msgToast(this, getString(R.string.auth_choisirentrepot), true);
        }
    } // fin de remplirSpinnerEntrepots()

    private void remplirSpinnerCamion() {
        spTrucks.setSelection(0);
        spTrucks.setAdapter(null);

        List<String> listeCamions = (new Camion(contexte, idEntrepot)).getListeCamions();
        int rang = 0;
        if(listeCamions.size() > 0) {
            listeCamions.add(0, "     " + getString(R.string.truck_selcam));

            // Index 0 is the prompt and is skipped. Other rows are compared by the exact id before
            // the dash, for example "0012" from "0012 - Truck A".
            for(int i = 0; i < listeCamions.size(); i++) {
                String s = "";
                if(i > 0)
                    s = listeCamions.get(i).substring(0, listeCamions.get(i).indexOf("-")).trim();

                if(idCamion != null && !idCamion.isEmpty() && (s != null && !s.isEmpty()) && idCamion.equals(s)) {
                    rang = i;
                    break;
                }
            }

            ArrayAdapter<String> asCamion = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listeCamions);
            asCamion.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spTrucks.setAdapter(asCamion);
            spTrucks.setEnabled(true);
            spTrucks.setFocusable(true);
            spTrucks.setFocusableInTouchMode(true);
            spTrucks.requestFocusFromTouch();

            // The saved idCamion is preselected only when it is numeric and greater than zero.
            // Otherwise the prompt stays selected.
            spTrucks.setSelection( (idCamion == null || idCamion.isEmpty() || Integer.parseInt(idCamion) <= 0 || spTrucks.getAdapter().getCount() <= 0) ? 0 : rang);
            // After the prompt row is added the count is at least two, so this toast appears on
            // every non-empty fill.
            if(spTrucks.getAdapter().getCount() > 0)
                oTools.msgToast(this, getString(R.string.truck_selcam), false);
        }
    } // fin de remplirSpinnerCamion()

    public void remplirSpinnerUsers() {
        spUsers.setSelection(0);
        spUsers.setAdapter(null);

        // The list depends on both the current idEntrepot and appOrigine, so it must be refilled
        // after a warehouse change.
        List<String> listeUsagers = (new Usagers(contexte)).getListeUsagers(idEntrepot, appOrigine);
        int rang = 0;
        if(listeUsagers.size() > 0) {
            listeUsagers.add(0, "     " + getString(R.string.auth_selnom));

            for(int i = 0; i < listeUsagers.size(); i++) {
                String s = "";
                if(i > 0)
                    s = listeUsagers.get(i).substring(0, 4);

                if(idUser != null && !idUser.isEmpty() && (s != null && !s.isEmpty()) && idUser.equals(s)) {
                    rang = i;
                    break;
                }
            }

            ArrayAdapter<String> asUser = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, listeUsagers);
            asUser.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spUsers.setAdapter(asUser);
            spUsers.setEnabled(true);
            spUsers.setFocusable(true);
            spUsers.setFocusableInTouchMode(true);
            spUsers.requestFocusFromTouch();

            // With a matching saved id, the item listener then re-derives idUser and nomUser from
            // the preselected label.
            spUsers.setSelection( (idUser == null || idUser.isEmpty() || Integer.parseInt(idUser) <= 0 || spUsers.getAdapter().getCount() <= 0) ? 0 : rang);
            if(spUsers.getAdapter().getCount() > 0)
                oTools.msgToast(this, getString(R.string.auth_selnom), false);
        }
    } // fin de remplirSpinnerUsers()

    private void miseAjourEntrepot(String id) {
        // Login stays off after a warehouse change until a password is entered again.
        btnSubmit.setEnabled(false); // On désactive le bouton Login

        oConfig.setParam( "idEntrepot", id);
        oConfig.setParam( "nomEntrepot", nomEntrepot);
        // A stored user belongs to the previous warehouse, so it is cleared before the new list
        // loads.
        oConfig.setParam( "idUsager", "");
        oConfig.setParam( "nomUsager", "");
        // In typed-id mode idUser keeps mirroring the text box, so only list mode forgets it.
        if(typeUsager == 2) { idUser = ""; nomUser = ""; }
        spUsers.setSelection(0);
        // The old list is dropped right away so a user from the previous warehouse cannot stay
        // selected while the reload runs.
        spUsers.setAdapter(null);

        if(needUpdateUsers)
            miseAjourUsers(id);
    } // fin de miseAjourEntrepot()

    private void miseAjourUsers(String id) {
        Log.d(TAGLOG, "miseAjourUsers(0): idEntrepot="+ id +" -> appOrigine="+ appOrigine +" -> needUpdateUsers="+ needUpdateUsers);
        // When needUpdateUsers is false this call does nothing, so callers may invoke it for any
        // origin.
        if(needUpdateUsers) {
            (new Usagers(contexte)).loadUserFromCalbefen(id, appOrigine, new InterfaceBooleenne() {
                @Override
                public void wasMade(boolean itWas) {
                    Log.d(TAGLOG, "miseAjourUsers(): fait="+ itWas);
                    if(itWas) remplirSpinnerUsers();
                }
            });
        }
    } // fin de miseAjourUsers()

    private void sendLogin() {
        Log.d(TAGLOG, "sendLogin(): idEntrepot="+ idEntrepot +" / idUser="+ idUser);
        // Checks run in order: a 4-character warehouse id, then a user id, then a password. Only
        // the first failure is reported.
        if(idEntrepot == null || idEntrepot.isEmpty() || idEntrepot.length() != 4) {
            oTools.msgToast(contexte, getString(R.string.msg_necessaire) +" "+ getString(R.string.auth_sel_Store), false);
            oTools.dialogue(contexte, getString(R.string.auth_store), getString(R.string.auth_sel_Store), 1);
            spEntrepot.requestFocusFromTouch();

        }else if(idUser == null || idUser.isEmpty()) {
                oTools.dialogue(contexte, getString(R.string.mnu_liv_login), getString(R.string.auth_msg1), 4);
                spUsers.requestFocusFromTouch();

        }else{
            password = etPassword.getText().toString().trim();
            // Only emptiness is checked here. The four-character minimum is enforced by keeping
            // the submit button disabled.
            if(password == null || password.isEmpty()) {
                etPassword.requestFocus();
                oTools.dialogue(contexte, getString(R.string.auth_passw), getString(R.string.msg_invalide_password), 4);

            } else {
                // The request carries exactly the warehouse id, the user id and the trimmed
                // password.
                JSONObject jsonParamsFunction = new JSONObject();

                try {
                    jsonParamsFunction.put("idEntrepot", idEntrepot);
                    jsonParamsFunction.put("idUser", idUser);
                    jsonParamsFunction.put("password", password);

                    Log.d(TAGLOG, "sendLogin(): appOrigine="+ appOrigine +" -> idUser="+ idUser);
                    new Authentifier(contexte, appOrigine, jsonParamsFunction, new InterfaceBooleenne() {
                        @Override
                        public void wasMade(boolean itWas) {
                            Log.d(TAGLOG, "sendLogin(): isAuthenticated="+ itWas);
                            if (itWas) {
                                // Le livreur garde le camion choisi pour sa journée
                                if(appOrigine == 1) {
                                    // Only origin 1 shows a truck row. These may be null or stale
                                    // if no truck was picked, since idCamion is set only by a
                                    // valid spinner choice.
                                    oConfig.setParam("idCamion", idCamion);
                                    oConfig.setParam("camion", camion);
                                }
                                // After a successful login the activity closes here, or from the
                                // location callback when locations need a reload.
                                if(needUpdateLocations)
                                    miseAjourEmplacements();
                                else
                                    sortie();
                            } else
                                etPassword.setText("");
                        }
                    });

                } catch (JSONException e) {
                    // The exception is only logged, so the user sees no message and the screen
                    // stays open.
                    Log.d(TAGLOG, "sendLogin() -> EncodingException: " + e.getMessage());
                }
            }
        }
    } // fin de sendLogin()

    private void miseAjourEmplacements() {
        long nbrDays;
        boolean emplacementsNeedUpdate = true;
        // With no saved timestamp, emplacementsNeedUpdate stays true and a reload is due.
        String emplacementsUpdated = oConfig.getParam("updateEmplacements");

        if(emplacementsUpdated != null && !emplacementsUpdated.isEmpty()) {
            nbrDays = oTools.getDaysPassed(emplacementsUpdated, "");
            // A timestamp from an earlier day always triggers a reload. On the same day, a reload
            // is due only once an hour has passed according to isPastHour.
            emplacementsNeedUpdate = nbrDays > 0 ? true : oTools.isPastHour(emplacementsUpdated, 1);
        }

        // A warehouse chosen during this session forces the reload even if the timestamp is
        // recent.
        if(needUpdateLocations && (changedEntrepot || emplacementsNeedUpdate)) {
            (new Emplacements(this)).loadEmplacements(idEntrepot, new InterfaceBooleenne() {
                @Override
                public void wasMade(boolean itWas) {
                    // The activity closes once the load callback fires, whether or not the load
                    // succeeded. The toast shows only on success.
                    if (itWas) oTools.msgToast(contexte, contexte.getString(R.string.sync_locations_updated), true);
                    sortie();
                }
            });
        }else
            sortie();
    } // fin de miseAjourEmplacements()

    private void sortie() {
        // Every exit path of this screen goes through here, including going offline, a successful
        // login and the exit button.
        this.finish();
    } // fin de sortie()

} // fin de la classe LoginUserActivity
