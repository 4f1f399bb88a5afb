/*
 * Sends one request to the remote service through ServicesCalbefen and passes the decoded reply to
 * an InterpreteResultat callback. All the work happens in the constructor. It reads coordinates
 * from Traqueur, optionally announces synchronisation, builds the service call with the function
 * name, parameters and coordinates, and executes it. The reply comes back through
 * EcouteurEnvoieDonnes.obtenirResultat. There, a JSON reply with status 4, 200 or 201 has its
 * "resultat" unpacked, stored in strResultat and handed to interprete.
 */
package com.calbefen.m_calbefen;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;


public class SendRequete2Calbefen{

    /**
     * May be null; the result is then only kept in strResultat.
     */
    private InterpreteResultat interprete;
    /**
     * Stays "" until a reply with an accepted status has been processed.
     */
    private String strResultat = "";
    private final String TAGLOG = SendRequete2Calbefen.class.getSimpleName();

    public SendRequete2Calbefen(Context contexte, int typeService, int appDestination, String nomFonction, JSONObject jsonParamsFunction,
                              boolean avecDialogue, InterpreteResultat interprete){

        this.interprete = interprete;
        final Outils oTools = (Outils) contexte.getApplicationContext();

        Traqueur oTrackeur = new Traqueur(contexte);
        oTrackeur.getCoordonnees();

        // With no connection nothing is sent, nothing is announced, and interprete is never
        // called.
        if( oTools.isConnected() ){
            if(avecDialogue) {
                oTools.sayThis(contexte.getString(R.string.synchronisation));
            }

            if(nomFonction != "status" && nomFonction != "ping")
                Log.d(TAGLOG, "sendRequete2Calbefen() -> nomFonction=" + nomFonction + ": jsonParamsFunction=" + jsonParamsFunction.toString());

            ServicesCalbefen oService = new ServicesCalbefen(contexte, typeService, appDestination, nomFonction, jsonParamsFunction, oTrackeur.getCoordonnees(),
                                                             avecDialogue, new EcouteurEnvoieDonnes() {
                @Override
                public void obtenirResultat(String binJSON) {

                    try{
                        // Only text starting with '{' is parsed; null, empty or other text counts
                        // as a failed sync.
                        if( binJSON != null && !binJSON.isEmpty() && binJSON.charAt(0) == '{')
                        {
                            JSONObject jsonResult = new JSONObject(binJSON);
                            int tiStatus = jsonResult.getInt("status");
                            if( tiStatus == 4 || tiStatus == 200 ||
                                    tiStatus == 201){

                                // A missing or null "deflated" means plain text, which is only
                                // trimmed; when it is true, the text is base64-decoded and then
                                // inflated.
                                boolean deflated = !jsonResult.isNull("deflated") ? jsonResult.getBoolean("deflated") : false;
                                strResultat = jsonResult.getString("resultat");
                                if(!deflated){
                                    strResultat = strResultat.trim();
                                }else{
                                    strResultat = oTools._inflater(oTools.decodeB64ToByte(strResultat));
                                }
                                // keep the JSON that follows the "$00$" marker
                                int position = strResultat.indexOf("$00${");
                                // Example: "ab$00${\"x\":1}" gives position 2, and substring(6)
                                // keeps "{\"x\":1}", so the opening brace is kept.
                                if( position >= 0)
                                    strResultat = strResultat.substring(position + 4);

                                if(interprete != null)
                                    interprete.interpreter(strResultat);

                                if(nomFonction != "status" && nomFonction != "ping")
                                    Log.d(TAGLOG, "EcouteurEnvoieDonnes: obtenirResultat(f) -> " + nomFonction + ": strResultat[OK]=" + strResultat);
                            }else{
                                // A failed sync is announced for every function except "status",
                                // so "ping" failures are announced too.
                                if(!nomFonction.equals("status") )
                                    oTools.sayThis( contexte.getString(R.string.msg_sync_echec));

                            }
                        }else{
                            if(!nomFonction.equals("status") )
                                oTools.sayThis( contexte.getString(R.string.msg_sync_echec));
                        }
                    }catch(JSONException e){
                        Log.d(TAGLOG, "EcouteurEnvoieDonnes: obtenirResultat() -> JSONException: " + e.getMessage() );
                    }
                }
            });
            oService.execute();
        }
    }

    /**
     * Returns the last stored result, or "" if no accepted reply has been processed yet.
     */
    public String getResultat(){
        return  strResultat;
    }
}
