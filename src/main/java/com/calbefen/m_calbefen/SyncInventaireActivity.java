/*
 * Shows the inventory sync screen, where each button refreshes one locally stored data set
 * (locations, manufacturers, raw materials, products, barcodes, inventory to take) or sends the
 * inventory entered on the device. Every resume runs initControls first, which lazily builds the
 * shared helpers, reads the company and warehouse ids, finds the views and relabels every button,
 * and only then are click listeners attached. Each update method checks the connection, starts a
 * loader with an InterfaceBooleenne callback, and on the callback relabels its button from the new
 * local count and stored date. synchroInventaire chains a send before a load, so pending entries
 * leave the device before the list to take is reloaded.
 */
package com.calbefen.m_calbefen;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class SyncInventaireActivity extends AppCompatActivity {

    /**
     * Holds the activity itself so the anonymous listeners and callbacks below can pass a Context,
     * since inside them this is the listener, not the activity.
     */
    private final Context contexte = this;
    private Button btnPrd2Invent, btnLocations, btnManufact, btnInsumos, btnProduits, btnSendInvent, btnBarcodes, btnFin;
    private TextView tvEntrepot, tvUser;
    //---------------
    private String idCompagnie;
    /**
     * Both ids are re-read on every resume; updateInventaire and sendInventaire2Calbefen do
     * nothing unless both are non-empty, and updateLocations needs idEntrepot.
     */
    private String idEntrepot;
    private Configuration oConfig;
    private Outils oTools;
    private Traqueur gps;//ma classe de gestion du gps
    private final String TAGLOG = "SyncInventAct";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_inventaire);
    }

    @Override
    protected void onResume() {
        // Listeners are set on each resume, but setOnClickListener replaces the previous listener,
        // so repeated resumes never stack handlers on a button.
        super.onResume();

        // Must run before the listeners are attached: it finds the buttons and sets oTools,
        // oConfig and the ids that every handler reads.
        initControls();

        //events SyncInventaireActivity
        btnLocations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateLocations();
            }
        });

        btnManufact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMaitreManufact();
            }
        });

        btnInsumos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMatieresPremieres();
            }
        });

        btnProduits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateMaitreProduits();
            }
        });

        btnPrd2Invent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                synchroInventaire();
            }
        });

        btnSendInvent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendInventaire2Calbefen();
            }
        });

        btnBarcodes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateBarcodes();
            }
        });

        btnFin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortie();
            }
        });
    }//fin protected void onResume()

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the tracker that initControls creates and starts on resume.
        gps.gpsStop();
    }

    private void initControls() {
        //1- obtention des préférences usager "persistantes"
        if (oConfig == null) {
            oConfig = new Configuration(this);
        }
        if (oTools == null) {
            // The cast requires the app's Application object to be an Outils; otherwise the first
            // resume fails with a ClassCastException.
            oTools = (Outils) getApplication();
        }
        if (gps == null) {
            gps = new Traqueur(this); //instancier la classe de gestion de gps
        }
        // Coordinates are requested on every resume, not only when the activity is created.
        gps.getCoordonnees(); //obtention des coordonnées gps.
        // The result is not kept here; each refresh method asks for the connection state again
        // when it decides whether its button is enabled.
        oTools.isConnected();
        idCompagnie = oConfig.getParam("idCompagnie");
        idEntrepot = oConfig.getParam("idEntrepot");
        String valeur2Savoir = oConfig.getParam("nomEntrepot");
        String nomUsager = oConfig.getParam("nomUsager"); //récup. afin de l'afficher
        //---------
        if (tvEntrepot == null) {
            tvEntrepot = (TextView) findViewById(R.id.tv_inv_sync_entrepot);
        }
        if (tvUser == null) {
            tvUser = (TextView) findViewById(R.id.tv_inv_sync_user);
        }
        // Null or empty values leave the header text as the layout set it.
        if (valeur2Savoir != null && !valeur2Savoir.isEmpty()) {
            tvEntrepot.setText(valeur2Savoir);
        }
        if (nomUsager != null && !nomUsager.isEmpty()) {
            tvUser.setText(nomUsager);
        }
        if (btnLocations == null) {
            btnLocations = (Button) findViewById(R.id.btn_inv_locations);
        }
        if (btnManufact == null) {
            btnManufact = (Button) findViewById(R.id.btn_inv_manufact);
        }
        if (btnProduits == null) {
            btnProduits = (Button) findViewById(R.id.btn_inv_produits);
        }
        if (btnInsumos == null) {
            btnInsumos = (Button) findViewById(R.id.btn_inv_raw_materials);
        }
        if (btnPrd2Invent == null) {
            btnPrd2Invent = (Button) findViewById(R.id.btn_sync_prd2invent);
        }
        if (btnSendInvent == null) {
            btnSendInvent = (Button) findViewById(R.id.btn_inv_sync_invent);
        }
        if (btnBarcodes == null) {
            btnBarcodes = (Button) findViewById(R.id.btn_sync_barcodes);
        }
        if (btnFin == null) {
            btnFin = (Button) findViewById(R.id.btn_inv_sync_fin);
        }
        // Relabels every button from local counts, so returning to the screen shows what earlier
        // syncs stored.
        refreshBtns();
    }//fin private void initControls()

    private void updateBarcodes() {
        if (oTools.isConnected()) {
            // Empties the stored barcode date before loading; an empty value fails the
            // ten-character check in refreshBtnBarCodes, so the label shows only the count unless
            // a new date is written before the refresh.
            oConfig.setParam("updateBarcodes", "");
            Produits oProduiten = new Produits(contexte);
            oProduiten.loadBarcodes(new InterfaceBooleenne() {
                @Override
                public void wasMade(boolean fait) {
                    // Products, supplies and barcodes refresh their button only when fait is
                    // true. All five show their toast only then.
                    if (fait) {
                        refreshBtnBarCodes();
                        oTools.msgToast(contexte, contexte.getString(R.string.sync_barcodes_updated), true);
                    }
                }
            });

        }//end if isConnected
    }

    private void updateLocations() {
        Log.d(TAGLOG, "entro a updateLocations!!");
        // Unlike the other master-data loads, this one also needs a warehouse id, because the
        // loader is given idEntrepot; with no id or no connection the click does nothing.
        if (idEntrepot != null && !idEntrepot.isEmpty() && oTools.isConnected()) {
            Emplacements oLocations = new Emplacements(contexte);
            oLocations.loadEmplacements(idEntrepot, new InterfaceBooleenne() {
                @Override
                public void wasMade(boolean fait) {
                    refreshBtnEmplacements();
                    if (fait) {
                        oTools.msgToast(contexte, contexte.getString(R.string.sync_locations_updated), true);
                    }
                }
            });
        }
    } //fin private void updateLocations()

    private void updateMaitreManufact() {
        Log.d(TAGLOG, "entro a updateMaitreManufact!!");
        // When offline the click is silently ignored, with no toast; the same holds for products,
        // supplies and barcodes.
        if (oTools.isConnected()) {
            Manufacturiers oManufact = new Manufacturiers(contexte);
            oManufact.loadManufacturiers(new InterfaceBooleenne() {
                @Override
                public void wasMade(boolean fait) {
                    refreshBtnManufac();
                    if (fait) {
                        oTools.msgToast(contexte, contexte.getString(R.string.sync_manufact_updated), true);
                    }
                }
            });
        }
    }//fin private void updateMaitreManufact()

    private void updateMaitreProduits() {
        Log.d(TAGLOG, "entro a updateMaitreProduits!!");
        if (oTools.isConnected()) {
            Produits oProduiten = new Produits(contexte);
            oProduiten.loadProduits(new InterfaceBooleenne() {
                @Override
                public void wasMade(boolean fait) {
                    if (fait) {
                        refreshBtnProduits();
                        oTools.msgToast(contexte, contexte.getString(R.string.sync_products_updated), true);
                    }
                }
            });
        }
    } //fin private void updateMaitreProduits()

    private void updateMatieresPremieres() {
        Log.d(TAGLOG, "entro a updateMatieresPremieres!!");
        if (oTools.isConnected()) {
            Produits oProduiten = new Produits(contexte);
            oProduiten.loadSupplies(new InterfaceBooleenne() {
                @Override
                public void wasMade(boolean fait) {
                    if (fait) {
                        refreshBtnMatieres();
                        oTools.msgToast(contexte, contexte.getString(R.string.sync_insumos_updated), true);
                    }
                }
            });
        }
    } //fin private void updateMatieresPremieres()

    /**
     * Sends pending entries first and reloads the inventory to take only after that send succeeds;
     * if the send reports failure, nothing is reloaded. With no entries the reload starts at once.
     */
    private void synchroInventaire() {
        int totItemsInvt;
        Inventaire oInventaire = new Inventaire(contexte, 2, idCompagnie, idEntrepot);
        // Counts items entered locally but not yet sent, the same count refreshBtnSendInv shows on
        // the send button.
        totItemsInvt = oInventaire.compterItemsEntres(); //items entrés dans l'inventaire à envoyer
        Log.d(TAGLOG, "synchroInventaire() -> totItemsInvt=" + totItemsInvt);
        if (totItemsInvt > 0) { //il y a des items entrés d'entrepris, donc on peut en envoyer...
            oTools.msgToast(contexte, contexte.getString(R.string.msg_synchronizing), true);
            // Sending goes through a second Inventaire built with the same arguments as the one
            // used for counting.
            Inventaire myInvt = new Inventaire(contexte, 2, idCompagnie, idEntrepot);
            myInvt.sendInventaire2Calbefen(new InterfaceBooleenne() {
                @Override
                public void wasMade(boolean fait) {
                    Log.d(TAGLOG, "synchroInventaire() -> fait=" + fait);
                    if (fait) {
                        refreshBtnSendInv();
                        try {
                            // Waits half a second after a successful send before starting the
                            // reload; an interruption skips the reload and only prints the stack
                            // trace.
                            Thread.sleep(500);
                            updateInventaire();
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            });

        } else { //s'il n'y a pas d'items entrés, on peut aller synchroniser ce qu'on doit ramasser...
            updateInventaire();
        }
    }

    private void updateInventaire() {
        Log.d(TAGLOG, "(loadInventaire) entro a updateInventaire!!");
        // Requires both ids and a connection; otherwise nothing happens, not even the toast, which
        // is why a send in synchroInventaire can succeed without a reload following.
        if (idCompagnie != null && !idCompagnie.isEmpty() && idEntrepot != null && !idEntrepot.isEmpty() && oTools.isConnected()) {
            oTools.msgToast(contexte, contexte.getString(R.string.msg_synchronizing), true);
            // updateInventaire can be reached from the send callback, whose thread is not fixed
            // here; posting to the main looper starts the load, and therefore its toasts and
            // button refresh, from the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    //ici le code à exécuter qui va sur le thread UI
                    Inventaire oThisInvent = new Inventaire(contexte, 2, idCompagnie, idEntrepot);
                    oThisInvent.loadInventaire(new InterfaceBooleenne() {
                        @Override
                        public void wasMade(boolean fait) {
                            if (fait) {
                                refreshBtnPrisInv();
                                oTools.msgToast(contexte, contexte.getString(R.string.sync_invent_updated), true);
                            }
                        }
                    });
                }
            });

        }
    } // fin private void updateInventaire()

    private void sendInventaire2Calbefen() {
        // Same guard as updateInventaire; when it fails the click gives no feedback.
        if (idCompagnie != null && !idCompagnie.isEmpty() && idEntrepot != null && !idEntrepot.isEmpty() && oTools.isConnected()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    //ici le code à exécuter qui va sur le thread UI
                    oTools.msgToast(contexte, contexte.getString(R.string.msg_synchronizing), true);
                    Inventaire oThisInvent = new Inventaire(contexte, 2, idCompagnie, idEntrepot);
                    oThisInvent.sendInventaire2Calbefen(new InterfaceBooleenne() {
                        @Override
                        public void wasMade(boolean fait) {
                            if (fait) {
                                refreshBtnSendInv(); //s'assurer de maj le bouton décrémenter/incrémenter le total à envoyer à 0...
                            }
                        }
                    });
                }
            });

        }
    } // fin private void sendInventaire2Calbefen()

    //-------------

    private void refreshBtns() {
        // Each refresh builds a new helper and reads the local count again, so calling all seven
        // costs seven queries.
        refreshBtnManufac();
        refreshBtnEmplacements();
        refreshBtnMatieres();
        refreshBtnProduits();
        refreshBtnBarCodes();
        refreshBtnPrisInv();
        refreshBtnSendInv();
    }

    /**
     * Label rule shared by the refresh methods: with 42 stored manufacturers and a stored update
     * value of 19 characters, the text becomes the program label followed by " [42→" plus the
     * first ten characters and "]"; with no usable value it is " [42]", and with a count of zero
     * just the label.
     */
    private void refreshBtnManufac() {
        String codeProg;
        String texteBouton;
        String dateLastUpdate;
        boolean connecto = oTools.isConnected();
        Manufacturiers oManufact = new Manufacturiers(this);
        int tot2prnd = oManufact.compterManufacturiers();
        codeProg = getString(R.string.sync_mai_manufact);
        if (tot2prnd > 0) {
            dateLastUpdate = oConfig.getParam("updateManufact");
            texteBouton = codeProg + " [" + tot2prnd;
            // The length check guards substring, which would throw for a value shorter than ten
            // characters.
            if (dateLastUpdate != null && dateLastUpdate.length() >= 10) {
                texteBouton += "→" + dateLastUpdate.substring(0, 10);
            }
            texteBouton += "]";
        } else {
            texteBouton = codeProg;
        }
        btnManufact.setText(texteBouton);
        // Enabled only follows the connection, so a button stays usable with a zero count in order
        // to fetch the first data.
        btnManufact.setEnabled(connecto);
    }

    private void refreshBtnEmplacements() {
        boolean connecto = oTools.isConnected();
        int tot2prnd;
        String codeProg;
        String texteBouton;
        String dateLastUpdate;
        Emplacements oLocations = new Emplacements(this);
        tot2prnd = oLocations.compterEmplacements(); //<- analyse le ds/dd local
        codeProg = getString(R.string.sync_locations);
        // The plain label is kept when the count is zero or negative.
        texteBouton = codeProg;
        if (tot2prnd > 0) {
            dateLastUpdate = oConfig.getParam("updateEmplacements");
            texteBouton = codeProg + " [" + tot2prnd;
            if (dateLastUpdate != null && dateLastUpdate.length() >= 10) {
                texteBouton += "→" + dateLastUpdate.substring(0, 10);
            }
            texteBouton += "]";
        }
        btnLocations.setText(texteBouton);
        btnLocations.setEnabled(connecto);
    }

    private void refreshBtnMatieres() {
        String codeProg;
        String texteBouton;
        String dateLastUpdate;
        boolean connecto = oTools.isConnected();
        int tot2prnd;
        Produits oProds = new Produits(this);
        tot2prnd = oProds.compterSupplies();
        codeProg = getString(R.string.sync_raw_mat);
        if (tot2prnd > 0) {
            // The stored date is looked up under this exact key; a value saved under a differently
            // cased key would not appear in the label.
            dateLastUpdate = oConfig.getParam("UpdateSupplies");
            texteBouton = codeProg + " [" + tot2prnd;
            if (dateLastUpdate != null && dateLastUpdate.length() >= 10) {
                texteBouton += "→" + dateLastUpdate.substring(0, 10);
            }
            texteBouton += "]";
        } else {
            texteBouton = codeProg;
        }
        btnInsumos.setText(texteBouton);
        btnInsumos.setEnabled(connecto);
    }

    private void refreshBtnProduits() {
        String codeProg;
        String texteBouton;
        String dateLastUpdate;
        boolean connecto = oTools.isConnected();
        int tot2prnd;
        Produits oProds = new Produits(this);
        tot2prnd = oProds.compterProduits();

        codeProg = getString(R.string.sync_mai_prd);
        if (tot2prnd > 0) {
            dateLastUpdate = oConfig.getParam("updateProduits");
            texteBouton = codeProg + " [" + tot2prnd;
            if (dateLastUpdate != null && dateLastUpdate.length() >= 10) {
                texteBouton += "→" + dateLastUpdate.substring(0, 10);
            }
            texteBouton += "]";
        } else {
            texteBouton = codeProg;
        }
        btnProduits.setText(texteBouton);
        btnProduits.setEnabled(connecto);
    }

    /**
     * Same label rule as the other master-data buttons, but this method sets only the text, never
     * the enabled state.
     */
    private void refreshBtnBarCodes() {
        String codeProg;
        String texteBouton;
        String dateLastUpdate;
        int tot2prnd;
        boolean connecto = oTools.isConnected(); //future use
        Produits oProduiten = new Produits(this);
        tot2prnd = oProduiten.compterBarcodes(); //<- analyse le ds/dd local

        codeProg = getString(R.string.lbl_barcodes);
        if (tot2prnd > 0) {
            dateLastUpdate = oConfig.getParam("updateBarcodes");
            texteBouton = codeProg + " [" + tot2prnd;
            if (dateLastUpdate != null && dateLastUpdate.length() >= 10) {
                texteBouton += "→" + dateLastUpdate.substring(0, 10);
            }
            texteBouton += "]";
        } else {
            texteBouton = codeProg;
        }
        btnBarcodes.setText(texteBouton);
    } //fin private void refreshBtnBarCodes()

    private void refreshBtnPrisInv() {
        int tot2prnd;
        String codeProg;
        String texteBouton;
        String dateLastUpdate;
        Log.d(TAGLOG, "refreshBtnPrisInv(0) ...");
        boolean connecto = oTools.isConnected();
        Inventaire oInvent = new Inventaire(contexte, 2, idCompagnie, idEntrepot);
        // Counts the records of the inventory to take, unlike compterItemsEntres, which counts
        // entered items awaiting sending.
        tot2prnd = oInvent.compterRecords(); //<- analyse le ds/dd local
        Log.d(TAGLOG, "refreshBtnPrisInv(1): totPrd2Invent=" + tot2prnd);
        codeProg = getString(R.string.sync_inv2take);
        texteBouton = codeProg;
        if (tot2prnd > 0) {
            // A value of at least ten characters under this key adds the date part; otherwise the
            // label keeps only the count.
            dateLastUpdate = oConfig.getParam("updateinventaire");
            texteBouton = codeProg + " [" + tot2prnd;
            if (dateLastUpdate != null && dateLastUpdate.length() >= 10) {
                texteBouton += "→" + dateLastUpdate.substring(0, 10);
            }
            texteBouton += "]";
        }
        btnPrd2Invent.setText(texteBouton);
        btnPrd2Invent.setEnabled(connecto);
    }

    /**
     * Shows how many entered items wait to be sent; no date is appended to this label.
     */
    private void refreshBtnSendInv() { //bouton d'envoi du total amassé
        boolean connecto = oTools.isConnected();
        String codeProg;
        String texteBouton;
        int tot2prnd;
        Log.d(TAGLOG, "refreshBtnSendInv(0)...");
        Inventaire oInvent = new Inventaire(contexte, 2, idCompagnie, idEntrepot);
        tot2prnd = oInvent.compterItemsEntres(); // analyse le ds/dd local
        codeProg = getResources().getString(R.string.sync_fermer_invent);
        if (tot2prnd > 0) {
            texteBouton = codeProg + " [" + tot2prnd + "]";
        } else {
            texteBouton = codeProg;
        }
        btnSendInvent.setText(texteBouton);
        // Sending needs both a connection and something to send: connected with 0 items gives a
        // disabled button, connected with 3 items an enabled one labelled with "[3]".
        connecto = connecto && (tot2prnd > 0);
        btnSendInvent.setEnabled(connecto);
    }

    private void sortie() {
        // Closes the screen; onDestroy then stops the GPS tracker.
        finish();
    }
}
