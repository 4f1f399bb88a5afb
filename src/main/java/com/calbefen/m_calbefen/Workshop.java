/*
 * Fetches a mechanic's work orders from a remote service and reads locally stored ones back for
 * display. loadWorkorder sends the workshop and mechanic ids as JSON through Transmission2Calbefen
 * and, in its callback, checks the reply's validationStatus; a status of 1 starts
 * ExecInBackground, whose result is handed to the caller's InterfaceBooleenne. getWorkorders
 * queries the local cueilleur table and getListeWorkorders turns its rows into display strings.
 * startProgressBar and finProgressBar share the pDialog field, so the second only works after the
 * first has run.
 */
package com.calbefen.m_calbefen;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class Workshop {
    private Outils oTools;
    /**
     * The context shows the dialogs and toasts and also supplies the Outils application object.
     */
    private final Context contexte;
    private final String TAGLOG = Workshop.class.getSimpleName();
    private ProgressDialog pDialog;

    /**
     * Créateur
     * @param contexte
     */
    Workshop( Context contexte ){
        this.contexte = contexte;
        // Outils comes from the application context, so the Context passed in must belong to an
        // application whose class is Outils.
        if (oTools == null)
            oTools = ( Outils ) contexte.getApplicationContext();
    }

    /**
     * ilEstFini may be null; it is called only when the reply reports status 1.
     */
    public void loadWorkorder( String idAtelier, String idMecanicien, final InterfaceBooleenne ilEstFini ){
        JSONObject oJsonData = new JSONObject();


        Log.d( TAGLOG, "loadWorkorder(0) -> idAtelier=" + idAtelier + " -> idMecanicien=" + idMecanicien );

        try {
            oJsonData.put( "idAtelier", idAtelier );
            oJsonData.put( "idMecanicien", idMecanicien );
            // The reply arrives in interpreter as a raw string; the numeric arguments are passed
            // unchanged to Transmission2Calbefen.
            new Transmission2Calbefen( contexte, 3, 6, "getWorkorders", oJsonData, 3, new InterpreteResultat() {
                @Override
                public void interpreter( String strWorkorder ) {
                    int iCodeJson = 0;
                    String strValidationStatus = "";
                    ExecInBackground oExec = null;
                    Log.d( TAGLOG, "loadWorkorder(1) -> strWorkorder=" + strWorkorder );
                    // A null or empty reply is treated as a failed download and only shows the
                    // msg_echec toast.
                    if ( strWorkorder != null && ! strWorkorder.isEmpty() ){

                        try{
                            JSONObject oJsonData = new JSONObject( strWorkorder);
                            strValidationStatus = oJsonData.getString( "validationStatus" ).trim();

                            // A blank status keeps iCodeJson at 0, which leads to the toast branch
                            // rather than the task.
                            if ( strValidationStatus != null && ! strValidationStatus.isEmpty() ){
                                iCodeJson = Integer.parseInt( strValidationStatus );
                            }
                            if ( iCodeJson == 1 ){
                                // The whole reply is handed to the task with action type "1";
                                // get() waits for doInBackground to finish and returns its
                                // Boolean, which is what ilEstFini receives.
                                oExec = ( ExecInBackground ) new ExecInBackground().execute(String.valueOf(1), strWorkorder );
                                if ( ilEstFini != null ) ilEstFini.wasMade( oExec.get() );

                                Log.d(TAGLOG, "loadWorkorder() -> fr.get()="+String.valueOf(oExec.get())+" -> fr.ilEfait()="+oExec.ilEfait());
                            } else {
                                oTools.msgToast( contexte, contexte.getString( R.string.sync_downdload ) + contexte.getString( R.string.msg_sanslivraison ), true);
                            }
                        }catch (ExecutionException e){
                            Log.d(TAGLOG, "loadEntrepots() -> ExecutionException: "+e.getMessage());
                        }catch (InterruptedException e){
                            Log.d(TAGLOG, "loadEntrepots() -> InterruptedException: "+e.getMessage());
                        }catch ( JSONException e ){
                            Log.d( TAGLOG, "loadWorkorder() -> JSONException: " + e.getMessage() );
                        }
                    }else{
                        oTools.msgToast( contexte, contexte.getString( R.string.sync_downdload ) + contexte.getString( R.string.msg_echec), true );
                    }
                }
            } );
        }catch ( JSONException e ){
            Log.d( TAGLOG, "loadWorkorder() -> JSONException: " + e.getMessage() );
        }

    }

    public Cursor getWorkorders( String idAtelier, String idMechanic ){
        BdCalbefen oBD = new BdCalbefen( contexte );
        String[] tabAttr = {"*"};
        // Rows are filtered on idEntrepot and idMechanic through placeholders, with all columns,
        // ordered by noWorkorder.
        Cursor oCur = oBD.getRecord( "cueilleur", tabAttr, "idEntrepot=? and idMechanic=?", new String[]{ idAtelier, idMechanic}, "", null, "noWorkorder");

        return oCur;
    }

    public List<String> getListeWorkorders( String idAtelier, String idMechanic ){
        List<String> listeWorkorders = new ArrayList<>();
        Cursor oCursor = null;
        String texteWorkorders = "";
        int cpt = 0;

        oCursor = getWorkorders( idAtelier, idMechanic );

        //Retourne tous les workorders du Mécanicien choisi
        if ( oCursor != null && oCursor.moveToFirst() ){
            do {
                // Columns 1 and 2 of each row are joined with "  -  ", so values 1234 and Freins
                // give "1234  -  Freins".
                texteWorkorders = oCursor.getString( 1 ) + "  -  "+oCursor.getString( 2 );
                // cpt++ always inserts at the current end, so entries keep the cursor order.
                listeWorkorders.add( cpt++, texteWorkorders );
            }while( oCursor.moveToNext() );
        }

        if ( ! oCursor.isClosed() ){
            oCursor.close();
            oCursor = null;
        }

        return listeWorkorders;
    }

    /**
     * Runs one action: onPreExecute and onPostExecute run on the UI thread around doInBackground,
     * and the result is also copied into fait.
     */
    private class ExecInBackground extends AsyncTask<String , Void, Boolean> {
        private boolean fait = false;

        public boolean ilEfait(){ return fait; }

        @Override
        protected void onPreExecute(){
            startProgressBar();
        }

        @Override
        protected Boolean doInBackground( String ... params ) {
            int typeAction = Integer.valueOf( params[0] );
            String strJsonData = params[1];
            JSONObject oJson = null;

            Log.d(TAGLOG, "doInBackground(0) -> typeAction=" + typeAction + " -> strJsonData=" + strJsonData );

            // The payload is parsed only for action type 1 and only when it starts with '{'; a
            // JSONException is logged.
            if ( typeAction > 0 && strJsonData != null && ! strJsonData.isEmpty() && ( strJsonData.charAt( 0 ) == '{' ) ){
                if ( typeAction == 1 ){
                    try {
                        oJson = new JSONObject( strJsonData );
                    } catch(JSONException e) {
                        Log.d(TAGLOG, "doInBackground() -> JSONException: " + e.getMessage());
                    }

                }
            }


            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // fait records the result so ilEfait can report it after the task ends.
            fait = result;
            Log.d(TAGLOG, "onPostExecute() -> fait="+fait);
            // dismiss the progress dialog
            finProgressBar();

            Toast.makeText( contexte, contexte.getString( R.string.msg_update_completed ), Toast.LENGTH_LONG ).show();
        }
    }

    private void startProgressBar(){
        pDialog = new ProgressDialog( contexte );
        pDialog.setTitle( contexte.getString(R.string.msg_sinc) );
        pDialog.setMessage( contexte.getString( R.string.msg_wait1moment ) );
        // Not cancelable, so the dialog stays up until finProgressBar dismisses it from
        // onPostExecute.
        pDialog.setCancelable( false );
        pDialog.setIndeterminate( true );
        pDialog.show();
    }

    private void finProgressBar(){
        pDialog.dismiss();
    }
}
