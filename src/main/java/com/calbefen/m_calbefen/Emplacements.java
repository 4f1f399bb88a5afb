/*
 * Keeps a local table of storage locations for the warehouse id read from Configuration, and asks
 * a remote service to check, lock, release and reload them. Local reads are BdCalbefen queries on
 * the emplacement table filtered on that id; getTabEmplacements and compterEmplacements both build
 * on getAllEmplacements. Each server call builds a Transmission2Calbefen with a JSON of warehouse
 * and location ids and an InterpreteResultat callback. Only getStatusEmplacement blocks until that
 * callback has run; the lock, unlock and reload calls report their outcome later through an
 * InterfaceBooleenne. A reload reply goes to UpdateEmplacements, which rewrites the table in one
 * transaction and records the update time in Configuration.
 */
package com.calbefen.m_calbefen;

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

public class Emplacements {
    private final String TAGLOG = "Emplacements";
    private final Context contexte;
    /**
     * Read once in the constructor. Every local query filters on it, and the insert task stores
     * every row under it, even when loadEmplacements was called with a different warehouse id.
     */
    private final String idEntrepot;
    /**
     * Trimmed and upper-cased here so that bloquerEmplacement can compare it directly with the
     * bloquePar field of a lock reply.
     */
    private final String idTablette;
    private Outils oTools;
    private Traqueur gps;
    /**
     * Reset by each loadEmplacements call and set again by its callback once the insert task has
     * finished.
     */
    private boolean updateOk = false;

    Emplacements(Context contxte){
        contexte = contxte;
        // Déterminer l'entrepot
        Configuration configCalbefen = new Configuration(contxte);
        idEntrepot = configCalbefen.getParam("idEntrepot");
        idTablette = (new Configuration(contxte).getParam("idTablette").trim()).toUpperCase();
        // Initialiser la class Tools
        if (oTools == null) oTools = (Outils) contxte.getApplicationContext();

        // Initialiser la class Traqueur
        if (gps == null) gps = new Traqueur(contxte);
        gps.getCoordonnees();
    }

    /**
     * Returns every column of the rows for the configured warehouse. The caller owns the cursor
     * and closes it, as the methods below do.
     */
    public Cursor getAllEmplacements(){
        // Preparer la variable du Curseur
        Cursor cursor;
        // Instancier la Table Calbefen
        BdCalbefen calbefenBd = new BdCalbefen(contexte);
        // Extraire liste complete des emplacements
        String[] colonnes = new String[] {"*"};
        String tables = "idEntrepot=?";
        String[] args  = new String[] { idEntrepot };
        cursor = calbefenBd.getRecord("emplacement", colonnes, tables, args, "", null, "");
        return cursor;
    }

    /**
     * The parameter idEntrepot hides the field, so the check uses the warehouse given by the
     * caller. Returns true when at least one row matches both ids.
     */
    public boolean existeEmplacemente(String idEntrepot, String idEmplacement) {
        boolean fait = false;
        String[] cols = new String[] {"*"};
        String   args = "idEntrepot=? and idEmplacement=?";
        BdCalbefen bdCalbefen = new BdCalbefen(contexte);
        Cursor   objCursor = bdCalbefen.getRecord("emplacement", cols, args, new String[] {idEntrepot, idEmplacement}, "", null, "");
        if (objCursor != null && objCursor.moveToFirst()) fait = true;
        // Fermer le curseur
        if (!objCursor.isClosed()) objCursor.close();
        return fait;
    }

    /**
     * The array is sized from the cursor count and filled from column 1, upper-cased, for rows
     * whose column 0 equals the configured warehouse. The query already filters on that id, so
     * with three rows "a", "b", "c" the result is {"A","B","C"}. With no rows the result is null,
     * not an empty array.
     */
    public String[] getTabEmplacements(){
        String[] tabEmplacements = null;
        int nombre = 0;
        // Récuperer tous les Emplacement par entrepot
        Cursor lesEmplacement = getAllEmplacements();
        if (lesEmplacement != null && lesEmplacement.moveToFirst()){
            // Preparer le Tableau
            tabEmplacements = new String[lesEmplacement.getCount()];
            // Boucle sur les Emplacements
            do {
                if (lesEmplacement.getString(0).equals(idEntrepot)){
                    tabEmplacements[nombre] = (lesEmplacement.getString(1)).toUpperCase();
                    nombre++;
                }
            } while (lesEmplacement.moveToNext());
        }
        // Fermer le Curseur
        if (lesEmplacement != null && !lesEmplacement.isClosed()) lesEmplacement.close();
        return tabEmplacements;
    }

    /**
     * Returns the cursor's row count, or 0 when the query gives no row.
     */
    public int compterEmplacements(){
        int nombre = 0;
        // Récuperer tous les Emplacement par entrepot
        Cursor lesEmplacement = getAllEmplacements();
        if (lesEmplacement != null && lesEmplacement.moveToFirst()) nombre = lesEmplacement.getCount();
        // Fermer le Curseur
        if (!lesEmplacement.isClosed()) lesEmplacement.close();
        return nombre;
    }

    public JSONObject getStatusEmplacement(String idEmplacement){
        // The single-slot array lets the anonymous callback store a result, since captured locals
        // must be effectively final. The reply is waited for: the background call (interaction 0)
        // answers on its own thread. It stays null for an empty id, an empty reply or unparseable JSON.
        final JSONObject [] jsonReultat = new JSONObject[] { null };
        // A null or empty id returns null at once, without contacting the server.
        if (idEmplacement ==null || idEmplacement.isEmpty()) return jsonReultat[0];
        // Faire appel au serveur
        try {
            // Preparer les données
            JSONObject params = new JSONObject();
            params.put("idEntrepot", idEntrepot);
            params.put("idEmplacement", idEmplacement);
            //
            final CountDownLatch repondu = new CountDownLatch(1);
            Transmission2Calbefen transfert = new Transmission2Calbefen(contexte, 3, 2, "getStatusEmplacement", params, 0, new InterpreteResultat() {
                @Override
                public void interpreter (String strResultat){
                    try {
                        if (strResultat !=null && !strResultat.isEmpty()) {
                            jsonReultat[0]  = new JSONObject(strResultat);
                            Log.d(TAGLOG, "getStatusEmplacement() -> jsonReultat=" + jsonReultat[0].toString());
                        }
                    } catch (JSONException e){
                        Log.d(TAGLOG, "bloquerEmplacement() -> JSONException=" + e.getMessage());
                    }
                    // Counts down after the try/catch, so a reply that fails to parse still
                    // releases the waiting thread, which then returns null.
                    repondu.countDown();
                }
            });
            // Blocks the calling thread until interpreter has run. If the reply were delivered on
            // this same thread, the wait would never end.
            repondu.await();

        } catch (JSONException | InterruptedException e) {
            Log.d(TAGLOG, "getStatusEmplacement() -> JSONException=" + e.getMessage());
        }

        return jsonReultat[0];
    }


    public boolean bloquerEmplacement(String idEmplacement, final InterfaceBooleenne ilEstFini){
        // Same single-slot pattern as getStatusEmplacement, but not waited for: the reply comes
        // after this method has returned, so its outcome reaches the caller through ilEstFini.
        final boolean [] isLocked = new boolean[] { false };
        Log.d(TAGLOG, "bloquerEmplacement() -> idEmplacement=" + idEmplacement);
        // A null or empty id returns false without calling the server or ilEstFini.
        if (idEmplacement ==null || idEmplacement.isEmpty()) return isLocked[0];
        // Faire appel au serveur
        try {
            // Preparer les données
            JSONObject params = new JSONObject();
            params.put("idEntrepot", idEntrepot);
            params.put("idEmplacement", idEmplacement);
            //
            Transmission2Calbefen transfert = new Transmission2Calbefen(contexte, 3, 2, "bloquerEmplacement", params, 1, new InterpreteResultat() {
                @Override
                public void interpreter (String strResultat){
                    try {
                        if (strResultat !=null && !strResultat.isEmpty()) {
                            JSONObject jsonReultat = new JSONObject (strResultat);
                            String erreur   = jsonReultat.getString("erreur").trim();
                            String bloquePar= jsonReultat.getString("bloquePar").trim();
                            String etat     = jsonReultat.getString("etat").trim();
                            int    iEtat    = 0;
                            // An empty etat leaves iEtat at 0. Otherwise etat must be an integer
                            // string.
                            if (etat !=null && !etat.isEmpty()) iEtat = Integer.valueOf(etat);
                            Log.d(TAGLOG, "bloquerEmplacement() -> jsonReultat=" + jsonReultat.toString());
                            // Locked when erreur is "ok", or when the location is already in state
                            // 1 and held by this tablet. Example: erreur "busy", etat "1",
                            // bloquePar "TAB01" with idTablette "TAB01" gives true; with "TAB02"
                            // it gives false. A reply missing any of the three keys throws
                            // JSONException and leaves false.
                            isLocked[0] = (erreur.equals("ok") ? true : (iEtat==1) && bloquePar.equals(idTablette) ? true : false);

                        }
                    } catch (JSONException e){
                        Log.d(TAGLOG, "bloquerEmplacement() -> JSONException=" + e.getMessage());
                    }
                    // Runs for every reply, including an empty one, so the caller is always told,
                    // with false on an empty or malformed reply.
                    ilEstFini.wasMade(isLocked[0]);
                }
            });

        } catch (JSONException e) {
            Log.d(TAGLOG, "bloquerEmplacement() -> JSONException=" + e.getMessage());
        }

        // This is the value before the reply arrives, so it is false unless the callback has
        // already run.
        return isLocked[0];
    }

    public boolean debloquerEmplacement(String idEmplacement, final InterfaceBooleenne ilEstFini){
        // Same single-slot pattern as bloquerEmplacement: the reply comes after this method has
        // returned, so its outcome reaches the caller through ilEstFini, when one is given.
        final boolean [] isUnlocked = new boolean[] { false };
        if (idEmplacement ==null || idEmplacement.isEmpty()) return isUnlocked [0];
        // Faire appel au serveur
        try {
            // Preparer les données
            JSONObject params = new JSONObject();
            params.put("idEntrepot", idEntrepot);
            params.put("idEmplacement", idEmplacement);
            //
            Transmission2Calbefen transfert = new Transmission2Calbefen(contexte, 3, 2, "libererEmplacement", params, 1, new InterpreteResultat() {
                @Override
                public void interpreter (String strResultat){
                    try {
                        if (strResultat !=null && !strResultat.isEmpty()) {
                            JSONObject jsonReultat = new JSONObject (strResultat);
                            Log.d(TAGLOG, "debloquerEmplacement() -> jsonReultat=" + jsonReultat.toString());
                            // Unlike bloquerEmplacement, erreur is not trimmed here, so only
                            // exactly "ok" counts as released.
                            isUnlocked [0] = (jsonReultat.getString("erreur").equals("ok") ? true : false);

                        }
                    } catch (JSONException e){
                        Log.d(TAGLOG, "debloquerEmplacement() -> JSONException=" + e.getMessage());
                    }
                    // The null check lets callers release a location without asking for the
                    // outcome.
                    if (ilEstFini != null) ilEstFini.wasMade(isUnlocked[0]);
                }
            });

        } catch (JSONException e) {
            Log.d(TAGLOG, "debloquerEmplacement() -> JSONException=" + e.getMessage());
        }

        return isUnlocked[0];
    }

    /**
     * Sends the parameter idEntrepot to the server. Rows are stored under the field idEntrepot,
     * because UpdateEmplacements sees the field and not this parameter.
     */
    public boolean loadEmplacements(final String idEntrepot, final InterfaceBooleenne ilEstFini){
        updateOk =false;
        // A null or empty id returns false without calling the server or ilEstFini.
        if (idEntrepot==null || idEntrepot.isEmpty()) return updateOk;

        // Preparer les appels au serveur CALBEFEN
        try {
            // Préparer les données
            JSONObject params = new JSONObject();
            params.put("idEntrepot", idEntrepot);

            // Appeler le serveur
            Transmission2Calbefen transfert = new Transmission2Calbefen(contexte, 3, 3, "getEmplacements", params, 3, new InterpreteResultat() {
                @Override
                public void interpreter(String strEmplacements) {
                    try {
                        Log.d(TAGLOG, "loadEmplacements(): interpreter() -> strEmplacements=" + strEmplacements);
                        if (strEmplacements !=null && !strEmplacements.isEmpty()) {
                            UpdateEmplacements ChargerEmplacement = new UpdateEmplacements();
                            ChargerEmplacement.execute(strEmplacements);
                            // get() waits for doInBackground to finish, so wasMade receives the
                            // insert result. An empty reply skips this block, and ilEstFini is
                            // never called.
                            updateOk = ChargerEmplacement.get();
                            ilEstFini.wasMade(updateOk);
                        }
                    } catch (ExecutionException e) {
                        Log.d(TAGLOG, "loadEmplacements() -> ExecutionException: " + e.getMessage());
                    } catch (InterruptedException e) {
                        Log.d(TAGLOG, "loadEmplacements()-> InterruptedException: " + e.getMessage());
                    }

                }
            });

        } catch (JSONException e) {
            Log.d(TAGLOG, "loadEmplacements() -> JSONException: " + e.getMessage());
        }

        // Returns before the reply in the usual case, so this is normally the false set above.
        return updateOk;
    }

    /**
     * Replaces the whole emplacement table with the pipe-separated location ids of a server reply.
     * Toasts surround the work.
     */
    private class UpdateEmplacements extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // Afficher le message
            String msg = contexte.getString(R.string.msg_updating_locations);
            oTools.msgToast(contexte, msg, false);
        }

        @Override
        protected Boolean doInBackground(String ... lesEmplacements) {
            boolean fait = false;
            Integer nb   = 0;
            // Instancier la Table Calbefen
            BdCalbefen calbefenBd = new BdCalbefen(contexte);
            // Insérer ou remplacer les nouvelles données
            String lesData = lesEmplacements[0];
            // An empty reply returns false before the table is touched, so the old locations
            // survive.
            if (lesData == null || lesData.isEmpty()) {
                calbefenBd.close();
                return fait;
            }
            // Effacer les emplacements existants
            calbefenBd.delAllRecord("emplacement");
            // Preparer la requete
            SQLiteDatabase db = calbefenBd.getDbMW();
            // All inserts share one transaction, so they are committed together at
            // setTransactionSuccessful and endTransaction.
            db.beginTransactionNonExclusive();
            // Preparer la requete d'insertion
            SQLiteStatement insert =
                    db.compileStatement("INSERT OR REPLACE INTO emplacement " +
                                        " ( idEntrepot, idEmplacement ) " +
                                        " VALUES ( ?, ? );");
            // Boucler sur la reponse pour extraire les données
            String [] emplacements = lesData.split("\\|");
            for (String emplacement : emplacements){
                // Empty segments are skipped and not counted. Example: "A||B|C" inserts A, B and
                // C, giving nb = 3.
                if (emplacement.isEmpty()) continue;
                nb++;
                // The bindings are cleared after each execute, so both values are bound again for
                // every row.
                insert.bindString(1, idEntrepot);
                insert.bindString(2, emplacement );
                insert.execute();
                insert.clearBindings();
            }
            // Valider la transaction
            db.setTransactionSuccessful();
            db.endTransaction();
            db.close();
            // Success means at least one location was inserted. A reply made only of pipes gives
            // false, but the old rows were still deleted.
            fait = (nb > 0)  ? true : false;
            // Enregistrer la date de mise a jour des emplacements
            if (fait) {
                Configuration config = new Configuration(contexte);
                // The update time is recorded only after a successful load.
                config.setParam("updateEmplacements", config.getMaintenant());
            }
            calbefenBd.close();
            return fait;
        }


        @Override
        protected void onPostExecute(Boolean fait){
            super.onPostExecute(fait);
            // Afficher le message
            String msg =contexte.getString(R.string.msg_update_completed);
            // The completion toast appears whatever the result of doInBackground.
            oTools.msgToast(contexte, msg, false);
        }

    }
}
