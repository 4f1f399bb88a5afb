/*
 * Settings screen that reads the server host, port, HTTP URL and tablet name from Configuration
 * and lets the user edit them. Each field is checked when it loses focus or its keyboard action
 * fires, and the values are saved back. onResume first calls initControls, which binds the views
 * and reads the stored values. When those values are unusable, it falls back to
 * restoreConfiguration or to a remote "getServices" auto-configuration, and only then are the
 * listeners attached. Each field listener refreshes a working copy and re-runs validerParamètres,
 * whose result decides whether saving is allowed. Two ping tests time the replies from
 * ServicesCalbefen, show a latency icon for each channel and feed a shared average once both have
 * succeeded.
 */
package com.calbefen.m_calbefen;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingActivity extends AppCompatActivity {
    final private Context contexte = SettingActivity.this;
    private Outils oTools;
    private Configuration oConfig;
    private Traqueur gps;
    /**
     * Counts taps on the title: each third tap shows the tablet id row and resets the count to 0.
     */
    private int nclick = 0;
    /**
     * Counts taps on the tablet-name field, and reaching 5 reveals the auto-configuration button.
     * Only autoConfig resets it, so after five taps every later tap shows the button again.
     */
    private int nTap = 0;
    /**
     * Connectivity is read only in initControls, so it stays as measured at resume while the
     * screen is open. The test buttons, the save path and the average latency all depend on it.
     */
    private Boolean internetIsOk = false;
    /**
     * Readiness flags for the two tests; even when true they enable their buttons only while
     * newTablet is false.
     */
    private Boolean socketIsOk = false;
    private Boolean httpIsOk = false;

    private LinearLayout  ll_idTab;
    private TextView tv_idTab;
    private TextView tv_titre;
    private TextView tvLatence;
    private TextView tvLatenceSocket;
    private TextView tvLatenceHttp;

    private Button btn_auto_conf;
    private Button btn_save;
    private Button btn_exit;
    private Button  btn_test_socket;
    private Button btn_test_http;

    private EditText hostName;
    private EditText port;
    private EditText nomDispositif;
    private EditText url_http;

    /**
     * Working copies of the accepted values. Each field listener sets them to the field content
     * when it is valid, or to an empty string (0 for the port) when it is not.
     */
    private String host;
    private String url;
    private String nomTablette;
    private String idTablette;
    private int portServer;

    /**
     * Candidate values, overwritten by every call to the matching validerX method even when the
     * value is rejected. save_config writes these to Configuration.
     */
    private String newHost;
    private String newNomTab;
    private String newUrl;
    private int newPort;
    /**
     * True while the stored tablet name fails isNomTabletteValide. In that state the name field is
     * blank and editable and both test buttons stay disabled until a save succeeds.
     */
    private Boolean newTablet = false;

    /**
     * Last successful round-trip times in milliseconds, with 0 meaning unknown; setAvgLatence
     * averages them only when both are positive.
     */
    private double latencySocketSocket = 0d;
    private double latencyHttp = 0d;

    final private String TAGLOG = SettingActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the layout is set here: view lookup, stored values and listeners are handled in
        // onResume, so settings are reread each time the screen comes back to the front.
        setContentView(R.layout.activity_setting);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must run before the listeners below, because it binds the views they attach to. Its null
        // checks stop repeated resumes from looking the views up again.
        initControls();

        nomDispositif.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Done, Go and Next all commit the name. Returning true marks the action as
                // handled, so the editor's default handling of it is skipped.
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
                    nomTablette = validerNomTab() ? getNomTablette() : "";
                    btn_save.setEnabled(validerParamètres());
                    return true;
                }
                return false;
            }
        });
        nomDispositif.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Losing focus commits the value the same way as the keyboard action, so moving to
                // another field by touch also validates.
                if (!hasFocus) {
                    nomTablette = validerNomTab() ? getNomTablette() : "";
                    btn_save.setEnabled(validerParamètres());
                }
            }
        });
        nomDispositif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nTap += 1;
                if (nTap >= 5) {
                    btn_auto_conf.setVisibility(View.VISIBLE);
                }
            }
        });
        hostName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    host = validerHost() ? gethost() : "";
                    btn_save.setEnabled(validerParamètres());
                }
            }
        });
        hostName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
                    host = validerHost() ? gethost() : "";
                    btn_save.setEnabled(validerParamètres());
                    return true;
                }
                return false;
            }
        });
        port.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    // An empty or rejected port leaves portServer at 0.
                    portServer = validerPort() ? getPort() : 0;
                    btn_save.setEnabled(validerParamètres());
                }
            }
        });
        port.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
                    portServer = validerPort() ? getPort() : 0;
                    btn_save.setEnabled(validerParamètres());
                    return true;
                }
                return false;
            }
        });
        url_http.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    url = validerURL() ? getURL() : "";
                    btn_save.setEnabled(validerParamètres());
                }
            }
        });
        url_http.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_NEXT) {
                    url = validerURL() ? getURL() : "";
                    btn_save.setEnabled(validerParamètres());
                    return true;
                }
                return false;
            }
        });
        btn_auto_conf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoConfig();
            }
        });
        btn_exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exit_config();
            }
        });
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save_config();
            }
        });
        btn_test_socket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testSocket();
            }
        });
        btn_test_http.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testHttp();
            }
        });
        tv_titre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks one and two hide the id row and the third shows it, so the row reappears
                // on every third click and hides again on the next.
                nclick += 1;
                if (nclick >= 3) {
                    nclick = 0;
                    ll_idTab.setVisibility(View.VISIBLE);
                } else {
                    ll_idTab.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // gps is assigned only in initControls, so this relies on onResume having run at least
        // once.
        gps.gpsStop();
    }

    private void initControls() {
        // Helpers are created on the first call only; later resumes reuse them.
        if (oTools == null) oTools = (Outils) getApplication();
        if (oConfig == null) oConfig = new Configuration(SettingActivity.this);
        if (gps == null) gps = new Traqueur(SettingActivity.this);
        internetIsOk = oTools.isConnected();

        if (btn_test_socket == null) btn_test_socket = findViewById(R.id.btn_test_socket);
        if (btn_test_http == null) btn_test_http = findViewById(R.id.btn_test_http);
        if (btn_save == null) btn_save = findViewById(R.id.btn_conf_save);
        if (btn_exit == null) btn_exit = findViewById(R.id.btn_conf_exit);
        if (btn_auto_conf == null) btn_auto_conf = findViewById(R.id.btn_conf_auto);

        if (hostName == null) hostName = findViewById(R.id.host);
        if (port == null) port = findViewById(R.id.portserver);
        if (nomDispositif == null) nomDispositif = findViewById(R.id.nom_dispositif);
        if (url_http == null) url_http = findViewById(R.id.url);

        if (ll_idTab == null) ll_idTab = findViewById(R.id.ll_idTab);
        if (tv_idTab == null) tv_idTab = findViewById(R.id.idTab);
        if (tv_titre == null) tv_titre = findViewById(R.id.conf_titre);
        if (tvLatence == null) tvLatence = findViewById(R.id.conf_latence);
        if (tvLatenceSocket == null) tvLatenceSocket = findViewById(R.id.lb_latency_socket);
        if (tvLatenceHttp == null) tvLatenceHttp = findViewById(R.id.lb_latency_http);

        /***************** Configurations du titre *****************/
        tv_titre.setText(getString(R.string.action_settings) + " " + oTools.getAppVersion());
        /***************** Configurations serveurs *****************/
        idTablette = oConfig.getParam("idTablette");
        // Stored values become the working copies; idTablette is only displayed.
        nomTablette = oConfig.getParam("nomTablette");
        host = oConfig.getParam("host");
        portServer = oConfig.getPort();
        url = oConfig.getParam("url");
        // A stored name that fails isNomTabletteValide marks the device as new.
        newTablet = oTools.isNomTabletteValide(nomTablette) ? false : true;
        tv_idTab.setText(idTablette);
        tvLatenceSocket.setText("");
        tvLatenceHttp.setText("");
        // A missing connection only raises a dialog; setup carries on with the stored values.
        if (!internetIsOk) {
            oTools.dialogue(contexte, getString(R.string.txt_wifi), getString(R.string.msg_checkwifi), 2);
        }
        // Stored settings count as unusable when the host is missing, the port is below 7000, or
        // the URL fails isURL_Valide.
        if (host == null || host.isEmpty() || portServer < 7000 || !oTools.isURL_Valide(url)) {
            // restoreConfiguration is tried first, and autoConfig runs only when it returns false
            // and the network is up. autoConfig answers through a callback, so the rereads below
            // still see the old values, and the fields are filled later by that callback.
            if (!oConfig.restoreConfiguration() && internetIsOk) {
                autoConfig();
            } else {
                nomTablette = oConfig.getParam("nomTablette");
            }
            // restoreEntrepots is called only when compterEntrepots reports zero or fewer.
            if (new Entrepot(SettingActivity.this).compterEntrepots() <= 0) {
                new Entrepot(SettingActivity.this).restoreEntrepots();
            }
            // Reread so the fields show whatever restoreConfiguration wrote.
            nomTablette = oConfig.getParam("nomTablette");
            host = oConfig.getParam("host");
            portServer = oConfig.getPort();
            url = oConfig.getParam("url");
        }
        nomDispositif.setHint("X9999XX");
        nomDispositif.setText(!newTablet ? nomTablette : "");
        // Only a new tablet may type a name; an existing one keeps its stored name read-only.
        nomDispositif.setFocusable(newTablet);
        hostName.setHint("xxxxxx.xxx|999.999.999.999");
        hostName.setText(host);
        port.setHint("9(5)");
        // A port of 7000 or lower, including 0, shows an empty field with its hint.
        port.setText(portServer > 7000 ? Integer.toString(portServer) : "");
        url_http.setHint("http://xxxxxx.xxx:9999/xxxxxxx.xxx");
        url_http.setText((url != null && !url.isEmpty()) ? url : "");
        // The socket test needs connectivity, a name, a host and a port above 7000. The HTTP test
        // needs connectivity, a name and a URL passing isURL_Valide.
        socketIsOk = (internetIsOk && nomTablette != null && !nomTablette.isEmpty() && host != null && !host.isEmpty() && portServer > 7000);
        httpIsOk = (internetIsOk && nomTablette != null && !nomTablette.isEmpty() && oTools.isURL_Valide(url));
        btn_test_socket.setEnabled(!newTablet && socketIsOk);
        btn_test_http.setEnabled(!newTablet && httpIsOk);
        // Save starts disabled and is only re-enabled through validerParamètres.
        btn_save.setEnabled(false);
        btn_auto_conf.setVisibility(View.GONE);
        // The return value is unused here; the ping and auto-configuration requests call
        // getCoordonnees again when they are built.
        gps.getCoordonnees();
        Log.d(TAGLOG, "initControls(): newTablet=" + newTablet + " -> nomTablette=" + nomTablette + " -> idTablette=" + idTablette);
    }

    private String getNomTablette() {
        // Trimmed and upper-cased, so " ab1234c " is read as "AB1234C".
        return nomDispositif.getText().toString().trim().toUpperCase();
    }
    private String gethost() {
        return hostName.getText().toString().trim();
    }
    private int getPort() {
        // Empty text gives 0. Text that parseInt cannot read, such as "80a" or a number past
        // Integer.MAX_VALUE, throws NumberFormatException, which this method does not catch.
        return port.getText().toString().trim().length() > 0 ? Integer.parseInt(port.getText().toString().trim()) : 0;
    }
    private String getURL() {
        return url_http.getText().toString().trim();
    }

    private boolean validerNomTab() {
        newNomTab = getNomTablette();
        // Needs exactly seven characters after trimming and upper-casing, and must also pass
        // isNomTabletteValide.
        return (newNomTab != null && !newNomTab.isEmpty() && newNomTab.length() == 7 && oTools.isNomTabletteValide(newNomTab));
    }
    private boolean validerHost() {
        newHost = gethost();
        return (newHost != null && !newHost.isEmpty());
    }
    private boolean validerPort() {
        newPort = getPort();
        // Ports of 7000 or less are rejected, including the 0 from an empty field.
        return (newPort > 7000);
    }
    private boolean validerURL() {
        newUrl = getURL();
        // The URL must be non-empty and pass isURL_Valide.
        return (newUrl != null && !newUrl.isEmpty() && oTools.isURL_Valide(newUrl));
    }

    /**
     * Checks name, host, port and URL in that order and stops at the first failure; the later
     * checks are skipped and their flags stay false. Focus moves to the first invalid field, and
     * only a bad name raises a dialog. Example: a valid name and host with port 80 gives testPort
     * false, focus goes to the port field, the URL is never read and save is disabled.
     */
    private boolean validerParamètres() {
        boolean testNomTab = validerNomTab();
        boolean testHost = testNomTab ? validerHost() : false;
        boolean testPort = testHost ? validerPort() : false;
        boolean testURL = testPort ? validerURL() : false;

        if (testNomTab) {
            if (testHost) {
                if (testPort) {
                    if (testURL) {
                        // This method only raises the readiness flags; it never clears them.
                        httpIsOk = true;
                        btn_test_http.setEnabled(!newTablet && httpIsOk);
                    } else url_http.requestFocus();
                    // The socket test needs everything except the URL, so it is enabled even when
                    // the URL check failed.
                    socketIsOk = true;
                    btn_test_socket.setEnabled(!newTablet && socketIsOk);
                } else port.requestFocus();
            } else hostName.requestFocus();
        } else {
            oTools.dialogue(contexte, getString(R.string.lbl_nomtablette), getString(R.string.msg_badnom), 2);
            nomDispositif.requestFocus();
        }
        // The save button mirrors the full result, which is true only when all four checks passed.
        btn_save.setEnabled(testURL);
        return testURL;
    }

    /**
     * Times a "ping" request from just before it is built until its callback. System.nanoTime is
     * used because it measures elapsed time independently of wall-clock changes.
     */
    private void testSocket() {
        // Cleared before sending, so if this test fails a later setAvgLatence call cannot average
        // in the previous socket time.
        latencySocketSocket = 0;
        final long initialTime = System.nanoTime();
        tvLatenceSocket.setText("");
        new ServicesCalbefen(SettingActivity.this, 2, 1, "ping", new JSONObject(), gps.getCoordonnees(), false,
                new EcouteurEnvoieDonnes() {
                    @Override
                    public void obtenirResultat(final String strResultatRecu) {
                        Log.d(TAGLOG, "testSocket(0): EcouteurEnvoieDonnes() -> strResultatRecu="+strResultatRecu);
                        try {
                            final long getTime = System.nanoTime();
                            // Nanoseconds are truncated to whole milliseconds: 1,500,000 ns gives
                            // 1 ms, while 900,000 ns gives 0 and is shown as N/A.
                            long elapsedTime = TimeUnit.MILLISECONDS.convert(getTime-initialTime, TimeUnit.NANOSECONDS);
                            // Only a body starting with '{' is parsed; null, empty or other text
                            // falls through to the failure display below.
                            if (strResultatRecu != null && !strResultatRecu.isEmpty() && strResultatRecu.charAt(0) == '{') {
                                JSONObject joSerialise = new JSONObject(strResultatRecu);
                                // Success needs a non-null "status" equal to 200. A status that is
                                // not numeric makes getInt throw JSONException, which is only
                                // logged, with no dialog.
                                boolean resultat = !joSerialise.isNull("status") && joSerialise.getInt("status") == 200;
                                if (resultat) {
                                    int drawableRessource = R.drawable.ic_wifi_bad;
                                    if(elapsedTime > 0) {
                                        tvLatenceSocket.setText(elapsedTime + " millisec");
                                        // The strong icon is used up to LATENCE_FORT, the weak one
                                        // up to LATENCE_FAIBLE, and the bad one for anything
                                        // slower.
                                        drawableRessource = (elapsedTime > 0 && elapsedTime <= oTools.LATENCE_FORT) ? R.drawable.ic_wifi_fort : ((elapsedTime > 0 && elapsedTime <= oTools.LATENCE_FAIBLE) ? R.drawable.ic_wifi_faible :  R.drawable.ic_wifi_bad);
                                        tvLatenceSocket.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRessource, 0);
                                        latencySocketSocket = elapsedTime;
                                        setAvgLatence();
                                    } else {
                                        tvLatenceSocket.setText("N/A");
                                        tvLatenceSocket.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRessource, 0);
                                    }
                                    // A non-empty "allowedModules" string from the reply is
                                    // stored, and the value of oTools.getMaintenant() goes into
                                    // "allowedModulesUpdated".
                                    String allowedModules = !joSerialise.isNull("allowedModules") ? joSerialise.getString("allowedModules").trim() : "";
                                    if(allowedModules != null && !allowedModules.isEmpty()) {
                                        oConfig.setParam("allowedModules", allowedModules);
                                        oConfig.setParam("allowedModulesUpdated", oTools.getMaintenant());
                                    }
                                }
                                // A JSON reply with any other status also reaches this dialog,
                                // reporting failure while the latency label stays blank.
                                oTools.dialogue(contexte, getString(R.string.btn_test), resultat ? getString(R.string.msg_success) : getString(R.string.msg_echec), 9);
                                return;
                            }
                            tvLatenceSocket.setText("N/A");
                            tvLatenceSocket.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_wifi_bad, 0);
                            oTools.dialogue(contexte, getString(R.string.btn_test), getString(R.string.msg_echec), 2);
                        } catch (JSONException e) {
                            Log.d(TAGLOG, "testSocket() -> JSONException: "+e.getMessage());
                        }
                    }
                }).execute();
    }

    /**
     * Same flow as testSocket with different ServicesCalbefen arguments, except that latencyHttp
     * and the average are updated before the label is written.
     */
    private void testHttp() {
        latencyHttp = 0;
        final long initialTime = System.nanoTime();
        tvLatenceHttp.setText("");
        new ServicesCalbefen(SettingActivity.this, 1, 1, "ping", new JSONObject(), gps.getCoordonnees(), false,
                new EcouteurEnvoieDonnes() {
                    @Override
                    public void obtenirResultat(final String strResultatRecu) {
                        try {
                            final long getTime = System.nanoTime();
                            long elapsedTime = TimeUnit.MILLISECONDS.convert(getTime-initialTime, TimeUnit.NANOSECONDS);
                            if (strResultatRecu != null && !strResultatRecu.isEmpty() && strResultatRecu.charAt(0) == '{') {
                                JSONObject joSerialise = new JSONObject(strResultatRecu);
                                boolean resultat = !joSerialise.isNull("status") && joSerialise.getInt("status") == 200;
                                if (resultat) {
                                    int drawableRessource = R.drawable.ic_wifi_bad;
                                    if(elapsedTime > 0) {
                                        latencyHttp = elapsedTime;
                                        setAvgLatence();
                                        tvLatenceHttp.setText(elapsedTime + " millisec");
                                        drawableRessource = (elapsedTime > 0 && elapsedTime <= oTools.LATENCE_FORT) ? R.drawable.ic_wifi_fort : ((elapsedTime > 0 && elapsedTime <= oTools.LATENCE_FAIBLE) ? R.drawable.ic_wifi_faible :  R.drawable.ic_wifi_bad);
                                        tvLatenceHttp.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRessource, 0);
                                    } else {
                                        tvLatenceHttp.setText("N/A");
                                        tvLatenceHttp.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRessource, 0);
                                    }
                                    String allowedModules = !joSerialise.isNull("allowedModules") ? joSerialise.getString("allowedModules").trim() : "";
                                    if(allowedModules != null && !allowedModules.isEmpty()) {
                                        oConfig.setParam("allowedModules", allowedModules);
                                        oConfig.setParam("allowedModulesUpdated", oTools.getMaintenant());
                                    }
                                }
                                oTools.dialogue(contexte, getString(R.string.conf_testhttp), resultat ? getString(R.string.msg_success) : getString(R.string.msg_echec), 9);
                                return;
                            }
                            // A reply that is not JSON shows the failure dialog and an N/A label
                            // with the bad icon.
                            oTools.dialogue(contexte, getString(R.string.conf_testhttp), getString(R.string.msg_echec), 2);
                            tvLatenceHttp.setText("N/A");
                            tvLatenceHttp.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_wifi_bad, 0);
                        } catch (JSONException e) {
                            Log.d(TAGLOG, "testHttp() -> JSONException: "+e.getMessage());
                        }
                    }
                }).execute();
    }

    /**
     * Averages only when the connection was up at resume and both latencies are positive. For
     * example, a socket time of 40 and an HTTP time of 60 give 50.0, shown as "50.0 millisec"
     * because String.valueOf on a double keeps the decimal. Otherwise the label reads N/A with the
     * bad icon.
     */
    private void setAvgLatence() {
        double avgLatence = 0d;
        int drawableRessource = R.drawable.ic_wifi_bad;
        avgLatence = (!internetIsOk || latencySocketSocket <= 0 || latencyHttp <= 0) ? 0d : (latencySocketSocket+latencyHttp)/2;
        String latenceMoyenne = getString(R.string.lb_latency_avg);
        String msgServeur = latenceMoyenne + ": "+(avgLatence > 0 ? String.valueOf(avgLatence) + " millisec" : "N/A");
        tvLatence.setText(msgServeur);
        drawableRessource = (avgLatence > 0 && avgLatence <= oTools.LATENCE_FORT) ? R.drawable.ic_wifi_fort : ((avgLatence > 0 && avgLatence <= oTools.LATENCE_FAIBLE) ? R.drawable.ic_wifi_faible :  R.drawable.ic_wifi_bad);
        tvLatence.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawableRessource, 0);
    }

    private void autoConfig() {
        // Hiding the button and zeroing the tap count means five new taps are needed before it
        // shows again.
        btn_auto_conf.setVisibility(View.GONE);
        nTap = 0;
        new ServicesCalbefen(SettingActivity.this, 1, 9, "getServices", new JSONObject(), gps.getCoordonnees(), false,
                new EcouteurEnvoieDonnes() {
                    @Override
                    public void obtenirResultat(final String strResultatRecu) {
                        Log.d(TAGLOG, "autoConfig() -> strResultatRecu="+strResultatRecu);
                        if (strResultatRecu != null && !strResultatRecu.isEmpty() && strResultatRecu.charAt(0) == '{') {
                            try {
                                JSONObject joSerialise = new JSONObject(strResultatRecu);
                                // Expects status 207 and a "resultat" string that itself holds
                                // JSON. A missing "status" throws JSONException, which is only
                                // logged.
                                if (joSerialise.getInt("status") == 207 && !joSerialise.isNull("resultat") && joSerialise.getString("resultat") != null && !joSerialise.getString("resultat").isEmpty()) {
                                    // Two nested parses: "resultat" holds a "serveurs" string,
                                    // which holds host, port, url and idCompagnie. Any missing key
                                    // throws JSONException before save_config runs.
                                    JSONObject json = new JSONObject(joSerialise.getString("resultat"));
                                    JSONObject joServers = new JSONObject(json.getString("serveurs"));
                                    host = joServers.getString("host");
                                    portServer = joServers.getInt("port");
                                    url = joServers.getString("url");
                                    // The fields are filled before save_config because it reads
                                    // the values back from the views, not from host, portServer
                                    // and url.
                                    hostName.setText(host);
                                    port.setText(String.valueOf(portServer));
                                    url_http.setText(url);
                                    String idCompagnie = joServers.getString("idCompagnie");
                                    if (idCompagnie != null && !idCompagnie.isEmpty()) {
                                        oConfig.setParam("idCompagnie", idCompagnie);
                                    }
                                    save_config();
                                }
                            } catch (JSONException e) {
                                Log.d(TAGLOG, "autoConfig() -> JSONException: "+e.getMessage());
                            }
                        }
                    }
                }).execute();
    }

    /**
     * Each valid field is written on its own, so a partly valid form still stores its valid parts.
     * changeEnreg keeps only the result of the last setParam that ran, and the success path also
     * needs validerParamètres to pass. Example: all four fields valid and the name write returning
     * true lead to the success dialog and backupConfiguration.
     */
    private void save_config() {
        boolean changeEnreg = false;
        // The validerX calls below read the fields again and refresh these same candidates.
        newHost = gethost();
        newPort = getPort();
        newNomTab = getNomTablette();
        newUrl = getURL();
        if (validerHost()) {
            changeEnreg = oConfig.setParam("host", newHost); host = newHost;
        }
        if (validerPort()) {
            changeEnreg = oConfig.setParam("port", Integer.toString(newPort)); portServer = newPort;
        }
        if (validerURL()) {
            changeEnreg = oConfig.setParam("url", newUrl); url = newUrl;
        }
        if (validerNomTab()) {
            changeEnreg =oConfig.setParam("nomTablette", newNomTab); nomTablette = newNomTab;
        }
        // When validerParamètres fails it may also move focus or show the bad-name dialog.
        if (changeEnreg && validerParamètres()) {
            newTablet = false;
            // Here the test buttons follow the connection state alone, not socketIsOk or httpIsOk.
            btn_test_http.setEnabled(internetIsOk);
            btn_test_socket.setEnabled(internetIsOk);
            btn_save.setEnabled(false);
            oTools.dialogue(contexte, getString(R.string.txt_saveconf), getString(R.string.msg_success), 9);
            // backupConfiguration is called only on this success path, so a save that fails does
            // not call it.
            oConfig.backupConfiguration();
        }
    }

    private void exit_config() {
        // Leaves without saving; edits not yet saved are not written to Configuration.
        finish();
    }
}
