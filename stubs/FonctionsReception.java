/*
 * Replacement Calbefen server (stubs/): the functions of the order reception, location locks and supplies
 * pre-orders: a purchase order of the warehouse, the lock of the location that receives it, the received
 * lines, the pre-ordered supplies. Each reply is computed from stubs/donnees.json and the request; the locks,
 * receptions and pre-orders received are kept.
 */
package stubs;

import com.google.gson.JsonObject;

import java.util.Map;

import static stubs.ServeurCalbefen.ok;
import static stubs.ServeurCalbefen.texte;

final class FonctionsReception {

    private FonctionsReception() {
    }

    static void enregistrer(ServeurCalbefen serveur, Map<String, ServeurCalbefen.Fonction> f) {
        Donnees d = serveur.donnees;

        // A purchase order: erreur "ok" with its supplier, buyer, date and products {idProduit: quantity};
        // "badEntrepot" for an order of another warehouse, "badOrder" for an unknown number.
        f.put("getCommande", r -> {
            JsonObject commande = d.ligne("commandesAchat", "idReception", r.param("idReception"));
            JsonObject resultat = new JsonObject();
            resultat.addProperty("erreur", commande == null ? "badOrder"
                    : !texte(commande, "idEntrepot").equals(r.param("idEntrepot")) ? "badEntrepot" : "ok");
            if (texte(resultat, "erreur").equals("ok")) {
                for (String cle : new String[]{"idReception", "fournisseur", "acheteur", "dateAchat"}) {
                    resultat.addProperty(cle, texte(commande, cle));
                }
                resultat.add("produits", commande.get("produits").deepCopy());
            }
            return ok(resultat.toString());
        });

        // Locks a location for this tablet: erreur "ok", or "bloque" with the tablet that holds it.
        f.put("bloquerEmplacement", r -> {
            JsonObject verrou = verrou(d, r);
            if (verrou == null) {
                verrou = new JsonObject();
                verrou.addProperty("idEntrepot", r.param("idEntrepot"));
                verrou.addProperty("idEmplacement", r.param("idEmplacement"));
                verrou.addProperty("bloquePar", tablette(r));
                verrou.addProperty("date", texte(r.enveloppe, "date"));
                d.ajouter("verrous", verrou);
            }
            return ok(etat(verrou, texte(verrou, "bloquePar").equals(tablette(r)) ? "ok" : "bloque"));
        });

        // Releases the tablet's lock of a location: erreur "ok", or "bloque" when another tablet holds it.
        f.put("libererEmplacement", r -> {
            JsonObject verrou = verrou(d, r);
            boolean autre = verrou != null && !texte(verrou, "bloquePar").equals(tablette(r));
            if (verrou != null && !autre) d.table("verrous").remove(verrou);
            return ok(etat(autre ? verrou : null, autre ? "bloque" : "ok"));
        });

        // The lock of a location: etat 1 with the tablet that holds it, or etat 0.
        f.put("getStatusEmplacement", r -> ok(etat(verrou(d, r), "ok")));

        // The received lines "idReception|idProduit|qtePrev|idEmplacement|qteRecu|date$00$…", kept with the user:
        // fait 1 when all were orders of the warehouse, else 0 (and none is kept).
        f.put("updateLotReceptionCommande", r -> {
            String[] enregs = r.param("strLotReception").split("\\$00\\$");
            boolean valides = enregs.length > 0;
            for (String enreg : enregs) {
                String[] champs = enreg.split("\\|", -1);
                valides &= champs.length >= 6 && d.ligne("commandesAchat", "idEntrepot", r.param("idEntrepot"),
                        "idReception", champs[0]) != null;
            }
            for (String enreg : valides ? enregs : new String[0]) {
                String[] champs = enreg.split("\\|", -1);
                JsonObject recu = new JsonObject();
                String[] cles = {"idReception", "idProduit", "qtePrev", "idEmplacement", "qteRecu", "dateReception"};
                for (int i = 0; i < cles.length; i++) recu.addProperty(cles[i], champs[i]);
                recu.addProperty("idEntrepot", r.param("idEntrepot"));
                recu.addProperty("idUsager", r.param("idUsager"));
                d.ajouter("receptions", recu);
            }
            JsonObject resultat = new JsonObject();
            resultat.addProperty("fait", valides ? 1 : 0);
            return ok(resultat.toString());
        });

        // The pre-ordered supplies "secteur|idSupplies|qteRequise$00$…": the lines of a supply of that sector are
        // kept with the warehouse and user; the reply is how many were kept.
        f.put("loadPreorderSupplies", r -> {
            int gardes = 0;
            for (String enreg : r.param("strPreorderSupplies").split("\\$00\\$")) {
                String[] champs = enreg.split("\\|", -1);
                if (champs.length < 3 || d.ligne("supplies", "secteur", champs[0], "idSupplies", champs[1]) == null) continue;
                JsonObject ligne = new JsonObject();
                ligne.addProperty("idEntrepot", r.param("idEntrepot"));
                ligne.addProperty("idUsager", r.param("idUsager"));
                ligne.addProperty("secteur", champs[0]);
                ligne.addProperty("idSupplies", champs[1]);
                ligne.addProperty("qteRequise", champs[2]);
                d.ajouter("preCommandesSupplies", ligne);
                gardes++;
            }
            return ok(String.valueOf(gardes));
        });
    }

    /** The tablet of the request, as the app compares it (its id upper-cased). */
    private static String tablette(ServeurCalbefen.Requete r) {
        return texte(r.enveloppe, "leFid").trim().toUpperCase();
    }

    private static JsonObject verrou(Donnees d, ServeurCalbefen.Requete r) {
        return d.ligne("verrous", "idEntrepot", r.param("idEntrepot"), "idEmplacement", r.param("idEmplacement"));
    }

    /** The lock reply {"erreur", "bloquePar", "etat"}. */
    private static String etat(JsonObject verrou, String erreur) {
        JsonObject resultat = new JsonObject();
        resultat.addProperty("erreur", erreur);
        resultat.addProperty("bloquePar", verrou == null ? "" : texte(verrou, "bloquePar"));
        resultat.addProperty("etat", verrou == null ? "0" : "1");
        return resultat.toString();
    }
}
