/*
 * Replacement Calbefen server (stubs/): the functions of the picking (cueillettes) module: the pick
 * list of a picker, the statuses and deposited quantities that the tablet reports, and the
 * confirmation of the delivery documents. Each reply is computed from stubs/donnees.json and the
 * request.
 *
 * Table "cueillettes": the documents to pick, each at a dock of table "quais". A tyre document
 * lists its items; a storage document names a work order of table "remisages", whose tyres are its
 * items (the storage number, one per tyre, at their location) and whose delivery key and client are
 * its own. Server status: 0 waiting, 1 received by a tablet, 2 being picked, 3 picked; a document
 * picked or confirmed is no longer offered.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import static stubs.ServeurCalbefen.ok;
import static stubs.ServeurCalbefen.texte;

final class FonctionsCueillettes {

    private static final String SEPARATEUR = Pattern.quote("$00$");

    private FonctionsCueillettes() {
    }

    static void enregistrer(ServeurCalbefen serveur, Map<String, ServeurCalbefen.Fonction> f) {
        Donnees d = serveur.donnees;

        // The documents that wait for this picker (or for anyone), with what is left to pick of each item.
        f.put("getWorkorder", r -> {
            JsonObject liste = new JsonObject();
            for (JsonObject doc : d.lignes("cueillettes", "idEntrepot", r.param("idEntrepot"))) {
                String picker = texte(doc, "idPicker");
                if (statut(doc) >= 3 || !texte(doc, "confirme").isEmpty()
                        || !(picker.isEmpty() || picker.equals(r.param("idPicker")))) continue;
                JsonObject items = new JsonObject();
                for (JsonObject item : aRamasser(d, doc)) items.add(String.valueOf(items.size() + 1), item);
                if (items.size() == 0) continue;
                JsonObject quai = d.ligne("quais", "idEntrepot", texte(doc, "idEntrepot"), "idDock", texte(doc, "dock"));
                JsonObject document = new JsonObject();
                document.addProperty("typeDoc", texte(doc, "typeDoc"));
                document.addProperty("noDocu", texte(doc, "noDocu"));
                document.addProperty("keyLiv", cle(d, doc));
                document.addProperty("nomTypeDoc", texte(doc, "nomTypeDoc"));
                JsonObject client = remisage(d, doc) != null ? remisage(d, doc) : doc;
                document.addProperty("idClient", texte(client, "idClient"));
                document.addProperty("nomClient", texte(client, "nomClient"));
                document.addProperty("dateAss", texte(doc, "dateAss"));
                document.addProperty("heureAss", texte(doc, "heureAss"));
                document.addProperty("dock", texte(doc, "dock"));
                document.addProperty("quai", texte(quai, "quai"));
                document.addProperty("rush", texte(doc, "rush"));
                document.addProperty("swRemisage", remisage(d, doc) != null ? "1" : "0");
                document.add("items", items);
                liste.add(String.valueOf(liste.size() + 1), document);
            }
            return ok(liste.toString());
        });

        // strHdr "keyLiv|status$00$…" and strDet "keyLiv|idItem|idEmplacement|qteDeposee$00$…": status 0 hands the
        // document back to anyone; the deposited quantities add up. fait 1, or 0 when a key is unknown.
        f.put("setStatusPickering", r -> {
            boolean fait = true;
            for (String tuple : r.param("strHdr").split(SEPARATEUR)) {
                String[] c = tuple.split("\\|");
                if (c.length < 2) continue;
                JsonObject doc = parCle(d, r.param("idEntrepot"), c[0]);
                if (doc == null) {
                    fait = false;
                    continue;
                }
                doc.addProperty("status", c[1]);
                doc.addProperty("idPicker", "0".equals(c[1]) ? "" : r.param("idPicker"));
            }
            for (String tuple : r.param("strDet").split(SEPARATEUR)) {
                String[] c = tuple.split("\\|");
                if (c.length < 4) continue;
                JsonObject doc = parCle(d, r.param("idEntrepot"), c[0]);
                if (doc == null) {
                    fait = false;
                    continue;
                }
                if (!doc.has("depots")) doc.add("depots", new JsonArray());
                JsonObject depot = new JsonObject();
                depot.addProperty("idItem", c[1]);
                depot.addProperty("idEmplacement", c[2]);
                depot.addProperty("qte", c[3]);
                doc.getAsJsonArray("depots").add(depot);
            }
            JsonObject resultat = new JsonObject();
            resultat.addProperty("fait", fait ? 1 : 0);
            return ok(resultat.toString());
        });

        // A document of the warehouse not yet confirmed: its delivery key and client, or "" when there is none.
        f.put("getCleLivraison", r -> {
            for (JsonObject doc : d.lignes("cueillettes", "idEntrepot", r.param("idEntrepot"), "noDocu", r.param("noDocument"))) {
                if (!texte(doc, "confirme").isEmpty()) continue;
                JsonObject client = remisage(d, doc) != null ? remisage(d, doc) : doc;
                JsonObject resultat = new JsonObject();
                resultat.addProperty("cleLivraison", cle(d, doc));
                resultat.addProperty("noDocument", texte(doc, "noDocu"));
                resultat.addProperty("nomClient", texte(client, "nomClient"));
                return ok(resultat.toString());
            }
            return ok("");
        });

        // strClesLivraison "k1|k2|": the picked documents are confirmed; the reply lists the keys that were not ("" if none).
        f.put("confirmDocumentPickUps", r -> {
            StringBuilder nonConfirmees = new StringBuilder();
            for (String cle : r.param("strClesLivraison").split("\\|")) {
                if (cle.isEmpty()) continue;
                JsonObject doc = parCle(d, r.param("idEntrepot"), cle);
                if (doc != null && statut(doc) == 3 && texte(doc, "confirme").isEmpty()) {
                    doc.addProperty("confirme", texte(r.enveloppe, "date"));
                    doc.addProperty("confirmePar", r.param("idPicker"));
                } else {
                    nonConfirmees.append(cle).append('|');
                }
            }
            return ok(nonConfirmees.toString());
        });
    }

    private static int statut(JsonObject doc) {
        String s = texte(doc, "status");
        return s.isEmpty() ? 0 : Integer.parseInt(s);
    }

    /** The storage work order of a storage document, or null for a tyre document. */
    private static JsonObject remisage(Donnees d, JsonObject doc) {
        return texte(doc, "workOrder").isEmpty() ? null
                : d.ligne("remisages", "idEntrepot", texte(doc, "idEntrepot"), "workOrder", texte(doc, "workOrder"));
    }

    private static String cle(Donnees d, JsonObject doc) {
        JsonObject rem = remisage(d, doc);
        return rem != null ? texte(rem, "cleLivraison") : texte(doc, "keyLiv");
    }

    private static JsonObject parCle(Donnees d, String idEntrepot, String cle) {
        for (JsonObject doc : d.lignes("cueillettes", "idEntrepot", idEntrepot)) {
            if (cle(d, doc).equals(cle)) return doc;
        }
        return null;
    }

    /** The items asked: a tyre document's own, or a storage number's tyres counted by location. */
    private static List<JsonObject> items(Donnees d, JsonObject doc) {
        List<JsonObject> items = new ArrayList<>();
        JsonObject rem = remisage(d, doc);
        if (rem == null) {
            for (JsonElement e : doc.getAsJsonArray("items")) items.add(e.getAsJsonObject().deepCopy());
            return items;
        }
        Map<String, JsonObject> parEmplacement = new LinkedHashMap<>();
        for (JsonElement e : rem.getAsJsonArray("pneus")) {
            JsonObject pneu = e.getAsJsonObject();
            JsonObject item = parEmplacement.computeIfAbsent(texte(pneu, "idEmplacement"), emp -> {
                JsonObject i = new JsonObject();
                i.addProperty("idItem", texte(rem, "idRemisage"));
                i.addProperty("item", texte(pneu, "descPrd") + " " + texte(pneu, "grandeur"));
                i.addProperty("idEmplacement", emp);
                i.addProperty("qte", "0");
                return i;
            });
            item.addProperty("qte", String.valueOf(Integer.parseInt(texte(item, "qte")) + 1));
        }
        items.addAll(parEmplacement.values());
        return items;
    }

    /**
     * What is left to pick: each item's quantity less what was deposited from its location, and less what was
     * deposited of the same item from a location that the document did not name.
     */
    private static List<JsonObject> aRamasser(Donnees d, JsonObject doc) {
        List<JsonObject> items = items(d, doc);
        Map<String, Integer> ailleurs = new LinkedHashMap<>();
        JsonArray depots = doc.has("depots") ? doc.getAsJsonArray("depots") : new JsonArray();
        for (JsonElement e : depots) {
            JsonObject depot = e.getAsJsonObject();
            int qte = Integer.parseInt(texte(depot, "qte"));
            JsonObject item = null;
            for (JsonObject i : items) {
                if (texte(i, "idItem").equals(texte(depot, "idItem"))
                        && texte(i, "idEmplacement").equals(texte(depot, "idEmplacement"))) item = i;
            }
            if (item != null) item.addProperty("qte", String.valueOf(Integer.parseInt(texte(item, "qte")) - qte));
            else ailleurs.merge(texte(depot, "idItem"), qte, Integer::sum);
        }
        List<JsonObject> reste = new ArrayList<>();
        for (JsonObject item : items) {
            int qte = Integer.parseInt(texte(item, "qte"));
            int deduit = Math.min(Math.max(qte, 0), ailleurs.getOrDefault(texte(item, "idItem"), 0));
            ailleurs.merge(texte(item, "idItem"), -deduit, Integer::sum);
            if (qte - deduit > 0) {
                item.addProperty("qte", String.valueOf(qte - deduit));
                reste.add(item);
            }
        }
        return reste;
    }
}
