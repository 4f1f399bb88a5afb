/*
 * Gathers app-wide helpers on an Application subclass: network state and server latency, device
 * identity and locale, storage and CSV export, date arithmetic, input validation, table colouring,
 * toasts, dialogs and a progress dialog, plus AES, compression, Base64 and accent-encoding
 * conversions. Latency flows from getLatencySocketSocket and getLatencyHttp into
 * getAverageLatencyForced, which stores the mean and a timestamp through Configuration.
 * getLastLatency and getAverageLatency reuse that stored value while getSecondsPassed reports it
 * as under 10 seconds old. Several network methods start from isConnected, which refreshes the
 * shared okWifi flag and may switch Wi-Fi on as a side effect. startProgressBar must run before
 * finProgressBar because both work on the same pDialog field.
 */
package com.calbefen.m_calbefen;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/*
  MÉTHODES TRANSVERSALES ET PLUS LES QUELLES UTILISENT CONTEXT
 */

public class Outils extends Application
{
    private  String strAux = null;              // utilitaire
    /**
     * Shared by isConnected and isWifiConnected: each call overwrites it, so it only reflects
     * whichever of the two ran last.
     */
    private  Boolean okWifi = false;            // etat wifi
    /**
     * Created by startProgressBar and dismissed by finProgressBar; calling finProgressBar first
     * reaches a null field, and a second startProgressBar replaces the reference to a dialog that
     * is still showing.
     */
    private  ProgressDialog pDialog;            // Attente -progressBar-
    /**
     * Latency thresholds in milliseconds, comparable with the values returned by the latency
     * methods below; they grow from 600 through 900 to 3000.
     */
    public  final double LATENCE_FORT = 600;    // seuil de latence forte (ms)
    public  final double LATENCE_FAIBLE = 900;  // seuil de latence faible (ms)
    public  final double LATENCE_MAUVAIS = 3000;  // seuil de latence mauvaise (ms)
    private final String TAGLOG = "Outils";

    /*
       OBTIENT L'ACTIVITÉ DE L'APP
     */
    public Activity getActiviteApp(Context context) {
        // Walks down the chain of wrapped contexts until it reaches an Activity, so a context
        // wrapped one or more times around an activity still yields that activity.
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity)context;
            }
            context = ((ContextWrapper)context).getBaseContext();
        }
        // Reached only when the chain ends on a context that is not a ContextWrapper; that
        // innermost context is cast as is.
        return (Activity)context;
    }
    /**
     *  OBTIENT LA LATENCE DEPUIS SOCKET EN SOUS TACHE
     *
     */
    public double getLatencySocketSocket() {
        JSONObject jsonData=null;
        long initialTime = 0L;
        long finalTime = 0L;
        double res = 0.0;
        // Returns 0.0 when offline, when the reply is empty or not a JSON object, when its status
        // is missing or not 200, or when parsing fails; callers treat 0.0 as no measurement.
        if(isConnected() ) {
            try {
                /*
                 *  ... test de request json via socket
                 */
                initialTime = System.nanoTime();
                JSONObject request = new JSONObject();
                // Sends a "ping" with an empty JSON body; the only argument that differs from the
                // call in getLatencyHttp is the second one, 2 here against 1 there.
                ServicesCalbefen sockTest = new ServicesCalbefen( this, 2, 1, "ping", request, "0.0,0.0", false, null );
                String strResultat = ((ServicesCalbefen) sockTest.execute()).getStrReponse();
                Log.d( TAGLOG,"getLatencySocketSocket(): strResultat="+strResultat );

                // Only a reply whose first character is '{' is parsed, so plain text or an error
                // page never reaches the JSONObject constructor.
                if( strResultat != null && !strResultat.isEmpty() && strResultat.charAt(0) == '{' ) {
                    jsonData = new JSONObject( strResultat );
                    // The stop time is taken after the reply has been parsed, so the measured span
                    // covers building the request, the exchange and the parse.
                    finalTime= System.nanoTime();
                    if (!jsonData.isNull("status") && (jsonData.getInt("status") == 200)) {
                        // Converts nanoseconds to whole milliseconds by truncation, for example
                        // 450,700,000 ns gives 450 ms, which is then widened to the double result.
                        long diff = TimeUnit.MILLISECONDS.convert((finalTime - initialTime),TimeUnit.NANOSECONDS);
                        res = diff;
                    }
                }
            } catch (JSONException e) {
                Log.d(TAGLOG, "getLatencySocket() -> JSONException: " + e.getMessage());
            }
        }
        Log.d( TAGLOG, "getLatencySocket(): latence="+res+": initialTime="+initialTime+" / finalTime="+finalTime );
        return res;
    }

    /**
     *  OBTIENT LA LATENCE DEPUIS HTTP EN SOUS TACHE
     */
    public double getLatencyHttp() {
        JSONObject jsonData=null;
        long initialTime= 0L;
        long finalTime= 0L;
        double res = 0.0;
        // Same measurement as getLatencySocketSocket with the second service argument set to 1; it
        // reads the reply through the strReponse field rather than the getter.
        if( isConnected() ) {
            try {
                /*
                 * ... test de request json via post
                 */
                initialTime = System.nanoTime();
                JSONObject request = new JSONObject();
                ServicesCalbefen jsonTest = new ServicesCalbefen( this, 1, 1, "ping", request, "0.0,0.0", false, null );
                String strResultat = ((ServicesCalbefen) jsonTest.execute()).strReponse;
                Log.d( TAGLOG, "getLatencyHttp( 0 ): strResultat=" + strResultat );
                // Same guard as the socket variant: only replies that begin with '{' are parsed
                // and timed.
                if( strResultat != null && !strResultat.isEmpty() && strResultat.charAt(0) == '{' ) {
                    jsonData = new JSONObject( strResultat );
                    finalTime= System.nanoTime();
                    if (!jsonData.isNull("status") && (jsonData.getInt("status") == 200)) {
                        long diff = TimeUnit.MILLISECONDS.convert((finalTime - initialTime), TimeUnit.NANOSECONDS );
                        res = diff;
                    }
                }
            } catch (JSONException e) {
                Log.d(TAGLOG, "getLatencyHttp(e) -> JSONException: " + e.getMessage());
            }
        }
        Log.d( TAGLOG, "getLatencyHttp( f ): latence="+res+": initialTime="+initialTime+" / finalTime="+finalTime );
        return res;
    }
    /**
     * OBTIENT LA LATENCE MOYENNE AU SERVEUR
     */
    public double getAverageLatencyForced() {
        double latencySocketSocket;
        double latencyHttp;
        double averageLatency = 0.0;
        boolean updateParam = false;

        // Nothing is measured or stored when offline; the method then returns 0.0.
        if( isConnected() ) {
            latencySocketSocket = getLatencySocketSocket();
            latencyHttp = getLatencyHttp();

            // The result is stored only when both probes succeeded; a mean built from a single
            // probe is returned but not cached.
            if (latencySocketSocket > 0.0 && latencyHttp > 0.0)
                updateParam = true;

            Log.d(TAGLOG, "getAverageLatencyForced(0) -> updateParam=" + updateParam
                    + " -> latencySocketSocket=" + latencySocketSocket
                    + " -> latencyHttp=" + latencyHttp);

            // When one probe failed, its value is replaced by the other so the mean still means
            // something: socket 400 and HTTP 0 become 400 and 400, giving 400.
            if (latencySocketSocket == 0.0 && latencyHttp > 0.0)
                latencySocketSocket = latencyHttp;
            if (latencyHttp == 0.0 && latencySocketSocket > 0.0)
                latencyHttp = latencySocketSocket;

            // With both probes at 0.0 the mean stays 0.0; otherwise, for example 400 and 600, it
            // is (400 + 600) / 2 = 500.
            if( latencySocketSocket > 0.0 && latencyHttp > 0.0 ) {
                averageLatency = (latencySocketSocket + latencyHttp) / 2;
            }
            Log.d(TAGLOG, "getAverageLatencyForced(1) -> averageLatency=" + averageLatency
                    + " -> latencySocketSocket=" + latencySocketSocket
                    + " -> latencyHttp=" + latencyHttp);

            // Caches the mean with the current time in "yyyy-MM-dd HH:mm:ss" form, which
            // getLastLatency and getAverageLatency later age with getSecondsPassed.
            if (updateParam) {
                Configuration conf = new Configuration(getApplicationContext());
                conf.setParam("lastLatency", String.valueOf(averageLatency));
                conf.setParam("lastDateLatency", getMaintenant());
            }
        }
        Log.d( TAGLOG, "getAverageLatencyForced(f): averageLatency="+averageLatency );
        return averageLatency;
    }
    public double getAverageLatency() {
        Configuration conf = new Configuration(getApplicationContext());
        String strDate = conf.getParam("lastDateLatency");
        // getLastLatency may itself run a fresh measurement when the stored value is missing or at
        // least 10 seconds old, so this line can already hit the network.
        double averageLatency = getLastLatency();
        Log.d(TAGLOG, "getAverageLatency(0) -> lastLatency="+ averageLatency +" -> lastDateLatency="+strDate +" -> isConnected()="+isConnected() );
        if( isConnected() ) {
            // A zero value or a stored timestamp at least 10 seconds old triggers a new forced
            // measurement; the timestamp read above is the one from before getLastLatency ran.
            if (averageLatency == 0.0 || (
                   averageLatency > 0.0
                && getSecondsPassed( strDate, null ) >= 10
            )) {
                averageLatency = getAverageLatencyForced();
            } else {
                // Keeps the cached value only while it is positive and at most 10 seconds old,
                // otherwise reports 0.0; when offline the value from getLastLatency is returned
                // unchanged.
                averageLatency = averageLatency > 0.0 && getSecondsPassed(strDate, null) <= 10 ? averageLatency : 0.0;
            }
        }
        Log.d( TAGLOG,"getAverageLatency(f) -> averageLatency="+averageLatency );
        return averageLatency;
    }
    /**
     *  OBTIENT LA DERNIERE LATENCE CALCULÉE DANS LA BD (CONFIGURATION)
     */
    public double getLastLatency() {
        Configuration conf = new Configuration( getApplicationContext() );
        String strDate = conf.getParam( "lastDateLatency" );
        double lastLatency = 0.0;
        // The stored latency is read only when a timestamp exists; without one the value stays 0.0
        // and the check below forces a measurement.
        if( strDate != null && !strDate.isEmpty() )
            lastLatency = Double.valueOf( conf.getParam( "lastLatency" ) );

        // A value of 0.0, or one whose timestamp is 10 or more seconds old, is replaced by a new
        // forced measurement; for example a value stored 12 seconds ago is measured again.
        if( lastLatency == 0.0 || ( lastLatency > 0.0 && getSecondsPassed( strDate, null ) >= 10 ) ) {
            lastLatency = getAverageLatencyForced();
        }
        return lastLatency;
    }
    /**
     *  OBTIENT LE PATH INTERNE DU STOCKAGE
     */
    public String getPathApp() {
        // Absolute path of the app's private files directory in internal storage.
        return  getFilesDir().getPath();
    }
    /**
     *  OBTIENT LE NOM DE LA TABLETTE ...
     *  ATTENTION: EN CONJONCTION AVEC BLUETOOTH
     */
    public String getNomTabletteManufact() {
        // Reads the device name from the default Bluetooth adapter.
        return BluetoothAdapter.getDefaultAdapter().getName();
    }
    /**
     *  POSE LE NOM DE LA TABLETTE ...
     *  ATTENTION: EN CONJONCTION AVEC BLUETOOTH
     */
    public boolean setNomTablette( String nomTablette ) {
        boolean isChanged = false;
        // The name goes to the Bluetooth adapter only after passing isNomTabletteValide; any
        // rejected name leaves the adapter unchanged and returns false.
        if( nomTablette != null && !nomTablette.isEmpty() && isNomTabletteValide( nomTablette ) ) {
            BluetoothAdapter.getDefaultAdapter().setName( nomTablette );
            isChanged = true;
        }
        return isChanged;
    }
    /**
     *  VALIDE LE CONTRACTE DE NOM DE LA TABLETTE A-9999-T-C
     */
    public boolean isNomTabletteValide( String nomTablette ) {
        Pattern pattern;
        // Pattern: one uppercase letter, four digits, the letter T and one uppercase letter;
        // find() anchors only the start, so the exact length of 7 checked below is what rules out
        // trailing characters.
        String regex = "^[A-Z][0-9]{4}[T][A-Z]{1}";
        pattern = Pattern.compile( regex );

        // Beyond the pattern, characters 1-2 must form a number of at least 18 and characters 3-4
        // one of at most 12: "A1905TC" passes (19 >= 18, 05 <= 12), "A1713TC" fails on both.
        return nomTablette != null && !nomTablette.isEmpty()
                && nomTablette.length() == 7
                && pattern.matcher( nomTablette ).find()
                && Integer.parseInt( nomTablette.substring( 1,3 ) ) >= 18
                && Integer.parseInt( nomTablette.substring( 3,5 ) ) <= 12 ;
    }
    /**
     *  OBTIENT L'ANDROID-ID ...
     */
    public String getIdAndroid() {
        ContentResolver resolver = getContentResolver();
        // Returns the ANDROID_ID value from secure settings; encryptText and decryptText fall back
        // to it when no vector is given.
        return Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
    }
    /**
     *  OBTIENT LA LANGUE DE LA TABLETTE (en OU fr)
     */
    public String getTabLang() {
        String strLang = Locale.getDefault().getLanguage().trim().toLowerCase();
        // Any system language other than English or French is reported as "en", so callers only
        // ever see "en" or "fr".
        return !strLang.equals("en") && !strLang.equals("fr") ? "en":strLang;
    }
    /**
     *  POSE LA LANGUE DE LA TABLETTE
     */
    public boolean setTabLang( String newLang ) {
        boolean isChanged = false;
        if( newLang != null && !newLang.isEmpty()){
            // Builds a locale from the given language and the country code "CA", makes it the JVM
            // default and pushes it into the base context's resources; any non-empty string is
            // accepted without checking.
            Locale localization = new Locale( newLang, "CA" );
            Locale.setDefault( localization );
            android.content.res.Configuration config = new android.content.res.Configuration();
            config.locale = localization;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            isChanged = true;
        }
        return isChanged;
    }
    /**
     *  OBTIENT LA VERSION DE L'APP
     */
    public String getAppVersion() {
        String version = "1.0";
        try {
            // Falls back to "1.0" when the package manager cannot find this package.
            version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(TAGLOG, "getAppVersion() -> NameNotFoundException: " + e.getMessage());
        }
        return version;
    }
    /**
     *  FILTRE LES SAISIE DE CHIFFRE POUR ADRESSE IP
     */
    public InputFilter[] getIpFilter() {
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Only insertions are checked; deletions (end == start) fall through to return
                // null and are always accepted.
                if (end > start) {
                    String destTxt = dest.toString();
                    // Rebuilds the text as it would look after the edit, so the check sees the
                    // whole candidate and not just the typed characters.
                    String resultingTxt = destTxt.substring(0, dstart) + source.subSequence(start, end) + destTxt.substring(dend);
                    // Accepts partial addresses while typing: one to three digits, optionally
                    // followed by up to three more dot-and-digits groups, each of which may still
                    // be empty, such as "12." or "12.3.".
                    if (!resultingTxt.matches("^\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3}(\\.(\\d{1,3})?)?)?)?)?)?")) {
                        return "";
                    } else {
                        // split drops trailing empty strings, so "12." yields only "12" and
                        // Integer.valueOf never sees an empty part; any part above 255, such as
                        // 256, rejects the edit.
                        String[] splits = resultingTxt.split("\\.");
                        for (int i = 0; i < splits.length; i++) {
                            if (Integer.valueOf(splits[i]) > 255) {
                                return "";
                            }
                        }
                    }
                }
                // Returning null keeps the change as typed, while the empty string returned above
                // discards the inserted characters.
                return null;
            }

        };
        return filters;
    }
    /**
     *  VALIDE L'ADRESSE IP
     */
    public static boolean isIpValid(final String ip) {
        // Each of the four octets must be 0-255: [01]?\d\d? covers 0-199, 2[0-4]\d covers 200-249
        // and 25[0-5] covers 250-255; matches() requires the whole string, so partial input fails.
        Pattern patternIp = Pattern.compile("^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
        return  patternIp.matcher(ip).matches();
    }
    /**
     *  VERIFIE ETAT WIFI
     */
    public Boolean isWifiEnabled(){
        WifiManager wifiManager = ( WifiManager ) getSystemService( Context.WIFI_SERVICE );
        return wifiManager.isWifiEnabled();
    }
    /**
     *  VERIFIE ACCÈS RÉSEAUX WIFI ET DATA_MOBILE
     */
    public boolean isConnected() {
        ConnectivityManager connexion = ( ConnectivityManager ) getSystemService( Context.CONNECTIVITY_SERVICE );
        WifiManager wifiManager = ( WifiManager ) getSystemService( Context.WIFI_SERVICE );

        NetworkInfo infoData = connexion.getActiveNetworkInfo();
        NetworkInfo infoWifi = connexion.getNetworkInfo( ConnectivityManager.TYPE_WIFI );

        // Connected means the active network or the Wi-Fi network is connected or connecting;
        // isConnectedOrConnecting already includes isConnected.
        okWifi = (infoData != null &&  (infoData.isConnected() || infoData.isConnectedOrConnecting()))
                 || (infoWifi != null &&  (infoWifi.isConnected() || infoWifi.isConnectedOrConnecting()));

        // Side effect: when a Wi-Fi network type exists but the radio is off, Wi-Fi is switched
        // on; the returned value still reflects the state before that switch.
        if( infoWifi != null && !isWifiEnabled() && wifiManager != null )
            wifiManager.setWifiEnabled( true );

        return okWifi;
    }

    /**
     * VERIFIE FORCEMENT SI ACCÈS AU WIFI
     * @return boolean
     */
    public boolean isWifiConnected() {
        ConnectivityManager connexion = ( ConnectivityManager ) getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo infoWifi = connexion.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
        WifiManager wifiManager = ( WifiManager ) getSystemService( Context.WIFI_SERVICE );
        // Unlike isConnected, only a fully connected Wi-Fi network counts here; connecting or
        // mobile data does not.
        okWifi = (infoWifi != null &&  infoWifi.isConnected());
        // Turns Wi-Fi on whenever it is not connected, even if the radio is already enabled.
        if( !okWifi && wifiManager != null )
            wifiManager.setWifiEnabled( true );
        // Re-reads the same NetworkInfo snapshot, so the result equals okWifi and does not reflect
        // the Wi-Fi switch just requested.
        return ( infoWifi != null && infoWifi.isConnected() );
    }

    /**
     * VERIFIE FORCEMENT SI ACCÈS AU RESEAU DE LA TELEPHONIE MOBILE
     * @return boolean
     */
    public boolean isDataMobileConnected() {
        ConnectivityManager connexion = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
        NetworkInfo infoData = connexion.getActiveNetworkInfo();
        // True only when the active network is of mobile type; it does not check that the link is
        // connected.
        return ( infoData != null &&
                 infoData.getType() == ConnectivityManager.TYPE_MOBILE);
    }
    /**
     *  VERIFIE SI INTERNET OK EN ROAMING
     */
    public boolean isRoamingConnected() {
        ConnectivityManager connexion = ( ConnectivityManager ) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo infoData = connexion.getActiveNetworkInfo();
        // True when the active network reports roaming; false when there is no active network.
        return (infoData != null && infoData.isRoaming());
    }
    /**
     * VERIFIE LES CAPACITES INTERNET QUANT AUX RESEAUX ACTIFS
     * IL PEUT ÊTRE LIMITÉ SUR CERTAINS ACCÈS (WIFI OU DATA)
     * @return boolean
     */
    public boolean deviceHasInternetAccess() {
        ConnectivityManager connexion;
        Network netActive;
        NetworkCapabilities caps;
        LinkProperties propLinks;
        if( isConnected() ) {
            // The Network and NetworkCapabilities API used here exists only from API 23, so older
            // devices skip this block.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                connexion = (ConnectivityManager) getSystemService( Context.CONNECTIVITY_SERVICE );
                netActive = connexion.getActiveNetwork();
                caps = connexion. getNetworkCapabilities( netActive );
                propLinks = connexion.getLinkProperties( netActive );

                Log.d( TAGLOG, "deviceHasInternetAccess() ->  caps=" + caps.toString() );
                Log.d( TAGLOG, "deviceHasInternetAccess() ->  linkProperties=" + propLinks.toString() );
            }
        }
        return false;
    }
    /**
     * VERIFIE LES CAPACITES D'ENREGISTRER DES MMS QUANT AUX RESEAUX ACTIFS
     * IL PEUT ÊTRE LIMITÉ SUR CERTAINS ACCÈS (WIFI OU DATA)
     * @return boolean
     */
    public boolean deviceAllowsMMS() {
        ConnectivityManager connexion;
        Network netActive;
        NetworkCapabilities caps;
        LinkProperties propLinks;
        if( isConnected() ) {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
                connexion = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                netActive = connexion.getActiveNetwork();
                caps = connexion.getNetworkCapabilities(netActive);
                propLinks = connexion.getLinkProperties(netActive);
            }
        }
        return false;
    }
    /**
     * VERIFIE SI ON EST ATTACHÉ AU DOCK
     * @return int
     */
    public int getDockState() {
        IntentFilter filtre;
        Intent station;
        filtre = new IntentFilter( Intent.ACTION_DOCK_EVENT );
        // Passing a null receiver returns the last sticky dock broadcast without registering
        // anything; with no such broadcast, or no extra, the result is -1.
        station = getApplicationContext().registerReceiver(null, filtre);
        return station != null ? station.getIntExtra( Intent.EXTRA_DOCK_STATE, -1 ) : -1;
    }

    /**
     * OBTIENT L'ADRESSE MAC DE LA TABLETTE
     * @return String
     */
    public String getMacWifi() {
        String adrMAC = "";
        WifiInfo infoWifi;
        Intent changement;
        IntentFilter filtre;

        if( isConnected() ) {
            filtre = new IntentFilter( WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // Same sticky-broadcast read as getDockState, here for the last Wi-Fi network state
            // change, whose WifiInfo extra carries the MAC address.
            changement = registerReceiver( null, filtre );
            // The WifiInfo extra can be absent from the broadcast, in which case the address stays
            // empty.
            infoWifi = changement.getParcelableExtra( WifiManager.EXTRA_WIFI_INFO );
            if( infoWifi != null )
                adrMAC = infoWifi.getMacAddress();
        }
        return adrMAC;
    }
    /**
     * OBTIENT L'IDENTIFIANT DU RESEAU WIFI
     * @return String
     */
    public String getSSID() {
        String ssid = "";
        WifiInfo infoWifi;
        Intent changement;
        IntentFilter filtre;

        // Uses isWifiConnected rather than isConnected, so mobile data alone yields an empty SSID,
        // and the call may turn Wi-Fi on.
        if( isWifiConnected() ) {
            filtre = new IntentFilter( WifiManager.NETWORK_STATE_CHANGED_ACTION);
            changement = registerReceiver( null, filtre );
            infoWifi = changement.getParcelableExtra( WifiManager.EXTRA_WIFI_INFO );
            if( infoWifi != null )
                ssid = infoWifi.getSSID();
        }
        // Strips every double and single quote, so a name reported as "\"Bureau\"" becomes Bureau;
        // an empty result means no Wi-Fi name was found.
        ssid = ssid.replaceAll("\"|'", "" );
        return ssid;
    }
    /**
     * OBTIENT LA PERMISSION AU LOCALISATION
     * @param activite
     */
    public void verifierPermissionEmplacement( Activity activite ) {
        // Asks only when both fine and coarse location are denied; if either one is granted no
        // request is made, and 9766 is the request code handed back to the activity's permission
        // callback.
        if( ActivityCompat.checkSelfPermission( this.getApplicationContext(),
                Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission( this.getApplicationContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
            // to obtain user permissions at runtime (API 23+)
            ActivityCompat.requestPermissions( activite, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION }, 9766 ) ;
        }
    }
    /**
     * VERIFIE LA DISPONIBILITÉ DE LA SD-CARD
     * @return boolean
     */
    public boolean isSdOk() {
        // True only when external storage is mounted for reading and writing.
        return Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() );
    }
    /**
     * VERIFIE LA DISPONIBILITÉ DE LA SD-CARD EN LECTURE SEULEMENT
     * @return boolean
     */
    public boolean stockageExtEstLisible() {
        // Also accepts read-only external storage, so it is a superset of isSdOk.
        return isSdOk() || Environment.MEDIA_MOUNTED_READ_ONLY.equals( Environment.getExternalStorageState());
    }
    /**
     * VERIFIE L'EXISTENCE D'UN RÉPERTOIRE DANS LE STOCKAGE INTERNE OU EXTERNE
     * @param repertoire
     * @param typeStockage
     * @return boolean
     */
    public boolean existeRepertoire( String repertoire, int typeStockage ) {
        final int EXTERNAL_STORAGE = 1;
        File rootStockage; // choix du périphérique de stockage : interne vs externe
        // Any storage type other than 1 falls back to the internal files directory, so 0, 2 or -1
        // all check internal storage.
        rootStockage = typeStockage != EXTERNAL_STORAGE ? getBaseContext().getFilesDir() : Environment.getExternalStorageDirectory();
        File dossier = new File( rootStockage, repertoire );
        return dossier.exists();
    }
    /**
     * VERIFIE L'EXISTENCE D'UN FICHIER SUR LA CARTE-SD
     * @param nomFichier
     * @return boolean
     */
    public boolean existeFichier( String nomFichier ) {
        boolean existe = false;
        if( nomFichier != null && !nomFichier.isEmpty() ) {
            // The name is appended directly to the external storage path without a separator, so
            // it must begin with "/", as in "/Calbefen/table.bak".
            String nouveauLieu = Environment.getExternalStorageDirectory().getPath() + nomFichier ;
            File fichier = new File( nouveauLieu );
            existe = fichier.exists();
        }
        return existe;
    }
    /**
     * CRÉE UN RÉPERTOIRE
     * @param typeStockage
     * @param repertoire
     * @return boolean
     */
    public boolean creerRepertoire( int typeStockage, String repertoire ) {
        boolean isCree = false;
        final int INTERNAL_STORAGE = 0;
        final int EXTERNAL_STORAGE = 1;
        File rootStockage; // choix du périphérique de stockage : interne vs externe

        if( repertoire != null && !repertoire.isEmpty() ) {
            // Out-of-range types are coerced to internal storage, matching existeRepertoire, which
            // treats anything but 1 as internal.
            if( typeStockage < INTERNAL_STORAGE || typeStockage > EXTERNAL_STORAGE )
                typeStockage = INTERNAL_STORAGE;
            rootStockage = typeStockage == INTERNAL_STORAGE ? getBaseContext().getFilesDir() : Environment.getExternalStorageDirectory();
            File dossier = new File(rootStockage, repertoire);
            // mkdir creates only the last path level, so a nested name fails when its parent is
            // missing; an existing directory counts as success.
            if( !existeRepertoire( repertoire, typeStockage ) )
                isCree = dossier.mkdir();
            else
                isCree = true;
        }
        Log.d(TAGLOG, "creerRepertoire() -> typeStockage=" + typeStockage +
                      " -> repertoire=" + repertoire + " -> fait=" + isCree);
        return isCree;
    }
    /**
     * CRÉE UN RÉPERTOIRE VIRTUEL POUR LES PHOTOS DE TYPES CAMÉRA OU SÉLECTION
     * @param context
     * @param nomRepertoire
     * @return boolean
     */
    public boolean creerAlbumPhotos( Context context, String nomRepertoire ) {
        File dossier;
        boolean isOk = false;
        // The album lives under the app-specific external Pictures directory of the given context,
        // which needs no storage permission on API 19 and later.
        dossier = new File( context.getExternalFilesDir( Environment.DIRECTORY_PICTURES), nomRepertoire ) ;
        // Returns true when the directory already exists, false only when mkdir fails.
        if( !dossier.exists() )
            isOk = dossier.mkdir();
        else
            isOk = true;
        Log.d(TAGLOG, "creerAlbumPhotos() -> repertoire=" + dossier + " -> fait=" + isOk);
        return isOk;
    }
    /**
     * DEMANDE LA PERMISSION D'UTILISER LA CAMÉRA
     * @param activite
     */
    public void verifierPermissionCamera( Activity activite ) {
        // Requests only the camera permission; 9766 is the request code returned to the activity's
        // permission callback, the same one used for location and phone.
        if( ActivityCompat.checkSelfPermission( this.getApplicationContext(),
                Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED) {
            // to obtain user permissions at runtime (API 23+)
            ActivityCompat.requestPermissions( activite,
                    new String[]{ Manifest.permission.CAMERA }, 9766 ) ;
        }
    }
    /**
     * EXPORTE LE CONTENU D'UNE TABLE DANS LA BD EN CSV DANS LE RÉPERTOIRE CALBEFEN DE LA SD-CARD
     * PAR DÉFAUT : "/Calbefen/" + nomTable + ".bak"
     * @param nomTable
     * @return boolean
     */
    public boolean exportSql2CSV( String nomTable, String pathCSV, String nomCSV, String separator ) {
        Cursor curseur;
        String strContenu = "";
        BdCalbefen bd;
        boolean isOk = false;
        int i;

        // Nothing is opened or written without a table name; the result is then false.
        if( nomTable != null && !nomTable.isEmpty() ) {
            // An absent separator becomes "|", so a row of two columns is written as "a"|"b".
            if( separator == null || separator.isEmpty() )
               separator = "|";
            // créé la bd et vérifie la requête
            bd = new BdCalbefen( getApplicationContext() );
            curseur = bd.getAllRecord( nomTable, "*" );
            // An empty table makes moveToFirst false, so no file is written and the method returns
            // false.
            if( curseur != null && curseur.moveToFirst() ) {
                // ajuste le répertoire et le nom du fichier CSV
                if( nomCSV == null || nomCSV.isEmpty() )
                    nomCSV =  nomTable + ".bak";
                // Defaults give "/Calbefen/" + table + ".bak"; the path is later resolved under
                // the external storage root by writeFichier, and the directory must already exist
                // for the write to succeed.
                if( pathCSV == null || pathCSV.isEmpty() )
                    pathCSV = "/Calbefen/";
                // créé CSV
                int nombreCol = curseur.getColumnCount();
                do {
                    // ajuster le tableau des colonnes en fonction de la ième ligne
                    StringBuffer strLigne = new StringBuffer();
                    // Every value is wrapped in double quotes and values are separated but not
                    // escaped, so a quote or separator inside a value is written as is.
                    for( i=0; i < nombreCol; i++ ) {
                        if (i > 0) strLigne.append(separator);
                        strLigne.append('"');
                        strLigne.append(curseur.getString(i));
                        strLigne.append('"');
                    }
                    // Each row ends with "\n"; rows are accumulated in a single String, so the
                    // whole table is held in memory before writing.
                    strContenu += strLigne.append("\n").toString();
                }while( curseur.moveToNext() );
                if( strContenu != null && !strContenu.isEmpty() )
                    isOk = writeFichier( pathCSV + nomCSV, strContenu );
            }
            // The cursor and database are closed whether or not a file was written.
            if( curseur != null && !curseur.isClosed() ) curseur.close();
            bd.close();
        }
        return isOk;
    }
    /**
     * ECRIT UN FICHIER TXT SUR LA CARTE SD
     * @param nomFichier
     * @param texte
     * @return boolean
     */
    public boolean writeFichier( String nomFichier, String texte ) {
        File file;
        FileOutputStream oFichier = null;
        OutputStreamWriter oEcriture;
        File racine;
        boolean isOk = false;

        if( isSdOk() ) {
            try {
                racine = Environment.getExternalStorageDirectory();
                // File(parent, child) inserts a separator when needed, so names with or without a
                // leading "/" both land under the external storage root.
                file = new File( racine.getAbsolutePath(), nomFichier );
                // FileOutputStream replaces any existing file, and fails with an IOException when
                // the parent directory is missing, which is logged and yields false.
                oFichier = new FileOutputStream( file );
                oEcriture = new OutputStreamWriter( oFichier );
                oEcriture.write( texte );
                oEcriture.flush();
                oEcriture.close();
                isOk = true;
            } catch( IOException e ) {
                Log.d( TAGLOG, "writeFichier() -> IOException:" + e.getMessage() );
            } finally {
                // Closes the underlying stream again in every case; closing it a second time after
                // the writer was closed has no effect.
                if( oFichier != null ) {
                    try { oFichier.close(); } catch( IOException e ) { }
                }
            }
        }
        Log.d( TAGLOG, "writeFichier() -> fait:" + isOk +  " -> nomFichier=" + nomFichier );
        return isOk;
    }
    /**
     * LIT LE CONTENU D'UN FICHIER TEXTE SUR LA CARTE SD
     * @param nomFichier
     * @return String
     */
    public String lireFichierText( String nomFichier ) {
        BufferedReader lecteur;
        FileInputStream iFichier = null;
        String strLigne = "";
        String strContenu = "";
        // As in existeFichier, the name is concatenated to the external root, so it needs a
        // leading "/".
        String strFile = Environment.getExternalStorageDirectory().getPath() + nomFichier;
        File fichier = new File( strFile );

        if( fichier.exists() ) {
            try {
                iFichier = new FileInputStream( fichier );
                lecteur = new BufferedReader( new InputStreamReader( iFichier ) );
                while( (strLigne = lecteur.readLine()) != null ) {
                    // Every line, including the last, gets the platform line separator appended,
                    // so a one-line file comes back with a trailing newline.
                    strContenu += strLigne + System.getProperty( "line.separator" );
                }
                lecteur.close();
            } catch( FileNotFoundException e ) {
                Log.d(TAGLOG,"lireFichierText() -> FileNotFoundException=" + e.getMessage());
            } catch( IOException e ) {
                Log.d(TAGLOG,"lireFichierText() -> IOException=" + e.getMessage());
            } finally {
                if( iFichier != null ) {
                    try { iFichier.close(); } catch( IOException e ) { }
                }
        }   }
        // An absent or unreadable file gives an empty string, which cannot be told apart from an
        // empty file.
        return strContenu;
    }
    /**
     * SUPPRIME LES FICHIERS CONTENANT L'EXTENSION DONNÉE
     * @param laCarte
     * @param extension
     * @param dedans parcourt aussi les sous-répertoires
     */
    public void supprimerFichier4ext( File laCarte, String extension, boolean dedans ) {
        if( laCarte.isDirectory() && extension != null && !extension.isEmpty()) {
            // listFiles is called only on a directory, which the guard above checks.
            for( File entree : laCarte.listFiles() ) {
                // With dedans true, subdirectories are processed recursively; with it false, they
                // fail the isFile test below and are skipped.
                if( dedans && entree.isDirectory() )
                     supprimerFichier4ext( entree, extension, dedans );
                else
                    if( entree.isFile() && entree.getName().contains( extension ) ) {
                        // Matching uses contains, not endsWith, so ".bak" also matches
                        // "data.bak.old" or "x.bakery".
                        supprimerFichier(entree);
                    }
            }
        }
    }
    /**
     * SUPPRIME UN FICHIER EN TANT QUE TEL
     * @param file
     */
    public boolean supprimerFichier(File file) {
        boolean isDel = false;
        // Directories are never deleted here; only existing regular files are, and the result is
        // false for null or any other case.
        if( file != null && file.isFile() && file.exists() ) {
            isDel = file.delete();
        }
        return isDel;
    }
    /**
     * DEMANDE LES DROITS D'ÉCRITURE
     * @param activite
     */
    public void verifierPermissionEcriture( Activity activite ) {
        // VERIFICATION PERMISSION DEPUIS MARSHMALLOW (23+)
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // 7966 is the request code passed back to the activity's permission callback for
            // storage requests.
            ActivityCompat.requestPermissions(activite,
                    new String[]{
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    7966);
        }
    }
    /**
     * OBTIENT LA DATE DU MOMENT AU FORMAT Y-M-D H:M:S
     * @return String
     */
    public String getMaintenant() {
        // Format used by getLastLatency and getAverageLatency timestamps and as the default end
        // date in getSecondsPassed.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format( Calendar.getInstance().getTime() );
    }
    /**
     * OBTIENT LA DATE DU MOMENT AU FORMAT Y-M-D
     * @return String
     */
    public String getDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(Calendar.getInstance().getTime());
    }
    /**
     * OBTIENT LE JOUR DE LA SEMAINE 1-7
     * @return  int
     */
    public int getJourSemaine() {
        Calendar calendrier = Calendar.getInstance();
        // Calendar numbers the days from Sunday = 1 to Saturday = 7.
        return calendrier.get( Calendar.DAY_OF_WEEK );
    }
    public int getHeure() {
        Calendar calendrier = Calendar.getInstance();
        // Hour of the day in 24-hour form, 0-23; isPastHour compares against it.
        return calendrier.get( Calendar.HOUR_OF_DAY );
    }
    /**
     * OBTIENT L'INTERVALLE DE SECONDES ENTRE DEUX DATES AU FORMAT Y-M-D H:M:S
     * @param dateDebut
     * @param dateFin
     * @return long
     */
    public long getSecondsPassed( String dateDebut, String dateFin ) {
        long intervalleSecondes = 0L;
        // A start date of 8 characters or fewer gives 0 without parsing, so callers cannot tell an
        // absent start from zero elapsed time.
        if( dateDebut != null && !dateDebut.isEmpty() && dateDebut.length() > 8 ) {
            // date fin du calcul => date du systeme par défaut
            if( dateFin == null || dateFin.isEmpty() || dateFin.length() < 8 )
                dateFin = getMaintenant();
            // formater correctement si date en paramètre n'est pas complète
            dateDebut = dateDebut.replaceAll("/", "-");
            // A 16-character value such as "yyyy-MM-dd HH:mm" gains ":00" so it fits the parse
            // pattern; the end date gets no such padding.
            dateDebut += dateDebut.length() == 16 ? ":00" : "";
            dateFin = dateFin.replaceAll("/", "-");
            // The kk hour field accepts 1-24, where 24 means midnight; a value that does not match
            // this pattern is logged as a ParseException and yields 0.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd kk:mm:ss");
            try {
                Calendar dateSysteme = Calendar.getInstance();
                Calendar dateObjetDebut = Calendar.getInstance();
                Calendar dateObjetFin = Calendar.getInstance();

                dateObjetFin.setTime(sdf.parse(dateFin));
                dateObjetDebut.setTime(sdf.parse(dateDebut));

                long diff = dateObjetFin.getTime().getTime() - dateObjetDebut.getTime().getTime();
                // Setting and reading back the same millisecond count leaves diff unchanged; the
                // calendar is not used otherwise.
                dateSysteme.setTimeInMillis(diff);

                // Only positive differences count, so an end before the start gives 0; 10:00:00 to
                // 10:00:45 on the same day gives 45000 / 1000 = 45.
                if (diff > 0)
                    intervalleSecondes = (dateSysteme.getTimeInMillis()) / (1000);
            } catch (ParseException e) {
                Log.d(TAGLOG, "getSecondsPassed() -> ParseException: " + e.getLocalizedMessage());
            }
        }
        return intervalleSecondes;
    }
    /**
     * VALIDE SI LA DATE PASSÉE EN PARAMÈTRE EST DANS LE PASSE
     * @return Boolean
     */
    public boolean isPastDate( String dateAverifier ) {
        // An absent or short date counts as past, so callers that test freshness treat it as
        // expired.
        boolean isPasse = true; // si date vide alors bon date lointaine dans le passé !
        String aujourdHui;
        if( dateAverifier != null && !dateAverifier.isEmpty() && dateAverifier.length() >= 8 ) {
            // An 8-character value is taken as digits already; a longer one is cut to its first 10
            // characters, so "yyyy-MM-dd HH:mm:ss" keeps only the date part.
            dateAverifier = dateAverifier.length() != 8 ? dateAverifier.substring(0, 10).trim() : dateAverifier;
            aujourdHui = getDate().replaceAll("\\D+","");
            // Both sides are reduced to their digits and compared as eight-digit numbers; today
            // itself is not past, since the test is strictly greater.
            isPasse =  Integer.valueOf(aujourdHui) > Integer.valueOf(dateAverifier.replaceAll("\\D+",""));
        }
        return isPasse;
    }
    /**
     * OBTIENT LE NOMBRE DE JOURS ENTRE DEUX DATES AU FORMAT Y-M-D H:M:S
     * @param dateDebut
     * @param dateFin
     * @return long
     */
    public long getDaysPassed( String dateDebut, String dateFin ) {
        long secJours = 0;
        // Seconds in one day: 60 * 60 * 24 = 86400.
        long secJour = 60*60*24; // 86400 secondes
        long secPassed;
        secPassed = getSecondsPassed( dateDebut, dateFin );
        // Integer division truncates: 172800 seconds give 2 days, 86399 seconds give 0.
        secJours = secPassed / secJour;
        Log.d( TAGLOG,"getDaysPassed() -> secondsPassed=" + secPassed + " -> secondsPassed/86400="+secJours);

        // getSecondsPassed never returns a negative value, so this keeps the result at 0 for an
        // absent, unparsable or reversed range.
        if( secPassed <= 0L ) secJours = 0L;
        return secJours;
    }
    /**
     * VALIDE SI L'HEURE PASSÉE EN PARAMÈTRE EST DANS LE PASSE A PARTIR DE L'HEURE ACTUELLE
     * @param heureAverifier
     * @param minimumHeures
     * @return Boolean
     */
    public boolean isPastHour( String heureAverifier, int minimumHeures ) {
        boolean isPasse = true; // si date vide alors bon date lointaine dans le passé !
        int heureSystemePoseHeure;
        String strHeure;

        if( heureAverifier != null && !heureAverifier.isEmpty() && heureAverifier.length() >= 6 ) {
            // A zero or negative minimum is raised to 1 hour.
            minimumHeures = minimumHeures <= 0 ? 1 : minimumHeures;
            // Values of up to 8 characters, such as "08:30:00", take the hour from the first two
            // characters; longer ones are assumed to be "yyyy-MM-dd HH:mm:ss" and take it from
            // position 11.
            strHeure = heureAverifier.length() <= 8 ? heureAverifier.substring( 0,2 ) : heureAverifier.substring( 11 ).trim().substring( 0,2 );
            heureSystemePoseHeure = getHeure();
            // Compares hours only, within the same day: at 11 o'clock "08:30:00" with a minimum of
            // 2 gives 11 - 8 = 3, which is past; an hour later than now gives a negative gap and
            // false.
            isPasse = (heureSystemePoseHeure - Integer.valueOf( strHeure ) ) >= minimumHeures;
        }
        return isPasse;
    }
    /**
     * OBTIENT LA DATE DU MOMENT AU FORMAT YMDHMS (sans séparateur)
     * @return String
     */
    public String getNonFileDate() {
        // Removing all non-digits from "yyyy-MM-dd HH:mm:ss" yields a 14-digit stamp in the order
        // year, month, day, hour, minute, second.
        return getMaintenant().replaceAll("\\D+","");
    }
     /**
     * OBTIENT LA LARGEUR DE L'ÉCRAN
     * ATTENTION: UNIQUEMENT APPELÉ EN ACTIVITÉ
     */
    public int getWidthScreen( Context context ) {
        // Reads the size of the default display through the given context's window service.
        Display display = ( ( WindowManager ) context.getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        Point size = new Point();
        display.getSize( size );
        return size.x;
    }
    /**
     * OBTIENT LA HAUTEUR DE L'ÉCRAN
     * ATTENTION: UNIQUEMENT APPELÉ EN ACTIVITÉ
     */
    public int getHeightScreen( Context context ) {
        Display display =   ( ( WindowManager ) context.getSystemService( Context.WINDOW_SERVICE ) ).getDefaultDisplay();
        Point size = new Point();
        display.getSize( size );
        return size.y;
    }
   /**
     * OBTIENT LA TAILLE D'ÉCRAN
     * ATTENTION: UNIQUEMENT APPELÉ EN ACTIVITÉ
     */
    public String getScreenSize() {
        String tailleEcran = "";
        // Masks the layout's size bits and maps them to "L", "N", "S" or "XL"; any other value,
        // such as undefined, leaves an empty string.
        if( (getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) == android.content.res.Configuration.SCREENLAYOUT_SIZE_LARGE) {
            tailleEcran = "L";
        } else if( (getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) == android.content.res.Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            tailleEcran = "N";
        } else if( (getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) == android.content.res.Configuration.SCREENLAYOUT_SIZE_SMALL) {
            tailleEcran = "S";
        } else if( (getResources().getConfiguration().screenLayout & android.content.res.Configuration.SCREENLAYOUT_SIZE_MASK) == android.content.res.Configuration.SCREENLAYOUT_SIZE_XLARGE ) {
            tailleEcran = "XL";
        }
        Log.d(TAGLOG, "getScreenSize() -> " + tailleEcran);
        return tailleEcran;
    }
    /**
     * VALIDE LE TYPE DE COURRIEL
     * @param emailEntry
     * @return boolean
     */
    public static boolean emailBonne(String emailEntry) {
        Pattern emailPattern = Pattern.compile("^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,6}$");
        return emailPattern.matcher(emailEntry).matches();
    }
    /**
     *  VERIFIE SI LA URL ENVOYÉ EST VALIDE
     *  @param strUrl
     *  @return Boolean
     */
    public boolean isURL_Valide( String strUrl ) {
        boolean isValide = false;
        URL laUrl;
        try {
            // Only the URL constructor's parse is checked, so any text with a known protocol such
            // as "http:" passes; nothing is contacted.
            laUrl = new URL(strUrl);
            isValide = true;
        } catch (MalformedURLException e ) {}
        return isValide;
    }
    /**
     * SARCLE UNE CHAIN POUR CONSERVER QUE LES CHIFFRES
     * @param chaine
     * @return String
     */
    public String getChiffres( String chaine ) {
        if( chaine == null ) chaine = "";
        // Null becomes an empty string; "514 555-12.34" gives "5145551234".
        return chaine.trim().replaceAll("\\D+","");
    }
    /**
     * VERIFIE SI EST DES CHIFFRES EN PARAMÈTRE
     * @param chaine
     * @return boolean
     */
    public boolean seulementChiffres( String chaine ) {
        Pattern pattern;
        Matcher match;
        String regex;
        boolean isOk = false;
        if( chaine != null && !chaine.isEmpty() ) {
            // Builds a pattern demanding exactly as many ASCII digits as the string has
            // characters, so one non-digit anywhere fails; signs, spaces and decimal points fail
            // too.
            regex = "[0-9]{"+ chaine.length() +"}";
            pattern = Pattern.compile(regex);
            match = pattern.matcher(chaine);
            isOk = match.matches();
        }
        return isOk;
    }
    /**
     * VERIFIE SI EST DES LETTRES EN PARAMÈTRE
     * @param chaine
     * @return boolean
     */
    public boolean seulementLettres( String chaine ) {
        Pattern pattern;
        Matcher match;
        String regex;
        boolean isOk = false;
        if( chaine != null && !chaine.isEmpty() ) {
            // Same length-bound technique with ASCII letters only, so accented letters like "é"
            // fail.
            regex = "[a-zA-Z]{"+ chaine.length() +"}";
            pattern = Pattern.compile(regex);
            match = pattern.matcher(chaine);
            isOk = match.matches();
        }
        return isOk;
    }
    /**
     * AJOUTE LES ZÉRO SI CONTIENT QUE DES CHIFFRES
     * @return String
     */
    public String lPadZero( String src, int len ) {
        String strNewSrc;
        // Only all-digit input is padded, so null, empty, non-numeric or a non-positive length
        // returns the input unchanged; "42" with length 5 becomes "00042", and input already
        // longer than len is not cut.
        if( src == null || src.isEmpty() || len <= 0 || !seulementChiffres( src ) )
            strNewSrc = src;
        else
            strNewSrc = String.format("%0" + String.valueOf(len) + "d", Integer.parseInt(src));
        return strNewSrc;
    }
    /**
     * FOURNIT UN TÉLÉPHONE POPPULÉ PAR LE SYSTEME BASÉ SUR L'ÉLÉMENT SIM-CARD SI INSÉRÉE
     * @return String
     */
    public String getPhoneNumber() {
        String phoneNumber = "";
        TelephonyManager tel = (TelephonyManager) getSystemService( Context.TELEPHONY_SERVICE );
        phoneNumber = tel.getLine1Number();
        return phoneNumber;
    }
    /**
     * MET EN FORME RAPIDE LE TÉLÉPHONE SELON LE STANDARD NORD AMÉRICAIN À 10 CHIFFRES
     * @return String
     */
    public String getPhoneFormate( String phoneNumber ) {
        // Only an exact 10-digit string is reformatted, "1234567890" becoming "(123) 456-7890";
        // any other value is returned as given.
        if( phoneNumber != null && !phoneNumber.isEmpty() && phoneNumber.length() == 10 && seulementChiffres( phoneNumber ) )
            phoneNumber = phoneNumber.replaceFirst("(\\d{3})(\\d{3})(\\d+)", "($1) $2-$3");
        return phoneNumber;
    }
    /**
     * MASQUE UNE LIGNE SANS GARDER LA PLACE
     */
    public void cacherLigneTableau( TableRow tabRow ) {
        // GONE removes the row from layout, so repeindreTableau skips it when alternating colours.
        tabRow.setVisibility(View.GONE);
    }
    /**
     * MONTRE UNE LIGNE
     */
    public void montrerLigneTableau( TableRow tabRow ) {
        tabRow.setVisibility(View.VISIBLE);
    }
    /**
     * MONTRE TOUTES LES LIGNES DU TABLEAU
     */
    public void setVisibleAllTable( TableLayout table ) {
        for( int i=0; i < table.getChildCount(); i++ ) {
            table.getChildAt( i ).setVisibility(View.VISIBLE);
        }
        // Repaints with the default colours after making every row visible, so stripes stay
        // alternating.
        repeindreTableau( table, 0, 0 );
    }
    /**
     * PEINT LES LIGNES DU TABLEAU (COUL PAIR, COUL IMPAIR)
     */
    public void repeindreTableau( TableLayout table, int pair, int impair ) {
        int nonCachees = 0;
        // Zero means use the default, so fully transparent black (colour value 0) cannot be passed
        // as a chosen colour.
        if( pair == 0 )  pair = Color.argb( 255, 193, 226, 238 );
        if( impair == 0 ) impair = Color.WHITE;
        for( int i=0; i < table.getChildCount(); i++ ) {
            if( table.getChildAt( i ).getVisibility() != View.GONE ) {
                nonCachees++;
                // Counting only visible rows keeps stripes alternating around hidden ones: the
                // first visible row is count 1 (odd colour), the second count 2 (even colour),
                // whatever their index in the table.
                table.getChildAt( i ).setBackgroundColor(( nonCachees % 2 == 0 ? pair : impair ) );
            }
        }
    }
    /**
     * OBTIENT LA PERMISSION AU TÉLÉPHONE
     * @param activite
     */
    public void verifierPermissionPhone( Activity activite ) {
        // As with location, a request is made only when both phone permissions are denied; if
        // either one is granted nothing is asked.
        if( ActivityCompat.checkSelfPermission( this.getApplicationContext(),
                Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission( this.getApplicationContext(),
                        Manifest.permission.CALL_PHONE ) != PackageManager.PERMISSION_GRANTED ) {
            ActivityCompat.requestPermissions( activite, new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CALL_PHONE }, 9766 ) ;
        }
    }
    /**
     * DEMANDE TOUTES LES PERMISSIONS DE L'APP
     * @param activite
     */
    public void verifierToutesPermissions( Activity activite ) {
        // Issues up to five separate requests in a row, each with its own permissions and request
        // code; location and phone groups are asked only when both of their permissions are
        // denied.
        if( ActivityCompat.checkSelfPermission( this,
                Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission( this,
                        Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED ) {
            ActivityCompat.requestPermissions( activite, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION }, 9766 ) ;
        }
        // Read and write storage are checked and requested separately, both under request code
        // 7966.
        if( ContextCompat.checkSelfPermission( this,
                Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            ActivityCompat.requestPermissions( activite,
                    new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 7966 ) ;
        }
        if( ContextCompat.checkSelfPermission( this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED ) {
            ActivityCompat.requestPermissions( activite,
                    new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 7966 ) ;
        }
        if( ActivityCompat.checkSelfPermission( this.getApplicationContext(),
                Manifest.permission.CAMERA ) != PackageManager.PERMISSION_GRANTED ) {
            ActivityCompat.requestPermissions( activite,
                    new String[]{ Manifest.permission.CAMERA }, 9766 ) ;
        }
        if( ActivityCompat.checkSelfPermission( this.getApplicationContext(),
                Manifest.permission.READ_PHONE_STATE ) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission( this.getApplicationContext(),
                        Manifest.permission.CALL_PHONE ) != PackageManager.PERMISSION_GRANTED ) {
            ActivityCompat.requestPermissions( activite, new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.CALL_PHONE }, 9766 ) ;
        }
    }
    /**
     * AFFICHE UNE INFOBULLE
     */
    public void msgToast( Context context, String toastMsg, boolean parle )
    {
        // The toast is always long; when parle is true the same text is also handed to Orateur.
        Toast.makeText( context, toastMsg, Toast.LENGTH_LONG ).show();
        if( parle )
            sayThis( toastMsg );
    }
    /**
     *  VA LIRE LE TEXTE EN VOIX SYNTHÉTIQUE
     *  @param res
     */
    public void sayThis ( String res ) {
        // Creates an Orateur with this application context and the text; the instance is not kept.
        new Orateur( this,res );
    }
    /**
     * AFFICHE UN DIALOGUE
     * @param context,titre,msg,idIcon 1=attention,2=avertissement
     * id=1(attention),2(avertissement),3(non),4(erreur),autre(info)
     */
    public void dialogue( Context context, String titre, String msg, final int idIcon ) {
        AlertDialog.Builder alertDialogBuilder;
        alertDialogBuilder = new AlertDialog.Builder( context );
        // vocalise le message sauf pour les icones 1 et 9
        if( idIcon != 9 && idIcon != 1 ) {
            // Message text is spoken for every icon except 1 and 9; note that 9 falls to the
            // default info icon below.
            new Orateur( context,msg );
        }
        // picto dialogue
        alertDialogBuilder
                .setPositiveButton( android.R.string.yes, null )
                .setCancelable( false )
                .setMessage( msg )
                .setTitle( titre );
        // Icon mapping: 1 alert, 2 warning, 3 cancel, 4 error, anything else info; the dialog has
        // a single "yes" button with no listener and cannot be dismissed by back or outside touch.
        switch( idIcon ) {
            case 3:
                alertDialogBuilder.setIcon( R.drawable.ic_cancel );
                break;
            case 4:
                alertDialogBuilder.setIcon( R.drawable.ic_error );
                break;
            case 2:
                alertDialogBuilder.setIcon( R.drawable.ic_warning );
                break;
            case 1:
                alertDialogBuilder.setIcon( R.drawable.ic_alert );
                break;
            default:
                alertDialogBuilder.setIcon( R.drawable.ic_info );
        }
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }
    /**
     * BARRE D'AVANCEMENT DU PROCESSUS (FERMER FIN PROGRESSBAR APRÈS AWAIT)
     */
    public void startProgressBar( Context context, String titre, String msg ) {
        Log.d( TAGLOG, "startProgressBar() -> titre=" + titre + " -> msg=" + msg );
        msgToast( context, titre, false );
        // The context must be able to host a window, such as an Activity, since the dialog is
        // shown at once; the title is also shown as a toast first.
        pDialog = new ProgressDialog( context );
        pDialog.setTitle( titre );
        pDialog.setMessage( msg );
        pDialog.setCancelable( false );
        pDialog.setIndeterminate( true );
        pDialog.show();
    }
    /**
     * BARRE D'AVANCEMENT DU PROCESSUS (FERMER FIN PROGRESSBAR APRÈS AWAIT)
     */
    public void finProgressBar( Context context, String msg ) {
        Log.d( TAGLOG, "finProgressBar() -> msg=" + msg );
        msgToast( context, msg, false );
        // Dismisses the dialog created by the last startProgressBar, so the two calls must come in
        // pairs and in that order.
        pDialog.dismiss();
    }
    /**
     * CRYPTE UNE STRING AVEC AES à partir d'un ID découpé en 16 caractères
     * @param plainText String clair +vector String nvector
     * @return String strChiffré
     */
    public String encryptText(String plainText, String nvector ) {
        // 0=DEFAULT wrap+\n, 2=NO_WRAP no \n
        final int FLAGS = 0;
        final String ENCRYPTION_ALGO = "AES";
        final String ENCRYPTION_MODE = "AES/CBC/PKCS5PADDING";
        final String ENCODING_TYPE = "UTF-8";
        IvParameterSpec ivSpec;
        SecretKeySpec skeySpec;
        Cipher cipher;
        String algorithm = ENCRYPTION_ALGO;
        String transform = ENCRYPTION_MODE;
        String encoding = ENCODING_TYPE;
        // cryp params
        if( plainText != null && !plainText.isEmpty() ) {
            try {
                // Without a vector the Android ID is used; the same string supplies both the AES
                // key and the IV, so decryptText must receive the same vector.
                if( nvector == null || nvector.isEmpty() ) nvector = getIdAndroid() ;
                // CBC requires a 16-byte IV, so the vector's UTF-8 form must be exactly 16 bytes;
                // any other length throws, is caught below and yields an empty string.
                ivSpec = new IvParameterSpec( nvector.getBytes( encoding ) ); // vecteud d'initialisation ( 16 char max )
                skeySpec = new SecretKeySpec( nvector.getBytes( encoding ), algorithm ); // clé
                cipher = Cipher.getInstance( transform ); // initialisé AES
                cipher.init( Cipher.ENCRYPT_MODE, skeySpec, ivSpec );
                // encode et crypte le texte
                byte[] encryptedText = cipher.doFinal( plainText.getBytes( encoding ) );
                // Flag 0 is Base64.DEFAULT, which wraps lines and ends with a newline; decryptText
                // decodes with the same flag.
                return Base64.encodeToString( encryptedText, FLAGS );
            } catch( Exception e ) {
                e.printStackTrace();
                return "";
            }
        } else {
            return "";
        }
    }
    /**
     * DÉCRYPTE UNE STRING AVEC AES
     * @param decryptedText String chiffré, +vector String nvector
     * @return String strDéchiffré
     */
    public String decryptText(String decryptedText, String decryptedVector ) {
        // 0=DEFAULT wrap+\n, 2=NO_WRAP no \n
        final int FLAGS=0;
        final String ENCRYPTION_ALGO = "AES";
        final String ENCRYPTION_MODE = "AES/CBC/PKCS5PADDING";
        final String ENCODING_TYPE = "UTF-8";
        IvParameterSpec ivSpec;
        SecretKeySpec skeySpec;
        Cipher cipher;
        String algorithm = ENCRYPTION_ALGO;
        String transform = ENCRYPTION_MODE;
        String encoding = ENCODING_TYPE;

        String decoded = "";
        if( decryptedText != null && !decryptedText.isEmpty() ) {
            try {
                // Mirrors encryptText: with no vector the Android ID serves as both key and IV, so
                // both sides must use the same string.
                if( decryptedVector == null || decryptedVector.isEmpty() )
                    decryptedVector = getIdAndroid();
                ivSpec = new IvParameterSpec( decryptedVector.getBytes( encoding ) ); // vecteud d'initialisation ( 16 char max )
                skeySpec = new SecretKeySpec( decryptedVector.getBytes( encoding ), algorithm ); // clé
                cipher = Cipher.getInstance(transform); // initialisé AES
                Log.d(TAGLOG, "decryptText() -> iv =" + ivSpec.toString());
                // décrypte le texte
                cipher.init( Cipher.DECRYPT_MODE, skeySpec, ivSpec );
                // decode texte
                byte[] decoded2 = cipher.doFinal( Base64.decode( decryptedText, FLAGS ) );
                // Decrypted bytes are turned into text with the platform default charset; any
                // failure, such as a wrong vector or bad padding, leaves the result empty.
                decoded = new String( decoded2 );
                Log.d( TAGLOG, "decryptText() -> Texto encriptado    =" + decryptedText );
                Log.d( TAGLOG, "decryptText() -> Texto desencriptado, longitud =" + decoded.length() );
            } catch( Exception e ) {
                Log.d( TAGLOG, "decryptText() -> Exception=" + e.getMessage() );
            }
        }
        return decoded;
    }
    /**
     * Compression via GZIP
     * @param srcString
     * @return String base64
     */
    public String _zip( String srcString ) {
        final int FLAGS = 0;
        int taille;
        byte[] tab;
        String strZipText = "";
        if( srcString != null && !srcString.isEmpty() ) {
            try {
                GZIPOutputStream gzip;
                taille = srcString.length();
                // Prefix of 4 bytes holding the string's character count as a little-endian int,
                // for example 300 characters gives bytes 2C 01 00 00; it counts characters, not
                // encoded bytes.
                tab = ByteBuffer.allocate(4)
                        .order(ByteOrder.LITTLE_ENDIAN)
                        .putInt(taille)
                        .array();
                ByteArrayOutputStream out = new ByteArrayOutputStream( srcString.length() );
                gzip = new GZIPOutputStream( out );
                // getBytes uses the platform default charset.
                gzip.write( srcString.getBytes() );
                // Closing the GZIP stream writes its trailer; the output is read only afterwards
                // so the compressed data is complete.
                gzip.close();
                out.close();
                // stocke la taille du texte en int codé little-endian au début des bytes zipés
                byte[] byteZip = new byte[ 4 + out.toByteArray().length  ];
                // Final layout is the 4-byte length prefix followed by the full GZIP data, all
                // encoded with Base64.DEFAULT.
                System.arraycopy( tab, 0, byteZip, 0, 4 );
                System.arraycopy( out.toByteArray(), 0, byteZip, 4, out.toByteArray().length );
                strZipText = Base64.encodeToString( byteZip, FLAGS );
            } catch( UnsupportedEncodingException e ) {
                Log.d( TAGLOG,"_zip() -> UnsupportedEncodingException: " + e.getLocalizedMessage() );
            } catch( IOException e ) {
                Log.d( TAGLOG,"_zip() -> IOException: " + e.getLocalizedMessage() );
        }   }
        return strZipText;
    }
    /**
     * Décompression via GZIP
     * @param zipTexto bytes[]
     * @return String
     */
    public String _unZip( byte[] zipTexto ) {
        final String ENCODING_TYPE = "UTF-8";
        String unZipText = "";
        // Input of 4 bytes or fewer returns an empty string; parsing starts at index 0, so the
        // array must begin with the GZIP header itself.
        if( zipTexto != null && zipTexto.length > 4 ) {
            try {
                GZIPInputStream gzis;
                gzis = new GZIPInputStream(new ByteArrayInputStream( zipTexto ) );
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                int oneByte = 0;
                while( oneByte != -1  ) {
                    oneByte = gzis.read();
                    if( oneByte != -1 ) out.write( oneByte );
                }
                gzis.close();
                out.close();
                // Bytes are decoded as UTF-8 and trimmed, so leading and trailing whitespace of
                // the original text is lost.
                unZipText = new String( out.toByteArray(), ENCODING_TYPE ).trim();
            }catch( UnsupportedEncodingException e ) {
                Log.d(TAGLOG, "_unZip() -> UnsupportedEncodingException: " + e.getLocalizedMessage());
            }catch( IOException e ) {
                Log.d(TAGLOG, "_unZip() -> IOException: " + e.getLocalizedMessage());
        }   }
        return unZipText;
    }
    /**
     * Compression via Deflater
     * @param srcString string
     * @return deflaterStr byte[]
     */
    public byte[] _deflater( String srcString ) {
        final String encoding = "UTF-8" ;
        ByteArrayOutputStream outputStream;
        Deflater deflateur;
        byte[] output = null;
        byte[] buffer;

        if( srcString != null && !srcString.isEmpty() ) {
            try {
                byte[] input = srcString.getBytes( encoding );
                // A default Deflater writes zlib-wrapped output, with a header and an Adler-32
                // checksum around the deflate data.
                deflateur = new java.util.zip.Deflater( );
                deflateur.setInput( input );
                outputStream = new ByteArrayOutputStream( input.length );
                deflateur.finish( );
                // The buffer is sized to the character count; the loop keeps deflating until
                // finished, so a buffer shorter than the output just takes more passes.
                buffer = new byte[ srcString.length() ];
                while( !deflateur.finished( ) ) {
                    int byteCount = deflateur.deflate( buffer );
                    outputStream.write( buffer, 0, byteCount );
                }
                outputStream.close();
                output = outputStream.toByteArray();
            } catch( UnsupportedEncodingException e ) {
                Log.d(TAGLOG, "_deflater() -> UnsupportedEncodingException: " + e.getLocalizedMessage());
            } catch( IOException e ) {
                Log.d(TAGLOG, "_deflater() -> IOException: " + e.getLocalizedMessage());
        }   }
        return output;
    }
    /**
     * Décompression via Inflater
     * @param strCompressed byte[]
     * @return strUncompressed String
     */
    public String _inflater( byte[] strCompressed ) {
        final String encoding = "UTF-8" ;
        String strUncompressed = "";
        InputStream inflater;
        ByteArrayOutputStream outputStream;
        byte[] buffer;

        if( strCompressed != null && strCompressed.length > 4 ) {
            try {
                // Inflater(true) expects raw deflate data without a zlib header or checksum; input
                // of 4 bytes or fewer returns an empty string.
                inflater = new InflaterInputStream(new ByteArrayInputStream( strCompressed ), new Inflater( true ) );
                outputStream = new ByteArrayOutputStream();
                buffer = new byte[1024];

                while( true ) {
                    int read = inflater.read( buffer, 0, buffer.length );
                    if (read == -1) break;
                    outputStream.write( buffer, 0, read );
                }
                // Output is decoded as UTF-8 and trimmed, as in _unZip.
                strUncompressed = new String( outputStream.toByteArray(), encoding ).trim();
                inflater.close();
                outputStream.close();
            } catch( UnsupportedEncodingException e ) {
                Log.d(TAGLOG, "_inflater() -> UnsupportedEncodingException : " + e.getLocalizedMessage());
            } catch( IOException e ) {
                Log.d(TAGLOG, "_inflater() -> IOException : " + e.getLocalizedMessage());
        }   }
        return strUncompressed;
    }
    /**
     * InputStream en byte[]
     * @param in Inputstream
     * @return out bytes[]
     */
    public byte[] inputStream2ByteArray(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int len;
            // Copies in 1 KB chunks until end of stream; the stream is left open for the caller to
            // close.
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } catch (IOException e) {
            Log.d(TAGLOG, "inputStream2ByteArray() -> IOException : " + e.getLocalizedMessage());
        }
        // On an IOException the bytes read so far are returned, so a partial copy is not reported
        // as an error.
        return out.toByteArray();
    }
    /**
     * String base64 en byte[]
     * @param encodedString String base64
     * @return byte[]
     */
    public byte[] decodeB64ToByte(String encodedString) {
        byte[] result = new byte[0]; // empty
        // Null or empty input gives a zero-length array rather than null.
        if( encodedString != null && !encodedString.isEmpty() )
            result = Base64.decode( encodedString, Base64.DEFAULT );
        return result;
    }
    /*
    ---------------------------------------------------------------------------
    CONVERSION CODES \\uXXXX UNICODE VERS LE CARACTÈRE ÉQUIVALENT
    ---------------------------------------------------------------------------
    */
    public static String utf2ascci( String srcText ) {
        StringBuffer sb = null;
        if (srcText != null && !srcText.isEmpty()) {
            Pattern pattern = Pattern.compile( "\\\\u(\\p{XDigit}{4})" );
            Matcher matcher = pattern.matcher( srcText );
            sb = new StringBuffer( srcText.length() );
            while( matcher.find() ) {
                String ch = String.valueOf( (char) Integer.parseInt( matcher.group(1), 16 ) );
                // quoteReplacement is needed because a decoded character such as "$" or "\" would
                // otherwise be read as a group reference or escape in the replacement.
                matcher.appendReplacement( sb, Matcher.quoteReplacement( ch ) );
            }
            matcher.appendTail( sb );
        }
        // Null or empty input is returned as given.
        return sb != null ? sb.toString() : srcText;
    }
    /**
     * ENLÈVE LES APOSTROPHES USITÉS PAR UTF
     * @param data
     * @return String
     */
    public static String delApostrophes( String data ) {
        if( data != null && !data.isEmpty() ) {
            // Each single quote becomes a space, so the string length does not change.
            data = data.replace("'", " ");
        }
        return data;
    }
    /**
     * ÉCHAPPE LES APOSTROPHES ET GUILLEMETS DE LA STRING
     * @param data
     * @return String
     */
    public static String ascii2utf( String data ) {
        if( data != null && !data.isEmpty() ) {
            // Prefixes each single and double quote with a backslash, so O'Neil becomes O\'Neil.
            data = data.replace("'", "\\\'");
            data = data.replace("\"", "\\\"");
            data = data.replace("à", "à") ;
            data = data.replace("À", "À") ;
            data = data.replace("á", "á") ;
            data = data.replace("Á", "Á") ;
            data = data.replace("â", "â") ;
            data = data.replace("Â", "Â") ;
            data = data.replace("ã", "ã") ;
            data = data.replace("Ã", "Ã") ;
            data = data.replace("ä", "ä") ;
            data = data.replace("Ä", "Ä") ;
            data = data.replace("æ", "æ") ;
            data = data.replace("Æ", "Æ") ;
            data = data.replace("é", "é") ;
            data = data.replace("É", "É") ;
            data = data.replace("è", "è") ;
            data = data.replace("È", "È") ;
            data = data.replace("ê", "ê") ;
            data = data.replace("Ê", "Ê") ;
            data = data.replace("ë", "ë") ;
            data = data.replace("Ë", "Ë") ;
            data = data.replace("ì", "ì") ;
            data = data.replace("Ì", "Ì") ;
            data = data.replace("í", "í") ;
            data = data.replace("Í", "Í") ;
            data = data.replace("î", "î") ;
            data = data.replace("Î", "Î") ;
            data = data.replace("ï", "ï") ;
            data = data.replace("Ï", "Ï") ;
            data = data.replace("ò", "ò") ;
            data = data.replace("Ò", "Ò") ;
            data = data.replace("ó", "ó") ;
            data = data.replace("Ó", "Ó") ;
            data = data.replace("ö", "ö") ;
            data = data.replace("Ö", "Ö") ;
            data = data.replace("ô", "ô") ;
            data = data.replace("Ô", "Ô") ;
            data = data.replace("ù", "ù") ;
            data = data.replace("Ù", "Ù") ;
            data = data.replace("ú", "ú") ;
            data = data.replace("Ú", "Ú") ;
            data = data.replace("û", "û") ;
            data = data.replace("Û", "Û") ;
            data = data.replace("ü", "ü") ;
            data = data.replace("Ü", "Ü") ;
            data = data.replace("ç", "ç") ;
            data = data.replace("Ç", "Ç") ;
        }
        return data;
    }
    /**
     * CODE LES CARACTÈRES ACCENTUÉS EN UNICODE BAD (uXXXX SANS BARRE OBLIQUE)
     * @param data
     * @return String
     */
    public static String ascii2badUnicode( String data ) {
        if( data != null && !data.isEmpty() ) {
            // Quotes become spaces before the accents are coded, so they do not survive a round
            // trip through badUtf2ascci.
            data = data.replace("'", " ");
            data = data.replace("\"", " ");
            // Each accented letter becomes "u" plus four uppercase hex digits with no backslash,
            // so "é" turns into "u00E9" and "café" into "cafu00E9".
            data = data.replace("à", "u00E0") ;
            data = data.replace("À", "u00C0") ;
            data = data.replace("á", "u00E1") ;
            data = data.replace("Á", "u00C1") ;
            data = data.replace("â", "u00E2") ;
            data = data.replace("Â", "u00C2") ;
            data = data.replace("ã", "u00E3") ;
            data = data.replace("Ã", "u00C3") ;
            data = data.replace("ä", "u00E4") ;
            data = data.replace("Ä", "u00C4") ;
            data = data.replace("æ", "u00E6") ;
            data = data.replace("Æ", "u00C6") ;
            data = data.replace("é", "u00E9") ;
            data = data.replace("É", "u00C9") ;
            data = data.replace("è", "u00E8") ;
            data = data.replace("È", "u00C8") ;
            data = data.replace("ê", "u00EA") ;
            data = data.replace("Ê", "u00CA") ;
            data = data.replace("ë", "u00EB") ;
            data = data.replace("Ë", "u00CB") ;
            data = data.replace("ì", "u00EC") ;
            data = data.replace("Ì", "u00CC") ;
            data = data.replace("í", "u00ED") ;
            data = data.replace("Í", "u00CD") ;
            data = data.replace("î", "u00EE") ;
            data = data.replace("Î", "u00CE") ;
            data = data.replace("ï", "u00EF") ;
            data = data.replace("Ï", "u00CF") ;
            data = data.replace("ò", "u00F2") ;
            data = data.replace("Ò", "u00D2") ;
            data = data.replace("ó", "u00F3") ;
            data = data.replace("Ó", "u00D3") ;
            data = data.replace("ö", "u00F6") ;
            data = data.replace("Ö", "u00D6") ;
            data = data.replace("ô", "u00F4") ;
            data = data.replace("Ô", "u00D4") ;
            data = data.replace("ù", "u00F9") ;
            data = data.replace("Ù", "u00D9") ;
            data = data.replace("ú", "u00FA") ;
            data = data.replace("Ú", "u00DA") ;
            data = data.replace("û", "u00FB") ;
            data = data.replace("Û", "u00DB") ;
            data = data.replace("ü", "u00FC") ;
            data = data.replace("Ü", "u00DC") ;
            data = data.replace("ç", "u00E7") ;
            data = data.replace("Ç", "u00C7") ;
        }
        return data;
    }
    /**
     * DÉCODE L'UNICODE BAD (uXXXX SANS BARRE OBLIQUE) EN CARACTÈRES ACCENTUÉS
     * @param data
     * @return String
     */
    public static String badUtf2ascci( String data ) {
        if( data != null && !data.isEmpty() ) {
            // Reverses ascii2badUnicode; any "u00XX" sequence from this list is converted, even
            // one that was plain text in the input.
            data = data.replace( "u00E0", "à" ) ;
            data = data.replace( "u00C0", "À" ) ;
            data = data.replace( "u00E1", "á" ) ;
            data = data.replace( "u00C1", "Á" ) ;
            data = data.replace( "u00E2", "â" ) ;
            data = data.replace( "u00C2", "Â" ) ;
            data = data.replace( "u00E3", "ã" ) ;
            data = data.replace( "u00C3", "Ã" ) ;
            data = data.replace( "u00E4", "ä" ) ;
            data = data.replace( "u00C4", "Ä" ) ;
            data = data.replace( "u00E6", "æ" ) ;
            data = data.replace( "u00C6", "Æ" ) ;
            data = data.replace( "u00E9", "é" ) ;
            data = data.replace( "u00C9", "É" ) ;
            data = data.replace( "u00E8", "è" ) ;
            data = data.replace( "u00C8", "È" ) ;
            data = data.replace( "u00EA", "ê" ) ;
            data = data.replace( "u00CA", "Ê" ) ;
            data = data.replace( "u00EB", "ë" ) ;
            data = data.replace( "u00CB", "Ë" ) ;
            data = data.replace( "u00EC", "ì" ) ;
            data = data.replace( "u00CC", "Ì" ) ;
            data = data.replace( "u00ED", "í" ) ;
            data = data.replace( "u00CD", "Í" ) ;
            data = data.replace( "u00EE", "î" ) ;
            data = data.replace( "u00CE", "Î" ) ;
            data = data.replace( "u00EF", "ï" ) ;
            data = data.replace( "u00CF", "Ï" ) ;
            data = data.replace( "u00F2", "ò" ) ;
            data = data.replace( "u00D2", "Ò" ) ;
            data = data.replace( "u00F3", "ó" ) ;
            data = data.replace( "u00D3", "Ó" ) ;
            data = data.replace( "u00F6", "ö" ) ;
            data = data.replace( "u00D6", "Ö" ) ;
            data = data.replace( "u00F4", "ô" ) ;
            data = data.replace( "u00D4", "Ô" ) ;
            data = data.replace( "u00F9", "ù" ) ;
            data = data.replace( "u00D9", "Ù" ) ;
            data = data.replace( "u00FA", "ú" ) ;
            data = data.replace( "u00DA", "Ú" ) ;
            data = data.replace( "u00FB", "û" ) ;
            data = data.replace( "u00DB", "Û" ) ;
            data = data.replace( "u00FC", "ü" ) ;
            data = data.replace( "u00DC", "Ü" ) ;
            data = data.replace( "u00E7", "ç" ) ;
            data = data.replace( "u00C7", "Ç" ) ;
        }
        return data;
    }
}
