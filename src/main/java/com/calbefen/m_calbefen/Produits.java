/*
 * Keeps a local SQLite copy of products, product barcodes, blacklisted barcodes, supplies and
 * supply preorders in step with a remote service, and answers lookups on those tables. Each load
 * method sends a date from Configuration through Transmission2Calbefen. Its callback hands the
 * reply to an AsyncTask (UpdateProduits, UpdateBarcodes or UpdateSupplies), which splits records
 * on "$00$" and fields on "|", writes them in one transaction and, on success, stores a new
 * timestamp in Configuration. Barcodes and preorders created locally wait with etat 0 until a send
 * method pushes them, then are marked etat 1 or deleted. Most queries use the BdCalbefen held by
 * the instance, and pDialog is shared between startProgressBar and finProgressBar.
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Produits
{

    private final String TAGLOG = "Produits";
    private final Context contexte;
    private final BdCalbefen db;
    private final boolean updateOk = false;
    /**
     * Holds the sync timestamps ("updateProduits", "updateBarcodes", "UpdateSupplies") and the
     * company, warehouse and user ids sent to the server or passed to Inventaire.
     */
    private Configuration oConfig;
    private Traqueur gps;
    /**
     * One dialog reference shared by UpdateBarcodes and UpdateSupplies; startProgressBar replaces
     * it and finProgressBar dismisses whichever dialog it points to at that moment.
     */
    private ProgressDialog pDialog;
    /**
     * Copy of the last product-barcode list sent by sendBarcodes2Calbefen. The reply callback
     * reads it to mark rows as sent, so it uses whatever value the field holds when the reply
     * arrives.
     */
    private String strAuxBC;
    /**
     * Same as strAuxBC, for the "b1|b2|" list of blacklisted barcodes sent by
     * sendBarcodes2Calbefen.
     */
    private String strAuxBCN;

    Produits(Context applicationContext)
    {
        this.contexte = applicationContext;
        // Every method except savePreorderSupply goes through this instance, which is opened here
        // once per Produits object.
        this.db = new BdCalbefen(this.contexte);

        // Both fields are still null in the constructor, so these checks always pass and each
        // Produits builds its own Configuration and Traqueur.
        if (oConfig == null)
        {
            oConfig = new Configuration(this.contexte);
        }

        if (gps == null)
        {
            gps = new Traqueur(this.contexte);
        }

        // Coordinates are requested once at construction; the return value isn't kept here.
        gps.getCoordonnees();
    }

    public void loadProduits(final InterfaceBooleenne ilEstFini)
    {
        int type;
        String updateProduits;

        try
        {
            updateProduits = oConfig.getParam("updateProduits");
            // With no stored date, type 1 asks for a full reload. With a stored date, type 2 asks
            // only for changes since that date, and UpdateProduits switches on the same value.
            type = updateProduits == null || updateProduits.isEmpty() ? 1 : 2;

            JSONObject jsonParamsFunction = new JSONObject();
            // An empty date goes with the full reload; for an incremental load the stored
            // timestamp is sent as it is.
            jsonParamsFunction.put("date", type == 1 ? "" : updateProduits);

            Log.d(TAGLOG, "loadProduits():  type=" + type + " -> updateProduits=" + updateProduits + " -> jsonParamsFunction=" + jsonParamsFunction.toString());

            // Final copy of type so the anonymous callback can capture it.
            final int tipo = type;
            // Sends "getMaiProduits" with the date parameter; the reply string is handed to
            // interpreter below.
            new Transmission2Calbefen(this.contexte, 3, 2, "getMaiProduits", jsonParamsFunction, 3, new InterpreteResultat()
            {

                public void interpreter(String strResultat)
                {
                    try
                    {
                        // get() waits for doInBackground to finish and returns its Boolean, so the
                        // callback goes on only after the products table has been rewritten.
                        boolean fait = new UpdateProduits(tipo, strResultat).execute().get();

                        // The caller is told before the Inventaire step below runs, so it can't
                        // assume that step is done when wasMade is called.
                        ilEstFini.wasMade(fait);

                        if (fait)
                        {
                            // Runs only after a successful product load. Inventaire receives mode
                            // 2 and the company and warehouse names read from Configuration at
                            // this point.
                            new Inventaire(contexte, 2, oConfig.getParam("idCompagnie"), oConfig.getParam("nomEntrepot")).addProductNotFound();
                        }
                    }
                    catch (ExecutionException e)
                    {
                        // On either failure the error is only logged and ilEstFini is never
                        // called, so the caller receives no result.
                        Log.d(TAGLOG, "loadProduits():  ExecutionException=" + e.getMessage());
                    }
                    catch (InterruptedException e)
                    {
                        Log.d(TAGLOG, "loadProduits():  InterruptedException=" + e.getMessage());
                    }
                }
            });
        }
        catch (JSONException e)
        {
            // If building the parameters fails, nothing is sent and ilEstFini is never called.
            Log.d(TAGLOG, "loadProduits():  JSONException=" + e.getMessage());
        }
    }

    public boolean existeProduit(String idProduit)
    {
        Cursor rowProduits;
        String procedure, whereProduits;
        String[] campos, argsProduits;
        boolean existe;

        // A null or empty id returns false without touching the database.
        existe = false;

        if (idProduit != null && !idProduit.isEmpty())
        {
            campos = new String[]{"*"};
            whereProduits = "idProduit=?";
            argsProduits = new String[]{idProduit};

            // The table name is assigned to procedure inline; only its value matters to the call.
            rowProduits = db.getRecord(procedure = "produits", campos, whereProduits, argsProduits, null, null, null);

            // Any matching row counts, so a duplicate id still yields true.
            if (rowProduits != null && rowProduits.moveToFirst())
            {
                existe = true;
            }

            rowProduits.close();
        }

        Log.d(TAGLOG, "existeProduit(f): idProduit=" + idProduit + " -> existe=" + existe);

        return existe;
    }

    /**
     * @function: compterProduits
     */
    public int compterProduits()
    {
        String referencia;
        Cursor dbRecord;
        int total;

        total = 0;

        // Asking getAllRecord for "count(*)" yields one row whose first column holds the number of
        // products.
        dbRecord = db.getAllRecord(referencia = "produits", "count(*)");

        if (dbRecord != null && dbRecord.moveToFirst())
        {
            // Stays 0 when the cursor is null or has no row.
            total = dbRecord.getInt(0);
        }

        dbRecord.close();

        return total;
    }

    /**
     * @function: getAllProduits
     * @returnValue: Cursor dbRecord
     */
    public Cursor getAllProduits()
    {
        Cursor dbRecord;
        String procedure, orderBy, where, groups, having;
        String[] campos, args;

        campos = new String[]{"*"};
        where = "";
        args = new String[]{};
        having = groups = null;
        orderBy = "";

        // The seventh argument receives "nomProduit", as in getTabProduits; the local name it is
        // assigned to doesn't change the call. The caller owns the returned cursor and must close
        // it.
        dbRecord = db.getRecord(procedure = "produits", campos, where, args, orderBy, having, groups = "nomProduit");

        return dbRecord;
    }

    /**
     * @function: getTabProduits
     * @returnValue: array de produits
     * @param:      idManufact
     */
    public String[] getTabProduits(String idManufact)
    {
        Cursor dbRecord;
        String procedure, orderBy, where, groups, having;
        String[] tabItems, campos, args;

        // Only the id and name columns are read; the loop below depends on this order (0 id, 1
        // name).
        campos = new String[]{"idProduit", "nomProduit"};
        where = "";
        args = new String[]{};
        groups = having = orderBy = null;

        // The manufacturer filter is optional; with a null or empty id every product is listed.
        if (idManufact != null && !idManufact.isEmpty())
        {
            args = new String[]{idManufact};
            where = "idManufacturier=?";
        }

        dbRecord = db.getRecord(procedure = "produits", campos, where, args, "", having, orderBy = "nomProduit");

        if (dbRecord != null && dbRecord.moveToFirst())
        {
            String item;
            int i = 0;
            // The array is sized from the cursor count, so it holds exactly one entry per row.
            tabItems = new String[dbRecord.getCount()];

            do
            {
                // Builds "id | NAME". A row ("P1", " vis  noire ") gives "VIS  NOIRE" after
                // upper-casing and trimming, then "P1 | VIS NOIRE". A single pass of replaceAll
                // turns four spaces into two, not one.
                item = dbRecord.getString(0) + " | " + dbRecord.getString(1).toUpperCase().trim().replaceAll("  ", " ");
                tabItems[i] = item;
                i++;
            }
            while (dbRecord.moveToNext());

            dbRecord.close();
        }
        else
        {
            // Returns an empty array when no product matches.
            tabItems = new String[0];

            // The cursor may be null here, so it is closed only when present.
            if (dbRecord != null)
            {
                dbRecord.close();
            }
        }

        return tabItems;
    }

    //==================================================================================================================
    public String[] getTabProduits(String idManufact, String motFilter)
    {
        Cursor dbRecord;
        String[] tabItems, campos, args;
        String procedure, orderBy, where;

        // Both the manufacturer and the filter word are required; otherwise the method returns
        // null, not an empty array.
        if (idManufact != null && !idManufact.isEmpty() && motFilter != null && !motFilter.isEmpty())
        {
            campos = new String[]{"idProduit", "nomProduit"};
            // Wraps the word in "%" so it matches anywhere in the name: "vis" becomes "%vis%".
            args = new String[]{idManufact, "%" + motFilter + "%"};

            dbRecord = db.getRecord(procedure = "produits", campos, where = "idManufacturier=? And nomProduit Like ?;", args, "", null, orderBy = "nomProduit");

            if (dbRecord != null && dbRecord.moveToFirst())
            {
                String item;
                int i = 0;
                tabItems = new String[dbRecord.getCount()];

                do
                {
                    Matcher m;
                    boolean grupo;
                    String coreGroup, idProduit, nomProduit;

                    idProduit = dbRecord.getString(0);
                    nomProduit = dbRecord.getString(1).toUpperCase().trim().replaceAll("  ", " ");

                    // Looks for three digits, "/", two digits, any one character and two more
                    // digits. The leading greedy ".*" means that when a name holds several such
                    // runs, the last one is captured.
                    m = Pattern.compile(".*(\\d{3}/\\d{2}.\\d{2}).*").matcher(nomProduit);
                    // m.matches() has to run before m.group(1) can be read; because of the "&&" it
                    // runs only when the static check succeeds.
                    grupo = Pattern.matches(".*(\\d{3}/\\d{2}.\\d{2}).*", nomProduit) && m.matches();

                    if (grupo)
                    {
                        coreGroup = m.group(1);

                        if (coreGroup == null || coreGroup == null || coreGroup.isEmpty())
                        {
                            coreGroup = "";
                        }
                        else
                        {
                            // Keeps only the digits of the captured run. "PNEU 225/45R17" captures
                            // "225/45R17", giving "2254517", and the entry becomes "P9 | PNEU
                            // 225/45R17 | 2254517".
                            coreGroup = coreGroup.replaceAll("\\D+", "");
                        }
                    }
                    else
                    {
                        // Names without such a run still get a third field, which is empty, so
                        // each entry here has three fields.
                        coreGroup = "";
                    }

                    item = idProduit + " | " + nomProduit + " | " + coreGroup;
                    tabItems[i] = item;
                    i++;
                }
                while (dbRecord.moveToNext());

                dbRecord.close();
            }
            else
            {
                // When nothing matches the word, falls back to all products of the manufacturer;
                // those entries have only two fields, "id | NAME".
                tabItems = getTabProduits(idManufact);

                if (dbRecord != null)
                {
                    dbRecord.close();
                }
            }
        }
        else
        {
            tabItems = null;
        }

        return tabItems;
    }
    //==================================================================================================================

    /**
     * @function: getIdProduit
     * @returnValue: idProduit
     * @param:      idManufact
     * @param:      descProduit
     */
    public String getIdProduit(String idManufact, String descProduit)
    {
        Cursor dbRecord;
        String idProduit, procedure, where, groups, orderBy;
        String[] campos, args;
        idProduit = null;

        campos = new String[]{"idProduit"};
        // Partial match on the description. When several products match, the id from the first row
        // the cursor returns is used.
        args = new String[]{idManufact, "%" + descProduit + "%"};
        dbRecord = db.getRecord(procedure = "produits", campos, where = "idManufacturier=? And nomProduit Like ?", args, "", groups = null, orderBy = "");

        if (dbRecord != null && dbRecord.moveToFirst())
        {
            // Stays null when no product of that manufacturer matches.
            idProduit = dbRecord.getString(0);
        }

        if (dbRecord != null)
        {
            dbRecord.close();
        }

        return idProduit;
    }

    /**
     * @function: getProduit
     * @returnValue: descripcion de produit
     * @param:      idProduit
     */
    public ArrayList<String> getProduit(String idProduit)
    {
        Cursor dbCursor;
        ArrayList<String> dataProduit;
        String[] args;

        // Returned empty, not null, when the id is blank or not found.
        dataProduit = new ArrayList<>();

        if (idProduit != null && !idProduit.isEmpty())
        {
            args = new String[]{idProduit};

            String query = "Select produits.idProduit, produits.nomProduit, produits.idManufacturier, manufacturier.nomManufacturier, produits.unity, produits.decimals ";
            query += "From produits ";
            // The inner join drops products whose idManufacturier has no row in manufacturier, so
            // such products come back as an empty list.
            query += "Inner Join manufacturier on manufacturier.idManufacturier = produits.idManufacturier ";
            query += "Where idProduit=?;";

            dbCursor = db.query(query, args);

            if (dbCursor != null && dbCursor.moveToFirst())
            {
                // List order follows the select: id, name, manufacturer id, manufacturer name,
                // unity, decimals; callers read it by position.
                dataProduit.add(dbCursor.getString(0));
                dataProduit.add(dbCursor.getString(1));
                dataProduit.add(dbCursor.getString(2));
                dataProduit.add(dbCursor.getString(3));
                dataProduit.add(dbCursor.getString(4));
                dataProduit.add(dbCursor.getString(5));
            }

            if (!dbCursor.isClosed())
            {
                dbCursor.close();
            }
        }

        return dataProduit;
    }

    /**
     * @function: getDescProduit
     * @returnValue: descripcion de produit
     * @param:      idProduit
     */
    public String getDescProduit(String idProduit)
    {
        Cursor mCursor;
        String descripcionProd;

        // Returned as "" when the id is blank or no product has it.
        descripcionProd = "";

        if (idProduit != null && !idProduit.isEmpty())
        {
            String campos;
            String query;
            String[] args;

            campos = "nomProduit ";
            args = new String[]{idProduit};
            query = "Select " + campos + " From produits ";
            query += " Where idProduit=?;";
            mCursor = db.query(query, args);

            if (mCursor != null && mCursor.moveToFirst())
            {
                descripcionProd = mCursor.getString(0);
            }

            if (!mCursor.isClosed())
            {
                mCursor.close();
            }
        }

        return descripcionProd;
    }
    //==================================================================================================================

    /**
     * @function: loadBarcodes
     * @param:      ilEstFini
     * @Calls:      new Transmission2Calbefen
     * @Calls:      oConfig.getParam
     */
    public void loadBarcodes(final InterfaceBooleenne ilEstFini)
    {
        int type;
        final String updateBarcodes;
        Context applicationContext;

        applicationContext = this.contexte;
        updateBarcodes = oConfig.getParam("updateBarcodes");
        // Note the codes differ from loadProduits: here 1 means full reload (no stored date) and 0
        // means incremental.
        type = updateBarcodes == null || updateBarcodes.isEmpty() ? 1 : 0;

        try
        {
            String fecha, funcion;
            JSONObject jsonParamsFunction;

            jsonParamsFunction = new JSONObject();
            // fecha is the stored date for an incremental load, or "" for a full one.
            jsonParamsFunction.put("date", fecha = type == 0 ? updateBarcodes : "");

            // Sends "getBarcodes"; the reply goes to interpreter below.
            new Transmission2Calbefen(applicationContext, 3, 2, funcion = "getBarcodes", jsonParamsFunction, 3, new InterpreteResultat()
            {

                public void interpreter(String strResultat)
                {
                    boolean loadFull;
                    try
                    {
                        // An empty or null reply starts no task and sends no callback.
                        if (strResultat != null && !strResultat.isEmpty())
                        {
                            // Computed from the same captured date as type, so loadFull is true
                            // exactly when type is 1; it makes UpdateBarcodes empty both barcode
                            // tables first.
                            loadFull = updateBarcodes == null || updateBarcodes.isEmpty();

                            boolean fait = new UpdateBarcodes(strResultat, loadFull).execute().get();

                            // Unlike loadProduits, a null listener is accepted here.
                            if (ilEstFini != null)
                            {
                                ilEstFini.wasMade(fait);
                            }
                        }
                    }
                    catch (ExecutionException e)
                    {
                        Log.d(TAGLOG, "loadBarcodes() -> ExecutionException: " + e.getMessage());
                    }
                    catch (InterruptedException e)
                    {
                        Log.d(TAGLOG, "loadBarcodes() -> InterruptedException: " + e.getMessage());
                    }
                }
            });
        }
        catch (JSONException e)
        {
            Log.d(TAGLOG, "loadBarcodes() -> JSONException=" + e.getMessage());
        }
    }

    /**
     * @function: compterBarcodes
     * @returnValue: total registros en barcodesPrd
     * @Calls:      db.getAllRecord
     */
    public int compterBarcodes()
    {
        int total;
        String referencia;
        Cursor dbRecord;

        total = 0;

        // One row whose first column holds the number of product barcodes, whatever their etat.
        dbRecord = db.getAllRecord(referencia = "barcodesPrd", "count(*)");

        if (dbRecord != null && dbRecord.moveToFirst())
        {
            total = dbRecord.getInt(0);
        }

        dbRecord.close();

        return total;
    }

    /**
     * @function: getIdProduitFromBc
     * @returnValue: idProduit
     * @param:      barcode
     * @Calls:      db.query
     */
    public String getIdProduitFromBc(String barcode)
    {
        Cursor cursor;
        // The barcode isn't checked; a blank value simply finds no row.
        String[] args = new String[]{barcode};
        String idProduit = null;
        String query;

        query = "Select idProduit ";
        query += "From barcodesPrd ";
        query += "Where barcode=?;";

        cursor = db.query(query, args);

        if (cursor != null && cursor.moveToFirst())
        {
            // Trimmed because stored ids may carry surrounding spaces; null is returned when the
            // barcode is unknown.
            idProduit = cursor.getString(0).trim();
        }

        if (cursor != null)
        {
            cursor.close();
        }

        return idProduit;
    }

    /**
     * @function: existeBarcode
     * @param:      barcode
     * @Calls:      db.query
     */
    public boolean existeBarcode(String barcode)
    {
        Cursor cursor;
        boolean existe;
        String[] args;

        existe = false;

        if (barcode != null && !barcode.isEmpty())
        {
            args = new String[]{barcode};
            // Any row counts, whatever its etat or product, so a barcode already given to another
            // product also returns true.
            cursor = db.query("Select etat From barcodesPrd Where barcode=?;", args);

            if (cursor != null && cursor.moveToFirst())
            {
                existe = true;
            }

            if (!cursor.isClosed())
            {
                cursor.close();
            }
        }

        return existe;
    }

    /**
     * @function: putBarcode
     * @returnValue: ok
     * @param:      idProduit
     * @param:      barcode
     * @param:      etat
     * @Calls:      db.insertRec
     */
    public boolean putBarcode(String idProduit, String barcode, int etat)
    {
        boolean ok = false;

        // Refused when the barcode already belongs to any product or is blacklisted. Passing etat
        // 0 queues the barcode for sendBarcodes2Calbefen.
        if (idProduit != null && !idProduit.isEmpty() && barcode != null && !barcode.isEmpty() && !existeBarcode(barcode) && !barcodeIsBlackList(barcode))
        {
            ContentValues valor = new ContentValues();
            valor.put("barcode", barcode);
            valor.put("idProduit", idProduit);
            valor.put("etat", etat);

            // Returns the result of insertRec, or false when any check above refuses the barcode.
            ok = db.insertRec("barcodesPrd", valor);
        }

        return ok;
    }

    /**
     * @function: getStrBarcodes
     * @returnValue: sbList
     * @param:      idProduit
     * @Calls:      db.query
     */
    public String getStrBarcodes(String idProduit)
    {
        Cursor cursor;
        String query, sbList, barcode;
        String[] args;

        sbList = "";

        if (idProduit != null && !idProduit.isEmpty())
        {
            args = new String[]{idProduit};
            query = "Select barcode ";
            query += "From barcodesPrd ";
            query += "Where idProduit=?;";

            cursor = db.query(query, args);

            if (cursor != null && cursor.moveToFirst())
            {
                do
                {
                    barcode = cursor.getString(0);
                    // Builds "|b1|b2" one barcode at a time; the leading bar is stripped below.
                    sbList += "|" + barcode;
                }
                while (cursor.moveToNext());

                cursor.close();

                // Turns "|b1|b2" into "b1|b2". A product without barcodes returns "".
                if (sbList != null && !sbList.isEmpty() && sbList.substring(0, 1).contains("|"))
                {
                    sbList = sbList.substring(1);
                }
            }

            // The cursor was closed in the branch above when rows existed; this handles the case
            // with no rows.
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }

        return sbList;
    }

    /**
     * @function: enleverBarcode
     * @returnValue: ok
     * @param:      idProduit
     * @param:      barcode
     * @Calls:      db.deleteWhere
     */
    public boolean enleverBarcode(String idProduit, String barcode)
    {
        boolean ok = false;

        if (idProduit != null && !idProduit.isEmpty() && barcode != null && !barcode.isEmpty())
        {
            String[] args;
            int borrado;

            args = new String[]{barcode, idProduit};
            // Deletes only the row for this exact barcode and product pair; true when at least one
            // row went.
            borrado = db.deleteWhere("barcodesPrd", "barcode=? And idProduit=?", args);

            if (borrado > 0)
            {
                ok = true;
            }
        }

        return ok;
    }

    /**
     * @function: putBarcode2BlackList
     * @returnValue: ok
     * @param:      barcode
     * @param:      etat
     * @Calls:      db.insertRec
     */
    public boolean putBarcode2BlackList(String barcode, int etat)
    {
        boolean ok = false;

        if (barcode != null && !barcode.isEmpty() && !barcodeIsBlackList(barcode))
        {
            ContentValues valor;

            valor = new ContentValues();
            valor.put("barcode", barcode);
            valor.put("etat", etat);

            // ok reflects only this insert.
            ok = db.insertRec("barcodesBlack", valor);
            String[] args = new String[]{barcode};
            // Removes the barcode from every product, whichever product it belonged to. This runs
            // even when the insert above returns false.
            db.deleteWhere("barcodesPrd", "barcode=?", args);
        }

        return ok;
    }

    /**
     * @function: enleverBarcodeFromBlackList
     * @returnValue: ok
     * @param:      barcode
     * @Calls:      db.deleteWhere
     */
    public boolean enleverBarcodeFromBlackList(String barcode)
    {
        boolean ok = false;

        if (barcode != null && !barcode.isEmpty())
        {
            String[] args;
            int borrado;

            args = new String[]{barcode};
            // True when at least one blacklist row was deleted.
            borrado = db.deleteWhere("barcodesBlack", "barcode=?", args);

            if (borrado > 0)
            {
                ok = true;
            }
        }

        return ok;
    }

    /**
     * @function: barcodeIsDuplicated
     * @returnValue: ok
     * @param:      barcode
     * @param:      idProduit
     * @Calls:      db.query
     */
    public boolean barcodeIsDuplicated(String idProduit, String barcode)
    {
        Cursor cursor;
        String query;
        String[] args;
        boolean ok = false;

        if (idProduit != null && !idProduit.isEmpty() && barcode != null && !barcode.isEmpty())
        {
            args = new String[]{barcode, idProduit};
            query = "Select * From barcodesPrd ";
            // Matches rows with this barcode under a different product, so a barcode held only by
            // idProduit itself isn't reported as duplicated.
            query += "Where barcode=? And idProduit!=?;";
            cursor = db.query(query, args);

            if (cursor != null && cursor.moveToFirst())
            {
                if (cursor.getCount() > 0)
                {
                    ok = true;
                }
            }

            if (!cursor.isClosed())
            {
                cursor.close();
            }
        }

        return ok;
    }

    /**
     * @function: barcodeIsBlackList
     * @returnValue: ok
     * @param:      barcode
     * @Calls:      db.query
     */
    public boolean barcodeIsBlackList(String barcode)
    {
        Cursor cursor;
        String query;
        String[] args;
        boolean ok = false;

        if (barcode != null && !barcode.isEmpty())
        {
            args = new String[]{barcode};

            // Any row counts, whatever its etat.
            query = "Select etat From barcodesBlack Where barcode=?;";
            cursor = db.query(query, args);

            if (cursor != null && cursor.moveToFirst())
            {
                ok = true;
            }

            if (!cursor.isClosed())
            {
                cursor.close();

            }
        }

        return ok;
    }
    //==================================================================================================================

    /**
     * @function: sendBarcodes2Calbefen
     * @Calls:      db.query
     * @Calls:      db.updateRecCond
     * @Calls:      new Transmission2Calbefen
     */
    public void sendBarcodes2Calbefen()
    {
        Cursor cursor, cursor2;
        String query;
        String indIns, ips, strBarcodesNoires, strBarcodes;

        // Only etat 0 rows are pending. Rows loaded from the server carry etat 2 and rows already
        // sent carry etat 1, so neither is sent again.
        query = "Select * From barcodesPrd Where etat=0;";
        cursor = db.query(query, null);
        strBarcodes = "";

        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                indIns = "1";
                // Columns 0 and 1 are read by position. The reply handler below treats them as
                // barcode and idProduit, so the table must keep that column order.
                ips = cursor.getString(0);
                ips += "|" + cursor.getString(1);
                // Each record is "1|c0|c1$00$", for example "1|123|P1$00$", where the leading "1"
                // is a fixed marker.
                strBarcodes += indIns + "|" + ips + "$00$";
            }
            while (cursor.moveToNext());
        }

        if (cursor != null)
        {
            cursor.close();
        }

        query = "Select * From barcodesBlack Where etat=0;";
        cursor2 = db.query(query, null);
        strBarcodesNoires = "";

        if (cursor2 != null && cursor2.moveToFirst())
        {
            do
            {
                String barcode = cursor2.getString(0);
                // The second column is read and its value discarded; only the barcode goes into
                // the list.
                cursor2.getString(1);
                // Blacklist entries are joined as "b1|b2|", with a trailing bar.
                strBarcodesNoires += barcode + "|";
            }
            while (cursor2.moveToNext());
        }

        if (cursor2 != null)
        {
            cursor2.close();
        }

        // Nothing is sent when neither list has pending rows.
        if ((strBarcodes != null && !strBarcodes.isEmpty()) || (strBarcodesNoires != null && !strBarcodesNoires.isEmpty()))
        {
            // Kept in fields so the reply callback can find which rows to mark.
            strAuxBC = strBarcodes;
            strAuxBCN = strBarcodesNoires;

            try
            {
                JSONObject jsonParamsFunction;

                jsonParamsFunction = new JSONObject();
                jsonParamsFunction.put("strBarcodes", strBarcodes);
                jsonParamsFunction.put("strListeNoir", strBarcodesNoires);

                new Transmission2Calbefen(this.contexte, 3, 2, "putBarcodes", jsonParamsFunction, 3, new InterpreteResultat()
                {

                    public void interpreter(String strResultat)
                    {
                        if (strResultat != null && !strResultat.isEmpty())
                        {
                            int resultat;
                            try
                            {
                                // The reply must be a number; anything else counts as 0 and no row
                                // is marked.
                                resultat = Integer.valueOf(strResultat.trim());
                            }
                            catch (NumberFormatException e)
                            {
                                resultat = 0;
                            }
                            if (resultat > 0)
                            {
                                String[] barcodes;
                                ContentValues valor;

                                valor = new ContentValues();
                                // etat 1 marks a row as sent, which keeps it out of the etat=0
                                // queries above.
                                valor.put("etat", 1);

                                if (strAuxBC != null && !strAuxBC.isEmpty())
                                {
                                    barcodes = strAuxBC.split("\\$00\\$");
                                    for (String bcd : barcodes)
                                    {
                                        if (bcd != null && !bcd.isEmpty())
                                        {
                                            String[] prd = bcd.split("\\|");

                                            // For "1|123|P1", prd[1] is the barcode and prd[2] the
                                            // product; prd[0] is the marker.
                                            String[] args = new String[]{prd[1], prd[2]};
                                            db.updateRecCond("barcodesPrd", valor, "barcode=? And idProduit=?", args);
                                        }
                                    }
                                }

                                if (strAuxBCN != null && !strAuxBCN.isEmpty())
                                {
                                    // The trailing bar leaves an empty last piece, which the
                                    // emptiness check below skips.
                                    barcodes = strAuxBCN.split("\\|");
                                    for (String bncd : barcodes)
                                    {
                                        if (bncd != null && !bncd.isEmpty())
                                        {
                                            String[] args = new String[]{bncd};
                                            db.updateRecCond("barcodesBlack", valor, "barcode=?", args);
                                        }
                                    }
                                }
                            }
                        }
                    }
                });
            }
            catch (JSONException e)
            {
                // On failure nothing is sent and rows stay at etat 0 for the next call.
                e.printStackTrace();
            }
        }
    }
//======================================================================================================================

    /**
     * @function: loadSupplies
     * @param:      ilEstFini
     * @Calls:      new Transmission2Calbefen
     */
    public void loadSupplies(final InterfaceBooleenne ilEstFini)
    {
        try
        {
            JSONObject jsonParamsFunction = new JSONObject();
            // The date is always empty, so every load asks for the full supply list.
            jsonParamsFunction.put("date", "");

            new Transmission2Calbefen(this.contexte, 3, 2, "getSupplies", jsonParamsFunction, 3, new InterpreteResultat()
            {

                public void interpreter(String strResultat)
                {
                    try
                    {
                        // Always a full reload, so the full list is always requested.
                        UpdateSupplies task = new UpdateSupplies(1, strResultat);

                        boolean fait = task.execute().get();

                        // As in loadProduits, an exception from get() skips this call and the
                        // caller hears nothing.
                        ilEstFini.wasMade(fait);
                        Log.d(TAGLOG, "loadSupplies():  fait=false");
                    }
                    catch (ExecutionException e)
                    {
                        Log.d(TAGLOG, "loadSupplies():  ExecutionException=" + e.getMessage());
                    }
                    catch (InterruptedException e)
                    {
                        Log.d(TAGLOG, "loadSupplies():  InterruptedException=" + e.getMessage());
                    }
                }
            });
        }
        catch (JSONException e)
        {
            Log.d(TAGLOG, "loadSupplies():  JSONException=" + e.getMessage());
        }
    }

    /**
     * @function: compterSupplies
     * @Calls:      db.getAllRecord
     */
    public int compterSupplies()
    {
        int total;
        String referencia;
        Cursor dbRecord;

        total = 0;
        // One row whose first column holds the number of supply rows.
        dbRecord = db.getAllRecord(referencia = "supplies", "count(*)");

        if (dbRecord != null && dbRecord.moveToFirst())
        {
            total = dbRecord.getInt(0);
        }

        dbRecord.close();

        return total;
    }

    /**
     * @function: getSuppliesSectors
     * @returnValue: supplSectors
     * @Calls:      db.query
     * @Calls:      compterSupplies
     */
    public ArrayList<String> getSuppliesSectors(final InterfaceBooleenne ilEstFini)
    {
        boolean hayDatos;
        Cursor datosSupplies;
        ArrayList<String> supplSectors;

        supplSectors = new ArrayList<String>();

        // The table is counted first so an empty table triggers a download instead of a query.
        hayDatos = compterSupplies() > 0;

        if (hayDatos)
        {
            // Grouping by secteur yields each sector once.
            datosSupplies = db.query("Select secteur From supplies group by secteur;", null);

            if (datosSupplies != null && datosSupplies.moveToFirst())
            {
                do
                {
                    supplSectors.add(datosSupplies.getString(0));
                }
                while (datosSupplies.moveToNext());
            }

            if (!datosSupplies.isClosed())
            {
                datosSupplies.close();
            }
        }
        else
        {

            // With an empty table this starts a download and returns an empty list now. ilEstFini
            // is told once the download has filled the table, so the caller can ask again.
            loadSupplies(new InterfaceBooleenne()
            {
                public void wasMade(boolean fait)
                {
                    // Counts again after the load, so an empty result from the server doesn't make
                    // the listener fire.
                    if (fait && compterSupplies() > 0)
                    {
                        ilEstFini.wasMade(true);
                    }
                }
            });
        }

        return supplSectors;
    }

    /**
     * @function: ExistsSupplyInSector
     * @returnValue: existe
     * @param:      idSupply
     * @param:      idSector
     * @Calls:      db.query
     */
    public boolean ExistsSupplyInSector(String idSupply, String idSector)
    {
        Cursor cursor;
        String query;
        String[] args;
        boolean existe = false;

        if (idSupply != null && !idSupply.isEmpty() && idSector != null && !idSector.isEmpty())
        {
            args = new String[]{idSupply, idSector};
            query = "Select * From supplies ";
            // A supply may appear once per sector, so both keys are needed to find the row.
            query += "Where idSupplies=? and secteur=?;";
            cursor = db.query(query, args);

            if (cursor != null && cursor.moveToFirst())
            {
                existe = true;
            }

            if (!cursor.isClosed())
            {
                cursor.close();
            }
        }

        return existe;
    }

    /**
     * @function: getSupply4Sector
     * @returnValue: supplyInfo
     * @param:      idSupply
     * @param:      idSector
     * @Calls:      db.query
     */
    public ArrayList<String> getSupply4Sector(String idSupply, String idSector)
    {
        Cursor cursor;
        String query;
        String[] args;
        ArrayList<String> supplyInfo = new ArrayList<String>();

        if (idSupply != null && !idSupply.isEmpty() && idSector != null && !idSector.isEmpty())
        {
            args = new String[]{idSupply, idSector};
            // Returns multiple, minimum and maximum as strings in that order, or an empty list.
            // These values were normalised by UpdateSupplies when loaded.
            query = "Select multiple, minimum, maximum From supplies Where idSupplies=? and secteur=?;";
            cursor = db.query(query, args);

            if (cursor != null && cursor.moveToFirst())
            {
                supplyInfo.add(cursor.getString(0));
                supplyInfo.add(cursor.getString(1));
                supplyInfo.add(cursor.getString(2));
            }

            if (!cursor.isClosed())
            {
                cursor.close();
            }
        }

        return supplyInfo;
    }

    /**
     * @function: savePreorderSupply
     * @returnValue: ok
     * @param:      idSecteur
     * @param:      idSupplies
     * @param:      qteRequise
     * @Calls:      new BdCalbefen
     */
    public boolean savePreorderSupply(String idSecteur, String idSupplies, Double qteRequise)
    {
        Cursor cursor;
        String[] campos, args;
        boolean ok = false;

        // qteRequise is unboxed for the comparison, so it must not be null; zero or negative
        // quantities are refused.
        if (idSecteur != null && !idSecteur.isEmpty() && idSupplies != null && !idSupplies.isEmpty() && qteRequise > 0d)
        {
            // Uses its own BdCalbefen and closes it at the end, leaving the shared db open.
            BdCalbefen db = new BdCalbefen(this.contexte);
            ContentValues valor = new ContentValues();

            args = new String[]{idSecteur, idSupplies};
            campos = new String[]{"*"};
            valor.put("qteRequise", qteRequise);
            // An existing row for the sector and supply pair is updated; otherwise a new one is
            // inserted.
            cursor = db.getRecord("orderSupplies", campos, "secteur=? and idSupplies=?", args, null, null, null);

            if (cursor != null && cursor.getCount() > 0)
            {
                // Only qteRequise is updated; the other columns of the existing row keep their
                // values.
                ok = db.updateRecCond("orderSupplies", valor, "secteur=? and idSupplies=?", args);
            }
            else
            {
                // A new row gets the two keys and the quantity; other columns take whatever the
                // table gives by default.
                valor.put("idSupplies", idSupplies);
                valor.put("secteur", idSecteur);
                ok = db.insertRec("orderSupplies", valor);
            }

            if (!cursor.isClosed())
            {
                cursor.close();
            }

            // Closes only this local connection; the shared db field stays open.
            db.close();

            Log.d(TAGLOG, "savePreorderSupply() -> fait=" + ok + ": idSecteur=" + idSecteur + " -> idSupplies=" + idSupplies + " -> qteRequise=" + qteRequise);
        }

        return ok;
    }

    /**
     * @function: compterPreorderSupply
     * @returnValue: nItems
     * @Calls:      db.query
     */
    public int compterPreorderSupply()
    {
        Cursor cursor;
        int nItems;
        String query;

        nItems = 0;
        // Counts only preorders still waiting to be sent (etat 0).
        query = "Select count(*) From orderSupplies Where etat=0;";

        cursor = db.query(query, null);

        if (cursor != null && cursor.moveToFirst())
        {
            nItems = cursor.getInt(0);
        }

        if (!cursor.isClosed())
        {
            cursor.close();

        }

        return nItems;
    }

    /**
     * @function: getAllPreorderSupplies
     * @returnValue: cursor
     * @Calls:      db.query
     */
    public Cursor getAllPreorderSupplies()
    {
        Cursor cursor;
        String query;

        // Returns rows of every etat; the caller must close the cursor.
        query = "Select * From orderSupplies;";

        cursor = db.query(query, null);

        return cursor;
    }

    /**
     * @function: getStrPreorderSupplies
     * @returnValue: listaSupplies
     * @Calls:      getAllPreorderSupplies
     */
    public String getStrPreorderSupplies()
    {
        Cursor cursor;
        String listaSupplies;

        listaSupplies = "";
        cursor = getAllPreorderSupplies();

        if (cursor != null && cursor.moveToFirst())
        {
            do
            {
                // Columns are read by position: 0 supply, 1 sector, 2 quantity, and 3 compared
                // with "0", as orderSupplies has them. Output looks like "A|S1|3.0$00$".
                if (cursor.getString(3).equals("0"))
                {
                    String idSector, idSupplies, qteRequise;
                    // Written sector first, then supply. sendPreorderSupplies2Calbefen relies on
                    // this when it deletes by datos[0] as secteur and datos[1] as idSupplies.
                    idSector = cursor.getString(1);
                    idSupplies = cursor.getString(0);
                    qteRequise = cursor.getString(2);

                    listaSupplies += idSector + "|" + idSupplies + "|" + qteRequise + "$00$";
                }
            }
            while (cursor.moveToNext());
        }

        if (cursor != null)
        {
            cursor.close();
        }

        return listaSupplies;
    }

    /**
     * @function: sendPreorderSupplies2Calbefen
     * @param:      ilEstFini
     * @Calls:      getStrPreorderSupplies
     * @Calls:      new Transmission2Calbefen
     * @Calls:      oConfig.getParam
     */
    public void sendPreorderSupplies2Calbefen(final InterfaceBooleenne ilEstFini)
    {
        final String strPreorderSupplies;

        // Only etat 0 rows are included; with none, the string is empty and nothing is sent.
        strPreorderSupplies = getStrPreorderSupplies();
        Log.d(TAGLOG, "sendPreorderSupplies2Calbefen(): strPreorderSupplies=" + strPreorderSupplies);

        // With nothing pending, no request is made and ilEstFini is never called.
        if (strPreorderSupplies != null && !strPreorderSupplies.isEmpty())
        {
            try
            {
                JSONObject jsonParamsFunction;

                jsonParamsFunction = new JSONObject();
                // Warehouse and user ids are read from Configuration on each send.
                jsonParamsFunction.put("idEntrepot", oConfig.getParam("idEntrepot"));
                jsonParamsFunction.put("idUsager", oConfig.getParam("idUsager"));
                jsonParamsFunction.put("strPreorderSupplies", strPreorderSupplies);

                new Transmission2Calbefen(this.contexte, 3, 2, "loadPreorderSupplies", jsonParamsFunction, 3, new InterpreteResultat()
                {
                    public void interpreter(String strResultat)
                    {
                        int resultado;

                        Log.d(TAGLOG, "sendPreorderSupplies2Calbefen(): strResultat=[" + strResultat + "]");

                        if (strResultat != null && !strResultat.isEmpty())
                        {
                            try
                            {
                                // A non-numeric reply counts as 0, which reports failure and
                                // deletes nothing.
                                resultado = Integer.valueOf(strResultat.trim());
                            }
                            catch (NumberFormatException e)
                            {
                                resultado = 0;
                            }

                            // The listener is told before the sent rows are deleted below.
                            ilEstFini.wasMade(resultado > 0);

                            // A positive reply deletes the rows of orderSupplies that were in the
                            // sent list.
                            if (resultado > 0)
                            {
                                for (String item : strPreorderSupplies.split("\\$00\\$"))
                                {
                                    String[] datos = item.split("\\|");

                                    // The trailing "$00$" leaves no empty final piece after split,
                                    // and any piece with fewer than two fields is skipped.
                                    if (datos.length >= 2)
                                    {
                                        db.deleteWhere("orderSupplies", "secteur=? and idSupplies=?", new String[]{datos[0], datos[1]});
                                    }
                                }
                            }
                        }
                    }
                });
            }
            catch (JSONException e)
            {
                // On failure nothing is sent, no callback runs and the rows stay queued.
                Log.d(TAGLOG, "sendPreorderSupplies2Calbefen() -> EncodingException: " + e.getMessage());
            }
        }
    }

    /**
     * @function: startProgressBar
     * @Calls:      pDialog.show
     */
    private void startProgressBar()
    {
        // A new dialog is created on each call and replaces the reference held in pDialog.
        pDialog = new ProgressDialog(this.contexte);
        pDialog.setTitle(contexte.getString(R.string.msg_sinc));
        pDialog.setMessage(contexte.getString(R.string.msg_wait_several));
        // The dialog can't be cancelled by the user, so finProgressBar must run to remove it.
        pDialog.setCancelable(false);
        pDialog.setIndeterminate(true);
        pDialog.show();
    }

    /**
     * @function: finProgressBar
     * @Calls:      pDialog.dismiss
     */

    private void finProgressBar()
    {
        // pDialog must have been set by startProgressBar first; this is called from onPostExecute,
        // which pairs with the start in onPreExecute.
        pDialog.dismiss();
    }

    /**
     * Rewrites the produits table from the reply of getMaiProduits and returns whether any product
     * changed. Type 1 replaces the whole table; type 2 applies per-product upserts and deletes.
     */
    private class UpdateProduits extends AsyncTask<Void, Void, Boolean>
    {
        String strProduits;
        /**
         * 1 means full reload and 2 means incremental; any other value makes doInBackground return
         * false.
         */
        int type = 0;

        UpdateProduits(int type, String strProduits)
        {
            this.type = type;
            this.strProduits = strProduits;
        }

        /**
         * No progress dialog here, unlike the other two tasks.
         */
        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            boolean execOK = false;

            // An empty or null reply returns false without touching the table.
            if (strProduits != null && !strProduits.isEmpty())
            {
                SQLiteDatabase dbX;
                int totalLoadProductos;

                // Starts true and is turned false below when nothing was loaded.
                execOK = true;

                switch (type)
                {
                    case 1:
                        //-  borrar todo de la tabla produits
                        db.delAllRecord("produits");

                        //---  insertar produits
                        dbX = db.getDbMW();
                        // All inserts run in one transaction, which is committed only when
                        // setTransactionSuccessful is reached.
                        dbX.beginTransactionNonExclusive();

                        // INSERT OR REPLACE means a repeated idProduit keeps the last record read.
                        String query =
                                "INSERT OR REPLACE INTO produits ( idProduit, idManufacturier, nomProduit, unity, decimals ) VALUES ( ?, ?, ?, ?, ? );";

                        SQLiteStatement statement = dbX.compileStatement(query);

                        //- insertar una línea de producto vacío --------------------------------------------------
                        statement.bindString(1, "vide");
                        statement.bindString(2, "9999999");
                        statement.bindString(3, "Emplacement vide / Empty location");
                        statement.bindString(4, "Chacun");
                        statement.bindString(5, "0");
                        statement.execute();
                        statement.clearBindings();
                        Log.d(TAGLOG,"UpdateProduits(): ajoute produit vide -> type=" + type);
                        //------------------------------------------------------------------------------------------

                        String[] listaProductos = strProduits.split("\\$00\\$");
                        totalLoadProductos = 0;

                        try
                        {
                        for (String producto : listaProductos)
                        {
                            if (producto != null && !producto.isEmpty())
                            {
                                // The "vide" row isn't counted, so totalLoadProductos holds only
                                // server records.
                                totalLoadProductos++;
                                // Fields by position: 0 unused here, 1 id, 2 manufacturer, 3 name,
                                // 4 unity, 5 decimals. "1|P1|M1|VIS 3\/4|Chacun|0 " gives P1, M1,
                                // "VIS 3/4", "Chacun", "0". A record with fewer than six fields
                                // throws, and the transaction then ends without commit.
                                String[] productos = producto.split("\\|");

                                String idProduit = productos[1];
                                String idManufacturier = productos[2];
                                String nomProduit = productos[3];
                                String unity = productos[4];
                                String decimals = productos[5].trim();

                                // The regex matches a backslash followed by "/", turning an
                                // escaped "3\/4" into "3/4".
                                nomProduit = nomProduit.replaceAll("\\\\/", "/");

                                //---
                                statement.bindString(1, idProduit);
                                statement.bindString(2, idManufacturier);
                                statement.bindString(3, nomProduit);
                                statement.bindString(4, unity);
                                statement.bindString(5, decimals);

                                statement.execute();
                                statement.clearBindings();
                            }
                        }

                            // Reached only when every record was written.
                            dbX.setTransactionSuccessful();
                        }
                        finally
                        {
                            // endTransaction in finally rolls back when setTransactionSuccessful
                            // wasn't reached, then the connection from getDbMW is closed.
                            dbX.endTransaction();
                            dbX.close();
                        }

                        // A reply holding only empty records yields false, so the timestamp isn't
                        // advanced.
                        if (totalLoadProductos <= 0)
                        {
                            execOK = false;
                        }
                        break;
                    // Incremental mode: the table isn't emptied, and each record either replaces
                    // one product or deletes it.
                    case 2:
                        //---  insertar produits
                        dbX = db.getDbMW();
                        dbX.beginTransactionNonExclusive();

                        String query2 = "INSERT OR REPLACE INTO produits ( idProduit, idManufacturier, nomProduit, unity, decimals ) VALUES ( ?, ?, ?, ?, ? );";

                        statement = dbX.compileStatement(query2);

                        //- insertar una línea de producto vacío --------------------------------------------------
                        statement.bindString(1, "vide");
                        statement.bindString(2, "9999999");
                        statement.bindString(3, "Emplacement vide / Empty location");
                        statement.bindString(4, "Chacun");
                        statement.bindString(5, "0");
                        statement.execute();
                        statement.clearBindings();
                        Log.d(TAGLOG,"UpdateProduits(): ajoute produit vide -> type=" + type);
                        //------------------------------------------------------------------------------------------

                        listaProductos = strProduits.split("\\$00\\$");
                        totalLoadProductos = 0;

                        try
                        {
                        for (String productoList : listaProductos)
                        {
                            if (productoList != null && !productoList.isEmpty())
                            {
                                String indicador, nomproduitTMP, idManufacturierTMP, unityTMP, decimalsTMP, idProduit, nomProduit, idManufacturier;
                                String[] productos = productoList.split("\\|");

                                // Defaults are empty strings, so a "1" record carrying only an id
                                // binds "" to every other column.
                                idManufacturier = idProduit = nomProduit = unityTMP = decimalsTMP = "";

                                indicador = productos[0];
                                idProduit = productos[1];

                                // An indicator containing "1" carries full product data; for
                                // example "1|P5|M2|CLOU|Chacun|0" upserts P5.
                                if (indicador.contains("1") && productos.length > 2)
                                {
                                    idManufacturierTMP = productos[2];
                                    nomproduitTMP = productos[3];
                                    unityTMP = productos[4];
                                    decimalsTMP = productos[5].trim();

                                    // A blank name is stored as "?????" so the row keeps a visible
                                    // name.
                                    if (nomproduitTMP == null || nomproduitTMP.trim().isEmpty())
                                    {
                                        nomproduitTMP = "?????";
                                    }

                                    idManufacturier = idManufacturierTMP;
                                    nomProduit = nomproduitTMP.replaceAll("\\\\/", "/").trim();
                                }

                                String[] args = new String[]{idProduit};

                                if (indicador.contains("1"))
                                {
                                    totalLoadProductos++;

                                    statement.bindString(1, idProduit);
                                    statement.bindString(2, idManufacturier);
                                    statement.bindString(3, nomProduit);
                                    statement.bindString(4, unityTMP);
                                    statement.bindString(5, decimalsTMP);

                                    statement.execute();
                                    statement.clearBindings();
                                }
                                else
                                {
                                    // Any other indicator deletes the product; "0|P7" removes P7
                                    // and adds the number of deleted rows, 0 when P7 was absent.
                                    totalLoadProductos += dbX.delete("produits", "idProduit=?", args);
                                }
                            }
                        }

                            dbX.setTransactionSuccessful();
                        }
                        finally
                        {
                            dbX.endTransaction();
                            dbX.close();
                        }

                        // When every record was a delete of an absent product, the total is 0, the
                        // result is false and the timestamp stays as it was.
                        if (totalLoadProductos <= 0)
                        {
                            execOK = false;
                        }
                        break;
                    default:
                        execOK = false;
                        break;
                }

                if (execOK)
                {
                    // The timestamp is stored only after a successful load; the next loadProduits
                    // sends it as the date and gets an incremental update.
                    oConfig.setParam("updateProduits", oConfig.getMaintenant());
                }
            }
            else
            {
                execOK = false;
            }

            return execOK;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            super.onPostExecute(success);

            // The toast appears whatever the value of success.
            Toast.makeText(contexte, contexte.getString(R.string.msg_update_completed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @class: UpdateBarcodes
     * @returnValue: true/false
     * @param:      strBarcodes
     * @param:      loadFull
     * @Calls:      db.delAllRecord
     * @Calls:      db.getDbMW
     * @Calls:      startProgressBar
     * @Calls:      enleverBarcode
     * @Calls:      enleverBarcodeFromBlackList
     * @Calls:      finProgressBar
     */
    private class UpdateBarcodes extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * True makes doInBackground empty both barcode tables before applying the reply.
         */
        boolean loadFull = false;
        String strBarcodes = "";

        UpdateBarcodes(String strBarcodes, boolean loadFull)
        {
            this.loadFull = loadFull;
            this.strBarcodes = strBarcodes;
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the main thread before doInBackground, so the dialog is showing during the
            // load.
            startProgressBar();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            int totalLoaded = 0;
            boolean execOK = false;

            if (strBarcodes != null && !strBarcodes.isEmpty())
            {
                // A full load deletes every row of both tables, local etat 0 rows that haven't
                // been sent yet included.
                if (loadFull)
                {
                    //-  borrar todo de la tablas barcodesPrd y barcodesBlack
                    db.delAllRecord("barcodesPrd");
                    db.delAllRecord("barcodesBlack");
                }

                SQLiteDatabase dbX;
                SQLiteStatement statementBCP, statementBCN;

                dbX = db.getDbMW();
                // Both statements are compiled once and reused for every record; product barcodes
                // and blacklist entries go to different tables.
                statementBCP = dbX.compileStatement("INSERT OR REPLACE INTO barcodesPrd ( barcode, idProduit, etat ) VALUES ( ?, ?, ? );");
                statementBCN = dbX.compileStatement("INSERT OR REPLACE INTO barcodesBlack ( barcode, etat ) VALUES ( ?, ? );");

                dbX.beginTransactionNonExclusive();

                try
                {
                String[] listaBarcodes = strBarcodes.split("\\$00\\$");
                for (String bcd : listaBarcodes)
                {
                    if (bcd != null && !bcd.isEmpty())
                    {
                        // Fields by position: 0 kind (1 product barcode, other non-zero
                        // blacklist), 1 action (1 add, other non-zero remove), 2 barcode, 3
                        // optional product id. "1|1|123|P1" stores 123 for P1; "2|2|555" removes
                        // 555 from the blacklist.
                        String[] bcds = bcd.split("\\|");

                        String strEsProducto, barcode, idProduit, strAgregar;
                        int esProducto, agregar;

                        strEsProducto = bcds[0].trim();
                        barcode = bcds[2];
                        strAgregar = bcds[1].trim();
                        idProduit = bcds.length >= 4 ? bcds[3] : "";
                        // A blank field counts as 0; a non-numeric one throws, so the transaction
                        // ends without commit and the exception leaves doInBackground.
                        esProducto = strEsProducto == null || strEsProducto.isEmpty() ? 0 : Integer.valueOf(strEsProducto);
                        agregar = strAgregar == null || strAgregar.isEmpty() ? 0 : Integer.valueOf(strAgregar);

                        // A record with 0 in either field is skipped and not counted.
                        if (esProducto != 0 && agregar != 0)
                        {
                            ContentValues valor = new ContentValues();
                            valor.put("barcode", barcode);
                            valor.put("etat", 2);

                            if (esProducto == 1)
                            {
                                valor.put("idProduit", idProduit);
                            }

                            if (agregar == 1)
                            {
                                // Each add counts, even when INSERT OR REPLACE only rewrites a row
                                // that was already there.
                                totalLoaded++;

                                if (esProducto == 1)
                                {
                                    statementBCP.bindString(1, barcode);
                                    statementBCP.bindString(2, idProduit);
                                    // Server rows are stored with etat 2. sendBarcodes2Calbefen only
                                    // reads etat 0, so it never sends them back.
                                    statementBCP.bindString(3, "2");
                                    statementBCP.execute();
                                    statementBCP.clearBindings();
                                }
                                else
                                {
                                    // Blacklist rows are also stored with etat 2, so
                                    // sendBarcodes2Calbefen doesn't send them back.
                                    statementBCN.bindString(1, barcode);
                                    statementBCN.bindString(2, "2");
                                    statementBCN.execute();
                                    statementBCN.clearBindings();
                                }
                            }
                            else
                            {
                                boolean borrado = false;

                                if (esProducto == 1)
                                {
                                    // Removal goes through the public helpers, which delete
                                    // through the shared db field instead of dbX.
                                    borrado = enleverBarcode(idProduit, barcode);
                                }
                                else
                                {
                                    borrado = enleverBarcodeFromBlackList(barcode);
                                }

                                // A removal counts only when a row was actually deleted.
                                if (borrado)
                                {
                                    totalLoaded++;
                                }
                            }
                        }
                    }
                }

                    dbX.setTransactionSuccessful();
                }
                finally
                {
                    // Without setTransactionSuccessful, endTransaction rolls back the statements
                    // run on dbX; the connection is closed either way.
                    dbX.endTransaction();
                    dbX.close();
                }

                if (totalLoaded > 0)
                {
                    execOK = true;
                }

                if (execOK)
                {
                    // Only a load that changed at least one row stores the new timestamp that
                    // loadBarcodes sends next time.
                    oConfig.setParam("updateBarcodes", oConfig.getMaintenant());
                }
            }
            else
            {
                execOK = false;
            }

            return execOK;
        }

        @Override
        protected void onPostExecute(Boolean success)
        {
            super.onPostExecute(success);

            // Pairs with startProgressBar in onPreExecute.
            finProgressBar();

            Toast.makeText(contexte, contexte.getString(R.string.msg_update_completed), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces the supplies table with the reply of getSupplies and returns true when at least one
     * record was loaded.
     */
    private class UpdateSupplies extends AsyncTask<Void, Void, Boolean>
    {
        String strItems;
        int type = 0;

        UpdateSupplies(int type, String strItems)
        {
            this.type = type;
            this.strItems = strItems;
        }

        @Override
        protected void onPreExecute()
        {
            // Shows the shared progress dialog while the table is rebuilt.
            startProgressBar();
        }

        @Override
        protected Boolean doInBackground(Void... params)
        {
            SQLiteDatabase dbX;
            SQLiteStatement statement;
            int totalLoadSupplies;
            boolean execOK = false;

            if (strItems != null && !strItems.isEmpty())
            {
                // Only type 1 is handled; any other type leaves execOK false.
                switch (type)
                {
                    case 1:
                        //-  borrar todo de la tabla supplies
                        db.delAllRecord("supplies");

                        //---  insertar supplies
                        dbX = db.getDbMW();
                        dbX.beginTransactionNonExclusive();

                        String query =
                                "INSERT OR REPLACE INTO supplies ( idSupplies, secteur, multiple, minimum, maximum ) VALUES ( ?, ?, ?, ?, ? );";

                        statement = dbX.compileStatement(query);
                        String[] listaItems = strItems.split("\\$00\\$");
                        totalLoadSupplies = 0;

                        for (String item : listaItems)
                        {
                            if (item != null && !item.isEmpty())
                            {
                                totalLoadSupplies++;

                                String idSupply, idSector, strMultiple, strMinimum, strMaximum;
                                Double multiple, minimum, maximum;

                                String[] datosItem = item.split("\\|");

                                // Fields by position: 0 supply id, 1 sector, 2 multiple, 3
                                // minimum, 4 maximum; ids are trimmed, numbers are parsed below.
                                idSupply = datosItem[0].trim();
                                idSector = datosItem[1].trim();
                                strMultiple = datosItem[2];
                                strMinimum = datosItem[3];
                                strMaximum = datosItem[4];
                                // Blank values become 1 and values of 0 or less become 1. A
                                // non-numeric value throws NumberFormatException.
                                multiple = strMultiple == null || strMultiple.isEmpty() ? 1d : Double.valueOf(strMultiple);
                                minimum = strMinimum == null || strMinimum.isEmpty() ? 1d : Double.valueOf(strMinimum);
                                maximum = strMaximum == null || strMaximum.isEmpty() ? 1d : Double.valueOf(strMaximum);
                                multiple = multiple <= 0 ? 1d : multiple;
                                minimum = minimum <= 0 ? 1d : minimum;
                                maximum = maximum <= 0 ? 1d : maximum;
                                // Minimum and maximum are raised to at least the multiple. With
                                // "6", "4" and "" the results are multiple 6, minimum 4 raised to
                                // 6, maximum 1 raised to 6.
                                minimum = minimum < multiple ? multiple : minimum;
                                maximum = maximum < multiple ? multiple : maximum;

                                //---
                                statement.bindString(1, idSupply);
                                statement.bindString(2, idSector);
                                // String.valueOf on a Double writes "6.0", which is the form
                                // getSupply4Sector later returns.
                                statement.bindString(3, String.valueOf(multiple));
                                statement.bindString(4, String.valueOf(minimum));
                                statement.bindString(5, String.valueOf(maximum));
                                statement.execute();
                                statement.clearBindings();
                            }
                        }

                        // Committed here, once the loop has finished without an exception.
                        dbX.setTransactionSuccessful();
                        dbX.endTransaction();
                        dbX.close();

                        // A reply holding only empty records gives false.
                        if (totalLoadSupplies > 0)
                        {
                            execOK = true;
                        }
                        else
                        {
                            execOK = false;
                        }
                        break;
                }

                if (execOK)
                {
                    // Stored under "UpdateSupplies"; loadSupplies doesn't read this key and always
                    // sends an empty date.
                    oConfig.setParam("UpdateSupplies", oConfig.getMaintenant());
                }
            }
            else
            {
                execOK = false;
            }

            return execOK;
        }

        @Override
        protected void onPostExecute(Boolean fait)
        {
            super.onPostExecute(fait);

            // Dismisses the dialog opened in onPreExecute.
            finProgressBar();

            Toast.makeText(contexte, contexte.getString(R.string.msg_update_completed), Toast.LENGTH_LONG).show();
        }
    }
}
