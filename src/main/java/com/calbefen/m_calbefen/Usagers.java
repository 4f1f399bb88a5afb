/*
 * Reads and refreshes the local "usagers" table, whose rows are selected by warehouse id
 * (idEntrepot) and user type. The query methods go through BdCalbefen and close their cursors,
 * except getAllUsers, which leaves the cursor open for its caller. loadUserFromCalbefen chooses a
 * server function from appOrigine and sends the request with Transmission2Calbefen. When a
 * response arrives, it runs the inner ChargerUsagers task, which replaces that warehouse/type's
 * rows in one transaction and records update timestamps in Configuration. A progress dialog shared
 * through pDialog stays up while the import runs.
 */
package com.calbefen.m_calbefen;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class Usagers {
    private final Context   contexte;
    private final String TAGLOG         = Usagers.class.getSimpleName();
    /**
     * Created in startProgressBar and dismissed in finProgressBar, so those two must be called in
     * that order.
     */
    private ProgressDialog pDialog;

    Usagers(Context  context) {
        this.contexte   = context;
    }

    /**
     * Returns null when idEntrepot is null or empty or typeUsager is negative; otherwise it
     * returns an open cursor that the caller must close.
     */
    public Cursor getAllUsers(String idEntrepot, int typeUsager) {
        Cursor  rUsagers    =   null;
        if (idEntrepot != null && idEntrepot.isEmpty() == false) {
            if (typeUsager >= 0) {
                String[] cols           =   {"*"};
                String[] whereParams    =   {idEntrepot, String.valueOf(typeUsager)};
                BdCalbefen usagers    =   new BdCalbefen(contexte);
                // Warehouse id and type are passed as bound parameters, not spliced into the SQL
                // text.
                rUsagers    =   usagers.getRecord("usagers", cols, "idEntrepot=? and typeUsager=?", whereParams, "", null , " nomUsager");
            }
        }
        return  rUsagers;
    }

    public int countRecords(String idEntrepot, int typeUsager) {
        int     nbRows      =   0;
        Cursor  rUsagers    =   getAllUsers(idEntrepot, typeUsager);
        if (rUsagers != null) {
            // A cursor with no rows counts as 0; either way the cursor is closed before returning.
            if (rUsagers.moveToFirst()) {
                nbRows  =   rUsagers.getCount();
            }
        }
        if (rUsagers != null) {
            rUsagers.close();
        }
        return  nbRows;
    }

    /**
     * Returns the first column of the first row matching warehouse, type and user id, or "" when
     * any argument is empty or negative or nothing matches.
     */
    public String getNomUsager(String id, int typeUsager, String idUsager) {
        String  nomUsager   =   "";
        if (id != null && id.isEmpty() == false) {
            if (idUsager != null && idUsager.isEmpty() == false) {
                if (typeUsager >= 0) {
                    // Values are quoted with sqlEscapeString because this condition is plain SQL
                    // text; typeUsager is an int, so it goes in directly.
                    String condition        =   "idEntrepot=" + DatabaseUtils.sqlEscapeString(id) + " and typeUsager=" + typeUsager + " and idUsager=" + DatabaseUtils.sqlEscapeString(idUsager);
                    BdCalbefen baza           =   new BdCalbefen(contexte);
                    Cursor rEmploye         =   baza.findRecord("usagers", condition);
                    if (rEmploye != null) {
                        if (rEmploye.moveToFirst()) {
                            nomUsager   =   rEmploye.getString(0);
                        }
                    }
                    if (rEmploye != null && rEmploye.isClosed() == false) {
                        rEmploye.close();
                    }
                }
            }
        }
        return nomUsager;
    }

    /**
     * Builds one "id  -  name" entry per row, for example "17  -  nom". It returns an empty list
     * when the arguments are rejected or no row matches.
     */
    public List<String> getListeUsagers(String idEntrepot, int typeUsager) {
        List<String>    listeUsagers    =   new ArrayList<>();
        Cursor  rUsagers    =   getAllUsers(idEntrepot, typeUsager);
        if (rUsagers != null) {
            if (rUsagers.moveToFirst()) {
                int index   =   0;
                do {
                    // Index always equals the list size, so each entry is appended in cursor
                    // order.
                    listeUsagers.add(index, rUsagers.getString(2) + "  -  " + rUsagers.getString(3));  //   idUsager + nomUsager
                    index   =   index + 1;
                }   while (rUsagers.moveToNext());
            }
        }
        if (rUsagers != null && rUsagers.isClosed() == false) {
            rUsagers.close();
        }
        return  listeUsagers;
    }

    /**
     * Maps appOrigine to a server function: 1 to getListeLivreurs, 5 to getListePickers, and 6 or
     * 7 to getMechanicList. Any other value reports false straight away. When the response is
     * non-empty, the JSON is imported and the import's Boolean result is passed to ilEstFini. An
     * empty or null response calls no listener at all.
     */
    public void loadUserFromCalbefen(final String idEntrepot, final int appOrigine, final InterfaceBooleenne ilEstFini) {
        String  nomFonction     =   "";
        Log.d(TAGLOG, "loadUserFromCalbefen(0): idEntrepot=" + idEntrepot + " -> appOrigine=" + appOrigine);
        try {
            JSONObject potParams    =   new JSONObject();
            potParams.put("idEntrepot", idEntrepot);
            switch (appOrigine) {
                case 1  :   nomFonction     =   "getListeLivreurs";   break;
                case 5  :   nomFonction     =   "getListePickers";    break;
                case 6  :
                case 7  :   nomFonction     =   "getMechanicList";    break;

            }
            Log.d(TAGLOG, "loadUserFromCalbefen(1): appOrigine=" + appOrigine + " -> nomFunction=" + nomFonction);
            if (nomFonction != null && nomFonction.isEmpty() == false) {
                new Transmission2Calbefen(contexte, 3, appOrigine, nomFonction, potParams, 1, new InterpreteResultat() {
                    @Override
                    public void interpreter(String strJsonUsagers) {
                        Log.d(TAGLOG, "loadUserFromCalbefen(i): strJsonUsagers.length=" + (strJsonUsagers == null ? 0 : strJsonUsagers.length()));
                        if (strJsonUsagers != null && strJsonUsagers.isEmpty() == false) {
                            try {
                                // The app origin number becomes the stored user type, so
                                // appOrigine 5 writes rows with typeUsager "5".
                                String  typeUsager  =   String.valueOf(appOrigine);
                                // Arguments must be in the order doInBackground reads them:
                                // warehouse, type, JSON. get() then blocks until doInBackground
                                // finishes and returns its Boolean.
                                ChargerUsagers  ast =   (ChargerUsagers) new ChargerUsagers().execute(idEntrepot, typeUsager, strJsonUsagers);
                                if (ilEstFini != null) {
                                    ilEstFini.wasMade(ast.get());
                                }
                            }catch (ExecutionException exE) {
                                Log.d(TAGLOG, "loadUserFromCalbefen() -> ExecutionException: " + exE.getMessage());
                                if (ilEstFini != null) {
                                    ilEstFini.wasMade(false);
                                }
                            }catch (InterruptedException intE) {
                                Log.d(TAGLOG, "loadUserFromCalbefen() -> InterruptedException: " + intE.getMessage());
                                // Restores the thread's interrupt flag, which catching
                                // InterruptedException clears.
                                Thread.currentThread().interrupt();
                                if (ilEstFini != null) {
                                    ilEstFini.wasMade(false);
                                }
                            }
                        }
                    }
                });
            } else if (ilEstFini != null) {
                ilEstFini.wasMade(false);
            }
        }catch (JSONException jsE) {
            ilEstFini.wasMade(false);
            Log.d(TAGLOG, "loadUserFromCalbefen() -> JSONException: " + jsE.getMessage());
        }
        Log.d(TAGLOG, "loadUserFromCalbefen(f)...");
    }

    /**
     * Shows an indeterminate dialog that the user cannot cancel; it is called from onPreExecute,
     * which runs on the UI thread.
     */
    private void startProgressBar() {
        pDialog = new ProgressDialog(contexte);
        pDialog.setTitle(contexte.getString(R.string.msg_sinc));     // Mensaje de carga
        pDialog.setMessage(contexte.getString(R.string.msg_wait1moment));     // Mensaje de carga
        pDialog.setCancelable(false);     // La barra no se puede cancelar
        pDialog.setIndeterminate(true);     // La barra muestra un progreso indeterminado
        pDialog.show();     //   Mostrar la barra de progreso
    }

    private void finProgressBar() {
        pDialog.dismiss();     //   Ocultar la barra de progreso al finalizar
    }

    /**
     * Imports a user list in the background and returns true only if at least one row was written.
     */
    private class ChargerUsagers extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            startProgressBar();     //   Mostrar la barra de progreso
        }

        @Override
        protected Boolean doInBackground(String... url) {
            boolean isSave          =   false;
            String  idEntrepot      =   url[0];
            String  typeUsager      =   url[1];
            String  strJsonUsagers  =   url[2];
            Log.d(TAGLOG, "ChargerUsagers(doInBackground(0)): idEntrepot=" + idEntrepot + " -> typeUsager=" + typeUsager);
            // The text must begin with "{": a top-level object whose values each describe one
            // user.
            if (strJsonUsagers != null && strJsonUsagers.isEmpty() == false && strJsonUsagers.substring(0, 1).contains("{")) {
                try {
                    JSONObject objetoMaitre =   new JSONObject(strJsonUsagers);
                    if (objetoMaitre.length() > 0) {
                        int                 nbOfRegister    =   0;
                        BdCalbefen            baza            =   new BdCalbefen(contexte);
                        SQLiteDatabase      db              =   baza.getDbMW();
                        // The delete and every insert commit together, and an exception before
                        // setTransactionSuccessful makes endTransaction roll them all back,
                        // leaving the old rows intact.
                        db.beginTransactionNonExclusive();
                        // One compiled statement is reused for every user; OR REPLACE lets a row
                        // that conflicts with an existing one overwrite it.
                        SQLiteStatement     stmt            =   db.compileStatement("INSERT OR REPLACE INTO usagers ( idEntrepot, typeUsager, idUsager, nomUsager, password, langue ) VALUES ( ?, ?, ?, ?, ?, ? );");
                        Iterator<String>    iter            =   objetoMaitre.keys();
                        String              keyStr;
                        String              valueStr;
                        int                 idUsager        =   Integer.valueOf(typeUsager);
                        String  rowId   =   "";
                        String  rowName =   "";
                        //   Les clés du JSON dépendent du type d'usager
                        switch (idUsager) {
                            case 1   :   rowId   = "idLivreur";    rowName    =   "nomLivreur";   break;
                            case 5   :   rowId   = "idPicker" ;    rowName    =   "nomPicker" ;   break;
                            default  :   rowId   = "idUsager" ;    rowName    =   "nomUsager" ;   break;
                        }
                        try {
                        // All rows for this warehouse and type are cleared first, so users absent
                        // from the response disappear locally.
                        db.delete("usagers", " idEntrepot=? and typeUsager=? ", new String[]{idEntrepot, typeUsager});
                        String  unUsager    =   "";
                        while (iter.hasNext()) {
                            keyStr  =   iter.next();
                            // Each value is read as text and parsed again as an object, so it can
                            // be a nested object or a string holding one.
                            unUsager=   objetoMaitre.getString(keyStr).trim();
                            if (unUsager != null && unUsager.isEmpty() == false) {
                                JSONObject objetoFils   =   new JSONObject(unUsager);
                                Log.d(TAGLOG, "ChargerUsagers(doInBackground(1)): keyStr=" + keyStr);
                                // A missing id, name, password or langue key throws JSONException,
                                // which aborts the loop and rolls back the whole import.
                                valueStr            =   objetoFils.getString(rowId).trim();
                                // Entries with a blank id are skipped and not counted.
                                if (valueStr != null && valueStr.isEmpty() == false && valueStr.trim().length() != 0) {
                                    String  nomUsager   =   objetoFils.getString(rowName).trim();
                                    Log.d(TAGLOG, "ChargerUsagers(doInBackground): keyStr=" + keyStr);
                                    stmt.bindString(1, idEntrepot);
                                    stmt.bindString(2, typeUsager);
                                    stmt.bindString(3, valueStr);
                                    stmt.bindString(4, nomUsager);
                                    stmt.bindString(5, objetoFils.getString("password"));
                                    stmt.bindString(6, objetoFils.getString("langue"));
                                    stmt.execute();
                                    // Clears the bound values so the statement can be reused for
                                    // the next user.
                                    stmt.clearBindings();
                                    nbOfRegister    = nbOfRegister + 1;
                                }
                            }
                        }
                        db.setTransactionSuccessful();
                        } finally {
                        // Runs even after an exception: it ends the transaction, then closes the
                        // statement, the database and the helper.
                        db.endTransaction();
                        stmt.close();
                        db.close();
                        baza.close();
                        }
                        // If every entry was skipped, the delete still commits but the result is
                        // false and no timestamp is recorded.
                        isSave     =   (nbOfRegister > 0);
                        if (isSave) {
                            // A single getMaintenant value is stored under updateUsers and also
                            // under a type-specific key: updateLivreurs for 1, updatePickers for
                            // 5, updateMechanics for 6 or 7. Other types record only updateUsers.
                            String  facilidade  =   new Configuration(contexte).getMaintenant();
                            Configuration configuration =   new Configuration(contexte);
                            configuration.setParam("updateUsers", facilidade);
                            String  cleMiseAJour    =   "";
                            idUsager    =   Integer.valueOf(typeUsager);
                            switch (idUsager) {
                                case 1  :   cleMiseAJour = "updateLivreurs";  break;
                                case 5  :   cleMiseAJour = "updatePickers";   break;
                                case 6  :
                                case 7  :   cleMiseAJour = "updateMechanics"; break;
                            }
                            if (cleMiseAJour != null && cleMiseAJour.isEmpty() == false) {
                                configuration   =   new Configuration(contexte);
                                configuration.setParam(cleMiseAJour, facilidade);
                            }
                        }
                    }else{isSave    =   false;}
                }catch (JSONException jsE) {
                    Log.d("excep", "ChargerUsagers() -> JSONException: " + jsE.getMessage());
                }
            }else{isSave          =   false;}
            return  isSave;
        }

        @Override
        protected void onPostExecute(Boolean fait) {
            super.onPostExecute(fait);
            Log.d(TAGLOG, "onPostExecute(): fait=" + fait);
            finProgressBar();
            Toast.makeText(contexte, contexte.getString(R.string.msg_update_completed), Toast.LENGTH_LONG).show();
        }

    }
}
