/*
 * Keeps local SQLite tables of remisage data in step with a remote service, and pushes locally
 * saved receptions and movements back to it. Downloads go through Transmission2Calbefen, whose
 * callback hands the reply text to the UpdateRemisage AsyncTask. That task parses the delimited
 * text, rewrites remisage/remisageDetail or remisage2Invent inside one transaction, and stores
 * timestamps in Configuration. Uploads first write a row locally in remReception or
 * remDeplacements, and remove it only when the server answers 1, so the envoyer methods can resend
 * what remains. Lookups open a BdCalbefen per call and return cursors the caller must close.
 */
package com.calbefen.m_calbefen;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class Remisage
{
    /**
     * Context behind every BdCalbefen and Configuration instance, string resources, toasts and the
     * progress dialog. On Android a ProgressDialog can only be shown from a window-backed context
     * such as an Activity, so UpdateRemisage runs need one.
     */
    private Context contexte;
    /**
     * Application object cast to Outils. Its isConnected() gates every network call, its
     * getMaintenant() supplies the timestamps saved after updates, and it shows the toasts.
     */
    private Outils oTools;
    /**
     * Dialog created by startProgressBar and dismissed by finProgressBar. It is one field shared
     * by every UpdateRemisage run, so it only refers to the dialog created last.
     */
    private ProgressDialog pDialog;
    /**
     * Warehouse id read once from the idEntrepot configuration parameter at construction; later
     * changes to that parameter are not seen by this instance. loadRemisage2Inventorier uses it,
     * and saveReception adds it to the uploaded reception.
     */
    private String idEntrepot;
    /**
     * Holds the outcome of the most recent UpdateRemisage run started by loadRemisage; false until
     * one completes.
     */
    private boolean updateOk=false;
    private final String TAGLOG = Remisage.class.getSimpleName();

    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    Remisage( Context context ) {
        // Reads the warehouse id from Configuration and takes the application object. The cast
        // fails with ClassCastException unless the application class is Outils.
        this.contexte = context;
        Configuration oConfig  = new Configuration(context);
        this.idEntrepot = oConfig.getParam("idEntrepot");
        if( oTools == null ){
            oTools = (Outils) context.getApplicationContext();
        }
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public Cursor getAllRemisage(){
        // Returns every remisage row with all columns, with no filter or order; the caller owns
        // the cursor and must close it. compterRemisages counts through this method.
        Cursor cRemisage = null;
        String[] champs = new String[]{"*"};
        String[] param  = new String[]{};
        BdCalbefen oDb = new BdCalbefen(contexte);
        cRemisage = oDb.getRecord("remisage", champs, "", param, "", null, "");
        return cRemisage;
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public Cursor getWorkorder( String workorder){
        // Returns null for a null or empty work order, without any query. Otherwise the inner join
        // gives one row per remisageDetail line of that work order, each repeating the header
        // columns, so a header with no detail line yields an empty cursor.
        Cursor cReq = null;
        if( workorder != null && !workorder.isEmpty() ) {
            String[] param = new String[]{workorder};
            String sql;
            // The work order is bound through the ? placeholder rather than placed in the SQL
            // text, so quotes in it cannot change the statement.
            sql  = "Select remisage.idEntrepot, remisage.workOrder, remisage.idRemisage, remisage.idClient, remisage.nomClient, ";
            sql += "remisage.qteSystem, remisage.etat, remisageDetail.ind, remisageDetail.idEmplacement , remisageDetail.descPrd, ";
            sql += "remisageDetail.grandeur, remisageDetail.epaisseur ";
            sql += "From remisage ";
            sql += "Inner Join remisageDetail on remisage.workOrder = remisageDetail.workOrder ";
            sql += "Where remisage.workOrder=? ;";

            BdCalbefen oDb = new BdCalbefen(contexte);
            // query runs this raw SQL with the bound work order; the returned cursor belongs to
            // the caller.
            cReq = oDb.query(sql, param);
        }
        return cReq;
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public boolean existeWorkorder( String workorder ){
        // True only when the join in getWorkorder returns a row, so a remisage header without any
        // detail line is reported as missing. Null or empty input gives false.
        boolean existe = false;
        if( workorder != null && !workorder.isEmpty() ) {
            Cursor curseur = this.getWorkorder(workorder);
            if (curseur != null) {
                if (curseur.moveToFirst()) existe = true;
            }
            if (!curseur.isClosed())
                curseur.close();
        }
        return existe;
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public int compterRemisages(){
        // Counts all remisage rows through getAllRemisage. getCount is read only after moveToFirst
        // succeeds, so an empty table gives 0.
        int qte=0;
        Cursor cReq = this.getAllRemisage();
        if( cReq!=null && cReq.moveToFirst() )
            qte = cReq.getCount();
        if(!cReq.isClosed())
            cReq.close();
        return qte;
    }
    //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public int compterRemisages2Inv(){
        // Same count for remisage2Invent, the list rebuilt by UpdateRemisage type 3. An empty
        // table gives 0.
        int nbre  = 0;
        String[] champs  = {"*"};
        String cond  = "";
        String[] param   = {};

        BdCalbefen oDb = new BdCalbefen(contexte);
        Cursor cReq = oDb.getRecord("remisage2Invent", champs, cond, param, "", null, "");
        if (cReq != null && cReq.moveToFirst()) nbre = cReq.getCount();
        if (!cReq.isClosed()) cReq.close();
        return nbre;
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public Cursor getItem( String idEntrepot, String idRemisage  ){
        // Returns null unless both ids are non-empty; otherwise a cursor over the remisage rows
        // matching warehouse and remisage id, which the caller closes. The idEntrepot parameter
        // shadows the field, so the configured warehouse is not used here.
        Cursor cReq = null;
        if( idEntrepot != null && !idEntrepot.isEmpty() && idRemisage != null && !idRemisage.isEmpty() ) {
            String groupBy = null;
            String having   = null;
            String[] champs  = {"*"};
            String cond       = "idEntrepot=? and idRemisage=?";
            String[] param   = {idEntrepot, idRemisage};

            BdCalbefen oDb = new BdCalbefen(contexte);
            cReq = oDb.getRecord("remisage", champs, cond, param, groupBy, having, null);
        }
        return cReq;
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public boolean itemIsValid( String idEntrepot, String idRemisage  ){
        // True when getItem finds at least one row. Null or empty ids make getItem return null,
        // which gives false without a query.
        Cursor cReq = this.getItem(idEntrepot, idRemisage);
        boolean isValid = false;
        if( cReq!=null && cReq.moveToFirst() )
            isValid = true;
        if( cReq!=null && !cReq.isClosed() )
            cReq.close();
        Log.d(TAGLOG, "itemIsValid: isValid="+isValid+" -> idEntrepot="+idEntrepot+" -> idRemisage="+idRemisage );
        return isValid;
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public boolean remisageExisteInListe2Inventorier( String idEntrepot, String idRemisage  ){
        // Checks whether the remisage appears in the inventory list that UpdateRemisage type 3
        // writes into remisage2Invent. False when either id is empty.
        boolean existe = false;
        if( idEntrepot != null && !idEntrepot.isEmpty() && idRemisage != null && !idRemisage.isEmpty() ) {
            String[] champs  = {"*"};
            String cond  = "idEntrepot=? and idRemisage=?";
            String[] param   = {idEntrepot, idRemisage};

            BdCalbefen oDb = new BdCalbefen(contexte);
            Cursor cReq = oDb.getRecord("remisage2Invent", champs, cond, param, null, null, null);
            if (cReq != null && cReq.moveToFirst()) existe = true;
            if (!cReq.isClosed()) cReq.close();
        }
        return existe;
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public void loadRemisage( String idEntrepot, int type ){
        // Two-argument form: the same download without a completion callback.
        loadRemisage( idEntrepot, type, null );
    }
    public void loadRemisage( String idEntrepot, int type, final InterfaceBooleenne ilEstFini ){
        // type 1 asks for everything, with an empty date; UpdateRemisage then wipes remisage and
        // remisageDetail and inserts the action-1 records. type 2 sends the updateRemisage
        // timestamp from the last successful update and applies only action-2 deletions. Other
        // values also send an empty date and are passed on to UpdateRemisage unchanged.
        Log.d(TAGLOG, "loadRemisage() -> idEntrepot="+idEntrepot+" -> type="+type);
        // Does nothing, and never calls ilEstFini, when the id is empty or Outils reports no
        // connection.
        if( idEntrepot != null && !idEntrepot.isEmpty() && oTools.isConnected() ) {
            JSONObject jsonDataSend = new JSONObject();
            try {
                String lastUpdate="";
                if( type == 2 ) lastUpdate = new Configuration(contexte).getParam("updateRemisage");
                // Example: type 2 with updateRemisage unset sends an empty date, the same request
                // as type 1, but the reply is still processed as type 2, so only deletions are
                // applied.
                if( type == 1 || lastUpdate==null || lastUpdate.isEmpty() ) lastUpdate = "";
                jsonDataSend.put("idEntrepot", idEntrepot );
                jsonDataSend.put("date", lastUpdate );
                // Sends idEntrepot and date as JSON to the getRemisage action; the reply text
                // reaches interpreter below.
                new Transmission2Calbefen(contexte, 3, 3, "getRemisage",
                        jsonDataSend, 3, new InterpreteResultat() {
                    @Override
                    public void interpreter(String strRemisage) {
                        try {
                            Log.d(TAGLOG, "loadRemisage(): strRemisage="+strRemisage );
                            // execute starts the task, and get() waits for doInBackground to
                            // finish, so updateOk and ilEstFini receive its true or false result.
                            // When get is interrupted or the task throws, only a log line is
                            // written and ilEstFini is not called.
                            UpdateRemisage updtRemisage = (UpdateRemisage) new UpdateRemisage(type).execute(strRemisage);
                            updateOk = updtRemisage.get();
                            if( ilEstFini != null ) ilEstFini.wasMade( updateOk );
                        } catch (ExecutionException e1) {
                            Log.d(TAGLOG, "loadRemisage() -> ExecutionException: "+e1.getMessage());
                        } catch (InterruptedException e1) {
                            Log.d(TAGLOG, "loadRemisage() -> InterruptedException: "+e1.getMessage());
                        }
                    }
                });
            } catch (JSONException e) {
                Log.d(TAGLOG, "loadRemisage() -> JSONException: "+e.getMessage());
            }
        }
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public void loadRemisage2Inventorier( final InterfaceBooleenne ilEstFini ){
        // Uses the warehouse id captured at construction, not a parameter. ilEstFini is called
        // without a null check, so a caller must pass one.
        Log.d(TAGLOG, "loadRemisage2Inventorier() -> idEntrepot="+idEntrepot );
        if( idEntrepot != null && !idEntrepot.isEmpty() && oTools.isConnected() ) {
            JSONObject jsonDataSend = new JSONObject();
            try {
                jsonDataSend.put("idEntrepot", idEntrepot );
                // Requests the inventory list for the warehouse; the reply is handed whole to
                // UpdateRemisage.
                new Transmission2Calbefen(contexte, 3, 3, "getRemisage2Inventorier",
                        jsonDataSend, 3, new InterpreteResultat() {
                    @Override
                    public void interpreter(String strRemisage) {
                        try {
                            Log.d(TAGLOG, "loadRemisage2Inventorier(): strRemisage="+strRemisage );
                            // Type 3 replaces remisage2Invent and remInventaire with the reply,
                            // and the boolean from doInBackground goes straight to ilEstFini.
                            UpdateRemisage updtRemisage = (UpdateRemisage) new UpdateRemisage(3).execute(strRemisage);
                            ilEstFini.wasMade( updtRemisage.get() );
                        }
                        catch (ExecutionException e1) {
                            Log.d(TAGLOG, "loadEmplacements() -> ExecutionException: "+e1.getMessage());
                        }
                        catch (InterruptedException e1) {
                            Log.d(TAGLOG, "loadEmplacements()-> InterruptedException: "+e1.getMessage());
                        }
                    }
                });
            }
            catch (JSONException e1) {
                Log.d(TAGLOG, "loadRemisage2Inventorier() -> JSONException: "+e1.getMessage());
            }
        }
    }
    //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private class UpdateRemisage extends AsyncTask<String, Void, Boolean>
    {
        /**
         * Parse mode: 1 full reload, 2 deletions, 3 inventory list. A value of 0 or less makes
         * doInBackground return false without opening the database, and values above 3 match no
         * case.
         */
        int type=0;
        /**
         * Number of records applied in this run; doInBackground reports success only when it is
         * above zero.
         */
        int qteLignes = 0;
        //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        UpdateRemisage( int type ) {
            this.type = type;
        }
        //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground and shows the non-cancellable dialog
            // that onPostExecute dismisses.
            startProgressBar();
        }
        //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        @Override
        protected Boolean doInBackground(String... arg0)
        {
            boolean fait = false;
            // arg0[0] is the raw reply text; a null or empty reply returns false without touching
            // the database.
            String strJSON = arg0[0];
            if( this.type>0 && strJSON!=null && !strJSON.isEmpty() ) {
                BdCalbefen oDb = new BdCalbefen(contexte);
                switch (this.type) {
                    case 1:
                    case 2:
                        // The reply is processed only if $00$ occurs after position 0. A reply
                        // without it, or starting with it, leaves the tables unchanged and returns
                        // false.
                        if (strJSON.indexOf("$00$") > 0) {
                            if( this.type == 1 ) {
                                // Full reload: both tables are emptied before parsing, so a reply
                                // whose records all fail the checks below leaves them empty while
                                // fait stays false.
                                oDb.delAllRecord("remisage");
                                oDb.delAllRecord("remisageDetail");
                            }
                            // réécriture de la matrice dans la base de données.
                            SQLiteDatabase db = oDb.getDbMW();
                            // All inserts share one non-exclusive transaction on the connection
                            // from getDbMW. The two statements are compiled once and rebound for
                            // each row.
                            db.beginTransactionNonExclusive();
                            SQLiteStatement statRemisage = db.compileStatement("INSERT OR REPLACE INTO remisage ( idEntrepot, workOrder, idRemisage, idClient, nomClient, qteSystem , etat ) VALUES  ( ?, ?, ?, ?, ?, ?, ? );");
                            SQLiteStatement statRemisageD = db.compileStatement("INSERT OR REPLACE INTO remisageDetail ( workOrder, ind, idEmplacement, descPrd, grandeur, epaisseur ) VALUES  ( ?, ?, ?, ?, ?, ? );");

                            // Record layout:
                            // action|idEntrepot|workOrder|idRemisage|idClient|nomClient|qteSystem|details,
                            // records separated by $00$. Example:
                            // 1|E1|W5|R9|C2|Nom|4|A1~P~225~8$01$A2~P~225~8$00$ yields one record
                            // whose details give two remisageDetail rows.
                            String[] lignes = strJSON.split("\\$00\\$");
                            for (String strLigne : lignes) {
                                if (strLigne != null && !strLigne.isEmpty()) {
                                    String[] champs = strLigne.split("\\|");
                                    // Records with fewer than eight fields or an empty work order
                                    // are skipped and not counted.
                                    if( champs.length>=8 ){
                                        if (champs[2] != null && !champs[2].isEmpty()) {
                                            String action  = champs[0].trim();
                                            String idEntrepot  = champs[1].trim();
                                            String workOrder  = champs[2].trim();
                                            String idRemisage  = champs[3].trim();
                                            String idClient    = champs[4].trim();
                                            String nomClient  = champs[5].trim();
                                            String qteSystem = champs[6].trim();
                                            // Details are separated by $01$, and each holds
                                            // idEmplacement~descPrd~grandeur~epaisseur.
                                            String[] strDetail = champs[7].trim().split("\\$01\\$");
                                            String[] whereArgs = {workOrder};
                                            // A full reload inserts only action 1 records, and
                                            // type 2 applies only action 2 records, so any other
                                            // action is ignored in each mode.
                                            if( this.type == 1 && action.equals("1")  ) {
                                                statRemisage.bindString(1, idEntrepot);
                                                statRemisage.bindString(2, workOrder);
                                                statRemisage.bindString(3, idRemisage);
                                                statRemisage.bindString(4, idClient);
                                                statRemisage.bindString(5, nomClient);
                                                statRemisage.bindString(6, qteSystem);
                                                // etat is always stored as 0 for downloaded rows.
                                                statRemisage.bindString(7, "0");
                                                statRemisage.execute();
                                                statRemisage.clearBindings();
                                                // The header counts as applied whether or not any of
                                                // its detail lines is valid.
                                                qteLignes++;

                                                if( strDetail.length>0 ){
                                                    // ind numbers valid details from 1 in the order
                                                    // received. With the example above A1 gets 1 and A2
                                                    // gets 2, and a skipped detail does not use up a
                                                    // number.
                                                    int i=0;
                                                    for(String strItem  : strDetail){
                                                        if (strItem != null && !strItem.isEmpty()) {
                                                            String[] items = strItem.split("~");
                                                            // Details with fewer than four ~ parts are skipped.
                                                            if( items.length>=4 ){
                                                                String idEmplacement =  items[0].trim();
                                                                String descPrd  =  items[1].trim();
                                                                String grandeur   =  items[2].trim();
                                                                String epaisseur   =  items[3].trim();
                                                                i++;
                                                                statRemisageD.bindString( 1, workOrder    );
                                                                statRemisageD.bindString( 2, String.valueOf(i) );
                                                                statRemisageD.bindString( 3, idEmplacement);
                                                                statRemisageD.bindString( 4, descPrd );
                                                                statRemisageD.bindString( 5, grandeur  );
                                                                statRemisageD.bindString( 6, epaisseur  );
                                                                statRemisageD.execute();
                                                                statRemisageD.clearBindings();
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            else if( this.type == 2 && action.equals("2") ){
                                                // Removes the header and every detail line of the
                                                // work order, and counts the record as applied.
                                                oDb.deleteWhere("remisage", "workOrder=?", whereArgs);
                                                oDb.deleteWhere("remisageDetail", "workOrder=?", whereArgs);

                                                qteLignes++;
                                            }
                                        }
                                    }
                                }
                            }
                            // The transaction is marked successful and ended after the loop, and
                            // the connection from getDbMW is then closed.
                            db.setTransactionSuccessful();
                            db.endTransaction();
                            db.close();
                            // Only when at least one record was applied is updateRemisage set to
                            // Outils.getMaintenant(), the date type 2 sends the next time.
                            fait = (qteLignes>0);
                            if( fait )
                                new Configuration(contexte).setParam("updateRemisage", oTools.getMaintenant());
                        }
                        break;
        //------------------------------------------------------------------------------------------------------------------------------------------------
                    case 3: // Nouveaux inventaires
                        // Inventory format: nLot, then $00$, then records
                        // idEntrepot|idRemisage|qteSystem separated by $01$. Example:
                        // L42$00$E1|R7|3$01$E1|R8|1 stores rows for R7 and R8, both with nLot L42.
                        if (strJSON.indexOf("$00$") > 0) {
                            // Both lists are cleared before parsing, whether or not the reply
                            // holds any valid record.
                            oDb.delAllRecord("remisage2Invent");
                            oDb.delAllRecord("remInventaire");
                            // réécriture de la matrice dans la base de données.
                            SQLiteDatabase db = oDb.getDbMW();
                            db.beginTransactionNonExclusive();
                            SQLiteStatement statRemisage2Inv = db.compileStatement("INSERT OR REPLACE INTO remisage2Invent ( idEntrepot, idRemisage, nLot, qteSystem ) VALUES  ( ?, ?, ?, ? );");
                            String[] nLotChamps = strJSON.split("\\$00\\$");
                            String nLot = nLotChamps[0];
                            // Only the text between the first and second $00$ is read. A reply
                            // ending right after $00$ splits into one element, because split drops
                            // trailing empty strings, so no row is written.
                            String[] enreg = nLotChamps.length > 1 ? nLotChamps[1].split("\\$01\\$") : new String[0];
                            for(String strEnreg  : enreg) {
                                    if (strEnreg != null && !strEnreg.isEmpty()) {
                                        String[] champs = strEnreg.split("\\|");
                                        if( champs.length>=3 ){
                                            // A record needs at least three fields and a non-empty
                                            // idRemisage to be stored.
                                            if (champs[0] != null && !champs[1].isEmpty()) {
                                                String idEntrepot = champs[0].trim(); // identifiant de l'entrepot du remisage
                                                String idRemisage = champs[1].trim();
                                                String qteSystem  = champs[2].trim();
                                                statRemisage2Inv.bindString(1, idEntrepot);
                                                statRemisage2Inv.bindString(2, idRemisage);
                                                statRemisage2Inv.bindString(3, nLot);
                                                statRemisage2Inv.bindString(4, qteSystem);
                                                statRemisage2Inv.execute();
                                                statRemisage2Inv.clearBindings();
                                                qteLignes++;
                                            }
                                        }
                                    }
                            }
                            db.setTransactionSuccessful();
                            db.endTransaction();
                            db.close();
                            // On success the batch number and the current time are saved as
                            // nLotInvtRemisage and updateRemisage2Inv.
                            fait = (qteLignes>0);
                            if( fait ){
                                new Configuration(contexte).setParam("nLotInvtRemisage", nLot);
                                new Configuration(contexte).setParam("updateRemisage2Inv", oTools.getMaintenant());
                            }
                        }
                        break;
                }
                // Closes the helper for every positive type, including types the switch does not
                // handle.
                oDb.close();
            }
            return fait;
        }
        //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
        @Override
        protected void onPostExecute(Boolean fait) {
            // Shows the update-completed toast whatever the outcome, then dismisses the dialog.
            super.onPostExecute(fait);
            oTools.msgToast(contexte,contexte.getString(R.string.msg_update_completed), false);
            Log.d(TAGLOG, "UpdateRemisage -> onPostExecute: fait="+fait);
            finProgressBar();
        }
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public String getEmplacement4Reception( String workorder, String ordInd  ){
        // Returns the idEmplacement of the remReceptionDetail row matching work order and index.
        // Returns an empty string when the work order is empty or no row matches.
        String emplacement="";
        if( workorder!=null && !workorder.isEmpty() ) {
            // A missing index defaults to "0", the index envoyerReception2Calbefen asks for.
            ordInd = (ordInd == null || ordInd.isEmpty() ? "0" : ordInd);
            String[] param = {workorder, ordInd};
            BdCalbefen oDb = new BdCalbefen(contexte);
            Cursor cReq  = oDb.query("Select idEmplacement From remReceptionDetail Where workOrder=? and ind=?;", param);
            if( cReq !=null && cReq.moveToFirst() ){
                emplacement = cReq.getString(0);
            }
            if( cReq !=null && !cReq.isClosed() )
                cReq.close();
        }
        return emplacement;
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public boolean saveReception( ContentValues cvReception ){
        // cvReception is read for workOrder, idUsager, dateReception, qteRecu, etat, observations,
        // idRemisage and idEmplacement. An empty set returns false without writing.
        Log.d(TAGLOG, "saveReception: reception="+cvReception.toString());
        boolean fait=false;
        if( cvReception.size()>0 ) {
            BdCalbefen oDb = new BdCalbefen(contexte);
            String[] whereArgs  = { cvReception.getAsString("workOrder") };
            ContentValues cv    = new ContentValues();

            // Only these columns go into remReception; idRemisage and idEmplacement are kept for
            // the detail update and the upload.
            cv.put("workOrder", cvReception.getAsString("workOrder") );
            cv.put("idUsager", cvReception.getAsString("idUsager") );
            cv.put("dateReception", cvReception.getAsString("dateReception") );
            // qteRecu is stored from a Boolean value. envoyerReception2Calbefen selects pending rows
            // with qteRecu>0.
            cv.put("qteRecu", cvReception.getAsBoolean("qteRecu") );
            cv.put("etat", cvReception.getAsInteger("etat") );
            cv.put("observations", cvReception.getAsString("observations"));
            // The return value reflects the local insert only; the upload outcome is not reported
            // to the caller.
            fait = oDb.insertRec("remReception", cv);
            if( fait ) {
                // After a successful insert, the updateReceptRem timestamp is stored and every
                // remisageDetail line of the work order gets the new idEmplacement.
                new Configuration(contexte).setParam("updateReceptRem",oTools.getMaintenant() );
                ContentValues cvEmplacement = new ContentValues();
                cvEmplacement.put("idEmplacement", cvReception.getAsString("idEmplacement"));
                oDb.updateRecCond("remisageDetail", cvEmplacement, "workOrder=?", whereArgs);
                if( oTools.isConnected() ) {
                    // The upload uses etatRemisage instead of etat and adds the warehouse id read
                    // at construction.
                    cv.remove("etat");
                    cv.put("etatRemisage", cvReception.getAsInteger("etat"));
                    cv.put("idEntrepot", this.idEntrepot);
                    cv.put("idRemisage", cvReception.getAsString("idRemisage") );
                    cv.put("idEmplacement", (cvReception.getAsString("idEmplacement")) );
                    Log.d(TAGLOG, "saveReception: champs(send)="+cv.toString());
                    sendReception2Calbefen(cv);
                }
            }
        }
        Log.d(TAGLOG, "saveReception: fait="+fait);
        return fait;
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private boolean sendReception2Calbefen(ContentValues cvReception) {
        // The one-element array lets the callback write the result. The method returns whatever
        // the array holds at that moment, which stays false unless interpreter has already run.
        final boolean[] fait = {false};
        // Nothing is sent without a connection, with an empty set, or with an empty idEntrepot or
        // idRemisage; the method then returns false.
        if( oTools.isConnected() && cvReception.size()>0 ) {
            String idEntrepot = cvReception.getAsString("idEntrepot");
            String idRemisage = cvReception.getAsString("idRemisage");
            String idEmpl      = cvReception.getAsString("idEmplacement");
            Log.d(TAGLOG, "sendInventaire2Cylabhd: idEntrepot="+idEntrepot+" -> idRemisage="+idRemisage+" -> idEmplacement="+idEmpl);
            if( idEntrepot!=null && !idEntrepot.isEmpty() && idRemisage!=null && !idRemisage.isEmpty() ) {
                final String workorder = cvReception.getAsString("workOrder");
                // Apostrophes are removed from observations through Outils.delApostrophes before
                // sending.
                String observations = Outils.delApostrophes(cvReception.getAsString("observations"));
                try {
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("idEntrepot", idEntrepot);
                    jsonData.put("idRemisage", idRemisage);
                    jsonData.put("idUsager", cvReception.getAsString("idUsager"));
                    jsonData.put("dateReception", cvReception.getAsString("dateReception"));
                    jsonData.put("etatRemisage", cvReception.getAsString("etatRemisage"));
                    jsonData.put("observations", observations);
                    jsonData.put("idEmplacement", cvReception.getAsString("idEmplacement"));

                    // Posts the reception to the updateReception action; the answer is handled in
                    // interpreter below.
                    new Transmission2Calbefen(contexte, 3, 3, "updateReception",
                            jsonData, 3, new InterpreteResultat() {
                        @Override
                        public void interpreter(String strResultat) {
                            if( strResultat!=null && !strResultat.isEmpty() ) {
                                // The server answers with a count, and only "1" counts as
                                // accepted. Only then is the local reception and its detail
                                // removed, so anything else leaves it for a later
                                // envoyerReception2Calbefen. A non-numeric answer is logged
                                // and counts as not accepted.
                                try {
                                    int qte = Integer.valueOf(strResultat.trim());
                                    fait[0] = (qte == 1);
                                } catch (NumberFormatException e) {
                                    Log.d(TAGLOG, "sendReception2Calbefen() -> NumberFormatException: "+e.getMessage());
                                }
                                if( fait[0] )
                                    enleverReception(workorder);
                            }
                        }
                    });
                } catch (JSONException e) {
                    Log.d(TAGLOG, " sendReception2Calbefen() -> EncodingException: "+e.getMessage() );
                }
            }
        }
        return fait[0];
    }
    //---------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public void envoyerReception2Calbefen(){
        if( oTools.isConnected() ) {
            String[] champs = {"*"};
            BdCalbefen oDb = new BdCalbefen(contexte);
            // Resends the receptions still in remReception that have qteRecu>0, which are those
            // not yet removed by a confirmed upload.
            Cursor cReq = oDb.getRecord("remReception", champs, "qteRecu>0", null, null, null, null);
            if( cReq!=null ){
                if( cReq.moveToFirst() ){
                    int erreurs=0;
                    do{
                        ContentValues cv = new ContentValues();
                        // Columns are read by position, so this mapping depends on the
                        // remReception column order: 0 idEntrepot, 1 workOrder, 2 idRemisage, 6
                        // idUsager, 7 dateReception, 9 observations, 10 etatRemisage.
                        cv.put("idEntrepot", cReq.getString(0) );
                        cv.put("workOrder", cReq.getString(1) );
                        cv.put("idRemisage", cReq.getString(2) );
                        cv.put("idUsager", cReq.getString(6) );
                        cv.put("dateReception", cReq.getString(7) );
                        cv.put("observations", cReq.getString(9) );
                        cv.put("etatRemisage", cReq.getString(10) );
                        // The location comes from remReceptionDetail for index 0 of the same work
                        // order, or is empty when no such row exists.
                        cv.put("idEmplacement", getEmplacement4Reception(cReq.getString(1), "0") );
                        // Stops after the second failed send. Example: with rows A, B, C, D where
                        // A and C fail, the loop ends after C, and D waits for the next call.
                        if( !sendReception2Calbefen(cv) ){
                            erreurs++;
                        }
                        if( erreurs>=2 )
                            break;
                    }while( cReq.moveToNext() );
                }
            }
            if(!cReq.isClosed())
                cReq.close();
        }
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private boolean enleverReception(String workorder){
        // Deletes the work order's remReception rows, then its remReceptionDetail rows only if the
        // first delete removed something. Returns true only when both deletes removed at least one
        // row.
        boolean fait = false;
        if( workorder!=null && !workorder.isEmpty() ) {
            String[] whereArgs = { workorder };
            fait = ( new BdCalbefen(contexte).deleteWhere("remReception", "workOrder=?", whereArgs )>0 );
            if( fait ) {
                fait = (new BdCalbefen(contexte).deleteWhere("remReceptionDetail", "workOrder=?", whereArgs) > 0);
            }
        }
        return fait;
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private boolean isNewdisplacement( String idEntrepot, String idRemisage, String idEmplacement  ){
        // True when no remDeplacements row has the same warehouse, remisage and location. Returns
        // false without querying when any of the three ids is empty.
        boolean isNew = false;
        if( idEntrepot!=null && !idEntrepot.isEmpty() && idRemisage != null && !idRemisage.isEmpty() && idEmplacement != null && !idEmplacement.isEmpty() ) {
            String[] champs = {"*"};
            String cond = "idEntrepot=? and idRemisage=? and idEmplacement=?";
            String[] param = {idEntrepot, idRemisage, idEmplacement};

            BdCalbefen oDb = new BdCalbefen(contexte);
            Cursor cReq = oDb.getRecord("remDeplacements", champs, cond, param, null, null, null);

            if (cReq != null && cReq.moveToFirst()) isNew = false;
            else isNew = true;

            if (!cReq.isClosed()) cReq.close();
        }
        return isNew;
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public JSONObject getRemisageOnline( String idEntrepot, String idRemisage, int type  ){
        // Blocks the calling thread until the service replies, so it must not run on the thread
        // that delivers the callback. Returns the remisage object when the reply has erreur equal
        // to ok and trouve equal to 1. Otherwise it returns an empty JSONObject, as it also does
        // when offline or when an id is empty.
        final JSONObject[] detailRemisage = {new JSONObject()};
        if( oTools.isConnected() && idEntrepot != null && !idEntrepot.isEmpty() && idRemisage!= null && !idRemisage.isEmpty() ) {
            try {
                JSONObject jsonData = new JSONObject();
                jsonData.put("idEntrepot", idEntrepot);
                jsonData.put("idRemisage", idRemisage);
                jsonData.put("type", type);
                // The reply is waited for: the background call (interaction 0) answers on its own thread.
                final CountDownLatch repondu = new CountDownLatch(1);
                new Transmission2Calbefen(contexte, 3, 3, "getRemisageOnline",
                        jsonData, 0, new InterpreteResultat() {
                    @Override
                    public void interpreter(String strRemisage) {
                        if( strRemisage !=null && !strRemisage.isEmpty() ){
                            try {
                                JSONObject jsonInfos = new JSONObject(strRemisage);
                                if( jsonInfos.getString("erreur").equals("ok") && jsonInfos.getInt("trouve")==1 )
                                    detailRemisage[0] = jsonInfos.getJSONObject("remisage");
                            } catch (JSONException e) {
                                Log.d(TAGLOG, "getRemisageOnline() -> JSONException: "+e.getMessage() );
                            }
                        }
                        // countDown runs after every reply, including unparsable ones, since JSON
                        // errors are caught above. await has no timeout, so the caller waits until
                        // interpreter runs.
                        repondu.countDown();
                    }
                });
                repondu.await();
            } catch (JSONException | InterruptedException e) {
                Log.d(TAGLOG, "getRemisageOnline() -> JSONException: "+e.getMessage() );
            }
        }
        return detailRemisage[0];
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public int validRemisage2Livrer( String idEntrepot, String idRemisage, int typeValidation  ){
        // Same blocking request as getRemisageOnline, also sending typeValidation. Returns
        // qtePneus from a reply with erreur ok and trouve 1, and 0 in every other case.
        final int[] qte = {0};
        if( oTools.isConnected() && idEntrepot != null && !idEntrepot.isEmpty() && idRemisage!= null && !idRemisage.isEmpty() ) {
            try {
                JSONObject jsonData = new JSONObject();
                jsonData.put("idEntrepot", idEntrepot);
                jsonData.put("idRemisage", idRemisage);
                jsonData.put("typeValidation", typeValidation);
                final CountDownLatch repondu = new CountDownLatch(1);
                new Transmission2Calbefen(contexte, 3, 3, "validRemisage2Livrer",
                        jsonData, 0, new InterpreteResultat() {
                    @Override
                    public void interpreter(String strRemisage) {
                        Log.d(TAGLOG, "validRemisage2Livrer() -> strResultat=["+strRemisage+"]" );
                        if( strRemisage!=null && !strRemisage.isEmpty() ){
                            try {
                                JSONObject jsonInfos = new JSONObject(strRemisage);
                                if( jsonInfos.getString("erreur").equals("ok") && jsonInfos.getInt("trouve")==1 )
                                    qte[0] = jsonInfos.getInt("qtePneus");
                            } catch (JSONException e) {
                                Log.d(TAGLOG, " validRemisage2Livrer() -> JSONException: "+e.getMessage() );
                            }
                        }
                        repondu.countDown();
                    }
                });
                repondu.await();
            } catch (JSONException | InterruptedException e) {
                Log.d(TAGLOG, " validRemisage2Livrer() -> JSONException: "+e.getMessage() );
            }
        }
        return qte[0];
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public boolean saveDeplacement( ContentValues cvDeplacement ){
        // Inserts the movement when no row matches its warehouse, remisage and location; otherwise
        // only idUsager and dateDeplacement of that row are updated. Empty ids or an empty set
        // return false without writing.
        boolean fait=false;
        if( cvDeplacement.size()>0 ) {
            String idEntrepot = cvDeplacement.getAsString("idEntrepot");
            String idRemisage = cvDeplacement.getAsString("idRemisage");
            String idEmplacement = cvDeplacement.getAsString("idEmplacement");
            if( idEntrepot!=null && !idEntrepot.isEmpty() && idRemisage != null && !idRemisage.isEmpty()
                    && idEmplacement != null && !idEmplacement.isEmpty() ) {
                BdCalbefen oDb = new BdCalbefen(contexte);
                if( isNewdisplacement(idEntrepot, idRemisage, idEmplacement ) ){
                    // The caller's whole set is inserted, so its keys must match remDeplacements
                    // columns.
                    fait = oDb.insertRec("remDeplacements", cvDeplacement);
                }
                else{
                    String[] whereArgs = {idEntrepot, idRemisage, idEmplacement};
                    String idUsager = cvDeplacement.getAsString("idUsager");
                    String dateDep = cvDeplacement.getAsString("dateDeplacement");
                    ContentValues cv = new ContentValues();
                    cv.put("idUsager", idUsager);
                    cv.put("dateDeplacement", dateDep);
                    fait = oDb.updateRecCond("remDeplacements", cv, "idEntrepot=? and idRemisage=? and idEmplacement=?", whereArgs);
                }
                // The upload follows only a successful local write. The local row is removed only
                // when the server answers 1, so envoyerDeplacements2Calbefen can resend the
                // leftovers.
                if( fait )
                    sendDeplacement2Calbefen(cvDeplacement);
            }
        }
        return fait;
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private boolean enleverDeplacement( String idEntrepot, String idRemisage, String idEmplacement  ){
        // Deletes the remDeplacements rows for the three ids; true when at least one was removed,
        // false without a query when any id is empty.
        boolean fait = false;
        if( idEntrepot!=null && !idEntrepot.isEmpty() && idRemisage != null && !idRemisage.isEmpty() && idEmplacement != null && !idEmplacement.isEmpty() ) {
            String[] whereArgs = {idEntrepot, idRemisage, idEmplacement};
            fait = ( new BdCalbefen(contexte).deleteWhere("remDeplacements", "idEntrepot=? and idRemisage=? and idEmplacement=?", whereArgs )>0 );
        }
        Log.d(TAGLOG, "enleverDeplacement(): idEntrepot="+idEntrepot+" -> idRemisage="+idRemisage+" -> idEmplacement="+idEmplacement+" -> fait="+fait);
        return fait;
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    public void envoyerDeplacements2Calbefen(){
        if( oTools.isConnected() ) {
            // Resends every remaining movement. Unlike receptions, a failed send does not stop the
            // loop, since sendDeplacement2Calbefen returns nothing.
            Cursor cReq = new BdCalbefen(contexte).getAllRecord("remDeplacements", "*");
            if( cReq!=null ){
                if( cReq.moveToFirst() ){
                    do{
                        ContentValues cv = new ContentValues();
                        // Columns by position: 0 idEntrepot, 2 idRemisage, 3 idEmplacement, 4
                        // idUsager, 5 dateDeplacement; column 1 is not sent.
                        cv.put("idEntrepot", cReq.getString(0) );
                        cv.put("idEmplacement", cReq.getString(3) );
                        cv.put("idRemisage", cReq.getString(2) );
                        cv.put("idUsager", cReq.getString(4) );
                        cv.put("dateDeplacement", cReq.getString(5) );
                        sendDeplacement2Calbefen(cv);
                    }while( cReq.moveToNext() );
                }
            }
            if(!cReq.isClosed())
                cReq.close();
        }
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private void sendDeplacement2Calbefen(ContentValues cvDeplacement) {
        // Sends only when connected and when all three ids are non-empty; otherwise nothing is
        // sent and the local row stays queued.
        if( oTools.isConnected() && cvDeplacement.size()>0 ) {
            final String idEntrepot  = cvDeplacement.getAsString("idEntrepot");
            final String idRemisage  = cvDeplacement.getAsString("idRemisage");
            final String idEmplacement  = cvDeplacement.getAsString("idEmplacement");
            String lastAppLogin = new Configuration(contexte).getParam("lastAppLogin");
            // The value passed as appDestination comes from the lastAppLogin parameter, with "3"
            // when unset. The parameter must hold an integer, or Integer.valueOf throws.
            int appDestination = Integer.valueOf((lastAppLogin == null || lastAppLogin.isEmpty() ? "3" : lastAppLogin));
            if( idEntrepot!=null && !idEntrepot.isEmpty() && idRemisage!=null && !idRemisage.isEmpty() && idEmplacement!=null &&  !idEmplacement.isEmpty() ) {
                String idUsager = cvDeplacement.getAsString("idUsager");
                String dateDeplacement = cvDeplacement.getAsString("dateDeplacement");
                try {
                    JSONObject jsonData = new JSONObject();
                    jsonData.put("idEntrepot", idEntrepot );
                    jsonData.put("idRemisage", idRemisage );
                    jsonData.put("idEmplacement", idEmplacement );
                    jsonData.put("idUsager", idUsager );
                    jsonData.put("dateDeplacement", dateDeplacement );
                    // Unlike the other requests, the destination argument is the configured
                    // appDestination rather than a fixed 3.
                    new Transmission2Calbefen(contexte, 3, appDestination, "updateDeplacementRemisage",
                            jsonData, 1, new InterpreteResultat() {
                        @Override
                        public void interpreter(String strResultat) {
                            Log.d(TAGLOG, "sendDeplacement2Calbefen() -> strResultat=["+strResultat+"]");
                            if( strResultat!=null && !strResultat.isEmpty() ) {
                                // Only an answer of 1 removes the local movement. Any other count,
                                // or a non-numeric answer, keeps it queued.
                                try {
                                    int qte = Integer.valueOf(strResultat.trim());
                                    if( qte == 1 )
                                        enleverDeplacement(idEntrepot, idRemisage, idEmplacement);
                                } catch (NumberFormatException e) {
                                    Log.d(TAGLOG, "sendDeplacement2Calbefen() -> NumberFormatException: "+e.getMessage());
                                }
                            }
                        }
                    });
                } catch (JSONException e) {
                    Log.d(TAGLOG, " sendReception2Calbefen() -> EncodingException: "+e.getMessage() );
                }
            }
        }
        Log.d(TAGLOG, "sendDeplacement2Calbefen(f)...");
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private void startProgressBar(){
        Log.d(TAGLOG, "UpdateRemisage -> startProgressBar()..."  );
        // Creates a new indeterminate, non-cancellable dialog with the sync title and wait
        // message, and keeps it in pDialog.
        pDialog = new ProgressDialog(contexte);
        pDialog.setTitle(contexte.getString(R.string.msg_sinc) );
        pDialog.setMessage(contexte.getString(R.string.msg_wait1moment) );
        pDialog.setCancelable(false);
        pDialog.setIndeterminate(true);
        pDialog.show();
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private void finProgressBar(){
        // Dismisses the dialog held in pDialog. It must follow startProgressBar, since pDialog is
        // null before the first call.
        pDialog.dismiss();
        Log.d(TAGLOG, "UpdateRemisage -> finProgressBar()..."  );
    }
}
