/*
 * Keeps the local livreurs table for one warehouse in step with the server and reads it back. The
 * constructor fixes the warehouse id that the read and count queries filter on, fetches the
 * application object and asks the tracker for coordinates. Each read opens its own BdCalbefen;
 * getLivreur, countRecords and existeLIvreur close it themselves, while getAllLivreurs hands an
 * open cursor to its caller. loadLivreurs requests the list from the server, clears the table and
 * runs ChargerLivreurs, which inserts the rows in one transaction under a progress dialog and
 * reports the outcome through the InterfaceBooleenne callback.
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
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class Livreur {

    private final String TAGLOG = "Livreur";
    private final Context contexte;
    private String livreur;
    private String idLivreur;
    /**
     * Bound once in the constructor and added to the WHERE clause of each read and count query, so
     * one instance only sees that warehouse's rows; ChargerLivreurs also stores inserted rows
     * under this value, not under the parameter passed to loadLivreurs.
     */
    private final String idEntrepot;
    private Traqueur gps;
    private Outils oTools;
    /**
     * Created by startProgressBar in onPreExecute and dismissed by finProgressBar in
     * onPostExecute, both on the main thread.
     */
    private ProgressDialog pDialog;

    Livreur(Context context, String idEntrepot) {
        this.contexte = context;
        this.idEntrepot = idEntrepot;

        // Fields start null, so both guards pass on construction; the cast throws
        // ClassCastException unless the application object is an Outils.
        if (oTools == null) {
            oTools = (Outils) context.getApplicationContext();
        }
        if (gps == null) {
            gps = new Traqueur(context);
        }

        gps.getCoordonnees();
    }

    /**
     * Reads the first row matching this warehouse and the given id, copying columns 0 to 3 by
     * position under the keys below; with no match the returned ContentValues is empty rather than
     * null.
     */
    public ContentValues getLivreur(String idLivreur) {

        ContentValues cv = new ContentValues();

        BdCalbefen db = new BdCalbefen(contexte);
        String[] colonnes = {"*"};

        Cursor reponseDb = db.getRecord("livreurs", colonnes, "idEntrepot=? and idLivreur=?", new String[]{this.idEntrepot, idLivreur}, "", null, "");

        if (reponseDb != null && reponseDb.moveToFirst()) {
            cv.put("idEntrepot", reponseDb.getString(0));
            cv.put("idLivreur", reponseDb.getString(1));
            cv.put("livreur", reponseDb.getString(2));
            cv.put("langue", reponseDb.getString(3));
        }

        if (!reponseDb.isClosed()) reponseDb.close();
        db.close();
        return cv;
    }


    /**
     * Returns an open cursor over this warehouse's rows ordered by livreur then idLivreur; the
     * database object is not closed here, and the caller owns the cursor and must close it, as
     * getListeLivreurs does.
     */
    public Cursor getAllLivreurs() {
        BdCalbefen db = new BdCalbefen(contexte);
        String[] colonnes = {"*"};
        return db.getRecord("livreurs", colonnes, "idEntrepot=?", new String[]{this.idEntrepot}, "", null, " livreur, idLivreur");
    }


    /**
     * Runs count(*) for this warehouse and returns that single value, or 0 when the cursor has no
     * first row.
     */
    public int countRecords() {
        BdCalbefen db = new BdCalbefen(contexte);
        String[] colonnes = {"count(*)"};
        Cursor cursor = db.getRecord("livreurs", colonnes, "idEntrepot=?", new String[]{this.idEntrepot}, "", null, "");

        int cnt = 0;
        if (cursor != null && cursor.moveToFirst()){
            cnt = cursor.getInt(0);
        }
        cursor.close();
        db.close();

        return cnt;
    }


    /**
     * True as soon as moveToFirst finds a matching row; no column is read.
     */
    public boolean existeLIvreur(String idLivreur) {

        boolean existe = false;

        BdCalbefen db = new BdCalbefen(contexte);
        String[] colonnes = {"*"};

        Cursor reponseDb = db.getRecord("livreurs", colonnes, "idEntrepot=? and idLivreur=?", new String[]{this.idEntrepot, idLivreur}, "", null, "");

        if (reponseDb != null && reponseDb.moveToFirst()) {
            existe = true;
        }

        if (!reponseDb.isClosed()) reponseDb.close();
        db.close();
        return existe;
    }


    /**
     * Builds one display string per row from columns 1 and 2 of getAllLivreurs, in that query's
     * order; e.g. a row whose columns 1 and 2 are 0042 and Dupont gives "0042  -  Dupont". With no
     * rows the list is empty.
     */
    public List<String> getListeLivreurs() {

        List<String> liste = new ArrayList<String>();

        Cursor cursor = this.getAllLivreurs();
        int i = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // i always equals the list's current size, so each add appends at the end.
                    liste.add(i++, cursor.getString(1) + "  -  " + cursor.getString(2));
                } while (cursor.moveToNext());
            }
        }

        if (!cursor.isClosed()) cursor.close();

        return liste;
    }


    // ========   M I S E    A    J O U R     B D   M U L T I W


    public void loadLivreurs(final String idEntrepot, final InterfaceBooleenne ilEstFini) {
        // Sends getListeLivreurs with the given warehouse id; the reply string reaches
        // interpreter, which replaces local data only when the reply is non-empty and otherwise
        // reports false.
        try {
            JSONObject message = new JSONObject();
            message.put("idEntrepot", idEntrepot);

            Transmission2Calbefen lireLivreurs = new Transmission2Calbefen(contexte, 3, 1, "getListeLivreurs", message, 1, new InterpreteResultat() {
                @Override
                public void interpreter(String listeLivreurs) {
                    if (listeLivreurs != null && !listeLivreurs.isEmpty()) {
                        // The table is emptied before the reload; ChargerLivreurs checks
                        // countRecords again and clears once more if rows remain.
                        effacerAllLivreurs();
                        try {
                            // execute() returns the task itself, hence the cast; get() blocks this
                            // callback's thread until doInBackground returns, and that Boolean is
                            // passed on to ilEstFini.
                            ChargerLivreurs livreurs = (ChargerLivreurs) new ChargerLivreurs().execute(listeLivreurs);
                            if (ilEstFini != null) ilEstFini.wasMade(livreurs.get());
                        } catch (ExecutionException e) {
                            Log.d(TAGLOG, "loadLivreurs() -> ExecutionException: " + e.getMessage());
                            if (ilEstFini != null) ilEstFini.wasMade(false);
                        } catch (InterruptedException e) {
                            Log.d(TAGLOG, "loadLivreurs() -> InterruptedException: " + e.getMessage());
                            if (ilEstFini != null) ilEstFini.wasMade(false);
                        }
                    } else if (ilEstFini != null) {
                        ilEstFini.wasMade(false);
                    }
                }
            });
        } catch (JSONException jex) {
            // If the request JSON cannot be built, nothing is sent and ilEstFini is not called.
            Log.d(TAGLOG, "loadLivreurs() -> JSONException: " + jex.getMessage());
        }
    }


    // ========   I N S E R T   A L L   livreurs   ===================================================

    private class ChargerLivreurs extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before doInBackground, showing a dialog the user cannot
            // cancel.
            startProgressBar();
        }

        @Override
        protected Boolean doInBackground(String... strings) {

            // Stays false unless the payload parses and at least one row is inserted.
            boolean ok = false;

            String listeLivreurs = strings[0];
            // The payload must start with '{': an object whose values are strings holding one JSON
            // object each, with idLivreur, nomLivreur, password and langue; the outer keys only
            // drive the iteration.
            if (listeLivreurs != null && !listeLivreurs.isEmpty() && listeLivreurs.substring(0, 1).contains("{")) {

                try {
                    JSONObject messageJsonObj = new JSONObject(listeLivreurs);

                    if (messageJsonObj.length() > 0) {

                        int counter = 0;
                        if (countRecords() > 0) {
                            effacerAllLivreurs();
                        }

                        // INSERT OR REPLACE lets a row with an existing key overwrite the stored
                        // one instead of failing the batch.
                        String s = "INSERT OR REPLACE INTO livreurs ( idEntrepot, idLivreur, livreur, password, langue ) VALUES ( ?, ?, ?, ?, ? );";

                        BdCalbefen oDb = new BdCalbefen(contexte);
                        SQLiteDatabase safeDb = oDb.getDbMW();

                        // All inserts share one transaction: if any getString throws JSONException
                        // mid-loop, setTransactionSuccessful is skipped, the finally block ends
                        // the transaction and every insert of this batch is rolled back.
                        safeDb.beginTransactionNonExclusive();
                        SQLiteStatement stmt = null;
                        try {
                        // Compiled once and reused for each row; clearBindings resets the
                        // parameters between rows.
                        stmt = safeDb.compileStatement(s);

                        String str, key = "";
                        Iterator it = messageJsonObj.keys();

                        while (it.hasNext()) {

                            key = (String) it.next();
                            str = messageJsonObj.getString(key).trim();

                            if (str != null && !str.isEmpty()) {

                                JSONObject objJ = new JSONObject(str);

                                String noLivreur = objJ.getString("idLivreur").trim();

                                // Entries with a blank idLivreur are skipped without stopping the
                                // batch and are not counted.
                                if (noLivreur != null && !noLivreur.isEmpty() && noLivreur.trim().length() != 0) {
                                    String nomLivreur = objJ.getString("nomLivreur").trim();

                                    stmt.bindString(1, idEntrepot);
                                    stmt.bindString(2, noLivreur);
                                    stmt.bindString(3, nomLivreur);
                                    stmt.bindString(4, objJ.getString("password"));
                                    stmt.bindString(5, objJ.getString("langue"));

                                    stmt.execute();
                                    stmt.clearBindings();
                                    counter++;
                                }
                            }
                        }

                        safeDb.setTransactionSuccessful();
                        } finally {
                            if (stmt != null) stmt.close();
                            safeDb.endTransaction();
                            safeDb.close();
                            oDb.close();
                        }

                        if (counter > 0) {
                            ok = true;
                        }

                        // The updateLivreurs timestamp is saved only after a load that inserted at
                        // least one row.
                        if (ok) {
                            new Configuration(contexte).setParam("updateLivreurs", new Configuration(contexte).getMaintenant());
                        }
                    }

                } catch (JSONException jex) {
                    // Logged under the tag "excep", not TAGLOG.
                    Log.d("excep", "ChargerLivreurs() -> JSONException: " + jex.getMessage());
                }
            }
            return ok;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Runs on the main thread after doInBackground; the dialog is dismissed and the
            // completion toast shown whatever the result, which is only logged.
            super.onPostExecute(aBoolean);
            Log.d(TAGLOG, "onPostExecute(): fait=" + aBoolean);

            finProgressBar();
            Toast.makeText(contexte, contexte.getString(R.string.msg_update_completed), Toast.LENGTH_LONG).show();
        }
    }


    // == Effacer tous les livreurs de la BD Mobile =======================================================

    private void effacerAllLivreurs() {
        // Only the table name is passed, with no warehouse filter.
        BdCalbefen db = new BdCalbefen(this.contexte);
        db.delAllRecord("livreurs");
        db.close();
    }


    // == Progress Bar ==================================================================================

    private void startProgressBar() {
        // Each call builds a new dialog and replaces the reference, so finProgressBar dismisses
        // the latest one.
        pDialog = new ProgressDialog(contexte);
        pDialog.setTitle(contexte.getString(R.string.msg_sinc));
        pDialog.setMessage(contexte.getString(R.string.msg_wait1moment));
        pDialog.setCancelable(false);
        pDialog.setIndeterminate(true);
        pDialog.show();
    }

    private void finProgressBar() {
        // Relies on startProgressBar having run first, as pDialog is null until then.
        pDialog.dismiss();
    }


}
