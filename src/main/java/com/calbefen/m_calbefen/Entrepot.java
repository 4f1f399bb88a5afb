/*
 * Mirrors a company's warehouse list in a local entrepot table and answers lookups on it. The read
 * methods query that table through BdCalbefen and pick columns by position. loadEntrepots asks the
 * server for the list and passes the JSON reply to ChargerEntrepots. That task deletes the old
 * rows, inserts one row per warehouse, records the update time and exports the table to
 * entrepot.bak through Outils. restoreEntrepots reads that file back into JSON of the same shape
 * and runs the same task. The task opens a progress dialog in onPreExecute and closes it in
 * onPostExecute through the shared pDialog field.
 */
package com.calbefen.m_calbefen;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Entrepot {
    private final String TAGLOG = "Entrepot";
    private final Context    contexte;
    /**
     * Created by startProgressBar and dismissed by finProgressBar. finProgressBar needs
     * startProgressBar to have run first on this instance.
     */
    private ProgressDialog pDialog;
    private Outils oTools;
    private Traqueur gps;

    Entrepot(Context context) {
        contexte = context;
        // Initialiser la class Tools
        if (oTools == null) oTools = (Outils) context.getApplicationContext();
        // Initialiser la class Traqueur
        if (gps == null) gps = new Traqueur(context);
        gps.getCoordonnees();
    }
    /**
     * An empty selection with no arguments returns every warehouse row. The caller closes the
     * cursor.
     */
    public Cursor getAllEntrepots(){

        // Instancier la Table Calbefen
        BdCalbefen calbefenBd = new BdCalbefen(contexte);
        // Extraire liste complete des entrepots
        String[] colonnes = new String[] {"*"};
        String tables = "";
        String[] args  = new String[] {};
        return calbefenBd.getRecord("entrepot", colonnes, tables, args, "", null, "");
    }
    public Cursor getEntrepot(final String idEntrepot) {
        // Instancier la Table Calbefen
        BdCalbefen calbefenBd = new BdCalbefen(contexte);
        // Extraire l'entrepot demandé
        String [] colonnes = new String [] { "*" };
        String    tables = "idEntrepot=?";
        String [] args   = new String [] { idEntrepot };
        return calbefenBd.getRecord("entrepot", colonnes, tables, args, "", null, "");
    }
    /**
     * Reads the chiffRange column. The result is 2 for a null or empty id and for a warehouse with
     * no row.
     */
    public int getChiffresRange(final String idEntrepot){
        int chiffres = 2;
        if (idEntrepot ==null || idEntrepot.isEmpty()) return chiffres;
        // Préparer le curseur
        Cursor cursor;
        // Instancier la Table Calbefen
        BdCalbefen calbefenBd = new BdCalbefen(contexte);
        // Extraire le nombre de chiffres de rangée de l'entrepot
        String[] colonnes = new String[]{"chiffRange"};
        String tables = "idEntrepot=?";
        String[] args = new String[]{idEntrepot};
        cursor = calbefenBd.getRecord("entrepot", colonnes, tables, args, "", null, "");
        if (cursor != null && cursor.moveToFirst()) {
            chiffres = cursor.getInt(0);
        }
        // Fermer le curseur
        if (!cursor.isClosed()) cursor.close();
        return chiffres;
    }
    /**
     * Joins trimmed columns 2 and 3 with a single space. The result is an empty string when no row
     * matches.
     */
    public String getNomShort(final String idEntrepot){
        String nom = "";
        // Préparer le curseur
        Cursor cursor;
        // Instancier la Table Calbefen
        BdCalbefen calbefenBd = new BdCalbefen(contexte);
        // Extraire l'entrepot demandé
        String [] colonnes = new String [] { "*" };
        String    tables = "idEntrepot=?";
        String [] args   = new String [] { idEntrepot };
        cursor = calbefenBd.getRecord("entrepot", colonnes, tables, args, "", null, "");
        if (cursor != null && cursor.moveToFirst()) {
            nom =  (cursor.getString(2)).trim() + " " + (cursor.getString(3)).trim();
        }
        // Fermer le curseur
        if (!cursor.isClosed()) cursor.close();
        return nom;
    }
    /**
     * Each entry is column 0, "  -  ", then column 3 upper-cased. For example, id "12" with "Nord"
     * gives "12  -  NORD". Because i always equals the list size, add(i++, …) appends in cursor
     * order.
     */
    public List<String> getListeEntrepots() {
        // Préparer le tableau des entrepots
        List<String> entrepots = new ArrayList<String>();
        // Lire la liste des entrepots et les stocker dans une liste
        Cursor cursorEntrepots = getAllEntrepots();
        if (cursorEntrepots != null && cursorEntrepots.moveToFirst()) {
            int i = 0;
            do {
                entrepots.add(i++, (cursorEntrepots.getString(0) + "  -  " + (cursorEntrepots.getString(3)).toUpperCase()));
            } while (cursorEntrepots.moveToNext());
        }
        // Fermer le curseur
        if (cursorEntrepots != null && !cursorEntrepots.isClosed()) cursorEntrepots.close();
        return entrepots;
    }

    /**
     * Keeps the configured warehouse and each row whose column 8 equals it, labelled with column
     * 1. Example: configured "5", rows 5, 7 (column 8 "5") and 9 (column 8 "3") give "5  -  …" and
     * "7  -  …".
     */
    public List<String> getListEntrepotsRemisage() {
        // Préparer le tableau des entrepots
        List<String> entrepots = new ArrayList<String>();
        // Lire la liste des entrepots et les stocker dans une liste
        Cursor cursorEntrepots = getAllEntrepots();
        if (cursorEntrepots != null && cursorEntrepots.moveToFirst()) {
            // Déterminer l'entrepot
            Configuration configCalbefen = new Configuration(contexte);
            final String idEntrepot = configCalbefen.getParam("idEntrepot");
            Log.d(TAGLOG,"getListEntrepotsRemisage() -> idEntrepot="+ idEntrepot);
            // Boucler sur les entrepots
            int i = 0; // Index
            do {
                if (      idEntrepot.equals(cursorEntrepots.getString(0))
                       || idEntrepot.equals(cursorEntrepots.getString(8))) {
                    Log.d(TAGLOG, "getListEntrepotsRemisage() -> element=" + cursorEntrepots.getString(0) + "  -  " + (cursorEntrepots.getString(1)).toUpperCase());
                    entrepots.add(i++, (cursorEntrepots.getString(0) + "  -  " + (cursorEntrepots.getString(1)).toUpperCase()));
                }
            } while (cursorEntrepots.moveToNext());
        }

        // Fermer le curseur
        if (cursorEntrepots != null && !cursorEntrepots.isClosed()) cursorEntrepots.close();
        return entrepots;
    }
    /**
     * Reads maskInv with a default of 3 when no row matches. Unlike the other lookups, this one
     * also closes the database.
     */
    public int getMaskEntrepot(final String idEntrepot){
        int mask = 3;
        Cursor cursor;
        // Instancier la Table Calbefen
        BdCalbefen calbefenBd = new BdCalbefen(contexte);
        // Extraire le masque d'inventaire de l'entrepot
        String [] colonnes = new String [] { "maskInv" };
        String    tables = "idEntrepot=?";
        String [] args   = new String [] { idEntrepot };
        cursor = calbefenBd.getRecord("entrepot", colonnes, tables, args, "", null, "");
        // Lire le masque s'il existe, sinon garder la valeur par défaut
        if (cursor != null && cursor.moveToFirst()) {
            mask = cursor.getInt(0);
        }
        // Fermer le curseur
        if (!cursor.isClosed()) cursor.close();
        // Fermer la base de donnée
        calbefenBd.close();
        return mask;
    }
    /**
     * Returns the number of warehouse rows, or 0 when there are none.
     */
    public int compterEntrepots(){
        // Lire la liste des entrepots et les stocker dans une liste
        Cursor cursor =  getAllEntrepots();
        int nb = 0;
        if (cursor != null && cursor.moveToFirst()) nb = cursor.getCount();
        // Fermer le curseur
        if (!cursor.isClosed()) cursor.close();
        return nb;
    }
    public void loadEntrepots(final String idCompagnie, final InterfaceBooleenne updateOK){
        Log.d(TAGLOG, "loadEntrepots(0) -> idCompagnie=" + idCompagnie);
        // Returns without calling updateOK when the company id is empty or not positive, or when
        // Outils reports no connection. A non-numeric id throws NumberFormatException from
        // Integer.valueOf.
        if ( idCompagnie == null || idCompagnie.isEmpty() || Integer.valueOf(idCompagnie) <= 0 || !oTools.isConnected()) return;

        try {
            // Preparer les données
            JSONObject params  = new JSONObject();
            params.put("idCompagnie", idCompagnie);

            Transmission2Calbefen  transfert = new Transmission2Calbefen(contexte, 3, 3, "getEntrepot", params, 3, new InterpreteResultat(){
                @Override
                public void interpreter(String strJsonEntrepots){
                    Log.d(TAGLOG, "loadEntrepots(1) -> strJsonEntrepots=" + strJsonEntrepots);
                    boolean fait = false;
                    // An empty reply returns here, so updateOK is never called and the local table
                    // stays as it was.
                    if (strJsonEntrepots == null || strJsonEntrepots.isEmpty()) return;
                    // Déclencher la tache de migration des données
                    ChargerEntrepots ChEntrepot = new ChargerEntrepots();
                    ChEntrepot.execute(strJsonEntrepots);
                    try {
                        // get() waits for doInBackground, so updateOK receives the insert result.
                        // onPostExecute still runs later to close the dialog.
                        fait = ChEntrepot.get();
                        updateOK.wasMade(fait);
                    } catch (ExecutionException e) {
                        Log.d(TAGLOG, "loadEntrepots() -> ExecutionException: " + e.getMessage());
                    } catch (InterruptedException e) {
                        Log.d(TAGLOG, "loadEntrepots() -> InterruptedException: " + e.getMessage());
                    }
                }
            });
        } catch (JSONException e){
            Log.d(TAGLOG, "loadEntrepots() -> JSONException: " + e.getMessage());
        }
    }
    /**
     * Replaces the local entrepot table from a JSON string and reports whether any row was
     * inserted.
     */
    private class ChargerEntrepots extends AsyncTask<String, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // Afficher la ProgressBar
            startProgressBar();
        }

        @Override
        protected Boolean doInBackground(String ... entrepots) {
            boolean fait = false;
            int addted;
            String lesEntrepots = entrepots[0];
            // Verifier que le parametre n'est pas vide
            if (lesEntrepots == null || lesEntrepots.isEmpty()) {
                Log.d(TAGLOG, "ChargerEntrepots(f) -> fait=" + fait);
                return fait;
            }
            BdCalbefen calbefenBd = null;
            try {
                // Effacer les entrepots de la base locale
                if (compterEntrepots() > 0) effacerAllEntrepots();
                // Instancier la base de donnée
                calbefenBd = new BdCalbefen(contexte);
                // Counts successful inserts. Rows that insertRec refuses are not counted.
                addted = 0;
                JSONArray jsonEntrepots = null;
                JSONObject jsonData     = null;
                // Verifier si c'est un tableau ou un Objet
                String data =lesEntrepots.substring(0,1);
                // The first character picks the format. "{" means an object whose values are
                // warehouse objects, as built by restoreEntrepots. Anything else is parsed as an
                // array, for example "[{"noEntrepot":"1",…}]".
                if (!data.equals("{")) {
                    // C'est un tableau objets
                    jsonEntrepots = new JSONArray(lesEntrepots);
                    for (int i = 0; i < jsonEntrepots.length(); i++) {
                        JSONObject jsonObj = jsonEntrepots.getJSONObject(i);
                        if (jsonObj != null){
                            // Inserer l'enregistrement
                            ContentValues val = new ContentValues();
                            val.put("idEntrepot", jsonObj.getString("noEntrepot"));
                            val.put("nom"       ,  jsonObj.getString("nomEntrepot"));
                            val.put("nomAbv"    , jsonObj.getString("abrevNom"));
                            val.put("adresse"   , jsonObj.getString("address"));
                            val.put("ville"     , jsonObj.getString("ville"));
                            val.put("codPostal" , jsonObj.getString("codPostal"));
                            val.put("province"  , jsonObj.getString("province"));
                            val.put("phone"     , jsonObj.getString("phone"));
                            val.put("remisage"  , jsonObj.getString("remisage"));
                            val.put("livraison" , jsonObj.getString("livraison"));
                            val.put("maskInv"   , jsonObj.getString("maskInv"));
                            val.put("chiffRange", jsonObj.getString("chiffRange"));
                            // In the array form every key, gApiKey included, must be present. A
                            // missing key throws JSONException, which ends the load with false and
                            // keeps only the rows inserted so far.
                            val.put("gApiKey"   , jsonObj.getString("gApiKey"));
                            if (calbefenBd.insertRec("entrepot", val)) addted++;
                        }

                    }
                } else {
                    // C'est un objet contenant les entrepots
                    jsonData = new JSONObject(lesEntrepots);
                    // Verifier la dimension de la class Json
                    if (jsonData.length() > 0) {
                        Iterator iterator  = jsonData.keys();
                        while (iterator.hasNext()){
                            // getString returns the text of a nested object, and new JSONObject
                            // parses it again. This accepts values that are either objects or JSON
                            // strings.
                            String leJson = jsonData.getString((String) iterator.next());
                            JSONObject jsonEntrepot = new JSONObject(leJson);
                            ContentValues val = new ContentValues();
                            val.put("idEntrepot", jsonEntrepot.getString("noEntrepot"));
                            val.put("nom"       , jsonEntrepot.getString("nomEntrepot"));
                            val.put("nomAbv"    , jsonEntrepot.getString("abrevNom"));
                            val.put("adresse"   , jsonEntrepot.getString("address"));
                            val.put("ville"     , jsonEntrepot.getString("ville"));
                            val.put("codPostal" , jsonEntrepot.getString("codPostal"));
                            val.put("province"  , jsonEntrepot.getString("province"));
                            val.put("phone"     , jsonEntrepot.getString("phone"));
                            val.put("remisage"  , jsonEntrepot.getString("remisage"));
                            val.put("livraison" , jsonEntrepot.getString("livraison"));
                            val.put("maskInv"   , jsonEntrepot.getString("maskInv"));
                            val.put("chiffRange", jsonEntrepot.getString("chiffRange"));
                            // Only this form accepts a null gApiKey, which is stored as an empty
                            // string.
                            val.put("gApiKey"   , (!jsonEntrepot.isNull("gApiKey") ) ? jsonEntrepot.getString("gApiKey") : "" );
                            if (calbefenBd.insertRec("entrepot", val)) addted++;
                        }
                    }
                }
                calbefenBd.close();
            } catch (JSONException e) {
                Log.d(TAGLOG, "ChargerEntrepots() -> JSONException: " + e.getMessage());
                Log.d(TAGLOG, "ChargerEntrepots(f) -> fait=" + fait);
                return fait;
            }
            // Mettre a jour la Table des entrepots s'ils ont été exploré
            fait = addted > 0 ? true : false;
            if (fait) {
                Configuration config = new Configuration(contexte);
                config.setParam("updateEntrepot", config.getMaintenant());
                // Sauvegarder l'archive des entrepots
                oTools.exportSql2CSV("entrepot", new Configuration(contexte).getParam("dirCalbefen"), "entrepot.bak", "|");
            }
            Log.d(TAGLOG, "ChargerEntrepots() -> addted=" + addted);
            Log.d(TAGLOG, "ChargerEntrepots(f) -> fait=" + fait);
            return fait;
        }

        @Override
        protected void onPostExecute(Boolean madeIt){
            super.onPostExecute(madeIt);
            // end progress log
            finProgressBar();
            // Afficher le message
            if (madeIt != null && madeIt) Toast.makeText(contexte, contexte.getString(R.string.msg_update_completed), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Uses its own BdCalbefen instance and closes it, so callers need not hold one.
     */
    private void effacerAllEntrepots() {
        // Instancier la base de donnée
        BdCalbefen calbefenBd = new BdCalbefen(contexte);
        // Effacer tous les entrepots
        calbefenBd.delAllRecord("entrepot");
        calbefenBd.close();
    }

    public boolean restoreEntrepots() {
        boolean    fait = false;
        // Each line of the backup is split on "|" and its fields are mapped in order onto these
        // keys, which are the keys ChargerEntrepots reads. Extra fields are dropped. A line with
        // fewer fields lacks later keys, and getString then throws in the task.
        final String[] colonnes = new String[] {"noEntrepot", "nomEntrepot", "abrevNom", "address", "ville", "province", "codPostal", "phone",
                                                "remisage"  , "livraison"  , "maskInv" , "chiffRange", "gApiKey"};
        String  dirBackup =  new Configuration(contexte).getParam("dirCalbefen");
        // With no dirCalbefen, the file is read from <external storage>/Calbefen/entrepot.bak. With
        // dirCalbefen "abc", it is read from <external storage>/abc/entrepot.bak.
        if (dirBackup == null || dirBackup.isEmpty()) dirBackup = "/Calbefen/";
        else                                                dirBackup = "/"+dirBackup +"/";
        // The file is read from the external storage root joined with the directory and
        // "entrepot.bak".
        String fileBackup    = Environment.getExternalStorageDirectory().getPath() + dirBackup +"entrepot.bak";
        // Lire l'archive
        BufferedReader br = null;
        try {
            JSONObject jsonEntrepots = new JSONObject ();
            File inputFile = new File(fileBackup);
            br = new BufferedReader(new InputStreamReader(new FileInputStream(inputFile)));
            String line;
            int nb = 0;
            while ((line = br.readLine()) !=null){
                JSONObject jsonEntrepot = new JSONObject ();
                String [] data = line.split("\\|");
                // Double quotes are stripped from every field. For example, the line "12"|"Nord"|…
                // gives noEntrepot "12" and nomEntrepot "Nord".
                for (int i=0; i < data.length && i < colonnes.length ; i++) jsonEntrepot.put(colonnes[i], data[i].replaceAll("\"",""));
                // Keys "0", "1" and so on make this an object, which sends ChargerEntrepots down
                // its "{" branch.
                jsonEntrepots.put(String.valueOf(nb++), jsonEntrepot);
            }
            // Déployer les données
            if (jsonEntrepots.length()>0) {
                // Effacer les enregistrement en cours
                effacerAllEntrepots();
                // Déployer les données
                ChargerEntrepots ChEntrepots = new ChargerEntrepots();
                ChEntrepots.execute(jsonEntrepots.toString());
                // Blocks until the task has finished. An empty file skips the restore and returns
                // false without deleting the current rows.
                fait = ChEntrepots.get();
            }

        }catch(FileNotFoundException e) {
            Log.d(TAGLOG, "restoreEntrepots() -> FileNotFoundException:" + e.getLocalizedMessage() + " -> " + e.getMessage());
        } catch(IOException e) {
            Log.d(TAGLOG, "restoreEntrepots() -> IOException:" + e.getLocalizedMessage() + " -> " + e.getMessage());
        } catch (JSONException e){
            Log.d(TAGLOG, "restoreEntrepots() -> JSONException: " + e.getMessage());
        } catch (ExecutionException e){
            Log.d(TAGLOG, "restoreEntrepots() -> ExecutionException: " + e.getMessage());
        } catch (InterruptedException e){
            Log.d(TAGLOG, "restoreEntrepots() -> InterruptedException: " + e.getMessage());
        } finally {
            // The reader is closed whatever happened, and a failure to close is only logged.
            if (br != null) try { br.close(); } catch (IOException e) { Log.d(TAGLOG, "restoreEntrepots() -> IOException: " + e.getMessage()); }
        }
        return fait;
    }

    /**
     * The dialog cannot be cancelled and has no fixed progress, so it stays until finProgressBar
     * dismisses it.
     */
    private void startProgressBar (){
        pDialog = new ProgressDialog(contexte);
        pDialog.setTitle(contexte.getString(R.string.msg_sinc));
        pDialog.setMessage(contexte.getString(R.string.msg_wait1moment));
        pDialog.setCancelable(false);
        pDialog.setIndeterminate(true);
        pDialog.show();
    }

    private void finProgressBar (){
        pDialog.dismiss();
    }

}
