/*
 * Keeps a local queue of delivery items in the SQLite table preLivraison and exchanges delivery
 * data with the server. savePreReceptionRem writes items with status 0. sendPreLivraison reads
 * them through getItems2Livrer, marks them 1 and passes them to sendRemisageRamasse; the reply
 * then makes it call deletePreLivraisonEnvoye or remettrePreLivraisonEnAttente. remisageIsValid
 * and chercherNouveauxDocuments are one-off server checks whose replies come back through
 * callbacks. Every request carries the warehouse, driver and truck ids read from Configuration
 * when the object is built.
 */
package com.calbefen.m_calbefen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Livraison {
    private final String TAGLOG = "Livraison";
    Context contexte;
    /**
     * Application object, used for the connection checks before each request and for the timestamp
     * written into each saved row.
     */
    private Outils oTools;

    /**
     * These three ids are read once, in the constructor, so a later change to the configuration is
     * not seen by an existing instance.
     */
    private String idEntrepot;
    private String idLivreur;
    private String idCamion;

    Livraison(Context con) {
        this.contexte = con;

        if (this.oTools == null) {
            // The application object is cast to Outils, so the app must be set up with Outils as
            // its Application class or this throws ClassCastException.
            this.oTools = (Outils) con.getApplicationContext();
        }

        this.idEntrepot = new Configuration(con).getParam("idEntrepot");
        // The driver id comes from the "idUsager" key. A missing truck id is stored as "" when
        // rows are saved (see savePreReceptionRem).
        this.idLivreur = new Configuration(con).getParam("idUsager");
        this.idCamion = new Configuration(con).getParam("idCamion");
    }

    /**
     * Calls jsonEcuteur with the server's JSON: for status "1" with isValid set to true and the
     * idRemisage added, for another status with isValid false. A blank id, no connection or bad
     * JSON calls nothing back.
     */
    public void remisageIsValid(final String idRemisage, final InterfaceJson jsonEcuteur) {
        if (idRemisage != null && !idRemisage.trim().isEmpty()) {
            if (oTools.isConnected()) {
                try {
                    final JSONObject json = new JSONObject();
                    json.put("idEntrepot", this.idEntrepot);
                    json.put("idRemisage", idRemisage);

                    new Transmission2Calbefen(this.contexte, 3,
                            1,
                            "validerRemisage2Ramasser",
                            json, 1,
                            new InterpreteResultat() {
                                @Override
                                public void interpreter(String strRemisage) {
                                    if (strRemisage != null && !strRemisage.trim().isEmpty()) {
                                        try {
                                            JSONObject json = new JSONObject(strRemisage);
                                            // getString throws JSONException when the reply has no
                                            // status. It is caught below, so jsonEcuteur is not
                                            // called.
                                            String status = json.getString("status").trim();

                                            if (status != null && status.trim().equals("1")) {
                                                //le remisage existe
                                                json.put("isValid", true);
                                                json.put("idRemisage", idRemisage);

                                                if (jsonEcuteur != null) {
                                                    jsonEcuteur.getJsonObj(json);
                                                }
                                            } else if (jsonEcuteur != null) {
                                                //le remisage est refusé
                                                jsonEcuteur.getJsonObj(json.put("isValid", false));
                                            }
                                        } catch (JSONException e) {
                                            Log.d(TAGLOG, "remisageIsValid() -> JSONException: " + e.getMessage());
                                        }
                                    }
                                }
                            }
                    );
                } catch (JSONException e) {
                    Log.d(TAGLOG, "remisageIsValid() -> JSONException: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Envoyer l'idLivraison du préfixe de remisage au serveur pour chercher si des nouveaux documents ont été scannés
     */
    public void chercherNouveauxDocuments(String idClient, final InterfaceBooleenne ilEstFini) {
        if (idClient != null && !idClient.trim().isEmpty()) {
            JSONObject json = new JSONObject();

            try {
                String idAddLiv = "";
                String idClientCourt = "";

                // For ids longer than 10 characters, characters 1 to 10 form the short client id
                // and the rest form idAddLiv. For example "X0000012345A7" gives idClientCourt
                // "0000012345" and idAddLiv "A7". An id of exactly 11 characters gives an empty
                // idAddLiv.
                if (idClient.length() > 10) {
                    idAddLiv = idClient.substring(11);
                } else {
                    idAddLiv = "";
                }

                // The first character is dropped only for ids longer than 10. Shorter ids are sent
                // whole with an empty idAddLiv.
                if (idClient.length() > 10) {
                    idClientCourt = idClient.substring(1, 11);
                } else {
                    idClientCourt = idClient;
                }

                json.put("idEntrepot", this.idEntrepot);
                json.put("idLivreur", this.idLivreur);
                json.put("idCamion", this.idCamion);
                json.put("idClient", idClientCourt);
                json.put("idAddLiv", idAddLiv);

                // The server's reply is handled by interpreter below, after this method has
                // returned.
                new Transmission2Calbefen(this.contexte, 3,
                        1,
                        "chercherNouveauxDocuments",
                        json, 3,
                        new InterpreteResultat() {
                            @Override
                            public void interpreter(String strRemisage) {
                                if (strRemisage != null && !strRemisage.trim().isEmpty()) {
                                    try {
                                        JSONObject json = new JSONObject(strRemisage);
                                        String status = json.getString("status").trim();

                                        // Only status "1" reaches ilEstFini. Another status, an
                                        // empty reply or bad JSON leave it uncalled.
                                        if (status != null && status.trim().equals("1")) {
                                            // The result of reloading through
                                            // Documents.loadFeuilleRoute is passed straight
                                            // through to the caller's callback.
                                            new Documents(contexte).loadFeuilleRoute(new InterfaceBooleenne() {
                                                @Override
                                                public void wasMade(boolean isDone) {
                                                    ilEstFini.wasMade(isDone);
                                                }
                                            });
                                        }
                                    } catch (JSONException e) {
                                        Log.d(TAGLOG, "chercherNouveauxDocuments() -> JSONException: " + e.getMessage());
                                    }
                                }
                            }
                        }
                );
            } catch (JSONException e) {
                Log.d(TAGLOG, "chercherNouveauxDocuments() -> JSONException: " + e.getMessage());
            }
        }
    }

    /**
     * Each map value is a list read by position and must have at least 11 elements. Returns true
     * once at least one row is written. An empty map returns false without opening the database.
     */
    public boolean savePreReceptionRem(Map<String, ArrayList> mItems) {
        if (mItems.size() > 0) {
            int index = 0;
            BdCalbefen dbCalbefen = new BdCalbefen(this.contexte);
            SQLiteDatabase db = dbCalbefen.getDbMW();

            // All rows are written in one transaction, so they are committed together after the
            // loop.
            db.beginTransactionNonExclusive();
            // INSERT OR REPLACE makes a row that clashes with a unique key of the table replace
            // the existing row instead of failing.
            SQLiteStatement stUpInsProdsMo = db.compileStatement("INSERT OR REPLACE INTO preLivraison ( " +
                    "idEntrepot, idCamion, idLivreur, idDocumentCher, cleLivraison, idItem, qteSystem, qteEntree, idUsager, dateEntree, status " +
                    ") VALUES  ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? );");

            int nombreItems = mItems.size();
            for (Object key : mItems.keySet()) {
                // Values are looked up with key.toString(), so the map must be keyed by the string
                // form of its keys.
                ArrayList item = mItems.get(key.toString());

                // Positions used: 1 idEntrepot, 2 idLivreur, 3 bound to idItem, 4 idDocumentCher,
                // 5 cleLivraison, 9 qteSystem, 10 qteEntree. Other positions are not read.
                String idEntrepot = item.get(1).toString();
                String idLivreur = item.get(2).toString();
                String idRemisage = item.get(3).toString();
                String idDocument = item.get(4).toString();
                String cleLivraison = item.get(5).toString();
                String qteSysteme = item.get(9).toString();
                String qteEntree = item.get(10).toString();
                // Taken inside the loop, so each row gets the time at which it was written.
                String dateEntre = this.oTools.getMaintenant();

                stUpInsProdsMo.bindString(1, idEntrepot);
                stUpInsProdsMo.bindString(2, this.idCamion == null ? "" : this.idCamion);
                stUpInsProdsMo.bindString(3, idLivreur);
                stUpInsProdsMo.bindString(4, idDocument);
                stUpInsProdsMo.bindString(5, cleLivraison);
                stUpInsProdsMo.bindString(6, idRemisage);
                stUpInsProdsMo.bindString(7, qteSysteme);
                stUpInsProdsMo.bindString(8, qteEntree);
                // The idUsager column takes the driver id from Configuration, while the idLivreur
                // column takes the value from the item list.
                stUpInsProdsMo.bindString(9, this.idLivreur);
                stUpInsProdsMo.bindString(10, dateEntre);
                // Status 0 marks the row as waiting to be sent; getItems2Livrer selects only these
                // rows.
                stUpInsProdsMo.bindString(11, "0");

                stUpInsProdsMo.execute();
                // Bindings are cleared so that the next execute starts from an empty set of
                // parameters.
                stUpInsProdsMo.clearBindings();

                index++;
            }

            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            dbCalbefen.close();

            if (index > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns an open cursor over rows with status 0. The caller must close it; sendPreLivraison
     * does so at its end.
     */
    public Cursor getItems2Livrer() {
        BdCalbefen dbCalbefen = new BdCalbefen(this.contexte);
        return dbCalbefen.getRecord("preLivraison", new String[]{"*"}, "status=?", new String[]{"0"}, null, null, null);
    }

    public void sendPreLivraison() {
        Cursor mo = this.getItems2Livrer();

        // The null check comes first. When offline or when no row is pending, nothing is marked
        // and the cursor is only closed.
        if (mo != null && this.oTools.isConnected() && mo.moveToFirst()) {
            BdCalbefen dbCalbefen = new BdCalbefen(this.contexte);
            SQLiteDatabase db = dbCalbefen.getDbMW();
            db.beginTransactionNonExclusive();
            String where = "";
            ContentValues updValues = new ContentValues();
            updValues.put("status", 1);
            // A TreeMap keeps products in ascending key order, which is the order they take in
            // strWorkOrders.
            Map mapCodes = new TreeMap();

            do {
                // The positions 0, 2, 3, 4, 5 and 7 match the column order of the INSERT in
                // savePreReceptionRem: idEntrepot, idLivreur, idDocumentCher, cleLivraison, idItem
                // and qteEntree.
                String idEntrepot = mo.getString(0);
                String idLivreur = mo.getString(2);
                String idDocument = mo.getString(3);
                String cleLivraison = mo.getString(4);
                String idProduit = mo.getString(5);
                String qteEntree = mo.getString(7);

                // Keyed by product, so a later row for the same product stays pending (status 0)
                // and is sent by a later call.
                // The leading 0 keeps the fields at indexes 1 to 4 where sendRemisageRamasse reads
                // them. qteEntree at index 5 is not sent.
                if (mapCodes.containsKey(idProduit)) {
                    continue;
                }
                // Example: product "P1", document "D9", key "K2", warehouse "E1", driver "L3",
                // quantity "4" gives "0|D9|K2|E1|L3|4".
                mapCodes.put(idProduit, 0 + "|" + idDocument + "|" + cleLivraison + "|" + idEntrepot + "|" + idLivreur + "|" + qteEntree);

                where = "idEntrepot=? and idDocumentCher=? and cleLivraison=? and idItem=?";
                // Marks only the rows of this document, key and product as sent (status 1).
                db.update("preLivraison", updValues, where, new String[]{idEntrepot, idDocument, cleLivraison, idProduit});
            } while (mo.moveToNext());
            // The status updates are committed before the network call, so the sent rows stay at 1
            // while the reply is awaited.
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            dbCalbefen.close();

            if (mapCodes.size() > 0) {
                this.sendRemisageRamasse(mapCodes, new InterfaceBooleenne() {
                    @Override
                    public void wasMade(boolean ilEstFini) {
                        // Rows already marked 1 are deleted only after the server confirms.
                        // Otherwise they are set back to status 0 so getItems2Livrer returns
                        // them again.
                        if (ilEstFini) {
                            deletePreLivraisonEnvoye();
                        } else {
                            remettrePreLivraisonEnAttente();
                        }
                    }
                });
            }
        }

        // The cursor is closed on every path, including when nothing was sent.
        if (mo != null && !mo.isClosed()) {
            mo.close();
        }
    }

    /**
     * Resets every row with status 1 back to 0. This includes rows left at 1 by an earlier call,
     * not only those of the last batch.
     */
    private void remettrePreLivraisonEnAttente() {
        BdCalbefen dbCalbefen = new BdCalbefen(this.contexte);
        SQLiteDatabase db = dbCalbefen.getDbMW();
        ContentValues values = new ContentValues();
        values.put("status", 0);
        db.update("preLivraison", values, "status=?", new String[]{"1"});
        db.close();
        dbCalbefen.close();
    }

    /**
     * Deletes every row with status 1, whichever call marked it. The delete runs in its own
     * transaction.
     */
    public void deletePreLivraisonEnvoye() {
        BdCalbefen dbCalbefen = new BdCalbefen(this.contexte);
        SQLiteDatabase db = dbCalbefen.getDbMW();
        db.beginTransactionNonExclusive();
        String where = "status=?";
        db.delete("preLivraison", where, new String[]{"1"});
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        dbCalbefen.close();
    }

    /**
     * Keys are product ids. Each value must split on "|" into at least five fields, with fields 1
     * to 4 being idDocumentCher, cleLivraison, idEntrepot and idLivreur; field 0 is ignored.
     */
    public void sendRemisageRamasse(final Map<String, String> mapRemisages, final InterfaceBooleenne ilEstFini) {
        if (mapRemisages != null && mapRemisages.size() > 0) {
            String strWorkOrders = "";

            for (Object key : mapRemisages.keySet()) {
                String idProduit = (key).toString();
                String strProduit = mapRemisages.get(idProduit).toString();
                // The pipe is escaped because split takes a regex. A value with fewer than five
                // fields throws ArrayIndexOutOfBoundsException. With the example value from
                // sendPreLivraison, the entry becomes "P1|D9|K2|E1|L3$00$", and every entry,
                // including the last, ends with "$00$".
                String[] aProduit = strProduit.split("\\|");
                //Colonnes envoyées: idProduit|idDocumentCher|cleLivraison|idEntrepot|idLivreur
                strWorkOrders += idProduit + "|" + aProduit[1] + "|" + aProduit[2] + "|" + aProduit[3] + "|" + aProduit[4] + "$00$";
            }

            if (!strWorkOrders.isEmpty()) {
                if (this.oTools.isConnected()) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("idEntrepot", this.idEntrepot);
                        json.put("idLivreur", this.idLivreur);
                        json.put("idCamion", this.idCamion);
                        json.put("strWorkOrders", strWorkOrders);

                        // The reply is handled by interpreter below, which turns it into a single
                        // boolean for ilEstFini.
                        new Transmission2Calbefen(this.contexte, 3,
                                1,
                                "ajouterRemisage2Livraison",
                                json, 3,
                                new InterpreteResultat() {
                                    @Override
                                    public void interpreter(String resultat) {
                                        try {
                                            if (resultat != null && !resultat.isEmpty()) {
                                                JSONObject json = new JSONObject(resultat);

                                                // Passes true only for an integer status of 1. A
                                                // missing or null status gives false, and so does
                                                // a failed send (no reply) or bad JSON. No connection
                                                // or an empty map never calls ilEstFini.
                                                ilEstFini.wasMade(!json.isNull("status") && json.getInt("status") == 1);
                                            } else ilEstFini.wasMade(false);
                                        } catch (JSONException e) {
                                            Log.d(TAGLOG, "syncFeuilleRoute(): InterpreteResultat() -> JSONException: " + e.getMessage());
                                            ilEstFini.wasMade(false);
                                        }
                                    }
                                }
                        );
                    } catch (JSONException e) {
                        Log.d(TAGLOG, "syncFeuilleRoute() -> JSONException: " + e.getMessage());
                    }
                }
            }
        }
    }
}
