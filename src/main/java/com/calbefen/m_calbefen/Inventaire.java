/*
 * Keeps a warehouse's physical inventory count in a local SQLite table and exchanges it with the
 * CALBEFEN server. The constructor fixes the company, the warehouse and the table (remInventaire
 * when typInvt is 1, otherwise inventaire), and most queries then read that table through
 * BdCalbefen, filtered on idEntrepot. loadInventaire downloads the count sheet, rebuilds the table
 * in the UpdateInventariPrdFile task and then adds stub products; sauverProduit and
 * sauverItemInventarie record scans; the send methods pack rows into "$00$"-separated,
 * "|"-separated strings, transmit them, and delete the sent rows only after a positive numeric
 * reply. startProgressBar and finProgressBar share the pDialog field and must be called in pairs.
 */
package com.calbefen.m_calbefen;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is tied to one company, one warehouse and one table for its whole life, because
 * all three are final and set only in the constructor.
 */
public class Inventaire {
    private final Context contexte;
    private final int typInvt; // 1= par remisage; autrement par entrepot
    private final String idCompagnie;
    private final String idEntrepot;
    /**
     * Table name concatenated into most SQL strings and passed to the BdCalbefen helpers, so every
     * query below without a hard-coded table name follows the typInvt choice.
     */
    private final String fichierInv;
    private final String TAGLOG = Inventaire.class.getSimpleName();
    /**
     * Application object, used by the load task for the timestamp written to the
     * "updateinventaire" setting.
     */
    private Outils oTools;
    private Configuration oConfig;
    /**
     * Holds the dialog created by the last startProgressBar call, so finProgressBar can dismiss
     * it; a second start before a finish replaces the reference.
     */
    private ProgressDialog pDialog;
    /**
     * Location tracker built once per instance; the constructor only wakes it.
     */
    private Traqueur gps;

    // Constructeur
    Inventaire(Context contexte, int typInvt, String idCompagnie, String idEntrepot){
        this.contexte = contexte;
        this.typInvt = typInvt;
        this.idCompagnie = idCompagnie;
        this.idEntrepot = idEntrepot;
        // For example typInvt 1 gives "remInventaire", while 0, 2 or any other value gives
        // "inventaire".
        this.fichierInv = (typInvt == 1) ? "remInventaire" : "inventaire" ;

        if( this.oTools == null ) {
            // Récupère la référence vers la classe Outils
            this.oTools = (Outils)(contexte).getApplicationContext();
        }
        if( this.oConfig == null ) {
            // Récupère la référence vers la classe Configuration
            this.oConfig = new Configuration(this.contexte);
        }
        if( this.gps == null ){
            this.gps = new Traqueur(contexte);
        }
        // Réveil le GPS
        this.gps.getCoordonnees();
    }

    /***********************************************
     * Pour récupére tous les produits de l'inventaire chargé
     * dans la tablette.
     * @return
     */
    public Cursor getAllRecords(){
        // Returns an open cursor over every column of the chosen table; the caller must close it,
        // and addProductNotFound reads its columns by position.
        BdCalbefen oLaDB = new BdCalbefen(this.contexte);
        return oLaDB.getAllRecord( this.fichierInv, "*" );
    }
    /********************************************************
     * Pour récupérer le dernier lot de l'entrepot
     * @return
     */
    public int getLot(){
        int oLot = 0;
        Cursor cCurseur = null;
        BdCalbefen oLaDB = new BdCalbefen(this.contexte);
        // Groups the warehouse's rows by lot with a count per group and passes no ORDER BY, so the
        // lot returned is the one in the final group row SQLite yields.
        cCurseur = oLaDB.getRecord( this.fichierInv, new String[]{"lot", "count(*)"},
                                    "idEntrepot=?", new String[] {this.idEntrepot},
                                    "lot", null, "");
        // With no rows for the warehouse, moveToLast fails and the method returns 0.
        if( cCurseur != null && (cCurseur.moveToLast()) ){
            oLot = cCurseur.getInt(0);
        }
        if( !cCurseur.isClosed() ){ cCurseur.close(); }
        oLaDB.close();
        return oLot;
    }
    /********************************************************
     * Pour une liste des pages et emplacements
     * @return
     */
    public Cursor getPages(){
        Cursor cCurseur = null;
        BdCalbefen oLaDB = new BdCalbefen(this.contexte);
        // One row per page and location pair, sorted by page then location, with the number of
        // lines in each; the cursor stays open for the caller.
        cCurseur = oLaDB.getRecord( this.fichierInv, new String[]{"page", "idEmplacement", "count(*)"},
                "idEntrepot=?", new String[] {this.idEntrepot},
                "page, idEmplacement", null, "page, idEmplacement");
        return cCurseur;
    }
    /*******************************************************************
     * Pour récupérer la liste des secteurs
     * @return
     */
    public Cursor getSecteurs(){
        Cursor cCurseur = null;
        final Entrepot oEntrepot = new Entrepot(this.contexte);
        // The warehouse mask gives the number of leading characters that form a sector code; for
        // example with 2, locations "A0114" and "A0220" both count in sector "A0".
        final int nbrCarEntrepot = oEntrepot.getMaskEntrepot(this.idEntrepot);
        BdCalbefen oLaDB = new BdCalbefen(this.contexte);
        // The mask length is inserted into the SQL as a number, and the same substr expression is
        // used in both the column list and the GROUP BY so each row is one sector with its line
        // count.
        cCurseur = oLaDB.getRecord( this.fichierInv, 
                new String[]{"substr(idEmplacement,1," + nbrCarEntrepot + ")", "count(*)"},
                "idEntrepot=?", new String[] {this.idEntrepot},
                "substr(idEmplacement,1," + nbrCarEntrepot + ")", null, "idEmplacement");

        return cCurseur;
    }
    /*********************************************************  
     * Pour une liste des emplacements d'une page
     * @param oPage
     * @param oPrefixEmplac
     * @return
     */
    public Cursor getEmplacements( int oPage, String oPrefixEmplac ){
        BdCalbefen oLaDB = new BdCalbefen(this.contexte);
        // The dialog is shown and dismissed while the SQL string is built, before the query itself
        // runs.
        startProgressBar();
        int nbrParam = 0;
        final String strSelect = "Select  inventaire.idEmplacement, count(*) From " + this.fichierInv + " ";
        String strWhere = "Where  idEntrepot=? ";
        String strGroupBy = "group by idEmplacement ";
        String strOrderBy = "Order by inventaire.idEmplacement;";
        final String strPage = " And page=? ";
        final String strEmplacement = " And idEmplacement Like ? ";
        // Construit la requête
        nbrParam = ( oPage > 0) ? nbrParam +1 : nbrParam;
        nbrParam = ( oPrefixEmplac != null && !oPrefixEmplac.isEmpty()) ? nbrParam +1 : nbrParam;
        // One slot per optional condition plus one for idEntrepot; for example page 3 and prefix
        // "A0" give ["idEntrepot", "3", "A0%"], matching the three placeholders in that order.
        String[] oListeParams = new String[nbrParam+1]; // Nbr params +1=> idEntrepot
        oListeParams[0] = this.idEntrepot;
        int nbrParams = 1;
        // Condition sur page
        if( oPage > 0 ) {
            strWhere = strWhere + strPage;
            // The page is bound as text and nbrParams advances so the prefix, if any, lands in the
            // next slot.
            oListeParams[nbrParams] = String.valueOf(oPage);
            nbrParams++;
        }
        // Condition sur le préfixe de l'emplacement
        if( oPrefixEmplac != null && !oPrefixEmplac.isEmpty()) {
            strWhere = strWhere + strEmplacement;
            // The appended "%" makes LIKE match every location starting with the prefix, so "A0"
            // matches "A01" and "A0214".
            oListeParams[nbrParams] = oPrefixEmplac + "%";
        }
        // Construction de la requête
        final String strReqCompleter = strSelect + strWhere + strGroupBy + strOrderBy;

        finProgressBar();
        // Returns the open cursor of location and line count; the caller must close it.
        return oLaDB.query( strReqCompleter, oListeParams );
    }

    /************************************************
     * Getters for page
     * @return
     */
    public int getPage( String oEmplacement ){
        int oPage = 0;
        Cursor cCurseur = null;
        BdCalbefen oLaDB = new BdCalbefen(this.contexte);
        // Matches by prefix, not exact location, so the page of the first matching row is
        // returned; 0 means no row matched.
        cCurseur = oLaDB.getRecord(this.fichierInv, new String[]{"page"},
                "idEntrepot=? And idEmplacement Like ?",
                new String[]{this.idEntrepot, oEmplacement + "%"}, "", null, "");
        if( cCurseur != null && cCurseur.moveToFirst() ){
            oPage = cCurseur.getInt(0);
        }
        if( cCurseur != null && !cCurseur.isClosed() ){ cCurseur.close(); }
        oLaDB.close();
        return oPage;
    }
    /*****************************************************
     * Getters for lot, page, sequence
     * @param oEmplacement
     */
    public ContentValues getParamEmplacement( String oEmplacement, String oIsbn ){
        ContentValues cvParamsEmplac = new ContentValues();
        Cursor cCurseur = null;
        BdCalbefen oLaDB = new BdCalbefen(this.contexte);
        // Exact match on warehouse, location and product; the six-field key that sauverProduit
        // uses needs these three values back.
        cCurseur = oLaDB.getRecord(this.fichierInv, new String[]{"lot","page","sequence"},
                "idEntrepot=? And idEmplacement=? And idProduit=?",
                new String[]{this.idEntrepot, oEmplacement, oIsbn}, "", null, "");
        // When nothing matches, the returned ContentValues is empty, so callers must check for the
        // "lot", "page" and "sequence" keys before reading them.
        if( cCurseur != null && (cCurseur.moveToFirst()) ){
            cvParamsEmplac.put("lot", cCurseur.getInt(0) );
            cvParamsEmplac.put("page", cCurseur.getInt(1) );
            cvParamsEmplac.put("sequence", cCurseur.getInt(2) );
        }
        if( cCurseur != null && !cCurseur.isClosed() ){ cCurseur.close(); }
        oLaDB.close();
        return cvParamsEmplac;
    }
    /*********************************************************
     * Recherche de produit par emplacement
     * @param oEmplacement
     * @return
     */
    public Cursor getItemsPourEmplacement( String oEmplacement ){
        BdCalbefen oLaDB = new BdCalbefen(this.contexte);
        int nbrParam = 0;
        // Selects fourteen columns, product name, unit and decimals from produits, and the
        // manufacturer name from manufacturier, in this order, which callers read by position.
        final String strSelect = "Select inventaire.lot, inventaire.page, inventaire.sequence, inventaire.idEmplacement, " +
                "inventaire.idProduit, produits.nomProduit, produits.idManufacturier, manufacturier.nomManufacturier, " +
                "inventaire.qteSys, inventaire.qteEntree, produits.unity, produits.decimals, inventaire.date, inventaire.idUsager ";
        final String strFrom = "From " + this.fichierInv + " ";
        final String strJoin1 = "Inner Join manufacturier on manufacturier.idManufacturier = produits.idManufacturier ";
        final String strJoin2 = "Inner Join produits on produits.idProduit = inventaire.idProduit ";
        String strWhere = "Where idEntrepot=? And idEmplacement=? ";
        String strOrderBy = "Order by inventaire.page, inventaire.sequence, inventaire.idEmplacement, inventaire.idProduit;";

        // Construit la requête
        nbrParam = nbrParam +2; // 2 params obligatoires: idEntrepot et idEmplacement
        // Both parameters are required here, so the array always has two slots: idEntrepot first,
        // then the exact location.
        String[] oListeParams = new String[nbrParam];
        oListeParams[0] = this.idEntrepot;
        oListeParams[1] = oEmplacement;
        // The inner joins keep only inventory rows that have a matching product and manufacturer,
        // sorted by page, sequence, location and product.
        final String strReqCompleter = strSelect + strFrom + strJoin1 + strJoin2 + strWhere + strOrderBy;
        return oLaDB.query( strReqCompleter, oListeParams );
    }

    public int compterRecords(){
        final BdCalbefen oLaDB = new BdCalbefen( this.contexte );
        // Counts every row of the chosen table, across all warehouses.
        return oLaDB.countRecords( this.fichierInv );
    }

    /***********************************
     * Pour récupérer le nombre de produits non comptés par emplacement
     * @return
     */
    public Cursor getItemsNoncomptes( String oEmplacement ) {
        BdCalbefen oLaDB = new BdCalbefen(this.contexte);
        int nbrParam = 0;
        final String strSelect = "Select idEmplacement, count(*) From " + this.fichierInv + " ";
        // A line counts as not yet counted when qteEntree is NULL and it has a product code; the
        // download leaves qteEntree NULL whenever the server sent it blank.
        String strWhere = "Where inventaire.qteEntree is null And inventaire.idProduit IS NOT NULL And inventaire.idProduit!=''";
        String strGroupBy = "group by idEmplacement ";
        String strOrderBy = "Order by idEmplacement;";
        final String strEmplac = " And idEmplacement=? ";
        // Construit la requête
        nbrParam = (oEmplacement != null && !oEmplacement.isEmpty()) ? nbrParam +1 : nbrParam ;
        String[] oListeParams = new String[nbrParam+1];
        oListeParams[0] = this.idEntrepot;
        // The warehouse condition is always appended, so idEntrepot always fills the first
        // parameter slot.
        String strCond = "And idEntrepot=? ";
        int nbrParams = 1;
        if(oEmplacement != null && !oEmplacement.isEmpty()){
            strCond = strCond + strEmplac;
            // For example location "A01" gives parameters ["idEntrepot", "A01"] and one result row
            // for that location.
            oListeParams[nbrParams] = oEmplacement;
        }
        strCond = (strCond == null || strCond.isEmpty()) ? "" : strCond;
        final String strReqCompleter = strSelect + strWhere + strCond + strGroupBy + strOrderBy;
        return oLaDB.query( strReqCompleter, oListeParams );
    }
    public int compterItemsNoncomptes( String oEmplacement ){
        int oTot = 0;
        // Adds the count column of every group, so for groups of 2 and 5 uncounted lines the
        // result is 7; the cursor is closed here.
        final Cursor cCurseur = getItemsNoncomptes( oEmplacement );
        if( cCurseur !=null ){
            if(cCurseur.moveToFirst() ) {
                do {
                    oTot = oTot + cCurseur.getInt(1);
                } while (cCurseur.moveToNext());
            }
            cCurseur.close();
        }
        return oTot;
    }
    /******************************************
     * Pour  récupére le contenu d'un emplacement
     * @param oEmplacement
     * @return
     */
    public Cursor getContenuEmplacement( String oEmplacement ){
        Cursor cCurseur = null;
        // A null or empty location skips the query and returns null, so callers must handle a null
        // cursor.
        if( oEmplacement != null && !oEmplacement.isEmpty() ) {
            BdCalbefen oLaDB = new BdCalbefen(this.contexte);
            cCurseur = oLaDB.getRecord( this.fichierInv, new String[]{"*"},
                    "idEntrepot=? And idEmplacement=?",
                    new String[]{this.idEntrepot, oEmplacement},"", null, "");
        }
        return cCurseur;
    }

    /************************************************************************
     * Pour chercher s'il y a des produits qui ont été inventoriés
     * @param oPage
     * @param oEmplacement
     * @return
     */
    public Cursor getItemsEntres( int oPage, String oEmplacement){
        BdCalbefen oLaDB = new BdCalbefen(this.contexte);
        int nbrParam = 0;
        final String strSelect = "Select inventaire.idEmplacement, count(*) From "+ this.fichierInv + " ";
        // In SQLite a NULL qteEntree makes ">=0" not true, so only lines with an entered quantity,
        // zero included, are counted.
        String strWhere = "Where inventaire.qteEntree >=0 ";
        String strGroupBy = "group by idEmplacement;";
        final String strPage    = "And page=? ";
        final String strEmplac = " And idEmplacement=? ";
        // Construit la requête
        nbrParam = ( oPage > 0) ? nbrParam +1 : nbrParam;
        nbrParam = (oEmplacement != null && !oEmplacement.isEmpty()) ? nbrParam +1 : nbrParam ;
        String[] oListeParams = new String[nbrParam+1];
        oListeParams[0] = this.idEntrepot;
        String strCond = "And idEntrepot=? ";
        int nbrParams = 1;
        // For example page 2 and location "B03" give ["idEntrepot", "2", "B03"] and the condition
        // "And idEntrepot=? And page=?  And idEmplacement=? ".
        if( oPage > 0) {
            strCond = strCond + strPage;
            oListeParams[nbrParams] = String.valueOf(oPage);
            nbrParams++;
        }
        if(oEmplacement != null && !oEmplacement.isEmpty()){
            strCond = strCond + strEmplac;
            oListeParams[nbrParams] = oEmplacement;
        }
        strCond = (strCond == null || strCond.isEmpty()) ? "" : strCond;
        final String strReqCompleter = strSelect + strWhere + strCond + strGroupBy;
        return oLaDB.query( strReqCompleter, oListeParams );
    }

    /*******************************************************
     * Pour compter les produits qui ont été inventoriés dans la table des inventaires
     *
     * @return
     */
    public int compterItemsEntres( ) {
        int oTot = 0;
        // Counts entered lines that also carry a user, with no warehouse filter; loadInventaire
        // uses this total to decide whether a new download may replace the table.
        final String strReqCompleter= "Select count(*)  From "+ this.fichierInv +
                " Where inventaire.qteEntree >=0 and idUsager IS NOT NULL;";
        final BdCalbefen oLaDB = new BdCalbefen(this.contexte);
        final Cursor cCurseur = oLaDB.query( strReqCompleter, null );
        if( cCurseur != null ){
            if( cCurseur.moveToFirst() ){
                do {
                    oTot = oTot + cCurseur.getInt(0);
                } while ( cCurseur.moveToNext() );
            }
        }
        // A single count row is returned, so the loop adds it once.
        if( !cCurseur.isClosed() ) { cCurseur.close(); }
        oLaDB.close();
        return oTot;
    }
    /******************************************************
     * Pour compter des produits inventoriés pour un emplacement donné
     * @param oPage
     * @param oEmplacement
     * @return
     */
    public int compterItemsEntres( int oPage, String oEmplacement ) {
        int oTot = 0;
        // Sums the per-location counts of getItemsEntres for the given page and location filters
        // and closes its cursor.
        final Cursor cCurseur = getItemsEntres( oPage, oEmplacement );
        if( cCurseur != null ){
            if( cCurseur.moveToFirst() ){
                do {
                    oTot = oTot + cCurseur.getInt(1);
                } while ( cCurseur.moveToNext() );
            }
            cCurseur.close();
        }
        return oTot;
    }
    /**********************************************************************************************************
     * Pour sauver le produit scané dans le fichier des inventaires
     * @param oLot
     * @param oPage
     * @param oSequence
     * @param oEmplacement
     * @param oIsbn
     * @param oQteEntree
     * @return
     */
    public boolean sauverProduit( int oLot, int oPage, int oSequence, String oEmplacement, String oIsbn, double oQteEntree ){
        boolean oFait = false;
        Log.d(TAGLOG, "sauverProduit() -> lot=" + oLot + " -> page=" + oPage + " -> sequence=" + oSequence +
                " -> idEmplacement=" + oEmplacement + " -> idProduit=" + oIsbn + " -> qteEntree=" + oQteEntree);
        // Needs a positive page, a location, a product and a quantity of zero or more; otherwise
        // nothing is written and false is returned.
        if( oPage > 0 && oEmplacement != null && !oEmplacement.isEmpty() && oIsbn != null && !oIsbn.isEmpty() && oQteEntree >= 0) {
            // The current user from Configuration is stamped on the line with the save time.
            final String oUsager = this.oConfig.getParam("idUsager");
            Cursor cCurseur = null;
            String oLesCondWhere = "";
            final BdCalbefen oLaDB = new BdCalbefen(this.contexte);
            final ContentValues CVvaleurs = new ContentValues();
            // Pour le select: vérifie s'il a cet item
            oLesCondWhere = "idEntrepot=? and lot=? and page=? and sequence=? and idEmplacement=? and idProduit=?";
            // Looks up the line by the full six-field key, so the same product at another sequence
            // or page becomes a separate row.
            cCurseur = oLaDB.getRecord( this.fichierInv, new String[]{"*"},
                    oLesCondWhere,
                    new String[]{this.idEntrepot, String.valueOf(oLot), String.valueOf(oPage), String.valueOf(oSequence), oEmplacement, oIsbn },
                    null, null, null);
            // Quantity, user and date are set in both branches, so an update overwrites the
            // previous count, not adds to it.
            CVvaleurs.put("qteEntree", oQteEntree );
            CVvaleurs.put("idUsager", oUsager );
            CVvaleurs.put("date", this.getMaintenant() );
            // Lit le produit et, s'il existe, mettre à jour la quantitté entrée
            if(  cCurseur != null && cCurseur.getCount() > 0 ) { // Le produit existe, faire update
                oFait = oLaDB.updateRecCond(this.fichierInv, CVvaleurs, oLesCondWhere,
                        new String[]{this.idEntrepot, String.valueOf(oLot), String.valueOf(oPage), String.valueOf(oSequence), oEmplacement, oIsbn });
                Log.d(TAGLOG, "sauverProduit(2): update ('" + this.fichierInv + "') -> fait=" + oFait +
                        " -> idUsager=" + oUsager + " -> qteEntree=" + oQteEntree);
            }
            else { // Le produit n'est pas trouvé, faire insert
                CVvaleurs.put("idCompagnie", this.idCompagnie);
                CVvaleurs.put("idEntrepot", this.idEntrepot);
                CVvaleurs.put("lot", oLot);
                CVvaleurs.put("page", oPage);
                CVvaleurs.put("idEmplacement", oEmplacement);
                CVvaleurs.put("sequence", oSequence);
                CVvaleurs.put("idProduit", oIsbn);
                // A product scanned but absent from the downloaded sheet gets a system quantity of
                // 0.
                CVvaleurs.put("qteSys", 0 );
                oFait = oLaDB.insertRec(this.fichierInv, CVvaleurs);
                Log.d(TAGLOG, "sauverProduit(3): ajouter('" + this.fichierInv + "') -> fait=" + oFait +
                        " -> idUsager=" + oUsager + " -> lot=" + oLot + " -> page=" + oPage +
                        " -> sequence=" + oSequence + " -> idEmplacement=" + oEmplacement +
                        " -> idProduit=" + oIsbn + " -> qteEntree=" + oQteEntree);
            }
            // The cursor is closed before the helper so both resources are released whichever
            // branch ran.
            if (!cCurseur.isClosed()) {
                cCurseur.close();
            }
            oLaDB.close();
            Log.d(TAGLOG, "sauverProduit(4) -> fait="+ oFait);
        }
        return oFait;
    }

    /****************************************************
     * Pour effacer un item "vide" pour un emplacement précis et un lot précis
     * @param oLot
     * @param oEmplacement
     * @return
     */
    public boolean deleteItemVide(int oLot, String oEmplacement){
        Log.d(TAGLOG, "deleteItemVide() -> idEmplacement=" + oEmplacement + " -> lot=" + oLot);
        boolean oFait = false;
        // A lot of 0 or less, or an empty location, deletes nothing and returns false.
        if( oLot > 0 && (oEmplacement != null && !oEmplacement.isEmpty()) ){
            BdCalbefen oLaDB = new BdCalbefen( this.contexte );
            // Removes the placeholder row the load task writes for a location whose server line
            // had no product: page "9999", sequence "0", product "vide".
            int nbEffaces = oLaDB.deleteWhere("inventaire",
                    "idEntrepot=? and lot=? and page=? and sequence=? and idEmplacement=? and idProduit=?",
                    new String[]{this.idEntrepot, String.valueOf(oLot), "9999", "0", oEmplacement, "vide"}
                    );
            // True only when at least one row was removed.
            oFait = nbEffaces > 0;
            oLaDB.close();
            Log.d(TAGLOG, "deleteItemVide() -> fait="+ oFait + " -> idEmplacement=" + oEmplacement + " -> lot=" + oLot);
        }
        return oFait;
    }

    /*****************************************
     * Methodes pour les inventaires de remisage
     *
     * @param oEmplacement
     * @param oIdRemisage
     * @param oWorkOrder
     * @param oIdClient
     * @return
     */
    public boolean sauverItemInventarie( String oEmplacement, String oIdRemisage, String oWorkOrder, String oIdClient ){
        Log.d(TAGLOG, "sauverItemInventarie() -> fichierInv=" + this.fichierInv + " -> idEmplacement=" + oEmplacement + " -> idRemisage=" + oIdRemisage );
        boolean oFait = false;
        // A location and a storage id are required; otherwise false is returned and nothing is
        // written.
        if( oEmplacement != null && !oEmplacement.isEmpty() && oIdRemisage != null && !oIdRemisage.isEmpty() ) {
            // A null work order or client is stored as an empty string, not NULL.
            String oStrWorkOrder = (oWorkOrder == null) ? "" : oWorkOrder;
            String oStrIdClient = (oIdClient == null) ? "" : oIdClient;
            final String oUsager = this.oConfig.getParam("idUsager");
            final BdCalbefen oLaDB = new BdCalbefen(this.contexte);
            final ContentValues CVvaleurs = new ContentValues();
            // The key for storage items is warehouse, location and storage id, so scanning the
            // same item twice in one place stores one row.
            final String strWhere = "idEntrepot=? and idEmplacement=? and idRemisage=?";
            Cursor cCurseur = oLaDB.getRecord(this.fichierInv, new String[]{"*"},
                    strWhere,
                    new String[]{this.idEntrepot, oEmplacement, oIdRemisage },
                    null, null, null);
            CVvaleurs.put("idUsager", oUsager );
            CVvaleurs.put("date", this.getMaintenant() );
            // Lit l'item et, s'il n'existe pas, l'ajouter
            if(  cCurseur != null && cCurseur.moveToFirst() ) { // L'item existe déjà
                oFait = true;
            }
            else { // L'item n'est pas trouvé, faire insert
                CVvaleurs.put("idEntrepot", this.idEntrepot);
                CVvaleurs.put("idEmplacement", oEmplacement);
                CVvaleurs.put("idRemisage", oIdRemisage );
                CVvaleurs.put("workOrder", oStrWorkOrder);
                CVvaleurs.put("idClient", oStrIdClient );
                // On insert the row carries the warehouse, location, storage id, work order,
                // client, user and date.
                oFait = oLaDB.insertRec(this.fichierInv, CVvaleurs);
                Log.d(TAGLOG, "sauverProduit() -> insert: fait=" + oFait + " -> idEmplacement=" + oEmplacement +
                                                    " -> idRemisage=" + oIdRemisage + " -> workOrder=" + oStrWorkOrder +
                                                    " -> idClient=" + oStrIdClient );
            }
            // Closes the lookup cursor, then the database helper, in that order.
            if( !cCurseur.isClosed() ) { cCurseur.close(); }
            oLaDB.close();
        }
        return oFait;
    }

    /************************************************
     * Pour effacer l'item de remisage
     * @param oEmplacement
     * @param oIsbn
     * @return
     */
    public boolean enleverItemInventarie( String oEmplacement, String oIsbn){
        boolean oFait = false;
        // Both arguments must be non-empty, or nothing is deleted and false is returned.
        if( oEmplacement != null && !oEmplacement.isEmpty() && oIsbn != null && !oIsbn.isEmpty() ){
            final BdCalbefen oLaDB = new BdCalbefen( this.contexte );
            // Always targets remInventaire; the second argument is matched against idRemisage.
            final int nbEffaces = oLaDB.deleteWhere("remInventaire",
                    "idEntrepot=? and idEmplacement=? and idRemisage=?",
                    new String[]{this.idEntrepot, oEmplacement, oIsbn}
            );
            // True only when a row was actually removed.
            oFait = nbEffaces > 0;
            oLaDB.close();
        }
        return oFait;
    }

    /**************************************************
     * Récupère les produits inventoriés
     * @return
     */
    private ContentValues getStrProduitsInventories(){
        final ContentValues oReponses = new ContentValues();
        final BdCalbefen oLaDb = new BdCalbefen(this.contexte);
        // This reads the "inventaire" table by name whatever fichierInv is. It picks the same rows
        // effacerProduitsEnvoye2Calbefen later deletes: qteEntree >= 0 and idUsager not null.
        final String strReqCompleter = "Select * From inventaire "+
                            "Where idEntrepot=? and inventaire.qteEntree>=0 and idUsager IS NOT NULL;";
        String oStrInventaires = "";
        String strSeparateurTokens = "";
        String oIsbnProd = "", oIdEntrepot="", oNLot = "", oPage = "", oEmplac = "", oSequence = "", oIdUsager = "", oQteEntree = "", oDate = "";
        int oTot = 0;

        // isOk starts false, so a warehouse with no entered lines returns a value with only this
        // key.
        oReponses.put("isOk", false );
        final String[] oListeParamsReq = new String[1];
        oListeParamsReq[0] = this.idEntrepot;
        final Cursor cCurseur = oLaDb.query( strReqCompleter, oListeParamsReq );
        if( cCurseur != null && cCurseur.moveToFirst() ) {
            // The warehouse and lot are taken once from the first row and sent as the batch's lot
            // number.
            oIdEntrepot = cCurseur.getString(1);
            oNLot = cCurseur.getString(2);
            do {
                // Chaque ligne: page|sequence|emplacement|produit|qteEntree|idUsager|date, séparées par $00$
                oPage = cCurseur.getString(3);
                oSequence = cCurseur.getString(5);
                oEmplac = cCurseur.getString(4);
                oIsbnProd = cCurseur.getString(6);
                oIdUsager = cCurseur.getString(8);
                oQteEntree = cCurseur.getString(9);
                oDate = cCurseur.getString(10);
                // Two rows give, for example, "3|1|A01|X|5|u|d$00$3|2|A01|Y|0|u|d": page,
                // sequence, location, product, qteEntree, idUsager, date.
                oStrInventaires = oStrInventaires + strSeparateurTokens
                                                  + oPage + "|"
                                                  + oSequence + "|"
                                                  + oEmplac + "|"
                                                  + oIsbnProd + "|"
                                                  + oQteEntree + "|"
                                                  + oIdUsager + "|"
                                                  + oDate;
                // oTot counts the rows packed; the separator is set after the first row so the
                // string never starts with "$00$".
                oTot++;
                strSeparateurTokens = "$00$";
            } while ( cCurseur.moveToNext() );
            cCurseur.close();
            oReponses.put("countRec", oTot);
            oReponses.put("idEntrepot", oIdEntrepot);
            oReponses.put("lot", oNLot);
            oReponses.put("strInventaire", oStrInventaires);
            // isOk becomes true only when at least one row was packed, which
            // sendInventaire2Calbefen checks first.
            oReponses.put("isOk", (oTot > 0) ? true : false );
        }
        if( cCurseur != null && !cCurseur.isClosed() ){ cCurseur.close(); }
        oLaDb.close();
        // Keys returned: isOk, plus countRec, idEntrepot, lot and strInventaire when rows exist.
        return oReponses;
    }

    /***********************************************
     * Pour récupérer tout le contenu des inventaires de remisage,
     * enregistrements séparés par $00$ et champs par |
     *
     * @return
     */
    public String getStrRemInventories(){
        final BdCalbefen oLaDb = new BdCalbefen(this.contexte);
        // Every remisage row is read with no filter on warehouse. effacerInvtRemEnvoye2Calbefen
        // matches this by clearing the whole table.
        final String strReqCompleter = "Select * From remInventaire;";
        String strRemInventaires = "";
        String strSeparateurTokens = "";
        String oIdEntrepot = "", oIdRemisage = "", oIdEmplacement = "", oWorkOrder = "", oIdUsager = "", oDate = "";

        // Runs with no parameters; an empty table leaves the string empty, which the sender treats
        // as nothing to send.
        final Cursor cCurseur = oLaDb.query( strReqCompleter, new String[0] );
        if( cCurseur != null && cCurseur.moveToFirst() ) {
            do {
                oIdEntrepot = cCurseur.getString(0);
                oIdRemisage = cCurseur.getString(1);
                oIdEmplacement   = cCurseur.getString(2);
                oWorkOrder = cCurseur.getString(3);
                oIdUsager = cCurseur.getString(4);
                oDate = cCurseur.getString(5);

                // The output order differs from the column order. Columns 1 and 2 are swapped, and
                // column 6 is placed between workOrder and idUsager:
                // idEntrepot|idEmplacement|idRemisage|workOrder|idClient|idUsager|date.
                strRemInventaires = strRemInventaires + strSeparateurTokens
                        + oIdEntrepot + "|"
                        + oIdEmplacement + "|"
                        + oIdRemisage + "|"
                        + oWorkOrder + "|"
                        + cCurseur.getString(6) + "|"
                        + oIdUsager + "|"
                        + oDate;
                // The separator is set after each row, so records are joined without a leading or
                // trailing "$00$".
                strSeparateurTokens = "$00$";
            } while ( cCurseur.moveToNext() );
        }
        if( cCurseur != null && !cCurseur.isClosed() ){ cCurseur.close(); }
        oLaDb.close();

        // Returns the packed records; the only caller is sendInventaireRem2Calbefen.
        return strRemInventaires;
    }

    /******************************************
     * Pour effacer les produits transmis à CALBEFEN dans le fichier principal de traitement
     *
     */
    public boolean effacerProduitsEnvoye2Calbefen(){
        boolean oFait = false;
        final BdCalbefen oLaDb = new BdCalbefen(this.contexte);
        // The dialog stays up during the delete and is dismissed afterwards.
        startProgressBar();
        // Deletes only lines that were entered and stamped with a user, the same condition used to
        // build the sent string, so downloaded but uncounted lines stay.
        final int nbEffaces = oLaDb.deleteWhere( this.fichierInv, "idEntrepot=? and qteEntree is not null and qteEntree>=0 and idUsager IS NOT NULL ;",
                new String[]{this.idEntrepot}
                );
        // False when no row matched, even though the delete ran without error.
        oFait = nbEffaces > 0;
        oLaDb.close();
        finProgressBar();
        return oFait;
    }
    /**************************************************
     * Pour effacer les inventaires de remisage transmis à CALBEFEN
     *
     */
    public boolean effacerInvtRemEnvoye2Calbefen(){
        boolean oFait = false;
        final BdCalbefen oLaDb = new BdCalbefen(this.contexte);
        startProgressBar();
        // Clears every remisage row for all warehouses, matching the unfiltered read in
        // getStrRemInventories.
        oLaDb.delAllRecord("remInventaire");
        oLaDb.close();
        finProgressBar();
        // The result is always true, since the delete count is not checked.
        oFait = true;
        return oFait;
    }

    /***********************************************
     * Pour récupérer la date et heure du jour
     * @return
     */
    private String getMaintenant(){
        // The "HH" pattern gives hours 0 to 23, so a time just after midnight is written as
        // 00:05:00.
        final SimpleDateFormat maintenantOutils = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Récupérer mainténant
        return maintenantOutils.format(Calendar.getInstance().getTime());
    }


    /*************************************************************
     * Pour récupérer le fichier inventore de CALBEFEN et le charger
     * dans la tablette. C'est pour effctuer un inventaire
     */
    public void loadInventaire(final InterfaceBooleenne ilEstFini){
        String idUsager = "";
        // Downloads a new sheet only when no entered lines exist, because the load task empties
        // the table first and would drop pending counts.
        int toRecords = this.compterItemsEntres ();
        Log.d(TAGLOG, "loadInventaire(0): totItemsInvt=" + toRecords );
        // When entered lines exist, no request is made and ilEstFini is not called.
        if( toRecords <= 0 ){
            JSONObject ojsMessObj2Send = null;
            try {
                idUsager = this.oConfig.getParam("idUsager");
                ojsMessObj2Send = new JSONObject();
                ojsMessObj2Send.put("idEntrepot", this.idEntrepot );
                ojsMessObj2Send.put("idUser", idUsager );
                // The request asks the server for the warehouse's count sheet for the current
                // user; the reply string goes to interpreter.
                new Transmission2Calbefen(this.contexte, 3, 2, "getPriseInventaire", ojsMessObj2Send,
                        3, new InterpreteResultat() {
                    @Override
                    public void interpreter(final String oMessRecu) {
                        Log.d(TAGLOG, "loadInventaire: interpreter() -> strInventaire=" + oMessRecu);
                        // A null or empty reply is reported as failure without touching the table.
                        if (oMessRecu != null && !oMessRecu.isEmpty()) {
                            boolean oFait = false;
                            // Construit la table des inventaires dans cette tablette
                            try {
                                // get() waits for doInBackground to finish, so the success flag is
                                // known before the callback runs; interruption or a task exception
                                // is reported as false.
                                oFait = new UpdateInventariPrdFile().execute(oMessRecu).get();
                                Log.d(TAGLOG, "loadInventaire: interpreter() -> fait=" + oFait);
                                // The caller learns the result before the stub products are added.
                                ilEstFini.wasMade(oFait);
                                // Si oFait == true ajouter les produits manquants dans le fichier produits avec manufacturier=9999999
                                if( oFait ) {
                                    // Runs only after a successful load, since it reads the
                                    // freshly built table.
                                    addProductNotFound();
                                }
                            } catch (InterruptedException ItException) {
                                Log.d(TAGLOG, "loadInventaire: InterruptedException(): " + ItException.getLocalizedMessage());
                                ilEstFini.wasMade(false);
                            } catch (ExecutionException eException) {
                                Log.d(TAGLOG, "loadInventaire: ExecutionException(): " + eException.getLocalizedMessage());
                                ilEstFini.wasMade(false);
                            }
                        }
                        else {
                            ilEstFini.wasMade(false);
                        }
                    }
                });
            } catch (JSONException ejEncodeError) {
                Log.d(TAGLOG, "loadInventaire() -> JSONException: " + ejEncodeError.getMessage());
            }
        }
    }
    /**
     * Rebuilds the inventaire table from the server string on a background thread and returns true
     * when at least one row was inserted.
     */
    private class UpdateInventariPrdFile extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute( ) {
        }
        @Override
        protected Boolean doInBackground( String... oInventaire ) {
            String oMessRecu = oInventaire[0];
            int nTotRecords = 0;
            SQLiteStatement sqlProduit1 = null;
            boolean oFait = false;
            // Enregistrements séparés par $00$: lot|page|sequence|emplacement|produit|qteSys|qteEntree
            final String strSeparateur = "\\$00\\$";
            String[] listeSeparateurs2 = {"\\|"};
            String[] listeRecordsInventaire = null;
            String[] listeDonnees = null;
            String oLot = "", oPage = "", oSequence = "", oEmplac = "", oIsbn = "", oQSys = "", oQRegul = "";
            SQLiteDatabase oDbase = null;
            BdCalbefen oDbInv = new BdCalbefen(Inventaire.this.contexte);
            // Every row of "inventaire" is removed, for all warehouses, before reloading.
            oDbInv.delAllRecord("inventaire");
            oDbase = oDbInv.getDbMW();
            // All inserts share one transaction, which is committed after the loop.
            oDbase.beginTransactionNonExclusive();
            // One compiled INSERT OR REPLACE is reused for every record; each row is stamped with
            // this instance's company and warehouse.
            sqlProduit1 = oDbase.compileStatement("INSERT OR REPLACE INTO inventaire ( idCompagnie, idEntrepot, lot, page, idEmplacement, sequence, idProduit, qteSys, qteEntree ) VALUES  ( ?, ?, ?, ?, ?, ?, ?, ?, ? );");

            // Construit la table des inventaires
            listeRecordsInventaire = oMessRecu.split(strSeparateur);
            if (listeRecordsInventaire != null && listeRecordsInventaire.length > 0) {
                for (String ligneInventaire : listeRecordsInventaire) {
                    // Empty pieces, such as one after a trailing "$00$", are skipped.
                    if (ligneInventaire == null || ligneInventaire.isEmpty()) {
                        continue;
                    }
                    // Fields are expected in this order:
                    // lot|page|sequence|emplacement|produit|qteSys|qteEntree. The code reads seven
                    // of them by position; the limit -1 keeps a blank last qteEntree.
                    listeDonnees = ligneInventaire.split(listeSeparateurs2[0], -1);
                    oLot = listeDonnees[0];
                    oPage = listeDonnees[1];
                    oSequence = listeDonnees[2];
                    oEmplac = listeDonnees[3];
                    oIsbn = listeDonnees[4];
                    oQSys = listeDonnees[5];
                    oQRegul = listeDonnees[6];
                    // Validations sur données
                    if (oIsbn == null || oIsbn.isEmpty()) {
                        oPage = "9999";
                        oIsbn = "vide";
                        oSequence = "0";
                        oQSys = "0";
                    }
                    sqlProduit1.bindString(1, Inventaire.this.idCompagnie);
                    sqlProduit1.bindString(2, Inventaire.this.idEntrepot);
                    sqlProduit1.bindString(3, oLot);
                    sqlProduit1.bindString(4, oPage);
                    sqlProduit1.bindString(5, oEmplac);
                    sqlProduit1.bindString(6, oSequence);
                    sqlProduit1.bindString(7, oIsbn);
                    sqlProduit1.bindString(8, oQSys);
                    // A blank qteEntree leaves parameter 9 unbound, so it is stored as NULL and
                    // the line counts as not yet counted; for example "1|3|2|A01|X|10|" stores
                    // qteSys 10 and a NULL entry.
                    if (!oQRegul.trim().isEmpty()) {
                        sqlProduit1.bindString(9, oQRegul);
                    }
                    sqlProduit1.execute();
                    // Clearing the bindings stops a previous record's qteEntree from carrying over
                    // to a record that leaves it blank.
                    sqlProduit1.clearBindings();
                    nTotRecords++;
                }
            }

            // Commit happens only once the loop has finished.
            oDbase.setTransactionSuccessful();
            oDbase.endTransaction();
            oDbase.close();
            oDbInv.close();
            oDbInv = null;
            // Mettre à jour la date de mise à jour
            if( nTotRecords > 0 ) {
                Inventaire.this.oConfig.setParam("updateinventaire", Inventaire.this.oTools.getMaintenant() );
                oFait = true;
            }
            return oFait;
        }
        @Override
        protected void onPostExecute(Boolean oFait) {
            // The completion message is shown whether the load succeeded or not.
            Toast.makeText( Inventaire.this.contexte, Inventaire.this.contexte.getString(R.string.msg_update_completed), Toast.LENGTH_LONG ).show();
        }
    }

    /*******************************************************************
     * Pour ajouter au fichier produits un produit "pas trouvé"
     * (manufacturier 9999999) pour les produits d'inventaire absents
     */
    public void addProductNotFound() {
        // The work is posted to the main thread's looper, so it runs on the UI thread after the
        // current message.
        final Handler oHandler = new Handler(Looper.getMainLooper());
        oHandler.post(new Runnable() {

            @Override
            public void run() {
                Produits oMesProduits = new Produits( Inventaire.this.contexte );
                Cursor oCurseur = null;

                String oStrIsbn = "", oStrQteEntree = "" ;
                double oQteEntree = 0.0;
                String oIdUsager = "";
                SQLiteStatement oStmtProduit = null;
                // Reads the chosen table, which after a load is the freshly rebuilt sheet.
                oCurseur = getAllRecords();
                if( oCurseur.getCount() > 0 ) {
                /**********************************
                 * Ajout dela ligne "produit pas trouvé" dans le fichier produits
                 */
                    SQLiteDatabase oDbase = null;
                    BdCalbefen oDbInv = new BdCalbefen( Inventaire.this.contexte );
                    oDbase = oDbInv.getDbMW();
                    oDbase.beginTransactionNonExclusive();
                    oStmtProduit = oDbase.compileStatement("INSERT OR REPLACE INTO produits ( idProduit, idManufacturier, nomProduit, unity, decimals ) VALUES ( ?, ?, ?, ?, ? );");
                    if (oCurseur != null && oCurseur.moveToFirst()) {
                        do {
                            // Columns are read by position from getAllRecords' "*".
                            // getStrProduitsInventories reads positions 6, 8 and 9 as product,
                            // idUsager and qteEntree, so the table's column order is relied on.
                            oStrIsbn = oCurseur.getString(6);
                            oIdUsager = oCurseur.getString(8);
                            oStrQteEntree = oCurseur.getString(9);
                            // A blank or NULL qteEntree is treated as 0.
                            oQteEntree = (oStrQteEntree != null && !oStrQteEntree.isEmpty()) ? Double.valueOf(oStrQteEntree) : 0;
                            if (oStrIsbn != null && !oStrIsbn.isEmpty()) {
                                if (oIdUsager == null || oIdUsager.isEmpty()) {
                                    // A stub is written only when idUsager is empty and qteEntree
                                    // is empty or not positive.
                                    if (!(oQteEntree > 0)) {
                                        // Trouve le produit dans le fichier Produits
                                        Cursor cProduit = oDbase.rawQuery("Select idProduit, nomProduit from produits where idProduit=?", new String[]{oStrIsbn});
                                        // A product already in produits is left untouched; only a
                                        // missing one gets the stub row.
                                        if (cProduit == null || (!cProduit.moveToFirst())) {
                                            oStmtProduit.bindString(1, oStrIsbn);                                                                           // idProduit
                                            oStmtProduit.bindString(2, "9999999");
                                            // The stub has a fixed name, the unit "Chacun" and 0
                                            // decimals.
                                            oStmtProduit.bindString(3, "PRODUIT PAS TROUVÉ / PRODUCT NOT FOUND");                                           // nomProduit
                                            oStmtProduit.bindString(4, "Chacun");                                                                           // unity
                                            oStmtProduit.bindString(5, "0");                                                                        // decimals
                                            oStmtProduit.execute();
                                            oStmtProduit.clearBindings();
                                        }
                                        if (cProduit != null) { cProduit.close(); }
                                    }
                                }
                            }
                        } while (oCurseur.moveToNext());
                    }
                    // Inserts are committed as one transaction; the cursor is closed afterwards in
                    // all cases.
                    oDbase.setTransactionSuccessful();
                    oDbase.endTransaction();
                    oDbase.close();
                }
                if( !oCurseur.isClosed() ){
                    oCurseur.close();
                }
            }
        });
    }

    /************************************************************
     * Envoyer les produits inventoriés à CALBEFEN
     * @param ilEstFini
     */
    public void sendInventaire2Calbefen(final InterfaceBooleenne ilEstFini){
        // Packs the warehouse's entered lines; the send goes ahead only if isOk is true and the
        // count and string are non-empty.
        final ContentValues cvResultat = getStrProduitsInventories();
        Log.d(TAGLOG, "sendInventaire2Cylabhd(0): cvRersultat=" + cvResultat.toString());
        if( cvResultat.getAsBoolean("isOk") ){
            final String oNLot = cvResultat.getAsString("lot");
            final int countRec = cvResultat.getAsInteger("countRec");

            Log.d(TAGLOG, "sendInventaire2Cylabhd(1): countRec=" + countRec );
            if( countRec > 0 ){
                final String strInventaire =  cvResultat.getAsString("strInventaire");
                Log.d(TAGLOG, "sendInventaire2Cylabhd: strInventaire=" + strInventaire );
                if( strInventaire != null && (!strInventaire.isEmpty()) ){
                    // Envoyer les articles scannés
                    Log.d(TAGLOG, "sendInventaire2Cylabhd: strInventaire=" + strInventaire );
                    try {
                        JSONObject ojsMessObj2Send = new JSONObject();
                        ojsMessObj2Send.put("idEntrepot", this.idEntrepot );
                        ojsMessObj2Send.put("nLot", oNLot );
                        ojsMessObj2Send.put("strInventaire", strInventaire );
                        // Sends the warehouse, the lot taken from the first row and the packed
                        // lines; the server's reply goes to interpreter.
                        new Transmission2Calbefen(this.contexte, 3, 2, "loadInventaire", ojsMessObj2Send,
                                3, new InterpreteResultat() {
                                    @Override
                                    public void interpreter(final String strReponse) {
                                        boolean oFait = false;
                                        if( strReponse != null && (!strReponse.isEmpty()) ){
                                            // The reply must be an integer; a positive value means
                                            // the batch was accepted, for example "12", while "0"
                                            // keeps the rows for a later try.
                                            int tmp = Integer.valueOf(strReponse.trim());
                                            oFait = (tmp > 0);
                                            if( oFait ){
                                                // Sent rows are deleted only after acceptance and
                                                // before the callback, so a refused batch stays in
                                                // the table.
                                                effacerProduitsEnvoye2Calbefen();
                                            }
                                            if( ilEstFini != null) { ilEstFini.wasMade(oFait); }
                                            Log.d(TAGLOG, "sendInventaire2Cylabhd: fait=" + oFait + " -> tmp=" + tmp);
                                        }
                                        else{
                                            if( ilEstFini != null) { ilEstFini.wasMade(false); }
                                        }

                                    }
                                });
                    } catch (JSONException ejEncodeError) {
                        if( ilEstFini != null) { ilEstFini.wasMade(false); }
                        Log.d(TAGLOG, " sendInventaire2Calbefen() -> EncodingException: " + ejEncodeError.getMessage());
                    }
                }
                else{
                    // An empty packed string is reported as failure without sending.
                    if( ilEstFini != null) { ilEstFini.wasMade(false); }
                }
            }
            else{
                if( ilEstFini != null) { ilEstFini.wasMade(false); }
            }
        }
    }

    /*******************************************************************
     * Envoyer les inventaires de remisage
     *
     * @param ilEstFini
     */
    public void sendInventaireRem2Calbefen( final InterfaceBooleenne ilEstFini){
        // Reads all remisage rows for every warehouse; an empty result sends nothing.
        final String strRemInventaires = getStrRemInventories();
        if( strRemInventaires != null && (!strRemInventaires.isEmpty()) ){
            // The lot number comes from the stored setting, not from the rows.
            final String oNLot = this.oConfig.getParam("nLotInvtRemisage");
            try {
                JSONObject ojsMessObj2Send = new JSONObject();
                ojsMessObj2Send.put("idEntrepot", this.idEntrepot );
                ojsMessObj2Send.put("idUsager", this.oConfig.getParam("idUsager") );
                ojsMessObj2Send.put("nLot", oNLot );
                ojsMessObj2Send.put("strInventaire", strRemInventaires );
                // Sends the warehouse, user, lot and packed rows; the reply goes to interpreter.
                new Transmission2Calbefen(this.contexte, 3, 3, "loadInventaire", ojsMessObj2Send,
                        3, new InterpreteResultat() {
                            @Override
                            public void interpreter(final String strReponse) {
                                boolean oFait = false;
                                if( strReponse != null && (!strReponse.isEmpty()) ){
                                    // A positive integer reply clears the remisage table before
                                    // the callback; zero or less keeps the rows.
                                    int tmp = Integer.valueOf(strReponse.trim());
                                    oFait = (tmp > 0);
                                    if( oFait ){
                                        effacerInvtRemEnvoye2Calbefen();
                                    }
                                    ilEstFini.wasMade(oFait);
                                }
                                else{
                                    ilEstFini.wasMade(false);
                                }

                            }
                        });
            } catch (JSONException ejEncodeError) {
                Log.d(TAGLOG, "sendInventaireRem2Calbefen() -> EncodingException: " + ejEncodeError.getMessage());
            }
        }
    }

    /*****************************************************
     * Démarrer une progress Bar circulaire
     */
    private void startProgressBar(){
        // A new dialog is built on each call and cannot be cancelled by the user, so
        // finProgressBar must follow.
        this.pDialog = new ProgressDialog(this.contexte);
        this.pDialog.setTitle( this.contexte.getString(R.string.msg_sinc) );
        this.pDialog.setMessage( this.contexte.getString(R.string.msg_wait_several) );
        this.pDialog.setCancelable(false);
        this.pDialog.setIndeterminate(true);
        this.pDialog.show();
    }
    /*****************************************************
     * Désactiver la prgoress bar
     */
    private void finProgressBar(){
        // Dismisses only the dialog from the latest startProgressBar; calling it first raises
        // NullPointerException because pDialog is still null.
        this.pDialog.dismiss();
    }
}
