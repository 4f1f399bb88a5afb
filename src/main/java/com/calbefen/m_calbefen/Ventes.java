/*
 * Requests one sales invoice from the server and passes the raw result text to a listener. The
 * constructor reads the warehouse id from Configuration and takes the application context as an
 * Outils instance. getFacture sends the warehouse id as idMagasin together with the invoice id,
 * calling the getFactureVente function. A null or empty invoice id, or a JSON build error, sends
 * nothing and never calls the listener.
 */
package com.calbefen.m_calbefen;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Ventes {
    private Context contexte;
    private String  idEntrepot;
    private Outils      outils;
    private JSONObject  jsonAux;

    private final String TAGLOG = "Ventes";

    Ventes(Context context) {
        this.contexte   =   context;
        this.idEntrepot =   new Configuration(contexte).getParam("idEntrepot");
        if (outils == null) {
            this.outils =   (Outils) this.contexte.getApplicationContext();
        }
    }

    public void getFacture(String idFacture, final EcouteurEnvoieDonnes ecouteurRetultat) {
        if (idFacture != null && idFacture.isEmpty() == false) {
            try {
                JSONObject  jsonFacture =   new JSONObject();
                jsonFacture.put("idMagasin", idEntrepot);
                jsonFacture.put("idFacture", idFacture);
                new SendRequete2Calbefen(contexte, 1, 4, "getFactureVente", jsonFacture, false, new InterpreteResultat() {
                    @Override
                    public void interpreter(String strResultat) {
                        ecouteurRetultat.obtenirResultat(strResultat);
                    }
                });
            }catch(JSONException jsE) {
                Log.d(TAGLOG, "getFacture() -> EncodingException: " + jsE.getMessage());
            }
        }
    }
}
