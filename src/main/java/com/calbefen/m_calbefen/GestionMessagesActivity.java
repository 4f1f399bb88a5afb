package com.calbefen.m_calbefen;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * Screen listing the rows of the local "messages" table. Rows older than five days are deleted
 * from the table while the list is built.
 */
public class GestionMessagesActivity extends AppCompatActivity {

    private Context contexte = this;
    private Outils oTools;
    private Configuration oConfig;

    private MessagesCalbefen oMsg;
    private ScrollView scMesages;

    private int heightScreen, widthScreen;
    private Button btnSortie;
    private int idMsg; // Identifiant du message
    private PopupWindow pw;

    private String idCompagnie, idEntrepot;

    private final String TAGLOG = "GestionMessagesAct";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gestion_messages);

        initControls();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is rebuilt on every resume, so messages stored while the activity was in the
        // background appear when it comes back.
        montrerMessages();

        // Sortir de l'activity de gestion des messages
        btnSortie.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortie();
            }
        });
    }

    @Override
    public void onDestroy() {
        if (pw != null && pw.isShowing()) {
            pw.dismiss();
        }
        super.onDestroy();
    }

    private void initControls() {

        if (oConfig == null) {
            oConfig = new Configuration(this);
        }

        if (oTools == null) {
            // The cast holds only if the application class of the app is Outils; otherwise it
            // throws ClassCastException.
            oTools = (Outils) getApplication();
        }

        idCompagnie = oConfig.getParam("idCompagnie");
        idEntrepot = oConfig.getParam("idEntrepot");

        widthScreen = oTools.getWidthScreen(contexte);
        heightScreen = oTools.getHeightScreen(contexte);

        if (scMesages == null) {
            scMesages = (ScrollView) findViewById(R.id.sc_messages);
        }

        // The scroll area takes 64% of the screen height, truncated by the int cast. For example,
        // 1920 pixels gives 1228.
        int hauteurScroll = (int) (oTools.getHeightScreen(contexte) * 0.64);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, hauteurScroll);
        scMesages.setLayoutParams(params);

        // Sortir de l'activity de gestion des messages
        if (btnSortie == null) {
            btnSortie = (Button) findViewById(R.id.btnSortirMsg);
        }
    }

    // Montrer les messages reçus
    private void montrerMessages() {

        // Nombre de messages reçus // indKey, dateMsg, expediteur, sujet, message, status
        int nbMsg = 0;

        // Old rows are cleared first because this method runs again on each resume and after each
        // deletion. Without this, rows would be added twice.
        TableLayout tablDetails = (TableLayout) findViewById(R.id.tab_messages);
        // On supprime les lignes précédemment créées
        tablDetails.removeAllViews();

        TextView livTitre = (TextView) findViewById(R.id.liv_titre);

        // On recherche les messages déjà en mémoire
        BdCalbefen bdCalbefen = new BdCalbefen(contexte);
        // The column order here fixes the indexes 0 to 5 read in the loop below, so change both
        // together.
        Cursor curMessages = bdCalbefen.getAllRecord("messages", "indKey, dateMsg, expediteur, sujet, message, status");

        // When the cursor is null or the table is empty, the loop is skipped and the title shows
        // 0.
        if (curMessages != null && curMessages.moveToFirst()) {

            String indKey = "";
            String sujet = "";
            String expediteur = "";
            String message = "";
            String dateMsg = "";
            int status; // statut du message (lu ou non lu)

            do {

                // The key is read as an int, kept as text, and parsed back for MessagesCalbefen and
                // delMessage.
                indKey = curMessages.getInt(0) + "";
                dateMsg = curMessages.getString(1);
                expediteur = curMessages.getString(2);
                sujet = curMessages.getString(3);
                message = curMessages.getString(4);
                status = curMessages.getInt(5);

                // The oMsg field is replaced on each row, so after the loop it holds the last row
                // read, not the clicked one.
                oMsg = new MessagesCalbefen(contexte, Integer.parseInt(indKey), dateMsg, expediteur, sujet, message, status);

                // Messages whose getDaysPassed value is 5 or less are shown. Older ones go to the
                // else branch and are deleted.
                Log.d(TAGLOG, "montrerMessages() -> indKey=" + indKey + " -> dateMsg=" + dateMsg +
                        " -> getDaysPassed=" + oTools.getDaysPassed(dateMsg, null));

                // on montre les messages qui n'ont pas plus de 5 jours
                if (oTools.getDaysPassed(dateMsg, null) <= 5) {

                    // un message à montrer donc on incrémente le nbr.
                    nbMsg++;

                    // ligne pour afficher chaque information du message
                    TableRow ligneMessage = new TableRow(this);
                    // nbMsg is incremented before this, so row ids start at 101. The first row
                    // shown is odd and gets the light blue background; even rows are white.
                    ligneMessage.setId(100 + nbMsg);

                    // Alterner les couleurs des lignes
                    ligneMessage.setBackgroundColor((nbMsg % 2 == 0) ? Color.WHITE : Color.argb(255, 193, 226, 238));
                    ligneMessage.setClickable(true);
                    // Each listener keeps its own message, so a click opens the message of its row
                    // even though the oMsg field has moved on.
                    ligneMessage.setOnClickListener(new ClickMessage(oMsg));

                    TextView textDate = new TextView(this);
                    textDate.setMaxWidth(45);
                    textDate.setTextSize(12);
                    textDate.setLines(2);
                    textDate.setText(dateMsg);
                    textDate.setGravity(Gravity.CENTER_HORIZONTAL);
                    // Status 0 marks an unread message, and its three cells are drawn in blue.
                    if (status == 0)
                        textDate.setTextColor(Color.BLUE); // message pas encore lu

                    TextView textExpéditeur = new TextView(this);
                    textExpéditeur.setText(expediteur);
                    textExpéditeur.setTextSize(12);
                    textExpéditeur.setLines(2);
                    textExpéditeur.setMaxWidth(150);
                    textExpéditeur.setGravity(Gravity.LEFT);
                    if (status == 0)
                        textExpéditeur.setTextColor(Color.BLUE); // message pas encore lu

                    TextView textSujet = new TextView(this);
                    textSujet.setText(sujet);
                    textSujet.setTextSize(12);
                    textSujet.setLines(2);
                    textSujet.setMaxWidth(150);
                    textSujet.setGravity(Gravity.LEFT);
                    if (status == 0)
                        textSujet.setTextColor(Color.BLUE); // message pas encore lu

                    // la date est affichée dans la première colonne
                    ligneMessage.addView(textDate);
                    // l'expéditeur est affiché dans la deuxième colonne
                    ligneMessage.addView(textExpéditeur);
                    // le sujet est affiché dans la troisième colonne
                    ligneMessage.addView(textSujet);
                    // on ajoute la ligne du message créée au tableau
                    tablDetails.addView(ligneMessage);

                } else { // on nettoye les messages qui ont plus de 5 jours
                    oMsg.delMessage(Integer.parseInt(indKey));
                }

            } while (curMessages.moveToNext());
        }

        // Fermer le curseur
        if (curMessages != null && !curMessages.isClosed()) {
            curMessages.close();
        }

        // montrer le nombre de maessages actifs dans le titre
        String str = getResources().getString(R.string.mr_recus) + ": " + nbMsg;
        // The count covers only the messages kept on screen, not the ones just deleted.
        livTitre.setText(str);

    }

    // listener qu'on instantie sur tout click d'un message
    public class ClickMessage implements View.OnClickListener {

        MessagesCalbefen oMsg;

        public ClickMessage(MessagesCalbefen oMsg) {
            super();
            this.oMsg = oMsg;
        }

        public void onClick(View v) {

            // montrer le message cliqué
            voirMessage(oMsg);
        }
    }

    // Montrer le message cliqué
    private void voirMessage(MessagesCalbefen oMsg) {

        // The id is kept in a field so supprimerMessage can delete this message after the popup is
        // closed.
        idMsg = oMsg.getIdMsg();

        // The popup covers 90% of each screen side. For example, a 1080x1920 screen gives
        // 972x1728.
        int largeurPopUp = (int) (widthScreen * 0.9);
        int hauteurPopUp = (int) (heightScreen * 0.9);

        // extraire de popUp l'expéditeur, la date, le sujet et le message
        String expéditeur = oMsg.getExpediteur();
        String dateMsg = oMsg.getDateMsg();
        String sujet = oMsg.getSujet();
        String message = oMsg.getMsg();

        // Instancier le layoutInflater
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Instancier popupView
        View popupView = inflater.inflate(R.layout.popup_message, (ViewGroup) findViewById(R.id.ly_message));

        // Instantiation de popupWindow
        pw = new PopupWindow(popupView, largeurPopUp, hauteurPopUp, true);

        // l'anchorView est le parent pour le popUp
        pw.showAtLocation(popupView, Gravity.CENTER, 0, 0);

        // les controles de notre popUp
        Button btnSupprimer = (Button) popupView.findViewById(R.id.btn_msg_del);
        Button btnFermer = (Button) popupView.findViewById(R.id.btn_msg_close);

        TextView tvFrom = (TextView) popupView.findViewById(R.id.tv_msg_from);
        TextView tvDate = (TextView) popupView.findViewById(R.id.tv_msg_date);
        TextView tvSujet = (TextView) popupView.findViewById(R.id.tv_msg_sujet);
        TextView tvMessage = (TextView) popupView.findViewById(R.id.tv_msg_message);

        tvFrom.setText(expéditeur);
        tvDate.setText(dateMsg);
        tvSujet.setText(sujet);
        // Only the message body goes through badUtf2ascci; sender, date and subject are shown as
        // stored.
        tvMessage.setText(Outils.badUtf2ascci(message));

        // Ecouteur dur le bouton supprimer
        btnSupprimer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                supprimerMessage();
            }

        });

        // Ecouteur sur le bouton fermer
        btnFermer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeMessage();
            }

        });
    }

    // Supprimer le message
    public void supprimerMessage() {
        // The popup is closed first. The list is rebuilt only when delMessage reports success.
        closeMessage();

        // Deletion goes through the oMsg field but uses idMsg, the id of the message opened in the
        // popup.
        if (oMsg.delMessage(idMsg)) {
            montrerMessages();
        }
    }

    // fermer le popup du message
    public void closeMessage() {
        // This expects voirMessage to have created pw.
        pw.dismiss();
    }

    // Sortie de notre Activity
    private void sortie() {
        // terminer l'activité
        finish();
    }

}
