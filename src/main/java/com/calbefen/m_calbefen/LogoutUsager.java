/*
 * Logs the stored user out when a LogoutUsager is constructed. The constructor requests the
 * current coordinates and, when the device is connected and a user id is stored, sends a logout
 * request carrying that idUsager through Transmission2Calbefen. The local session is then closed
 * through Configuration.
 */
package com.calbefen.m_calbefen;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LogoutUsager {

    private final String TAGLOG = LogoutUsager.class.getSimpleName();

    private Traqueur gps;
    private Configuration oConfig;
    private Outils oTools;

    LogoutUsager(Context contexte) {

        Log.d(TAGLOG, "LogoutUsager(0)...");

        if( oTools == null ) {
            oTools = (Outils) contexte.getApplicationContext();
        }
        if( oConfig == null  ) {
            oConfig = new Configuration(contexte);
        }
        if( gps == null ) {
            gps = new Traqueur(contexte);
        }

        // Coordinates are requested before the request is built.
        gps.getCoordonnees();

        Log.d(TAGLOG, "LogoutUsager( 1 ) -> oConfig.isLogin():" + oConfig.isLogin()
                + " -> oTools.isConnected():" + oTools.isConnected());

        String idUser = oConfig.getParam("idUsager");
        if( oTools.isConnected() && !( idUser == null || idUser.isEmpty() ) ) {
            Log.d(TAGLOG, "LogoutUsager( 2 ): idUsager=" + idUser);

            JSONObject jsonParamsFonction = new JSONObject();
            try {
                jsonParamsFonction.put("idUsager", idUser);

                new Transmission2Calbefen(contexte, 3, 1, "logout", jsonParamsFonction, 0, null);
            } catch (JSONException e) {
                Log.d(TAGLOG, "sendRequete2Calbefen(): JSONException=" + e.getMessage());
            }
        }
        // Runs whether or not the logout request was sent, so the device is signed out even when
        // offline.
        oConfig.logout();
    }
}
