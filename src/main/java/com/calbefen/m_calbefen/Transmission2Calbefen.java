/*
 * Sends one request to the server per instance. The constructor wraps the caller's parameters in a
 * JSON envelope, picks a read timeout from the function name, and at once starts the exchange on a
 * daemon thread or an AsyncTask, depending on typeInteraction. Both paths run sendRequet2Serveur,
 * which makes at most two attempts over HTTP POST, a raw socket, or HTTP then socket.
 * nettoyerReponse trims each raw reply to its outer braces, and extraireReponse unwraps it,
 * inflating a Base64 payload when flagged. The result is stored in strReponse and handed to the
 * listener, and latency keeps the successful attempt's duration in milliseconds.
 */
package com.calbefen.m_calbefen;

import android.app.ProgressDialog;
import android.content.Context;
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
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class Transmission2Calbefen {

    /**
     * Null until an exchange finishes, and it stays null when every attempt fails. It is written
     * from the worker thread or from onPostExecute, so getStrReponse only sees the reply once the
     * callback has fired.
     */
    private String strReponse = null;
    /**
     * Milliseconds measured by sendRequet2Serveur for the last attempt, and 0 when that attempt
     * produced no usable reply.
     */
    private double latency = 0;
    private final String TAGLOG = Transmission2Calbefen.class.getSimpleName();
    private final Context CONTEXTE;
    private final Outils oTools;
    private final Configuration oConfig;
    private final Traqueur gps;
    private final InterpreteResultat ecouteur;
    private final int typeTrx;
    private final int appDestination;
    private final String nomFonction;
    private final JSONObject jsonInputData;
    private final int typeInteraction;
    private JSONObject jsonRequet;
    /**
     * Read timeout in milliseconds for both transports. The constructor overrides it by function
     * name, and connect timeouts are chosen separately.
     */
    private int timeout = 5000; //-->.SocketTimeOut = 5000 !!
    /**
     * Upper bound of the attempt loop in sendRequet2Serveur; a ping sent over a single transport
     * stops after one attempt.
     */
    private final static int MAX_TENTATIVES = 2;
    /**
     * Pipe-separated names matched with indexOf, so any nomFonction that occurs as a substring of
     * this text gets the long download timeout.
     */
    private final static String DOWNLOAD_LOURD = "getMaiProduits|getPriseInventaire|getRemisage|getBarcodes";
    private final static String UPLOAD_LOURD = "putDocuSigne|saveTruckInspected";

    /**
     * Building an instance sends the request. The caller cannot start or cancel it later, and the
     * outcome arrives only through ecouteur or getStrReponse.
     */
    public Transmission2Calbefen(Context contexte, int typeTrx, int appDestination, String nomFonction, JSONObject jsonInputData, int typeInteraction, InterpreteResultat ecouteur) {
        this.CONTEXTE = contexte;
        this.oTools = (Outils) contexte.getApplicationContext();
        this.oConfig = new Configuration(contexte);
        this.gps = new Traqueur(contexte);
        this.gps.getCoordonnees();
        this.ecouteur = ecouteur;
        this.typeTrx = typeTrx;
        this.appDestination = appDestination;
        this.nomFonction = nomFonction;
        this.jsonInputData = jsonInputData;
        this.typeInteraction = typeInteraction;
        // The envelope must exist before either worker starts, because both serialize jsonRequet.
        setJsonRequet();
        //-------------------------------------------------------------
        this.timeout = DOWNLOAD_LOURD.indexOf(nomFonction) >= 0 ? 90000 : this.timeout;
        this.timeout = UPLOAD_LOURD.indexOf(nomFonction) >= 0 ? 15000 : this.timeout;
        this.timeout = nomFonction.equals("status") || nomFonction.equals("ping") || nomFonction.equals("getServices") ? 3000 : this.timeout;
        // Only the values 0 to 3 start a transmission; any other typeInteraction leaves the object
        // built but never sends anything.
        switch (typeInteraction) {
            case 0 -> {
                //interaction en arrière plan
                TransmissionBackground verifBackGround = new TransmissionBackground(
                        new EcouteurEnvoieDonnes() {
                            // Runs on the worker thread, not the UI thread, so the listener must
                            // not touch views directly.
                            @Override
                            public void obtenirResultat(String reponsePrope) {
                                if (ecouteur != null) {
                                    ecouteur.interpreter(reponsePrope);
                                }
                                // run() has already stored the same value, so this assignment only
                                // repeats it.
                                strReponse = reponsePrope;
                                if (!(nomFonction.equals("status") || nomFonction.equals("ping"))) {
                                    Log.d(TAGLOG, "Transmission2Calbefen(): obtenirResultat() -> " + nomFonction + ": reponsePrope=" + reponsePrope);
                                }
                            }
                        }
                );
                // As a daemon, the thread does not keep the process alive, and an exchange still
                // in progress at exit is simply dropped.
                verifBackGround.setPriority(Thread.MAX_PRIORITY);
                verifBackGround.setDaemon(true);
                verifBackGround.start();
            }
            // Value 2 adds a toast and value 3 a progress dialog, shown in onPreExecute; value 1
            // runs with no visible feedback.
            case 1, 2, 3 -> {
                if (typeInteraction == 2) {
                    this.oTools.msgToast(contexte, contexte.getString(R.string.msg_synchronizing), typeInteraction >= 2);
                }
                new TransmissionInteractive(
                        new EcouteurEnvoieDonnes() {
                            @Override
                            public void obtenirResultat(String reponsePrope) {
                                // onPostExecute calls this on the main thread, so the listener may
                                // update the UI here.
                                strReponse = reponsePrope;
                                if (ecouteur != null) {
                                    ecouteur.interpreter(reponsePrope);
                                }
                                if (!(nomFonction.equals("status") || nomFonction.equals("ping"))) {
                                    Log.d(TAGLOG, "Transmission2Calbefen(): obtenirResultat() -> " + nomFonction + ": reponsePrope=" + reponsePrope);
                                }
                            }
                        }
                ).execute();
            }
        }
    }

    /**
     * Fills the envelope the server expects, with device identity, language, network, time,
     * location, app version, company, target app, function name and the caller's data under
     * parametres. A JSONException is only logged, so the keys put before the failure stay and the
     * request is still sent.
     */
    private void setJsonRequet() {
        this.gps.getCoordonnees();
        this.jsonRequet = new JSONObject();
        try {
            this.jsonRequet.put("leFid", this.oConfig.getParam("idTablette"));
            this.jsonRequet.put("nomTablette", this.oConfig.getParam("nomTablette"));
            this.jsonRequet.put("apiKey", "apiKey");
            this.jsonRequet.put("langue", this.oConfig.getParam("langue"));
            this.jsonRequet.put("ssid", this.oTools.getSSID());
            this.jsonRequet.put("date", this.oTools.getMaintenant());
            this.jsonRequet.put("coordonnees", this.gps.getCoordonnees());
            this.jsonRequet.put("lastVersion", this.oTools.getAppVersion());
            // Tells the server the client can handle a deflated, Base64-encoded resultat, which
            // extraireReponse inflates.
            this.jsonRequet.put("acceptEncoding", true);
            this.jsonRequet.put("noCompagnie", this.oConfig.getParam("idCompagnie"));
            this.jsonRequet.put("appDestination", this.appDestination);
            this.jsonRequet.put("nomFonction", this.nomFonction);
            this.jsonRequet.put("parametres", this.jsonInputData);
        } catch (JSONException e) {
            Log.d(TAGLOG, "setJsonRequet(): JSONException=" + e.getLocalizedMessage());
        }
    }

    /**
     * Only status 4, 200 or 201 with a non-null resultat yields text; anything else, including
     * unparsable JSON, gives null, which makes sendRequet2Serveur try again.
     */
    private String extraireReponse(String reponseBrute) {
        String reponse = null;
        if (reponseBrute != null && !reponseBrute.isEmpty()) {
            try {
                JSONObject RespJSon = new JSONObject(reponseBrute);
                // A missing or null status counts as 0 and is rejected.
                int statusCode = RespJSon.isNull("status") ? 0 : RespJSon.getInt("status");
                if (statusCode == 4 || statusCode == 200 || statusCode == 201) {
                    if (!RespJSon.isNull("resultat")) {
                        boolean Deflated = !RespJSon.isNull("deflated") && RespJSon.getBoolean("deflated");
                        reponse = RespJSon.getString("resultat");
                        if (Deflated) {
                            // With deflated true, resultat is Base64 text that is decoded to bytes
                            // and then inflated back to a string.
                            reponse = this.oTools._inflater(this.oTools.decodeB64ToByte(reponse));
                        } else {
                            reponse = reponse.trim();
                        }
                        // Anything before the marker is dropped and the reply starts at its brace.
                        // For "xx$00${"a":1}" the marker is at 2, the start becomes 6, and the
                        // result is {"a":1}. Without a marker the whole text is kept.
                        int startIndex = reponse.indexOf("$00${");
                        startIndex = startIndex >= 0 ? startIndex + 4 : 0;
                        reponse = reponse.substring(startIndex);
                    }
                }
            } catch (JSONException e) {
                Log.d(TAGLOG, "extraireReponse(e) -> JSONException: " + e.getLocalizedMessage());
            }
        }
        return reponse;
    }

    public String getStrReponse() {
        return strReponse;
    }

    /**
     * Meaningful only after the exchange finishes; a failed run leaves 0.
     */
    public Double getLatency() {
        return latency;
    }

    /**
     * Worker for typeInteraction 0: it blocks on the network on its own thread and then hands the
     * result to the callback on that same thread.
     */
    class TransmissionBackground extends Thread {

        private final EcouteurEnvoieDonnes ecouteur;

        public TransmissionBackground(EcouteurEnvoieDonnes ecouteur) {
            this.ecouteur = ecouteur;
        }

        @Override
        public void run() {
            // Storing the value before calling the listener means getStrReponse is already current
            // inside the callback.
            strReponse = sendRequet2Serveur();
            if (this.ecouteur != null) {
                this.ecouteur.obtenirResultat(strReponse);
            }
        }
    }


    /**
     * Returns null when the device is offline, the host is empty, or the connection fails. Once
     * connected it returns the text received so far, even after a read error; that partial text is
     * not cleaned, and an empty string is later treated as no reply by extraireReponse.
     */
    private String sendSocketRequest() {
        String host = this.oConfig.getParam("host");
        // Port must be numeric text; otherwise the conversion throws here, before the try block.
        int port = Integer.valueOf(this.oConfig.getParam("port"));
        String reponseBrute = null;
        int readTimeOut;
        if (this.oTools.isConnected() && host != null && !host.isEmpty()) {
            Log.d(TAGLOG, "sendSocketRequest(1) -> host=" + host + " -> port=" + port);
            Socket socket = null;
            try {
                InetSocketAddress sockaddr = new InetSocketAddress(InetAddress.getByName(host), port);
                socket = new Socket();
                //--------------------------------------------------
                readTimeOut = nomFonction.equals("status") || nomFonction.equals("ping") || nomFonction.equals("getServices") ? 1000 : 2000;
                //-_> connecting time out
                Log.d(TAGLOG, "sendSocketRequest(2.1) ->sockaddr=" + sockaddr.toString() + " -> socket.isConnected()=" + socket.isConnected());
                // Connect timeout is 1000 ms for status, ping and getServices and 2000 ms
                // otherwise; the longer per-function timeout applies only to reads.
                socket.connect(sockaddr, readTimeOut);
                Log.d(TAGLOG, "sendSocketRequest(2.2) -> isConnected()=" + socket.toString() + " -> host=" + host + " -> port=" + port);
                if (socket.isConnected()) {
                    // en cas d'exception, la réponse reçue jusque-là est retournée telle quelle
                    reponseBrute = "";
                    String json2Trx = this.jsonRequet.toString();
                    socket.setSoTimeout(this.timeout);      //-_> read time out
                    DataOutputStream outputStream = new DataOutputStream(socket.getOutputStream());
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    //-------------------- envoies des datas vers serveur --------------------------
                    while (json2Trx.length() > 0) {
                        String _streamSpare = "";
                        if (json2Trx.length() > 21845) {   // writeUTF: 3 octets max par caractère, 65535 octets max
                            _streamSpare = json2Trx.substring(21845);
                            json2Trx = json2Trx.substring(0, 21845);
                        }
                        outputStream.writeUTF(json2Trx);
                        json2Trx = _streamSpare;
                    }
                    outputStream.flush();
                    String inputLine;
                    //----------------- reception des data du servveur --------------------------
                    while ((inputLine = in.readLine()) != null) {
                        reponseBrute += inputLine;
                    }
                    reponseBrute = reponseBrute.trim();
                    outputStream.close();
                    in.close();
                    reponseBrute = nettoyerReponse(reponseBrute);
                }
            } catch (InterruptedIOException e) {
                Log.d(TAGLOG, "sendSocketRequest(e) -> InterruptedIOException : ( nomFonction=" + nomFonction + " ) ->" + e.getLocalizedMessage());
            } catch (UnknownHostException e) {
                Log.d(TAGLOG, "sendSocketRequest(e) -> UnknownHostException : ( nomFonction=" + nomFonction + " ) ->" + e.getLocalizedMessage());
            } catch (IOException e) {
                Log.d(TAGLOG, "sendSocketRequest(e) -> IOException : ( nomFonction=" + nomFonction + " ) ->" + e.getLocalizedMessage());
            } catch (Exception e) {
                Log.d(TAGLOG, "sendSocketRequest(e) -> Exception : ( nomFonction=" + nomFonction + " ) ->" + e.getLocalizedMessage());
            } finally {
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e) {
                        Log.d(TAGLOG, "sendSocketRequest(e) -> close : " + e.getLocalizedMessage());
                    }
                }
            }
        }
        if (!(nomFonction.equals("status") || nomFonction.equals("ping"))) {
            Log.d(TAGLOG, "sendSocketRequest( f ) -> " + nomFonction + ": reponseBrute=" + reponseBrute);
        }
        return reponseBrute;
    }

    /**
     * Posts the envelope as form fields and returns the cleaned body only for HTTP 200. Other
     * codes, an offline device, or any exception give null, which makes the default transport mode
     * fall back to the socket.
     */
    private String sendHttpRequest() {
        String reponseBrute = null;
        // getServices always goes to this fixed endpoint; every other function uses the configured
        // url parameter.
        String myURL = "http://apicnf.vendor.example:7969/ConfigService.php";
        if (!this.nomFonction.equals("getServices")) {
            myURL = this.oConfig.getParam("url");
        }
        OutputStream outputStream = null;
        BufferedWriter writer = null;
        String data = "";
        if (this.oTools.isConnected()) {
            data = this.getDataPost();
            HttpURLConnection conn = null;
            try {
                URL url = new URL(myURL);
                conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Accept", "*/*");
                conn.setRequestProperty("Accept-Charset", "ISO-8859-1,utf-8,*;q=0.7");
                conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
                conn.setRequestProperty("ACCEPT-LANGUAGE", "en-US,en;0.5");
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (X11; Linux i686) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.43 Safari/537.31");
                conn.setRequestProperty("Connection", "keep-alive");
                conn.setRequestProperty("Cache-Control", "no-cache");
                conn.setRequestProperty("Referer", myURL);
                //---------------------------------------------------
                conn.setDoOutput(true);
                conn.setDoInput(true);
                // Connect timeout follows the same 1000/2000 ms rule as the socket path, and the
                // read timeout uses the per-function value.
                int readTimeOut = this.nomFonction.equals("status") || this.nomFonction.equals("ping") || this.nomFonction.equals("getServices") ? 1000 : 2000;
                conn.setConnectTimeout(readTimeOut);   // set timeout
                conn.setReadTimeout(this.timeout);  // set timeout
                conn.connect();
                outputStream = conn.getOutputStream();
                writer = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                // Every piece goes through the same writer into one body, so the chunking does not
                // change what the server receives.
                while (data.length() > 0) {
                    String _streamSpare = "";
                    if (data.length() > 64000) {
                        _streamSpare = data.substring(64000);
                        data = data.substring(0, 64000);
                    }
                    writer.write(data);
                    data = _streamSpare;
                }
                writer.flush();
                writer.close();
                if (outputStream != null) {
                    outputStream.close();
                }
                // Any code other than 200 skips reading, and reponseBrute stays null.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    String reponseStringBuilder;
                    BufferedReader in = null;
                    InputStreamReader inputStreamReader = null;
                    // The header is lower-cased so that "GZIP" and "gzip" select the same decoder;
                    // an absent header means plain UTF-8.
                    String contentEncoding = conn.getContentEncoding();
                    contentEncoding = contentEncoding == null ? "" : contentEncoding.toLowerCase();
                    switch (contentEncoding) {
                        case "gzip" -> {
                            inputStreamReader = new InputStreamReader(new GZIPInputStream(conn.getInputStream()), StandardCharsets.UTF_8);
                        }
                        case "deflate" -> {
                            // The whole body is buffered in memory first, then inflated with
                            // nowrap set, which expects raw deflate data without a zlib header.
                            inputStreamReader = new InputStreamReader(new InflaterInputStream(
                                    new ByteArrayInputStream(this.oTools.inputStream2ByteArray(conn.getInputStream())),
                                    new Inflater(true)), StandardCharsets.UTF_8);
                        }
                        default -> {
                            inputStreamReader = new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8);
                        }
                    }
                    //-------------------- lecture de la reponse --------------------------
                    in = new BufferedReader(inputStreamReader);
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        // Line breaks are put back between lines, and nettoyerReponse later trims
                        // the outer whitespace.
                        sb.append(line).append(System.lineSeparator());
                    }
                    reponseStringBuilder = sb.toString();
                    reponseBrute = reponseStringBuilder;
                    //-- Set the result
                    if (inputStreamReader != null) {
                        inputStreamReader.close();
                    }
                    in.close();
                    reponseBrute = nettoyerReponse(reponseStringBuilder);
                }
            } catch (MalformedURLException e) {
                Log.d(TAGLOG, "sendHttpRequest(0) -> MalformedURLException : ( nomFonction=" + nomFonction + " ) ->" + e.getLocalizedMessage());
            } catch (InterruptedIOException e) {
                Log.d(TAGLOG, "sendHttpRequest(0) -> InterruptedIOException : bytesTransferred=" + e.bytesTransferred + " -> msg:" + e.getLocalizedMessage());
            } catch (UnknownHostException e) {
                Log.d(TAGLOG, "sendHttpRequest(0) -> UnknownHostException : ( nomFonction=" + nomFonction + " ) ->" + e.getLocalizedMessage());
            } catch (IOException e) {
                Log.d(TAGLOG, "sendHttpRequest(0) -> IOException : ( nomFonction=" + nomFonction + " ) ->" + e.getLocalizedMessage());
            } catch (Exception e) {
                Log.d(TAGLOG, "sendHttpRequest(0) -> Exception : ( nomFonction=" + nomFonction + " ) ->" + e.getLocalizedMessage());
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        }
        if (!(this.nomFonction.equals("status") || this.nomFonction.equals("ping"))) {
            Log.d(TAGLOG, "sendHttpRequest( f ) -> " + this.nomFonction + ":  reponseBrute=" + reponseBrute);
        }
        return reponseBrute;
    }

    /**
     * Turns each top-level key of the envelope into key=value, URL-encoded as UTF-8 and joined by
     * "&". Non-string values such as parametres are coerced to text first. For {"a":"x y","b":"1"}
     * the result is a=x+y&b=1. An empty or null envelope gives an empty body.
     */
    private String getDataPost() {
        String result = "";
        if (this.jsonRequet != null && this.jsonRequet.length() > 0) {
            try {
                Iterator<String> iter = this.jsonRequet.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    String value = this.jsonRequet.getString(key);
                    result += "&" + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
                }
                // Each pair was prefixed with "&", so the first character is dropped to leave no
                // empty leading field.
                if (!result.isEmpty() && result.charAt(0) == '&') {
                    result = result.substring(1);
                }
            } catch (JSONException e) {
                Log.d(TAGLOG, "getDataPost(): JSONException=" + e.getLocalizedMessage());
            } catch (UnsupportedEncodingException e) {
                Log.d(TAGLOG, "getDataPost(): UnsupportedEncodingException=" + e.getLocalizedMessage());
            }
        }
        return result;
    }


    /**
     * Keeps the text from the first "{" through the last "}". For "OK {"a":1}\n" the last brace is
     * at 9, the cut gives "OK {"a":1}", and the first brace at 3 leaves {"a":1}. Text without
     * braces is only trimmed.
     */
    private String nettoyerReponse(String strReponse) {
        int indexChar;
        if (strReponse != null && !strReponse.isEmpty()) {
            indexChar = strReponse.lastIndexOf("}");
            // A closing brace at index 0 is not treated as an end, so the text is left uncut here.
            if (indexChar > 0) {
                strReponse = strReponse.substring(0, ++indexChar).trim();
            }
            indexChar = strReponse.indexOf("{");
            indexChar = indexChar < 0 ? 0 : indexChar;
            strReponse = strReponse.substring(indexChar).trim();
            // the offset is measured again in the reply cut to its brace
            indexChar = strReponse.indexOf("{");
            if (indexChar > 0 && indexChar < 5) {
                strReponse = strReponse.substring(++indexChar).trim();
                indexChar = strReponse.indexOf("{");
                indexChar = indexChar < 0 ? 0 : indexChar;
                strReponse = strReponse.substring(indexChar).trim();
            }
        }
        return strReponse;
    }



    /**
     * Each attempt uses _typeTrx: 1 is HTTP, 2 is socket, and anything else is HTTP with a socket
     * fallback within the same attempt. The first usable reply ends the loop, and null is returned
     * when no attempt produced one.
     */
    private String sendRequet2Serveur() {
        long startTime = 0;
        long endTime = 0;
        String reponseBrute = null;
        String reponsePrope = null;
        int _typeTrx = this.typeTrx;
        int tentatives;
        //---------------- tentative de communication avec le serveur ----------------
        tryNewRequet:
        for (tentatives = 1; tentatives <= Transmission2Calbefen.MAX_TENTATIVES; tentatives++) {
            switch (_typeTrx) {
                case 1: //-------> Valeur = HTTP
                    startTime = System.nanoTime();
                    reponseBrute = sendHttpRequest();
                    // Setting the counter past the bound ends the loop after this attempt, so a
                    // ping over a fixed transport is never retried on the other one.
                    if (this.nomFonction.equals("ping") && this.typeTrx == 1) {
                        tentatives = 3;
                    }
                    break;
                case 2: //-------> Valeur = SOCKET
                    startTime = System.nanoTime();
                    reponseBrute = sendSocketRequest();
                    if (this.nomFonction.equals("ping") && this.typeTrx == 2) {
                        tentatives = 3;
                    }
                    break;
                default:
                    //-------> Valeur = HTTP et si échec >> SOCKET
                    startTime = System.nanoTime();
                    reponseBrute = sendHttpRequest();
                    if (reponseBrute == null) {
                        // The timer restarts so that latency covers only the socket exchange when
                        // HTTP failed first.
                        startTime = System.nanoTime();
                        reponseBrute = sendSocketRequest();
                    }
                    break;
            }
            reponsePrope = this.extraireReponse(reponseBrute);
            endTime = System.nanoTime();
            // Elapsed time runs from the last transport start to after extraction, truncated to
            // milliseconds. For example, 123456789 ns becomes 123, and a failed attempt records 0.
            this.latency = (reponsePrope != null && startTime > 0) ? TimeUnit.MILLISECONDS.convert(endTime - startTime, TimeUnit.NANOSECONDS) : 0;
            if (reponsePrope == null) {
                // The second attempt uses the socket when the caller asked for HTTP or mode 3, and
                // HTTP otherwise. Mode 3 therefore tries the socket again on its second pass.
                _typeTrx = this.typeTrx == 1 || this.typeTrx == 3 ? 2 : 1;
            } else {
                break tryNewRequet;
            }
        }
        if (!(this.nomFonction.equals("status") || this.nomFonction.equals("ping"))) {
            Log.d(TAGLOG, "sendRequet2Serveur(f) -> nomFonction=" + this.nomFonction + " -> tentatives=" + tentatives + " -> reponsePrope=" + reponsePrope);
        }
        return reponsePrope;
    }


    /**
     * Worker for typeInteraction 1 to 3. The request runs on the AsyncTask background thread,
     * while the dialog and the callback run on the main thread.
     */
    class TransmissionInteractive extends AsyncTask<Void, Void, String> {

        private final EcouteurEnvoieDonnes ecouteur;
        private ProgressDialog pDialog;

        public TransmissionInteractive(EcouteurEnvoieDonnes ecouteur) {
            this.ecouteur = ecouteur;
        }

        @Override
        protected void onPreExecute() {
            // Only mode 3 blocks the screen with a progress dialog. CONTEXTE must be able to show
            // a dialog, such as an Activity.
            if (typeInteraction == 3) {
                if (pDialog == null) {
                    this.pDialog = new ProgressDialog(CONTEXTE);
                }
                pDialog.setTitle(CONTEXTE.getString(R.string.msg_sinc));
                pDialog.setMessage(CONTEXTE.getString(R.string.msg_wait1moment));
                if (pDialog != null && !pDialog.isShowing()) {
                    pDialog.show();
                }
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            return sendRequet2Serveur();
        }

        @Override
        protected void onPostExecute(String reponsePrope) {
            super.onPostExecute(reponsePrope);
            // strReponse is set before the listener is called, so getStrReponse is already current
            // inside the callback.
            strReponse = reponsePrope;
            if (this.ecouteur != null) {
                this.ecouteur.obtenirResultat(reponsePrope);
            }
            // The dialog is closed after the listener runs, so it stays visible while the listener
            // handles the reply.
            if (typeInteraction == 3) {
                if (pDialog != null && pDialog.isShowing()) {
                    pDialog.dismiss();
                }
            }
        }
    }
}
