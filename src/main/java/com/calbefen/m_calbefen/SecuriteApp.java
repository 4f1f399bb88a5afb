/*
 * Stores one security class per app id in the "securite" table through BdCalbefen. Every method
 * opens its own BdCalbefen instance. setApp chooses between insert and update depending on whether
 * getClasseSecurite finds a row for the id. putApp and updateApp store "1" whenever the class is
 * null or empty. initConfiguration empties the table and seeds seven fixed ids.
 */
package com.calbefen.m_calbefen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;


public class SecuriteApp {

    private Context contexte;

    private final String TAGLOG = "SecuriteApp";

    SecuriteApp (Context contexte){
        this.contexte = contexte;
    }

    public int getQteRecords(){
        BdCalbefen oBd = new BdCalbefen(contexte);
        int iRecords = oBd.countRecords("securite");

        return iRecords;

    }

    private void reinicialserTable(){
        BdCalbefen oBd = new BdCalbefen(contexte);
        oBd.delAllRecord("securite");
    }

    /**
     * Because the table is emptied first, running this again still leaves exactly these seven
     * rows: three set to "0" and four set to "5".
     */
    public void initConfiguration(){

        reinicialserTable();
        putApp("chRoute", "0");
        putApp("voirItin", "0");
        putApp("livrer", "0");
        putApp("recepInv", "5");
        putApp("priseInv", "5");
        putApp("recepRem", "5");
        putApp("invRem", "5");

    }
    /**
     * Builds an idApp-to-class map; an empty table gives an empty map, and if an id appears twice
     * the later row overwrites the earlier one.
     */
    public ContentValues getAllClasseSecurite(){
        ContentValues cv = new ContentValues();
        BdCalbefen oBd = new BdCalbefen(contexte);
        Cursor oCursor = oBd.getAllRecord("securite", "idApp, classeSecurite");

        if (oCursor != null && oCursor.moveToFirst()){
            do{
                cv.put(oCursor.getString(0), oCursor.getString(1));
            }while(oCursor.moveToNext() );
        }
        if (oCursor != null && !oCursor.isClosed())
            oCursor.close();

        oBd.close();

        return cv;

    }
    /**
     * A null or empty id returns false without touching the database; an existing row is updated,
     * otherwise a new one is inserted.
     */
    public boolean setApp(String idApp, String classeSecurite){
        boolean zResultat = false;
        if(idApp == null || idApp.isEmpty()) {
            return zResultat;
        }
        if (getClasseSecurite(idApp) == null ){
            zResultat = putApp(idApp, classeSecurite);
        }else{
            zResultat = updateApp(idApp, classeSecurite);
        }

        return zResultat;
    }
    /**
     * Returns null for a null or empty id or when no row matches; with several matches only the
     * first row's class is returned.
     */
    public String getClasseSecurite(String idApp){
        String s = null;

        if(idApp == null || idApp.isEmpty()){
            return s;
        }
        String strColonnes [] = {"classeSecurite"};
        String strConditions [] = {idApp};
        BdCalbefen oBd = new BdCalbefen(contexte);
        Cursor cTmp = oBd.getRecord("securite", strColonnes,
                "idApp=?", strConditions,
                null, null, null);
        if(cTmp != null && cTmp.moveToFirst()){
            s = cTmp.getString(0);
        }
        if(cTmp != null && !cTmp.isClosed())
            cTmp.close();

        oBd.close();
        return s;

    }
    /**
     * Inserts without checking for an existing row; setApp does that check before choosing this
     * method.
     */
    public boolean putApp(String idApp, String classeSecurite){

        boolean zResultat = false;
        if(idApp == null || idApp.isEmpty()) {
            return zResultat;
        }

        BdCalbefen oBd = new BdCalbefen(contexte);
        ContentValues cv = new ContentValues();
        cv.put("idApp", idApp);
        cv.put("classeSecurite", (classeSecurite == null ||  classeSecurite.isEmpty()) ? "1" : classeSecurite);

        zResultat = oBd.insertRec("securite", cv);

        oBd.close();
        return zResultat;
    }

    public boolean updateApp(String idApp, String classeSecurite) {
        boolean zResultat = false;
        if(idApp == null || idApp.isEmpty()){
            return zResultat;
        }

        BdCalbefen oBd = new BdCalbefen(contexte);
        ContentValues cv = new ContentValues();
        cv.put("classeSecurite", (classeSecurite == null ||  classeSecurite.isEmpty()) ? "1" : classeSecurite);
        String strConditions [] = {idApp};
        zResultat = oBd.updateRecCond("securite", cv, "idApp=?", strConditions);

        oBd.close();

        return zResultat;
    }
}
