/*
 * Keeps a delivery route in local SQLite tables (feuilleRoute headers, detDocu lines, signataires,
 * signatureFacture) and gives the screens queries, status updates and purges over them. The
 * constructor reads the company and warehouse ids once, and most feuilleRoute queries filter on
 * them. A document's status marks where it stands: 0 still to deliver, 1 delivered but not yet
 * sent, and 2 for the rows that delDocuSent purges. loadFeuilleRoute clears the old route, asks
 * the server for the driver's route, and on a validated reply starts the FeuilleRoute AsyncTask.
 * That task writes the documents and signers off the UI thread and then reports the result to the
 * caller's listener.
 */
package com.calbefen.m_calbefen;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class Documents {
    /**
     * Log tag shared by every Log.d call in this class and in FeuilleRoute.
     */
    private final String TAGLOG = Documents.class.getSimpleName();
    /**
     * Every BdCalbefen, string lookup, toast and the ProgressDialog in startProgressBar is built
     * on this context.
     */
    private Context contexte;

    /**
     * Cast from the application context, so the application object must be an Outils or the
     * constructor throws ClassCastException.
     */
    private Outils oTools;

    private Configuration oConfig;
    private Traqueur gps;

    /**
     * Read once, in the constructor. A later change to the idCompagnie or idEntrepot parameters is
     * only seen by a new Documents instance.
     */
    private String idCompagnie;
    private String idEntrepot;

    /**
     * Created in startProgressBar and dismissed in finProgressBar, so it holds one dialog at a
     * time.
     */
    private ProgressDialog pDialog;

    /**
     * The field checks all pass on a new object, so each instance builds its own Configuration and
     * Traqueur and asks the tracker for coordinates as it is created.
     */
    Documents(Context pContexte) {
        contexte = pContexte;
        if ( oTools == null ) oTools = ( Outils ) pContexte.getApplicationContext();
        if ( oConfig == null ) oConfig = new Configuration(pContexte);
        if ( gps == null ) gps = new Traqueur(pContexte);
        gps.getCoordonnees();
        idCompagnie = oConfig.getParam("idCompagnie");
        idEntrepot = oConfig.getParam("idEntrepot");
    }

    /**
     * Returns every feuilleRoute row, with no company, warehouse or status filter. The caller must
     * close the cursor.
     */
    public Cursor getAllDocuments() {
        BdCalbefen oBd = new BdCalbefen(contexte);
        String strSqlCmd = "*";
        return oBd.getAllRecord("feuilleRoute", strSqlCmd);
    }

    /**
     * Selects the delivered, unsent documents (status 1) of every company and warehouse. The
     * ordering keeps the rows of one client and signer next to each other.
     */
    public Cursor getDocus2Sync() {
        String[] strSqlCmd = { "*" };
        String strWhere = "status=1";
        String[] aArgs = new String[0];
        BdCalbefen oBd = new BdCalbefen(contexte);
        return oBd.getRecord("feuilleRoute", strSqlCmd, strWhere, aArgs, "", null, "noClient, signataire");
    }

    /**
     * A null or empty number returns false without opening the database. Otherwise the result is
     * that of updateRecCond, and only a document of the configured company and warehouse is
     * changed.
     */
    public boolean setStatusDocument(String pNoDocu, int pStatus) {
        Log.d( TAGLOG, "setStatusDocument(0) -> noDocument=" + pNoDocu + " -> status=" + pStatus );
        boolean fait = false;
        if ( ( pNoDocu != null ) && ( !pNoDocu.isEmpty() ) ) {
            BdCalbefen oBd = new BdCalbefen(contexte);
            ContentValues cValues = new ContentValues();
            cValues.put("status", pStatus);
            String strWhere = "noCompagnie=? and noEntrepot=? and NoDocument=?";
            String[] aArgs = { idCompagnie, idEntrepot, pNoDocu };
            fait = oBd.updateRecCond("feuilleRoute", cValues, strWhere, aArgs);
            oBd.close();
        }
        return fait;
    }

    /**
     * pValues is changed in place: noDocument is read, then removed, so every entry left becomes a
     * SET column. For example, {noDocument=A12, status=1} becomes SET status=1 WHERE noCompagnie,
     * noEntrepot and NoDocument=A12 match.
     */
    public boolean saveSignature( ContentValues pValues ) {
        // On prend le numero document et on enleve son contenu
        String strNoDocu = pValues.getAsString("noDocument");
        Log.d( TAGLOG, "saveSignature(0) -> noDocument=" + strNoDocu + " -> tFeuilleRoute=" + pValues.toString() );
        // Removed so that only the remaining entries are written. The document number serves as
        // the key in the WHERE clause.
        pValues.remove("noDocument");

        BdCalbefen oBd = new BdCalbefen(contexte);
        String strWhere = "noCompagnie=? and noEntrepot=? and NoDocument=?";
        String[] aArgs = { idCompagnie, idEntrepot, strNoDocu };
        return oBd.updateRecCond("feuilleRoute", pValues, strWhere, aArgs);
    }

    /**
     * Null or empty values return false and write nothing. Otherwise one signatureFacture row is
     * written, and the method returns true once the insert has run.
     */
    public boolean saveSignatureFactureVteDetail( ContentValues pValues ) {
        boolean fait = false;
        if ( ( pValues != null ) && ( pValues.size() > 0 ) ) {
            BdCalbefen oBd = new BdCalbefen(contexte);
            SQLiteDatabase checkDB = oBd.getDbMW();
            // The single insert runs inside its own transaction on the connection from getDbMW,
            // which is closed along with oBd.
            checkDB.beginTransactionNonExclusive();

            // With INSERT OR REPLACE, a new row that clashes with a unique key of the table
            // replaces the older row instead of failing.
            String strExec = "INSERT OR REPLACE INTO signatureFacture";
            strExec += "( idMagasin, idUsager, noLot, idFacture, idClient, nomClient, email, cellulaire, idPlaque, swRappeler, swCopyFacture, strSignature, dateSignature, status ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? );";
            SQLiteStatement cmd = checkDB.compileStatement(strExec);

            String strMagasin = pValues.getAsString("idMagasin");
            String strUsager = pValues.getAsString("idUsager");
            String strLot = pValues.getAsString("noLot");
            String strFacture = pValues.getAsString("idFacture");
            String strClient = pValues.getAsString("idClient");
            String strNomClient = pValues.getAsString("nomClient");
            String strEMail = pValues.getAsString("email");
            String strCellulaire = pValues.getAsString("cellulaire");
            String strPlaque = pValues.getAsString("idPlaque");
            String strSwRappeler = pValues.getAsString("swRappeler");
            String strSwCopieFacture = pValues.getAsString("swCopyFacture");
            String strSignature = pValues.getAsString("strSignature");
            String strDateSignature = pValues.getAsString("dateSignature");

            // bindString rejects null with IllegalArgumentException, so each of the thirteen keys
            // must be present with a non-null value.
            cmd.bindString(1, strMagasin);
            cmd.bindString(2, strUsager);
            cmd.bindString(3, strLot);
            cmd.bindString(4, strFacture);
            cmd.bindString(5, strClient);
            cmd.bindString(6, strNomClient);
            cmd.bindString(7, strEMail);
            cmd.bindString(8, strCellulaire);
            cmd.bindString(9, strPlaque);
            cmd.bindString(10, strSwRappeler);
            cmd.bindString(11, strSwCopieFacture);
            cmd.bindString(12, strSignature);
            cmd.bindString(13, strDateSignature);
            // Every new row starts at status 0, which getFacture2Sync selects and delFactSent
            // leaves in place.
            cmd.bindString(14, "0");
            cmd.execute();
            cmd.clearBindings();
            checkDB.setTransactionSuccessful();
            checkDB.endTransaction();
            checkDB.close();
            oBd.close();
            fait = true;
        }
        return fait;
    }

    /**
     * Returns the signatureFacture rows still at status 0, that is, the ones
     * saveSignatureFactureVteDetail wrote and whose status has not been raised since.
     */
    public Cursor getFacture2Sync() {
        String[] strSqlCmd = { "*" };
        String strWhere = "status=0";
        String[] aArgs = new String[0];
        BdCalbefen oBd = new BdCalbefen(contexte);
        return oBd.getRecord("signatureFacture", strSqlCmd, strWhere, aArgs, "", null, "");
    }

    /**
     * Deletes by store and invoice id. It returns true when at least one row was removed and false
     * when none matched.
     */
    public boolean deleteFactureVte( String pMagasin, String pFactureId ) {
        BdCalbefen oBd = new BdCalbefen(contexte);
        boolean fait = false;
        String strWhere = "idMagasin=? And idFacture=?";
        String[] aArgs = new String[2];
        aArgs[0] = pMagasin;
        aArgs[1] = pFactureId;
        int iNbr = oBd.deleteWhere("signatureFacture", strWhere, aArgs);
        if ( iNbr > 0 ) fait = true;
        oBd.close();
        return fait;
    }

    /**
     * The status is written as given. Any value other than 0 takes the row out of getFacture2Sync.
     */
    public boolean setStatusFactureVte( String pMagasin, String pFactureId, String pStatus ) {
        Log.d( TAGLOG, "setStatusFactureVte() -> idFacture=" + pFactureId + " -> status=" + pStatus );
        ContentValues cValues = new ContentValues();
        cValues.put("status", pStatus);
        String strWhere = "idMagasin=? and idFacture=?";
        String[] aArgs = { pMagasin, pFactureId };
        BdCalbefen oBd = new BdCalbefen(contexte);
        return oBd.updateRecCond("signatureFacture", cValues, strWhere, aArgs);
    }

    //Suppression des factures vente qui ont ete envoyer au calbefen
    public boolean delFactSent() {
        boolean fait = false;
        BdCalbefen oBd = new BdCalbefen(contexte);
        String strWhere = "status>0";
        int iNbr = oBd.deleteWhere("signatureFacture", strWhere, null);
        if ( iNbr > 0 ) {
            fait = true;
        }
        return fait;
    }

    /**
     * Detail lines are deleted only when a header row was deleted. The method returns true only if
     * both deletes removed rows, so a header with no detail lines is gone but the result is false.
     * Neither delete filters on company or warehouse.
     */
    public boolean deleteDocu( String pNoDocument ) {
        BdCalbefen oBd = new BdCalbefen(contexte);
        boolean lefait = false;
        String strWhere = "NoDocument=?";
        String[] aArgs = new String[1];
        aArgs[0] = pNoDocument;
        int iNbr = oBd.deleteWhere("feuilleRoute", strWhere, aArgs);
        if ( iNbr > 0 ) {
            iNbr = oBd.deleteWhere("detDocu", strWhere, aArgs);
            if ( iNbr > 0 ) lefait = true;
        }
        oBd.close();
        Log.d( TAGLOG, "deleteDocu() -> noDocument=" + pNoDocument + " -> fait=" + lefait );
        return lefait;
    }

    //Suppression des documents qui ont ete envoyer au calbefen
    public boolean delDocuSent() {
        boolean fait = false;
        BdCalbefen oBd = new BdCalbefen(contexte);
        String strWhere = "status=?";
        String[] aArgs = new String[1];
        aArgs[0] = "2";
        int iNbr = oBd.deleteWhere("feuilleRoute", strWhere, aArgs);
        if ( iNbr > 0 ) {
            fait = true;
        }
        return fait;
    }

    //Obtenir le nombre de documents
    public int getCountDocus() {
        BdCalbefen oBd = new BdCalbefen(contexte);
        int iNbr = 0;
        String[] strSqlCmd = { "count(*)" };
        String strWhere = "";
        String[] aArgs = new String[0];
        Cursor rs = oBd.getRecord("feuilleRoute", strSqlCmd, strWhere, aArgs, "", null, "");
        if ( rs != null && rs.moveToFirst() ) iNbr = rs.getInt(0);
        if ( !rs.isClosed() ) rs.close();
        return iNbr;
    }

    //Obtenir la qte de commandes a livrer
    public int getCountDocus2Delivered() {
        BdCalbefen oBd = new BdCalbefen(contexte);
        int iNbr = 0;
        String[] strSqlCmd = { "count(*)" };
        String strWhere = "status=?";
        String[] aArgs = new String[1];
        aArgs[0] = "0";
        Cursor rs = oBd.getRecord("feuilleRoute", strSqlCmd, strWhere, aArgs, "", null, "");
        if ( rs != null && rs.moveToFirst() ) {
            iNbr = rs.getInt(0);
        }
        if ( !rs.isClosed() ) {
            rs.close();
        }
        return iNbr;
    }

    // Docus non transmis au calbefen
    public int countDocusNotSent2Calbefen() {
        BdCalbefen oBd = new BdCalbefen(contexte);
        int iNbr = 0;
        String[] strSqlCmd = { "count(*)" };
        String strWhere = "status==1";
        String[] aArgs = new String[0];
        Cursor rs = oBd.getRecord("feuilleRoute", strSqlCmd, strWhere, aArgs, "", null, "");
        if ( rs != null && rs.moveToFirst() ) {
            iNbr = rs.getInt(0);
        }
        if ( !rs.isClosed() ) {
            rs.close();
        }
        return iNbr;
    }

    // Itineraire des livraisons
    public Cursor getItineraire() {
        BdCalbefen oBd = new BdCalbefen(contexte);
        String strSqlCmd = "Select feuilleRoute.noClient, feuilleRoute.nomClient, feuilleRoute.adresse, " +
                "feuilleRoute.ville, feuilleRoute.codePostal, sum( abs( detDocu.QteLivrer ) ) As Qte " +
                "From feuilleRoute ";
        strSqlCmd += "Inner Join detDocu on detDocu.NoDocument = feuilleRoute.NoDocument ";
        strSqlCmd += "Where status=0 And noCompagnie=? And noEntrepot=? ";
        strSqlCmd += "Group By feuilleRoute.noClient ";
        strSqlCmd += "Order By feuilleRoute.NoSequense;";
        String[] aArgs = { idCompagnie, idEntrepot };
        return oBd.query(strSqlCmd, aArgs);
    }

    // Resume des documents par client
    public Cursor getResumenDocusParClient( String pNoClient ) {
        BdCalbefen oBd = new BdCalbefen(contexte);
        String strSqlCmd = "select feuilleRoute.nomClient, feuilleRoute.adresse, feuilleRoute.ville, " +
                "feuilleRoute.codePostal, detDocu.NoDocument, detDocu.Description, sum(detDocu.QteLivrer) as Qte ";
        strSqlCmd += "From feuilleRoute ";
        strSqlCmd += "inner join detDocu on detDocu.NoDocument = feuilleRoute.NoDocument ";
        strSqlCmd += "Where status=0 And noCompagnie=? And noEntrepot=? And feuilleRoute.noClient=? ";
        strSqlCmd += "group by feuilleRoute.NoDocument, detDocu.NoProduit;";
        String[] aArgs = { idCompagnie, idEntrepot, pNoClient };
        return oBd.query(strSqlCmd, aArgs);
    }

    /**
     * Returns one row per detail line, with the header columns repeated on each. A document
     * without detail lines does not appear.
     */
    public Cursor getDocusParClient( String pNoClient ) {
        BdCalbefen oBd = new BdCalbefen(contexte);
        String strSqlCmd = "Select feuilleRoute.noClient, feuilleRoute.nomClient, feuilleRoute.adresse, " +
                "feuilleRoute.ville, feuilleRoute.codePostal, feuilleRoute.NoDocument, " +
                "feuilleRoute.TypeDocument ,feuilleRoute.nomDocu, feuilleRoute.MontantCod, " +
                "detDocu.NoProduit, detDocu.Description, detDocu.QteLivrer ";
        strSqlCmd += "From feuilleRoute ";
        strSqlCmd += "Inner Join detDocu on feuilleRoute.NoDocument = detDocu.NoDocument ";
        strSqlCmd += "Where feuilleRoute.status=0 And feuilleRoute.noCompagnie=? And feuilleRoute.noEntrepot=? " +
                "And feuilleRoute.noClient=?;";
        String[] aArgs = { idCompagnie, idEntrepot, pNoClient};
        return oBd.query(strSqlCmd, aArgs);
    }

    // La liste de signatture const d'un mot concatene les noms des signataires separes par un pipe
    public String getStrSignataires( String pNoCompteClient ) {
        BdCalbefen oBd = new BdCalbefen(contexte);
        String strSqlCmd = "Select strSignataires From signataires ";
        strSqlCmd += " Where reference=?;";
        String[] aArgs = new String[1];
        aArgs[0] = pNoCompteClient;
        String strNomsSignataires = "";
        Cursor rs = oBd.query(strSqlCmd, aArgs);
        if ( ( rs != null ) && ( rs.moveToFirst() ) ) {
            strNomsSignataires = rs.getString(0);
        }
        if ( !rs.isClosed() ) {
            rs.close();
        }
        return strNomsSignataires;
    }

    /**
     * Builds one label per client for the status-0 route, ordered by NoSequense. The grouping
     * includes ramassages, so a client with both RMA/AJP/NRP1 documents and other documents
     * appears twice, once with the arrow.
     */
    public List<String> getListeClients() {
        BdCalbefen oBd = new BdCalbefen(contexte);
        List<String> listeClients = new ArrayList<>();
        String strSqlCmd = "select noClient, nomClient, adresse, ville, ";
        strSqlCmd += "CASE TypeDocument WHEN \"RMA\" THEN 1 WHEN \"AJP\" THEN 1 WHEN \"NRP1\" THEN 1 ELSE 0 END as ramassages "; 
        strSqlCmd += "From feuilleRoute Where status=0 ";
        strSqlCmd += "And noCompagnie=? And noEntrepot=? ";
        strSqlCmd += "group by feuilleRoute.noClient, ramassages ";  
        strSqlCmd += "Order By feuilleRoute.NoSequense;";
        String[] aArgs = {idCompagnie, idEntrepot};
        Cursor rs = oBd.query(strSqlCmd, aArgs);
        if ( ( rs != null ) && ( rs.moveToFirst() ) ) {
            int iCompt = 0;
            do {
               // Column 4 is ramassages. A pickup row for client C42 named Client A at 1 Main St
               // gives "↑Client A, 1 Main St [C42]", and any other row gives the same label
               // without the arrow.
               String strElement = ( rs.getInt(4) == 1 ) ? "\u2191":"";  // flitche vers le haut
            		   strElement += rs.getString(1) +
                        ", " + rs.getString(2) +
                        " [" + rs.getString(0) + "]";
               // iCompt always equals the list size at this point, so each label is appended in
               // cursor order.
               listeClients.add(iCompt++, strElement);
            } while ( rs.moveToNext() );
        }
        if ( !rs.isClosed() ) {
            rs.close();
        }
        return listeClients;
    }

    // Chargement de la feuille de route du livreur
    public void loadFeuilleRoute(final InterfaceBooleenne pListener) {
        nettoyerFeuilleRoute();
        // This local Configuration shadows the field. The user and truck ids are read at call
        // time, while idEntrepot comes from construction.
        Configuration oConfig = new Configuration(contexte);
        String strUsagerID = oConfig.getParam("idUsager");
        String strCamionID = oConfig.getParam("idCamion");
        JSONObject oDataFeuilleRoute = new JSONObject();
        try {
            oDataFeuilleRoute.put("idEntrepot", idEntrepot);
            oDataFeuilleRoute.put("idLivreur", strUsagerID);
            oDataFeuilleRoute.put("idCamion", strCamionID);
            // The documents still to deliver are removed before this request is sent, so a failed
            // or empty download leaves the device with no deliveries rather than the previous route.
            new Transmission2Calbefen(contexte, 3, 1, "getRoutesLivreur", oDataFeuilleRoute, 3, new InterpreteResultat() {
                public void interpreter(String lechargement) {
                    // A null or empty reply shows the download failure toast, and nothing is
                    // parsed.
                    if ( ( lechargement != null ) && ( !lechargement.isEmpty() ) ) {
                        try {
                            JSONObject oRes = new JSONObject(lechargement);
                            // getString throws JSONException when validationStatus is missing. The
                            // catch below only logs it, so no toast is shown in that case.
                            String strVStatus = oRes.getString( "validationStatus" ).trim(); // acheminement de retour du json
                            // Only the value 1 starts the background load. Any other number shows
                            // the no-delivery toast.
                            if ( ( strVStatus != null ) && ( !strVStatus.isEmpty() ) && ( Integer.parseInt(strVStatus) == 1 ) ) {
                                // The whole reply is handed on, and FeuilleRoute reads its
                                // lesDocuments and signataires members.
                                new FeuilleRoute( pListener ).execute(lechargement);
                                // The listener receives the result in onPostExecute, once
                                // doInBackground has finished.
                            }
                            else oTools.msgToast( contexte, contexte.getString( R.string.sync_downdload ) + contexte.getString( R.string.msg_sanslivraison ), true );
                        } catch ( JSONException ex ) {
                            Log.d( TAGLOG, "loadFeuilleRoute() -> JSONException: " + ex.getMessage() );
                        }
                    }
                    else {
                        oTools.msgToast( contexte, contexte.getString( R.string.sync_downdload ) + contexte.getString( R.string.msg_echec ), true );
                    }
                }
            });
        } catch ( JSONException ex ) {
            Log.d( TAGLOG, "loadFeuilleRoute() -> JSONException: " + ex.getMessage() );
        }
    }

    // Construction du string concatene des noms des signataires
    public void setSignataires( String pNoCompteClient, String pSignataire ) {
        if ( ( pSignataire != null ) && ( !pSignataire.isEmpty() ) ) {
            String strListeSignataires = getStrSignataires(pNoCompteClient);
            // A row whose stored list is empty counts as absent, so an insert is attempted instead
            // of an update.
            boolean existe = ( ( strListeSignataires != null ) && ( !strListeSignataires.isEmpty() ) );
            if ( ( strListeSignataires != null ) && ( !strListeSignataires.isEmpty() ) ) {
                // Each listed name is compared whole, so only a name already present is not
                // appended.
                if ( ! Arrays.asList( strListeSignataires.split("\\|") ).contains(pSignataire) ) {
                    strListeSignataires += "|" + pSignataire;
                }
            } else {
                strListeSignataires = pSignataire;
            }
            // On met a jour la liste des signataires dans la table signataires
            ContentValues cData2Bd = new ContentValues();
            String strWhere = "reference=?";
            String[] aArgs = new String[1];
            aArgs[0] = pNoCompteClient;
            cData2Bd.put("strSignataires", strListeSignataires);
            // Updates the existing row by reference, or inserts a new row carrying the reference
            // and the one-name list.
            if ( existe ) {
                new BdCalbefen(contexte).updateRecCond("signataires", cData2Bd, strWhere, aArgs);
            } else {
                cData2Bd.put("reference", pNoCompteClient);
                new BdCalbefen(contexte).insertRec("signataires", cData2Bd);
            }
        }
    }

    /**
     * onPreExecute shows the dialog on the UI thread, doInBackground writes the tables, and
     * onPostExecute dismisses the dialog, tells the listener and shows the completion toast
     * whatever the outcome.
     */
    private class FeuilleRoute extends AsyncTask<String, Void, Boolean> {
        /**
         * Set by doInBackground, then overwritten with the same result in onPostExecute.
         */
        private boolean fait = false;
        private final InterfaceBooleenne listener;

        FeuilleRoute( InterfaceBooleenne pListener ) {
            listener = pListener;
        }

        /**
         * Returns false until doInBackground has stored something.
         */
        public boolean ilEfait() {
            return fait;
        }

        @Override
        protected void onPreExecute() {
            startProgressBar();
        }

        /**
         * The reply must start with "{". getString throws when lesDocuments or signataires is
         * missing, which leaves the result false. The result is true when either part is stored:
         * documents stored with signers "{}" gives iNbr 1, so true.
         */
        protected Boolean doInBackground( String... params ) {
            String strFeuille = params[0];
            Log.d( TAGLOG, "doInBackground() -> strFeuilleRoute=" + strFeuille );
            if ( ( strFeuille != null ) && ( !strFeuille.isEmpty() ) && ( strFeuille.substring( 0, 1 ).equals( "{" ) ) ) {
                try {
                    JSONObject oRoutes = new JSONObject(strFeuille);
                    int iNbr = 0;
                    // For a nested object, org.json's getString returns its JSON text, which the
                    // first-character check and the update methods then parse again.
                    String strDocuments = oRoutes.getString( "lesDocuments" );
                    String strSignataires = oRoutes.getString( "signataires" );

                    // s'il ya un contenu d'un document
                    if ( ( strDocuments != null ) && ( !strDocuments.isEmpty() ) && ( strDocuments.substring( 0, 1 ).equals( "{" ) ) ) {
                        // Documents are written before signers, so a signer failure does not undo
                        // the route.
                        if ( updateFeuilleRoute( strDocuments ) ) {
                            iNbr++;
                        }
                    }
                    // s'il ya un contenu de signataires
                    if ( ( strSignataires != null ) && ( !strSignataires.isEmpty() ) && ( strSignataires.substring( 0, 1 ).equals( "{" ) ) ) {
                        if ( updateSignataires( strSignataires ) ) {
                            iNbr++;
                        }
                    }
                    if ( iNbr > 0 ) {
                        fait = true;
                    }

                } catch ( JSONException ex ) {
                    Log.d( TAGLOG, "doInBackground() -> JSONException: " + ex.getMessage() );
                }
            }
            return fait;
        }

        /**
         * Runs on the UI thread, so the dialog, the listener and the toast are all touched there.
         */
        protected void onPostExecute( Boolean fait ) {
            this.fait = fait;
            Log.d( TAGLOG, "onPostExecute() -> fait=" + fait );
            finProgressBar();
            // The listener must not be null, or this call throws after the dialog is dismissed.
            listener.wasMade( fait );
            Toast.makeText( contexte, contexte.getString( R.string.msg_update_completed ), Toast.LENGTH_LONG ).show();
        }
    }

    // Bloc de reqquette de la base de donnees
    private void nettoyerFeuilleRoute() {
        // on ouvre la base de donnees et on efface tous les rapports et details, sauf les documents
        // livrés pas encore envoyés (status 1), que la prochaine synchronisation envoie
        BdCalbefen oBd = new BdCalbefen(contexte);
        oBd.deleteWhere( "feuilleRoute", "status<>?", new String[]{ "1" } );
        oBd.delAllRecord( "detDocu" );
        oBd.close();
    }
    
    /**
     * Returns true once the signers are stored, so the result adds to the count in
     * doInBackground.
     */
    private boolean updateSignataires( String pJsonSignataires ) {
        boolean fait = false;

        // on analyse le lechargement des signataires
        if ( ( pJsonSignataires != null ) && ( !pJsonSignataires.isEmpty() ) && ( pJsonSignataires.substring( 0, 1 ).equals( "{" ) ) ) {
            try {
                JSONObject oSignataires = new JSONObject(pJsonSignataires);
                if ( oSignataires.length() > 0 ) {
                    BdCalbefen oBd = new BdCalbefen(contexte);
                    // The table is emptied first, outside the transaction, so the inserts that
                    // follow rebuild it from this payload alone.
                    oBd.delAllRecord("signataires");
                    SQLiteDatabase checkDB = oBd.getDbMW();
                    // All the inserts share one transaction and commit together at
                    // setTransactionSuccessful.
                    checkDB.beginTransactionNonExclusive();

                    // On traite ici les signataires
                    String strExec = "INSERT OR REPLACE INTO signataires ( reference, strSignataires ) VALUES ( ?, ? );";
                    SQLiteStatement cmd = checkDB.compileStatement(strExec);

                    Iterator<String> iterator = oSignataires.keys();
                    while ( iterator.hasNext() ) {
                        String noDeLeClient = iterator.next();
                        // Each key is a client reference, and its value is stored as is, in the
                        // pipe-separated form that getStrSignataires and setSignataires read.
                        String strNomsSignataires = oSignataires.getString(noDeLeClient);
                        cmd.bindString(1, noDeLeClient);
                        cmd.bindString(2, strNomsSignataires);
                        cmd.execute();
                        cmd.clearBindings();
                    }
                    checkDB.setTransactionSuccessful();
                    checkDB.endTransaction();
                    checkDB.close();
                    oBd.close();
                    fait = true;
                }
            } catch (JSONException ex) {
                Log.d( TAGLOG, "updateSignataires() -> JSONException: " + ex.getMessage() );
            }
        }

        return fait;
    }

    /**
     * Returns true only when at least one header was inserted. It parses the payload as an object
     * keyed by document sequence, each value holding a document and its lesProduits object.
     */
    private boolean updateFeuilleRoute( String pJsonDocuments ) {
        boolean fait = false;
        try {
            if ( ( pJsonDocuments != null ) && ( !pJsonDocuments.isEmpty() ) && ( pJsonDocuments.substring( 0, 1 ).equals( "{" ) ) ) {
                JSONObject oDocuments = new JSONObject(pJsonDocuments);
                if ( oDocuments.length() > 0 ) {
                    // The tables are cleaned a second time (delivered documents not yet sent stay),
                    // but only when the payload holds at least one document. An empty object "{}"
                    // keeps whatever is already stored.
                    nettoyerFeuilleRoute();
                    // on ouvre la base de donnees
                    BdCalbefen oBd = new BdCalbefen(contexte);
                    SQLiteDatabase checkDB = oBd.getDbMW();
                    // The finally block always ends the transaction and closes both handles. A
                    // JSONException inside the loop skips setTransactionSuccessful, so every
                    // insert of this call is rolled back, while the cleaning above stays done.
                    checkDB.beginTransactionNonExclusive();

                    // on insere
                    String strExec = "INSERT OR REPLACE INTO feuilleRoute";
                    strExec += " ( NoSequense, noCompagnie, noEntrepot, NoLot, TypeDocument, nomDocu, NoDocument," +
                               " noClient, nomClient, adresse, ville, codePostal, eMail, MontantCod, status ) VALUES" +
                               " ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? );";

                    // The two compiled statements are reused for every row, and clearBindings
                    // after each execute resets their parameters.
                    SQLiteStatement cmdDocu = checkDB.compileStatement(strExec);
                    strExec = "INSERT OR REPLACE INTO detDocu";
                    strExec += " ( NoSequense, NoDocument, NoProduit, Description, QteLivrer ) VALUES ( ?, ?, ?, ?, ? );";
                    SQLiteStatement cmdDetail = checkDB.compileStatement(strExec);
                    int iNbrInserted = 0;
                    try {
                    Iterator<String> iteratorDocu = oDocuments.keys();
                    while ( iteratorDocu.hasNext() ) {
                        // The key becomes NoSequense on both the header and its lines, and it
                        // drives the route order in getItineraire and getListeClients.
                        String noSequense = iteratorDocu.next();
                        if ( ( noSequense != null ) && ( !noSequense.isEmpty() ) ) {
                            // Mis a jour du document
                            String jsonDocument = oDocuments.getString(noSequense);
                            if ( ( jsonDocument != null ) && ( !jsonDocument.isEmpty() ) ) {
                                JSONObject oDocu = new JSONObject(jsonDocument);
                                String noCompagnie = oDocu.getString("noCompagnie");
                                String noEntrepot = oDocu.getString("noEntrepot");
                                String NoLot = oDocu.getString("No_Lot");
                                String TypeDocument = oDocu.getString("TypeDocument");
                                String TypeDoc = oDocu.getString("nomDocu");
                                String NoDocument = oDocu.getString("NoDocument");
                                // A delivered document not yet sent keeps its row, signature included.
                                if ( DatabaseUtils.queryNumEntries( checkDB, "feuilleRoute", "NoDocument=? and status=?", new String[]{ NoDocument, "1" } ) > 0 ) continue;
                                String idClient = oDocu.getString("noClient");
                                String nomClient = oDocu.getString("nomClient");
                                String adresse = oDocu.getString("adresse");
                                String ville = oDocu.getString("ville");
                                // Underscores are removed before trimming: "A1B_ " becomes "A1B".
                                String codePostal = oDocu.getString("codePostal").replace( "_", "" ).trim();
                                String eMail = oDocu.getString("courriel").trim();
                                String montantCod = oDocu.getString("MontantCod");
                                String strLesProduits = oDocu.getString("lesProduits");
                                // An empty COD amount is stored as "0".
                                if ( ( montantCod == null ) || ( ( montantCod != null ) && ( montantCod.isEmpty() ) ) ) montantCod="0";

                                cmdDocu.bindString(1, noSequense);
                                cmdDocu.bindString(2, noCompagnie);
                                cmdDocu.bindString(3, noEntrepot);
                                cmdDocu.bindString(4, NoLot);
                                cmdDocu.bindString(5, TypeDocument);
                                cmdDocu.bindString(6, TypeDoc);
                                cmdDocu.bindString(7, NoDocument);
                                cmdDocu.bindString(8, idClient);
                                cmdDocu.bindString(9, nomClient);
                                cmdDocu.bindString(10, adresse);
                                cmdDocu.bindString(11, ville);
                                cmdDocu.bindString(12, codePostal);
                                cmdDocu.bindString(13, eMail);
                                cmdDocu.bindString(14, montantCod);
                                // Every inserted document starts at status 0, the state the route
                                // queries select.
                                cmdDocu.bindString(15, "0");
                                cmdDocu.execute();
                                cmdDocu.clearBindings();
                                // Only headers are counted, and this count decides the result and
                                // the timestamp below.
                                iNbrInserted++;
						
                                // on sauvegarde tous les produits du document
                                Log.d( TAGLOG, "updateFeuilleRoute() -> strProduits= " + strLesProduits );
                                // Product keys are used only to reach each product. The detail
                                // rows take their order from the document's sequence.
                                if ( ( strLesProduits != null ) && ( !strLesProduits.isEmpty() ) ) {
                                    JSONObject oProds = new JSONObject(strLesProduits);
                                    Iterator<String> iterator = oProds.keys();
                                    while ( iterator.hasNext() ) {
                                        String noSeq2Produit = iterator.next();
                                        if ( ( noSeq2Produit != null ) && ( !noSeq2Produit.isEmpty() ) ) {
                                            String strProduit = oProds.getString( noSeq2Produit );
                                            if ( ( strProduit != null ) && ( !strProduit.isEmpty() ) ) {
                                                JSONObject oProd = new JSONObject(strProduit);
                                                String NoProduit = oProd.getString("NoProduit");
                                                String Description = oProd.getString("Description");
                                                String QteLivrer = oProd.getString("QteLivrer");
                                                // An empty quantity is stored as "0", so the sum
                                                // queries still see a number.
                                                if ( ( QteLivrer == null ) || ( QteLivrer.isEmpty() ) ) QteLivrer = "0";
                                                // les details portent la sequence du document
                                                cmdDetail.bindString(1, noSequense);
                                                cmdDetail.bindString(2, NoDocument);
                                                cmdDetail.bindString(3, NoProduit);
                                                cmdDetail.bindString(4, Description);
                                                cmdDetail.bindString(5, QteLivrer);
                                                cmdDetail.execute();
                                                cmdDetail.clearBindings();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Reached only when the whole loop finished without an exception.
                    checkDB.setTransactionSuccessful();
                    } finally {
                    checkDB.endTransaction();
                    checkDB.close();
                    oBd.close();
                    }
                    // A payload whose documents were all skipped as status 1 returns false and
                    // leaves updateFeuilleR unchanged.
                    if ( iNbrInserted > 0 ) {
                        fait = true;
                        oConfig.setParam( "updateFeuilleR", oConfig.getMaintenant() );
                    }
                }
            }
        } catch ( JSONException ex ) {
            Log.d( TAGLOG, "updateFeuilleRoute() -> JSONException: " + ex.getMessage() );
        }
        return fait;
    }

    //Declare dialog loading
    private void startProgressBar(){
        pDialog = new ProgressDialog(contexte);
        pDialog.setTitle(contexte.getString(R.string.msg_sinc));
        pDialog.setMessage(contexte.getString(R.string.msg_wait1moment));
        pDialog.setCancelable(false);
        pDialog.setIndeterminate(true);
        pDialog.show();
    }

    //Finish dialog loading
    private void finProgressBar(){
        pDialog.dismiss();
    }
}
