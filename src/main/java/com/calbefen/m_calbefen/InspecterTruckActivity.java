/*
 * Runs a one-screen truck inspection form and stores it through Inspecteur. The form holds the
 * plate, the current mileage, four tire readings, a next-inspection value, ten OK/Défectueux box
 * pairs, two cleanliness boxes and a drawn signature. onCreate only inflates the layout. onResume
 * calls initControls, which finds the views once, fills the header from Configuration, clears the
 * form and, when Inspecteur reports a stored inspection, loads it read-only; only after that are
 * the listeners attached. The signature button validates the form and then toggles the signature
 * area. The save button checks the fields and the signature before sauverInspection builds a
 * ContentValues row and closes the screen.
 */
package com.calbefen.m_calbefen;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class InspecterTruckActivity extends AppCompatActivity {

	/**
	 * The activity itself, kept as a field so anonymous listeners and helpers can reach a Context
	 * without naming the outer class.
	 */
	private Context contexte = this;
	private final String TAGLOG = "InspecterTruckAct";
	/**
	 * Created once in initControls. It supplies the header values and receives the inspecteTruck
	 * flag after a successful save.
	 */
	private Configuration oConfig;
    /**
     * Obtained in initControls by casting the Application object, so the application class must be
     * Outils. It provides screen height, dates, dialogs and toasts.
     */
    private Outils oTools;
    /**
     * llFormInspect is hidden by a valid signature-button press and shown again by initControls.
     * llSignature is toggled for a new inspection and llImgSignature for an old one, and
     * llSecSignature follows whichever of them is toggled.
     */
    private LinearLayout llFormInspect, llSignature, llImgSignature, llSecSignature;
    private InputMethodManager inputKey;
    private ImageView igmSignature;
    private ScrollView scInpection;
	private TextView tvEntrepot, tvDate, tvVehicule, tvDateSignature, tvJAffierme;
    /**
     * The header values are reread from Configuration on every initControls. strSignature64 keeps
     * the stored signature text so that a save in old mode reuses it instead of reading the pad.
     */
    private String idCompagnie, idEntrepot, nomEntrepot, toDay, idLivreur, nomLivreur, camion, strSignature64;
	private Button btnSignature, btnClS, btnSave, btnFin;
	/**
	 * Custom view found by id; this class relies on its getEtat, getSignature, clearToile and
	 * putSignature methods.
	 */
	private Signature oSignature;
    /**
     * Free-text entries, all required by verifierFormulaire, and saved as typed strings with no
     * number parsing.
     */
    private EditText etPlaque, etKmActuel, etTireFL, etTireFR, etTireRL, etTireRR, etProxInsp;
    /**
     * Each Ok box has its Bad twin at the same position on the next line. Listeners keep a touched
     * pair mutually exclusive, and only the Ok state is written by sauverInspection.
     */
    private CheckBox oilMotorOk, oilTranmOk, oilFreinsOk, liqCoolingOk, liqLaveOk, liqEssenceOk, courroieOk, essuieOk, tableauOk, lumieresOk;
    private CheckBox oilMotorBad, oilTranmBad, oilFreinsBad, liqCoolingBad, liqLaveBad, liqEssenceBad, courroieBad, essuieBad, tableauBad, lumieresBad;
    /**
     * Single boxes with no twin; both must be checked for the form to validate.
     */
    private CheckBox cleanInt, cleanExt;
    /**
     * True when a stored inspection exists. In that case the form is read-only, the save button
     * stays disabled and verifierSignature skips the pad check.
     */
    private boolean isOld = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the layout is inflated here. View lookup and listener wiring happen in onResume, so
		// they run again each time the activity returns to the front.
		setContentView(R.layout.activity_inspecter_truck);
	}

	@Override
	protected void onResume() {
		super.onResume();
        // initControls must come first: it finds the views these listeners attach to, and it
        // resets or loads the boxes while no pair listener is present. Because this runs on every
        // resume, unsaved entries are cleared each time the activity comes back.
        initControls();

        //vider le champ plaque quand il prend le focus
        this.etPlaque.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus wipes the plate text, so returning to this field discards what was
                // typed there.
                if(hasFocus){
                    etPlaque.setText("");
                }
            }
        });//fin camp plaque

        //camp plaque
        this.etPlaque.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done, Go and Next are handled the same way. Any other action returns false, so
                // the editor keeps its default behaviour for it.
                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
                    String textPlaque = etPlaque.getText().toString().trim();
                    // A plate made only of spaces trims to empty and opens the required-field
                    // dialog instead of moving on to the mileage.
                    if(textPlaque != null && !textPlaque.isEmpty()) {
                        etKmActuel.requestFocus();
                    } else {
                        msgChampRequis();
                    }
                    // Returning true consumes the action, so the editor does not also run its own
                    // focus move.
                    return true;
                }else {
                    return false;
                }
            }
        });//fin camp plaque

        //camp km actuel
        this.etKmActuel.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
                    String textKmActuel = etKmActuel.getText().toString().trim();
                    if(textKmActuel != null && !textKmActuel.isEmpty()) {
                        // With a non-empty mileage the keyboard is dismissed through the field's
                        // window token instead of moving focus. An empty mileage opens the same
                        // dialog as an empty plate.
                        inputKey.hideSoftInputFromInputMethod(etKmActuel.getWindowToken(), 0);
                        inputKey.hideSoftInputFromWindow(etKmActuel.getWindowToken(), 0);
                    } else {
                        msgChampRequis();
                    }
                    return true;
                }else {
                    return false;
                }
            }
        });//fin camp km actuel

        //checkbox huile moteur = OK
        this.oilMotorOk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Sets the twin to the opposite state. The twin's listener then sets this box to
                // the value it already has, and CompoundButton.setChecked does nothing when the
                // state is unchanged, so the pair never loops. For example, checking Ok unchecks
                // Bad and unchecking Ok checks Bad, so a touched pair cannot return to both blank.
                oilMotorBad.setChecked(!oilMotorOk.isChecked());
            }
        });
        //fin checkbox huile moteur

        //checkbox huile moteur = Défectueux
        this.oilMotorBad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Mirror of the Ok listener: checking Défectueux clears OK, and unchecking it
                // checks OK again.
                oilMotorOk.setChecked(!oilMotorBad.isChecked());
            }
        });
        //fin checkbox huile moteur

        //checkbox huile transmission = OK
        this.oilTranmOk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Transmission oil pair; it follows the same exclusive rule as engine oil.
                oilTranmBad.setChecked(!oilTranmOk.isChecked());
            }
        });
        //fin checkbox huile transmission

        //checkbox huile transmission = Défectueux
        this.oilTranmBad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                oilTranmOk.setChecked(!oilTranmBad.isChecked());
            }
        });
        //fin checkbox huile transmission

        //checkbox huile freins = OK
        this.oilFreinsOk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Brake fluid pair, kept exclusive the same way.
                oilFreinsBad.setChecked(!oilFreinsOk.isChecked());
            }
        });
        //fin checkbox huile freins

        //checkbox huile freins = Défectueux
        this.oilFreinsBad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                oilFreinsOk.setChecked(!oilFreinsBad.isChecked());
            }
        });
        //fin checkbox huile freins

        //checkbox liq cooling = OK
        this.liqCoolingOk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Coolant pair, kept exclusive the same way.
                liqCoolingBad.setChecked(!liqCoolingOk.isChecked());
            }
        });
        //fin checkbox liq cooling

        //checkbox liq cooling = Défectueux
        this.liqCoolingBad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                liqCoolingOk.setChecked(!liqCoolingBad.isChecked());
            }
        });
        //fin checkbox liq cooling

        //checkbox liq Lave = OK
        this.liqLaveOk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Washer fluid pair, kept exclusive the same way.
                liqLaveBad.setChecked(!liqLaveOk.isChecked());
            }
        });
        //fin checkbox liq Lave

        //checkbox liq Lave = Défectueux
        this.liqLaveBad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                liqLaveOk.setChecked(!liqLaveBad.isChecked());
            }
        });
        //fin checkbox liq Lave

        //checkbox Essence Lave = OK
        this.liqEssenceOk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The fuel pair joins liqEssenceOk with liqEssenceBad, and its stored key is
                // essence.
                liqEssenceBad.setChecked(!liqEssenceOk.isChecked());
            }
        });
        //fin checkbox Essence Lave

        //checkbox Essence Lave = Défectueux
        this.liqEssenceBad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                liqEssenceOk.setChecked(!liqEssenceBad.isChecked());
            }
        });
        //fin checkbox Essence Lave

        //checkbox courroie = OK
        this.courroieOk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Belt pair, kept exclusive the same way.
                courroieBad.setChecked(!courroieOk.isChecked());
            }
        });
        //fin checkbox courroie

        //checkbox courroie = Défectueux
        this.courroieBad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                courroieOk.setChecked(!courroieBad.isChecked());
            }
        });
        //fin checkbox courroie

        //checkbox essuie glass = OK
        this.essuieOk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Wiper pair, kept exclusive the same way.
                essuieBad.setChecked(!essuieOk.isChecked());
            }
        });
        //fin checkbox essuie glass

        //checkbox essuie glass = Défectueux
        this.essuieBad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                essuieOk.setChecked(!essuieBad.isChecked());
            }
        });
        //fin checkbox essuie glass

        //checkbox tableau bord = OK
        this.tableauOk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Dashboard pair, kept exclusive the same way.
                tableauBad.setChecked(!tableauOk.isChecked());
            }
        });
        //fin checkbox tableau bord

        //checkbox tableau bord = Défectueux
        this.tableauBad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                tableauOk.setChecked(!tableauBad.isChecked());
            }
        });
        //fin checkbox tableau bord

        //checkbox lumieres = OK
        this.lumieresOk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Lights pair, the last of the ten exclusive pairs; the cleanliness boxes get no
                // such listener.
                lumieresBad.setChecked(!lumieresOk.isChecked());
            }
        });
        //fin checkbox lumieres

        //checkbox lumieres = Défectueux
        this.lumieresBad.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                lumieresOk.setChecked(!lumieresBad.isChecked());
            }
        });
        //fin checkbox lumieres

        //signer
        this.btnSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is validated before any toggle, so an incomplete form only shows the
                // dialog and moves focus, and the signature area stays as it was.
                if(verifierFormulaire()) {
                    // The header form is hidden on every valid press; only initControls makes it
                    // visible again.
                    llFormInspect.setVisibility(View.GONE);
                    // Save can be pressed only for a new inspection. In old mode it stays
                    // disabled, so nothing is saved from this screen.
                    btnSave.setEnabled(!isOld);
                    if(isOld) {
                        btnClS.setVisibility(View.GONE);
                        // Old mode toggles the stored signature image instead of the pad, and the
                        // clear button stays hidden.
                        if(llImgSignature.getVisibility() == View.VISIBLE) {
                            // Hiding the signature gives the scroll area half of the screen
                            // height. For a 1920 height that is 960, and the int cast drops any
                            // fraction.
                            int hauteur = (int)(oTools.getHeightScreen(contexte) * 0.5);
                            scInpection.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hauteur));
                            llImgSignature.setVisibility(View.GONE);
                            llSecSignature.setVisibility(View.GONE);
                        }else {
                            // Showing the signature shrinks the scroll area to 30 percent to make
                            // room. For a 1920 height that is 576.
                            int hauteur = (int)(oTools.getHeightScreen(contexte) * 0.3);
                            scInpection.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hauteur));
                            llImgSignature.setVisibility(View.VISIBLE);
                            llSecSignature.setVisibility(View.VISIBLE);
                        }
                    }else {
                        // New mode toggles the pad section. Hiding it also hides the clear button
                        // so the pad cannot be wiped while out of view.
                        if(llSignature.getVisibility() == View.VISIBLE) {
                            int hauteur = (int)(oTools.getHeightScreen(contexte) * 0.5);
                            scInpection.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hauteur));
                            llSignature.setVisibility(View.GONE);
                            btnClS.setVisibility(View.GONE);
                            llSecSignature.setVisibility(View.GONE);
                        }else {
                            int hauteur = (int)(oTools.getHeightScreen(contexte) * 0.3);
                            scInpection.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hauteur));
                            llSignature.setVisibility(View.VISIBLE);
                            // The date shown is the time the pad opens. It is display only,
                            // because sauverInspection stores a fresh time when saving.
                            tvDateSignature.setText(oTools.getMaintenant());
                            btnClS.setVisibility(View.VISIBLE);
                            llSecSignature.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });//fin signer

        //effacer la signature
        this.btnClS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wiping the pad also restamps the displayed date, so it matches the next drawing.
                oSignature.clearToile();
                tvDateSignature.setText(oTools.getMaintenant());
            }
        });//fin effacer signature

        //button enregistrer
        this.btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are checked first. If one is missing, its dialog shows and the signature
                // is not checked at all.
                if(verifierFormulaire()){
                    // sauverInspection runs only after both checks pass.
                    if(verifierSignature()) {
                        sauverInspection();
                    }
                }
            }
        });//fin button enregistrer

        //button rentrer
        this.btnFin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For a new inspection, the unsaved-form dialog is shown when Inspecteur returns
                // any stored values. The activity finishes in every case right after.
                if(!isOld) {
                    if(new Inspecteur(contexte).getInspection().size() > 0 ) {
                        oTools.dialogue(contexte, getResources().getString(R.string.truck_inspect), getResources().getString(R.string.msg_frm_non_sauve), 4);
                    }
                }
                sortie();
            }
        });//fin button rentrer
	}

    //initialisation des controles
    private void initControls() {
        // Each view and helper is looked up only while its field is null, so later resumes reuse
        // the same references.
        if(oSignature == null) {
            oSignature = (Signature) findViewById(R.id.signature_inspecteur);
        }
        if(oConfig == null) {
            oConfig = new Configuration(this);
        }
        if(oTools == null) {
            oTools = (Outils) getApplication();
        }
        //lire les informations de configuration
        idCompagnie = oConfig.getParam("idCompagnie");
        idEntrepot = oConfig.getParam("idEntrepot");
        nomEntrepot = oConfig.getParam("nomEntrepot");
        idLivreur = oConfig.getParam("idEntrepot");
        nomLivreur = oConfig.getParam("nomUsager");
        camion = oConfig.getParam("camion");
        // Today's date for the header comes from Outils and is refreshed on each resume.
        toDay = oTools.getDate();

        //gestionnaire du clavier
        if(inputKey == null) {
            // Kept for the keyboard-dismiss calls in the mileage listener and in
            // montrerInspection.
            inputKey = (InputMethodManager) contexte.getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        if(scInpection == null) {
            scInpection = (ScrollView) findViewById(R.id.sc_inspecter);
        }

        //affichage format positionnement du formulaire
        int hauteur = (int)(oTools.getHeightScreen(this)*0.55);
        scInpection.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hauteur));

        if(llSignature == null) {
            llSignature = (LinearLayout) findViewById(R.id.ly_box_signature_inspecteur);
        }

        if(llImgSignature == null) {
            llImgSignature = (LinearLayout) findViewById(R.id.ll_img_signature);
        }
        //section signature
        if(llSecSignature == null) {
            llSecSignature = (LinearLayout) findViewById(R.id.ll_sect_signature_insp);
        }
        //entete formulaire
        if(llFormInspect == null) {
            llFormInspect = (LinearLayout) findViewById(R.id.ll_insp_truck);
        }
        //fin entete formulaire

        //invisibilisé
        llSignature.setVisibility(View.GONE);
        llImgSignature.setVisibility(View.GONE);
        llSecSignature.setVisibility(View.GONE);
        llFormInspect.setVisibility(View.VISIBLE);

        if(igmSignature == null) {
            igmSignature = (ImageView) findViewById(R.id.img_signature_inspecteur);
        }

        if(tvEntrepot == null) {
            tvEntrepot = (TextView) findViewById(R.id.tv_insp_entrepot);
        }
        if(tvDate == null) {
            tvDate = (TextView) findViewById(R.id.tv_insp_date);
        }
        if(tvVehicule == null) {
            tvVehicule = (TextView) findViewById(R.id.tv_insp_truc);
        }
        if(tvDateSignature == null) {
            tvDateSignature = (TextView) findViewById(R.id.tv_date_signature);
        }
        if(tvJAffierme == null) {
            tvJAffierme = (TextView) findViewById(R.id.tv_affirme);
        }

        // The header shows the warehouse name, the date and the truck read just above. tvJAffierme
        // joins two string resources around the user name.
        tvEntrepot.setText(nomEntrepot);
        tvDate.setText(toDay);
        tvVehicule.setText(camion);
        tvJAffierme.setText(getString(R.string.txt_moi)+", "+nomLivreur+" "+getString(R.string.truck_affirm));

        if(etPlaque == null) {
            etPlaque = (EditText) findViewById(R.id.et_inps_plaque);
        }

        if(etKmActuel == null) {
            etKmActuel = (EditText) findViewById(R.id.et_inps_km);
        }

        if(etTireFL == null) {
            etTireFL = (EditText) findViewById(R.id.et_km_tire_fl);
        }
        if(etTireFR == null) {
            etTireFR = (EditText) findViewById(R.id.et_km_tire_fr);
        }
        if(etTireRL == null) {
            etTireRL = (EditText) findViewById(R.id.et_km_tire_rl);
        }
        if(etTireRR == null) {
            etTireRR = (EditText) findViewById(R.id.et_km_tire_rr);
        }
        if(etProxInsp == null) {
            etProxInsp = (EditText) findViewById(R.id.et_km_prox_insp);
        }

        if(oilMotorOk == null) {
            oilMotorOk = (CheckBox) findViewById(R.id.cb_ok_huil_moteur);
        }

        if(oilMotorBad == null) {
            oilMotorBad = (CheckBox) findViewById(R.id.cb_bad_huil_moteur);
        }

        if(oilTranmOk == null) {
            oilTranmOk = (CheckBox) findViewById(R.id.cb_ok_huil_transm);
        }

        if(oilTranmBad == null) {
            oilTranmBad = (CheckBox) findViewById(R.id.cb_bad_huil_transm);
        }

        if(oilFreinsOk == null) {
            oilFreinsOk = (CheckBox) findViewById(R.id.cb_ok_huil_freins);
        }

        if(oilFreinsBad == null) {
            oilFreinsBad = (CheckBox) findViewById(R.id.cb_bad_huil_freins);
        }

        if(liqCoolingOk == null) {
            liqCoolingOk = (CheckBox) findViewById(R.id.cb_ok_liq_cooling);
        }

        if(liqCoolingBad == null) {
            liqCoolingBad = (CheckBox) findViewById(R.id.cb_bad_liq_cooling);
        }

        if(liqLaveOk == null) {
            liqLaveOk = (CheckBox) findViewById(R.id.cb_ok_liq_lave);
        }

        if(liqLaveBad == null) {
            liqLaveBad = (CheckBox) findViewById(R.id.cb_bad_liq_lave);
        }

        if(liqEssenceOk == null) {
            liqEssenceOk = (CheckBox) findViewById(R.id.cb_ok_liq_essence);
        }

        if(liqEssenceBad == null) {
            liqEssenceBad = (CheckBox) findViewById(R.id.cb_bad_liq_essence);
        }

        if(courroieOk == null) {
            courroieOk = (CheckBox) findViewById(R.id.cb_ok_aut_courroie);
        }

        if(courroieBad == null) {
            courroieBad = (CheckBox) findViewById(R.id.cb_bad_aut_courroie);
        }

        if(essuieOk == null) {
            essuieOk = (CheckBox) findViewById(R.id.cb_ok_aut_essuie);
        }

        if(essuieBad == null) {
            essuieBad = (CheckBox) findViewById(R.id.cb_bad_aut_essuie);
        }

        if(tableauOk == null) {
            tableauOk = (CheckBox) findViewById(R.id.cb_ok_aut_tableau);
        }

        if(tableauBad == null) {
            tableauBad = (CheckBox) findViewById(R.id.cb_bad_aut_tableau);
        }

        if(lumieresOk == null) {
            lumieresOk = (CheckBox) findViewById(R.id.cb_ok_aut_lumieres);
        }

        if(lumieresBad == null) {
            lumieresBad = (CheckBox) findViewById(R.id.cb_bad_aut_lumieres);
        }

        if(cleanInt == null) {
            cleanInt = (CheckBox) findViewById(R.id.cb_ok_clean_int);
        }

        if(cleanExt == null) {
            cleanExt = (CheckBox) findViewById(R.id.cb_ok_clean_ext);
        }

        if(btnSignature == null) {
            btnSignature = (Button) findViewById(R.id.btn_signe_inspect);
        }

        if(btnClS == null) {
            btnClS = (Button) findViewById(R.id.btn_clsigne_inspect);
        }
        if(btnSave == null) {
            btnSave = (Button) findViewById(R.id.btn_save_inspect);
        }
        if(btnFin == null) {
            btnFin = (Button) findViewById(R.id.btn_sortir_inspect);
        }

        // This must run after every view is found, because it touches all of them. It strips the
        // pair listeners before unchecking, then resets the text, buttons and layout.
        nettoyerFormulaire();

        //afficher l'inspection deja enregistree
        isOld = new Inspecteur(contexte).existeDeja();
        if(isOld) {
            montrerInspection();
        }


        this.etPlaque.requestFocus();

    }//fin initialisation des controles

    //retirer les ecouteurs des cases (remis dans onResume)
    private void retirerEcouteurs(CheckBox... boites) {
        // Removing the pair listeners matters. With them attached, unchecking a checked Ok box
        // would check its Bad twin, and unchecking Bad would then recheck Ok, so the reset would
        // leave one box set. A null box throws here, so the views must be found first.
        for(CheckBox boite : boites) {
            boite.setOnCheckedChangeListener(null);
        }
    }

    //phrase champ requis
    private void msgChampRequis() {
        // Shared dialog used by the plate and mileage editor actions when the trimmed text is
        // empty.
        this.oTools.dialogue(this.contexte, this.contexte.getString(R.string.msg_champ_requis), this.contexte.getString(R.string.msg_champ_vide), 2);
    }


    //verification du formulaire
    private boolean verifierFormulaire() {
        // Checks the entries in screen order and stops at the first gap, moving focus to it. The
        // seven text fields must be non-empty, each of the ten pairs needs one box checked, and
        // both cleanliness boxes must be checked. Only empty text fails here, since nothing is
        // trimmed. For example, with plate and mileage filled but the FL tire empty, focus goes to
        // etTireFL and false is returned.
        boolean bResultat = false;
        if(this.etPlaque.getText().toString() != null && !this.etPlaque.getText().toString().isEmpty()) {
            if(this.etKmActuel.getText().toString() != null && !this.etKmActuel.getText().toString().isEmpty()) {
                if(this.etTireFL.getText().toString() != null && !this.etTireFL.getText().toString().isEmpty()) {
                    if(this.etTireFR.getText().toString() != null && !this.etTireFR.getText().toString().isEmpty()){
                        if(this.etTireRL.getText().toString() != null && !this.etTireRL.getText().toString().isEmpty()) {
                            if(this.etTireRR.getText().toString() != null && !this.etTireRR.getText().toString().isEmpty()) {
                                if(this.etProxInsp.getText().toString() != null && !this.etProxInsp.getText().toString().isEmpty()) {
                                    // Either box of a pair satisfies the rule. When neither is
                                    // checked, focus goes to the Ok box.
                                    if(this.oilMotorOk.isChecked() || this.oilMotorBad.isChecked()) {
                                        if(this.oilTranmOk.isChecked() || this.oilTranmBad.isChecked()) {
                                            if(this.oilFreinsOk.isChecked() || this.oilFreinsBad.isChecked()) {
                                                if(this.liqCoolingOk.isChecked() || this.liqCoolingBad.isChecked()) {
                                                    if(this.liqLaveOk.isChecked() || this.liqLaveBad.isChecked()) {
                                                        if(this.liqEssenceOk.isChecked() || this.liqEssenceBad.isChecked()) {
                                                            if(this.courroieOk.isChecked() || this.courroieBad.isChecked()) {
                                                                if(this.essuieOk.isChecked() || this.essuieBad.isChecked()) {
                                                                    if(this.tableauOk.isChecked() || this.tableauBad.isChecked()) {
                                                                        if(this.lumieresOk.isChecked() || this.lumieresBad.isChecked()) {
                                                                            // The cleanliness boxes are required to be checked,
                                                                            // not merely answered, because they have no
                                                                            // Défectueux twin.
                                                                            if(this.cleanInt.isChecked()) {
                                                                                if(this.cleanExt.isChecked()) {
                                                                                    bResultat = true;
                                                                                }else {
                                                                                    this.cleanExt.requestFocus();
                                                                                }
                                                                            }else {
                                                                                this.cleanInt.requestFocus();
                                                                            }
                                                                        }else {
                                                                            this.lumieresOk.requestFocus();
                                                                        }
                                                                    }else {
                                                                        this.tableauOk.requestFocus();
                                                                    }
                                                                }else {
                                                                    this.essuieOk.requestFocus();
                                                                }
                                                            }else {
                                                                this.courroieOk.requestFocus();
                                                            }
                                                        }else {
                                                            this.liqEssenceOk.requestFocus();
                                                        }
                                                    }else {
                                                        this.liqLaveOk.requestFocus();
                                                    }
                                                }else {
                                                    this.liqCoolingOk.requestFocus();
                                                }
                                            }else {
                                                this.oilFreinsOk.requestFocus();
                                            }
                                        }else {
                                            this.oilTranmOk.requestFocus();
                                        }
                                    }else {
                                        this.oilMotorOk.requestFocus();
                                    }
                                }else {
                                    this.etProxInsp.requestFocus();
                                }
                            }else {
                                this.etTireRR.requestFocus();
                            }
                        }else {
                            this.etTireRL.requestFocus();
                        }
                    }else {
                        this.etTireFR.requestFocus();
                    }
                }else {
                    this.etTireFL.requestFocus();
                }
            }else {
                this.etKmActuel.requestFocus();
            }
        }else {
            this.etPlaque.requestFocus();
        }

        // One dialog covers every failure; only the focus shows which entry is missing.
        if(!bResultat) {
            this.oTools.dialogue(this.contexte, getResources().getString(R.string.truck_inspect), getResources().getString(R.string.msg_frm_vide), 2);
        }

        return bResultat;
    }

    //verifier la signature
    private boolean verifierSignature() {
        // An old inspection already has its signature, so it passes without reading the pad.
        // Otherwise getEtat must be above zero; zero or less opens the empty-signature dialog and
        // returns false.
        boolean bResultat = this.isOld;
        if(!bResultat) {
            bResultat = (this.oSignature.getEtat() > 0);
            if(!bResultat) {
                this.oTools.dialogue(this.contexte, getResources().getString(R.string.lbl_signature), getResources().getString(R.string.msg_signeture_vide), 2);
            }
        }
        return bResultat;
    }
    //nettoyer le formulaire
    private void nettoyerFormulaire() {
        // The listeners are removed before anything is unchecked, so both boxes of each pair end
        // up blank rather than one rechecking the other.
        retirerEcouteurs(oilMotorOk, oilMotorBad, oilTranmOk, oilTranmBad, oilFreinsOk, oilFreinsBad, liqCoolingOk, liqCoolingBad, liqLaveOk, liqLaveBad,
                liqEssenceOk, liqEssenceBad, courroieOk, courroieBad, essuieOk, essuieBad, tableauOk, tableauBad, lumieresOk, lumieresBad);
        // The clear button is hidden and save is disabled; a valid signature-button press in new
        // mode enables save again.
        this.btnClS.setVisibility(View.GONE);
        this.btnSave.setEnabled(false);
        this.etPlaque.setText("");
        this.etKmActuel.setText("");
        this.etTireFL.setText("");
        this.etTireFR.setText("");
        this.etTireRL.setText("");
        this.etTireRR.setText("");
        this.etProxInsp.setText("");
        this.oilMotorOk.setChecked(false);
        this.oilMotorBad.setChecked(false);
        this.oilTranmOk.setChecked(false);
        this.oilTranmBad.setChecked(false);
        this.oilFreinsOk.setChecked(false);
        this.oilFreinsBad.setChecked(false);
        this.liqCoolingOk.setChecked(false);
        this.liqCoolingBad.setChecked(false);
        this.liqLaveOk.setChecked(false);
        this.liqLaveBad.setChecked(false);
        this.liqEssenceOk.setChecked(false);
        this.liqEssenceBad.setChecked(false);
        this.courroieOk.setChecked(false);
        this.courroieBad.setChecked(false);
        this.essuieOk.setChecked(false);
        this.essuieBad.setChecked(false);
        this.tableauOk.setChecked(false);
        this.tableauBad.setChecked(false);
        this.lumieresOk.setChecked(false);
        this.lumieresBad.setChecked(false);
        // The cleanliness boxes have no listener, so they are simply unchecked.
        this.cleanInt.setChecked(false);
        this.cleanExt.setChecked(false);

        //ajuster la taille du formulaire selon l'information
        int hauteur = (int)(oTools.getHeightScreen(this.contexte) * 0.5);
        scInpection.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hauteur));
        llSignature.setVisibility(View.GONE);
        // The signature date is emptied. The signature button or montrerInspection fills it again.
        this.tvDateSignature.setText("");
    }

    //activation des champs du formulaire
    private void enableControls() {
        // Reverse of disableControls for the inputs. The clear button and save stay off, as in the
        // reset state.
        this.btnClS.setVisibility(View.GONE);
        this.btnSave.setEnabled(false);
        this.etPlaque.setEnabled(true);
        this.etKmActuel.setEnabled(true);
        this.etTireFL.setEnabled(true);
        this.etTireFR.setEnabled(true);
        this.etTireRL.setEnabled(true);
        this.etTireRR.setEnabled(true);
        this.etProxInsp.setEnabled(true);
        this.tvDateSignature.setEnabled(true);
        this.oilMotorOk.setEnabled(true);
        this.oilMotorBad.setEnabled(true);
        this.oilTranmOk.setEnabled(true);
        this.oilTranmBad.setEnabled(true);
        this.oilFreinsOk.setEnabled(true);
        this.oilFreinsBad.setEnabled(true);
        this.liqCoolingOk.setEnabled(true);
        this.liqCoolingBad.setEnabled(true);
        this.liqLaveOk.setEnabled(true);
        this.liqLaveBad.setEnabled(true);
        this.liqEssenceOk.setEnabled(true);
        this.liqEssenceBad.setEnabled(true);
        this.courroieOk.setEnabled(true);
        this.courroieBad.setEnabled(true);
        this.essuieOk.setEnabled(true);
        this.essuieBad.setEnabled(true);
        this.tableauOk.setEnabled(true);
        this.tableauBad.setEnabled(true);
        this.lumieresOk.setEnabled(true);
        this.lumieresBad.setEnabled(true);
        this.cleanInt.setEnabled(true);
        this.cleanExt.setEnabled(true);
    }

    //desactivation des champs du formulaire
    private void disableControls() {
        // Read-only mode for a stored inspection: every entry, box and the signature date are
        // disabled and save is off. The signature button stays active so the stored signature can
        // still be toggled.
        this.btnClS.setVisibility(View.GONE);
        this.btnSave.setEnabled(false);
        this.etPlaque.setEnabled(false);
        this.etKmActuel.setEnabled(false);
        this.etTireFL.setEnabled(false);
        this.etTireFR.setEnabled(false);
        this.etTireRL.setEnabled(false);
        this.etTireRR.setEnabled(false);
        this.etProxInsp.setEnabled(false);
        this.tvDateSignature.setEnabled(false);
        this.oilMotorOk.setEnabled(false);
        this.oilMotorBad.setEnabled(false);
        this.oilTranmOk.setEnabled(false);
        this.oilTranmBad.setEnabled(false);
        this.oilFreinsOk.setEnabled(false);
        this.oilFreinsBad.setEnabled(false);
        this.liqCoolingOk.setEnabled(false);
        this.liqCoolingBad.setEnabled(false);
        this.liqLaveOk.setEnabled(false);
        this.liqLaveBad.setEnabled(false);
        this.liqEssenceOk.setEnabled(false);
        this.liqEssenceBad.setEnabled(false);
        this.courroieOk.setEnabled(false);
        this.courroieBad.setEnabled(false);
        this.essuieOk.setEnabled(false);
        this.essuieBad.setEnabled(false);
        this.tableauOk.setEnabled(false);
        this.tableauBad.setEnabled(false);
        this.lumieresOk.setEnabled(false);
        this.lumieresBad.setEnabled(false);
        this.cleanInt.setEnabled(false);
        this.cleanExt.setEnabled(false);
    }

    //montrer l'inspection du camion
    private void montrerInspection() {
        // Reads the stored inspection as ContentValues. An empty result leaves the form blank and
        // the inputs enabled.
        ContentValues dataInspect = new Inspecteur(this.contexte).getInspection();
        int nb = dataInspect.size();
        if(nb > 0) {
            // Set again here so the flag holds even if this method is reached with stored values.
            isOld = true;
            // A missing signature key yields an empty string. The text is handed with igmSignature
            // to oSignature.putSignature and kept for a later save.
            this.strSignature64 =  dataInspect.containsKey("signature") ? dataInspect.getAsString("signature") : "";
            igmSignature.setVisibility(View.VISIBLE);
            oSignature.putSignature(igmSignature, strSignature64);
            // Each text field takes its stored string, or stays empty when the key is absent.
            this.etPlaque.setText(dataInspect.containsKey("immatriculation") ? dataInspect.getAsString("immatriculation") : "");
            this.etKmActuel.setText(dataInspect.containsKey("kilometrage") ? dataInspect.getAsString("kilometrage") : "");
            this.etTireFL.setText(dataInspect.containsKey("tireFL") ? dataInspect.getAsString("tireFL") : "");
            this.etTireFR.setText(dataInspect.containsKey("tireFR") ? dataInspect.getAsString("tireFR") : "");
            this.etTireRL.setText(dataInspect.containsKey("tireRL") ? dataInspect.getAsString("tireRL") : "");
            this.etTireRR.setText(dataInspect.containsKey("tireRR") ? dataInspect.getAsString("tireRR") : "");
            this.etProxInsp.setText(dataInspect.containsKey("proxInsp") ? dataInspect.getAsString("proxInsp") : "");
            // The stored signature date replaces the reset value, so the on-screen date is the one
            // saved with the inspection.
            this.tvDateSignature.setText(dataInspect.containsKey("dateSignature") ? dataInspect.getAsString("dateSignature") : "");
            // Flags are stored as 1 for OK and 0 for Défectueux, and the Bad box is checked only
            // for an exact 0. No pair listener is attached at this point, so each box takes
            // exactly the stored flag.
            this.oilMotorOk.setChecked(dataInspect.containsKey("oilEngine") ? (dataInspect.getAsInteger("oilEngine") == 1) : false);
            this.oilMotorBad.setChecked(dataInspect.containsKey("oilEngine") ? (dataInspect.getAsInteger("oilEngine") == 0) : false);
            this.oilTranmOk.setChecked(dataInspect.containsKey("oilTransm") ? (dataInspect.getAsInteger("oilTransm") == 1) : false);
            this.oilTranmBad.setChecked(dataInspect.containsKey("oilTransm")? (dataInspect.getAsInteger("oilTransm") == 0) : false);
            this.oilFreinsOk.setChecked(dataInspect.containsKey("oilBrakes") ? (dataInspect.getAsInteger("oilBrakes") == 1) : false);
            this.oilFreinsBad.setChecked(dataInspect.containsKey("oilBrakes")? (dataInspect.getAsInteger("oilBrakes") == 0) : false);
            this.liqCoolingOk.setChecked(dataInspect.containsKey("liqCool") ? (dataInspect.getAsInteger("liqCool") == 1) : false);
            this.liqCoolingBad.setChecked(dataInspect.containsKey("liqCool") ? (dataInspect.getAsInteger("liqCool") == 0) : false);
            this.liqLaveOk.setChecked(dataInspect.containsKey("liqLave") ? (dataInspect.getAsInteger("liqLave") == 1): false);
            this.liqLaveBad.setChecked(dataInspect.containsKey("liqLave") ? (dataInspect.getAsInteger("liqLave") == 0) : false);
            this.liqEssenceOk.setChecked(dataInspect.containsKey("essence") ? (dataInspect.getAsInteger("essence") == 1) : false);
            this.liqEssenceBad.setChecked(dataInspect.containsKey("essence") ? (dataInspect.getAsInteger("essence") == 0) : false);
            this.courroieOk.setChecked(dataInspect.containsKey("courroie") ? (dataInspect.getAsInteger("courroie") == 1) : false);
            this.courroieBad.setChecked(dataInspect.containsKey("courroie") ? (dataInspect.getAsInteger("courroie") == 0) : false);
            this.essuieOk.setChecked(dataInspect.containsKey("essuie") ? (dataInspect.getAsInteger("essuie") == 1) : false);
            this.essuieBad.setChecked(dataInspect.containsKey("essuie") ? (dataInspect.getAsInteger("essuie") == 0) : false);
            this.tableauOk.setChecked(dataInspect.containsKey("tableau") ? (dataInspect.getAsInteger("tableau") == 1) : false);
            this.tableauBad.setChecked(dataInspect.containsKey("tableau") ? (dataInspect.getAsInteger("tableau") == 0) : false);
            this.lumieresOk.setChecked(dataInspect.containsKey("lumieres") ? (dataInspect.getAsInteger("lumieres") == 1):false);
            this.lumieresBad.setChecked(dataInspect.containsKey("lumieres") ? (dataInspect.getAsInteger("lumieres") == 0) : false);
            // The cleanliness flags have no twin, so only a stored 1 checks the box.
            this.cleanInt.setChecked(dataInspect.containsKey("cleanInt") ? (dataInspect.getAsInteger("cleanInt") == 1) : false);
            this.cleanExt.setChecked(dataInspect.containsKey("cleanExt") ? (dataInspect.getAsInteger("cleanExt") == 1) : false);

            // The keyboard is dismissed because the fields become read-only in the next step.
            this.inputKey.hideSoftInputFromInputMethod(etPlaque.getWindowToken(), 0);
            this.inputKey.hideSoftInputFromWindow(etPlaque.getWindowToken(), 0);

            // Disabling happens after every value is set, so the loaded data stays visible but
            // cannot be edited.
            disableControls();

        }

    }


    //sauverInspection en local
    private boolean sauverInspection() {
        boolean bResultat = false;
        ContentValues dataInspection = new ContentValues();
        // A new inspection takes the pad's signature text. An old one reuses the value loaded by
        // montrerInspection.
        if(!isOld) {
            this.strSignature64 = this.oSignature.getSignature();
        }
        dataInspection.put("signature", this.strSignature64);
        // The stored signature time is the moment of saving, not the date shown on screen.
        dataInspection.put("dateSignature", this.oTools.getMaintenant());
        // isSynchro starts at 0 for each row saved here.
        dataInspection.put("isSynchro", 0);

        dataInspection.put("immatriculation", this.etPlaque.getText().toString());
        dataInspection.put("kilometrage", this.etKmActuel.getText().toString());

        // Only the Ok state is stored, as 1 or 0, and validation guarantees one box of each pair
        // is checked, so 0 means Défectueux. For example, with oilMotorBad checked, oilEngine is
        // 0, and montrerInspection turns that back into a checked Bad box.
        dataInspection.put("oilEngine", this.oilMotorOk.isChecked() ? 1 : 0);
        dataInspection.put("oilTransm", this.oilTranmOk.isChecked() ? 1 : 0);
        dataInspection.put("oilBrakes", this.oilFreinsOk.isChecked() ? 1 : 0);
        dataInspection.put("liqCool", this.liqCoolingOk.isChecked() ? 1 : 0);

        dataInspection.put("liqLave", this.liqLaveOk.isChecked() ? 1 : 0);
        dataInspection.put("essence", this.liqEssenceOk.isChecked() ? 1 : 0);
        dataInspection.put("courroie", this.courroieOk.isChecked() ? 1 : 0);
        dataInspection.put("essuie", this.essuieOk.isChecked() ? 1 : 0);

        dataInspection.put("tableau", this.tableauOk.isChecked() ? 1 : 0);
        dataInspection.put("lumieres", this.lumieresOk.isChecked() ? 1 : 0);
        // Cleanliness is stored the same way, though validation only lets checked boxes through,
        // so both are 1 here.
        dataInspection.put("cleanInt", this.cleanInt.isChecked() ? 1 : 0);
        dataInspection.put("cleanExt", this.cleanExt.isChecked() ? 1 : 0);

        // The tire readings and the next-inspection value are stored as typed strings, the same
        // way they are read back.
        dataInspection.put("tireFL", this.etTireFL.getText().toString());
        dataInspection.put("tireFR", this.etTireFR.getText().toString());
        dataInspection.put("tireRL", this.etTireRL.getText().toString());
        dataInspection.put("tireRR", this.etTireRR.getText().toString());

        dataInspection.put("proxInsp", this.etProxInsp.getText().toString());


        // Inspecteur's result decides the outcome. Success sets inspecteTruck to 1, shows a toast
        // and finishes the activity; failure keeps the screen open with a dialog so the user can
        // try again.
        bResultat = new Inspecteur(this.contexte).setInspection(dataInspection);
        if(bResultat) {
            // Le camion est inspecté pour cette session: le menu désactive Inspecter
            this.oConfig.setParam("inspecteTruck", "1");
            this.oTools.msgToast(this.contexte, getResources().getString(R.string.txt_form)+" "+getResources().getString(R.string.txt_saved), false);
            sortie();
        }else {
            this.oTools.dialogue(this.contexte, getResources().getString(R.string.truck_inspect), getResources().getString(R.string.msg_frm_non_sauve), 4);
        }

        return bResultat;
    }


    private void sortie() {
		// The single exit point for both the leave button and a successful save; it only finishes
		// the activity.
		finish();
	}

}
