/*
 * Sends one named remote call to a server in the background and hands the reply text to a
 * listener. The constructor picks the transport mode and read timeout from the function name, then
 * builds a JSON envelope from stored configuration and device data. doInBackground tries an HTTP
 * POST and/or a length-prefixed socket exchange according to that mode, and each connect method
 * must succeed before its matching send method uses the shared socket or httpConn field. The reply
 * is cut down to its outer JSON braces, then onPostExecute stores it, calls the listener and
 * closes the optional progress dialog.
 */
package com.calbefen.m_calbefen;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes no input and reports no progress; the String result is the reply text, or an empty string
 * when every transport it tried failed.
 */
public class ServicesCalbefen extends AsyncTask<Void, Void, String> {
    /**
     * host and port feed only the socket path, while reqUrl feeds only the HTTP path; all three
     * are loaded in initParams.
     */
    private String host;
    private int port;
    private String reqUrl;
    private String reqUri;
    private final static String METHODE = "POST";
    /**
     * socket and httpConn are assigned by the connect methods and read by the send methods, which
     * close them in their finally blocks, so a send must follow a successful connect within the
     * same attempt.
     */
    private Socket socket = null;
    private HttpURLConnection httpConn = null;
    /**
     * Default read timeout in milliseconds; the constructor overwrites it according to the
     * function name.
     */
    private int timeout = 5000;// 5 secondes
    /**
     * Stays null until onPostExecute has run on the UI thread.
     */
    public String strReponse = null;
    private final String TAGLOG = ServicesCalbefen.class.getSimpleName();

    private final Context contexte;
    private final int appDestination;
    private final String nomFonction;
    private final JSONObject jsonParamsFunction;
    private final String coordonnees;
    private final EcouteurEnvoieDonnes ecouteur;
    private final boolean avecDialogue;
    private final Outils oTools;
    private ProgressDialog pDialog;
    /**
     * Built once in initParams and reused unchanged by every transport and attempt.
     */
    private JSONObject jsonRequet;
    /**
     * typeTrx = 1 -> HTTP ( REST ), 2 -> Socket, ou 3 -> HTTP, sinon Socket.
     */
    private int typeTrx;
    /**
     * Matched with indexOf, so a function name counts as heavy when it appears anywhere in one of
     * these pipe-separated strings; heavy names get longer timeouts and are forced onto HTTP.
     */
    private final static String DOWNLOAD_LOURD = "getMaiProduits|getPriseInventaire|getRemisage|getBarcodes";
    private final static String UPLOAD_LOURD = "putDocuSigne|saveTruckInspected";

    /**
     * Constructeur unique
     *
     * @param contexte         : via la class utilisatrice ( généralement une Activity ),
     * @param typeTrx          : 1 = HTTP ( REST ), 2 = Socket, 3 = HTTP puis Socket ; forcé à 1 pour les fonctions lourdes si 2 ou 3,
     * @param appDestination   : valeur numérique propre au serveur distant,
     * @param nomFonction      : nom de la fonction distante que l'on veut atteindre,
     * @param jsonParamsFunction : JSON qui sera passé en $_POST ( RestFul ) converti en encodé si besoin,
     * @param coordonnees      : coordonnées GPS,
     * @param avecDialogue     : true pour afficher un dialogue de progression,
     * @param ecouteur         : en retour nous appelons ecouteur.obtenirResultat( strReponse ).
     */
    public ServicesCalbefen(final Context contexte, final int typeTrx, final int appDestination, final String nomFonction, final JSONObject jsonParamsFunction, final String coordonnees, final boolean avecDialogue, final EcouteurEnvoieDonnes ecouteur)
    {
        String formatLog = "ServicesCalbefen(0) -> typeTrx = %d / appDestination=%d / nomFonction=%s / jsonParamsFunction=%s";
        if (!nomFonction.equals("status") && !nomFonction.equals("ping")) {
            Log.d(TAGLOG, String.format(formatLog, typeTrx, appDestination, nomFonction, jsonParamsFunction.toString()));
        }
        /** pour les fonctions lourdes, si typeTrx vaut 2 ou 3 nous forçons typeTrx = 1 ( HTTP ) */
        this.typeTrx = ((DOWNLOAD_LOURD.indexOf(nomFonction) >= 0 || UPLOAD_LOURD.indexOf(nomFonction) >= 0) && (typeTrx == 2 || typeTrx == 3) ? 1 : typeTrx);
        // nomFonction must be non-null, because equals is called on it above; for names other than
        // status and ping, jsonParamsFunction must also be non-null for the log call.
        this.contexte = contexte;
        this.appDestination = appDestination;
        this.nomFonction = nomFonction;
        this.jsonParamsFunction = jsonParamsFunction;
        this.coordonnees = coordonnees;
        this.ecouteur = ecouteur;
        this.avecDialogue = avecDialogue;
        // These three assignments run in order, so a later match wins: "getRemisage" gives 90000
        // ms, "putDocuSigne" gives 15000 ms, "ping" gives 3000 ms, and any other name keeps 5000
        // ms.
        this.timeout = ( DOWNLOAD_LOURD.indexOf(nomFonction) >= 0 ? 90000 : timeout );
        this.timeout = ( UPLOAD_LOURD.indexOf(nomFonction) >= 0 ? 15000 : timeout );
        this.timeout = ( nomFonction.equals("status") || nomFonction.equals("ping") ? 3000 : timeout );
        // The application context must be an Outils instance, otherwise the cast throws
        // ClassCastException.
        this.oTools = ((Outils) contexte.getApplicationContext());
        // Called last because initParams reads nomFonction, coordonnees, appDestination,
        // jsonParamsFunction and oTools, all of which are assigned above.
        initParams();
    }

    /**
     * Lit la configuration ( host, port, url ) et construit le contenu standard de la requête.
     */
    private void initParams() {
        Configuration config = new Configuration(contexte);
        String idCompagnie = config.getParam("idCompagnie");
        // A missing or empty company id is replaced by "0000000" so the envelope always carries a
        // value.
        idCompagnie = ( ( idCompagnie != null && !idCompagnie.isEmpty() ) ? idCompagnie : "0000000" );
        this.host = config.getParam("host");
        this.port = config.getPort();
        this.reqUrl = config.getParam("url");
        /**
         * La fonction getServices passe par une URL dédiée.
         */
        if (nomFonction.equals("getServices")) {
            // getServices replaces the configured URL with its own fixed endpoint; this only
            // changes the HTTP path, since the socket path uses host and port.
            this.reqUrl = "http://apicnf.example:7969/ServiceCnf.php";
        }
        if (!nomFonction.equals("status") && !nomFonction.equals("ping")) {
            Log.d(TAGLOG, "initParams() : host=" + host + " -> port=" + port + " / reqUrl =" + reqUrl);
        }

        // Both transports send the same envelope: the socket path writes the whole object as JSON
        // text, and the HTTP path sends each top-level key as one form field.
        jsonRequet = new JSONObject(); //-> Le contenu standard.
        try {
            jsonRequet.put("leFid", config.getParam("idTablette"));
            jsonRequet.put("nomTablette", config.getParam("nomTablette"));
            jsonRequet.put("apiKey", "apiKey");
            jsonRequet.put("langue", config.getParam("langue"));
            jsonRequet.put("ssid", oTools.getSSID());
            jsonRequet.put("date", oTools.getMaintenant());
            jsonRequet.put("coordonnees", coordonnees);
            jsonRequet.put("lastVersion", oTools.getAppVersion());
            // This flag only informs the server; envelope decoding of the reply is decided by the
            // Content-Encoding header in envoyerRequeteHttp.
            jsonRequet.put("acceptEncoding", true);// pour signaler au serveur que la compression est acceptée.
            jsonRequet.put("noCompagnie", idCompagnie);
            jsonRequet.put("appDestination", appDestination);
            jsonRequet.put("nomFonction", nomFonction);// pour executer les fonctions du WebService.
            // Nested object; in the HTTP form body its whole JSON string becomes a single field
            // value.
            jsonRequet.put("parametres", jsonParamsFunction);//-> Le contenu spécial du paramètre.
        }
        catch (JSONException e) {
            // A failing put stops the remaining puts, leaving the envelope partly filled, and no
            // exception reaches the caller.
            Log.d(TAGLOG, "initParams(): JSONException=" + e.getMessage());
        }
    }

////////////////////////////////////////////// Socket //////////////////////////////////////////////
    /**
     *
     * Service Classique SOCKET to WebService
     *
     */

    /**
     * Connexion au serveur via un Socket.
     *
     * @param : rien
     *
     * @return boolean : si la cxion s'est bien effectuée.
     *
     */
    private boolean connexion2ServeurSocket() {
        if (!nomFonction.equals("status") && !nomFonction.equals("ping")) {
            Log.d(TAGLOG, "connexion2ServeurSocket(0) -> host=" + host + " -> port=" + port + " -> isConnected()=" + oTools.isConnected() + " -> nomFonction=" + nomFonction);
        } boolean isConnected = false;
        // When Outils reports no network, no connection is attempted and false is returned.
        if (oTools.isConnected()) {
            //<editor-fold defaultstate="collapsed" desc="connexion2ServeurSocket()">
            try {
                // Name resolution happens here and can throw UnknownHostException, which is caught
                // below.
                InetSocketAddress sockaddr = new InetSocketAddress(InetAddress.getByName(host), port);
                Log.d(TAGLOG, "connexion2ServeurSocket(1) -> sockaddr=" + sockaddr.toString());
                socket = new Socket();
                Log.d(TAGLOG, "connexion2ServeurSocket(2) -> socket=" + socket.toString());
                /**
                 * 1 seconde pour status, ping et getServices, 2 secondes autrement.
                 */
                socket.connect(sockaddr, !nomFonction.equals("status") && !nomFonction.equals("ping") && !nomFonction.equals("getServices") ? 2000 : 1000);
                Log.d(TAGLOG, "connexion2ServeurSocket(3) -> socket=" + socket.toString());
                isConnected = socket.isConnected();
            }
            catch (InterruptedIOException e) {
                Log.d(TAGLOG, "connexion2ServeurSocket() -> InterruptedIOException : ( nomFonction=" + nomFonction + " )" + e.getMessage());
            }
            catch (UnknownHostException e) {
                Log.d(TAGLOG, "connexion2ServeurSocket() -> UnknownHostException : ( nomFonction=" + nomFonction + " )" + e.getMessage());
            }
            catch (IOException e) {
                Log.d(TAGLOG, "connexion2ServeurSocket() -> IOException : ( nomFonction=" + nomFonction + " )" + e.getMessage());
            }
            catch (Exception e) {
                Log.d(TAGLOG, "connexion2ServeurSocket() -> Exception : ( nomFonction=" + nomFonction + " )" + e.getMessage());
            }
            //</editor-fold>
        } else {
            Log.d(TAGLOG, "connexion2ServeurSocket(f) -> host=" + host + " -> port=" + port + " -> isConnected()=false -> nomFonction=" + nomFonction);
        }
        return isConnected;
    }

    /**
     * Envoi de la requête via le Socket déjà connecté.
     *
     * @param : rien, jsonRequet
     *
     * @return String strResult
     *
     */
    private String envoyerRequete2Socket() {
        String strResult = "";
        String strRequet = jsonRequet.toString();
        String strSent;

        // The prefix counts its own 5 digits and measures characters, not bytes: a 120-character
        // JSON text goes out as "00125" followed by the JSON. Because %05d only pads, a request of
        // 99995 characters or more gets a six-digit prefix.
        strSent = String.format("%05d", (strRequet.length() + 5)) + strRequet;// préfixe : longueur totale sur 5 chiffres
        String strResidu;
        try {
            //<editor-fold defaultstate="collapsed" desc="envoyerRequete2Socket()">
            socket.setSoTimeout(timeout);
            DataOutputStream output = new DataOutputStream(socket.getOutputStream());
            BufferedReader input = new BufferedReader (new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));

            String strLine;
            while (strSent.length() > 0) {
                // writeUTF accepts at most 65535 encoded bytes, and 21845 characters at up to 3
                // bytes each is exactly 65535. Each call adds its own 2-byte length header, so a
                // 50000-character frame goes out as three records of 21845, 21845 and 6310
                // characters.
                if (strSent.length() > 21845) {   // writeUTF: 3 octets max par caractère, 65535 octets max
                    strResidu = strSent.substring(21845);
                    strSent = strSent.substring(0, 21845);
                } else {
                    strResidu = "";
                }
                output.writeUTF(strSent);
                strSent = strResidu;
            }
            output.flush();

            // Reads until the server closes the stream. Lines are joined with no separator, and a
            // read timeout jumps to the catch, returning whatever was gathered so far without
            // trimming.
            while ((strLine = input.readLine()) != null) {
                strResult = strResult + strLine;
            }

            strResult = strResult.trim();
            output.close();
            input.close();

            Log.d(TAGLOG, "envoyerRequete2Socket(1) -> réponse( brute ) -> size:" + strResult.length() + " -> strReponse=" + strResult);
            // Keeps the text from the first '{' to the last '}'. For example, "OK{\"a\":1}xx"
            // becomes {"a":1}. With no '}' past index 0 the end is kept, and with no '{' the start
            // is kept.
            if (strResult!= null && !strResult.isEmpty() && strResult.length() > 0) {
                int pos = strResult.lastIndexOf("}");
                strResult = ( pos > 0 ? strResult.substring(0,(pos + 1)) : strResult );
                pos = strResult.indexOf("{");
                pos = ( pos >= 0 ? pos : 0 );
                strResult = strResult.substring(pos).trim();
                Log.d(TAGLOG, "envoyerRequete2Socket(2) -> réponse traitée -> size:" + strResult.length() + " -> strReponse=" + strResult);
            }
            //</editor-fold>
        }
        catch (IOException e) {
            Log.d(TAGLOG, "envoyerRequete2Socket() -> IOException : " + e);
        }
        finally {
            try {
                // The socket is closed even after an exception; it is non-null here because this
                // method only runs after connexion2ServeurSocket succeeded.
                if (socket.isConnected()) {
                    socket.close();
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        return strResult;
    }

///////////////////////////////////////////// HTTP ( REST ) ////////////////////////////////////////////
    /**
     *
     * Service style REST
     *
     */

    /**
     * Construction de l'URL avec les clés de jsonRequet en paramètres de requête ( sauf "parametres" ).
     */
    //<editor-fold defaultstate="collapsed" desc="setURI()">
    private String setURI() {
        // Starts from reqUrl and appends every envelope key except "parametres" as an encoded
        // query parameter, in the JSONObject's iteration order.
        String strUrl;
        Uri.Builder builder;

        builder = Uri.parse( reqUrl ).buildUpon();
        for (Iterator<String> iter = jsonRequet.keys(); iter.hasNext(); )
        {
            try {
                String key = iter.next();
                if (!key.equals("parametres")) {
                    builder.appendQueryParameter(key, jsonRequet.getString(key));
                }
            }
            catch (JSONException e) {
                Log.d(TAGLOG, "setURI(): JSONException=" + e.getMessage());
            }
        }
        strUrl= builder.build().toString();
        Log.d(TAGLOG, "setURI(): strUrl="+strUrl);
        return strUrl;
    }
    //</editor-fold>

    /**
     * Former la QueryString pour le POST
     */
    //<editor-fold defaultstate="collapsed" desc="getDataPost()">
    private String getDataPost()
    {
        // Builds an application/x-www-form-urlencoded body from all envelope keys, including
        // "parametres" as its JSON string. For example, {"a":"x y","b":1} gives "a=x+y&b=1": each
        // pair is prefixed with '&' and the first one is stripped after the loop. An exception
        // returns the pairs encoded so far.
        String result = "";
        try {
            Iterator iterator = jsonRequet.keys();
            while( iterator.hasNext() ) {
                String key = (String) iterator.next();
                String value = jsonRequet.getString(key);
                result = result + "&" + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
            }
            if( !result.isEmpty() && result.charAt(0) == '&' )
               result = result.substring(1);
        }
        catch (JSONException e) {
            Log.d(TAGLOG, "getDataPost(): JSONException=" +e.getMessage());
        }
        catch (UnsupportedEncodingException e) {
            Log.d(TAGLOG, "getDataPost(): UnsupportedEncodingException=" +e.getMessage());
        }
        return result;
    }
    //</editor-fold>

    /**
     * Connexion au serveur HTTP.
     *
     * @param : rien, reqUrl
     *
     * @return boolean : true si la connexion est bonne !
     *
     */
    //<editor-fold defaultstate="collapsed" desc="connexion2ServeurHttp()">
    private boolean connexion2ServeurHttp() {
        if (!nomFonction.equals("status") && !nomFonction.equals("ping")) {
            Log.d(TAGLOG, "isConnected()=" + oTools.isConnected() + " -> connexion2ServeurHttp() -> reqUrl =" + reqUrl + " -> nomFonction=" + nomFonction);
        } boolean isConnected = false;
        // Same network precondition as the socket path: with no network, false is returned without
        // touching httpConn.
        if (oTools.isConnected())
        {
            //<editor-fold defaultstate="collapsed" desc="connexion2ServeurHttp()">
            try
            {
                httpConn = (HttpURLConnection) new URL(reqUrl).openConnection();

                httpConn.setRequestMethod(METHODE);
                httpConn.setRequestProperty("Accept", "*/*");
                httpConn.setRequestProperty("Accept-Charset", "ISO-8859-1,utf-8,*;q=0.7");
                httpConn.setRequestProperty("Accept-Encoding", "gzip, deflate");
                httpConn.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
                httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux i686) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.43 Safari/537.31");
                httpConn.setRequestProperty("Connection", "keep-alive");
                httpConn.setRequestProperty("Cache-Control", "no-cache");
                httpConn.setRequestProperty("Referer", reqUrl);
                // setDoOutput is required so that getOutputStream can write the POST body in
                // envoyerRequeteHttp.
                httpConn.setDoOutput(true);
                httpConn.setDoInput(true);

                /**
                 * 1 seconde pour status, ping et getServices, 2 secondes autrement.
                 */
                httpConn.setConnectTimeout( !nomFonction.equals("status") && !nomFonction.equals("ping") && !nomFonction.equals("getServices") ? 2000 : 1000 );
                // The read timeout follows the per-function value chosen in the constructor, for
                // example 90000 ms for heavy downloads.
                httpConn.setReadTimeout(timeout);
                // connect only opens the connection; true here means the body can be written, not
                // that the server has answered.
                httpConn.connect();
                isConnected = true;
            }
            catch (MalformedURLException e)
            {
                Log.d(TAGLOG, "connexion2ServeurHttp() -> MalformedURLException : " + e.getMessage());
            }
            catch (InterruptedIOException e) {
                Log.d(TAGLOG, "connexion2ServeurHttp() -> InterruptedIOException : bytesTransferred=" + e.bytesTransferred + " -> msg:" + e.getMessage());
            }
            catch (UnknownHostException e)
            {
                Log.d(TAGLOG, "connexion2ServeurHttp() -> UnknownHostException : " + e.getMessage());
            }
            catch (IOException e) // aussi UnknownHostException qui est une sous-classe de cette class
            {
                Log.d(TAGLOG, "connexion2ServeurHttp() -> IOException : " + e.getMessage());
            }
            catch (Exception e)
            {
                Log.d(TAGLOG, "connexion2ServeurHttp() -> Exception : " + e.getMessage());
            }
            //</editor-fold>
        }

        return isConnected;
    }
    //</editor-fold>

    /**
     * Transmettre les informations ( getDataPost ) depuis l'URL ( en POST ).
     *
     * @param : rien, getDataPost
     *
     * @return String strResult : la réponse du WS
     *
     */
    //<editor-fold defaultstate="collapsed" desc="envoyerRequeteHttp()">
    private String envoyerRequeteHttp() {
        String strResult = "";
        // The body is the form-encoded envelope; the URL itself carries no query string on this
        // path.
        String strRequet = getDataPost();
        String strResidu;

        try {
            /**
             * Set query String
             */
            try (OutputStream out = httpConn.getOutputStream()) {
                BufferedWriter streamWriter = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));

                // envoi par paquets de 64000 caractères au plus
                while (strRequet.length() > 0) {
                    // Writes in slices of at most 64000 characters to the same stream, so the
                    // server receives one continuous body.
                    if (strRequet.length() > 64000) {
                        strResidu = strRequet.substring(64000);
                        strRequet = strRequet.substring(0, 64000);
                    } else {
                        strResidu = "";
                    }
                    streamWriter.write(strRequet);
                    strRequet = strResidu;
                }
                streamWriter.flush();
                streamWriter.close();
                if (out != null) {
                    out.close();
                }
            }

            if( !nomFonction.equals("status") && !nomFonction.equals("ping") ) {
                Log.d(TAGLOG, "envoyerRequeteHttp(3) -> getResponseCode(): " + httpConn.getResponseCode() + " -> " + httpConn.getResponseMessage() + " -> strRequet.len=" + strRequet.length() );
            }
            // getResponseCode completes the request and reads the status line. Only 200 leads to
            // reading a body; any other code leaves strResult empty and is only logged.
            if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK)
            {
                String encoding = httpConn.getContentEncoding();// gzip et deflate
                encoding = ( encoding != null ? encoding.toLowerCase() : "" );
                InputStreamReader inputStreamReader = null;
                // The decoder is chosen from the response's Content-Encoding header in lower case;
                // an absent header reads the stream as plain UTF-8.
                switch (encoding) {
                    case "gzip":
                        inputStreamReader = new InputStreamReader(new GZIPInputStream(httpConn.getInputStream()), StandardCharsets.UTF_8);
                        break;
                    case "deflate":
                        // The deflate body is read fully into memory first, then inflated with
                        // nowrap set to true, which expects raw deflate data without a zlib
                        // header.
                        byte[] bytes = oTools.inputStream2ByteArray(httpConn.getInputStream());
                        inputStreamReader = new InputStreamReader(new InflaterInputStream(new ByteArrayInputStream(bytes), new Inflater(true)), StandardCharsets.UTF_8);//option 'nowrap' ( deflate brut )
                        break;
                    default:
                        inputStreamReader = new InputStreamReader(httpConn.getInputStream(), StandardCharsets.UTF_8);
                        break;
                }

                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String inputLine;
                StringBuilder stringBuilder = new StringBuilder();
                while ((inputLine = bufferedReader.readLine()) != null) {
                    stringBuilder.append(inputLine);
                    // Lines are rejoined with the platform separator; the trim applied after the
                    // '}' cut removes the trailing one.
                    stringBuilder.append(System.lineSeparator());
                }
                strResult = stringBuilder.toString();
                if( !nomFonction.equals("status") && !nomFonction.equals("ping") ) {
                    Log.d(TAGLOG, "envoyerRequeteHttp(7) -> strReponse(brute):" + strResult.length() + " -> " + strResult);
                }
                // The same brace extraction as the socket path keeps only the JSON part of the
                // reply.
                if (strResult != null && !strResult.isEmpty()) {// ne garder que la partie JSON de la réponse
                    int pos = strResult.lastIndexOf("}"); // pour enlever ce qui suit le JSON.
                    strResult = ( pos > 0 ? strResult.substring(0, (pos + 1)).trim() : strResult );
                    pos = strResult.indexOf("{");
                    pos = ( pos >= 0 ? pos : 0 );
                    strResult = strResult.substring(pos).trim();
                    pos = strResult.indexOf("{"); // la position dans la réponse coupée à son accolade
                    if(  pos > 0 && pos < 5 ) {
                        strResult = strResult.substring((pos + 1)).trim();
                        pos = strResult.indexOf("{");
                        pos = ( pos >= 0 ? pos : 0 );
                        strResult = strResult.substring(pos).trim();
                    }
                }
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
                bufferedReader.close();
            }
            else
            {
                Log.d(TAGLOG, "envoyerRequeteHttp(10) -> getResponseCode(): " + httpConn.getResponseCode() + " -> " + httpConn.getResponseMessage());
            }
        }
        catch (IOException e) {
            Log.d(TAGLOG, "envoyerRequeteHttp() -> IOException[1] : " + e + "\n" + e.getLocalizedMessage());
        }
        finally
        {
            // Disconnects even after an exception, so each attempt opens a fresh connection in
            // connexion2ServeurHttp.
            if (httpConn != null) {
                httpConn.disconnect();
            }
        }
        Log.d(TAGLOG, "envoyerRequeteHttp(f) -> size:" + strResult.length() + " -> strReponse=" + strResult);
        return strResult;
    }
    //</editor-fold>

    ///////////////////////////////////////////// ASyncTask ////////////////////////////////////////////
    /**
     * @return : strResult
     */
    public String getStrReponse() {
        // Returns null until onPostExecute has stored the result, so callers should rely on the
        // listener instead of polling this right after execute.
        return strReponse;
    }

    @Override
    protected void onPreExecute()
    {
        // Runs on the UI thread before doInBackground, so the dialog is visible before any network
        // work starts.
        if( !nomFonction.equals("status") && !nomFonction.equals("ping") ) {
            Log.d(TAGLOG, "onPreExecute()...");
        }
        if( avecDialogue ) {
            startProgressBar();
        }
    }

    /**
     * Le principal travail de la tâche : envoi de la requête selon typeTrx.
     *
     * @param rien sauf la requête existante, le timeout, le host & le port,
     *
     * @return String strReponse : la réponse de notre appel du serveur,
     */
    @Override
    protected String doInBackground(Void... rien) {
        if( !nomFonction.equals("status") && !nomFonction.equals("ping") ) {
            Log.d(TAGLOG, "doInBackground ......: typeTrx=" + typeTrx + " -> nomFonction=" + nomFonction);
        } String strReponse = "";
        // nbTransmissions is only ever raised together with i to 3, so the loop body runs exactly
        // once. After a normal pass i becomes 2 > 1, and after a forced stop i becomes 4 > 3.
        int nbTransmissions = 1;
        // The starting mode is kept so the reassignment at the end of the pass can depend on it
        // after the switch has changed typeTrx.
        final int typeTrxInit = this.typeTrx;
        int i;
        for (i = 1; i <= nbTransmissions; i++) {
            // Cases fall through on purpose. Mode 1 tries HTTP, then the socket, then the default
            // case; mode 2 tries the socket, then the default case. Any other value goes straight
            // to the default case, which tries HTTP and uses the socket only if the HTTP
            // connection cannot be opened. For example, in mode 1 with both servers down, a name
            // such as "getX" makes four connection attempts.
            switch (this.typeTrx) {
                case 1://http
                    this.typeTrx = 1;
                    if (connexion2ServeurHttp()) {
                        strReponse = envoyerRequeteHttp();
                        if( !nomFonction.equals("status") && !nomFonction.equals("ping") ) {
                            Log.d(TAGLOG, "doInBackground(HTTP) ......: typeTrx=" + typeTrx + " -> nomFonction=" + nomFonction + " -> strReponse=" + strReponse);
                        } if( strReponse != null && !strReponse.isEmpty() ) {
                            // This break leaves only the switch; the status check after it still
                            // runs.
                            break;
                        }
                    } if( nomFonction.equals("status") || nomFonction.equals("ping") || nomFonction.equals("getServices") ) {
                        // status, ping and getServices stop after their first transport instead of
                        // falling through to the next one.
                        i = nbTransmissions = 3; // 3 pour forcer la fin.
                        break;
                    }
                case 2://voie : socket serveur.
                    this.typeTrx = 2;
                    if (connexion2ServeurSocket()) {
                        strReponse = envoyerRequete2Socket();
                        Log.d(TAGLOG, "doInBackground(socket) ......: typeTrx=" + typeTrx + " -> nomFonction=" + nomFonction + " -> strReponse=" + strReponse);
                        if( strReponse != null && !strReponse.isEmpty() ) {
                            break;
                        }
                    } if( nomFonction.equals("status") || nomFonction.equals("ping") || nomFonction.equals("getServices") ) {
                        i = nbTransmissions = 3; // idem, pour forcer la fin.
                        break;
                    }
                default:
                    // Marks that the combined final attempt was reached; the value shows in the
                    // end-of-task log.
                    this.typeTrx = 3;
                    if (connexion2ServeurHttp()) {
                        strReponse = envoyerRequeteHttp();
                    } else if (connexion2ServeurSocket()) {
                        strReponse = envoyerRequete2Socket();
                    }
                    break;
            } if( strReponse != null && !strReponse.isEmpty() && strReponse.contains("{") ) {
                try {
                    JSONObject jsRep = new JSONObject( strReponse );
                    int status = jsRep.getInt("status");
                    if( status == 4 || ( status >= 200 && status < 299 ) ) { // succès.
                        break;
                    }
                }
                catch (JSONException e) {
                    Log.d(TAGLOG, "doInBackground(): JSONException=" + e.getMessage());
                }
            }
            // Inside the body i never exceeds nbTransmissions, so after a pass without success
            // typeTrx is set to 1 when the starting mode was 2 or 3, and to 2 otherwise.
            this.typeTrx = ( i <= nbTransmissions ? ( ( typeTrxInit == 2 || typeTrxInit == 3 ) ? 1 : 2 ) : this.typeTrx );
        }
        if( !nomFonction.equals("status") && !nomFonction.equals("ping") ) {
            Log.d(TAGLOG, "doInBackground : fin  ......: timeout=" + timeout + " -> typeTrx=" + typeTrx + " -> nomFonction=" + nomFonction + " -> tentatives=" + i + " -> strReponse=" + strReponse);
        }
			// Returned even when empty; AsyncTask passes it to onPostExecute on the UI thread.
			return strReponse;
    }

    /**
     * En fin du service on gère bien sûr le résultat.
     *
     * @param strObjet : la réponse obtenue par doInBackground
     */
    @Override
    protected void onPostExecute(String strObjet)
    {
        super.onPostExecute(strObjet);
        // Stored before the listener runs, so getStrReponse already returns this value inside the
        // callback.
        this.strReponse = strObjet;
        // A null listener is allowed; the result is then only available through strReponse.
        if( ecouteur != null ) {
            ecouteur.obtenirResultat( strObjet );
        }
        if( !nomFonction.equals("status") && !nomFonction.equals("ping") ) {
            Log.d(TAGLOG, "onPostExecute : strReponse=" + strObjet);
        }
        // The dialog is dismissed after the listener returns, so it stays visible during the
        // callback.
        if( avecDialogue ) {
            finProgressBar();
        }
    }

    ///////////////////////////////////////////// ProgressBar ///////////////////////////////////////////
    private void startProgressBar() {
        if( !nomFonction.equals("status") && !nomFonction.equals("ping") ) {
            Log.d(TAGLOG, "startProgressBar()...");
        }
        // An existing dialog is reused, with its title and message reset from the string
        // resources.
        if ( pDialog == null ) {
            pDialog = new ProgressDialog(contexte);
        }
        pDialog.setTitle(contexte.getString(R.string.msg_sinc));
        pDialog.setMessage(contexte.getString(R.string.msg_wait1moment));
        if( pDialog != null && !pDialog.isShowing() ) {
            pDialog.show();
        }
    }

    private void finProgressBar() {
        if( !nomFonction.equals("status") && !nomFonction.equals("ping") ) {
            Log.d(TAGLOG, "finProgressBar()...");
        }
        // Does nothing when the dialog was never created or is already hidden.
        if (pDialog != null && pDialog.isShowing() ) {
            pDialog.dismiss();
        }
    }

    ///////////////////////////////////////////// finalize ////////////////////////////////////////////
    @Override
    protected void finalize() {
        // Only drops the references; the socket and connection are closed in the send methods'
        // finally blocks.
        if( !nomFonction.equals("status") && !nomFonction.equals("ping") ) {
            Log.d(TAGLOG, "finalize() -> destructeur...");
        } socket = null;
        httpConn = null;
    }
}
