/*
 * Replacement Calbefen server (stubs/): the functions of the delivery module (route sheet, signed deliveries, truck inspection, storage pick-up).
 * Each reply is computed from stubs/donnees.json and the request.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static stubs.ServeurCalbefen.ok;
import static stubs.ServeurCalbefen.texte;

final class FonctionsLivraison {

    private FonctionsLivraison() {
    }

    static void enregistrer(ServeurCalbefen serveur, Map<String, ServeurCalbefen.Fonction> f) {
        Donnees d = serveur.donnees;

        // The driver's route: his documents not yet delivered, in stop order, keyed by their sequence on the route,
        // with the known signers of their clients. validationStatus 0 when he has none.
        f.put("getRoutesLivreur", r -> {
            List<JsonObject> route = new ArrayList<>();
            for (JsonObject doc : d.lignes("documentsLivraison", "idEntrepot", r.param("idEntrepot"), "idLivreur", r.param("idLivreur"))) {
                if (texte(doc, "dateSignature").isEmpty()) route.add(doc);
            }
            route.sort((a, b) -> Integer.compare(Integer.parseInt(texte(a, "ordre")), Integer.parseInt(texte(b, "ordre"))));
            JsonObject entrepot = d.ligne("entrepots", "noEntrepot", r.param("idEntrepot"));
            JsonObject documents = new JsonObject();
            JsonObject signataires = new JsonObject();
            for (JsonObject doc : route) {
                JsonObject client = d.ligne("clients", "noClient", texte(doc, "noClient"));
                JsonObject document = new JsonObject();
                document.addProperty("noCompagnie", texte(entrepot, "idCompagnie"));
                document.addProperty("noEntrepot", texte(doc, "idEntrepot"));
                document.addProperty("No_Lot", texte(doc, "noLot"));
                for (String cle : new String[]{"TypeDocument", "nomDocu", "NoDocument", "noClient"}) document.addProperty(cle, texte(doc, cle));
                for (String cle : new String[]{"nomClient", "adresse", "ville", "codePostal", "courriel"}) document.addProperty(cle, texte(client, cle));
                document.addProperty("MontantCod", texte(doc, "MontantCod"));
                JsonObject produits = new JsonObject();
                for (JsonElement p : doc.getAsJsonArray("lesProduits")) produits.add(String.valueOf(produits.size() + 1), p.deepCopy());
                document.add("lesProduits", produits);
                documents.add(String.valueOf(documents.size() + 1), document);
                JsonObject connus = d.ligne("signataires", "noClient", texte(doc, "noClient"));
                if (connus != null) signataires.addProperty(texte(doc, "noClient"), texte(connus, "noms"));
            }
            JsonObject resultat = new JsonObject();
            resultat.addProperty("validationStatus", documents.size() > 0 ? "1" : "0");
            resultat.add("lesDocuments", documents);
            resultat.add("signataires", signataires);
            return ok(resultat.toString());
        });

        // The client's documents prepared since the route was made (on no route yet) join the driver's route at that
        // client's stop: status 1, or 0 when there is none.
        f.put("chercherNouveauxDocuments", r -> {
            int ajoutes = 0;
            for (JsonObject doc : d.lignes("documentsLivraison", "idEntrepot", r.param("idEntrepot"), "noClient", r.param("idClient"),
                    "idAddLiv", r.param("idAddLiv"), "idLivreur", "")) {
                mettreSurRoute(d, doc, r.param("idLivreur"));
                ajoutes++;
            }
            return ok("{\"status\":\"" + (ajoutes > 0 ? 1 : 0) + "\"}");
        });

        // A client's signed (or refused, or deposited) documents: all known on the driver's route, they are kept as
        // delivered with the signature, and the signer joins the client's known signers; fait 1, else 0 and nothing kept.
        f.put("putDocuSigne", r -> {
            List<JsonObject> livres = new ArrayList<>();
            List<String[]> items = new ArrayList<>();
            for (String item : r.param("dDocuments").split("\\$00\\$")) {
                String[] champs = item.split("\\|", -1);
                JsonObject doc = champs.length < 5 ? null : d.ligne("documentsLivraison", "idEntrepot", r.param("idEntrepot"),
                        "NoDocument", champs[1], "idLivreur", r.param("idLivreur"), "noClient", r.param("idClient"));
                if (doc == null) return ok("{\"fait\":0}");
                livres.add(doc);
                items.add(champs);
            }
            for (int i = 0; i < livres.size(); i++) {
                livres.get(i).addProperty("signataire", r.param("signataire"));
                livres.get(i).addProperty("dateSignature", r.param("dateSignature"));
                livres.get(i).addProperty("rejete", items.get(i)[3]);
                livres.get(i).addProperty("motifs", items.get(i)[4]);
            }
            d.ajouter("livraisonsSignees", r.parametres.deepCopy());
            // a deposit (rejete 3) has no signer: the client was absent
            if (!"3".equals(items.get(0)[3])) {
                JsonObject connus = d.ligne("signataires", "noClient", r.param("idClient"));
                if (connus == null) connus = d.ajouter("signataires", new JsonObject());
                connus.addProperty("noClient", r.param("idClient"));
                String noms = texte(connus, "noms");
                if (!("|" + noms + "|").contains("|" + r.param("signataire") + "|")) {
                    connus.addProperty("noms", noms.isEmpty() ? r.param("signataire") : noms + "|" + r.param("signataire"));
                }
            }
            return ok("{\"fait\":1}");
        });

        // The day's inspection of a truck of the warehouse ("item=value|…"), kept (a new one replaces it): fait 1, or 0
        // for a truck that the warehouse doesn't have.
        f.put("saveTruckInspected", r -> {
            if (d.ligne("camions", "idEntrepot", r.param("idEntrepot"), "NoCamion", r.param("idTruck")) == null) return ok("{\"fait\":0}");
            d.enlever("inspectionsCamion", "idEntrepot", r.param("idEntrepot"), "idCamion", r.param("idTruck"), "date", r.param("dateInpection"));
            JsonObject inspection = new JsonObject();
            inspection.addProperty("idEntrepot", r.param("idEntrepot"));
            inspection.addProperty("idCamion", r.param("idTruck"));
            inspection.addProperty("date", r.param("dateInpection"));
            inspection.addProperty("idLivreur", r.param("idLivreur"));
            inspection.addProperty("dateSignature", r.param("dateSignature"));
            inspection.addProperty("signature", r.param("strSignature"));
            JsonObject items = new JsonObject();
            for (String item : r.param("strInspection").split("\\|")) {
                int egal = item.indexOf('=');
                if (egal > 0) items.addProperty(item.substring(0, egal), item.substring(egal + 1));
            }
            inspection.add("items", items);
            d.ajouter("inspectionsCamion", inspection);
            return ok("{\"fait\":1}");
        });

        // A storage label that a driver can pick up: its work order still in storage, with its delivery key and count of
        // tyres; status 0 otherwise.
        f.put("validerRemisage2Ramasser", r -> {
            JsonObject rem = d.ligne("remisages", "idEntrepot", r.param("idEntrepot"), "idRemisage", r.param("idRemisage"));
            JsonObject resultat = new JsonObject();
            boolean enStock = rem != null && texte(rem, "dateSortie").isEmpty();
            resultat.addProperty("status", enStock ? "1" : "0");
            if (enStock) {
                resultat.addProperty("workOrder", texte(rem, "workOrder"));
                resultat.addProperty("cleLivraison", texte(rem, "cleLivraison"));
                resultat.addProperty("qteItems", String.valueOf(rem.getAsJsonArray("pneus").size()));
            }
            return ok(resultat.toString());
        });

        // Work orders that leave the storage for a driver's truck ("idRemisage|workOrder|cleLivraison|idEntrepot|idLivreur
        // $00$…", from the driver's pick-up or the storage hand-over): each one, still in storage (or already given to
        // that driver), leaves it and becomes a document on the driver's route; status 1, or 0 and nothing done.
        f.put("ajouterRemisage2Livraison", r -> {
            List<JsonObject> remisages = new ArrayList<>();
            List<String[]> items = new ArrayList<>();
            for (String item : r.param("strWorkOrders").split("\\$00\\$")) {
                if (item.isEmpty()) continue;
                String[] champs = item.split("\\|", -1);
                JsonObject rem = champs.length < 5 ? null : d.ligne("remisages", "idEntrepot", champs[3], "idRemisage", champs[0],
                        "workOrder", champs[1], "cleLivraison", champs[2]);
                if (rem == null || !(texte(rem, "dateSortie").isEmpty() || texte(rem, "idLivreur").equals(champs[4]))) {
                    return ok("{\"status\":0}");
                }
                remisages.add(rem);
                items.add(champs);
            }
            if (remisages.isEmpty()) return ok("{\"status\":0}");
            String date = texte(r.enveloppe, "date");
            for (int i = 0; i < remisages.size(); i++) {
                JsonObject rem = remisages.get(i);
                String idLivreur = items.get(i)[4];
                if (texte(rem, "dateSortie").isEmpty()) {
                    rem.addProperty("dateSortie", date);
                    rem.addProperty("dateModif", date);
                    rem.addProperty("idLivreur", idLivreur);
                    rem.addProperty("idCamion", r.param("idCamion"));
                }
                if (d.ligne("documentsLivraison", "idEntrepot", texte(rem, "idEntrepot"), "NoDocument", texte(rem, "workOrder")) != null) continue;
                JsonObject doc = new JsonObject();
                doc.addProperty("idEntrepot", texte(rem, "idEntrepot"));
                doc.addProperty("TypeDocument", "REM");
                doc.addProperty("nomDocu", "Remisage");
                doc.addProperty("NoDocument", texte(rem, "workOrder"));
                doc.addProperty("noClient", texte(rem, "idClient"));
                doc.addProperty("MontantCod", "0");
                Map<String, Integer> pneus = new LinkedHashMap<>();
                for (JsonElement p : rem.getAsJsonArray("pneus")) {
                    pneus.merge(texte(p.getAsJsonObject(), "descPrd") + " " + texte(p.getAsJsonObject(), "grandeur"), 1, Integer::sum);
                }
                JsonArray produits = new JsonArray();
                for (Map.Entry<String, Integer> p : pneus.entrySet()) {
                    JsonObject produit = new JsonObject();
                    produit.addProperty("NoProduit", texte(rem, "idRemisage"));
                    produit.addProperty("Description", p.getKey());
                    produit.addProperty("QteLivrer", String.valueOf(p.getValue()));
                    produits.add(produit);
                }
                doc.add("lesProduits", produits);
                mettreSurRoute(d, d.ajouter("documentsLivraison", doc), idLivreur);
            }
            return ok("{\"status\":1}");
        });
    }

    /** Puts a document on the driver's route: his lot, at its client's stop, or else after his last stop. */
    private static void mettreSurRoute(Donnees d, JsonObject doc, String idLivreur) {
        String lot = "";
        int ordre = 0;
        int dernier = 0;
        for (JsonObject autre : d.lignes("documentsLivraison", "idEntrepot", texte(doc, "idEntrepot"), "idLivreur", idLivreur)) {
            lot = texte(autre, "noLot");
            dernier = Math.max(dernier, Integer.parseInt(texte(autre, "ordre")));
            if (texte(autre, "noClient").equals(texte(doc, "noClient"))) ordre = Integer.parseInt(texte(autre, "ordre"));
        }
        doc.addProperty("idLivreur", idLivreur);
        doc.addProperty("noLot", lot);
        doc.addProperty("ordre", String.valueOf(ordre > 0 ? ordre : dernier + 1));
    }
}
