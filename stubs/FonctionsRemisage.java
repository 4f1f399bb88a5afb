/*
 * Replacement Calbefen server (stubs/): the functions of the storage (remisage) module: the storage
 * list (full and incremental), the list to count and its counts, the hand-over checks, the moves.
 * Each reply is computed from stubs/donnees.json and the request.
 */
package stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import static stubs.ServeurCalbefen.ok;
import static stubs.ServeurCalbefen.texte;

final class FonctionsRemisage {

    private FonctionsRemisage() {
    }

    static void enregistrer(ServeurCalbefen serveur, Map<String, ServeurCalbefen.Fonction> f) {
        Donnees d = serveur.donnees;

        // The storage work orders of a warehouse, "flag|idEntrepot|workOrder|idRemisage|idClient|nomClient|qteSystem|
        // idEmplacement~descPrd~grandeur~epaisseur$01$…$00$": with no date, those in storage (flag 1); with a date, those
        // changed since then, flag 2 for those that left the storage.
        f.put("getRemisage", r -> {
            String depuis = r.param("date");
            StringBuilder liste = new StringBuilder();
            for (JsonObject rem : d.lignes("remisages", "idEntrepot", r.param("idEntrepot"))) {
                boolean sorti = !texte(rem, "dateSortie").isEmpty();
                if (depuis.isEmpty() ? sorti : (texte(rem, "dateModif").compareTo(depuis) <= 0
                        && texte(rem, "dateSortie").compareTo(depuis) <= 0)) continue;
                StringBuilder pneus = new StringBuilder();
                for (JsonElement p : rem.getAsJsonArray("pneus")) {
                    JsonObject pneu = p.getAsJsonObject();
                    if (pneus.length() > 0) pneus.append("$01$");
                    pneus.append(String.join("~", texte(pneu, "idEmplacement"), texte(pneu, "descPrd"),
                            texte(pneu, "grandeur"), texte(pneu, "epaisseur")));
                }
                liste.append(String.join("|", sorti ? "2" : "1", texte(rem, "idEntrepot"), texte(rem, "workOrder"),
                        texte(rem, "idRemisage"), texte(rem, "idClient"), texte(rem, "nomClient"),
                        texte(rem, "qteSystem"), pneus)).append("$00$");
            }
            return ok(liste.toString());
        });

        // The warehouse's list to count: "nLot$00$idEntrepot|idRemisage|qteSystem$01$…", or "" when none is open.
        f.put("getRemisage2Inventorier", r -> {
            JsonObject lot = d.ligne("inventairesRemisage", "idEntrepot", r.param("idEntrepot"));
            if (lot == null) return ok("");
            StringBuilder liste = new StringBuilder();
            for (JsonElement e : lot.getAsJsonArray("remisages")) {
                JsonObject item = e.getAsJsonObject();
                JsonObject rem = d.ligne("remisages", "idEntrepot", texte(item, "idEntrepot"), "idRemisage", texte(item, "idRemisage"));
                if (liste.length() > 0) liste.append("$01$");
                liste.append(String.join("|", texte(item, "idEntrepot"), texte(item, "idRemisage"), texte(rem, "qteSystem")));
            }
            return ok(texte(lot, "nLot") + "$00$" + liste);
        });

        // A stored work order that can be handed over: trouve 1 with its count of tyres, or trouve 0.
        f.put("validRemisage2Livrer", r -> {
            JsonObject rem = enStock(d, r);
            JsonObject resultat = new JsonObject();
            resultat.addProperty("erreur", "ok");
            resultat.addProperty("trouve", rem == null ? 0 : 1);
            if (rem != null) resultat.addProperty("qtePneus", rem.getAsJsonArray("pneus").size());
            return ok(resultat.toString());
        });

        // The same work order for the hand-over list: its client, delivery key, invoice and tyres ("size|product,…").
        f.put("getRemisageOnline", r -> {
            JsonObject rem = enStock(d, r);
            JsonObject resultat = new JsonObject();
            resultat.addProperty("erreur", "ok");
            resultat.addProperty("trouve", rem == null ? 0 : 1);
            if (rem != null) {
                Set<String> pneus = new LinkedHashSet<>();
                for (JsonElement p : rem.getAsJsonArray("pneus")) {
                    pneus.add(texte(p.getAsJsonObject(), "grandeur") + "|" + texte(p.getAsJsonObject(), "descPrd"));
                }
                JsonObject remisage = new JsonObject();
                remisage.addProperty("idWorkOrder", texte(rem, "workOrder"));
                remisage.addProperty("cleLivraison", texte(rem, "cleLivraison"));
                remisage.addProperty("noFactureCher", texte(rem, "noFactureCher"));
                remisage.addProperty("nomClient", texte(rem, "nomClient"));
                remisage.addProperty("strPneus", String.join(",", pneus));
                remisage.addProperty("qtePneus", String.valueOf(rem.getAsJsonArray("pneus").size()));
                resultat.add("remisage", remisage);
            }
            return ok(resultat.toString());
        });

        // A move: the work order's tyres take the new location and the move is kept; 1, or 0 for an unknown one.
        f.put("updateDeplacementRemisage", r -> {
            JsonObject rem = d.ligne("remisages", "idEntrepot", r.param("idEntrepot"), "idRemisage", r.param("idRemisage"));
            if (rem == null) return ok("0");
            for (JsonElement p : rem.getAsJsonArray("pneus")) p.getAsJsonObject().addProperty("idEmplacement", r.param("idEmplacement"));
            rem.addProperty("dateModif", r.param("dateDeplacement"));
            d.ajouter("deplacementsRemisage", r.parametres.deepCopy());
            return ok("1");
        });
    }

    /**
     * The storage count (loadInventaire, appDestination 3): the records of strInventaire,
     * "idEntrepot|idEmplacement|idRemisage|workOrder|idClient|idUsager|date$00$…", kept under the lot; the count kept.
     */
    static ServeurCalbefen.Reponse loadInventaire(ServeurCalbefen serveur, ServeurCalbefen.Requete r) {
        String[] cles = {"idEntrepot", "idEmplacement", "idRemisage", "workOrder", "idClient", "idUsager", "date"};
        int gardes = 0;
        for (String enreg : r.param("strInventaire").split("\\$00\\$")) {
            String[] champs = enreg.split("\\|", -1);
            if (champs.length < cles.length) continue;
            JsonObject compte = new JsonObject();
            compte.addProperty("nLot", r.param("nLot"));
            for (int i = 0; i < cles.length; i++) compte.addProperty(cles[i], champs[i]);
            serveur.donnees.ajouter("comptesRemisage", compte);
            gardes++;
        }
        return ok(String.valueOf(gardes));
    }

    /** The work order of the request that is still in storage, or null. */
    private static JsonObject enStock(Donnees d, ServeurCalbefen.Requete r) {
        JsonObject rem = d.ligne("remisages", "idEntrepot", r.param("idEntrepot"), "idRemisage", r.param("idRemisage"));
        return rem == null || !texte(rem, "dateSortie").isEmpty() ? null : rem;
    }
}
