/*
 * Replacement Calbefen server (stubs/): the functions of the inventory module: the master data that the
 * sync screen downloads (manufacturers, supplies, products, barcodes), the barcodes that the tablet links or
 * blacklists, the inventory to take and its counts. Each reply is computed from stubs/donnees.json and the
 * request; the counts and barcodes received are kept, so the next download shows them.
 */
package stubs;

import com.google.gson.JsonObject;

import java.util.Map;

import static stubs.ServeurCalbefen.ok;
import static stubs.ServeurCalbefen.texte;

final class FonctionsInventaire {

    private FonctionsInventaire() {
    }

    static void enregistrer(ServeurCalbefen serveur, Map<String, ServeurCalbefen.Fonction> f) {
        Donnees d = serveur.donnees;

        // The manufacturers, as an object {"idManufacturier":"nomManufacturier",…}.
        f.put("getMaiManufacturiers", r -> {
            JsonObject liste = new JsonObject();
            for (JsonObject m : d.lignes("manufacturiers")) liste.addProperty(texte(m, "idManufacturier"), texte(m, "nomManufacturier"));
            return ok(liste.toString());
        });

        // The supplies of every sector, "idSupplies|secteur|multiple|minimum|maximum$00$…" (the tablet always replaces all).
        f.put("getSupplies", r -> {
            StringBuilder liste = new StringBuilder();
            for (JsonObject s : d.lignes("supplies")) {
                liste.append(String.join("|", texte(s, "idSupplies"), texte(s, "secteur"), texte(s, "multiple"),
                        texte(s, "minimum"), texte(s, "maximum"))).append("$00$");
            }
            return ok(liste.toString());
        });

        // The products: with no date all of them, "1|idProduit|idManufacturier|nomProduit|unity|decimals$00$…";
        // with a date, those changed since then, under the same indicator 1 (upsert).
        f.put("getMaiProduits", r -> {
            String depuis = r.param("date");
            StringBuilder liste = new StringBuilder();
            for (JsonObject p : d.lignes("produits")) {
                if (!depuis.isEmpty() && texte(p, "dateModif").compareTo(depuis) <= 0) continue;
                liste.append(String.join("|", "1", texte(p, "idProduit"), texte(p, "idManufacturier"),
                        texte(p, "nomProduit"), texte(p, "unity"), texte(p, "decimals"))).append("$00$");
            }
            return ok(liste.toString());
        });

        // The barcodes, "1|1|barcode|idProduit$00$" for a product's code and "2|1|barcode$00$" for a blacklisted
        // one: all with no date, those added since then with a date.
        f.put("getBarcodes", r -> {
            String depuis = r.param("date");
            StringBuilder liste = new StringBuilder();
            for (JsonObject b : d.lignes("barcodes")) {
                if (depuis.isEmpty() || texte(b, "date").compareTo(depuis) > 0) {
                    liste.append(String.join("|", "1", "1", texte(b, "barcode"), texte(b, "idProduit"))).append("$00$");
                }
            }
            for (JsonObject b : d.lignes("barcodesNoirs")) {
                if (depuis.isEmpty() || texte(b, "date").compareTo(depuis) > 0) {
                    liste.append(String.join("|", "2", "1", texte(b, "barcode"))).append("$00$");
                }
            }
            return ok(liste.toString());
        });

        // The tablet's links "1|barcode|idProduit$00$…" and blacklist "b1|b2|": kept (a blacklisted code leaves
        // its product); the reply is how many were kept.
        f.put("putBarcodes", r -> {
            String date = texte(r.enveloppe, "date");
            int gardes = 0;
            for (String enreg : r.param("strBarcodes").split("\\$00\\$")) {
                String[] champs = enreg.split("\\|", -1);
                if (champs.length < 3 || champs[1].isEmpty() || champs[2].isEmpty()) continue;
                d.enlever("barcodes", "barcode", champs[1]);
                JsonObject code = new JsonObject();
                code.addProperty("barcode", champs[1]);
                code.addProperty("idProduit", champs[2]);
                code.addProperty("date", date);
                d.ajouter("barcodes", code);
                gardes++;
            }
            for (String barcode : r.param("strListeNoir").split("\\|")) {
                if (barcode.isEmpty()) continue;
                d.enlever("barcodes", "barcode", barcode);
                d.enlever("barcodesNoirs", "barcode", barcode);
                JsonObject noir = new JsonObject();
                noir.addProperty("barcode", barcode);
                noir.addProperty("date", date);
                d.ajouter("barcodesNoirs", noir);
                gardes++;
            }
            return ok(String.valueOf(gardes));
        });

        // The warehouse's inventory to take, "lot|page|sequence|idEmplacement|idProduit|qteSys|qteEntree$00$…":
        // an empty location has no product, and qteEntree stays blank until a count has been received.
        f.put("getPriseInventaire", r -> {
            StringBuilder liste = new StringBuilder();
            for (JsonObject l : d.lignes("inventaires", "idEntrepot", r.param("idEntrepot"))) {
                liste.append(String.join("|", texte(l, "lot"), texte(l, "page"), texte(l, "sequence"),
                        texte(l, "idEmplacement"), texte(l, "idProduit"), texte(l, "qteSys"), texte(l, "qteEntree")))
                        .append("$00$");
            }
            return ok(liste.toString());
        });

        // The counts: appDestination 2 sends the inventory's lines "page|sequence|idEmplacement|idProduit|qteEntree|
        // idUsager|date$00$…" of the lot nLot; appDestination 3 is the storage module's count (FonctionsRemisage).
        f.put("loadInventaire", r -> r.appDestination == 3 ? FonctionsRemisage.loadInventaire(serveur, r) : compter(d, r));
    }

    /**
     * Keeps each counted line on its line of the inventory (the product "vide" being an empty location's line);
     * a product that the inventory did not list is added to it. The reply is how many lines were kept (0 for a
     * lot that the warehouse has not open).
     */
    private static ServeurCalbefen.Reponse compter(Donnees d, ServeurCalbefen.Requete r) {
        String idEntrepot = r.param("idEntrepot");
        String lot = r.param("nLot");
        // counts of a lot that the office no longer has open are refused
        if (d.ligne("inventaires", "idEntrepot", idEntrepot, "lot", lot) == null) return ok("0");
        int gardes = 0;
        for (String enreg : r.param("strInventaire").split("\\$00\\$")) {
            String[] champs = enreg.split("\\|", -1);
            if (champs.length < 7 || champs[2].isEmpty() || champs[3].isEmpty()) continue;
            String idProduit = champs[3].equals("vide") ? "" : champs[3];
            JsonObject ligne = d.ligne("inventaires", "idEntrepot", idEntrepot, "lot", lot,
                    "idEmplacement", champs[2], "idProduit", idProduit);
            if (ligne == null) {
                ligne = new JsonObject();
                ligne.addProperty("idEntrepot", idEntrepot);
                ligne.addProperty("lot", lot);
                ligne.addProperty("page", champs[0]);
                ligne.addProperty("sequence", champs[1]);
                ligne.addProperty("idEmplacement", champs[2]);
                ligne.addProperty("idProduit", idProduit);
                ligne.addProperty("qteSys", "0");
                d.ajouter("inventaires", ligne);
            }
            // a product counted where the inventory had an empty location: the location is no longer empty
            if (!idProduit.isEmpty()) d.enlever("inventaires", "idEntrepot", idEntrepot, "lot", lot, "idEmplacement", champs[2], "idProduit", "");
            ligne.addProperty("qteEntree", champs[4]);
            ligne.addProperty("idUsager", champs[5]);
            ligne.addProperty("dateCompte", champs[6]);
            gardes++;
        }
        return ok(String.valueOf(gardes));
    }
}
