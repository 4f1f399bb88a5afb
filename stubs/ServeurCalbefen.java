/*
 * Replacement for the Calbefen web service (stand-in server, stubs/): the remote service that every
 * job of the app calls can't be had here, so this small server answers the app's protocol on
 * 127.0.0.1 from the data of stubs/donnees.json, keeping in memory what the app sends.
 *
 * Protocol, as the app's code sends and reads it:
 *  - HTTP POST of form fields (leFid, nomTablette, ..., appDestination, nomFonction, parametres as JSON
 *    text) on any path of the HTTP port, answered {"status":…,"resultat":"…","deflated":…};
 *  - socket: the same request as JSON text in DataOutputStream.writeUTF chunks, either with a 5-digit
 *    length prefix (ServicesCalbefen) or bare (Transmission2Calbefen); the reply is written, then the
 *    connection is closed;
 *  - the heavy downloads come back deflated (raw deflate, Base64) when the request says acceptEncoding.
 *
 * Start: ServeurCalbefen <httpPort> [socketPort] [servicesPort]; the socket port defaults to httpPort+1,
 * and getServices is also answered on the services port (7969 by default; 0 leaves it out).
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

public final class ServeurCalbefen {

    /** One remote function: computes the reply from the request and the data. */
    public interface Fonction {
        Reponse appeler(Requete requete);
    }

    /** What the app sent: the envelope and its parametres. */
    public static final class Requete {
        public final JsonObject enveloppe;
        public final JsonObject parametres;
        public final String nomFonction;
        public final int appDestination;

        Requete(JsonObject enveloppe) {
            this.enveloppe = enveloppe;
            JsonElement p = enveloppe.get("parametres");
            if (p != null && p.isJsonPrimitive()) p = JsonParser.parseString(p.getAsString());
            this.parametres = p != null && p.isJsonObject() ? p.getAsJsonObject() : new JsonObject();
            this.nomFonction = texte(enveloppe, "nomFonction");
            String dest = texte(enveloppe, "appDestination");
            this.appDestination = dest.isEmpty() ? 0 : Integer.parseInt(dest);
        }

        /** A parameter as text, "" when absent. */
        public String param(String cle) {
            return texte(parametres, cle);
        }

        public boolean accepteCompression() {
            return "true".equals(texte(enveloppe, "acceptEncoding"));
        }
    }

    /** The reply: the envelope's status and resultat, plus any top-level field (allowedModules). */
    public static final class Reponse {
        final int status;
        final String resultat;
        final Map<String, String> autres = new LinkedHashMap<>();

        public Reponse(int status, String resultat) {
            this.status = status;
            this.resultat = resultat;
        }

        public Reponse avec(String cle, String valeur) {
            autres.put(cle, valeur);
            return this;
        }
    }

    public static Reponse ok(String resultat) {
        return new Reponse(200, resultat);
    }

    public static String texte(JsonObject objet, String cle) {
        JsonElement e = objet == null ? null : objet.get(cle);
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static final String LOURDES = "getMaiProduits|getPriseInventaire|getRemisage|getBarcodes";

    public final Donnees donnees;
    public final int portHttp;
    public final int portSocket;
    /** Every request received, in order: what the app sent reaches the server. */
    public final List<Requete> recues = Collections.synchronizedList(new ArrayList<>());
    /** Text sent before each HTTP reply, as a PHP script saved with a byte order mark sends it. */
    public volatile String avantReponse = "";
    private final Map<String, Fonction> fonctions = new HashMap<>();
    private final List<HttpServer> serveursHttp = new ArrayList<>();
    private final ServerSocket serveurSocket;

    private ServeurCalbefen(Donnees donnees, int portHttp, int portSocket, int portServices) throws IOException {
        this.donnees = donnees;
        InetAddress local = InetAddress.getLoopbackAddress();
        HttpServer http = HttpServer.create(new InetSocketAddress(local, portHttp), 0);
        serveursHttp.add(http);
        if (portServices > 0) serveursHttp.add(HttpServer.create(new InetSocketAddress(local, portServices), 0));
        serveurSocket = new ServerSocket(portSocket, 50, local);
        this.portHttp = http.getAddress().getPort();
        this.portSocket = serveurSocket.getLocalPort();
        FonctionsCommunes.enregistrer(this, fonctions);
        FonctionsLivraison.enregistrer(this, fonctions);
        FonctionsVentes.enregistrer(this, fonctions);
        FonctionsInventaire.enregistrer(this, fonctions);
        FonctionsReception.enregistrer(this, fonctions);
        FonctionsRemisage.enregistrer(this, fonctions);
        FonctionsCueillettes.enregistrer(this, fonctions);
        for (HttpServer s : serveursHttp) {
            s.createContext("/", this::servirHttp);
            s.start();
        }
        Thread t = new Thread(this::servirSockets, "serveur-calbefen-socket");
        t.setDaemon(true);
        t.start();
    }

    /** Starts the server on 127.0.0.1 with the data file; a port of 0 takes a free one. */
    public static ServeurCalbefen demarrer(Path fichierDonnees, int portHttp, int portSocket, int portServices) throws IOException {
        return new ServeurCalbefen(Donnees.charger(fichierDonnees), portHttp, portSocket, portServices);
    }

    public String url() {
        return "http://127.0.0.1:" + portHttp + "/Calbefen.php";
    }

    public void arreter() {
        for (HttpServer s : serveursHttp) s.stop(0);
        try {
            serveurSocket.close();
        } catch (IOException ignored) {
        }
    }

    /** The requests received for one function. */
    public List<Requete> recues(String nomFonction) {
        List<Requete> liste = new ArrayList<>();
        synchronized (recues) {
            for (Requete r : recues) if (r.nomFonction.equals(nomFonction)) liste.add(r);
        }
        return liste;
    }

    /** Runs the function that the request names and builds the envelope's JSON text. */
    String repondre(JsonObject enveloppe) {
        Requete requete = new Requete(enveloppe);
        recues.add(requete);
        Fonction f = fonctions.get(requete.nomFonction);
        Reponse r;
        synchronized (donnees) {
            r = f == null ? new Reponse(404, "fonction inconnue: " + requete.nomFonction) : f.appeler(requete);
        }
        JsonObject json = new JsonObject();
        json.addProperty("status", r.status);
        boolean compresser = r.resultat != null && requete.accepteCompression()
                && !requete.nomFonction.isEmpty() && LOURDES.contains(requete.nomFonction);
        json.addProperty("resultat", compresser ? deflater(r.resultat) : r.resultat);
        json.addProperty("deflated", compresser);
        for (Map.Entry<String, String> e : r.autres.entrySet()) json.addProperty(e.getKey(), e.getValue());
        return json.toString();
    }

    /** Raw deflate (no zlib header), then Base64, as the app's _inflater reads it. */
    static String deflater(String texte) {
        Deflater d = new Deflater(Deflater.DEFAULT_COMPRESSION, true);
        d.setInput(texte.getBytes(StandardCharsets.UTF_8));
        d.finish();
        ByteArrayOutputStream sortie = new ByteArrayOutputStream();
        byte[] tampon = new byte[8192];
        while (!d.finished()) sortie.write(tampon, 0, d.deflate(tampon));
        d.end();
        return Base64.getEncoder().encodeToString(sortie.toByteArray());
    }

    private void servirHttp(HttpExchange echange) throws IOException {
        byte[] reponse;
        int code = 200;
        try {
            String corps = new String(echange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject enveloppe = new JsonObject();
            for (String paire : corps.split("&")) {
                int egal = paire.indexOf('=');
                if (egal <= 0) continue;
                enveloppe.addProperty(URLDecoder.decode(paire.substring(0, egal), StandardCharsets.UTF_8),
                        URLDecoder.decode(paire.substring(egal + 1), StandardCharsets.UTF_8));
            }
            reponse = (avantReponse + repondre(enveloppe)).getBytes(StandardCharsets.UTF_8);
        } catch (RuntimeException e) {
            code = 400;
            reponse = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        echange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        echange.sendResponseHeaders(code, reponse.length);
        try (OutputStream os = echange.getResponseBody()) {
            os.write(reponse);
        }
    }

    private void servirSockets() {
        while (!serveurSocket.isClosed()) {
            try (Socket client = serveurSocket.accept()) {
                client.setSoTimeout(5000);
                String requete = lireRequeteSocket(new DataInputStream(client.getInputStream()));
                OutputStream os = client.getOutputStream();
                os.write((repondre(JsonParser.parseString(requete).getAsJsonObject()) + "\n").getBytes(StandardCharsets.UTF_8));
                os.flush();
            } catch (IOException | RuntimeException e) {
                if (!serveurSocket.isClosed()) System.err.println("ServeurCalbefen socket: " + e);
            }
        }
    }

    /**
     * Reads writeUTF chunks until the request is whole: with a 5-digit prefix, until the prefix's
     * count of characters (the 5 digits included); bare, until the JSON object closes.
     */
    static String lireRequeteSocket(DataInputStream entree) throws IOException {
        StringBuilder texte = new StringBuilder();
        while (true) {
            try {
                texte.append(entree.readUTF());
            } catch (EOFException e) {
                break;
            }
            if (texte.length() >= 5 && texte.substring(0, 5).matches("\\d{5}")) {
                if (texte.length() >= Integer.parseInt(texte.substring(0, 5))) return texte.substring(5);
            } else if (objetComplet(texte)) {
                break;
            }
        }
        return texte.length() >= 5 && texte.substring(0, 5).matches("\\d{5}") ? texte.substring(5) : texte.toString();
    }

    private static boolean objetComplet(CharSequence texte) {
        int profondeur = 0;
        boolean chaine = false;
        for (int i = 0; i < texte.length(); i++) {
            char c = texte.charAt(i);
            if (chaine) {
                if (c == '\\') i++;
                else if (c == '"') chaine = false;
            } else if (c == '"') {
                chaine = true;
            } else if (c == '{') {
                profondeur++;
            } else if (c == '}' && --profondeur == 0) {
                return true;
            }
        }
        return false;
    }

    public static void main(String[] args) throws IOException {
        int portHttp = args.length > 0 ? Integer.parseInt(args[0]) : 7970;
        int portSocket = args.length > 1 ? Integer.parseInt(args[1]) : portHttp + 1;
        int portServices = args.length > 2 ? Integer.parseInt(args[2]) : 7969;
        ServeurCalbefen s = demarrer(Path.of("stubs", "donnees.json"), portHttp, portSocket, portServices);
        System.out.println("ServeurCalbefen: url " + s.url() + ", socket 127.0.0.1:" + s.portSocket
                + (portServices > 0 ? ", getServices http://127.0.0.1:" + portServices + "/ServiceCnf.php" : ""));
    }
}
