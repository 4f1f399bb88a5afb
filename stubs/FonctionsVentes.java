/*
 * Replacement Calbefen server (stubs/): the functions of the sales module (sales invoices and their signatures).
 * Each reply is computed from stubs/donnees.json and the request.
 */
package stubs;

import com.google.gson.JsonObject;

import java.util.Map;

import static stubs.ServeurCalbefen.ok;
import static stubs.ServeurCalbefen.texte;

final class FonctionsVentes {

    /** The invoice's keys that the sales screen reads, items being lines "id|name|UPC|desc|price|discount|subtotal$00$". */
    private static final String[] CLES_FACTURE = {"idClient", "nomClient", "adresseClt", "villeClt", "codePostalClt",
            "phoneClt", "emailClt", "ouiPromos", "lngClt", "idPlaque", "plaque", "vehicule", "idReference",
            "dateFacture", "heureTrx", "tps", "tvq", "totalAvanTax", "totalFacture", "items"};

    private FonctionsVentes() {
    }

    static void enregistrer(ServeurCalbefen serveur, Map<String, ServeurCalbefen.Fonction> f) {
        Donnees d = serveur.donnees;

        // A sales invoice of a store: trouve "1" with its client, vehicle, totals and items, or "0".
        f.put("getFactureVente", r -> {
            JsonObject facture = d.ligne("facturesVente", "idMagasin", r.param("idMagasin"), "idFacture", r.param("idFacture"));
            JsonObject resultat = new JsonObject();
            resultat.addProperty("erreur", "ok");
            resultat.addProperty("trouve", facture == null ? "0" : "1");
            if (facture != null) {
                for (String cle : CLES_FACTURE) resultat.addProperty(cle, texte(facture, cle));
            }
            return ok(resultat.toString());
        });

        // The signature of an invoice of the store, kept with the client's contact: fait 1, or 0 for an unknown invoice.
        f.put("putFactureSigne", r -> {
            boolean connue = d.ligne("facturesVente", "idMagasin", r.param("idMagasin"), "idFacture", r.param("idFacture")) != null;
            if (connue) {
                d.enlever("signaturesFacture", "idMagasin", r.param("idMagasin"), "idFacture", r.param("idFacture"));
                d.ajouter("signaturesFacture", r.parametres.deepCopy());
            }
            JsonObject resultat = new JsonObject();
            resultat.addProperty("fait", connue ? 1 : 0);
            return ok(resultat.toString());
        });
    }
}
