package com.calbefen.m_calbefen;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Log;

import java.util.Iterator;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the manufacturier table and reloads it from the server list.
 */
public class Manufacturiers {
    private final Context contexte;
    private boolean fait;
    private Traqueur gps;
    private final String TAGLOG = "Manufacturiers";

    /**
     * Every new Manufacturiers starts its own Traqueur and asks it for coordinates, since gps is
     * an instance field.
     */
    Manufacturiers(Context contexte) {
        this.contexte = contexte;

        // préparer l'accès aux coordonnées GPS du téléphone
        //
        if(gps == null) {
            // pas encore lancée
            gps = new Traqueur(contexte);
        }

        // Récupérer les coordonnées GPS
        gps.getCoordonnees();
    }

    public Cursor getAllManufact() {
        // All rows, with no filter, ordered by name.
        String[] aQuoiVa = {"idManufacturier", "nomManufacturier"};

        String[] filtre = {};

        Cursor oCurseur;
        oCurseur = new BdCalbefen(contexte).getRecord("manufacturier", aQuoiVa, "", filtre, "", null, "nomManufacturier");
        return oCurseur;
    }

    /**
     * Retourner un tableau de nom de manufacturiers
     *
     * @return Tableau de nom de manufacturiers
     */
    public String[] getTabManufacturiers() {

        Cursor oCursor = this.getAllManufact();
        // Returns an empty array when the table has no row. Names are upper-cased and kept in name
        // order.
        if(oCursor != null && oCursor.moveToFirst()) {
            String[] aManufact = new String[oCursor.getCount()];

            int ind=0;
            do {
                aManufact[ind++] = oCursor.getString(1).toUpperCase();
            } while (oCursor.moveToNext());

            oCursor.close();
            return aManufact;
        }
        if(oCursor != null) {
            oCursor.close();
        }
        return new String[0];
    }

    /**
     * Récupérer l'ID d'un manufacturier dont le libellé est "nomFact"
     * @param nomFact Libellé du manufacturier à retourner
     * @return ID du manufacturier ou chaîne vide
     */
    public String getIdManufacturier(String nomFact) {
        String[] aQuoiVa = {"idManufacturier"};

        // Prefix match: the id of the first row whose name starts with nomFact. SQLite LIKE
        // ignores ASCII case by default, so an upper-cased name from getTabManufacturiers still
        // matches. Example: "AB" matches both "ABC" and "ABD", and the first row returned wins.
        String[] aFiltre = { nomFact + "%" };
        Cursor oCurseur = new BdCalbefen(contexte).getRecord("manufacturier", aQuoiVa, "nomManufacturier Like ?", aFiltre, null, null, null);

        String idFact = "";
        if(oCurseur != null && oCurseur.moveToFirst()) {
            idFact = oCurseur.getString(0);
        }

        if(! oCurseur.isClosed()) {
            oCurseur.close();
        }

        return idFact;
    }

    /**
     * Récupérer le nom du manufacturier dont l'id est "idFact"
     * @param idFact ID du manufacturier
     * @return Nom du manufacturier ou chaîne vide
     */
    public String get1Manufacturier(String idFact) {
        String nomManufact = "";

        // A null or empty id returns "" without a query.
        if(idFact != null && ! idFact.isEmpty()) {
            String[] aQuoiVa = {"*"};
            String[] parmi = {idFact};

            BdCalbefen oBd = new BdCalbefen(contexte);
            Cursor oCurseur = oBd.getRecord("manufacturier", aQuoiVa, "idManufacturier=?", parmi, null, null, null);
            if(oCurseur != null && oCurseur.moveToFirst()) {
                // Column 1 of "*" is taken as the name, so this relies on nomManufacturier being
                // the second column of the table.
                nomManufact = oCurseur.getString(1);
            }

            // déconnexion de la BD
            //
            if (!oCurseur.isClosed()) {
                oCurseur.close();
            }
        }
            return nomManufact;
    }

    /**
     * Charger en base de données la liste des manufacturiers connus par le serveur Calbefen
     *
     * @param ilEstFini Retour conditionné à la situation de succès/ échec
     */
    public void loadManufacturiers(final InterfaceBooleenne ilEstFini) {
        Log.d(TAGLOG, "loadManufacturiers....");

        // Sérialiser le JSON envoyé au serveur
        //
        JSONObject params = new JSONObject();

        Transmission2Calbefen tuyau = new Transmission2Calbefen(contexte, 3, 2, "getMaiManufacturiers", params,
                3, new InterpreteResultat() {
            @Override
            public void interpreter(String strManufacturiers) {
                UpdateManufacturierFile mettreAJour;
                try {
                    // get() waits for the background task to finish, so ilEstFini receives its
                    // result. If the wait is interrupted or the task fails, ilEstFini is not
                    // called.
                    mettreAJour = new UpdateManufacturierFile();
                    mettreAJour.execute(strManufacturiers);

                    if(ilEstFini != null) {
                        ilEstFini.wasMade(mettreAJour.get());
                    }
                    Log.d(TAGLOG, "loadManufacturiers: interpreter() -> strManufacturiers=" + strManufacturiers);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
        });

        Log.d(TAGLOG, "loadManufacturiers(f): fait=" + this.fait);
    }

    /**
     * Compter le nombre de manufacturiers
     *
     * @return Nombre de manufacturiers
     */
    public int compterManufacturiers() {
        int nbTotal = 0;

        BdCalbefen oBd = new BdCalbefen(contexte);
        // count(*) gives one row. 0 is kept when no row is read.
        Cursor c = oBd.getAllRecord("manufacturier", "count(*)");
        if (c != null && c.moveToFirst()) {
            nbTotal = c.getInt(0);
        }
        if(! c.isClosed()) {
            c.close();
        }

        return nbTotal;
    }

    /*-----------------------------------------------------------------------------
            UpdateManufacturierFile

            Classe pour mettre à jour les manufacturiers connus par Calbefen
    -----------------------------------------------------------------------------*/

    /**
     * Classe pour mettre à jour le fichier des manufacturiers connus par Calbefen
     *
     * La classe est bâtie sur AsynTask afin de ne pas bloquer l'usager pour le nombre potentiel d'opérations requises
     */
    private class UpdateManufacturierFile extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog pDialog;

        @Override
        protected void onPreExecute() {
        }

        /**
         * Gérer la mise à jour des manufacturiers dans la BD à partir du résultat du serveur
         *
         * @param params Collection JSON des manufacturiers reçue du serveur
         * @return TRUE -> Au moins un manufacturier a été ajouté
         */
        @Override
        protected Boolean doInBackground(String... params) {
            // Expects a JSON object whose keys are manufacturer ids and whose values are names;
            // for example {"12":"ABC"} stores row (12, ABC). The table is emptied inside the
            // transaction, so the earlier list is replaced even when no server row is inserted.
            BdCalbefen oBd = new BdCalbefen(contexte);

            boolean fait = false;
            String strJson = params[0];
            int nbAdded = 0;

            Log.d(TAGLOG, "UpdateManufacturierFile -> doInBackground.....: strJson=" + strJson);
            if (strJson == null || strJson.isEmpty()) {
                oBd.close();
                return false;
            }

            SQLiteDatabase oDbMW = oBd.getDbMW();
            // One transaction holds the emptying and all the inserts, so the rows are written together.
            oDbMW.beginTransactionNonExclusive();
            try {
                // Vider la table avant de remplir
                //
                oDbMW.delete("manufacturier", null, null);

                // OR REPLACE lets a repeated id overwrite its row instead of failing.
                SQLiteStatement insert = oDbMW.compileStatement("INSERT OR REPLACE INTO manufacturier ( " +
                        "idManufacturier, nomManufacturier ) VALUES ( ?, ? );");

                // Lecture de la collection JSON
                //
                JSONObject joManufact = new JSONObject(strJson);
                Iterator<String> keys = joManufact.keys();

                String idManufact;
                String nomManufact;

                boolean ajouterInconnu = true;
                while (keys.hasNext()) {
                    idManufact = keys.next();
                    nomManufact = joManufact.getString(idManufact);

                    insert.bindString(1, idManufact);
                    insert.bindString(2, nomManufact);

                    insert.execute();
                    insert.clearBindings();
                    nbAdded++;

                    // Any key containing 9999999 counts as the unknown entry, so that entry is not
                    // added a second time.
                    if (idManufact.contains("9999999")) {
                        ajouterInconnu = false;
                    }
                } // fin de JSON iterator

                // The added unknown row is not counted in nbAdded. Example: an empty object {}
                // gives the single row 9999999 but returns false and leaves updateManufact
                // unchanged.
                if(ajouterInconnu) {
                    // Ajouter le manufacturier indéfini ou inconnu
                    //
                    insert.bindString(1, "9999999");
                    insert.bindString(2, "Inconnu / Unknown");

                    insert.execute();
                    insert.clearBindings();
                }
                //
                // Tous les manufacturiers sont ajoutés en BD
                //
                // Maintenant, commiter la transaction
                //
                oDbMW.setTransactionSuccessful();
                oDbMW.endTransaction();
                oDbMW.close();

                Log.d(TAGLOG, "UpdateManufacturierFile -> doInBackground..: addted=" + nbAdded);

                // S'il y a eu des ajouts de manufacturiers,
                // conserver la date de mise à jour de la liste
                //
                fait = false;
                // The update time is stored, and true returned, only when the server sent at least
                // one row.
                if (nbAdded > 0) {
                    Configuration oConfig;

                    oConfig = new Configuration(contexte);
                    oConfig.setParam("updateManufact", oConfig.getMaintenant());

                    fait = true;
                }
            } catch (JSONException je) {
                Log.d(TAGLOG, "loadManufacturiers() -> JSONException:" + je.getMessage());
                oDbMW.endTransaction();
                oDbMW.close();
            }

            oBd.close();

            return fait;
        }

        @Override
        protected void onPostExecute(Boolean boo) {
            super.onPostExecute(boo);
        }
    }
}
