/*
 * Collects scanned remisage codes for a pickup, groups them by workorder, and sends them to the
 * server once every workorder has as many scans as items. A code arrives in one of three ways:
 * typed in, from a hardware scanner that ends with Enter or Tab, or from the ZXing camera scanner
 * through onActivityResult. Every path ends in remisageIsValide, which checks the format and the
 * warehouse prefix. A first scan is checked by Livraison and a repeat is rebuilt from local state;
 * both go to ajouterRemisage, which updates two TreeMaps, redraws the table and lets envoiIsPret
 * enable sending. initControls must run before any listener fires, because it creates the views
 * and maps they use.
 */
package com.calbefen.m_calbefen;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The pickup state lives in the two map fields for as long as the activity does; it is emptied
 * only after a successful send and route reload, or dropped when the activity finishes.
 */
public class RamassageActivity extends AppCompatActivity {

    /**
     * Kept as a field so the anonymous listeners and callbacks can pass the activity, where a
     * plain this would mean the listener object.
     */
    private final Context contexte = this;
    private final String TAGLOG = RamassageActivity.class.getSimpleName();

    private Configuration oConfig;
    private Outils oTools;
    private InputMethodManager inputKey;

    private ScrollView scRamasage;
    private TableLayout tabRamasage;
    private TextView tvEntrepot;
    private TextView tvUser;
    private EditText etIdRemisage;
    private EditText etNull;

    /**
     * Key is "0" or "1" followed by the workorder, value is "workOrder|idRemisage|qteItems|count";
     * "0" marks a workorder still in progress and "1" a complete one, so the TreeMap's key order
     * lists in-progress rows before complete ones.
     */
    private Map<String, String> mapWorkOrders;
    /**
     * Key is the six-digit idRemisage, value is
     * "state|workOrder|cleLivraison|idEntrepot|idLivreur|qteItems" with state 1 in progress or 2
     * complete; isWorkorderEntered reads the state and this whole map is what gets sent.
     */
    private Map<String, String> mapRemisages;

    /**
     * Compared with the first four digits of a twelve-digit code, and copied into every
     * mapRemisages entry.
     */
    private String idEntrepot;
    private String idLivreur;

    private Button btnRamasser;
    private Button btnExit;
    private Button btnScan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set here; views and listeners are bound in onResume through
        // initControls.
        setContentView(R.layout.activity_ramassage);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Must come before the listeners below, which attach to fields it fills; since each
        // setOn...Listener call replaces the previous listener, repeated resumes do not stack
        // handlers.
        initControls();
        Log.d(TAGLOG, "onResume() après de initControls(): ...");

        /**
         * Borrar el id remisage al recibir el focus
         */
        etIdRemisage.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                                  @Override
                                                  public void onFocusChange(View v, boolean hasFocus) {
                                                      if( hasFocus ){
                                                          // Any partial text is dropped when the field regains
                                                          // focus, so each new scan or entry starts from an
                                                          // empty field.
                                                          etIdRemisage.setText("");
                                                      }
                                                  }
                                              }
        );
        /**
         * Cuando el sistema completo el id remisage
         */
        etIdRemisage.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                                                   @Override
                                                   public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                                                       // Done, Go and Next from the soft keyboard all count
                                                       // as end of input; returning true consumes the
                                                       // action.
                                                       if (actionId == EditorInfo.IME_ACTION_DONE
                                                               || actionId == EditorInfo.IME_ACTION_GO
                                                               || actionId == EditorInfo.IME_ACTION_NEXT) {
                                                           Log.d(TAGLOG, "entro a setOnEditorActionListener(1): -> " + etIdRemisage.getText().toString());
                                                           remisageIsValide();
                                                           return true;
                                                       }
                                                       return false;
                                                   }
                                               }
        );
        /**
         * Cuando el tecleador "Scanner" completo su lectura (ENTER o TAB enviado por el scanner)
         */
        etIdRemisage.setOnKeyListener(new View.OnKeyListener() {
                                          @Override
                                          public boolean onKey(View v, int keyCode, KeyEvent event) {
                                              // The condition groups as (up and Enter) or Tab, so
                                              // Enter is handled only on its up event and its down
                                              // event passes on to default handling, while Tab
                                              // matches on both events.
                                              if (event.getAction() == KeyEvent.ACTION_UP && keyCode ==
                                                      KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_TAB) {
                                                  // The Tab down event is consumed without validating,
                                                  // so default Tab handling does not run and
                                                  // validation happens once, on the up event.
                                                  if (event.getAction() != KeyEvent.ACTION_UP) return true;
                                                  remisageIsValide();
                                                  return true;
                                              }
                                              return false;
                                          }
                                      }
        );
        btnScan.setOnClickListener(new View.OnClickListener() {
                                       @Override
                                       public void onClick(View v) {
                                           // The camera result comes back asynchronously through
                                           // onActivityResult, not here.
                                           scanQR();
                                       }
                                   }
        );

        btnRamasser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Nothing is sent while the map is empty; the button is disabled first so a second
                // tap cannot start another send, and a failed send re-enables it through
                // envoiIsPret.
                if (mapRemisages.size() > 0) {
                    btnRamasser.setEnabled(false);
                    ajouterRemisage2Livrasion();
                }
            }
        });

        btnExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With remisages scanned but not sent, the cancel message is shown for one second
                // before the activity closes; the close is posted so the screen can draw the
                // message meanwhile. The maps are then lost along with the activity.
                if (mapRemisages.size() > 0) {
                    oTools.msgToast(contexte, getString(R.string.msg_canceled_operation) + "!!", false);
                    oTools.dialogue(contexte, getString(R.string.txt_ramassage), getString(R.string.msg_canceled_operation) + "!!", 2);
                    btnExit.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            sortie();
                        }
                    }, 1000);
                } else {
                    // With nothing scanned there is nothing to lose, so the activity closes at
                    // once.
                    sortie();
                }
            }
        });
    }

    /**
     * Después de quitar el scan
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode,resultCode,intent);
        // A cancelled scan gives no contents, which the null and length check below turns into a
        // no-op.
        IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode,resultCode,intent);
        String datoLeido = scanningResult.getContents();
        Log.d(TAGLOG, "onActivityResult() -> datoLeido=" + datoLeido);
        if( datoLeido != null && datoLeido.length() > 0 ){
            // The result goes through the field so that remisageIsValide treats a camera scan
            // exactly like typed or scanner input.
            etIdRemisage.setText(datoLeido);
            remisageIsValide();
        }
    }

    /**
     * Each view and helper is looked up or created only while still null, so every resume reuses
     * them and keeps the scanned maps, while configuration values and labels are refreshed each
     * time.
     */
    private void initControls() {
        /**
         * Instanciando el objeto contenedor de información de Configuration.java de la aplicación
         */
        if (oConfig == null) {
            oConfig = new Configuration(this);
        }
        /**
         * Accediendo a los objetos de "tools" presentes en la aplicación Outils.java
         */
        if (oTools == null) {
            // The application object must be an Outils instance; the cast fails otherwise.
            oTools = (Outils) getApplication();
        }
        /**
         * Para el uso del teclador virtual
         */
        if (inputKey == null) {
            inputKey = (InputMethodManager) contexte.getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        /**
         * Cargando los textviews configurados en la activity
         */
        if (tvEntrepot == null) {
            tvEntrepot = (TextView) findViewById(R.id.tv_ramass_entrepot);
        }
        /**
         * Cargando los textviews configurados en la activity
         */
        if (tvUser == null) {
            tvUser = (TextView) findViewById(R.id.tv_ramass_user);
        }
        // Read again on each resume, so the warehouse prefix check and the ids stored with new
        // remisages follow the current configuration.
        idEntrepot = oConfig.getParam("idEntrepot");
        idLivreur = oConfig.getParam("idUsager");
        String nomEntrepot = oConfig.getParam("nomEntrepot");
        String nomUsager = oConfig.getParam("nomUsager");

        // A missing or empty name leaves the label text from the layout untouched.
        if (nomEntrepot != null && !nomEntrepot.isEmpty()) {
            tvEntrepot.setText(nomEntrepot);
        }
        if (nomUsager != null && !nomUsager.isEmpty()) {
            tvUser.setText(nomUsager);
        }
        /**
         * Cargándo los edittext configurados en la activity
         */
        if (etIdRemisage == null) {
            etIdRemisage = (EditText) findViewById(R.id.et_liv_remisage);
        }
        etIdRemisage.setFocusable(true);
        etIdRemisage.requestFocus();

        /**
         * Dimensionando el área visible de los datos del pedido
         */
        if (scRamasage == null) {
            scRamasage = (ScrollView) findViewById(R.id.sc_ramassage);
        }
        if (tabRamasage == null) {
            tabRamasage = (TableLayout) findViewById(R.id.tab_ramassage);
        }
        double factor = 0.47;
        // On a screen 1920 pixels high this gives (int) 902.4 = 902 pixels for the table's scroll
        // area.
        int heightMax = (int) (oTools.getHeightScreen(this) * factor);
        // The new LinearLayout parameters replace the scroll view's own, keeping the full width
        // and capping only the height.
        scRamasage.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightMax));

        /**
         * Iniciando el Hash Map de WorkOrders
         */
        if (mapWorkOrders == null) {
            mapWorkOrders = new TreeMap<String, String>();
        }
        /**
         * Iniciando el Hash Map de Remisages
         */
        if (mapRemisages == null) {
            mapRemisages = new TreeMap<String, String>();
        }

        if (btnRamasser == null) {
            btnRamasser = (Button) findViewById(R.id.btn_ram_ramasser);
        }
        if (btnScan == null) {
            btnScan = (Button) findViewById(R.id.btn_ram_scan);
        }
        if (btnExit == null) {
            btnExit = (Button) findViewById(R.id.btn_ram_exit);
        }

        btnExit.setText(getString(R.string.btn_fin));
        // The send button follows the rows kept across a resume. Only envoiIsPret enables it.
        envoiIsPret();

        // Without a connection a dialog is shown, but no control is disabled.
        if (!oTools.isConnected()) {
            oTools.dialogue(this, getString(R.string.msg_sanswifi).toUpperCase(), getString(R.string.msg_echecConnexion), 4);
        }
    }

    /**
     * Lectura de Código QR.
     * Lanzando el escáner de la libreria ZXing
     */
    private void scanQR() {

        // Started from this activity so the scan result is delivered to its onActivityResult.
        IntentIntegrator innterIntegrator = new IntentIntegrator(this);
        innterIntegrator.initiateScan();
    }

    /**
     * A partir del remisage leído quitar el código de entrepôt (4 caracteres) y el control (2 últimos)
     * @return el id remisage de 6 cifras, o vacío si no es válido
     **/
    private String clearIdRemisage() {
        String idRemisage = etIdRemisage.getText().toString().trim();
        // Six digits are kept as they are; twelve digits whose first four match idEntrepot keep
        // the six after them, so with idEntrepot "0042" the code "004212345678" gives "123456";
        // anything else becomes empty.
        if (idRemisage == null || idRemisage.isEmpty() || !oTools.seulementChiffres(idRemisage) || !(idRemisage.length() == 6 || idRemisage.length() == 12)) {
            idRemisage = "";
        } else if (idRemisage.length() == 12 ) {
            String codeEntrepote = idRemisage.substring(0, 4);
            if (idEntrepot.equals(codeEntrepote)) {
                idRemisage = idRemisage.substring(4, 10);
            } else {
                idRemisage = "";
            }
        }
        // The field shows the reduced id, or is emptied when the code was rejected.
        etIdRemisage.setText(idRemisage);
        return idRemisage;
    }

    /**
     * Controlar la validez del remisage antes de ser scaneado.
     * Activa el programa asyncrone del chequeo del remisage
     **/
    private void remisageIsValide() {
        // A one-element array lets the anonymous callback set the flag while the local itself
        // stays effectively final; the closing log only shows what was set before it runs.
        boolean[] isValid = {false};
        String idRemisage = etIdRemisage.getText().toString().trim();
        // Only codes of exactly six or twelve digits pass; anything else gets the invalid-remisage
        // toast.
        if (idRemisage == null || idRemisage.isEmpty() || !oTools.seulementChiffres(idRemisage) || !(idRemisage.length() == 6 || idRemisage.length() == 12 )) {
            Log.d(TAGLOG, "remisageIsValide(6) -> isValid[0]=" + isValid[0]);
            oTools.msgToast(getApplicationContext(), getString(R.string.msg_rem_invalide), true);
        } else {
            // After the check above only twelve-digit codes reach this branch, and six-digit codes
            // are used unchanged.
            if (idRemisage.length() >= 10 && idRemisage.length() <= 12) {
                String codeEntrepote = idRemisage.substring(0,4);
                if (idEntrepot.equals(codeEntrepote)) {
                    String idRemisageCtrl = idRemisage.substring(10);   //sous control
                    idRemisageCtrl = oTools.lPadZero(idRemisageCtrl, 2);
                    idRemisage = idRemisage.substring(4, 10);
                } else {
                    // The emptied id also leads to the invalid-remisage toast further down, so a
                    // wrong warehouse shows both messages.
                    oTools.msgToast(getApplicationContext(), getString(R.string.msg_bad_entrepot), true);
                    idRemisage = "";
                }
            }
            if (idRemisage != null && !idRemisage.isEmpty()) {
                JSONObject jsonRemisage = null;
                // Type 0 means never scanned and goes to the server, 1 means its workorder is in
                // progress and is rebuilt locally, and 2 means complete, which matches no branch,
                // so the scan is ignored.
                int type = isWorkorderEntered(idRemisage);  //0|1|2
                if (type == 0) {
                    // enviar interfacearemisageisvalid(etidremisage)
                    new Livraison(this).remisageIsValid(idRemisage, new InterfaceJson() {
                        @Override
                        public void getJsonObj(JSONObject result) {
                            // A null or empty answer, or one without isValid, is reported as an
                            // invalid remisage; a JSON parse error is only logged.
                            if (result == null || result.length() <= 0 || result.isNull("isValid")) {
                                oTools.msgToast(getApplicationContext(), getString(R.string.msg_rem_invalide), true);
                            } else {
                                try {
                                    isValid[0] = result.getBoolean("isValid");
                                    if (isValid[0]) {
                                        ajouterRemisage(result);
                                    } else {
                                        oTools.msgToast(getApplicationContext(), getString(R.string.msg_rem_invalide), true);
                                    }
                                } catch (JSONException e) {
                                    Log.d(TAGLOG, "remisageIsValide( JSONException ) -> " + e.getLocalizedMessage());
                                }
                            }
                        }
                    });
                } else if (type == 1) {
                    try {
                        // Type 1 guarantees an entry in mapRemisages, so the rebuilt JSON carries
                        // isValid true and the scan is counted again.
                        jsonRemisage = getWorkorder(idRemisage);
                        isValid[0] = jsonRemisage.getBoolean("isValid");
                        if (isValid[0]) {
                            ajouterRemisage(jsonRemisage);
                        } else {
                            oTools.msgToast(getApplicationContext(), getString(R.string.msg_rem_invalide), true);
                        }
                    } catch (JSONException e) {
                        Log.d(TAGLOG, "remisageIsValide( JSONException ) -> " + e.getLocalizedMessage());
                    }
                }
            } else {
                Log.d(TAGLOG, "remisageIsValide(5) -> isValid[0]=" + isValid[0]);
                oTools.msgToast(getApplicationContext(), getString(R.string.msg_rem_invalide), true);
            }
        }

        // Every path clears and refocuses the field, even before a server answer arrives, so the
        // next scan can start at once.
        etIdRemisage.setText("");
        etIdRemisage.requestFocus();
        Log.d(TAGLOG, "remisageIsValide(f) -> isValid=" + isValid[0]);
    }

    /**
     * Ajouter el remisage al workorder y validad el envío
     **/
    private void ajouterRemisage(JSONObject workorderRemisage) {

        try {
            // All four values are read before any map changes, so a missing key throws
            // JSONException and leaves the state untouched.
            String workOrder = workorderRemisage.getString("workOrder");
            String idRemisage = workorderRemisage.getString("idRemisage");
            String cleLivraison = workorderRemisage.getString("cleLivraison");
            String qteItems = workorderRemisage.getString("qteItems");
            // Read again here so the method works out from the maps whether this remisage is new
            // or already counted, whoever calls it.
            int type = isWorkorderEntered(idRemisage);
            Log.d(TAGLOG, "ajouterRemisage():  type=" + type + " -> workOrder=" + workOrder + " -> idRemisage=" + idRemisage + " -> cleLivraison=" + cleLivraison + " -> qteItems=" + qteItems );
            // Once anything has been added, the exit button shows the cancel label; a successful
            // send restores the finish label.
            btnExit.setText(getString(R.string.btn_escape));
            if (type == 0) {
                // A new remisage opens a pending workorder entry with a count of 0 and a state-1
                // remisage entry; type then becomes 1 so this same call counts the scan.
                mapWorkOrders.put("0" + workOrder, workOrder + "|" + idRemisage + "|" + qteItems + "|0");
                mapRemisages.put(idRemisage, "1" + "|" + workOrder + "|" + cleLivraison + "|" + idEntrepot + "|" + idLivreur + "|" + qteItems);
                type = 1;
            }
            if (type == 1) {
                // The stored scan count is the fourth field of the pending entry, plus this scan.
                // For example, with qteItems "3" and a stored "0123|456789|3|2", qteScaned becomes
                // 3 and the workorder is complete. A first scan stores a count of 0 and is counted
                // here, so a one-item workorder completes on its first scan.
                int qteScaned = Integer.valueOf(mapWorkOrders.get("0" + workOrder).split("\\|")[3]) + 1;   //qtequantité saisie provisoirement
                //si el workorders esta completo: 1-quitar workorder y 2-ajustar el idrmisage(2)
                if (qteScaned >= Integer.valueOf(qteItems)) {
                    // The entry moves from the "0" key to the "1" key with its final count, and
                    // the remisage gets state 2, after which remisageIsValide ignores it.
                    mapWorkOrders.put("1" + workOrder, workOrder + "|" + idRemisage + "|" + qteItems + "|" + qteScaned);
                    mapWorkOrders.remove("0" + workOrder);
                    mapRemisages.put(idRemisage, "2|" + workOrder + "|" + cleLivraison + "|" + idEntrepot + "|" + idLivreur + "|" + qteItems);
                } else {
                    mapWorkOrders.put("0" + workOrder, workOrder + "|" + idRemisage + "|" + qteItems + "|" + qteScaned);
                }
            }
            // The whole table is rebuilt from mapWorkOrders on every change, in the TreeMap key
            // order, so in-progress workorders come first.
            tabRamasage.removeAllViews();
            Iterator keys = mapWorkOrders.keySet().iterator();
            int line = 0;
            while (keys.hasNext()) {
                String dato = mapWorkOrders.get(keys.next().toString());
                String workOrd = dato.split("\\|")[0];
                String rem = dato.split("\\|")[1];
                String qteRam = dato.split("\\|")[3]; //saisie provisoirement
                // An empty stored count is shown as 0.
                if (qteRam == null || qteRam.trim().isEmpty()) {
                    qteRam = "0";
                }
                String qteRem = dato.split("\\|")[2];
                line += 1;
                TableRow theRow = new TableRow(this);
                // Row ids run 101, 102 and so on in display order.
                theRow.setId(100 + line);
                // Even rows are white and odd rows half-transparent yellow, so rows alternate.
                theRow.setBackgroundColor((line % 2 == 0) ? Color.WHITE : Color.argb(128, 231, 199, 50));
                theRow.setGravity(Gravity.CENTER);
                theRow.setClickable(true);
                TextView boxProdId = new TextView(this);
                boxProdId.setText(workOrd);
                boxProdId.setWidth(100);
                boxProdId.setTextSize(12);
                boxProdId.setPadding(5, 2, 5, 2);
                boxProdId.setGravity(Gravity.CENTER);
                theRow.addView(boxProdId);
                TextView boxProdDesc = new TextView(this);
                boxProdDesc.setText(rem);
                boxProdDesc.setWidth(100);
                boxProdDesc.setTextSize(12);
                boxProdDesc.setPadding(5, 2, 5, 2);
                boxProdDesc.setGravity(Gravity.CENTER);
                theRow.addView(boxProdDesc);
                TextView boxPalRem = new TextView(this);
                boxPalRem.setText(qteRem);
                boxPalRem.setWidth(70);
                boxPalRem.setTextSize(12);
                boxPalRem.setPadding(5, 2, 5, 2);
                boxPalRem.setGravity(Gravity.CENTER);
                theRow.addView(boxPalRem);
                TextView boxPalCount = new TextView(this);
                boxPalCount.setText(String.valueOf(Integer.valueOf(qteRam)));
                // The scanned count turns red while it differs from the expected items, marking
                // workorders that still block sending.
                if (Integer.valueOf(qteRam).intValue() != Integer.valueOf(qteRem).intValue()) {
                    boxPalCount.setTextColor(Color.argb(255, 249, 6, 6));
                }
                boxPalCount.setWidth(70);
                boxPalCount.setTextSize(12);
                boxPalCount.setPadding(5, 2, 5, 2);
                boxPalCount.setGravity(Gravity.CENTER);
                theRow.addView(boxPalCount);
                tabRamasage.addView(theRow); }
            // verifica en cada linea si la cantidad scaneada coincide con la del workorder
            envoiIsPret();  //si es true: habilitar boton
        } catch (JSONException e) {
            // Only the stack trace is printed; neither the maps nor the table changed if a key was
            // missing.
            e.printStackTrace();
        }
    }
    /**
     * Si el remisage pedido está en el map mapRemisages.
     * @return el tipo del remisage: 0 no scaneado, 1 workOrder en curso, 2 workOrder completo
     */
    private int isWorkorderEntered( String idRemisage ) {

        int type = 0;
        // An id absent from the map keeps type 0; otherwise the type is the leading state field, 1
        // or 2.
        String result = mapRemisages.get(idRemisage);
        if ( result != null && !result.isEmpty() ) {
            type = Integer.valueOf(result.split("\\|")[0]);
        }

        return type;
    }

    /**
     * Construye los datos del workOrder del remisage pedido a partir del map mapRemisages.
     * @return el JSON del remisage, con isValid en false si no está en el map
     */
    private JSONObject getWorkorder( String idRemisage ) {

        // isValid starts false, so an id without an entry returns a JSON that callers treat as
        // invalid.
        JSONObject jsonRemisage = new JSONObject();
        try {
            jsonRemisage.put("isValid", false);
            String workorderRemisage = mapRemisages.get(idRemisage);
            if ( workorderRemisage != null && !workorderRemisage.isEmpty() ) {
                // Fields 1, 2 and 5 hold the workorder, delivery key and item count; the warehouse
                // and driver ids are taken from the current fields instead of the stored copies.
                String[] dato = workorderRemisage.split("\\|");
                String workOrder = dato[1];
                String cleLivraison = dato[2];
                String qteItems = dato[5];

                jsonRemisage.put("isValid", true);
                jsonRemisage.put("workOrder", workOrder);
                jsonRemisage.put("idRemisage", idRemisage);
                jsonRemisage.put("cleLivraison", cleLivraison);
                jsonRemisage.put("idEntrepot", idEntrepot);
                jsonRemisage.put("idLivreur", idLivreur);
                jsonRemisage.put("qteItems", qteItems);
            }
        } catch (JSONException e) {
            Log.d(TAGLOG, "getWorkorder() -> JSONException: " + e.getMessage());
        }
        return jsonRemisage;
    }

    /**
     * Recorre el map de productos...
     * Si la cantidad de items del workoder coincide con la cantidad scaneada
     * @return true para activar la función de regreso
     */
    private boolean envoiIsPret() {
        // Scanning stops at the first workorder whose counts differ; with an empty map the loop
        // never runs and the result stays false.
        Iterator keys = mapWorkOrders.keySet().iterator();
        boolean sendIsPret = false;
        while (keys.hasNext()) {
            String dato = mapWorkOrders.get(keys.next().toString());
            String itemsScan = dato.split("\\|")[2];
            int qteShip = (itemsScan != null && !itemsScan.trim().isEmpty()) ? Integer.valueOf(itemsScan) : 0;
            itemsScan = dato.split("\\|")[3];
            int qteScan = (itemsScan != null && !itemsScan.trim().isEmpty()) ? Integer.valueOf(itemsScan) : 0;
            // Exact equality is required: with entries 3 of 3 and 2 of 3 the second sets false and
            // sending stays disabled.
            sendIsPret = (qteShip == qteScan);
            if (!sendIsPret) {
                break;
            }
        }
        // This is the only place that enables the send button, so it always follows the current
        // counts.
        btnRamasser.setEnabled(sendIsPret);
        return sendIsPret;
    }

    /**
     * Enviar al serveur los remisages ramassés
     * y recargar la feuille de route del livreur
     */
    private void ajouterRemisage2Livrasion() {
        if (mapRemisages.size() > 0) {
            // The whole mapRemisages, with states and ids, is handed to Livraison in one request.
            new Livraison(contexte).sendRemisageRamasse(mapRemisages, new InterfaceBooleenne() {
                @Override
                public void wasMade(boolean result) {
                    // If the send fails, envoiIsPret runs on the unchanged maps and re-enables the
                    // button for a retry.
                    if (result) {
                        // The route sheet is reloaded only after the server accepted the
                        // remisages.
                        new Documents(contexte).loadFeuilleRoute(new InterfaceBooleenne() {
                            @Override
                            public void wasMade(boolean result) {
                                if (result) {
                                    btnExit.setText(getString(R.string.btn_fin));
                                    tabRamasage.removeAllViews();
                                    // State is cleared only when both steps succeed; if the reload
                                    // fails the maps and table stay and the button stays disabled
                                    // until envoiIsPret runs again on a later scan or resume.
                                    mapWorkOrders.clear();
                                    mapRemisages.clear();
                                }
                            }
                        });
                    } else envoiIsPret();
                }
            });
        }
    }

    /**
     * Cerrar la ventana y regresar a la anterior
     */
    private void sortie() {

        // Finishing discards the maps together with the activity.
        finish();
    }
}
