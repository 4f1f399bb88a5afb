/*
 * Keeps the local "camions" table of trucks for one warehouse (idEntrepot) through BdCalbefen, and
 * refreshes it from the server. The read methods each open their own BdCalbefen and filter on the
 * warehouse id. loadCamions sends a getListeCamions request through Transmission2Calbefen, and a
 * non-empty reply goes to the ChargerCamions AsyncTask. That task deletes the warehouse's rows,
 * inserts the reply's trucks in one transaction, records the update time in Configuration, and
 * reports the outcome to the caller's InterfaceBooleenne. The constructor also creates a Traqueur
 * and calls getCoordonnees on it.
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

import org.json.JSONException;
import org.json.JSONObject;

public class Camion {
    private final String TAGLOG = "Camion";
    private Outils oTools;
    private Context contexte;
    private boolean updateOk = false;
    private String idCamion;
    private String marque;
    private String plaque;
    private String anne;
    private String modele;
    private String idEntrepot;
    private Traqueur gps;
    private ProgressDialog pDialog;

    /**
     * The application context is cast to Outils, so the app's Application class must be Outils or
     * a subclass of it.
     */
    Camion(Context context, String idEntrepot) {
        contexte = context;
        this.idEntrepot = idEntrepot;
        if (oTools == null) oTools = (Outils) context.getApplicationContext();
        if (gps == null) gps = new Traqueur(context);
        gps.getCoordonnees();
    }

    /**
     * Returns an empty ContentValues when no row matches the warehouse and truck id.
     */
    public ContentValues getCamion(String idCamion) {
        ContentValues oCamion = new ContentValues();
        String[] listeColonnes = {"*"};
        BdCalbefen maBDLocal;
        String[] filtre = {this.idEntrepot, idCamion};
        maBDLocal = new BdCalbefen(contexte);
        Cursor monCurseur = maBDLocal.getRecord("camions", listeColonnes, "idEntrepot=? and idCamion=?",
                filtre, "", null, "");
        // Columns are read by position and assume the table order idEntrepot, idCamion, plaque,
        // year, make, model. This is the same order the insert in ChargerCamions uses.
        if (monCurseur != null && monCurseur.moveToFirst()) {
            oCamion.put("idEntrepot", monCurseur.getString(0));
            oCamion.put("idCamion", monCurseur.getString(1));
            oCamion.put("plaque", monCurseur.getString(2));
            oCamion.put("year", monCurseur.getString(3));
            oCamion.put("make", monCurseur.getString(4));
            oCamion.put("model", monCurseur.getString(5));
        }
        if (!monCurseur.isClosed()) monCurseur.close();
        maBDLocal.close();
        return oCamion;
    }

    /**
     * Returns an open cursor sorted by idCamion, make, model; the caller must close it. The
     * BdCalbefen opened here is not closed by this method.
     */
    public Cursor getAllCamions() {
        String[] listeColonnes = {"*"};
        BdCalbefen maBDLocal;
        String[] filtre = {idEntrepot};
        maBDLocal = new BdCalbefen(contexte);
        Cursor monCurseur = maBDLocal.getRecord("camions", listeColonnes, "idEntrepot=?",
                filtre, "idCamion, make, model", null, "");
        return monCurseur;
    }

    /**
     * Counts with count(*) and returns 0 when the cursor has no row.
     */
    public int countRecords() {
        BdCalbefen maBDLocal;
        String [] filtre = { idEntrepot };
        int nbra = 0;
        maBDLocal = new BdCalbefen(contexte);
        Cursor monCurseur = maBDLocal.getRecord("camions", new String[] {"count(*)"}, "idEntrepot=?", filtre, "", null, "");
        if (monCurseur != null && monCurseur.moveToFirst()) nbra = monCurseur.getInt(0);
        monCurseur.close();
        maBDLocal.close();
        return nbra;
    }

    public boolean existeCamion(String idCamion) {
        BdCalbefen maBDLocal;
        String [] filtre = { idEntrepot, idCamion};
        boolean existe = false;
        maBDLocal = new BdCalbefen(contexte);
        Cursor monCurseur = maBDLocal.getRecord("camions", new String[] {"*"}, "idEntrepot=? and idCamion=?", filtre, "", null, "");
        if (monCurseur != null && monCurseur.moveToFirst()) existe = true;
        if (!monCurseur.isClosed()) monCurseur.close();
        maBDLocal.close();
        return existe;
    }

    /**
     * Builds one display line per truck as "idCamion  -  plaque make model year", for example "12
     * -  ABC123 Volvo VNL 2018", keeping the cursor's sort order.
     */
    public List<String> getListeCamions() {
        String lignei;
        List<String> monADP = new ArrayList<String>();
        int c = 0;
        Cursor lesCamions = getAllCamions();
        if (lesCamions != null && lesCamions.moveToFirst()) {
            while (true) {
                lignei = lesCamions.getString(1) + "  -  " + lesCamions.getString(2) + " " + lesCamions.getString(4) + " " + lesCamions.getString(5) +" "+ lesCamions.getString(3);
                monADP.add(c++, lignei);
                if (!lesCamions.moveToNext()) break;
            }
        }
        if (!lesCamions.isClosed()) lesCamions.close();
        return monADP;
    }

    /**
     * Local trucks are replaced only when a non-empty reply is loaded.
     */
    public void loadCamions(final InterfaceBooleenne ilEstFini) {
        // Only a JSONException while building the request body is caught here; any failure after
        // the request is sent surfaces through Transmission2Calbefen.
        try {
            JSONObject postData = new JSONObject();
            postData.put("idEntrepot", idEntrepot);
            new Transmission2Calbefen(contexte, 3, 1, "getListeCamions", postData, 1, new InterpreteResultat() {
                @Override
                public void interpreter(String resultat) {
                    if (resultat != null && !resultat.isEmpty()){
                        // ilEstFini is called once the task finishes, and only for a non-empty
                        // reply.
                        new ChargerCamions(ilEstFini).execute(resultat);
                    }
                }
            });
        } catch (JSONException je) {
            Log.d(TAGLOG,"loadEntrepots() -> JSONException: " + je.getMessage());
        }
    }

    /**
     * Shows a progress dialog before starting, does the database work off the UI thread, and on
     * finishing reports to the stored callback.
     */
    private class ChargerCamions extends AsyncTask<String, Void, Boolean> {
        private final InterfaceBooleenne ilEstFini;
        ChargerCamions(InterfaceBooleenne ilEstFini) {
            this.ilEstFini = ilEstFini;
        }
        @Override
        protected void onPreExecute() {
            startProgressBar();
        }
        @Override
        protected Boolean doInBackground(String... strings) {
            boolean readyOk = false;
            String resultat = strings[0];
            // The reply is parsed only when its first character is "{"; any other reply leaves the
            // table untouched and gives false.
            if (resultat != null && !resultat.isEmpty() && resultat.substring(0,1).contains("{")) {
                try {
                    JSONObject oResultatJson = new JSONObject(resultat);
                    if (oResultatJson.length() > 0) {
                        int nbr=0;
                        // Existing rows for the warehouse are deleted before the insert
                        // transaction opens, not inside it.
                        if (countRecords() > 0) effacerAllCamions();
                        BdCalbefen maBDLocal = new BdCalbefen(contexte);
                        SQLiteDatabase bdSqlite = maBDLocal.getDbMW();
                        // All inserts share one transaction and one compiled statement, which is
                        // cleared after each row so its bindings start empty.
                        bdSqlite.beginTransactionNonExclusive();
                        SQLiteStatement deClauSQL = bdSqlite.compileStatement("INSERT OR REPLACE INTO camions ( idEntrepot, idCamion, plaque, year, make, model ) VALUES ( ?, ?, ?, ?, ?, ? );");
                        try {
                            // Each top-level value is itself a JSON string holding one truck with
                            // the keys NoCamion, NoPlaque, Annee, Marque and Modele. A missing key
                            // throws JSONException.
                            Iterator<String> it = oResultatJson.keys();
                            while (it.hasNext()) {
                                String data = oResultatJson.getString(it.next());
                                JSONObject oChunk = new JSONObject(data);
                                String noCamion = oChunk.getString("NoCamion").trim();
                                // Rows whose trimmed NoCamion is empty are skipped and not
                                // counted.
                                if (noCamion == null || noCamion.isEmpty() || noCamion.trim().length() == 0) continue;
                                deClauSQL.bindString(1, idEntrepot);
                                deClauSQL.bindString(2, noCamion);
                                deClauSQL.bindString(3, oChunk.getString("NoPlaque"));
                                deClauSQL.bindString(4, oChunk.getString("Annee"));
                                deClauSQL.bindString(5, oChunk.getString("Marque"));
                                deClauSQL.bindString(6, oChunk.getString("Modele"));
                                deClauSQL.execute();
                                deClauSQL.clearBindings();
                                nbr++;
                            }
                            // This is reached only when the whole loop completes. If a
                            // JSONException is thrown mid-loop, the finally block ends the
                            // transaction without marking it successful, so those inserts roll
                            // back, and the exception is logged by the outer catch.
                            bdSqlite.setTransactionSuccessful();
                        } finally {
                            deClauSQL.close();
                            bdSqlite.endTransaction();
                            bdSqlite.close();
                            maBDLocal.close();
                        }
                        // The result is true, and the update time is stored under "updateCamions",
                        // only if at least one truck was inserted.
                        if (nbr > 0) readyOk = true;
                        if (readyOk) new Configuration(contexte).setParam("updateCamions", new Configuration(contexte).getMaintenant());
                    }
                } catch (JSONException je) {
                    Log.d(TAGLOG,"ChargerEntrepots() -> JSONException: " + je.getMessage());
                }
            }
            return readyOk;
        }
        @Override
        protected void onPostExecute(Boolean readyOk) {
            super.onPostExecute(readyOk);
            Log.d(TAGLOG,"onPostExecute(): fait=" + readyOk);
            finProgressBar();
            Toast.makeText(contexte, contexte.getString(R.string.msg_update_completed), Toast.LENGTH_LONG).show();
            if (ilEstFini != null) ilEstFini.wasMade(readyOk.booleanValue());
        }
    }

    private void effacerAllCamions() {
        BdCalbefen maBDLocal = new BdCalbefen(contexte);
        maBDLocal.delAllRecord("camions");
        maBDLocal.close();
    }

    /**
     * The dialog cannot be cancelled and has no fixed progress, so it stays on screen until
     * finProgressBar dismisses it in onPostExecute.
     */
    private void startProgressBar() {
        pDialog = new ProgressDialog(contexte);
        pDialog.setTitle(contexte.getString(R.string.msg_sinc));
        pDialog.setMessage(contexte.getString(R.string.msg_wait1moment));
        pDialog.setCancelable(false);
        pDialog.setIndeterminate(true);
        pDialog.show();
    }

    private void finProgressBar() {
        pDialog.dismiss();
    }
}
