/*
 * Creates and maintains the app's local SQLite database through Android's SQLiteOpenHelper:
 * onCreate builds a fixed set of 35 tables, and onUpgrade drops them all and calls onCreate again,
 * so any schema version change discards every stored row. The other methods are generic helpers
 * that take table names, column lists and WHERE text as strings and run reads, bulk loads,
 * inserts, updates and deletes against whichever table the caller names. Methods that return a
 * Cursor leave the database open for the caller to read, while the others close it when they
 * finish; the helper opens it again on the next getDbMR or getDbMW call. db_backup copies the
 * database file to external storage, and creerTable and supprimerTable replace or drop single
 * tables at run time.
 */
package com.calbefen.m_calbefen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

public class BdCalbefen extends SQLiteOpenHelper {

    /**
     * File name of the database in the app's databases directory; db_backup reads a file with this
     * same name and reuses it as the prefix of each backup copy.
     */
    private static final String DB_NAME = "calbefenBD.sqlite";
    /**
     * Schema version handed to SQLiteOpenHelper; raising it above the version stored in an
     * existing file makes onUpgrade run, which empties every table.
     */
    private static final int DB_VERSION = 21;

    private final String TAGLOG = BdCalbefen.class.getSimpleName();

    /**
     * Nothing is opened here; SQLiteOpenHelper creates or upgrades the file on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    public BdCalbefen(Context context){
        super(context, DB_NAME, null, DB_VERSION );
    }

    /**
     * Runs once, when the database file does not exist yet. The primary keys declared here decide
     * which rows sqlLoader's INSERT OR REPLACE overwrites: a loaded row whose key columns all
     * match an existing row replaces that row whole.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL("CREATE TABLE configuration ( param TEXT, valeur TEXT, PRIMARY KEY( param ))");
        db.execSQL("CREATE TABLE usagers ( idEntrepot TEXT, typeUsager INTEGER, idUsager TEXT, nomUsager TEXT, password TEXT, langue TEXT, PRIMARY KEY( idEntrepot, typeUsager, idUsager ) )");
        // messages and detDocu number their rows through AUTOINCREMENT on indKey, so an insert
        // that leaves indKey out always adds a new row instead of replacing one.
        db.execSQL("CREATE TABLE messages ( indKey INTEGER PRIMARY KEY AUTOINCREMENT, dateMsg TEXT, expediteur TEXT, sujet TEXT, message TEXT, status INTEGER DEFAULT 0  )");
        db.execSQL("CREATE TABLE securite ( idApp TEXT, classeSecurite TEXT, PRIMARY KEY( idApp ))");
        db.execSQL("CREATE TABLE entrepot ( idEntrepot TEXT, nom TEXT, nomAbv TEXT, adresse TEXT, ville TEXT, province TEXT, codPostal TEXT, phone TEXT, remisage TEXT, livraison TEXT, maskInv  TEXT, chiffRange INTEGER DEFAULT 2, gApiKey TEXT,  PRIMARY KEY( idEntrepot ))");
        db.execSQL("CREATE TABLE emplacement ( idEntrepot TEXT, idEmplacement TEXT, PRIMARY KEY( idEntrepot, idEmplacement ) )");
        db.execSQL("CREATE TABLE manufacturier ( idManufacturier TEXT, nomManufacturier TEXT, PRIMARY KEY( idManufacturier ) )");
        db.execSQL("CREATE TABLE signatureFacture ( idMagasin TEXT, idUsager TEXT, noLot TEXT, idFacture TEXT, idClient TEXT, nomClient TEXT, email TEXT, cellulaire TEXT, idPlaque TEXT, swRappeler INTEGER, swCopyFacture INTEGER, strSignature TEXT, dateSignature TEXT, status INTEGER DEFAULT 0, PRIMARY KEY( idMagasin, idFacture ) )");
        db.execSQL("CREATE TABLE livreurs ( idEntrepot TEXT, idLivreur TEXT, livreur TEXT, password TEXT, langue TEXT, PRIMARY KEY( idEntrepot, idLivreur ) )");
        db.execSQL("CREATE TABLE camions ( idEntrepot TEXT, idCamion TEXT, plaque TEXT, year TEXT, make TEXT, model TEXT, PRIMARY KEY( idEntrepot, idCamion ) )");
        db.execSQL("CREATE TABLE inspectionsHead( idEntrepot TEXT, idCamion TEXT, date TEXT, idLivreur TEXT, dateSignature TEXT, signature TEXT, isSynchro INTEGER,  PRIMARY KEY( idEntrepot, idCamion, date ) )");
        db.execSQL("CREATE TABLE inspectionsDet( keyHeader TEXT, idItem TEXT, valeurItem TEXT, PRIMARY KEY( keyHeader, idItem ) )");
        db.execSQL("CREATE TABLE preLivraison ( idEntrepot TEXT, idCamion TEXT, idLivreur TEXT, idDocumentCher TEXT, cleLivraison TEXT, idItem TEXT, qteSystem REAL, qteEntree REAL, idUsager TEXT, dateEntree TEXT, status INTEGER DEFAULT 0, PRIMARY KEY( idEntrepot, idDocumentCher, idItem ) )");
        db.execSQL("CREATE TABLE feuilleRoute ( NoSequense INTEGER, noCompagnie TEXT, noEntrepot TEXT, NoLot TEXT, TypeDocument TEXT, nomDocu TEXT, NoDocument TEXT, noClient TEXT ,nomClient TEXT, adresse TEXT, ville TEXT, codePostal TEXT, eMail TEXT, MontantCod INTEGER DEFAULT 0, codLivreur TEXT, signataire TEXT, signature TEXT, lat REAL, lng REAL, date TEXT, dateSignature TEXT, rejete INTEGER DEFAULT 0, motifs TEXT, status INTEGER DEFAULT 0, PRIMARY KEY( noCompagnie, noEntrepot, NoLot, NoSequense ) )");
        db.execSQL("CREATE TABLE detDocu ( indKey INTEGER PRIMARY KEY AUTOINCREMENT, NoSequense INTEGER, NoDocument TEXT, NoProduit TEXT, Description TEXT, QteLivrer INTEGER )");
        db.execSQL("CREATE TABLE signataires ( reference TEXT PRIMARY KEY, strSignataires TEXT )");
        db.execSQL("CREATE TABLE aRamasser ( noSequense INTEGER, noClient TEXT ,nomClient TEXT, adresse TEXT, ville TEXT, codePostal TEXT, qteMax INTEGER, status INTEGER DEFAULT 0, PRIMARY KEY( noSequense, noClient ) )");
        db.execSQL("CREATE TABLE ramassages ( noCompagnie TEXT, noEntrepot TEXT, TypeDocument TEXT, NoDocument TEXT, nPhoto INTEGER, strPhoto TEXT, status INTEGER DEFAULT 0, PRIMARY KEY( noCompagnie, noEntrepot, TypeDocument, NoDocument, nPhoto ) )");
        db.execSQL("CREATE TABLE remisage ( idEntrepot TEXT, workOrder TEXT, idRemisage TEXT, idClient TEXT, nomClient TEXT, qteSystem REAL, etat INTEGER DEFAULT 0, PRIMARY KEY( workOrder ) )");
        db.execSQL("CREATE TABLE remisageDetail ( workOrder TEXT, ind TEXT, idEmplacement TEXT, descPrd TEXT, grandeur TEXT, epaisseur TEXT,  PRIMARY KEY( workOrder, ind ) )");
        db.execSQL("CREATE TABLE remisage2Invent ( idEntrepot TEXT, idRemisage TEXT, nLot TEXT, qteSystem REAL, PRIMARY KEY( idEntrepot, idRemisage ) )");
        db.execSQL("CREATE TABLE remInventaire ( idEntrepot TEXT, idRemisage TEXT, idEmplacement TEXT, workOrder TEXT, idUsager TEXT, date TEXT, idClient TEXT, qteEntree REAL,  PRIMARY KEY( idEntrepot, idRemisage, idEmplacement ) )");
        db.execSQL("CREATE TABLE remReception ( workOrder TEXT, idUsager TEXT, dateReception TEXT, qteRecu REAL, observations TEXT, etat INTEGER DEFAULT 0, PRIMARY KEY( workOrder  ) )");
        db.execSQL("CREATE TABLE remDeplacements ( idEntrepot TEXT, workOrder TEXT, idRemisage  TEXT, idEmplacement TEXT, idUsager TEXT, dateDeplacement TEXT, etat INTEGER DEFAULT 0, PRIMARY KEY( workOrder, idEmplacement ) )");
        db.execSQL("CREATE TABLE supplies ( idSupplies TEXT, secteur TEXT, multiple REAL DEFAULT 1.0, minimum REAL DEFAULT 1.0, maximum REAL DEFAULT 1.0, PRIMARY KEY( idSupplies, secteur ) )");
        db.execSQL("CREATE TABLE orderSupplies ( idSupplies TEXT, secteur TEXT, qteRequise REAL DEFAULT 0.0, etat INTEGER DEFAULT 0, PRIMARY KEY( idSupplies, secteur ) )");
        db.execSQL("CREATE TABLE produits ( idManufacturier TEXT, idProduit TEXT, nomProduit TEXT, decimals INTEGER DEFAULT 0, unity TEXT, PRIMARY KEY( idManufacturier, idProduit ) )");
        db.execSQL("CREATE TABLE barcodesPrd ( barcode TEXT, idProduit TEXT, etat INTEGER DEFAULT 0, PRIMARY KEY( barcode ) )");
        db.execSQL("CREATE TABLE barcodesBlack ( barcode TEXT, etat INTEGER DEFAULT 0, PRIMARY KEY( barcode ) )");
        db.execSQL("CREATE TABLE inventaire ( idCompagnie TEXT, idEntrepot TEXT, lot INTEGER,page INTEGER, idEmplacement TEXT, sequence INTEGER, idProduit TEXT, qteSys REAL, idUsager TEXT, qteEntree REAL, date TEXT, PRIMARY KEY( idCompagnie, idEntrepot, lot, idEmplacement, idProduit ) )");
        db.execSQL("CREATE TABLE comandesPrd ( idReception TEXT, idProduit TEXT, qteCommande REAL, PRIMARY KEY( idReception, idProduit ) )");
        db.execSQL("CREATE TABLE receptionPrd ( idReception TEXT, idEmplacement TEXT, idProduit TEXT, qteRecu REAL DEFAULT 0.0, idUsager TEXT, dateReception TEXT, etat INTEGER DEFAULT 0, PRIMARY KEY( idReception, idEmplacement, idProduit ) )");
        db.execSQL("CREATE TABLE cueilleur ( idEntrepot TEXT, idPicker TEXT, picker TEXT, password TEXT, langue TEXT, type INTEGER DEFAULT 3, PRIMARY KEY( idEntrepot, idPicker ) )");
        db.execSQL("CREATE TABLE hdrPickering ( idDock TEXT, typeDocu TEXT, noDocument TEXT, keyLiv TEXT, quai TEXT, nomTypeDoc TEXT, idClient TEXT, nomClient TEXT, dateAss TEXT, heure TEXT, swRemisage TEXT, swRush INTEGER, status INTEGER DEFAULT 0, PRIMARY KEY( typeDocu, noDocument ) )");
        db.execSQL("CREATE TABLE detPickering ( typeDocu TEXT, noDocument TEXT, idItem TEXT, item TEXT, idEmplacement TEXT, qteDemande INTEGER DEFAULT 0, qteRamasse INTEGER DEFAULT 0, qteDepose INTEGER DEFAULT 0, qteEnvoye INTEGER DEFAULT 0, PRIMARY KEY( typeDocu, noDocument, idItem, idEmplacement ) )");

    }

    /**
     * Ignores oldVersion and newVersion: every table from onCreate is dropped and rebuilt empty,
     * so no rows are carried from one schema version to the next.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


        db.execSQL("DROP TABLE IF EXISTS configuration");
        db.execSQL("DROP TABLE IF EXISTS usagers");
        db.execSQL("DROP TABLE IF EXISTS messages");
        db.execSQL("DROP TABLE IF EXISTS securite");
        db.execSQL("DROP TABLE IF EXISTS entrepot");
        db.execSQL("DROP TABLE IF EXISTS emplacement");
        db.execSQL("DROP TABLE IF EXISTS manufacturier");
        db.execSQL("DROP TABLE IF EXISTS signatureFacture");
        db.execSQL("DROP TABLE IF EXISTS livreurs");
        db.execSQL("DROP TABLE IF EXISTS camions");
        db.execSQL("DROP TABLE IF EXISTS inspectionsHead");
        db.execSQL("DROP TABLE IF EXISTS inspectionsDet");
        db.execSQL("DROP TABLE IF EXISTS preLivraison");
        db.execSQL("DROP TABLE IF EXISTS feuilleRoute");
        db.execSQL("DROP TABLE IF EXISTS detDocu");
        db.execSQL("DROP TABLE IF EXISTS signataires");
        db.execSQL("DROP TABLE IF EXISTS aRamasser");
        db.execSQL("DROP TABLE IF EXISTS ramassages");
        db.execSQL("DROP TABLE IF EXISTS remisage");
        // SQLite matches table names without regard to case, so this spelling still drops the
        // remisageDetail table.
        db.execSQL("DROP TABLE IF EXISTS remisagedetail");
        db.execSQL("DROP TABLE IF EXISTS remisage2Invent");
        db.execSQL("DROP TABLE IF EXISTS remInventaire");
        db.execSQL("DROP TABLE IF EXISTS remReception");
        db.execSQL("DROP TABLE IF EXISTS remDeplacements");
        db.execSQL("DROP TABLE IF EXISTS supplies");
        db.execSQL("DROP TABLE IF EXISTS orderSupplies");
        db.execSQL("DROP TABLE IF EXISTS produits");
        db.execSQL("DROP TABLE IF EXISTS barcodesPrd");
        db.execSQL("DROP TABLE IF EXISTS barcodesBlack");
        db.execSQL("DROP TABLE IF EXISTS inventaire");
        db.execSQL("DROP TABLE IF EXISTS comandesPrd");
        db.execSQL("DROP TABLE IF EXISTS receptionPrd");
        db.execSQL("DROP TABLE IF EXISTS cueilleur");
        db.execSQL("DROP TABLE IF EXISTS hdrPickering");
        db.execSQL("DROP TABLE IF EXISTS detPickering");

        // Rebuilding must come after the drops, since the CREATE TABLE statements in onCreate
        // would fail on tables that still exist.
        onCreate( db );
    }

    /**
     * Both getters hand back the helper's cached connection; on Android the readable one is
     * normally the same writable connection unless the file can only be opened read-only.
     */
    public SQLiteDatabase getDbMR() {
        return getReadableDatabase();
    }
    public SQLiteDatabase getDbMW() {
        return getWritableDatabase();
    }

    /**
     * Returns the version of the SQLite library, from sqlite_version(), not DB_VERSION; an empty
     * string comes back when no row is read. The database is closed before returning.
     */
    public String getDbVersion() {
        String strDbVersion = "";
        Cursor cursor;

        SQLiteDatabase database = getDbMR();
        if (database==null) return strDbVersion;

        cursor = database.rawQuery("select sqlite_version() AS sqlite_version", null);
        if( cursor != null && cursor.moveToFirst() ) strDbVersion=cursor.getString(0);

        if(!cursor.isClosed()) cursor.close();
        if(database.isOpen()) database.close();
        return strDbVersion;
    }

    /**
     * Runs raw SQL whose ? placeholders are filled from whereArg in order; the caller owns the
     * returned cursor and closes it.
     */
    public Cursor query(String strSql, String [] whereArg) {
        SQLiteDatabase database = getDbMR();
        if (database==null) return null;
        return database.rawQuery(strSql, whereArg);
    }

    /**
     * Bulk-loads records packed into one string: records are separated by $00$ and fields inside a
     * record by $01$, and each record becomes one INSERT OR REPLACE on the named columns. Returns
     * false without touching the database when the table name or data is null or empty or champs
     * is empty; otherwise it returns true once the whole load commits.
     */
    public boolean sqlLoader(String tableName, String[] champs, String str2Load) {
        Log.d(TAGLOG,"sqlLoader() -> tableName="+tableName+" -> str2Load="+str2Load);
        boolean booFait=false;

        if( tableName!=null && tableName.isEmpty()==false
         && champs.length>0
         && str2Load!=null && str2Load.isEmpty()==false ) {

            int i, nChamps=champs.length;
            String enregistrements[], data[], strChamps="", strValues="";

            for(String champ : champs ){
                strChamps+=champ+", ";
                strValues+="?, ";
            }
            // Cuts the trailing comma from both lists; e.g. champs {a, b} gives "a, b, ", whose
            // trimmed length is 5, so substring(0,4) keeps "a, b", and the values become "?, ?".
            strChamps="( "+strChamps.substring(0,strChamps.trim().length()-1)+" ) VALUES ( "+strValues.substring(0,strValues.trim().length()-1)+" )";

            String strSQL="INSERT OR REPLACE INTO "+tableName+strChamps;

            SQLiteDatabase database = getDbMW();
            // All records go in one transaction so the load is all-or-nothing: an exception from
            // any record skips setTransactionSuccessful, and endTransaction in the finally block
            // rolls back the rows already executed.
            database.beginTransactionNonExclusive();
            // Compiled once and reused for every record, so the SQL is parsed only once per load.
            SQLiteStatement stmt = database.compileStatement(strSQL);
            try {

            // An empty piece, such as one between two consecutive record separators, is skipped by
            // the check below.
            enregistrements = str2Load.split("\\$00\\$");
            for( String enregistrement : enregistrements){
                if(enregistrement!=null && enregistrement.isEmpty()==false) {

                    data = enregistrement.split("\\$01\\$");
                    // Binding starts at field 1, so field 0 of each record is never stored and
                    // field i goes to column i; e.g. with champs {a, b} the record "x$01$p$01$q"
                    // binds a=p and b=q. Each record needs at least nChamps+1 fields, and split
                    // drops trailing empty fields, so a record ending in empty fields comes out
                    // shorter, throws, and rolls back the load.
                    for( i=1; i<=nChamps; i++ ) stmt.bindString( i, data[i] );
                    stmt.execute();
                    stmt.clearBindings();

                }
            }

            database.setTransactionSuccessful();
            booFait=true;
            } finally {
                stmt.close();
                database.endTransaction();
                // The database is closed even on failure, but the exception still propagates, so
                // once the inputs pass the checks the caller gets either true or an exception,
                // never false.
                database.close();
            }

        }
        Log.d(TAGLOG,"sqlLoader() -> salio....");

        return booFait;
    }

    /**
     * champs is a comma list of column names placed in the SELECT as written; null or empty
     * selects every column with *. The caller closes the cursor.
     */
    public Cursor getAllRecord(String table, String champs){
        SQLiteDatabase database = getDbMR();
        if (database==null) return null;

        return database.rawQuery("SELECT "+(champs==null||champs.isEmpty()?"*":champs)+" FROM "+table, null);
    }

    /**
     * Passes straight through to SQLiteDatabase.query; where, groupBy, having and orderBy may each
     * be null to leave that clause out, and whereArg fills the ? placeholders in where.
     */
    public Cursor getRecord(String table, String[] columns, String where, String[] whereArg, String groupBy, String having, String orderBy){
        SQLiteDatabase database = getDbMR();
        if (database==null) return null;

        return database.query(table, columns, where, whereArg, groupBy, having, orderBy);
    }

    /**
     * Chercher les enregistrements d'une table selon une condition
     */

    public Cursor findRecord(String table, String condition){
        // condition becomes the whole WHERE clause with no bound arguments, so any values must
        // already be written into the text, quoted as SQL requires.
        SQLiteDatabase database = getDbMR();
        if (database==null) return null;
        return database.rawQuery("SELECT * FROM "+table+" WHERE "+condition, null);
    }

    /**
     * Connaitre le nom de chaque un des attributes de la table a etudier
     */
    public String[] getAllFieldNames(String table){
        String[] champs = null;

        // On lire le contenu de la table
        SQLiteDatabase database = getDbMR();
        if (database != null) {
            // The query serves only for its column names, read from the cursor's metadata; no rows
            // need to exist, so an empty table still yields its full column list.
            Cursor cur = database.rawQuery("SELECT * FROM " + table, null);
            champs = cur.getColumnNames();
        }

        return champs;
    }

    /**
     * Connaitre le nombre d'enregistrements ont ete enregistres dans la table en question
     */
    public int countRecords(String table) {
        int nbRecords=0;

        if (table==null || table.isEmpty()) return nbRecords;
        // On compte le nombre de rgs dans la table passee en argument.
        SQLiteDatabase database = getDbMR();
        if( database!=null ) {
            // count(*) always yields one row; a table that does not exist makes rawQuery throw an
            // SQLException out of this method instead of returning 0.
            Cursor cursor=database.rawQuery("SELECT count(*) FROM "+table, null);

            if( cursor != null && cursor.moveToFirst() ) { // Les donnees elle existent dans la table ?
                // On recupere le nb d'enregistrement
                nbRecords = cursor.getInt(0);
            }

            if(!cursor.isClosed()) cursor.close();
            if(database.isOpen()) database.close();
        }

        return nbRecords;
    }

    /**
     * Returns true when the row went in; false when the table name or champs is empty or the
     * insert fails. SQLiteDatabase.insert reports failure as -1 rather than throwing, so a primary
     * key conflict shows up here as false.
     */
    public boolean insertRec(String table, ContentValues champs) {
        boolean booFait=false;

        if( table==null || table.isEmpty() || champs.size()<=0 ) return booFait;

        SQLiteDatabase database=getDbMW();
        if( database!=null ) {
            // On insert les donnees recu dans la table de la BD
            try {
                database.beginTransaction();
                if( database.insert(table, null, champs)>0 ) booFait=true;
                database.setTransactionSuccessful();
                database.endTransaction();
            } catch( SQLException e ) {
                Log.d(TAGLOG,"insertRec() -> Problème, erreur: SQLException="+e.getMessage());
            }
            if(database.isOpen()) database.close();
        } else {
            Log.d(TAGLOG,"insertRec() -> Pas ajoute enrégistrement dans la table :"+table+" les champs: "+champs.toString());
        }

        return booFait;
    }

    /**
     * Mettre a jour les enregistrements d'une table selon une condition
     */
    public boolean updateRecCond(String table, ContentValues champs, String condition, String[] whereArg) {

        // Taken before the update so the lastUpdate stamp written below holds the time this call
        // began; its format comes from Outils.
        String maintenant=(new Outils()).getMaintenant();
        SQLiteDatabase database = getDbMW();

        boolean booFait=false;
        if( database!=null ) {

            try {
                database.beginTransaction();
                boolean booMaj;
                try {
                    // update returns the number of rows changed, so a condition that matches no
                    // row makes the method return false.
                    booMaj = database.update(table, champs, condition, whereArg)>0;
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }

                // Modifier la date/heure du dernier update
                if( booMaj && table.equals("configuration") ) {
                    database.execSQL("UPDATE "+table+" SET valeur='"+maintenant+"' WHERE param='lastUpdate'");
                }
                booFait=booMaj;

            } catch( SQLException e ) {
                Log.d(TAGLOG,"updateRecCond() -> Problème, erreur: SQLException="+e);
            }

            if(database.isOpen()) database.close();

        }
        return booFait;
    }

    /**
     * Supprimer un record selon le champ cle
     */
    public boolean deleteRec(String table, String champCle, int idRec) {
        boolean booFait=false;

        SQLiteDatabase database=getDbMW();
        if( database!=null ) {
            // A null key column falls back to _id, a column that none of the tables created in
            // onCreate has, so callers must name the key column for those tables.
            champCle = champCle==null?"_id":champCle;

            // On va effacer ce rg de la table
            try {
                database.beginTransaction();
                // idRec is written into the condition as quoted text, e.g. champCle "status" and
                // idRec 3 give status='3'; true means at least one row was deleted.
                if( database.delete(table, champCle+"='"+idRec+"'", null)>0 ) booFait=true;
                database.setTransactionSuccessful();
                database.endTransaction();
            } catch( SQLException e ) {
                Log.d(TAGLOG,"deleteRec() -> Problème, erreur: SQLException="+e);
            }

            if(database.isOpen()) database.close();
        }
        return booFait;
    }

    /**
     * Supprimer un ou PLUSIEURS enregistrements dans une table
     */
    public int deleteWhere(String table, String condition, String[] whereArg) {
        int cntDeleted=0;

        SQLiteDatabase database=getDbMW();
        if( database!=null ) {

            try {
                database.beginTransaction();
                // Returns the number of rows removed; a null condition deletes every row of the
                // table, and 0 comes back both when nothing matched and when an SQLException was
                // caught.
                cntDeleted=database.delete(table, condition, whereArg);
                database.setTransactionSuccessful();
                database.endTransaction();

                if( cntDeleted>0 )
                    Log.d(TAGLOG,cntDeleted+" deleteWhere() ->  Enregistrements supprimée [ table:"+table+" ] :"+condition+" -> "+Arrays.toString(whereArg));
                else
                    Log.d(TAGLOG,"deleteWhere() -> Enregistrements PAS supprimée [ table:"+table+" ] :"+cntDeleted);

            } catch( SQLException e ) {
                Log.d(TAGLOG,"deleteWhere() -> Problème, erreur: SQLException="+e);
            }

            if(database.isOpen()) database.close();
        }
        return cntDeleted;
    }

    /**
     * Effacer tous enregistrements sous une table
     */
    public void delAllRecord(String table){

        SQLiteDatabase database=getDbMW();
        // table.isEmpty is called without a null check, so table must not be null; nothing is
        // reported back about how many rows went, and errors are only logged.
        if( database!=null && table.isEmpty()==false ) {
            Log.d(TAGLOG,"[BdCalbefen] table "+table+" supprimée");
            // Removes rows only; the table and its columns stay, unlike supprimerTable, which
            // drops the table itself.
            String sql="delete from "+table;
            try {
                database.beginTransaction();
                database.execSQL(sql);
                database.setTransactionSuccessful();
                database.endTransaction();
            } catch( SQLException e ) {
                Log.d(TAGLOG,"delAllRecord() -> Problème, erreur: SQLException="+e.getLocalizedMessage());
            }

            if(database.isOpen()) database.close();

        }
    }

    /**
     * Sauvegarder (backup) de la base de donnees
     * @throws IOException
     */
    public void db_backup() throws IOException {
        Outils outils = new Outils();
        // This text is appended right after DB_NAME with no separator, so each backup whose text
        // differs lands in its own file beside earlier ones instead of overwriting them.
        String data_dateHeure = outils.getNonFileDate();

        Log.d(TAGLOG,"db_backup() ->  faire backup de base de donnée");
        // The backup goes into a "calbefen" folder at the root of external storage. Only that one
        // level is created if it is missing.
        String strSDDir = Environment.getExternalStorageDirectory().getAbsolutePath()+"/calbefen/";

        // Reads the database file directly by path; if it cannot be opened, a
        // FileNotFoundException leaves the method before any folder or file is created.
        FileInputStream input = new FileInputStream(new File("/data/data/com.calbefen.priseinventaire/databases/"+DB_NAME));
        try {

        File is = new File(strSDDir);
        // If the folder still cannot be made, the FileOutputStream below throws and the outer
        // finally closes the input stream.
        if( !is.exists() ) {
            is.mkdir();
            Log.d(TAGLOG,"db_backup() -> créer un répertoire pour le backup de la base de donnée");
        }

        OutputStream output = new FileOutputStream(strSDDir+DB_NAME+data_dateHeure);
        try {
        byte[] buffer = new byte[1024];
        int len=0;
        // Copies in 1024-byte chunks until read returns -1 at end of file; e.g. a 2500-byte file
        // takes three writes of 1024, 1024 and 452 bytes.
        while((len=input.read(buffer))>0) {
            output.write(buffer, 0, len);
        }
        output.flush();
        } finally {
            // The nested finally blocks close the output first and then the input, whichever step
            // throws.
            output.close();
        }
        } finally {
            input.close();
        }

        Log.d(TAGLOG,"db_backup() -> *** fin du backup ***");

    }

    /**
     * Replaces a table: the drop and create run only when sql contains the exact text CREATE TABLE
     * followed by nomTable, e.g. nomTable supplies needs "CREATE TABLE supplies" in sql, so a
     * mismatched name leaves the existing table untouched. Dropping first discards every row of
     * the old table.
     */
    public void creerTable(String nomTable, String sql) {
        SQLiteDatabase database = getDbMR();
        if (database==null || nomTable==null || nomTable.isEmpty() || sql==null || sql.isEmpty() || sql.contains("CREATE TABLE "+nomTable)==false ) return;
        supprimerTable(nomTable);
        database.execSQL(sql);
    }

    public void supprimerTable(String nomTable) {
        SQLiteDatabase database = getDbMR();
        if (database==null || nomTable==null || nomTable.isEmpty() ) return;
        // IF EXISTS makes a missing table a no-op; the table's rows go with it, and neither this
        // method nor creerTable closes the database.
        database.execSQL("DROP TABLE IF EXISTS "+nomTable);
    }
}
