/*
 * Tracks the receipt of purchase orders. getCommande fetches an order's JSON from the server
 * through ServicesCalbefen, and saveCommande writes its product quantities into the local table
 * comandesPrd. addItemReceived adds up received quantities per reception, location and product in
 * receptionPrd. sendBatReception sends every pending receptionPrd row in one batch, and its reply
 * callback deletes or reduces the rows that were sent. The warehouse and user ids are read from
 * Configuration once, in the constructor, and the network calls use them.
 */
package com.calbefen.m_calbefen;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**********************************************************************************
 * Description  : Classe de soutien pour gérer les commandes des usagers          *
 **********************************************************************************/
public class Commandes {
    /**** INITIALISATIONS ****/
    // ===== Paramètres privés =====
    private final String TAGLOG = "Commandes";  // Message pour la console (affichage)
    /**
     * Used to open a new BdCalbefen on every call and to build the network tasks.
     */
    private Context contexte;           // Contexte du 'caller'
    private Configuration oConfig;      // Instance de la classe 'Configuration'
    /**
     * Read only at construction, so a later change in Configuration is not seen by getCommande or
     * sendBatReception.
     */
    private String idEntrepot = "";     // Code de l'entrepôt de l'usager courant
    /**
     * Sent by sendBatReception; addItemReceived rereads idUsager from Configuration instead of
     * using this field.
     */
    private String idUsager = "";       // Code de l'usager courant
    private ProgressDialog pDialog;     // Boite de dialogue de progession
    private Traqueur gps;               // Localisateur GPS
    /**
     * Holds the result of the latest getCommande call and is reset to null at the start of each
     * call.
     */
    private JSONObject jsonAux;         // JSON auxiliaire

    // ===== Constructeur de la classe =====
    Commandes(Context contexte) {
        this.contexte = contexte;
        if (oConfig == null) {oConfig = new Configuration(contexte);}
        if (gps == null) {gps = new Traqueur(contexte);}

        // Initialiser quelques variables
        idEntrepot = oConfig.getParam("idEntrepot");
        idUsager = oConfig.getParam("idUsager");
        gps.getCoordonnees();
    }

    /***** GESTION DES COMMANDES *****/
    // ----- Récupérer et stocker le JSON d'une commande -----
    public JSONObject getCommande(String idReception) {
        String strResultat;

        // Resetting first means a rejected or failed call returns null rather than the previous
        // order.
        jsonAux = null;
        if (idReception == null || idReception.isEmpty()) {return jsonAux;}

        // ----- Récupérer le JSON de la commande -----
        try {
            // Préparer la requête
            JSONObject jsonRequete = new JSONObject();
            jsonRequete.put("idEntrepot", this.idEntrepot);
            jsonRequete.put("idReception", idReception);
            // Transmettre la requête
            ServicesCalbefen task = new ServicesCalbefen(contexte, 3, 2, "getCommande", jsonRequete, gps.getCoordonnees(), false, null);
            // get() waits for the reply, whose envelope carries the order in "resultat".
            strResultat = new JSONObject(task.execute().get()).getString("resultat");
            Log.d(TAGLOG, "getCommande(): strResultat=" + strResultat);
            // An empty reply gives null to the caller.
            if (strResultat == null || strResultat.isEmpty()) {return jsonAux;}
            try {
                // Préparer la réponse
                jsonAux = new JSONObject(strResultat);
                // Only an "ok" reply has its products rewritten; any other erreur value is
                // returned as parsed, so the caller can inspect it. If "erreur" is missing, the
                // JSONException is caught below and the parsed object is still returned.
                if (jsonAux.getString("erreur").equals("ok")) {
                    JSONObject jsonAuxProd = new JSONObject();
                    // getString returns the text of a nested object, so produits is parsed the
                    // same way whether it arrives as an object or as an encoded string.
                    JSONObject jsonProduits = new JSONObject(jsonAux.getString("produits"));
                    // Copier les produits de la commande
                    for (Iterator<String> iProduits = jsonProduits.keys(); iProduits.hasNext(); ) {
                        String idProduit = iProduits.next();
                        // Quantities are copied as strings, so {"P1":5} becomes {"P1":"5"};
                        // saveCommande's getDouble turns "5" back into 5.0.
                        jsonAuxProd.put(idProduit, jsonProduits.getString(idProduit));
                    }
                    if (jsonAuxProd.length() > 0) {
                        jsonAux.put("produits", jsonAuxProd);
                    } else {
                        // An order with no products is flagged as badItems instead of being
                        // returned with an empty list.
                        jsonAux.put("erreur", "badItems");
                    }
                }
            } catch (JSONException e) {
                Log.d(TAGLOG, "getCommande(): interpreter() -> JSONException=" + e.getMessage());
            }

        } catch (JSONException | InterruptedException | ExecutionException e) {
            Log.d(TAGLOG, "getCommande() -> JSONException=" + e.getMessage());
        }

        return jsonAux;
    }

    // ----- Obtenir la quantité d'un produit désirée dans la commande -----
    public Double getQteCommande(String idReception, String idProduit) {
        // Stays 0 when the order has no line for this product.
        double qteDesiree = 0;

        BdCalbefen oBdCalbefen = new BdCalbefen(contexte);
        String[] fields = {"qteCommande"};
        String[] where_args = {idReception, idProduit};
        String grpBy = "";
        // Matches the order line by reception and product; if several rows match, the first one is
        // used.
        Cursor queryResult = oBdCalbefen.getRecord("comandesPrd", fields, " idReception=? And idProduit=?", where_args, grpBy, null, "");
        if (queryResult != null && queryResult.moveToFirst()) {qteDesiree = queryResult.getDouble(0);}
        if (!queryResult.isClosed()) {queryResult.close();}
        oBdCalbefen.close();

        return qteDesiree;
    }

    // ----- Obtenir la quantité d'un produit reçue ou non -----
    private double getQteRecue(String idReception, String idEmplacement, String idProduit) {
        double qteRecue = 0;

        // All three ids are required; a missing id yields 0, which addItemReceived treats as
        // nothing received yet.
        if (idReception == null || idReception.isEmpty() || idEmplacement == null || idEmplacement.isEmpty() ||
            idProduit == null || idProduit.isEmpty()) {return qteRecue;}

        BdCalbefen oBdCalbefen = new BdCalbefen(contexte);

        Cursor queryResult = oBdCalbefen.query("Select qteRecu From receptionPrd " +
                                             "Where idReception=? And idEmplacement=? And idProduit=?;",
                                             new String[]{idReception, idEmplacement, idProduit});
        // A missing row and a row holding 0 both give 0.
        if (queryResult != null && queryResult.moveToFirst()) {qteRecue = queryResult.getDouble(0);}
        if (!queryResult.isClosed()) {queryResult.close();}

        oBdCalbefen.close();

        return qteRecue;
    }

    // ----- Vérifier si le produit fait partie de la commande ou de la réception -----
    public boolean itemIsInOrder(String idReception, String idProduit) {
        boolean estDansCommande = false;

        // ----- Vérification basique des arguments -----
        if (idReception == null || idReception.isEmpty() || idProduit == null || idProduit.isEmpty()) {return estDansCommande;}

        BdCalbefen oBdCalbefen = new BdCalbefen(contexte);
        String[] fields = {"idProduit"};
        String[] where_args = {idReception, idProduit};
        Cursor queryResult;

        // ----- Vérification dans la commande -----
        queryResult = oBdCalbefen.getRecord("comandesPrd", fields, " idReception=? And idProduit=?", where_args, "", null, "");
        if (queryResult != null && queryResult.moveToFirst()) {estDansCommande = true;}

        // ----- Vérification dans la réception -----
        if (!estDansCommande) {
            // The first cursor is closed before the variable is reused for the second query.
            if (queryResult != null) {queryResult.close();}
            queryResult = oBdCalbefen.getRecord("receptionPrd", fields, " idReception=? And idProduit=?", where_args, "", null, "");
            if (queryResult != null && queryResult.moveToFirst()) {estDansCommande = true;}
        }
        if (!queryResult.isClosed()) {queryResult.close();}
        oBdCalbefen.close();

        return estDansCommande;
    }

    // ----- Enregistrer une commande -----
    public boolean saveCommande(JSONObject jsonCommande) {
        boolean fait = false;

        // A null or empty order is rejected without touching the database.
        if (jsonCommande == null || jsonCommande.length() <= 0) {return fait;}

        BdCalbefen oBdCalbefen = null;
        try {
            String strIdReception = jsonCommande.getString("idReception");
            if (strIdReception == null || strIdReception.isEmpty()) {return fait;}

            oBdCalbefen = new BdCalbefen(contexte);
            // S'assurer que la commande ne soit pas déjà dans la table
            oBdCalbefen.deleteWhere("comandesPrd", "idReception=?", new String[]{strIdReception});

            JSONObject jsonProduits = new JSONObject(jsonCommande.getString("produits"));
            for (Iterator<String> iProduits = jsonProduits.keys(); iProduits.hasNext(); ) {
                String idProduit = iProduits.next();
                // Also accepts numeric strings, such as "5" from getCommande.
                double qteCommande = jsonProduits.getDouble(idProduit);
                // Products with an empty id or a quantity of zero or less are skipped.
                if (idProduit != null && !idProduit.isEmpty() && qteCommande > 0) {
                    ContentValues values = new ContentValues();
                    values.put("idReception", strIdReception);
                    values.put("idProduit", idProduit);
                    values.put("qteCommande", qteCommande);
                    // fait ends up with the result of the last insert made, and stays false if
                    // every product was skipped.
                    fait = oBdCalbefen.insertRec("comandesPrd", values);
                }
            }

            // The success path closes the database here; the catch block closes it on failure.
            oBdCalbefen.close();
        } catch (JSONException e) {
            if (oBdCalbefen != null) {oBdCalbefen.close();}
            Log.d(TAGLOG, "saveCommande() -> JSONException=" + e.getMessage());
        }

        return fait;
    }

    // ----- Enregistrer un produit reçu d'une commande -----
    public void addItemReceived(String idReception, String idEmplacement, String idProduit, double qteRecu) {
        Log.d(TAGLOG, "addItemReceived() -> idReception=" + idReception + " -> idProduit=" + idProduit + " -> qteRecu=" + qteRecu);
        // Calls with a missing reception or product id, or a quantity of zero or less, do nothing.
        if (idReception != null && !idReception.isEmpty() && idProduit != null && !idProduit.isEmpty() && qteRecu > 0) {
            boolean fait = false;
            String strIdUsager = oConfig.getParam("idUsager");
            String strDateHeure = oConfig.getMaintenant();
            String[] where_args = {idReception, idEmplacement, idProduit};
            // idEmplacement is not checked above. When it is empty, getQteRecue returns 0 and
            // the insert path is taken.
            double itemReceived = getQteRecue(idReception, idEmplacement, idProduit);
            BdCalbefen oBdCalbefen = new BdCalbefen(contexte);
            ContentValues values = new ContentValues();
            values.put("idUsager", strIdUsager);
            values.put("dateReception", strDateHeure);
            // With 0 stored, a new row is inserted. Otherwise the quantities are added: with 3
            // stored and 2 received, the row is updated to 5, and its user and time become the
            // latest ones.
            if (itemReceived == 0) {
                // Enregistrer d'abord le produit
                values.put("idReception", idReception);
                values.put("idEmplacement", idEmplacement);
                values.put("idProduit", idProduit);
                values.put("qteRecu", qteRecu);
                fait = oBdCalbefen.insertRec("receptionPrd", values);
            } else {
                // Cumuler la nouvelle quantié avec la quantité enregistrée
                values.put("qteRecu", itemReceived + qteRecu);
                // Uses the same three keys that getQteRecue read, so the same row is updated.
                fait = oBdCalbefen.updateRecCond("receptionPrd", values, "idReception=? And idEmplacement=? And idProduit=?", where_args);
            }
            oBdCalbefen.close();
            Log.d(TAGLOG, "addItemReceived() -> fait=" + fait);
        }
    }

    // ----- Obtenir les produits reçus par l'usager tout en vérifiant que le produit soit valide -----
    public Cursor getItemsReceived(String idReception, String idEmplacement) {
        Cursor result = null;

        String[] where_args = {idReception, idEmplacement};
        // The inner join leaves out received rows whose product is not in the produits table.
        String strQuery = "Select receptionPrd.idProduit, produits.nomProduit, receptionPrd.qteRecu From receptionPrd " +
                          "Inner Join produits on produits.idProduit = receptionPrd.idProduit ";
        strQuery += "Where receptionPrd.idReception=? And receptionPrd.idEmplacement=?;";

        BdCalbefen oBdCalbefen = new BdCalbefen(contexte);
        // The cursor is returned open, and the caller must close it after reading.
        result = oBdCalbefen.query(strQuery, where_args);

        return result;
    }

    // ----- Transmettre l'état de la réception à Calbefen -----
    public void sendBatReception() {
        BdCalbefen oBdCalbefen = new BdCalbefen(contexte);
        // Picks only rows whose etat is 0 and that hold a positive quantity.
        Cursor queryResult = oBdCalbefen.query("Select * From receptionPrd Where etat=0 And qteRecu>0;", null);

        if (queryResult != null && queryResult.moveToFirst()) {
            String strIdReception, strIdEmplacement, strIdProduit, strQtePrev, strQteRecu, strDateHeure, strReception = "";
            do {
                // Positions 0 to 5 depend on the column order of receptionPrd, because the query
                // uses Select *: reception, location, product, qteRecu, idUsager, date. The
                // expected quantity is the order's.
                strIdReception = queryResult.getString(0);
                strIdEmplacement = queryResult.getString(1);
                strIdProduit = queryResult.getString(2);
                // The expected quantity is 0 for a product that has no line in comandesPrd.
                strQtePrev = String.valueOf(getQteCommande(strIdReception, strIdProduit));
                strQteRecu = queryResult.getString(3);
                strDateHeure = queryResult.getString(5);
                // Each record has six fields separated by | and ends with $00$, in this order:
                // reception, product, expected, location, received, time. For example:
                // R1|P1|10.0|E2|4|t$00$.
                strReception += strIdReception + "|" + strIdProduit + "|" + strQtePrev + "|" + strIdEmplacement + "|" + strQteRecu + "|" + strDateHeure + "$00$";
            } while (queryResult.moveToNext());
            Log.d(TAGLOG, "sendBatReception() -> strReception=" + strReception);

            if (strReception != null && !strReception.isEmpty()) {
                try {
                    // Final copies let the anonymous callback capture the database and the batch
                    // that was sent.
                    final BdCalbefen db = oBdCalbefen;
                    final String mStrReception = strReception;
                    JSONObject jsonRequete = new JSONObject();
                    jsonRequete.put("idEntrepot", idEntrepot);
                    jsonRequete.put("idUsager", idUsager);
                    jsonRequete.put("strLotReception", strReception);
                    // The callback passed here handles the server's reply to the batch.
                    Transmission2Calbefen task = new Transmission2Calbefen(contexte, 3, 2, "updateLotReceptionCommande", jsonRequete, 1,
                            new InterpreteResultat() {
                                String strIdReception, strIdProduit, strIdEmplacement, strQuery;
                                @Override
                                public void interpreter(String strResultat) {
                                    try {
                                        // ----- Décortiquer le resultat de Calbefen -----
                                        Log.d(TAGLOG, "sendBatReception():interpreter() -> strResultat=" + strResultat);
                                        if (strResultat == null || strResultat.isEmpty()) {return;}

                                        JSONObject jsonResultat = new JSONObject(strResultat);
                                        int success = jsonResultat.getInt("fait");
                                        // Any reply other than fait=1 leaves the rows untouched,
                                        // so they are selected again by the next batch.
                                        if (success != 1) {return;}

                                        // ----- Effacer les réceptions transmises -----
                                        // (read from the records sent, as the cursor is closed by now)
                                        for (String strLigne : mStrReception.split("\\$00\\$")) {
                                            String[] champs = strLigne.split("\\|");
                                            strIdReception = champs[0];
                                            strIdEmplacement = champs[3];
                                            strIdProduit = champs[1];
                                            // Repeats the selection conditions, so only rows that
                                            // are still pending are changed.
                                            strQuery = "idReception=? And idProduit=? And idEmplacement=? And etat=0 And qteRecu>0";
                                            String[] where_args = new String[]{strIdReception, strIdProduit, strIdEmplacement};
                                            Log.d(TAGLOG, "sendBatReception():interpreter() -> delete: idReception=" + strIdReception + " -> idProduit=" + strIdProduit + " -> idEmplacement=" + strIdEmplacement);
                                            double qteActuelle = getQteRecue(strIdReception, strIdEmplacement, strIdProduit);
                                            // Field 4 is the received quantity as it was sent.
                                            double qteEnvoyee = Double.parseDouble(champs[4]);
                                            // If 4 were sent and the row now holds 6, it is kept
                                            // with 2, the amount added since the send; if it still
                                            // holds 4, it is deleted.
                                            if (qteActuelle > qteEnvoyee) {
                                                // Garder la quantité ajoutée depuis l'envoi
                                                ContentValues values = new ContentValues();
                                                values.put("qteRecu", qteActuelle - qteEnvoyee);
                                                db.updateRecCond("receptionPrd", values, strQuery, where_args);
                                            } else {
                                                db.deleteWhere("receptionPrd", strQuery, where_args);
                                            }
                                        }

                                    } catch (JSONException e) {
                                        Log.d(TAGLOG, "sendBatReception():interpreter() -> JSONException=" + e.getMessage());
                                    }
                                }
                            });
                } catch (JSONException e) {
                    Log.d(TAGLOG, "sendBatReception() -> JSONException=" + e.getMessage());
                }
            }

        }
        // Reached both when no row is pending and after the batch is built.
        if (queryResult != null && !queryResult.isClosed()) {queryResult.close();}
        oBdCalbefen.close();
    }
}
