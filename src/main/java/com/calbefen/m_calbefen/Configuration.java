package com.calbefen.m_calbefen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

/**********************************************************************************
 * Description  : Classe de soutien pour gérer les paramètres de configuration    *
 **********************************************************************************/
public class Configuration {
    /**** INITIALISATIONS ****/
    // ===== Paramètres privés =====
    private final String TAGLOG = Configuration.class.getSimpleName();  // Message pour la console (affichage)
    private final Context CONTEXTE;     // Pour savoir le contexte d'aplication appelant

    // ===== Constructeur de la classe =====
    Configuration(Context contexte) {this.CONTEXTE = contexte;}

    /**** INITIALISER ****/
    // ----- Réinitialiser la table des paramètres -----
    private void reinicialserTable() {
        Log.d(TAGLOG, "reinicialserTable() -> reinicialser......");

        // ----- Effacer d'abord tous les paramètres -----
        BdCalbefen oBdCalbefen = new BdCalbefen(CONTEXTE);
        oBdCalbefen.delAllRecord("configuration");
    }

    // ----- Créer/Réinitialiser les paramètres de configuration -----
    public void initConfiguration(String idTablette, String langue) {
        // The table is emptied first, so every setParam below inserts a fresh row with its
        // default.
        reinicialserTable();
        setParam("idTablette", idTablette);
        setParam("nomTablette", "");
        setParam("langue", langue);
        setParam("host", "");
        setParam("port", "");
        setParam("url", "");
        setParam("idCompagnie", "");
        setParam("idEntrepot", "");
        setParam("nomEntrepot", "");
        setParam("login", "0");
        setParam("idUsager", "");
        setParam("nomUsager", "");
        setParam("frequenceStatus", "10");
        setParam("dirCalbefen", "Calbefen");
        setParam("backConfig", "/Calbefen/calbefen.cnf");
        setParam("lastUpdate", getMaintenant());
    }

    /**** GESTION DES SAUVEGARDES ****/
    // ----- Vérifier l'existence de la sauvegarde des paramètres dans le téléphone -----
    public void existeBackupConf() {
        String dirCalbefen   = getParam("dirCalbefen");
        String backConfig  = getParam("backConfig");
        if (dirCalbefen == null || dirCalbefen.isEmpty()) {setParam("dirCalbefen", "Calbefen");}
        // The local copy also needs the default, because the stored one was only written to the
        // table. With dirCalbefen "Calbefen" the path becomes "/Calbefen/calbefen.cnf".
        if (dirCalbefen == null || dirCalbefen.isEmpty()) {dirCalbefen = "Calbefen";}
        if (backConfig == null || backConfig.isEmpty()) {
            backConfig = "/" + dirCalbefen + "/calbefen.cnf";
            setParam("backConfig", backConfig);
        }

        Outils oAndroid = (Outils) CONTEXTE.getApplicationContext();

        // The backup is written only when the file is missing; an existing file is never refreshed
        // here.
        if (!oAndroid.existeFichier(backConfig)) {backupConfiguration();}
    }

    // ----- Sauvegarder la configuration -----
    public void backupConfiguration() {
        final String CRYPTCLF = null;
        Outils oAndroid = (Outils) CONTEXTE.getApplicationContext();
        // Only these device and server parameters are backed up; the login state and the user are
        // never written to the file.
        String[] champs = {"idTablette", "nomTablette", "langue", "host", "port", "url", "idCompagnie", "idEntrepot", "nomEntrepot"};
        String backConfig = getParam("backConfig");
        String dirCalbefen  = getParam("dirCalbefen");
        String strCrypt = "", valeur = "";

        if (dirCalbefen == null || dirCalbefen.isEmpty()) {dirCalbefen = "Calbefen";}
        if (backConfig == null || backConfig.isEmpty()) {backConfig = "/" + dirCalbefen + "/calbefen.cnf";}
        oAndroid.creerRepertoire(1, dirCalbefen);

        // ----- Créer le contenu du fichier de sauvegarde -----
        Map<String, String> tabConfig = getConfigTab();
        // When the table is empty, the Android id is used as idTablette so the file still gets
        // content.
        if (tabConfig.size() <= 0) {tabConfig.put("idTablette", oAndroid.getIdAndroid());}
        for(String param : champs) {
            if (param == null || param.isEmpty()) {continue;}

            // ----- Chiffrer d'abord les données avant de les enregistrer dans le fichier -----
            valeur = tabConfig.get(param);
            valeur = oAndroid.encryptText(valeur, CRYPTCLF);
            if (valeur == null) {continue;}
            // Newlines are removed from the cipher text so each entry stays on a single line.
            valeur = valeur.replaceAll("\n", "");

            // This is the entry format that restoreConfiguration reads back: name:=cipher$00$
            // followed by a newline.
            strCrypt += param + ":=" + valeur + "$00$\n";
        }
        if (strCrypt == null || strCrypt.isEmpty()) {return;}

        // ----- Enregistrer maintenant le tout dans le fichier -----
        oAndroid.writeFichier(backConfig, strCrypt);
    }

    // ----- Restaurer la configuration -----
    public boolean restoreConfiguration() {
        final String CRYPTCLF = null;
        boolean result = false;
        int foundPosiParam = -1, posiFinValeur = -1;
        Outils oAndroid = (Outils) CONTEXTE.getApplicationContext();
        String dirCalbefen     = getParam("dirCalbefen");
        String backConfig    = getParam("backConfig");
        String strParam      = "", paramEnCours = "";
        String valeur = "", strCrypt = "";
        String strEndParam = "$00$", strEgale = ":=";

        if (dirCalbefen == null || dirCalbefen.isEmpty()) {dirCalbefen = "Calbefen";}
        if (backConfig == null || backConfig.isEmpty()) {backConfig = "/" + dirCalbefen + "/calbefen.cnf";}

        // ----- Lire le contenu du fichier de sauvergarde -----
        valeur = oAndroid.lireFichierText(backConfig);
        if (valeur == null || valeur.isEmpty()) {return result;}
        strCrypt = valeur;

        // ----- Décrypter le contenu des donnée -----
        String[] champs     = {"idTablette", "nomTablette", "langue", "host", "port", "url", "idCompagnie", "idEntrepot", "nomEntrepot"};
        Map<String, String> tabConfig = getConfigTab();
        for(String param : champs) {
            if (param == null || param.isEmpty()) {continue;}

            // ----- Ne pas enregistrer le paramètre si une valeur est déjà enregistrée -----
            valeur = tabConfig.get(param);
            // Restoring never overwrites anything. Only parameters that are missing or empty in
            // the table are filled from the file.
            if (valeur != null && !valeur.isEmpty()) {continue;}

            // ----- Recherche du paramètre -----
            paramEnCours = param + strEgale;
            // Each entry reads name:=cipher$00$. For "host:=abc$00$", the steps below isolate
            // "abc" before decrypting it.
            foundPosiParam = strCrypt.indexOf(paramEnCours);
            if (foundPosiParam < 0) {continue;}

            // ----- Extraction de la valeur du paramètre -----
            strParam = strCrypt.substring(foundPosiParam);
            posiFinValeur = strParam.indexOf(strEndParam);
            // An entry without its $00$ terminator is skipped.
            if (posiFinValeur <= 0) {continue;}
            paramEnCours = strParam.substring(0, posiFinValeur);

            posiFinValeur = paramEnCours.indexOf(strEgale);
            paramEnCours = paramEnCours.substring(posiFinValeur + strEgale.length());

            // ----- Décryptage de la valeur du paramètre -----
            paramEnCours = oAndroid.decryptText(paramEnCours, CRYPTCLF);
            if (paramEnCours == null || paramEnCours.isEmpty()) {continue;}
            setParam(param, paramEnCours);
            Log.d(TAGLOG, "restoreConfiguration() -> idParam=" + param + " -> valeurParam=" + paramEnCours);
            result = true;
        }

        // True as soon as at least one parameter was restored.
        return result;
    }

    /**** MÉTHODES DE GESTION ****/
    // ----- Obtenir le nombre de paramètres qui doivent être enregistrés dans la base de données -----
    public int getQteRecords() {
        BdCalbefen oBdCalbefen = new BdCalbefen(CONTEXTE);
        return oBdCalbefen.countRecords("configuration");
    }

    // ----- Obtenir un tableau des paramètres de configuration -----
    public Map<String, String> getConfigTab() {
        // The TreeMap keeps parameters sorted by name. If a name appears twice, the last row wins.
        Map<String, String> tabParam = new TreeMap<>();
        ContentValues values = new ContentValues();
        BdCalbefen oBdCalbefen = new BdCalbefen(CONTEXTE);
        Cursor queryResult = oBdCalbefen.getAllRecord("configuration", "param, valeur");
        if (queryResult != null && queryResult.moveToFirst()) {
            do {
                tabParam.put(queryResult.getString(0), queryResult.getString(1));
            } while (queryResult.moveToNext());
        }
        if (queryResult != null && !queryResult.isClosed()) {queryResult.close();}
        oBdCalbefen.close();

        return tabParam;
    }

    /**** GESTION DES PARAMÈTRES ****/
    // ----- Obtenir la valeur du paramètre recherché -----
    public String getParam(String idParam) {
        String valeur = null;
        if (idParam == null || idParam.isEmpty()) {return valeur;}

        String[] fiels  = {"*"};
        String where    = "param=?";
        String[] whArgs = {idParam};
        BdCalbefen oBdCalbefen = new BdCalbefen(CONTEXTE);
        Cursor queryResult = oBdCalbefen.getRecord("configuration", fiels, where, whArgs, null, null, null);
        if (queryResult != null && queryResult.moveToFirst()) {
            // Index 1 of Select * is taken as the value, so the second column of configuration has
            // to hold it.
            valeur = queryResult.getString(1);
        }
        if (queryResult != null && !queryResult.isClosed()) {queryResult.close();}
        oBdCalbefen.close();

        return valeur;
    }

    // ----- Enregistrer/Modifier la valeur du paramètre grâce à son identifiant -----
    public boolean setParam(String idParam, String param) {
        boolean result = false;
        if (idParam == null || idParam.isEmpty()) {return result;}

        // When no row exists the value is inserted; a row holding an empty string is updated
        // instead.
        if (getParam(idParam) == null)
            result = insertParam(idParam, param);
        else
            result = updateParam(idParam, param);
        // Every change also stamps lastUpdate with the current time. The guard keeps lastUpdate
        // from recursing into itself.
        if (!idParam.equals("lastUpdate")) {
            setParam("lastUpdate", getMaintenant());
        }
        return result;
    }

    // ----- Enregistrer la valeur du paramètre grâce à son identifiant
    public boolean insertParam(String idParam, String param) {
        boolean result = false;
        if (idParam == null || idParam.isEmpty()) {return result;}

        // ----- Enregistrer maintenant la valeur du paramètre -----
        BdCalbefen oBdCalbefen = new BdCalbefen(CONTEXTE);
        ContentValues values = new ContentValues();
        values.put("param", idParam);
        // A null value is stored as an empty string, so getParam finds the row afterwards.
        values.put("valeur", param == null ? "" : param);
        result = oBdCalbefen.insertRec("configuration", values);
        oBdCalbefen.close();

        return result;
    }

    // ----- Modifier la valeur du paramètre grâce à son identifiant ----
    public boolean updateParam(String idParam, String param) {
        boolean result = false;
        if (idParam == null || idParam.isEmpty()) {return result;}

        // ----- Mettre-à-jourla valeur du paramètre -----
        BdCalbefen oBdCalbefen = new BdCalbefen(CONTEXTE);
        ContentValues values = new ContentValues();
        // Unlike insertParam, this writes a null value as SQL NULL.
        values.put("valeur", param);
        String whereClause = "param=?";
        String[] whereArgs = {idParam};
        result = oBdCalbefen.updateRecCond("configuration", values, whereClause, whereArgs);
        oBdCalbefen.close();

        return result;
    }

    // ----- Enregistrer les paramètres de login -----
    public void setLogin(ContentValues paramLogin) {
        if (paramLogin == null || paramLogin.size() <= 0) {return;}

        // Each entry goes through setParam, so each one also refreshes lastUpdate.
        for (Map.Entry<String, Object> param : paramLogin.valueSet()) {
            String idParam = param.getKey();
            String valeur = param.getValue().toString();
            setParam(idParam, valeur);
        }
    }

    // ----- Redéfinir les paramètres de login à la déconnexion  -----
    public boolean logout() {
        boolean fait;

        fait = setParam("login", "0");
        // The user fields are cleared only when login was reset. initConfiguration does not create
        // idCamion, camion or inspecteTruck, so the first logout inserts them.
        if (fait) {
            setParam("idUsager", "");
            setParam("nomUsager", "");
            setParam("idCamion", "");
            setParam("camion", "");
            setParam("inspecteTruck", "0");
        }
        Log.d(TAGLOG, "logout(f): fait=" + fait);
        return fait;
    }

    // ----- Vérifier si l'usager est connecté -----
    public boolean isLogin() {
        String strLogin = getParam("login");

        // Only the exact value "1" counts as logged in.
        if (strLogin != null && !strLogin.isEmpty() && strLogin.equals("1")) {return true;}
        return false;
    }

    // ----- Valeur du port Internet -----
    public int getPort() {
        String strPort = getParam("port");
        // A missing port gives 0, and a non-numeric value throws NumberFormatException.
        if (strPort == null || strPort.isEmpty()) {strPort = "0";}
        return Integer.valueOf(strPort);
    }

    // ----- Obteneir l'instant présent -----
    public String getMaintenant() {
        /* PATTERN
        * y = year (yyyy for a long form ou un entier de 4 chiffres)
        * M = month
        * d = day of MonthOfYear
        * m = minutes
        * s = seconds
        * k = [24:00] */
        SimpleDateFormat fmtDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The HH pattern counts hours from 0 to 23, so five past midnight comes out as 00:05:00.
        // The default locale and time zone apply.
        Calendar now = Calendar.getInstance();
        return fmtDate.format(now.getTime());
    }

}
