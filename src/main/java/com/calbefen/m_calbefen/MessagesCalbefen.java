package com.calbefen.m_calbefen;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

/**
 * One row of the messages table. indKey 0 marks a message that is not stored yet.
 */
public class MessagesCalbefen {
    private final String TAGLOG = "MessagesCalbefen";
    private Context contexte;

    private int indKey = 0;
    private String dateMsg;
    private String expediteur;
    private String sujet;
    private String message;
    private int status = 0;

    public MessagesCalbefen(Context contexte, int indKey, String dateMsg, String expediteur, String sujet, String msg, int status) {
        this.contexte = contexte;
        this.indKey = indKey;

        this.dateMsg = dateMsg;
        this.expediteur = expediteur;
        this.sujet = sujet;
        this.message = msg;
        this.status = status;
    }

    /**
     * Compter le nombre de messages actuellement en BD
     *
     * @return Nombre de messages actuellement en BD
     */
    public int compterMessages() {

        // Counts every row of the messages table, not only this message.
        BdCalbefen oBd = new BdCalbefen(contexte);
        return oBd.countRecords("messages");

    }

    public int getIdMsg() {
        return indKey;
    }

    public String getDateMsg() {
        return dateMsg;
    }

    public String getExpediteur() {
        return expediteur;
    }

    public String getSujet() {
        return sujet;
    }

    public String getMsg() {
        return message;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Convertir les propriétés contenues dans l'objet en ContentValues
     *
     * @return ContentValues représentant les propriétés de l'objet
     */
    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();

        // indKey is left out when it is not positive, so an insert lets the database assign the
        // key.
        if(indKey > 0)
            contentValues.put("indKey", indKey);

        contentValues.put("dateMsg", dateMsg);
        contentValues.put("expediteur", expediteur);
        contentValues.put("sujet", sujet);
        contentValues.put("message", message);
        contentValues.put("status", status);

        return contentValues;
    }

    /**
     * Sauvegarder ou mettre à jour le message en base de données
     *
     * @return TRUE -> Bien sauvegardé ou modifié
     */
    public boolean saveMessage() {
        boolean fait;

        // indKey 0 inserts a new row. Any other value updates the row with that key, and the
        // result is false when the update fails.
        if(indKey == 0) {
            BdCalbefen oBd = new BdCalbefen(contexte);
            if (oBd.insertRec("messages", toContentValues()))
                fait = true;
            else
                fait = false;
        }
        else {
            String[] parmi = { String.valueOf(indKey) };
            fait = new BdCalbefen(contexte).updateRecCond(
                    "messages", toContentValues(), "indKey=?", parmi);
        }

        return fait;
    }

    /**
     * Supprimer de la BD le message de clé primaire "indKey"
     *
     * @param indKey Valeur de la clé primaire
     * @return TRUE -> L'enregistrement est effacé
     */
    public boolean delMessage(int indKey) {
        // Uses the indKey argument, not this object's key. Returns true only when at least one row
        // was removed.
        String[] parmi = { String.valueOf(indKey) };

        Log.d(TAGLOG, "[MessagesCalbefen] delMessage() -> indMsg=" + indKey + " -> message supprimé!!");

        long nbEffaces = new BdCalbefen(contexte).deleteWhere("messages", "indKey=?", parmi);

        return nbEffaces > 0;
    }

    /**
     * Text form of the same values as toContentValues, so indKey appears only when positive.
     */
    public String toString2() {
        return toContentValues().toString();
    }
}
