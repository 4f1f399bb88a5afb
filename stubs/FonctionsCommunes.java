/*
 * Replacement Calbefen server (stubs/): the functions that every module shares: ping, getServices,
 * status (messages and allowed modules), logins and their user lists, trucks, logout, warehouses and
 * locations. Each reply is computed from stubs/donnees.json and the request.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;

import static stubs.ServeurCalbefen.ok;
import static stubs.ServeurCalbefen.texte;

final class FonctionsCommunes {

    private FonctionsCommunes() {
    }

    static void enregistrer(ServeurCalbefen serveur, Map<String, ServeurCalbefen.Fonction> f) {
        Donnees d = serveur.donnees;

        f.put("ping", r -> {
            ServeurCalbefen.Reponse reponse = ok("pong " + texte(r.enveloppe, "date"));
            JsonObject compagnie = compagnie(d, r);
            if (compagnie != null) reponse.avec("allowedModules", texte(compagnie, "allowedModules"));
            return reponse;
        });

        // Auto-configuration: where this tablet finds its server, and its company.
        f.put("getServices", r -> {
            JsonObject tablette = d.ligne("tablettes", "nomTablette", texte(r.enveloppe, "nomTablette"));
            if (tablette == null) return new ServeurCalbefen.Reponse(404, "tablette inconnue");
            JsonObject serveurs = new JsonObject();
            serveurs.addProperty("host", "127.0.0.1");
            serveurs.addProperty("port", serveur.portSocket);
            serveurs.addProperty("url", serveur.url());
            serveurs.addProperty("idCompagnie", texte(tablette, "idCompagnie"));
            JsonObject resultat = new JsonObject();
            resultat.add("serveurs", serveurs);
            return new ServeurCalbefen.Reponse(207, resultat.toString());
        });

        // The background poll: the messages waiting for this tablet or its user, each sent once.
        f.put("status", r -> {
            JsonObject messages = new JsonObject();
            for (JsonObject m : d.lignes("messages")) {
                String pour = texte(m, "destinataire");
                boolean pourMoi = pour.equals(texte(r.enveloppe, "nomTablette"))
                        || (!r.param("idUsager").isEmpty() && pour.equals(r.param("idUsager")));
                if (!pourMoi || m.has("envoye")) continue;
                m.addProperty("envoye", texte(r.enveloppe, "date"));
                JsonObject message = new JsonObject();
                for (String cle : new String[]{"dateMessage", "nomUser", "userFrom", "sujet", "msg"}) {
                    message.addProperty(cle, texte(m, cle));
                }
                // A message posted with no date is dated when it leaves for the tablet.
                if (texte(m, "dateMessage").isEmpty()) message.addProperty("dateMessage", texte(r.enveloppe, "date"));
                messages.add(String.valueOf(messages.size() + 1), message);
            }
            JsonObject resultat = new JsonObject();
            resultat.addProperty("status", messages.size() > 0 ? 1 : 0);
            if (messages.size() > 0) resultat.add("message", messages);
            JsonObject compagnie = compagnie(d, r);
            if (compagnie != null) resultat.addProperty("allowedModules", texte(compagnie, "allowedModules"));
            return ok(resultat.toString());
        });

        // 0 accepted (with the name), 1 unknown user, 2 wrong password, 3 no access to this module.
        f.put("authentifierUsager", r -> {
            JsonObject usager = d.ligne("usagers", "idEntrepot", r.param("idEntrepot"), "idUsager", r.param("idUser"));
            JsonObject resultat = new JsonObject();
            int code = usager == null ? 1
                    : !texte(usager, "password").equals(r.param("password")) ? 2
                    : !aLeModule(usager, r.appDestination) ? 3 : 0;
            resultat.addProperty("authentification", code);
            if (code == 0) {
                resultat.addProperty("nom", texte(usager, "nom"));
                JsonObject connexion = new JsonObject();
                connexion.addProperty("idUsager", texte(usager, "idUsager"));
                connexion.addProperty("nomTablette", texte(r.enveloppe, "nomTablette"));
                connexion.addProperty("module", r.appDestination);
                connexion.addProperty("date", texte(r.enveloppe, "date"));
                d.ajouter("connexions", connexion);
            }
            return ok(resultat.toString());
        });

        f.put("getListeLivreurs", r -> ok(listeUsagers(d, r.param("idEntrepot"), 1, "idLivreur", "nomLivreur")));
        f.put("getListePickers", r -> ok(listeUsagers(d, r.param("idEntrepot"), 5, "idPicker", "nomPicker")));
        f.put("getMechanicList", r -> ok(listeUsagers(d, r.param("idEntrepot"), 6, "idUsager", "nomUsager")));

        f.put("getListeCamions", r -> {
            JsonObject camions = new JsonObject();
            for (JsonObject c : d.lignes("camions", "idEntrepot", r.param("idEntrepot"))) {
                JsonObject camion = new JsonObject();
                for (String cle : new String[]{"NoCamion", "NoPlaque", "Annee", "Marque", "Modele"}) {
                    camion.addProperty(cle, texte(c, cle));
                }
                camions.add(String.valueOf(camions.size()), camion);
            }
            return ok(camions.toString());
        });

        f.put("logout", r -> ok(String.valueOf(d.enlever("connexions", "idUsager", r.param("idUsager"),
                "nomTablette", texte(r.enveloppe, "nomTablette")))));

        f.put("getEntrepot", r -> {
            JsonArray entrepots = new JsonArray();
            for (JsonObject e : d.lignes("entrepots", "idCompagnie", r.param("idCompagnie"))) {
                JsonObject entrepot = e.deepCopy();
                entrepot.remove("idCompagnie");
                entrepots.add(entrepot);
            }
            return ok(entrepots.toString());
        });

        f.put("getEmplacements", r -> {
            StringBuilder liste = new StringBuilder();
            for (JsonObject e : d.lignes("emplacements", "idEntrepot", r.param("idEntrepot"))) {
                if (liste.length() > 0) liste.append('|');
                liste.append(texte(e, "idEmplacement"));
            }
            return ok(liste.toString());
        });
    }

    /** The company that the request names, or else the one of the tablet. */
    static JsonObject compagnie(Donnees d, ServeurCalbefen.Requete r) {
        JsonObject compagnie = d.ligne("compagnies", "idCompagnie", texte(r.enveloppe, "noCompagnie"));
        JsonObject tablette = d.ligne("tablettes", "nomTablette", texte(r.enveloppe, "nomTablette"));
        return compagnie != null || tablette == null ? compagnie
                : d.ligne("compagnies", "idCompagnie", texte(tablette, "idCompagnie"));
    }

    static boolean aLeModule(JsonObject usager, int module) {
        return ("," + texte(usager, "modules") + ",").contains("," + module + ",");
    }

    /** The users of a warehouse that work in a module, as an object of objects keyed by id. */
    private static String listeUsagers(Donnees d, String idEntrepot, int module, String cleId, String cleNom) {
        JsonObject liste = new JsonObject();
        for (JsonObject u : d.lignes("usagers", "idEntrepot", idEntrepot)) {
            if (!aLeModule(u, module)) continue;
            JsonObject usager = new JsonObject();
            usager.addProperty(cleId, texte(u, "idUsager"));
            usager.addProperty(cleNom, texte(u, "nom"));
            usager.addProperty("password", texte(u, "password"));
            usager.addProperty("langue", texte(u, "langue"));
            if (u.has("type")) usager.addProperty("type", texte(u, "type"));
            liste.add(texte(u, "idUsager"), usager);
        }
        return liste.toString();
    }
}
