package com.calbefen.m_calbefen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.Map;

/**
 * Today's truck inspection: one header row in inspectionsHead matched on warehouse, truck and
 * date, plus item rows in inspectionsDet linked by keyHeader.
 */
public class Inspecteur {

    /**
     * This is tested with String.contains, so any key that is part of this text, such as
     * "signature" or "Synchro", is treated as a header field and skipped.
     */
    private final String CHAMPSHEADER = "dateSignature|signature|isSynchro";
    private String idEntrepot;
    private String idCamion;
    private String idLivreur;
    private String date;
    private String keyHeader;

    private Context contexte;
    private final String TAGLOG = "Inspecteur";

    // Constructeur de la classe
    Inspecteur(Context contexte) {
        // All ids and the date are read once here, so later preference changes do not affect this
        // object. date keeps the first 10 characters of getMaintenant(), and substring throws if
        // the text is shorter. keyHeader joins the warehouse id, truck id and date with no
        // separator, for example "W1" + "T7" + date.
        this.contexte = contexte;

        // Le idEntrepôt est lu du fichier préférences
        idEntrepot = new Configuration(contexte).getParam("idEntrepot");

        // Le idCamion est lu du fichier préférences
        idCamion = new Configuration(contexte).getParam("idCamion");

        // Le idLivreur est lu du fichier préférences
        idLivreur = new Configuration(contexte).getParam("idUsager");

        // La date du jour (les 10 premiers caractères de maintenant)
        date = new Configuration(contexte).getMaintenant().substring(0, 10);
        // La clé qui joint l'entête et les détails
        keyHeader = idEntrepot + idCamion + date;
    }

    // returner l'entête et les items de l'inspection du jour
    public ContentValues getInspection() {

        // L'objet ContentValues retourné
        ContentValues values = new ContentValues();

        // La requête de sélection
        String[] colonnes = {"*"};

        // Les critères pour faire la requête de sélection
        String[] criteres = {idEntrepot, idCamion, date};

        // Un objet Cursor qui capte le résultat d'une requête SQL
        Cursor curseur = null;

        // Un objet BdCalbefen pour les opérations en sqlite
        BdCalbefen bdCalbefen = new BdCalbefen(contexte);

        // Extraction de l'entête
        curseur = bdCalbefen.getRecord("inspectionsHead", colonnes, "idEntrepot=? and idCamion=? and date=?",
                criteres, "", null, "");

        // Only the first matching header row is used. Its first three columns, concatenated, form
        // the key used to find the item rows.
        if (curseur != null && curseur.moveToFirst()) {

            // La clé de jointure vers la table inspectionsDet
            String codeItem = curseur.getString(0) + curseur.getString(1) + curseur.getString(2);
            // Les champs de l'entête sont ajoutés au résultat
            for (int i = 0; i < (curseur.getColumnCount()); i++) {
                // Header columns are stored as text under their column names. Items are added
                // later into the same map, so an item named like a header column replaces it.
                values.put(curseur.getColumnName(i), curseur.getString(i));
            }

            // Fermeture du curseur principale
            if (!curseur.isClosed()) {
                // The first cursor is closed here because the variable is reused for the item
                // query.
                curseur.close();
            }


            // Requête pour récupérer les items inspectés
            curseur = bdCalbefen.getRecord("inspectionsDet", colonnes,
                    "keyHeader=?", new String[]{codeItem}, "", null, "");

            // Extraction des items inspectés
            if (curseur != null && curseur.moveToFirst()) {
                // Each item row adds one pair: column 1 becomes the key and column 2 the value.
                do {
                    // Couples clé-valeur
                    values.put(curseur.getString(1), curseur.getString(2));
                } while (curseur.moveToNext());
            }
        }
        // Fermeture du curseur
        if (curseur != null && !curseur.isClosed()) {
            // This runs whether or not a header was found, and closes the item cursor when there
            // is one.
            curseur.close();
        }

        // Fermeture de l'objet principal sqlite
        bdCalbefen.close();

        // The result is empty when no inspection exists for this warehouse, truck and date.
        return values;
    }

    // Retourne la valeur d'un item inspecté
    public String getItemInspecte(String keyHeader, String idItem) {

        // This returns "" when either argument is null or empty, or when no row matches. Otherwise
        // it returns column 2 of the first matching row.
        String valeurItem = "";

        // Le objet Cursor qui capte le résultat d'une requête sqlite
        Cursor curseur = null;

        // les champs à lire
        String colonnes[] = {"*"};

        // les critères à lire
        String[] criteres = {keyHeader, idItem};

        // The database is opened only when both arguments are usable.
        if (keyHeader != null && !keyHeader.isEmpty() && idItem != null && !idItem.isEmpty()) {

            // C'est alors que le objet principal sqlite
            BdCalbefen bdCalbefen = new BdCalbefen(contexte);

            curseur = bdCalbefen.getRecord("inspectionsDet", colonnes, "keyHeader=? and idItem=?",
                    criteres, null, null, null);
            if (curseur != null && curseur.moveToFirst()) {
                valeurItem = curseur.getString(2);
            }

            if (curseur != null && !curseur.isClosed()) {
                curseur.close();
            }

            bdCalbefen.close();
        }

        return valeurItem;
    }

    // Insérer ou actualiser la table de l'inspection
    public boolean setInspection(ContentValues values) {

        // Le retour de la fonction
        boolean miseAJour = false;

        // Null or empty values return false without touching the database.
        if (values != null && values.size() > 0) {

            // isSynchro
            int isSynchro = 0;

            // signature
            String signature = "";

            // dateSignature
            String dateSignature = "";

            // The three header fields are removed from the caller's values here, so the loops
            // below see only item fields.
            if (values.containsKey("dateSignature")) {
                // extraire dateSignature
                dateSignature = values.getAsString("dateSignature");
                values.remove("dateSignature");
            }

            if (values.containsKey("signature")) {
                // extraire signature
                signature = values.getAsString("signature");
                values.remove("signature");
            }

            // getAsInteger gives null when the value cannot be converted, and unboxing that null
            // into int throws.
            if (values.containsKey("isSynchro")) {
                // extraire isSynchro
                isSynchro = values.getAsInteger("isSynchro");
                values.remove("isSynchro");
            }

            Log.d(TAGLOG, "setInspection() -> dateSignature:" + dateSignature +
                    " / isSynchro=" + isSynchro + " / signature=" + signature);

            // On vérifie si l'inspection existe déjà
            if (existeDeja()) {
                // Existing header: it is updated first, and items are written only if that update
                // succeeds.
                miseAJour = updateHeaderInspection(signature, dateSignature, isSynchro);

                // Insérer le détail des inspections
                if (miseAJour) {
                    Log.d(TAGLOG, "setInspection() -> CHAMPSHEADER=" + CHAMPSHEADER);
                    // insérer ou actualiser les données
                    for (Map.Entry<String, Object> valeur : values.valueSet()) {

                        // le champ qu'on examine
                        String champ = valeur.getKey();

                        // si champ ne fait oas parti de l'entête...
                        if (!CHAMPSHEADER.contains(champ)) {

                            // la valeur du champ en cours de traitement
                            String valChamp = valeur.getValue().toString();

                            Log.d(TAGLOG, "setInspection() -> " + champ + "=" + valChamp);
                            // On l'insère dans la table de l'inspection
                            setItemIinspecte(champ, valChamp);
                        }
                    }
                }

            } else {
                // On n'a pas trouvé aucune inspection antérieure
                miseAJour = insertHeaderInspection(signature, dateSignature, isSynchro);

                // Insérer le détail des inspections
                if (miseAJour) {
                    // New header: items are inserted directly, without looking for an existing
                    // row.
                    Log.d(TAGLOG, "setInspection() -> CHAMPSHEADER=" + CHAMPSHEADER);
                    // insérer ou actualiser les données
                    for (Map.Entry<String, Object> valeur : values.valueSet()) {

                        // le champ qu'on examine
                        String champ = valeur.getKey();

                        // si champ ne fait pas parti de l'entête...
                        if (!CHAMPSHEADER.contains(champ)) {

                            // la valeur du champ en cours de traitement
                            String valChamp = valeur.getValue().toString();

                            Log.d(TAGLOG, "setInspection() -> " + champ + "=" + valChamp);

                            // On l'insère dans la table de l'inspection
                            insertItemInspecte(champ, valChamp);
                        }
                    }
                }
            }
        }
        // This is true only if the header write succeeded. Failed item writes do not change the
        // result.
        return miseAJour;
    }

    // Vérifie si une inspection camion a déjà été faite
    public boolean existeDeja() {

        // Le retour de la fonction
        boolean trouve = false;

        // Le objet Cursor
        Cursor curseur = null;

        // Un objet BdCalbefen
        BdCalbefen bdCalbefen = null;

        // les champs à lire
        String colonnes[] = {"*"};

        // les critères à lire
        String[] criteres = {idEntrepot, idCamion, date};

        // C'est alors que le objet principal sqlite
        bdCalbefen = new BdCalbefen(contexte);

        // The match uses the warehouse, truck and date taken in the constructor.
        curseur = bdCalbefen.getRecord("inspectionsHead", colonnes, "idEntrepot=? and idCamion=? and date=?",
                criteres, "", null, "");
        if (curseur != null && curseur.moveToFirst()) {
            trouve = true;
        }

        if (curseur != null && !curseur.isClosed()) {
            curseur.close();
        }

        bdCalbefen.close();

        return trouve;
    }

    // Actualiser le statut de l'inspection du camion
    public boolean setSynchroField(String idwarehouse, String idTruck, String dateInspection) {

        // Le retour de la fonction
        boolean flag = false;

        // On vérifie si le idwarehouse, le idTruck et la date sont valables
        if (idwarehouse != null && !idwarehouse.isEmpty() && idTruck != null && !idTruck.isEmpty() &&
                dateInspection != null && !dateInspection.isEmpty()) {

            // on instancie une instance de classe BdCalbefen
            BdCalbefen bdCalbefen = new BdCalbefen(contexte);

            // les critères de la requête sql
            String[] criteres = new String[]{idwarehouse, idTruck, dateInspection};

            // les valeurs à modifier le statut de la synchronisation
            ContentValues values = new ContentValues();
            // This marks the header as synchronized for the ids and date passed in, which need not
            // be this object's.
            values.put("isSynchro", 1);

            // actualiser la valeur de synchro
            flag = bdCalbefen.updateRecCond("inspectionsHead", values, "idEntrepot=? and idCamion=? and date=?", criteres);

            bdCalbefen.close();
        }

        return flag;
    }

    private void delInspectedTruck() {

    }

    // Insérer l'entête d'une nouvelle inspection dans la table inspectionsHead
    private boolean insertHeaderInspection(String signature, String dateSignature, int isSynchro) {

        // Le retour de la fonction
        boolean miseAJour = false;

        // la signature de l'inspection
        if (signature == null || signature.isEmpty()) signature = "";

        // la date de l'inspection
        if (dateSignature == null || signature.isEmpty()) dateSignature = "";

        // objet de type BdCalbefen
        BdCalbefen bdCalbefen = new BdCalbefen(contexte);

        // idLivreur is written only when the header is created. The update below does not change
        // it.
        ContentValues values = new ContentValues();
        values.put("idEntrepot", idEntrepot);
        values.put("idCamion", idCamion);
        values.put("idLivreur", idLivreur);
        values.put("date", date);
        values.put("signature", signature);
        values.put("dateSignature", dateSignature);
        values.put("isSynchro", isSynchro);

        // Appel de la fonction d'insertion
        miseAJour = bdCalbefen.insertRec("inspectionsHead", values);

        bdCalbefen.close();

        return miseAJour;
    }

    // Actualiser l'entête de l'inspection existante
    private boolean updateHeaderInspection(String signature, String dateSignature, int isSynchro) {

        // Le retour de la fonction
        boolean miseAJour = false;

        // la signature de l'inspection
        if (signature == null || signature.isEmpty()) signature = "";

        // la date de l'inspection
        if (dateSignature == null || signature.isEmpty()) dateSignature = "";

        // objet de type BdCalbefen
        BdCalbefen bdCalbefen = new BdCalbefen(contexte);

        // An update changes only the signature, its date and the sync flag.
        ContentValues values = new ContentValues();
        values.put("signature", signature);
        values.put("dateSignature", dateSignature);
        values.put("isSynchro", isSynchro);

        // les critères de la requête d'actualisation
        String[] criteres = {idEntrepot, idCamion, date};

        // Appel de la fonction d'actualisation de l'entête
        miseAJour = bdCalbefen.updateRecCond("inspectionsHead", values, "idEntrepot=? and idCamion=? and date=?", criteres);

        bdCalbefen.close();

        return miseAJour;
    }

    // Actualiser le statut d'inspection d'un item spécifique
    public boolean setItemIinspecte(String idItem, String valeurItem) {

        // le retour de la fonction
        boolean miseAJour = false;

        // Le keyHeader doit déjà être initialisé
        if (keyHeader != null && !keyHeader.isEmpty()) {
            // l'idItem doit être valable
            if (idItem != null && !idItem.isEmpty()) {

                // Vérifier si la valeur de l'item n'a pas encore été insérée
                if (getItemInspecte(keyHeader, idItem) == null) {
                    // Insérer une nouvelle valeur
                    miseAJour = insertItemInspecte(idItem, valeurItem);
                } else {
                    // Actualiser l'existante valeur
                    miseAJour = updateItemInspecte(idItem, valeurItem);
                }
            }
        }

        // This returns false when keyHeader or idItem is null or empty.
        return miseAJour;
    }

    // Insérer une nouvelle valeur de l'item inspecté
    private boolean insertItemInspecte(String idItem, String valeurItem) {

        // le retour de la fonction
        boolean miseAJour = false;

        if (keyHeader != null && !keyHeader.isEmpty()) {
            if (idItem != null && !idItem.isEmpty()) {
                // objet de qype BdCalbefen
                BdCalbefen bdCalbefen = new BdCalbefen(contexte);

                // les couples clé/valeur
                ContentValues values = new ContentValues();

                // keyHeader ties the item to this object's header.
                values.put("keyHeader", keyHeader);
                values.put("idItem", idItem);

                // A null item value is stored as "".
                if (valeurItem == null) valeurItem = "";
                values.put("valeurItem", valeurItem);

                // Appel de la fonction d'insertionn d'un nouvel item dans inspectionsDet
                miseAJour = bdCalbefen.insertRec("inspectionsDet", values);

                bdCalbefen.close();
            }
        }
        return miseAJour;
    }

    // Actualiser une  valeur de l'item inspecté
    private boolean updateItemInspecte(String idItem, String valeurItem) {

        // le retour de la fonction
        boolean miseAJour = false;

        // This changes only valeurItem of the row matching keyHeader and idItem.
        if (keyHeader != null && !keyHeader.isEmpty()) {
            if (idItem != null && !idItem.isEmpty()) {
                // objet de qype BdCalbefen
                BdCalbefen bdCalbefen = new BdCalbefen(contexte);

                // les couples clé/valeur
                ContentValues values = new ContentValues();

                if (valeurItem == null) valeurItem = "";
                values.put("valeurItem", valeurItem);

                // les critères de la requête d'actualisation
                String[] criteres = {keyHeader, idItem};

                // Appel de la fonction d'actualisation de l'inspection
                miseAJour = bdCalbefen.updateRecCond("inspectionsDet", values,
                        "keyHeader=? and idItem=?", criteres);

                bdCalbefen.close();
            }
        }
        return miseAJour;
    }
}
