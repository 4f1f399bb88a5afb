/*
 * Pushes data stored on the device to the server when a connection is available. Construction does
 * all the work: it takes the Outils instance from the application context, requests GPS
 * coordinates, clears sent documents, and then runs three senders in turn. These cover signed
 * documents batched by client and signer, signed sale invoices one per row, and unsynchronized
 * truck inspections with their details flattened into a string. Each sender passes JSON to
 * Transmission2Calbefen. Its reply callback treats "fait" equal to 1 as success and then deletes
 * or re-flags the local record. The fields contexte, oTools and gps are shared by every sender.
 */
package com.calbefen.m_calbefen;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoSynchronization {
    private final String TAGLOG = AutoSynchronization.class.getSimpleName();
    private Context contexte;
    private Outils oTools;
    private Traqueur gps;

    public AutoSynchronization(Context contexte) {
        this.contexte = contexte;

        if (oTools == null) {
            // The cast requires the application object to be an Outils instance.
            oTools = (Outils) contexte.getApplicationContext();
        }
        // GPS:
        if (gps == null) gps = new Traqueur(contexte);
        // Coordinates are requested once here. sendSignatureFacture and sendTruckInspected later
        // read latitude and longitude from this same gps object.
        gps.getCoordonnees();
        Log.d(TAGLOG, "AutoSynchronization(0) -> entro!! ");
        Documents oDocuments = new Documents(contexte);
        oDocuments.delDocuSent();

        // Each sender checks connectivity again itself, so it can be called on its own without
        // this outer guard.
        if (oTools.isConnected()) {
            // Synchro des signatures "normales":
            sendSignatures();
            // Synchro des facture de "vente de carte":
            sendSignatureFacture();
            // Synchro des inspection de camion:
            sendTruckInspected();
        }
    } // AutoSynchronization()

    /**
     *  Synchronisation des signatures de documents:
     */
    private void sendSignatures() {
        Log.d(TAGLOG, "sendSignatures(0) -> entro......");
        if (oTools.isConnected()) {
            int nLigne=0;
            Documents oDocuments = new Documents(contexte);
            Configuration oConfig = new Configuration(contexte);
            Cursor curDocu2Sync = oDocuments.getDocus2Sync();

            // A null or empty cursor sends nothing.
            if (curDocu2Sync != null && curDocu2Sync.moveToFirst()) {
                int nbreEnr = curDocu2Sync.getCount();
                String idClient = "";
                String nomSignataire = "";
                String strDocus = "";
                String separateur = "";
                String signature, dateSignature, noDocument;

                String idTablette= oConfig.getParam("idTablette");
                String nomTablette = oConfig.getParam("nomTablette");

                JSONObject jDocu2Sync = new JSONObject();

                // When false, the next row starts a new batch header; it is set back to true after
                // every row.
                boolean isCumulDocu = false;

                do {
                    ++nLigne;
                    // isLast is "1" only on the final cursor row, but it is captured only when a
                    // batch header is built. With rows 1–2 for one client and row 3 for another,
                    // the first batch carries "0" and the second "1". A single batch of three rows
                    // carries "1", as the final batch is marked before it is sent.
                    String isLast = nLigne >= nbreEnr ?  "1": "0";

                    try {
                        String idDocuRecord = curDocu2Sync.getString(0);
                        String idCompagnie  = curDocu2Sync.getString(1);
                        String idEntrepot   = curDocu2Sync.getString(2);
                        String noLot        = curDocu2Sync.getString(3);
                        String idDocument   = curDocu2Sync.getString(4);

                        noDocument  = curDocu2Sync.getString(6);
                        String noClient     = curDocu2Sync.getString(7);
                        String idLivreur    = curDocu2Sync.getString(14);
                        String signataire   = curDocu2Sync.getString(15);
                        String eMail        = curDocu2Sync.getString(12);
                        signature           = curDocu2Sync.getString(16);
                        dateSignature       = curDocu2Sync.getString(20);
                        Double latitude     = curDocu2Sync.getDouble(17);
                        Double longitude    = curDocu2Sync.getDouble(18);
                        int QuantiteCmd     = curDocu2Sync.getInt(21);
                        String TexteDocu    = curDocu2Sync.getString(22);

                        // The signer name is cleaned before it is compared at the batch boundary,
                        // so comparisons use the cleaned form.
                        signataire = remplacerTexte(signataire);
                        TexteDocu = remplacerTexte(TexteDocu);

                        // The batch client and signer are seeded only from the first row. After
                        // that they change only when a batch is flushed, so the test below does
                        // not fire on row 1.
                        if (nLigne == 1 && idClient.isEmpty()) {
                            idClient = noClient;
                        }
                        if (nLigne == 1 && nomSignataire.isEmpty()) {
                            nomSignataire = signataire;
                        }

                        Log.d(TAGLOG, "sendSignatures(2) ->  [" + nLigne + "] noDocument=" + noDocument +
                                " -> idClient=" + idClient + " -> noClient=" + noClient + "\nnomSignataire=" + nomSignataire + " -> signataire=" + signataire);

                        // A batch is flushed when the client or signer differs from the current
                        // batch's and documents are pending. For rows (C1,A), (C1,A), (C2,A), the
                        // two C1 documents are sent at row 3, which then opens a new batch.
                        // Batching depends on row order: the same client on rows that are not
                        // adjacent yields separate batches.
                        if ((!noClient.equals(idClient) || !signataire.equals(nomSignataire)) && !strDocus.isEmpty()) {
                            // 1. Faire le push vers le serveur ******************************************
                            Log.d(TAGLOG, "sendSignatures(3) ->  [" + nLigne + "] idClient=" + idClient + "-->\nstrDocus=" + strDocus);

                            // Only dDocuments is filled in; every other header field comes from
                            // the batch's first row.
                            jDocu2Sync.put("dDocuments", strDocus);
                            sendDocus(jDocu2Sync);

                            // Mettre à 0 les compteur et relancer l'opération avec les nouveaux autres enregsitrement:
                            idClient = noClient;
                            nomSignataire = signataire;
                            isCumulDocu = false;
                        }

                        if (! isCumulDocu) {
                            strDocus = "";
                            separateur = "";

                            // A fresh object is built so the one already passed to sendDocus,
                            // whose callback later reads dDocuments, is not altered by the next
                            // batch.
                            jDocu2Sync = new JSONObject();

                            jDocu2Sync.put("idTablette", idTablette);
                            jDocu2Sync.put("nomTablette", nomTablette);
                            jDocu2Sync.put("idCompagnie", idCompagnie);
                            jDocu2Sync.put("idEntrepot", idEntrepot);
                            jDocu2Sync.put("noLot", noLot);

                            jDocu2Sync.put("idLivreur", idLivreur);
                            jDocu2Sync.put("idClient", noClient);
                            jDocu2Sync.put("eMail", eMail);
                            jDocu2Sync.put("lat", latitude);
                            jDocu2Sync.put("lng", longitude);
                            jDocu2Sync.put("signataire", signataire);
                            jDocu2Sync.put("signature", signature);
                            jDocu2Sync.put("dateSignature", dateSignature);
                            jDocu2Sync.put("dDocuments", "");
                            jDocu2Sync.put("maintenant", oTools.getMaintenant());
                            jDocu2Sync.put("isLast", isLast);
                        }

                        // Records are joined with "$00$", each holding five "|"-separated fields,
                        // for example "12|D100|7|3|txt$00$13|D101|7|1|txt". sendDocus relies on
                        // the second field being noDocument.
                        strDocus += (separateur + idDocuRecord + "|" + noDocument + "|" + idDocument + "|" + QuantiteCmd + "|" + TexteDocu);
                        separateur = "$00$";

                    } catch (JSONException oJSEx) {
                        Log.d(TAGLOG, "sendSignatures() -> JSONException: " + oJSEx.getMessage());
                    }

                    isCumulDocu = true;
                } while (curDocu2Sync.moveToNext());
                // The cursor may be closed here and again below; the isClosed check keeps the
                // second close from repeating.
                if (!curDocu2Sync.isClosed()) {
                    curDocu2Sync.close();
                }
                // The batch still open after the loop is sent here with isLast forced to "1", even
                // if its header was built earlier with "0".
                if (nLigne > 0 && !strDocus.isEmpty()) {
                    try {
                        // Faire le push pour le dernier enregistrement du cursor:
                        Log.d(TAGLOG, "sendSignatures(4) ->  [" + nLigne + "] *** dernier noDocument ***  -> strDocus=" + strDocus);

                        jDocu2Sync.put("dDocuments", strDocus);
                        jDocu2Sync.put("isLast", "1");
                        sendDocus(jDocu2Sync);
                    } catch (JSONException oJSEx) {
                        Log.d(TAGLOG, "sendSignatures() -> JSONException: " + oJSEx.getMessage());
                    }
                }
            }
            if (curDocu2Sync != null && !curDocu2Sync.isClosed()) {
                curDocu2Sync.close();
            }
        }
        Log.d(TAGLOG, "sendSignatures(f) -> salio de aqui !!");
    } // sendSignatures()

    /**
     *  Envoi d'un lot de documents signés au serveur:
     */
    private void sendDocus(final JSONObject jsonParamsFunction) {
        // An empty JSON object or a lost connection sends nothing.
        if (oTools.isConnected() && jsonParamsFunction.length() > 0) {
            Log.d(TAGLOG, "sendDocus(0) -> jsonParamsFunction=" + jsonParamsFunction.toString());
            Transmission2Calbefen oTransmission = new Transmission2Calbefen(contexte, 0, 1, "putDocuSigne", jsonParamsFunction, 1,
                    new InterpreteResultat() {
                        @Override
                        public void interpreter(String strResultat) {
                            Log.d(TAGLOG, "sendDocus(1): interpreter() -> strResultat:" + strResultat);

                            if (strResultat != null && !strResultat.isEmpty()) {
                                try {
                                    JSONObject jNoDocus = new JSONObject(strResultat);
                                    String strTmp = jNoDocus.getString("fait").trim();

                                    Log.d(TAGLOG, "sendDocus(2): interpreter() -> strTmp:" + strTmp + " -> jsonTmp=" + jNoDocus.toString());
                                    // On success, dDocuments is read back from the same object
                                    // that was sent, split into records, and field 1 of each is
                                    // taken as noDocument. For example, "12|D100|7|3|txt" gives
                                    // "D100".
                                    if (Integer.parseInt(strTmp) == 1) {
                                        Documents oDocuments = new Documents(contexte);
                                        String docus = jsonParamsFunction.getString("dDocuments").trim();
                                        String[] tabItems = docus.split("\\$00\\$");
                                        for (String strItem : tabItems) {
                                            String noDocument = strItem.split("\\|")[1];

                                            // Effacer le document de la table:
                                            if (!oDocuments.deleteDocu(noDocument)) {
                                                // The document remais in synch:
                                                oDocuments.setStatusDocument(noDocument, 2);
                                            }
                                        } // for();
                                    } // if(Integer.parseInt(strTmp) == 1);
                                } catch (JSONException oJSEx) {
                                    Log.d(TAGLOG, "sendDocus(): interpreter() -> JSONException: " + oJSEx.getMessage());
                                }
                            } // if(strResultat != null && !strResultat.isEmpty());
                        } // interpreter()
                    });
        } // if(oTools.isConnected() && jsonParamsFunction.length() > 0);

        Log.d(TAGLOG, "sendDocus(f)... fin");
    } // sendDocus()

    /**
     *  Synchronization of invoices and sales associated with signature
     */
    private void sendSignatureFacture() {
        if (oTools.isConnected()) {
            Documents oDocuments = new Documents(contexte);

            // Sent invoices are cleared before the pending ones are queried.
            oDocuments.delFactSent();

            Cursor curFact2Sync = oDocuments.getFacture2Sync();

            if (curFact2Sync != null && curFact2Sync.moveToFirst()) {
                String idUsager;
                String noLot;
                String idClient;
                String nomClient;
                String Email;
                String Cellulaire;
                String idPlaque;
                String swRappeler;
                String swCopyFacture;
                String strSignature;
                String dateSignature;

                Configuration oConfig = new Configuration(contexte);
                String idTablette= oConfig.getParam("idTablette");
                String latitude = "";
                String longitude = "";

                // Coordinates are read once for all invoices and stay empty strings when location
                // is disabled.
                if (gps.isLocationEnabled()) {
                    latitude = gps.getLatitude();
                    longitude = gps.getLongitude();
                }

                do {
                    try {
                        // idMagasin and idFacture are final because the callback uses them to
                        // delete exactly this invoice.
                        final String idMagasin = curFact2Sync.getString(0);
                        idUsager  = curFact2Sync.getString(1);
                        noLot         = curFact2Sync.getString(2);
                        final String idFacture = curFact2Sync.getString(3);
                        idClient      = curFact2Sync.getString(4);
                        nomClient     = curFact2Sync.getString(5);
                        Email         = curFact2Sync.getString(6);
                        Cellulaire    = curFact2Sync.getString(7);
                        idPlaque      = curFact2Sync.getString(8);
                        swRappeler    = curFact2Sync.getString(9);
                        swCopyFacture = curFact2Sync.getString(10);
                        strSignature  = curFact2Sync.getString(11);
                        dateSignature = curFact2Sync.getString(12);

                        JSONObject jFactSign2Sync = new JSONObject();
                        jFactSign2Sync.put("idTablette", idTablette);
                        jFactSign2Sync.put("lat", latitude);
                        jFactSign2Sync.put("lng", longitude);
                        jFactSign2Sync.put("idMagasin", idMagasin);
                        jFactSign2Sync.put("idUsager", idUsager);
                        jFactSign2Sync.put("noLot", noLot);
                        jFactSign2Sync.put("idFacture", idFacture);
                        jFactSign2Sync.put("idClient", idClient);
                        jFactSign2Sync.put("nomClient", nomClient);
                        jFactSign2Sync.put("email", Email);
                        jFactSign2Sync.put("cellulaire", Cellulaire);
                        jFactSign2Sync.put("idPlaque", idPlaque);
                        jFactSign2Sync.put("swRappeler", swRappeler);
                        jFactSign2Sync.put("swCopyFacture", swCopyFacture);
                        jFactSign2Sync.put("strSignature", strSignature);
                        jFactSign2Sync.put("dateSignature", dateSignature);

                        // Faire le push du document signé:
                        Transmission2Calbefen oTransmission = new Transmission2Calbefen(contexte, 3, 4, "putFactureSigne", jFactSign2Sync, 1,
                                new InterpreteResultat() {
                                    @Override
                                    public void interpreter(String strResultat) {
                                        if (strResultat != null && !strResultat.isEmpty()) {
                                            Documents oDocuments = new Documents(contexte);
                                            try {
                                                JSONObject jNoDocus = new JSONObject(strResultat);
                                                String strTmp = jNoDocus.getString("fait").trim();

                                                if (Integer.parseInt(strTmp) == 1) {
                                                    // 2. Effacer le document de la table:
                                                    if(! oDocuments.deleteFactureVte(idMagasin, idFacture)) {
                                                        // Le document n'a pas été effacé: on met a jour le contenu du champ isSynchro
                                                        oDocuments.setStatusFactureVte(idMagasin, idFacture, "1");
                                                    }
                                                }
                                            } catch (JSONException oJSEx) {
                                                Log.d(TAGLOG, "sendSignatureFacture(): interpreter() -> JSONException: " + oJSEx.getMessage());
                                            }
                                        } // if(strResultat != null && !strResultat.isEmpty());
                                    } // interpreter()
                                });

                    } catch (JSONException oJSEx) {
                        Log.d(TAGLOG, "sendSignatureFacture() -> JSONException: " + oJSEx.getMessage());
                    }
                } while (curFact2Sync.moveToNext());
            } // if(curFact2Sync != null && curFact2Sync.moveToFirst());
            if (!curFact2Sync.isClosed()) {
                curFact2Sync.close();
            }
        } // if(oTools.isConnected());
    } // sendSignatureFacture()

    /**
     *  Synchronisation des inspections de camion non synchronisées:
     */
    private void sendTruckInspected() {
        if (oTools.isConnected()) {
            String[] colonnes = new String[] {"*"};
            // Only headers whose isSynchro is "0" are selected.
            String[] valeurs = new String[] {"0"};
            String clauseWhere = "isSynchro==?";

            BdCalbefen oBdCalbefen = new BdCalbefen(contexte);
            Cursor curInspections = oBdCalbefen.getRecord("inspectionsHead", colonnes, clauseWhere, valeurs, "", null, "");

            if (curInspections != null && curInspections.moveToFirst()) {
                String idTablette;
                String longitude = "";
                String latitude = "";

                idTablette = new Configuration(contexte).getParam("idTablette");

                if (gps.isLocationEnabled()) {
                    latitude = gps.getLatitude();
                    longitude = gps.getLongitude();
                }

                do {
                    try {
                        String idEntrepot = curInspections.getString(0);
                        String idTruck    = curInspections.getString(1);
                        String dateInpection = curInspections.getString(2);
                        String idLivreur  = curInspections.getString(3);
                        String dateSignature = curInspections.getString(4);
                        String strSignature = curInspections.getString(5);
                        // The header key is the plain concatenation of warehouse, truck and date,
                        // with no separator. It is matched against keyHeader in inspectionsDet.
                        String keyHeader = idEntrepot + idTruck + dateInpection;

                        JSONObject jParamsHeader = new JSONObject();

                        // Le header:
                        jParamsHeader.put("idTablette", idTablette);
                        jParamsHeader.put("lat", latitude);
                        jParamsHeader.put("lng", longitude);
                        jParamsHeader.put("idEntrepot", idEntrepot);
                        jParamsHeader.put("idLivreur", idLivreur);
                        jParamsHeader.put("idTruck", idTruck);
                        jParamsHeader.put("dateInpection", dateInpection);

                        // RAZ des colonnes et valeurs:
                        String strDetail = "";
                        // Reassigning these variables is safe because the header query has already
                        // run; they now serve only the detail lookup.
                        colonnes = new String[] {"*"};
                        valeurs = new String[] {keyHeader};
                        clauseWhere = "keyHeader=?";

                        // Filtrage dans les details:
                        Cursor curLogDetail = oBdCalbefen.getRecord("inspectionsDet", colonnes, clauseWhere, valeurs, "", null, "");

                        if (curLogDetail != null && curLogDetail.moveToFirst()) {
                            // Construction de la chaîne des détails (cle=valeur|...):
                            do {
                                String cle = curLogDetail.getString(1);
                                String valeur = curLogDetail.getString(2);

                                // Each detail row adds "key=value|", so keys k1 and k2 give
                                // "k1=v1|k2=v2|", trailing pipe included. With no detail rows the
                                // string stays empty.
                                strDetail += cle + "=" + valeur + "|";
                            } while (curLogDetail.moveToNext());
                        } // if(curLogDetail != null && curLogDetail.moveToFirst())

                        if (!curLogDetail.isClosed()) {
                            curLogDetail.close();
                        }

                        jParamsHeader.put("strInspection", strDetail);
                        jParamsHeader.put("dateSignature", dateSignature);
                        jParamsHeader.put("strSignature", strSignature);

                        // Faire le push du document signé:
                        final String finalIdEntrepot = idEntrepot;
                        final String finalIdTruck = idTruck;
                        final String finalDateInpection = dateInpection;
                        Transmission2Calbefen oTransmission = new Transmission2Calbefen(contexte, 3, 1, "saveTruckInspected", jParamsHeader, 1,
                                new InterpreteResultat() {
                                    @Override
                                    public void interpreter(String strResultat) {
                                        try {
                                            // The reply is parsed only if it mentions "fait".
                                            if (strResultat != null && !strResultat.isEmpty() && strResultat.contains("fait")) {
                                                JSONObject jInspectionStatus = new JSONObject(strResultat);
                                                String strStatut = jInspectionStatus.getString("fait").trim();

                                                if (Integer.parseInt(strStatut) == 1) {
                                                    Inspecteur oInpecteur = new Inspecteur(contexte);
                                                    // On success the inspection is flagged through
                                                    // Inspecteur, using the same three key parts.
                                                    oInpecteur.setSynchroField(finalIdEntrepot, finalIdTruck, finalDateInpection);
                                                }
                                            }
                                        } catch (JSONException oJsEx) {
                                            Log.d(TAGLOG, "sendTruckInspected() -> JSONException: " + oJsEx.getMessage());
                                        }
                                    }
                                });

                    } catch (JSONException oJsEx) {
                        Log.d(TAGLOG, "sendTruckInspected() -> JSONException: " + oJsEx.getMessage());
                    }
                } while (curInspections.moveToNext());
            } // if(curInspections != null && curInspections.moveToFirst());

            if (!curInspections.isClosed()) {
                curInspections.close();
            }
            // The database helper is closed once every request has been created; the callbacks
            // reach the data through Inspecteur, not this helper.
            oBdCalbefen.close();
        } // if(oTools.isConnected());
    } // sendTruckInspected()


    // Remplacer double-quotes, simple-quotes, parenthèses carrées et brackets:
    private String remplacerTexte(String strText2Check) {
        // Null and empty text are returned unchanged. For other text, quotes become spaces, "["
        // and "{" become "(", and "]" and "}" become ")". For example, 'Say "hi" {x}' becomes 'Say
        // hi  (x)'.
        if (strText2Check != null && !strText2Check.isEmpty()) {
            strText2Check = strText2Check.replaceAll("\"|'", " ");
            strText2Check = strText2Check.replaceAll("\\[|\\{", "(");
            strText2Check = strText2Check.replaceAll("\\]|\\}", ")");
        }
        return strText2Check;
    } // remplacerTexte()
}
