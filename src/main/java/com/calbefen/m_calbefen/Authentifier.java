/*
 * Checks that the request parameters hold a warehouse, a user and a password, then asks the server
 * to authenticate the user and handles the coded reply in a callback. Every step runs from the
 * constructor; the outcome arrives later, when Transmission2Calbefen hands its reply string to
 * interpreter(). A success code records the login and, when needed, the warehouse in
 * Configuration, then reports true through isAuthenticated. The other codes show a dialog. Nothing
 * further happens on an empty reply or a parse failure.
 */
package com.calbefen.m_calbefen;

import android.content.ContentValues;
import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Authentifier {

    public Authentifier(final Context contexte, int appOrigine, JSONObject jsonParamsFunction, final InterfaceBooleenne isAuthenticated) {
        final String TAGLOG = Authentifier.class.getSimpleName();
        Outils oTools = new Outils();

        Log.d(TAGLOG, "Authentifier(0)...");

        // JSONObject.isNull is true for an absent key as well as for a JSON null. In either case
        // only the dialog is shown: no request is made and isAuthenticated is never called.
        if (jsonParamsFunction.isNull("idEntrepot") ||
                jsonParamsFunction.isNull("idUser") ||
                jsonParamsFunction.isNull("password")) {
            oTools.dialogue(contexte, contexte.getString(R.string.auth_titre), contexte.getString(R.string.msg_badparam), 4);
        } else {
            try {
                String idEntrepot = jsonParamsFunction.getString("idEntrepot");
                String idUsager = jsonParamsFunction.getString("idUser");

                Entrepot oEntrepot = new Entrepot(contexte);
                // The short warehouse name is resolved before the request and captured as final,
                // so the callback can store it if the warehouse changes.
                final String nomEntrepot = oEntrepot.getNomShort(idEntrepot);

                Log.d(TAGLOG, "Authentifier(): mise à jour: idEntrepot=" + idEntrepot + " - " + nomEntrepot + " -> idUsager=" + idUsager);

                // The object is never used after construction; building it is what sends the
                // request, and the reply comes back through interpreter() below.
                Transmission2Calbefen oTransmission = new Transmission2Calbefen(contexte, 3, appOrigine, "authentifierUsager", jsonParamsFunction, 1,
                        new InterpreteResultat() {
                            @Override
                            public void interpreter(String strResultat) {
                                Log.d(TAGLOG, "Authentifier(1): strResultat=" + strResultat);

                                // A null or empty reply ends silently, with no dialog and no
                                // callback.
                                if (strResultat != null && !strResultat.isEmpty()) {
                                    try {
                                        JSONObject jLogin = new JSONObject(strResultat);

                                        if (! jLogin.isNull("authentification")) {
                                            String msgReturn = "";
                                            int codeAuthent = jLogin.getInt("authentification");

                                            // Code 0 is success; codes 1 to 3 each map to their
                                            // own message; any other value falls to the default
                                            // message.
                                            switch (codeAuthent) {
                                                case 0: {
                                                    JSONObject jResult = new JSONObject(strResultat);
                                                    Configuration oConfig = new Configuration(contexte);
                                                    String nomUsager = jLogin.getString("nom");

                                                    Log.d(TAGLOG, "Authentifier(2): mise à jour: idUsager=" + idUsager + " nomUsager=" + nomUsager);

                                                    // The login record keeps appOrigine as both the last
                                                    // login application and the current module, and the
                                                    // user name goes through Outils.badUtf2ascci first.
                                                    ContentValues zonesLogin = new ContentValues();
                                                    zonesLogin.put("login", "1");
                                                    zonesLogin.put("idUsager", idUsager);
                                                    zonesLogin.put("nomUsager", Outils.badUtf2ascci(nomUsager));
                                                    zonesLogin.put("dateLogin", oTools.getMaintenant());
                                                    zonesLogin.put("lastAppLogin", appOrigine);
                                                    zonesLogin.put("currentModule", appOrigine);
                                                    oConfig.setLogin(zonesLogin);

                                                    String idEntrepotConfig = oConfig.getParam("idEntrepot");

                                                    // The warehouse parameters are rewritten only when
                                                    // the one just authenticated differs from the
                                                    // configured one. For example, configured "5" and
                                                    // login "7" set both idEntrepot and nomEntrepot,
                                                    // while "7" and "7" leave them unchanged.
                                                    if (! idEntrepot.equals(idEntrepotConfig)) {
                                                        Log.d(TAGLOG, "Authentifier(): fair mise à jour des emplacements:....");
                                                        oConfig.setParam("idEntrepot", idEntrepot);
                                                        oConfig.setParam("nomEntrepot", nomEntrepot);
                                                    }
                                                    // The callback is optional. It is called only here,
                                                    // with true, so failure codes never reach it.
                                                    if (isAuthenticated != null) {
                                                        isAuthenticated.wasMade(true);
                                                    }
                                                    break;
                                                }
                                                case 1: {
                                                    msgReturn = contexte.getResources().getString(R.string.auth_msg1);
                                                    break;
                                                }
                                                case 2: {
                                                    msgReturn = contexte.getResources().getString(R.string.auth_msg2);
                                                    break;
                                                }
                                                case 3: {
                                                    msgReturn = contexte.getResources().getString(R.string.auth_msg3);
                                                    break;
                                                }
                                                default: {
                                                    msgReturn = contexte.getString(R.string.msg_badparam);
                                                }
                                            } // switch();

                                            // Only positive codes show the dialog. Code 4 shows
                                            // msg_badparam, while a negative code sets msgReturn
                                            // but displays nothing.
                                            if (codeAuthent > 0) {
                                                oTools.dialogue(contexte, contexte.getString(R.string.auth_titre), msgReturn, 4);
                                            }

                                        } // if(!jLogin.isNull("authentification"));
                                    } catch (JSONException oJSEx) {
                                        Log.d(TAGLOG, "Authentifier() -> EncodingException: " + oJSEx.getMessage());
                                    }
                                } // if(strResultat != null && !strResultat.isEmpty())
                            } // interpreter()
                        });
            } catch (JSONException oJsEx) {
                Log.d(TAGLOG, "Authentifier() -> JSONException: " + oJsEx.getLocalizedMessage());
            }
        }
    } // Authentifier()
}
