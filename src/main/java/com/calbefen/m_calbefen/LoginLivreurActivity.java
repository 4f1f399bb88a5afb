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

public class LoginLivreurActivity extends AppCompatActivity {

	// - Initialise le contexte
	private final Context contexte = this;
	private final boolean	enMiseAJour = false;
	// - Variables de classe
	private final String TAGLOG = "LoginLivreurAct";
	private Traqueur		gps;
	private Configuration	oConfig;
	private Outils			oTools;
	private String			idCompagnie;
	private String			idEntrepot,	idLivreur;
	private String			nomEntrepot, nomLivreur;
	private String			password;
	private String 			idCamion, camion;
	private InputMethodManager  inputKey;
	// - UI Controls
	private Spinner 		spEntrepot, spLivreurs, spTrucks;
	private EditText		etPassword;
	private TextWatcher		pwWatcher;
	private Button          btnRefresh, btnSubmit, btnExit;
	private TextView        tvEntrepot, tvUser;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_livreur);
	}

	@Override
	protected void onResume() {
		super.onResume();

		initControls();

		// - Affiche les informations de l'Entrepot de l'usager
		spEntrepot.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String desc = parent.getItemAtPosition(position).toString().trim();
				// - Charge l'identifiant de l'Entrepot depuis le Spinner choisi
				idEntrepot = getIdEntrepotFromSpinner();
				// The prompt row at position 0 has no four-digit prefix, so selecting it gives an
				// empty id and ends in the toast below.
				if (idEntrepot != null && !idEntrepot.isEmpty()) {
					// - Charge le nom de l'Entrepot (exemple: 0001 - Entrepot du Nord)
					// - Sans l'identifiant
					nomEntrepot = desc.substring(7);
					// Refilling the spinner restores the stored selection and fires this listener
					// again. Comparing with the stored id keeps that replay from clearing the
					// saved truck and driver.
					if (!idEntrepot.equals(oConfig.getParam("idEntrepot"))) {
						// - Enregistre le nouvel entrepot choisi dans la pref 'Configuration'.
						oConfig.setParam("idEntrepot", idEntrepot);
						oConfig.setParam("nomEntrepot", nomEntrepot);
						tvEntrepot.setText(nomEntrepot);
						miseAjourEntrepot(idEntrepot);
					}
				} else
					// - Avise l'usager du besoin de sélectionner un Entrepot dans la liste
					oTools.msgToast(contexte, getString(R.string.msg_necessaire) + " " + getString(R.string.auth_sel_Store), true);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// - Affiche l'information du camion choisi
		spTrucks.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// - Charge l'identifiant de l'Entrepot depuis le Spinner choisi
				idEntrepot = getIdEntrepotFromSpinner();
				if (hasFocus && (idEntrepot == null || idEntrepot.isEmpty())) {
					oTools.msgToast(contexte, getString(R.string.msg_necessaire) + " " + getString(R.string.auth_sel_Store), true);
					spEntrepot.requestFocus();
				}
			}
		});

		spTrucks.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String desc = parent.getItemAtPosition(position).toString().trim();
				// - Charge l'identifiant du camion depuis le Spinner choisi
				String truckId = getIdCamionFromSpinner();
				if (truckId != null && !truckId.isEmpty()) {
					idCamion = truckId;
					// Keeps the trimmed text after the first '-', so "0012 - Camion Bleu" gives
					// "Camion Bleu".
					camion = desc.substring(desc.indexOf("-") + 1).trim();
				} else
					oTools.msgToast(contexte, getString(R.string.truck_selcam), true);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				oTools.msgToast(contexte, getString(R.string.msg_necessaire) + " " + getString(R.string.auth_selnom), false);
			}
		});

		// - Déclenche la mise à jour de la liste des livreurs associés à l'Entrepot
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// - Charge l'identifiant de l'Entrepot depuis le Spinner choisi
				idEntrepot = getIdEntrepotFromSpinner();
				miseAjourLivreurs(idEntrepot);
			}
		});

		// - Affiche l'information du livreur
		spLivreurs.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// - Charge l'identifiant de l'Entrepot depuis le Spinner choisi
				idEntrepot = getIdEntrepotFromSpinner();
				if (hasFocus && (idEntrepot == null || idEntrepot.isEmpty())) {
					oTools.msgToast(contexte, getString(R.string.truck_selcam), true);
					spTrucks.requestFocus();
				}
			}
		});

		spLivreurs.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				String desc = parent.getItemAtPosition(position).toString().trim();
				// - Charge l'identifiant du livreur depuis le Spinner choisi
				String userId = getIdLivreurFromSpinner();
				if (userId != null && !userId.isEmpty()) {
					// Expects the warehouse row layout: a four-character id, a three-character
					// separator, then the name from index 7.
					idLivreur = desc.substring(0, 4);
					nomLivreur = desc.substring(7).trim();
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// - Vérifie les sélections (Entrepot, camion, livreur) avant la saisie du mot de passe
		etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// The getters return "" rather than null, so isEmpty is enough. Checks run in
					// warehouse, truck, driver order, and focus goes to the first one missing.
					if (getIdEntrepotFromSpinner().isEmpty()) {
						oTools.msgToast(contexte, getString(R.string.msg_necessaire) + " " + getString(R.string.auth_sel_Store), true);
						spEntrepot.requestFocus();
					} else if (getIdCamionFromSpinner().isEmpty()) {
						oTools.msgToast(contexte, getString(R.string.truck_selcam), true);
						spTrucks.requestFocus();
					} else if (getIdLivreurFromSpinner().isEmpty()) {
						oTools.msgToast(contexte, getString(R.string.livrer_sel_livreur), true);
						spLivreurs.requestFocus();
					}
				}
			}
		});

		if (pwWatcher != null) etPassword.removeTextChangedListener(pwWatcher);
		pwWatcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String sPassword = etPassword.getText().toString();
				// The length is measured after trimming, so "  ab  " counts as 2 and keeps submit
				// disabled. At least 4 characters are required.
				btnSubmit.setEnabled(sPassword != null && !sPassword.isEmpty() && sPassword.trim().length() >= 4);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		};
		etPassword.addTextChangedListener(pwWatcher);
		// - Regarde si l'usager a appuyé sur la touche "ENTER" ou "Go" du clavier alphanumérique
		etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int id, KeyEvent event) {
				if (id == EditorInfo.IME_ACTION_DONE ||
					id == EditorInfo.IME_ACTION_GO ||
					id == EditorInfo.IME_ACTION_NEXT) {
					String sPassword = etPassword.getText().toString().trim();
					if (sPassword != null && !sPassword.isEmpty() && sPassword.length() >= 4) {
						// - Ferme le clavier
						inputKey.hideSoftInputFromWindow(etPassword.getWindowToken(), 0);
						btnSubmit.setEnabled(true);
					} else
						btnSubmit.setEnabled(false);
				}
				// For any action, returning true marks it handled, so the keyboard's default
				// action runs only while submit is disabled.
				return btnSubmit.isEnabled();
			}
		});

		// - Déclenche le login en tentant d'ouvrir une nouvelle session
		btnSubmit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendLogin();
			}
		});

		// - S'en va du mode login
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
		// Arrête le GPS
		gps.gpsStop();
	}


	private void initControls() {
		// - Récupère l'application (outils)
		if (oTools == null) oTools = (Outils) getApplication();
		// - Charge les préférences utilisateurs
		if (oConfig == null) oConfig = new Configuration(this);
		// - Initialise le GPS (traqueur)
		if (gps == null) gps = new Traqueur(this);
		// - Quitte l'écran si le réseau n'est pas disponible
		if (!oTools.isConnected()) {
			oTools.dialogue(this, getString(R.string.txt_wifi), getString(R.string.msg_offline)+"\n"+getString(R.string.msg_checkwifi), 2);
			// finish() only schedules the close, so the rest of initControls and onResume still
			// runs in this call.
			sortie();
		}
		// - Charge l'identifiant de la compagnie, l'identifiant de l'Entrepot et le nom de l'Entrepot choisi (si fut sélectionné)
		idCompagnie = oConfig.getParam("idCompagnie");
		idEntrepot = oConfig.getParam("idEntrepot");
		nomEntrepot = oConfig.getParam("nomEntrepot");
		idLivreur = oConfig.getParam("idUsager");
		nomLivreur = oConfig.getParam("nomUsager");
		idCamion = oConfig.getParam("idCamion");

		// - Initialise le clavier du périphérique (usager)
		if (inputKey == null) inputKey = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		if (tvEntrepot == null) tvEntrepot = (TextView) findViewById(R.id.tv_livreur_entrepot);
		if (tvUser == null) tvUser = (TextView) findViewById(R.id.tv_livreur);
		if (nomEntrepot != null && !nomEntrepot.isEmpty()) tvEntrepot.setText(nomEntrepot);
		if (nomLivreur != null && !nomLivreur.isEmpty()) tvUser.setText(nomLivreur);

		if (spEntrepot == null) spEntrepot = (Spinner) findViewById(R.id.sp_entrepot);
		if (spTrucks == null) spTrucks = (Spinner) findViewById(R.id.sp_camion);
		if (spLivreurs == null) spLivreurs = (Spinner) findViewById(R.id.sp_livreur);

		if (etPassword == null) etPassword = (EditText) findViewById(R.id.passwlivreur);

		if (btnSubmit == null) btnSubmit = (Button) findViewById(R.id.btn_liv_login);

		if (btnRefresh == null) btnRefresh = (Button) findViewById(R.id.btn_liv_login_refresh);

		if (btnExit == null) btnExit = (Button) findViewById(R.id.btn_liv_exit_login);

		// - Initialise le mode 'LOGIN'
		btnSubmit.setEnabled(false);

		// - Avant de remplir la liste déroulante des entrepots enregistrés, s'assurer
		//   Qu'au moins un est présent dans la liste, sinon, les acquérir de l'API
		if (new Entrepot(contexte).compterEntrepots() <= 0) {
			new Entrepot(contexte).loadEntrepots(idCompagnie, new InterfaceBooleenne() {
				@Override
				public void wasMade(boolean success) {
					if (success)
						remplirSpinnerEntrepots();
				}
			});
		} else
			remplirSpinnerEntrepots();

		// - Charge les camions associés à l'Entrepot s'il n'y en a aucun d'enregistré
		if (idEntrepot != null && !idEntrepot.isEmpty())
			if (new Camion(contexte, idEntrepot).countRecords() <= 0)
				miseAjourCamions(idEntrepot);

		// - Remplit la liste déroulante des camions si des camions sont enregistrés
		if (new Camion(contexte, idEntrepot).countRecords() > 0)
			remplirSpinnerCamion();

		if (idEntrepot != null && !idEntrepot.isEmpty())
			if (new Livreur(contexte, idEntrepot).countRecords() <= 0)
				miseAjourLivreurs(idEntrepot);

		// - Remplit la liste déroulante des livreurs si des livreurs sont enregistrés
		if (new Livreur(contexte, idEntrepot).countRecords() > 0)
			remplirSpinnerLivreur();

	}

	private String getIdEntrepotFromSpinner() {
		int id = 0;
		String idEntrepot = "";
		String idEntrep = spEntrepot.getSelectedItem() != null ? spEntrepot.getSelectedItem().toString().trim():"";
		if (idEntrep != null && !idEntrep.isEmpty() && idEntrep.length() > 4)
			if (oTools.seulementChiffres(idEntrep.substring(0,4)))
				id = Integer.parseInt(idEntrep.substring(0,4));
		// Returns the first four characters only when they are digits and parse above zero. For
		// example, "0001 - Nord" gives "0001", while "0000 - X" and the prompt row give "".
		if (id > 0) idEntrepot = idEntrep.substring(0,4);
		return idEntrepot;
	}

	private String getIdCamionFromSpinner() {
		String id = "";
		String camionId = spTrucks.getSelectedItem() != null ? spTrucks.getSelectedItem().toString().trim():"";
		// Needs more than ten characters and a '-' after the first one, and returns the trimmed
		// text before the first '-'. For example, "0012 - Camion Bleu" gives "0012".
		if (camionId != null && !camionId.isEmpty() && camionId.length() > 10 && camionId.indexOf("-") > 0)
			id = camionId.substring(0, camionId.indexOf("-")).trim();
		return id;
	}

	private String getIdLivreurFromSpinner() {
		String id = "";
		String userId = spLivreurs.getSelectedItem() != null ? spLivreurs.getSelectedItem().toString().trim():"";
		if (userId != null && !userId.isEmpty() && userId.length() > 4)
			if (oTools.seulementChiffres(userId.substring(0,4)))
				id = userId.substring(0,4);
		return id;
	}

	private void remplirSpinnerEntrepots() {
		// Clears the selection and adapter first, so an empty list leaves the spinner with no
		// adapter and no stale rows.
		spEntrepot.setSelection(0);
		spEntrepot.setAdapter(null);

		List<String> listeEntrepots = new Entrepot(this).getListeEntrepots();
		if (listeEntrepots.size() > 0) {
			// The prompt row is inserted at index 0, so list indexes match adapter positions and
			// position 0 means nothing is chosen.
			listeEntrepots.add(0, "     " + getString(R.string.pref_choisirentrepot));
			int position = 0;
			for(String combiNoEntrep : listeEntrepots) {
				// - Compare l'identifiant de l'Entrepot avec celui dans la liste déroulante
				if (idEntrepot != null && !idEntrepot.isEmpty() && combiNoEntrep.indexOf(idEntrepot) >= 0) break;
				position++;
			}
			// - Aucun Entrepot correspondant trouvé
			if (position >= listeEntrepots.size()) position = 0;
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listeEntrepots);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spEntrepot.setAdapter(dataAdapter);
			spEntrepot.setEnabled(true);
			spEntrepot.setFocusable(true);
			spEntrepot.setFocusableInTouchMode(true);
			spEntrepot.requestFocusFromTouch();

			// The matched row is selected only when the stored id parses above zero; an empty id
			// or "0000" falls back to the prompt row.
			int selection = idEntrepot == null || idEntrepot.isEmpty() ? 0:(Integer.parseInt(idEntrepot) > 0 ? (spEntrepot.getAdapter().getCount() > 0 ? position : 0):0);
			spEntrepot.setSelection(selection);
			if (spEntrepot.getAdapter().getCount() > 0 && position == 0) {
				oTools.msgToast(this, getString(R.string.auth_choisirentrepot), true);
			}
		}
	}

	private void remplirSpinnerCamion() {
		spTrucks.setSelection(0);
		spTrucks.setAdapter(null);

		String camionId = "";
		List<String> listeCamions = new Camion(contexte, idEntrepot).getListeCamions();
		if (listeCamions.size() > 0) {
			listeCamions.add(0, "     " + getString(R.string.truck_selcam));
			int position = 0;
			for(String combiNoCamion : listeCamions) {
				// Row 0 is the prompt, so id extraction starts at position 1, where each row is
				// expected to contain a '-'.
				if (position > 0)
					camionId = combiNoCamion.substring(0, combiNoCamion.indexOf("-")).trim();
				// - Compare l'identifiant du camion avec celui dans la liste déroulante
				if (idCamion != null && !idCamion.isEmpty() && camionId != null && !camionId.isEmpty() && idCamion.equals(camionId)) break;
				position++;
			}
			// - Aucun camion correspondant trouvé
			if (position >= listeCamions.size()) position = 0;
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listeCamions);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spTrucks.setAdapter(dataAdapter);
			spTrucks.setEnabled(true);
			spTrucks.setFocusable(true);
			spTrucks.setFocusableInTouchMode(true);
			spTrucks.requestFocusFromTouch();

			position = idCamion == null || idCamion.isEmpty() ? 0:(Integer.parseInt(idCamion) > 0 ? (spTrucks.getAdapter().getCount() > 0 ? position : 0):0);
			spTrucks.setSelection(position);
			if (spTrucks.getAdapter().getCount() > 0 && position == 0)
				oTools.msgToast(this, getString(R.string.truck_selcam), false);
		}
	}

	public void remplirSpinnerLivreur() {
		spLivreurs.setSelection(0);
		spLivreurs.setAdapter(null);

		String livrId;
		List<String> listeLivreurs = new Livreur(contexte, idEntrepot).getListeLivreurs();
		if (listeLivreurs.size() > 0) {
			listeLivreurs.add(0, "     " + getString(R.string.auth_selnom));
			int position = 0;
			for(String combiIdUser : listeLivreurs) {
				// Same rule as getIdLivreurFromSpinner: the id is the first four characters, and
				// the prompt row gets "".
				livrId = position > 0 ? combiIdUser.substring(0,4):"";
				// - Compare l'identifiant du livreur avec celui dans la liste déroulante
				if (idLivreur != null && !idLivreur.isEmpty() && livrId != null && !livrId.isEmpty() && idLivreur.equals(livrId)) break;
				position++;
			}
			// - Aucun livreur correspondant trouvé
			if (position >= listeLivreurs.size()) position = 0;
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listeLivreurs);
			dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spLivreurs.setAdapter(dataAdapter);
			spLivreurs.setEnabled(true);
			spLivreurs.setFocusable(true);
			spLivreurs.setFocusableInTouchMode(true);
			spLivreurs.requestFocusFromTouch();

			position = idLivreur == null || idLivreur.isEmpty() ? 0:(Integer.parseInt(idLivreur) > 0 ? (spLivreurs.getAdapter().getCount() > 0 ? position : 0):0);
			spLivreurs.setSelection(position);
			if (spLivreurs.getAdapter().getCount() > 0 && position == 0)
				oTools.msgToast(this, getString(R.string.auth_selnom), false);
		}
	}

	private void miseAjourEntrepot(String idEntrep) {
		// Changing warehouse invalidates the stored driver and truck, so both are cleared and
		// submit is disabled before the new lists arrive.
		btnSubmit.setEnabled(false);
		// - Vide les informations du livreur
		oConfig.setParam("idUsager","");
		oConfig.setParam("nomUsager","");
		oConfig.setParam("idCamion", "");
		oConfig.setParam("camion","");
		idCamion = "";
		camion = "";
		idLivreur = "";
		nomLivreur = "";
		oConfig.setParam("inspecteTruck", "0");
		// - Vide les listes déroulantes des camions et des livreurs
		spTrucks.setSelection(0);
		spTrucks.setAdapter(null);
		spLivreurs.setSelection(0);
		spLivreurs.setAdapter(null);

		// Both loads are asynchronous. Each spinner is refilled only when its own load succeeds,
		// and otherwise it stays empty.
		miseAjourCamions(idEntrep);
		miseAjourLivreurs(idEntrep);
	}

	private void miseAjourCamions(String idEntrep) {
		new Camion(contexte, idEntrep).loadCamions(new InterfaceBooleenne() {
			@Override
			public void wasMade(boolean success) {
				if (success)
					remplirSpinnerCamion();
			}
		});
	}

	private void miseAjourLivreurs(String idEntrep) {
		new Livreur(contexte, idEntrep).loadLivreurs(idEntrep, new InterfaceBooleenne() {
			@Override
			public void wasMade(boolean success) {
				if (success)
					remplirSpinnerLivreur();
			}
		});
	}

	/**
	 * Authenticates the driver with the selected warehouse, truck and the entered password.
	 * <BR>If authenticated, the login is saved and the screen is closed.
	 * <BR>Otherwise, the password field is cleared.
	 */
	private void sendLogin() {
		Log.d(TAGLOG,"sendLogin(): idEntrepot="+idEntrepot+" / idLivreur="+idLivreur);
		// The id must be exactly four characters, the width the spinner rows use.
		if (idEntrepot != null && !idEntrepot.isEmpty() && idEntrepot.length() == 4) {
			if (idCamion != null && !idCamion.isEmpty()) {
				if (idLivreur != null && !idLivreur.isEmpty()) {
					// - Récupère le mot de passe de l'usager dans le champ réservé
					password = etPassword.getText().toString().trim();
					if (password != null && !password.isEmpty()) {
						final JSONObject jsonParamsFunction = new JSONObject();
						try {
							jsonParamsFunction.put("idEntrepot", idEntrepot);
							jsonParamsFunction.put("idUser", idLivreur);
							jsonParamsFunction.put("password", password);
							jsonParamsFunction.put("idCamion", idCamion);
							Log.d(TAGLOG,"sendLogin(): idLivreur="+idLivreur+" / idCamion="+idCamion);
							// The screen closes only when authentication and saveLogin both
							// succeed. Otherwise clearing the password fires the TextWatcher,
							// which disables submit again.
							new Authentifier(contexte, 1, jsonParamsFunction, new InterfaceBooleenne() {
								@Override
								public void wasMade(boolean isAuthenticated) {
									// - Sauvegarde la trace du login (si l'usager fut authentifié)
									if (isAuthenticated && saveLogin())
										sortie();
									else
										// - Le login est refusé, vide le champ du mot de passe
										etPassword.setText("");
								}
							});
						} catch (JSONException e) {
							// On a JSON error the request is not sent and the user sees no
							// message.
							Log.d(TAGLOG,"sendLogin() -> EncodingException: "+e.getMessage());
						}
					} else {
						etPassword.requestFocus();
						oTools.dialogue(contexte, getString(R.string.auth_passw), getString(R.string.msg_invalide_password), 4);
					}
				} else {
					oTools.dialogue(contexte, getString(R.string.mnu_liv_login), getString(R.string.auth_msg1), 4);
					spLivreurs.requestFocusFromTouch();
				}
			} else {
				oTools.dialogue(contexte, getString(R.string.truck_camion), getString(R.string.auth_choisir_camion), 1);
				spTrucks.requestFocusFromTouch();
			}
		} else {
			oTools.msgToast(contexte, getString(R.string.msg_necessaire) + " " + getString(R.string.auth_sel_Store), false);
			oTools.dialogue(contexte, getString(R.string.auth_store), getString(R.string.auth_sel_Store), 1);
			spEntrepot.requestFocusFromTouch();
		}
	}

	private boolean saveLogin() {
		// - Enregistre les détails du login du livreur dans la préférence 'Configuration'
		boolean success = oConfig.setParam("login", "1") && oConfig.setParam("idUsager", idLivreur) && oConfig.setParam("nomUsager", nomLivreur);

		// - Enregistre les détails du camion et le livreur associé
		if (success) {
			// These results are not checked; the return value depends only on the three keys
			// above.
			oConfig.setParam("idCamion", idCamion);
			oConfig.setParam("camion", camion);
			oConfig.setParam("inspecteTruck", "0");
			// - Garde la trace du login
			oConfig.setParam("lastAppLogin", "1");
			oConfig.setParam("dateLogin", oTools.getMaintenant());
		}
		return success;
	}

	private void sortie() {
		finish();
	}
}
