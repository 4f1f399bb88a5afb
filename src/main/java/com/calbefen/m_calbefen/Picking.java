/*
 * Keeps a local SQLite copy of pick-and-drop work orders (headers in hdrPickering, lines in
 * detPickering) and of the warehouse's pickers, and keeps it in step with the remote Calbefen
 * service through Transmission2Calbefen calls that answer through callbacks. downloadWorkorder
 * first clears the previous session, then has loadWorkorder write the received JSON inside a
 * Synchroniser background task. ramasserItem raises a line's picked quantity, and
 * deposerItemsDansQuai moves picked quantities to deposited for a dock. envoyerStatus2Calbefen
 * reports header statuses and deposited lines; once the server confirms, it advances statuses,
 * moves deposited into sent and purges status-5 documents. Many query methods return open cursors
 * that the caller must close.
 */
package com.calbefen.m_calbefen;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Permet de ramasser et déposer tous types de produits dans un système de
 * livraison.
 */
public class Picking {
	/**
	 * Outcome flag shared by downloadWorkorder, signOut and their callbacks; each of those methods
	 * resets it to false before starting.
	 */
	private boolean fait = false;
	/**
	 * Application object, obtained by casting the application context, used for text conversion of
	 * server replies and for toasts.
	 */
	private Outils oTools;
	private Traqueur gps;
	private Context contexte;
	private Configuration oConfig;
	/**
	 * Warehouse id read once from Configuration in the constructor; every warehouse-scoped query
	 * and every server request of this instance uses this value.
	 */
	private String idEntrepot;
	private String idCompagnie;
	private String strAux;

	private final String TAGLOG = Picking.class.getSimpleName();

	/**
	 * The application context must be an Outils, or the cast throws ClassCastException; the
	 * constructor fills the helpers and loads the warehouse and company ids.
	 */
	Picking(Context moncontexte) {
		fait = false;
		contexte = moncontexte;
		if (oTools == null) {
			oTools = (Outils) moncontexte.getApplicationContext();
		}
		if (oConfig == null) {
			oConfig = new Configuration(moncontexte);
		}
		if (gps == null) {
			gps = new Traqueur(moncontexte);
		}
		gps.getCoordonnees();
		// Both ids are read only here, so a configuration change made later is not seen by an
		// existing instance.
		idCompagnie = oConfig.getParam("idCompagnie");
		idEntrepot = oConfig.getParam("idEntrepot");
	}

	// Télécharge tous les documents du cueilleurs à partir de Calbefen.
	public boolean downloadWorkorder(String pIdPicker,
			final InterfaceBooleenne p_ilEstFini) {
		// The returned value is whatever fait holds when this method exits, because fait is only
		// set inside the server callback; the outcome is also reported through p_ilEstFini.
		Log.d(TAGLOG, "downloadWorkorder(0)...");
		fait = false;

		// A null or empty picker id does nothing and returns false.
		if (pIdPicker != null && !pIdPicker.isEmpty()) {
			// Nettoyer toutes traces de documents du cueilleurs avant
			// d'acceuillir les nouveaux.
			nettoyerCueillettes();
			JSONObject oJsonParamsFct = new JSONObject();
			try {
				oJsonParamsFct.put("idEntrepot", idEntrepot);
				oJsonParamsFct.put("idPicker", pIdPicker);

				new Transmission2Calbefen(contexte, 3, 5, "getWorkorder",
						oJsonParamsFct, 3, new InterpreteResultat() {
							@Override
							public void interpreter(String strWorkorders) {
								try {
									// Mode "1" of Synchroniser runs loadWorkorder off the main
									// thread; get() blocks this callback until the load has
									// finished and yields its boolean.
									Synchroniser oUpdateAll = (Synchroniser) (new Synchroniser())
											.execute("1", strWorkorders);
									fait = oUpdateAll.get();
									Log.d(TAGLOG,
											"downloadWorkorder(2) -> fait="
													+ fait);

									if (p_ilEstFini != null) {
										// The listener is told the load result before the status
										// report below is started.
										p_ilEstFini.wasMade(fait);
									}
									if (fait) {
										// A successful load leaves new headers at status 0;
										// reporting right away sends them as status 1 and, on
										// confirmation, moves them to 1 locally.
										envoyerStatus2Calbefen();
									}
								} catch (ExecutionException eExec) {
									Log.d(TAGLOG,
											"downloadWorkorder():interpreter() -> ExecutionException: "
													+ eExec.getMessage());
									if (p_ilEstFini != null) {
										// The listener gets false when the background load failed
										// or was interrupted, so it is told of every outcome of a
										// started load.
										p_ilEstFini.wasMade(false);
									}
								} catch (InterruptedException eInter) {
									Log.d(TAGLOG,
											"downloadWorkorder():interpreter() -> InterruptedException: "
													+ eInter.getMessage());
									if (p_ilEstFini != null) {
										p_ilEstFini.wasMade(false);
									}
								}
							}
						});
			} catch (JSONException e) {
				Log.d(TAGLOG, "downloadWorkorder() -> JSONException: "
						+ e.getMessage());
			}
		}
		return fait;
	}

	/**
	 * Expects a JSON object keyed by delivery id, each value holding the header fields and an
	 * "items" object of lines. Returns true only when at least one header was written and the
	 * transaction committed.
	 */
	private boolean loadWorkorder(String pStrWorkorders) {
		int intNbrDocs = 0;

		if (pStrWorkorders != null && !pStrWorkorders.isEmpty()) {
			// The string is known to be non-empty here, so taking its first character cannot fail;
			// anything not starting with "{" is ignored and yields false.
			String strTest = pStrWorkorders.substring(0, 1);
			if (strTest.equals("{")) {
				// Synchroniser la base locale en SQLITE.
				BdCalbefen bd = new BdCalbefen(contexte);
				SQLiteDatabase dbMW = bd.getDbMW();
				// All header and line inserts share one transaction, so a JSON error partway
				// through leaves none of this batch in the database.
				dbMW.beginTransactionNonExclusive();
				try {

					// INSERTION DU HEADER.
					String strCmd2InserHdr = "INSERT OR REPLACE INTO hdrPickering ( "
							+ "typeDocu, noDocument, keyLiv, nomTypeDoc, idClient, nomClient, dateAss, heure, "
							+ "swRush, idDock, quai, swRemisage ) "
							+ "VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ? );";
					SQLiteStatement oHRequetLivraisons = dbMW
							.compileStatement(strCmd2InserHdr);

					// INSERTION DU DETAIL.
					String strCmd2InserDet = "INSERT OR REPLACE INTO detPickering ( "
							+ "typeDocu, noDocument, idItem, item, idEmplacement, qteDemande ) "
							+ "VALUES ( ?, ?, ?, ?, ?, ? );";
					SQLiteStatement oDRequetLivraisons = dbMW
							.compileStatement(strCmd2InserDet);

					// MISE A JOUR DES PICKINGS.
					JSONObject oJsonLivraisons = new JSONObject(pStrWorkorders);
					// Only the values are used; the keys of the outer object are not stored.
					Iterator<String> ilLivraisonIds = oJsonLivraisons.keys();
					while (ilLivraisonIds.hasNext()) {
						JSONObject oJsonLivraison = oJsonLivraisons
								.getJSONObject(ilLivraisonIds.next());

						// getString throws JSONException when a field is missing, which sends
						// control to the catch below and rolls back the whole batch.
						String strIdLivraison = oJsonLivraison
								.getString("typeDoc");
						String strNumDoc = oJsonLivraison.getString("noDocu");
						String strCriteres = oJsonLivraison
								.getString("keyLiv");
						String nomTypeDoc = oJsonLivraison
								.getString("nomTypeDoc");
						String strIdClient = oJsonLivraison
								.getString("idClient");
						String strNomClient = oJsonLivraison
								.getString("nomClient");
						String strDate = oJsonLivraison.getString("dateAss");
						String strHeure = oJsonLivraison.getString("heureAss");
						String strIdDock = oJsonLivraison.getString("dock");
						String strQuai = oJsonLivraison.getString("quai");
						String strSwRush = oJsonLivraison.getString("rush");
						String strSwRemisage = oJsonLivraison
								.getString("swRemisage");
						// Each header must carry an "items" object, even if empty; a missing one
						// also aborts the batch.
						JSONObject oJsonItems = oJsonLivraison
								.getJSONObject("items");

						// Type and number are trimmed because together they are the key used by
						// every later lookup, and the line rows below reuse the trimmed values.
						strIdLivraison = strIdLivraison.trim();
						strNumDoc = strNumDoc.trim();
						int intRush = 0;
						// An empty rush value counts as 0, so Integer.valueOf below gets a number;
						// a non-numeric value makes it throw NumberFormatException, which this
						// method does not catch.
						if (strSwRush == null || strSwRush.isEmpty()) {
							strSwRush = "0";
						}
						intRush = Integer.valueOf(strSwRush);
						// Zero or negative rush is stored as "9", any positive value as its plain
						// decimal text; for example "03" becomes "3", "0" becomes "9" and "-2"
						// becomes "9". Queries order by swRush, so "9" sorts after the positive
						// single-digit values.
						if (intRush <= 0) {
							strSwRush = "9";
						} else {
							strSwRush = String.valueOf(intRush);
						}

						oHRequetLivraisons.bindString(1, strIdLivraison);
						oHRequetLivraisons.bindString(2, strNumDoc);
						oHRequetLivraisons.bindString(3, strCriteres);
						oHRequetLivraisons.bindString(4, nomTypeDoc);
						oHRequetLivraisons.bindString(5, strIdClient);
						oHRequetLivraisons.bindString(6, strNomClient);
						oHRequetLivraisons.bindString(7, strDate);
						oHRequetLivraisons.bindString(8, strHeure);
						oHRequetLivraisons.bindString(9, strSwRush);
						oHRequetLivraisons.bindString(10, strIdDock);
						oHRequetLivraisons.bindString(11, strQuai);
						oHRequetLivraisons.bindString(12, strSwRemisage);
						oHRequetLivraisons.execute();
						// Clearing bindings lets the one compiled statement be reused for the next
						// header.
						oHRequetLivraisons.clearBindings();
						intNbrDocs++;

						Iterator<String> ilItemIds = oJsonItems.keys();
						while (ilItemIds.hasNext()) {
							JSONObject oJsonItem = oJsonItems
									.getJSONObject(ilItemIds.next());

							String strIdItem = oJsonItem.getString("idItem");
							String strItem = oJsonItem.getString("item");
							String strIdEmplacement = oJsonItem
									.getString("idEmplacement");
							String strQteDemande = oJsonItem.getString("qte");

							// Each line is stored under its header's trimmed type and number, so
							// the join in every query matches them.
							oDRequetLivraisons.bindString(1, strIdLivraison);
							oDRequetLivraisons.bindString(2, strNumDoc);
							oDRequetLivraisons.bindString(3,
									strIdItem.trim());
							oDRequetLivraisons.bindString(4, strItem);
							oDRequetLivraisons.bindString(5,
									strIdEmplacement.trim());
							// The requested quantity is bound as text as received; picked,
							// deposited and sent quantities are not set here.
							oDRequetLivraisons.bindString(6, strQteDemande);
							oDRequetLivraisons.execute();
							oDRequetLivraisons.clearBindings();

						}
					}
					// Commit, then release the connection; a commit happens only when every header
					// and line parsed.
					dbMW.setTransactionSuccessful();
					dbMW.endTransaction();
					dbMW.close();
					bd.close();

				} catch (JSONException e) {
					Log.d(TAGLOG, "loadWorkorder() -> JSONException: "
							+ e.getMessage());
					// Resetting the count makes the method return false after a rollback, even if
					// some headers had been written before the error.
					intNbrDocs = 0;
					// Ending the transaction without setTransactionSuccessful rolls back
					// everything inserted in this call.
					dbMW.endTransaction();
					dbMW.close();
					bd.close();
				}
			}
		}
		return (intNbrDocs > 0);
	}

	/**
	 * Hands back to the server the documents that are not started (status 0 or 1) or that are at
	 * status 2 or 3 with no line holding a picked or deposited quantity, then deletes them locally
	 * once the server confirms.
	 */
	public void signOut() {
		String strHdr = "";

		Log.d(TAGLOG, "signOut(0)...");
		fait = false;
		String strCmd2GetLivraisons = "Select keyLiv, status, hdrPickering.typeDocu, hdrPickering.noDocument, idItem, idEmplacement, qteDemande, qteRamasse, qteDepose, qteEnvoye ";
		strCmd2GetLivraisons += "From hdrPickering ";
		strCmd2GetLivraisons += "Inner Join detPickering on hdrPickering.typeDocu=detPickering.typeDocu and hdrPickering.noDocument=detPickering.noDocument ";
		// The NOT EXISTS subquery keeps a status-2 or status-3 document only when none of its
		// lines has anything picked or deposited, so documents with goods in hand stay on the
		// device.
		strCmd2GetLivraisons += "Where status=0 or status=1 or ( ( status=2 or status=3 ) and not exists ( Select 1 From detPickering det Where det.typeDocu=hdrPickering.typeDocu and det.noDocument=hdrPickering.noDocument and ( det.qteRamasse>0 or det.qteDepose>0 ) ) ) ;";
		BdCalbefen bd = new BdCalbefen(contexte);
		Cursor cursLivraisons = bd.query(strCmd2GetLivraisons, null);
		if (cursLivraisons != null && cursLivraisons.moveToFirst()) {
			// 1. Créer la liste des clés de livraison à envoyer à Calbefen,
			// avec le status remis à zéro.
			strHdr = "";
			// The query joins header and lines, so a document contributes one "keyLiv|0" entry per
			// line; for example two lines of K1 and one of K2 give "K1|0$00$K1|0$00$K2|0".
			do {
				String strClesLiv = "";

				strClesLiv = cursLivraisons.getString(0);
				cursLivraisons.getInt(1);
				String strIdPickUp = cursLivraisons.getString(4);

				String strNuplet = strClesLiv + "|0";
				if (strHdr.isEmpty()) {
					strHdr = strNuplet;
				} else {
					strHdr += "$00$" + strNuplet;
				}

			} while (cursLivraisons.moveToNext());

			// The cursor is closed before the request, because the callback runs its own query.
			if (!cursLivraisons.isClosed())
				cursLivraisons.close();
			Log.d(TAGLOG, "signOut(1): strHdr=" + strHdr);

			if (!strHdr.isEmpty()) {
				JSONObject oJsonParamsFct = null;
				try {
					oJsonParamsFct = new JSONObject();
					oJsonParamsFct.put("idEntrepot", idEntrepot);
					// The picker sent is the configured user id, not a parameter of this method.
					oJsonParamsFct.put("idPicker", oConfig.getParam("idUsager"));
					oJsonParamsFct.put("strHdr", strHdr);
					oJsonParamsFct.put("strDet", "");
					Log.d(TAGLOG, "signOut(2): jsonParamsFunction="
							+ oJsonParamsFct.toString());

					// The full status string goes in strHdr with an empty strDet, so no line
					// quantities are reported by this call.
					new Transmission2Calbefen(contexte, 3, 5,
							"setStatusPickering", oJsonParamsFct, 1,
							new InterpreteResultat() {
								@Override
								public void interpreter(String strResultat) {
									String nStrResultat = "";
									try {
										nStrResultat = oTools
												.badUtf2ascci(strResultat);
										Log.d(TAGLOG, "signOut(3): strResultat="
												+ nStrResultat);
										if (nStrResultat != null
												&& !nStrResultat.isEmpty()) {
											JSONObject jsonSortie = new JSONObject(
													nStrResultat);
											// The server reply must be a JSON object whose "fait"
											// field, once trimmed, is an integer; only 1 triggers
											// the local deletion.
											Integer intFait = Integer
													.parseInt(jsonSortie
															.getString("fait")
															.trim());
											if (intFait == 1) {
												// The selection is run again at reply time with the
												// same filter, so a document that got a pick or
												// deposit after the request was sent no longer
												// qualifies and is kept.
												String strCmd2GetLivraisons = "Select keyLiv, status, hdrPickering.typeDocu, hdrPickering.noDocument, idItem, idEmplacement, qteDemande, qteRamasse, qteDepose, qteEnvoye ";
												strCmd2GetLivraisons += "From hdrPickering ";
												strCmd2GetLivraisons += "Inner Join detPickering on hdrPickering.typeDocu=detPickering.typeDocu and hdrPickering.noDocument=detPickering.noDocument ";
												strCmd2GetLivraisons += "Where status=0 or status=1 or ( ( status=2 or status=3 ) and not exists ( Select 1 From detPickering det Where det.typeDocu=hdrPickering.typeDocu and det.noDocument=hdrPickering.noDocument and ( det.qteRamasse>0 or det.qteDepose>0 ) ) ) ;";
												BdCalbefen bd = new BdCalbefen(
														contexte);
												Cursor cursLivraisons = bd
														.query(strCmd2GetLivraisons,
																null);
												if (cursLivraisons != null
														&& cursLivraisons
																.moveToFirst()) {
													// A fresh helper gives a writable connection for the
													// deletion transaction.
													bd = new BdCalbefen(contexte);
													SQLiteDatabase dbMW = bd
															.getDbMW();
													dbMW.beginTransactionNonExclusive();

													// Enlever le header.
													String strCmd2DeleteHdr = "DELETE FROM hdrPickering WHERE typeDocu=? and noDocument=?;";
													SQLiteStatement oSRequetLivraisons = dbMW
															.compileStatement(strCmd2DeleteHdr);

													// Enlever le détail.
													String strCmd2DelDet = "DELETE FROM detPickering WHERE typeDocu=? and noDocument=?;";
													SQLiteStatement oSRequetProduits = dbMW
															.compileStatement(strCmd2DelDet);

													// A document with several lines appears several
													// times; its first row deletes the header and all
													// its lines, and its later rows find nothing to
													// delete.
													do {
														boolean bDelOK = false;

														String strTypeDocu = cursLivraisons
																.getString(2);
														String strNumDoc = cursLivraisons
																.getString(3);
														String strIdItem = cursLivraisons
																.getString(4);
														String strIdEmplacement = cursLivraisons
																.getString(5);
														int iQteDemande = cursLivraisons
																.getInt(8);
														int iQteRamasse = cursLivraisons
																.getInt(9);

														// Enlever l'entête du document.
														oSRequetLivraisons
																.bindString(1,
																		strTypeDocu);
														oSRequetLivraisons
																.bindString(2,
																		strNumDoc);
														bDelOK = oSRequetLivraisons
																.executeUpdateDelete() > 0;
														oSRequetLivraisons
																.clearBindings();

														// The lines are deleted only when the header delete
														// removed a row.
														if (bDelOK) {
															// Enlever le détail du document.
															oSRequetProduits
																	.bindString(
																			1,
																			strTypeDocu);
															oSRequetProduits
																	.bindString(
																			2,
																			strNumDoc);
															bDelOK = oSRequetProduits
																	.executeUpdateDelete() > 0;
															oSRequetProduits
																	.clearBindings();
														}

														// fait keeps the outcome of the last row processed.
														fait = bDelOK;

													} while (cursLivraisons
															.moveToNext());

													dbMW.setTransactionSuccessful();
													dbMW.endTransaction();
													dbMW.close();
													bd.close();
												}
												if (cursLivraisons != null
														&& !cursLivraisons.isClosed())
													cursLivraisons.close();
											}
										}
									} catch (JSONException eJson) {
										Log.d(TAGLOG,
												"signOut(): Linterpreter() -> JSONException: "
														+ eJson.getMessage());
									}
								}
							});

				} catch (JSONException e) {
					Log.d(TAGLOG, "signOut()-> JSONException: "
							+ e.getMessage());
				}
			}
		}
		// Closes the first cursor when the loop branch was skipped; when the branch ran it was
		// already closed above.
		if (cursLivraisons != null && !cursLivraisons.isClosed())
			cursLivraisons.close();
	}

	/**
	 * Enlever l'entête et le détail d'un document.
	 * 
	 * @return
	 */
	private boolean enlever1Document(String strTypeDoc, String strNoDock) {
		// Deletes a document's header, and its lines only when a header row was removed; returns
		// true only when both deletes removed at least one row.
		boolean bIsOk = false;
		BdCalbefen bd = new BdCalbefen(contexte);

		bIsOk = bd.deleteWhere("hdrPickering", "typeDocu=? And idDocument=?",
				new String[] { strTypeDoc, strNoDock }) > 0;

		if (bIsOk) {
			bIsOk = bd.deleteWhere("detPickering",
					"typeDocu=? And idDocument=?", new String[] { strTypeDoc,
							strNoDock }) > 0;
		}

		bd.close();

		return bIsOk;
	}

	/**
	 * Purges documents at status 5, which envoyerStatus2Calbefen sets after the server confirms a
	 * status-4 document. Returns true when at least one status-5 header was found, whatever each
	 * delete removed.
	 */
	public boolean enleverDocumentsFinis() {
		boolean bIsOk = false;
		// Selectionner les documents terminés et effacer leur entête et leur
		// détail.
		String strCmd = "Select typeDocu, noDocument From hdrPickering Where status=5 ;";
		BdCalbefen bd = new BdCalbefen(contexte);
		Cursor cur = bd.query(strCmd, null);
		if (cur != null && cur.moveToFirst()) {
			// The selecting cursor stays open on the first helper while a second helper opens the
			// write transaction.
			bd = new BdCalbefen(contexte);
			SQLiteDatabase dbMW = bd.getDbMW();
			dbMW.beginTransactionNonExclusive();

			// Enlever le header.
			String strCmd2DeleteHdr = "DELETE FROM hdrPickering WHERE typeDocu=? and noDocument=?;";
			SQLiteStatement oSRequetLivraisons = dbMW
					.compileStatement(strCmd2DeleteHdr);

			// Enlever le détail.
			String strCmd2DelDet = "DELETE FROM detPickering WHERE typeDocu=? and noDocument=?;";
			SQLiteStatement oSRequetProduits = dbMW
					.compileStatement(strCmd2DelDet);

			do {
				boolean bDelOK = false;

				String strTypeDocu = cur.getString(0);
				String strNumDoc = cur.getString(1);

				// Enlever l'entête des pickings finis.
				oSRequetLivraisons.bindString(1, strTypeDocu);
				oSRequetLivraisons.bindString(2, strNumDoc);
				bDelOK = oSRequetLivraisons.executeUpdateDelete() > 0;
				oSRequetLivraisons.clearBindings();

				// Lines are deleted only when the header delete removed a row, the same order
				// signOut uses.
				if (bDelOK) {
					// Enlever le détail du document.
					oSRequetProduits.bindString(1, strTypeDocu);
					oSRequetProduits.bindString(2, strNumDoc);
					bDelOK = oSRequetProduits.executeUpdateDelete() > 0;
					oSRequetProduits.clearBindings();
				}

			} while (cur.moveToNext());

			dbMW.setTransactionSuccessful();
			dbMW.endTransaction();
			dbMW.close();
			bd.close();

			// Success is set for having found finished documents, not for how many rows were
			// deleted.
			bIsOk = true;
		}
		if (!cur.isClosed())
			cur.close();

		return bIsOk;
	}

	/**
	 * Octenir le nombre de cueilleur disponible pour l'entrepôt courant.
	 * 
	 * @return
	 */
	public int countPickers() {
		// Counts the picker rows stored for this instance's warehouse; 0 when none are stored.
		int intNbrCueilleurs = 0;
		String[] strColonnes = { "count(*)" };
		String[] strParams = { idEntrepot };

		BdCalbefen bd = new BdCalbefen(contexte);
		Cursor etat = bd.getRecord("cueilleur", strColonnes, "idEntrepot=?",
				strParams, "", null, "");

		if (etat != null && etat.moveToFirst()) {
			intNbrCueilleurs = etat.getInt(0);
		}
		if (!etat.isClosed())
			etat.close();

		return intNbrCueilleurs;
	}

	/**
	 * Octenir le nombre de pickings selon un status particulier; 8 pour les
	 * pickings non terminés; sinon tous les pickings.
	 * 
	 * @param pIntStatus
	 * @return
	 */
	public int countPickering(int pIntStatus) {
		// 8 counts unfinished headers (status below 4), values below 8 count one exact status, and
		// 9 or more gives an empty filter that counts all headers. For example countPickering(2)
		// counts status=2 only, while countPickering(9) counts every header.
		int intNbrPickings = 0;
		String[] strColonnes = { "count(*)" };
		String[] strParams = {};

		String strFiltre = "";

		if (pIntStatus < 9) {
			strFiltre = (pIntStatus == 8) ? " status<4" : "status="
					+ String.valueOf(pIntStatus);
		}

		BdCalbefen bd = new BdCalbefen(contexte);
		Cursor etat = bd.getRecord("hdrPickering", strColonnes, strFiltre,
				strParams, "", null, "");

		if (etat != null && etat.moveToFirst()) {
			intNbrPickings = etat.getInt(0);
		}
		if (!etat.isClosed())
			etat.close();

		return intNbrPickings;
	}

	/**
	 * Vérifier s'il y a des pickings à pousser sur le serveur Cylab.
	 * 
	 * @return
	 */
	public boolean isPending2Send() {
		// True when the lines hold any picked or deposited quantity. An aggregate query without
		// GROUP BY always returns one row, so moveToFirst succeeds even when no line qualifies.
		boolean bEureka = false;
		String strCmd2GetLivraisons = "Select sum(qteRamasse) as qteRamasse, sum(qteDepose) as qteDepose ";
		strCmd2GetLivraisons += "From detPickering Where qteRamasse>0 or qteDepose>0;";

		BdCalbefen bd = new BdCalbefen(contexte);
		Cursor cursLivraisons = bd.query(strCmd2GetLivraisons, null);

		if (cursLivraisons != null && cursLivraisons.moveToFirst()) {
			int intRamasse = cursLivraisons.getInt(0);
			int intDepose = cursLivraisons.getInt(1);
			if (intRamasse + intDepose > 0) {
				bEureka = true;
			}
		}
		if (!cursLivraisons.isClosed())
			cursLivraisons.close();

		return bEureka;
	}

	/**
	 * Vérifier s'il reste des quantités à ramasser.
	 * 
	 * @return
	 */
	public boolean isPending2PickUp() {
		// Sums over all lines of all documents and is true when demand minus picked, deposited and
		// sent stays above zero; for example demand 10, picked 3, deposited 2 and sent 4 leave 1,
		// so the result is true.
		boolean bEureka = false;
		String strCmd2GetLivraisons = "Select sum(qteDemande) as qteDemande, sum(qteRamasse) as qteRamasse, sum(qteDepose) as qteDepose, sum(qteEnvoye) as qteEnvoye ";
		strCmd2GetLivraisons += "From detPickering;";

		BdCalbefen bd = new BdCalbefen(contexte);
		Cursor cursLivraisons = bd.query(strCmd2GetLivraisons, null);

		if (cursLivraisons != null && cursLivraisons.moveToFirst()) {
			int intRamasse;
			int intDepose;
			int intDemande = cursLivraisons.getInt(0);
			intRamasse = cursLivraisons.getInt(1);
			intDepose = cursLivraisons.getInt(2);
			int intEnvoye = cursLivraisons.getInt(3);
			if ((intDemande - intRamasse - intDepose - intEnvoye) > 0) {
				bEureka = true;
			}
		}
		if (!cursLivraisons.isClosed())
			cursLivraisons.close();

		return bEureka;
	}

	/**
	 * Vérifier s'il y a des quantités ramassées à déposer.
	 * 
	 * @return
	 */
	public boolean isPending2Deposit() {
		// True when any quantity is still picked and not yet deposited across all lines.
		boolean bEureka = false;
		String strCmd2GetLivraisons = "Select sum(qteRamasse) as qteRamasse From detPickering;";
		BdCalbefen bd = new BdCalbefen(contexte);
		Cursor cursLivraisons = bd.query(strCmd2GetLivraisons, null);

		if (cursLivraisons != null && cursLivraisons.moveToFirst()) {
			bEureka = (cursLivraisons.getInt(0) > 0);
		}
		if (!cursLivraisons.isClosed())
			cursLivraisons.close();

		return bEureka;
	}

	/**
	 * Obtenir le résumé de tous les pickings en attente d'exécution. Donc avant
	 * que l'opération soit complétée.
	 * 
	 * @return
	 */
	public Cursor getSummaryPickering() {
		// Gives one row per dock for headers at status 3 or below, with the earliest date, time
		// and rush and summed quantities; quai is not aggregated, so SQLite takes it from one row
		// of the group. The caller must close the cursor.
		String strCmd = "Select idDock, quai,  min(dateAss) as dateAss, min(heure) as heure, min(swRush) as rush, "
				+ "sum(qteDemande) as qteDemande, sum(qteRamasse) as qteRamasse, sum(qteDepose) as qteDepose , sum(qteEnvoye) as qteEnvoye ";
		strCmd += "From hdrPickering ";
		strCmd += "Inner Join detPickering on hdrPickering.typeDocu=detPickering.typeDocu and hdrPickering.noDocument=detPickering.noDocument ";
		strCmd += "Where hdrPickering.status<=3 ";
		strCmd += "group by idDock ";
		strCmd += "Order by swRush, dateAss, heure, idDock;";
		BdCalbefen bd = new BdCalbefen(contexte);
		Cursor curs = bd.query(strCmd, null);
		return curs;
	}

	/**
	 * Obtenir le résumé de tous les pickings en attente d'exécution. Donc avant
	 * que l'opération soit complétée.
	 * 
	 * @return
	 */
	public Cursor getSummaryDocuments() {
		// Builds the same per-dock summary as getSummaryPickering; the caller must close the
		// returned cursor.
		String strCmd = "Select idDock, quai,  min(dateAss) as dateAss, min(heure) as heure, min(swRush) as rush, "
				+ "sum(qteDemande) as qteDemande, sum(qteRamasse) as qteRamasse, sum(qteDepose) as qteDepose , sum(qteEnvoye) as qteEnvoye ";
		strCmd += "From hdrPickering ";
		strCmd += "Inner Join detPickering on hdrPickering.typeDocu=detPickering.typeDocu and hdrPickering.noDocument=detPickering.noDocument ";
		strCmd += "Where hdrPickering.status<=3 ";
		strCmd += "group by idDock ";
		strCmd += "Order by swRush, dateAss, heure, idDock;";
		BdCalbefen bd = new BdCalbefen(contexte);
		return bd.query(strCmd, null);
	}

	public void getCleLivraison4Docu(String strNoDoc,
			final InterfaceString iStr) {
		// strNoDoc must not be null, since isEmpty is called on it directly; an empty number sends
		// nothing and the callback is never invoked.
		if (!strNoDoc.isEmpty()) {
			String strIdPicker = oConfig.getParam("idUsager");

			JSONObject oJsonParamsFct = null;
			try {
				oJsonParamsFct = new JSONObject();
				oJsonParamsFct.put("idEntrepot", idEntrepot);
				oJsonParamsFct.put("idPicker", strIdPicker);
				oJsonParamsFct.put("noDocument", strNoDoc);

				new Transmission2Calbefen(contexte, 3, 5, "getCleLivraison",
						oJsonParamsFct, 1, new InterpreteResultat() {
							@Override
							public void interpreter(String strCleLivraison) {
								if (iStr != null) {
									// The listener receives the raw reply before it is checked, so
									// it also gets invalid or empty replies and must check them
									// itself.
									iStr.lireChaine(strCleLivraison);
								}
								Log.d(TAGLOG,
										"getCleLivraison4Docu(*): interpreter() -> getCleLivraison: strCleLivraison="
												+ strCleLivraison);
								// A reply that is null, empty or does not start with "{" is
								// treated as an unknown document and a toast is shown.
								if (strCleLivraison == null
										|| strCleLivraison.isEmpty()
										|| (!strCleLivraison.substring(0, 1)
												.equals("{"))) {
									oTools.msgToast(contexte, contexte
											.getString(R.string.msg_doc_invalilde),
											true);
								}
							}
						});
			} catch (JSONException e) {
				Log.d(TAGLOG, "getCleLivraison4Docu() -> JSONException: "
						+ e.getMessage());
			}
		}
	}

	public void confirmDocuments2Deliver(String strClesLiv,
			final InterfaceString iStr) {
		// Nothing is sent for a null or empty key string, and the listener is then never called.
		if (strClesLiv != null && !strClesLiv.isEmpty()) {
			String strIdPicker = oConfig.getParam("idUsager");

			JSONObject oJsonParamsFct = null;
			try {
				oJsonParamsFct = new JSONObject();
				oJsonParamsFct.put("idEntrepot", idEntrepot);
				oJsonParamsFct.put("idPicker", strIdPicker);
				oJsonParamsFct.put("strClesLivraison", strClesLiv);

				new Transmission2Calbefen(
						contexte,
						3,
						5,
						"confirmDocumentPickUps",
						oJsonParamsFct,
						1,
						new InterpreteResultat() {
							@Override
							public void interpreter(String strClesPasReussi) {
								Log.d(TAGLOG,
										"confirmDocuments2Deliver():interpreter() -> confirmDocumentPickUps: strClesPasReussi="
												+ strClesPasReussi);
								if (iStr != null) {
									// The reply is passed on unchanged; this method does not parse
									// it.
									iStr.lireChaine(strClesPasReussi);
								}
							}
						});
			} catch (JSONException e) {
				Log.d(TAGLOG, "confirmDocuments2Deliver() -> JSONException: "
						+ e.getMessage());
			}
		}
	}

	/**
	 * Obtenir tous les pickings reçus, selon un status particulié. S'il est
	 * tous, alors tous les pickings sont dans la liste quelque soit le status.
	 * 
	 * @param pIntStatus
	 * @return
	 */
	public Cursor getHrdDocus4Status(int pIntStatus) {
		// Passing 9 returns headers of every status; any other value filters on that exact status.
		// Rows are ordered by dock then document type, and the caller must close the cursor.
		String strCmd2GetLivraisons = "Select idDock, quai, dateAss, heure, typeDocu, noDocument, nomClient, swRemisage, swRush, status ";
		strCmd2GetLivraisons += "From hdrPickering ";

		if (pIntStatus != 9) {
			strCmd2GetLivraisons += "Where hdrPickering.status="
					+ String.valueOf(pIntStatus) + " ";
		}
		strCmd2GetLivraisons += "Order by idDock, hdrPickering.typeDocu;";

		BdCalbefen bd = new BdCalbefen(contexte);
		Cursor cursLivraisons = bd.query(strCmd2GetLivraisons, null);
		return cursLivraisons;
	}

	/**
	 * Obtenir le document correspond, en exécution.
	 * 
	 * @param pStrTypeDoc
	 * @param pStrNoDoc
	 * @return
	 */
	public Cursor getDocument(String pStrTypeDoc, String pStrNoDoc) {
		// Returns null when either key is null or empty; otherwise one row per line of the
		// document, with the header columns repeated on each and ordered by location.
		Cursor oCurDoc = null;
		if (pStrTypeDoc != null && !pStrTypeDoc.isEmpty()
				&& pStrNoDoc != null && !pStrNoDoc.isEmpty()) {
			String[] strParams = { pStrTypeDoc, pStrNoDoc };
			String strCmd = "Select ";
			strCmd += "idDock, quai, dateAss, heure, hdrPickering.typeDocu, hdrPickering.noDocument, idClient, nomClient, swRemisage, swRush, status, ";
			strCmd += "idItem, item, idEmplacement, qteDemande, qteRamasse, qteDepose, qteEnvoye ";
			strCmd += "From hdrPickering ";
			strCmd += "Inner Join detPickering on hdrPickering.typeDocu=detPickering.typeDocu and hdrPickering.noDocument=detPickering.noDocument ";
			strCmd += "Where hdrPickering.typeDocu=? and hdrPickering.noDocument=? ";
			strCmd += "Order by idEmplacement;";
			BdCalbefen bd = new BdCalbefen(contexte);
			oCurDoc = bd.query(strCmd, strParams);
		}
		return oCurDoc;
	}

	public Cursor getHdrDocument(String pStrTypeDoc, String pStrNoDoc) {
		// At most one header row for the given type and number, or null when either key is empty.
		Cursor oCurHdrDoc = null;
		if (pStrTypeDoc != null && !pStrTypeDoc.isEmpty()
				&& pStrNoDoc != null && !pStrNoDoc.isEmpty()) {
			String[] strParams = { pStrTypeDoc, pStrNoDoc };
			String strCmd = "Select idDock, quai, dateAss, heure, "
					+ "typeDocu, noDocument, idClient, nomClient, swRemisage, swRush, status ";
			strCmd += "From hdrPickering ";
			strCmd += "Where hdrPickering.typeDocu=? and hdrPickering.noDocument=?;";

			BdCalbefen bd = new BdCalbefen(contexte);
			oCurHdrDoc = bd.query(strCmd, strParams);
		}
		return oCurHdrDoc;
	}

	public Cursor getDocDetail(String pStrTypeDoc, String pStrNoDoc) {
		// Reads lines without joining the header, so lines are returned even when no header
		// matches.
		Cursor oCurDétDoc = null;
		if (pStrTypeDoc != null && !pStrTypeDoc.isEmpty()
				&& pStrNoDoc != null && !pStrNoDoc.isEmpty()) {
			String[] strParams = { pStrTypeDoc, pStrNoDoc };
			String strCmd = "Select  "
					+ "detPickering.typeDocu, detPickering.noDocument, idItem, item, idEmplacement, "
					 + "qteDemande, qteRamasse, qteDepose, qteEnvoye "; 
							strCmd += "From detPickering ";
			strCmd += "Where detPickering.typeDocu=? and detPickering.noDocument=? ";
			strCmd += "Order by idEmplacement;";
			BdCalbefen bd = new BdCalbefen(contexte);
			oCurDétDoc = bd.query(strCmd, strParams);
		}

		return oCurDétDoc;
	}

	/**
	 * Obtenir le status d'un document selon son type et son no.
	 * 
	 * @param pStrTypeDoc
	 * @param pStrNoDoc
	 * @return
	 */
	public int getStatusDocument(String pStrTypeDoc, String pStrNoDoc) {
		// 9 is returned when either key is empty or the document is not stored, the same value
		// other methods use to mean "any status".
		int intStatusDoc = 9;

		if (pStrTypeDoc != null && !pStrTypeDoc.isEmpty()
				&& pStrNoDoc != null && !pStrNoDoc.isEmpty()) {
			String[] strParams = { pStrTypeDoc, pStrNoDoc };
			String strCmd = "Select status From hdrPickering Where typeDocu=? and noDocument=?;";
			BdCalbefen bd = new BdCalbefen(contexte);
			Cursor curs = bd.query(strCmd, strParams);

			if (curs != null && curs.moveToFirst()) {
				intStatusDoc = curs.getInt(0);
			}
			if (!curs.isClosed())
				curs.close();
		}
		return intStatusDoc;
	}

	/**
	 * Obtenir le résumé de tous les pickings en attente d'exécution. Donc avant
	 * que l'opération soit complétée.
	 * 
	 * @param pIdDock
	 * 
	 * @return
	 */
	public Cursor getSummaryDocs(String pIdDock) {
		// One row per document on the dock, whatever its status, with summed quantities and
		// ordered by rush, date, time and number; the caller must close the cursor.
		String[] strParams = { pIdDock };
		String strCmd = "Select min(dateAss) as dateAss, min(heure) as heure,  min(swRush) as rush, hdrPickering.typeDocu, hdrPickering.noDocument, nomClient, ";
		strCmd += "sum(qteDemande) as qteDemande, sum(qteRamasse) as qteRamasse, sum(qteDepose) as qteDepose , sum(qteEnvoye) as qteEnvoye ";
		strCmd += "From hdrPickering ";
		strCmd += "Inner Join detPickering on hdrPickering.typeDocu=detPickering.typeDocu and hdrPickering.noDocument=detPickering.noDocument ";
		strCmd += "Where idDock=? ";
		strCmd += "group by hdrPickering.typeDocu, hdrPickering.noDocument ";
		strCmd += "Order by swRush, dateAss, heure, hdrPickering.noDocument;";
		BdCalbefen bd = new BdCalbefen(contexte);
		return bd.query(strCmd, strParams);
	}

	/**
	 * Obtenir les rangés pour un documents spécifique.
	 * 
	 * @param pStrTypeDoc
	 * @param pStrNoDoc
	 * @return
	 */
	public String getStrRangee4Docu(String pStrTypeDoc, String pStrNoDoc) {
		// The row prefix length comes from the warehouse settings; locations are grouped by their
		// first N characters and joined with commas. For example with N=2, locations "A1-03",
		// "A1-07" and "B2-01" give "A1,B2".
		String strRangees = "";

		if (pStrTypeDoc != null && !pStrTypeDoc.isEmpty()
				&& pStrNoDoc != null && !pStrNoDoc.isEmpty()) {
			Entrepot oEntrepot = new Entrepot(contexte);
			// The digit count is inserted into the SQL text as an integer, so substr and the group
			// by use the same prefix length.
			int intChiffresRange = oEntrepot.getChiffresRange(idEntrepot);

			String[] strParams = { pStrTypeDoc, pStrNoDoc };
			String strCmd = "Select substr( idEmplacement, 1, "
					+ intChiffresRange + " ) as rangee ";
			strCmd += "From detPickering ";
			strCmd += "Where detPickering.typeDocu=? and detPickering.noDocument=?";
			strCmd += "group by substr( idEmplacement, 1, "
					+ intChiffresRange + " );";
			BdCalbefen bd = new BdCalbefen(contexte);
			Cursor cur = bd.query(strCmd, strParams);
			String strEmplacement = "";
			if (cur != null && cur.moveToFirst()) {
				do {
					strEmplacement = cur.getString(0);
					if (strRangees.isEmpty()) {
						strRangees = strEmplacement;
					} else {
						strRangees += "," + strEmplacement;
					}
				} while (cur.moveToNext());
			}
			if (!cur.isClosed())
				cur.close();
		}
		return strRangees;
	}

	/**
	 * Obtenir les détails des pickings selon un bloc de rangées pour un docuùment
	 * spécifique.
	 * 
	 * @param pIdDock
	 * @param pStrRangees
	 * 
	 * @return
	 */
	public Cursor getRangee(String pIdDock, String pStrRangees) {
		// LIKE with a trailing "%" matches every location starting with the given prefix; "A1"
		// also matches "A10-02", and SQLite's LIKE ignores ASCII case. Rows are grouped per
		// location and item across all documents on the dock.
		String[] strParams = { pIdDock, pStrRangees + "%" };
		String strCmd = "Select min(dateAss) as dateAss, min(heure) as heure, min(swRush) as rush, hdrPickering.status, idItem, item, idEmplacement, ";
		strCmd += "sum(qteDemande) as qteDemande, sum(qteRamasse) as qteRamasse, sum(qteDepose) as qteDepose, sum(qteEnvoye) as qteEnvoye ";
		strCmd += "From hdrPickering ";
		strCmd += "Inner Join detPickering on hdrPickering.typeDocu=detPickering.typeDocu and hdrPickering.noDocument=detPickering.noDocument ";
		strCmd += "Where idDock=? and  idEmplacement like ? ";
		strCmd += "group by idEmplacement, idItem ";
		strCmd += "Order by swRush, dateAss, heure, idEmplacement;";
		BdCalbefen bd = new BdCalbefen(contexte);
		return bd.query(strCmd, strParams);
	}

	/**
	 * Obtenir le contenu d'un quai spécifique.
	 * 
	 * @param pIdDock
	 * @return
	 */
	public Cursor getSummaryDock4Depot(String pIdDock) {
		String[] strParams = { pIdDock };
		// Only lines with something picked are kept, one row per document and item with quantities
		// summed across locations; the caller must close the cursor.
		String strCmd = "Select hdrPickering.typeDocu, hdrPickering.noDocument, ";
		strCmd += "idItem, item, sum(qteDemande) as qteDemande, sum(qteRamasse) as qteRamasse ";
		strCmd += "From hdrPickering ";
		strCmd += "Inner Join detPickering on hdrPickering.typeDocu=detPickering.typeDocu and hdrPickering.noDocument=detPickering.noDocument ";
		strCmd += "Where idDock=? and qteRamasse>0 ";
		strCmd += "group by hdrPickering.typeDocu, hdrPickering.noDocument, idItem ";
		strCmd += "Order by hdrPickering.typeDocu, hdrPickering.noDocument, idItem;";
		BdCalbefen bd = new BdCalbefen(contexte);
		return bd.query(strCmd, strParams);
	}

	/**
	 * Obtenir la liste d'identifiant des quais utilisés en mémoire, pour
	 * l'entrepôt courant.
	 * 
	 * @return
	 */
	public List<String> getListDockers2Depot() {
		// Lists each dock that holds picked quantities as "idDock  -  quai"; adding at the running
		// index appends in the query's dock order.
		int intDock = 0;
		List<String> listeId = new ArrayList<String>();

		String strCmd = "Select idDock, quai From hdrPickering ";
		strCmd += "Inner Join detPickering on hdrPickering.typeDocu=detPickering.typeDocu and hdrPickering.noDocument=detPickering.noDocument ";
		strCmd += "Where qteRamasse>0 ";
		strCmd += "group by idDock ";
		strCmd += "Order by idDock;";

		BdCalbefen bd = new BdCalbefen(contexte);
		Cursor cursDetail = bd.query(strCmd, null);
		if (cursDetail != null && cursDetail.moveToFirst()) {
			do {
				String strIdDocks = cursDetail.getString(0) + "  -  "
						+ cursDetail.getString(1);
				listeId.add(intDock++, strIdDocks);
			} while (cursDetail.moveToNext());
		}

		if (!cursDetail.isClosed())
			cursDetail.close();

		return listeId;
	}

	/**
	 * Obtenir une liste de pickings correspondants à u status.
	 * 
	 * @param pStrStatus
	 * @return
	 */
	public Cursor getDetPickering(String pStrStatus) {
		// The status is bound as a string parameter; rows are ordered by rush, date, time, dock
		// and location, and the caller must close the cursor.
		Entrepot oEntrepot = new Entrepot(contexte);
		int intChiffresText = oEntrepot.getChiffresRange(idEntrepot);

		String[] strParams = { pStrStatus };
		String strCmd = "Select idDock, hdrPickering.typeDocu, hdrPickering.noDocument, nomTypeDoc, idClient, nomClient, dateAss, heure, swRemisage, swRush, hdrPickering.status, ";
		strCmd += "idItem, item, idEmplacement, qteDemande, qteRamasse, qteDepose, qteEnvoye ";
		strCmd += "From hdrPickering ";
		strCmd += "Inner Join detPickering on hdrPickering.typeDocu=detPickering.typeDocu and hdrPickering.noDocument=detPickering.noDocument ";
		strCmd += "Where hdrPickering.status=? ";
		strCmd += "Order by swRush, dateAss, heure, idDock, idEmplacement;";
		BdCalbefen bd = new BdCalbefen(contexte);
		Cursor cursGlobal = bd.query(strCmd, strParams);

		return cursGlobal;
	}

	/**
	 * S'assurer que le produit soit présent à l'emplacement pour le document.
	 * 
	 * @param pStrTypeDoc
	 * @param pStrNoDoc
	 * @param pStrIdItem
	 * @param pStrIdEmplacement
	 * 
	 * @return
	 */
	public boolean itemIsInPlace(String pStrTypeDoc, String pStrNoDoc,
			String pStrIdItem, String pStrIdEmplacement) {
		// True when a line exists for the four keys, whatever its picked quantity; false when any
		// of the first three keys is empty.
		boolean bEureka = false;

		if (pStrTypeDoc != null && !pStrTypeDoc.isEmpty() && pStrNoDoc != null
				&& !pStrNoDoc.isEmpty() && pStrIdItem != null
				&& !pStrIdItem.isEmpty()) {
			String[] strParams = { pStrTypeDoc, pStrNoDoc, pStrIdItem,
					pStrIdEmplacement };
			String strCmd = "Select qteRamasse From detPickering Where typeDocu=? and noDocument=? and idItem=? and idEmplacement=?;";
			BdCalbefen bd = new BdCalbefen(contexte);
			Cursor curs = bd.query(strCmd, strParams);
			if (curs != null && curs.moveToFirst()) {
				int intRecord = curs.getCount();
				bEureka = (intRecord > 0);
			}
			if (!curs.isClosed())
				curs.close();
		}
		return bEureka;
	}

	public ContentValues getQtesItemRam4DocLoc(String pStrTypeDoc,
			String pStrNoDoc, String pStrIdItem, String pStrIdEmplacement) {

		// All four quantities start at 0, so a missing line reads as all zeros; ramasserItem
		// relies on this to detect a location not yet in the document.
		ContentValues oContDetail = new ContentValues();
		oContDetail.put("qteDemande", 0);
		oContDetail.put("qteRamasse", 0);
		oContDetail.put("qteDepose", 0);
		oContDetail.put("qteEnvoye", 0);

		if (pStrTypeDoc != null && !pStrTypeDoc.isEmpty() && pStrNoDoc != null
				&& !pStrNoDoc.isEmpty() && pStrIdItem != null
				&& !pStrIdItem.isEmpty()) {

			String[] strParams = { pStrTypeDoc, pStrNoDoc, pStrIdItem,
					pStrIdEmplacement };
			String strCmd = "Select qteDemande, qteRamasse, qteDepose, qteEnvoye From detPickering Where typeDocu=? and noDocument=? and idItem=? and idEmplacement=?;";
			BdCalbefen bd = new BdCalbefen(contexte);
			Cursor curs = bd.query(strCmd, strParams);
			if (curs != null && curs.moveToFirst()) {
				oContDetail.put("qteDemande", curs.getInt(0));
				oContDetail.put("qteRamasse", curs.getInt(1));
				oContDetail.put("qteDepose", curs.getInt(2));
				oContDetail.put("qteEnvoye", curs.getInt(3));
			}
			if (!curs.isClosed())
				curs.close();
		}

		return oContDetail;
	}

	/**
	 * Obtenir la quantité ramassée pour un document, une rangée, un item et un
	 * emplacement spécifique.
	 * 
	 * @param pStrTypeDoc
	 * @param pStrNoDoc
	 * @param pStrIdItem
	 * @param pStrIdEmplacement
	 * @return
	 */
	public int getQteItemRam4DocLoc(String pStrTypeDoc, String pStrNoDoc,
			String pStrIdItem, String pStrIdEmplacement) {

		// Returns the picked quantity of one line, or 0 when the line does not exist or a key is
		// empty.
		ContentValues oContDetail = getQtesItemRam4DocLoc(pStrTypeDoc,
				pStrNoDoc, pStrIdItem, pStrIdEmplacement);

		return oContDetail.getAsInteger("qteRamasse");
	}

	/**
	 * Obtenir la quantité restante demandée pour un item d'un document.
	 * 
	 * @param pStrTypeDoc
	 * @param pStrNoDoc
	 * @param pStrIdItem
	 * @return
	 */
	public int getQteMaxDemanDisp(String pStrTypeDoc, String pStrNoDoc,
			String pStrIdItem) {
		// Remaining quantity for an item summed over all its locations in the document; for
		// example demands 5 and 3 with 2 picked and 1 deposited give 8 - 3 = 5. The result can be
		// negative, and is 0 when no line matches.
		int intQteMax = 0;

		if (pStrTypeDoc != null && !pStrTypeDoc.isEmpty() && pStrNoDoc != null
				&& !pStrNoDoc.isEmpty() && pStrIdItem != null
				&& !pStrIdItem.isEmpty()) {
			String[] strParams = { pStrTypeDoc, pStrNoDoc, pStrIdItem };
			String strCmd = "Select sum(qteDemande), sum(qteRamasse), sum(qteDepose), sum(qteEnvoye) From detPickering Where typeDocu=? and noDocument=? and idItem=? ";
			strCmd += "group by typeDocu, noDocument, idItem";

			BdCalbefen bd = new BdCalbefen(contexte);
			Cursor curs = bd.query(strCmd, strParams);
			if (curs != null && curs.moveToFirst()) {
				int intTotal = 0;
				intTotal = 0 + curs.getInt(0);
				intTotal -= (curs.getInt(1));
				intTotal -= (curs.getInt(2));
				intTotal -= (curs.getInt(3));
				intQteMax = intTotal;
			}
			if (!curs.isClosed())
				curs.close();
		}
		return intQteMax;
	}

	/**
	 * Obtenir la quantité restante pour un document.
	 * 
	 * @param pStrTypeDoc
	 * @param pStrNoDoc
	 * @return
	 */
	public int getQteMaxDisp4Docu(String pStrTypeDoc, String pStrNoDoc) {
		// Same subtraction as getQteMaxDemanDisp but over every line of the document; 0 when the
		// document has no lines or a key is empty.
		int intQteMax = 0;

		if (pStrTypeDoc != null && !pStrTypeDoc.isEmpty() && pStrNoDoc != null
				&& !pStrNoDoc.isEmpty()) {
			String[] strParams = { pStrTypeDoc, pStrNoDoc };
			String strCmd = "Select sum(qteDemande), sum(qteRamasse), sum(qteDepose), sum(qteEnvoye) ";
			strCmd += "From detPickering ";
			strCmd += "Where typeDocu=? and noDocument=? ";
			strCmd += "group by typeDocu, noDocument";
			BdCalbefen bd = new BdCalbefen(contexte);
			Cursor curs = bd.query(strCmd, strParams);

			if (curs != null && curs.moveToFirst()) {
				int intTotal = 0;
				intTotal = 0 + curs.getInt(0);
				intTotal -= (curs.getInt(1));
				intTotal -= (curs.getInt(2));
				intTotal -= curs.getInt(3);
				intQteMax = intTotal;
			}
			if (!curs.isClosed())
				curs.close();
		}

		return intQteMax;
	}

	/**
	 * Ramasser un item, en le rajoutant à son nombre d'origine. Si c'est le
	 * premier fois, alors ajouter une nouvelle ligne dans le détail.
	 * 
	 * @param pStrTypeDoc
	 * @param pStrNoDoc
	 * @param pStrIdItem
	 * @param pStrIdEmplacement
	 * @return 1 s'il n'y a pas assez d'items demandés, 7 si ramassé, sinon 0.
	 */
	public int ramasserItem(String pStrTypeDoc, String pStrNoDoc,
			String pStrIdItem, String pStrIdEmplacement) {
		// Picks one unit; returns 7 when recorded, 1 when it would exceed the demand, and 0 when a
		// key is empty.
		int intMsgErr = 0;

		if (pStrTypeDoc != null && !pStrTypeDoc.isEmpty() && pStrNoDoc != null
				&& !pStrNoDoc.isEmpty() && pStrIdItem != null
				&& !pStrIdItem.isEmpty()) {
			// 1. Obtenir les quantités demandées et ramassées.
			ContentValues oContDetailEnCours = getQtesItemRam4DocLoc(
					pStrTypeDoc, pStrNoDoc, pStrIdItem, pStrIdEmplacement);
			int intQteDemandee = oContDetailEnCours
					.getAsInteger("qteDemande");
			int intQteRamassee = oContDetailEnCours
					.getAsInteger("qteRamasse");
			int intQteDeposee = oContDetailEnCours
					.getAsInteger("qteDepose");
			int intQteEnvoyee = oContDetailEnCours
					.getAsInteger("qteEnvoye");
			// 2. Déterminer si c'est une Première fois.
			boolean bNouvelArrivage = (intQteDemandee == 0)
					&& (intQteRamassee + intQteDeposee  + intQteEnvoyee == 0);

			// 3. Vérifier s'il reste assez d'items demandés.
			int intTotalRamasse = intQteRamassee + 1;
			// A line with its own demand is checked against it; a line without demand is checked
			// against the item's remaining quantity over the whole document, so an extra location
			// can be picked while the item still has something left elsewhere.
			int intTotalDemande = (intQteDemandee > 0) ? intQteDemandee
					: getQteMaxDemanDisp(pStrTypeDoc, pStrNoDoc, pStrIdItem);

			// Example with demand 4, picked 1, deposited 2 and sent 0: the new total is 2 and
			// 2+2+0 = 4 ≤ 4, so the pick passes; the next call gives 2+3 = 5 > 4 and returns 1.
			boolean bAssezDitems = (intQteDemandee == 0) ? (1 <= intTotalDemande)
					: ((intQteDeposee + intTotalRamasse + intQteEnvoyee) <= intTotalDemande);

			if (!bAssezDitems) {
				intMsgErr = 1;

			} else {
				// 4. Mettre à jour ou créer une ligne dans la base de donnée.
				ContentValues oContDetUpdated = new ContentValues();
				if (!bNouvelArrivage) {
					// 4.1 Si c'est un mise à jour.
					oContDetUpdated.put("qteRamasse", intTotalRamasse);
					String[] strParams = { pStrTypeDoc, pStrNoDoc, pStrIdItem,
							pStrIdEmplacement };
					BdCalbefen bd = new BdCalbefen(contexte);
					bd.updateRecCond(
									"detPickering",
									oContDetUpdated,
									"typeDocu=? and noDocument=? and idItem=? and idEmplacement=?",
									strParams);

				} else {
					// 4.2 Si c'est la première fois que l'on ajoute ce produit
					// au document.
					oContDetUpdated.put("typeDocu", pStrTypeDoc);
					oContDetUpdated.put("noDocument", pStrNoDoc);
					oContDetUpdated.put("idItem", pStrIdItem);
					// A new line stores the item id as its description and a demand of 0, which
					// marks it as a location added during picking.
					oContDetUpdated.put("item", pStrIdItem);
					oContDetUpdated.put("idEmplacement", pStrIdEmplacement);
					oContDetUpdated.put("qteDemande", 0);
					oContDetUpdated.put("qteRamasse", intTotalRamasse);
					BdCalbefen bd = new BdCalbefen(contexte);
					bd.insertRec("detPickering", oContDetUpdated);
				}
				intMsgErr = 7;
			}

			// Si la première quantité est ramassée et le document est au
			// status 1, alors le passer en cours.
			if (intMsgErr == 7 && intTotalRamasse == 1) {
				int iStatus = getStatusDocument(pStrTypeDoc, pStrNoDoc);
				if (iStatus == 1) {
					// Mettre à jour la status du tete du pickings.
					String[] strParams = { pStrTypeDoc, pStrNoDoc };
					ContentValues oContHotUpd = new ContentValues();
					// The header's rush value is set to 7 together with status 2.
					oContHotUpd.put("swRush", 7);
					oContHotUpd.put("status", 2);
					BdCalbefen bd = new BdCalbefen(contexte);
					bd.updateRecCond("hdrPickering", oContHotUpd,
							"typeDocu=? and noDocument=?", strParams);

					// Notifier le serveur.
					envoyerStatus2Calbefen();
				}
			}
		}
		return intMsgErr;
	}

	/**
	 * Ramasser un item, en le rajoutant à son nombre d'origine. Si c'est le
	 * premier fois, alors ajouter une nouvelle ligne dans le détail.
	 * 
	 * @param pStrTypeDoc
	 * @param pStrNoDoc
	 * @param pStrIdItem
	 * @param pStrIdEmplacement
	 * @param pIntQte2Pick
	 * @return 1 s'il n'y a pas assez d'items demandés, 7 si ramassé, sinon 0.
	 */
	public int ramasserItem(String pStrTypeDoc, String pStrNoDoc,
			String pStrIdItem, String pStrIdEmplacement, int pIntQte2Pick) {
		// Same as the single-unit version but picks pIntQte2Pick units; a quantity of zero or less
		// returns 0 without any change.
		int intMsgErr = 0;

		if (pStrTypeDoc != null && !pStrTypeDoc.isEmpty() && pStrNoDoc != null
				&& !pStrNoDoc.isEmpty() && pStrIdItem != null
				&& !pStrIdItem.isEmpty() && pIntQte2Pick > 0) {
			// 1. Obtenir les quantités demandées et ramassées.
			ContentValues oContDetailEnCours = getQtesItemRam4DocLoc(
					pStrTypeDoc, pStrNoDoc, pStrIdItem, pStrIdEmplacement);
			int intQteDemandee = oContDetailEnCours
					.getAsInteger("qteDemande");
			int intQteRamassee = oContDetailEnCours
					.getAsInteger("qteRamasse");
			int intQteDeposee = oContDetailEnCours
					.getAsInteger("qteDepose");
			int intQteEnvoyee = oContDetailEnCours
					.getAsInteger("qteEnvoye");

			// 2. Déterminer si c'est une Première fois.
			boolean bNouvelArrivage = (intQteDemandee == 0)
					&& (intQteRamassee + intQteDeposee  + intQteEnvoyee == 0);

			// 3. Vérifier s'il reste assez d'items demandés.
			int intTotalRamasse = intQteRamassee + pIntQte2Pick;
			int intTotalDemande = (intQteDemandee > 0) ? intQteDemandee
					: getQteMaxDemanDisp(pStrTypeDoc, pStrNoDoc, pStrIdItem);

			// For a line without demand, the whole requested quantity must fit in the item's
			// remaining quantity. For example demand 10, picked 4, deposited 0, sent 3 and a pick
			// of 3 give 0 + 7 + 3 = 10 ≤ 10, which passes.
			boolean bAssezDitems = (intQteDemandee == 0) ? (pIntQte2Pick <= intTotalDemande)
					: ((intQteDeposee + intTotalRamasse + intQteEnvoyee) <= intTotalDemande);

			if (!bAssezDitems) {
				intMsgErr = 1;

			} else {
				// 4. Mettre à jour ou créer une ligne dans la base de donnée.
				ContentValues oContDetUpdated = new ContentValues();
				if (!bNouvelArrivage) {
					// 4.1 Si c'est un mise à jour.
					oContDetUpdated.put("qteRamasse", intTotalRamasse);
					String[] strParams = { pStrTypeDoc, pStrNoDoc, pStrIdItem,
							pStrIdEmplacement };
					BdCalbefen bd = new BdCalbefen(contexte);
					bd.updateRecCond(
									"detPickering",
									oContDetUpdated,
									"typeDocu=? and noDocument=? and idItem=? and idEmplacement=?",
									strParams);

				} else {
					// 4.2 Si c'est la première fois que l'on ajoute ce produit
					// au document.
					oContDetUpdated.put("typeDocu", pStrTypeDoc);
					oContDetUpdated.put("noDocument", pStrNoDoc);
					oContDetUpdated.put("idItem", pStrIdItem);
					oContDetUpdated.put("item", pStrIdItem);
					oContDetUpdated.put("idEmplacement", pStrIdEmplacement);
					oContDetUpdated.put("qteDemande", 0);
					oContDetUpdated.put("qteRamasse", intTotalRamasse);

					BdCalbefen bd = new BdCalbefen(contexte);
					bd.insertRec("detPickering", oContDetUpdated);
				}
				intMsgErr = 7;
			}

			// Si une quantité est ramassée et le document est au status 1,
			// alors le passer en cours.
			if (intMsgErr == 7 && intTotalRamasse > 0) {
				int iStatus = getStatusDocument(pStrTypeDoc, pStrNoDoc);
				if (iStatus == 1) {
					// Mettre à jour la status du tete du pickings.
					String[] strParams = { pStrTypeDoc, pStrNoDoc };
					ContentValues oContHotUpd = new ContentValues();
					oContHotUpd.put("swRush", 7);
					oContHotUpd.put("status", 2);
					BdCalbefen bd = new BdCalbefen(contexte);
					bd.updateRecCond("hdrPickering", oContHotUpd,
							"typeDocu=? and noDocument=?", strParams);

					// Notifier le serveur.
					envoyerStatus2Calbefen();
				}
			}
		}
		return intMsgErr;
	}

	/**
	 * Déposer tous les items ramassés dans un quai. S'ils ont été déposés,
	 * alors envoyer les status au serveur.
	 * 
	 * @param pIdDock
	 */
	public boolean deposerItemsDansQuai(String pIdDock) {
		// get() blocks the calling thread until the background deposit finishes; statuses are
		// reported only when at least one line was updated.
		Log.d(TAGLOG, "deposerItemsDansQuai().....");
		boolean bEureka = false;
		// A null or empty dock id does nothing and returns false.
		if (pIdDock != null && !pIdDock.isEmpty()) {
			try {
				bEureka = (new Synchroniser()).execute("3", pIdDock)
						.get();
				if (bEureka) {
					envoyerStatus2Calbefen();
				}
			} catch (ExecutionException eExec) {
				Log.d(TAGLOG, "deposerItemsDansQuai() -> ExecutionException: "
						+ eExec.getMessage());
			} catch (InterruptedException eInter) {
				Log.d(TAGLOG,
						"deposerItemsDansQuai() -> InterruptedException: "
								+ eInter.getMessage());
			}
		}
		return bEureka;
	}

	/**
	 * For every line on the dock, adds the picked quantity to deposited and sets picked to 0, and
	 * sets a document's header to status 4 when nothing remains to pick. Returns true when at
	 * least one line was rewritten.
	 */
	private boolean dropItemsOnDock(String pIdDock) {
		// Obtenir les quantités demandées et ramassées.
		String strCmd = "Select hdrPickering.typeDocu, hdrPickering.noDocument, idItem, idEmplacement, qteDemande, qteRamasse, qteDepose, qteEnvoye ";
		strCmd += "From hdrPickering ";
		strCmd += "Inner Join detPickering on hdrPickering.typeDocu=detPickering.typeDocu and hdrPickering.noDocument=detPickering.noDocument ";
		// Ordering by type and number keeps each document's lines next to each other, which the
		// change-of-document test in the loop depends on.
		strCmd += "Where idDock=? Order by hdrPickering.typeDocu, hdrPickering.noDocument;";

		String[] strParams0 = { pIdDock };
		int updated = 0;

		BdCalbefen bd = new BdCalbefen(contexte);
		Cursor cursLivraisons = bd.query(strCmd, strParams0);

		if (cursLivraisons != null && cursLivraisons.moveToFirst()) {
			// The reading cursor stays on the first helper while a second helper opens the write
			// transaction.
			bd = new BdCalbefen(contexte);
			SQLiteDatabase dbMW = bd.getDbMW();
			dbMW.beginTransactionNonExclusive();

			// Mettre à jour le header.
			String strCmd2UpdateHdr = "UPDATE hdrPickering SET status=4 WHERE typeDocu=? and noDocument=?;";
			SQLiteStatement oSRequetLivraisons = dbMW
					.compileStatement(strCmd2UpdateHdr);

			// Mettre à jour le détail.
			String strCmd2UpdateDet = "UPDATE detPickering SET qteRamasse=?, qteDepose=? WHERE typeDocu=? and noDocument=? and idItem=? and idEmplacement=?;";
			SQLiteStatement oSRequetProduits = dbMW
					.compileStatement(strCmd2UpdateDet);

			int intTotalRamasse = 0;
			int intTotalDeposee = 0;
			int intFraisQty = 0;
			int intTotalDemande = 0;
			int intTotalEnvoyee = 0;
			int intTotalRestant = 0;
			String strTypeDocuCur = "";
			String strNoDocuCur = "";
			String strTypeDocuPrv = "";
			String strNoDocuPrv = "";
			String strIdItem = "";
			String strIdEmplacement = "";
			int iQteDemande = 0;
			int iQteRamasse = 0;
			int iQteDeposee = 0;
			int iQteEnvoye = 0;
			do {
				strTypeDocuCur = cursLivraisons.getString(0);
				strNoDocuCur = cursLivraisons.getString(1);
				strIdItem = cursLivraisons.getString(2);
				strIdEmplacement = cursLivraisons.getString(3);
				iQteDemande = cursLivraisons.getInt(4);
				iQteRamasse = cursLivraisons.getInt(5);
				iQteDeposee = cursLivraisons.getInt(6);
				iQteEnvoye = cursLivraisons.getInt(7);

				// 1. Tous les détails des pickings dont le numéro du document
				// sont identiques se suivents.
				// 2. Lorsque le type de document et le no document changent et
				// il reste des pickings non terminés alors vérifier la nouvelle
				// commande.
				// 3. L'enfin, vérifier le prochain document si la quantité
				// restante a ramasser de celui précédent est égale à zéro, c'en
				// est fini de ce pickings; (donc mettre à jour le header).
				if (!(strTypeDocuPrv + strNoDocuPrv).isEmpty()) {
					if (!(strTypeDocuPrv + strNoDocuPrv)
							.equals(strTypeDocuCur + strNoDocuCur)) {
						// 1.
						if (intTotalRestant <= 0) {
							oSRequetLivraisons.bindString(1, strTypeDocuPrv);
							oSRequetLivraisons.bindString(2, strNoDocuPrv);

							oSRequetLivraisons.execute();
							oSRequetLivraisons.clearBindings();
						}

						// 2.
						intTotalRamasse = 0;
						intTotalDeposee = 0;
						intTotalEnvoyee = 0;
						intTotalDemande = 0;
					}
				}

				strTypeDocuPrv = strTypeDocuCur;
				strNoDocuPrv = strNoDocuCur;

				// Additionner toutes les quantités demandées et ramassées
				// de chaque pickings selon tous les emplacements disponibles.
				intTotalDemande += iQteDemande;
				intTotalRamasse += iQteRamasse;
				intTotalDeposee += iQteDeposee;
				intTotalEnvoyee += iQteEnvoye;
				// Moving picked into deposited leaves this remaining value unchanged, so it can be
				// computed from the values read before the update. For example lines (5,3,2,0) and
				// (2,0,0,0) leave 0 then 2, so the document is not closed out.
				intTotalRestant = intTotalDemande - intTotalRamasse
						- intTotalDeposee - intTotalEnvoyee;

				// Remettre la quantité ramassée à zéro et l'ajouter à la
				// quantité déposée.
				// 3.
				oSRequetProduits.bindLong(1, 0);
				// Every line on the dock is rewritten, even one with nothing picked, so updated
				// counts all matched lines.
				intFraisQty = iQteDeposee + iQteRamasse;
				oSRequetProduits.bindLong(2, intFraisQty);
				oSRequetProduits.bindString(3, strTypeDocuCur);
				oSRequetProduits.bindString(4, strNoDocuCur);
				oSRequetProduits.bindString(5, strIdItem);
				oSRequetProduits.bindString(6, strIdEmplacement);

				updated += oSRequetProduits.executeUpdateDelete();
				oSRequetProduits.clearBindings();

			} while (cursLivraisons.moveToNext());

			// Terminer le dernier document s'il ne reste rien à ramasser.
			if (intTotalRestant <= 0) {
				oSRequetLivraisons.bindString(1, strTypeDocuCur);
				oSRequetLivraisons.bindString(2, strNoDocuCur);

				oSRequetLivraisons.execute();
				oSRequetLivraisons.clearBindings();
			}

			dbMW.setTransactionSuccessful();
			dbMW.endTransaction();
			dbMW.close();
			bd.close();
		}
		if (!cursLivraisons.isClosed())
			cursLivraisons.close();

		return (updated > 0);
	}

	/**
	 * Obtenir tous les résumés de pickings et envoyer leurs status au système
	 * de livraison pour lui notifier leurs progres.
	 * 
	 */
	public void envoyerStatus2Calbefen() {
		// Reports header statuses and deposited line quantities, and on confirmation applies them
		// locally. Selected rows are new (0), in progress (2), deposited (4), or status 3 with
		// something deposited.
		String strCmd2GetLivraisons = "Select keyLiv, status, hdrPickering.typeDocu, hdrPickering.noDocument, idItem, idEmplacement, qteDemande, qteRamasse, qteDepose, qteEnvoye ";
		strCmd2GetLivraisons += "From hdrPickering ";
		strCmd2GetLivraisons += "Inner Join detPickering on hdrPickering.typeDocu=detPickering.typeDocu and hdrPickering.noDocument=detPickering.noDocument ";
		strCmd2GetLivraisons += "Where status=0 or status=2 or status=4 or ( status=3 and qteDepose>0 ) ;";

		BdCalbefen bd = new BdCalbefen(contexte);
		// The cursor is final because the callback reuses it after the reply; it stays open until
		// the callback closes it.
		final Cursor curseur = bd.query(strCmd2GetLivraisons, null);
		boolean bEnvoye = false;
		if (curseur != null && curseur.moveToFirst()) {
			Log.d(TAGLOG, "envoyerStatus2Calbefen(1) -> curseur="
					+ curseur.getCount());
			// 1. Créer une liste d'Id de pickings pour l'envoyer à Calbefen.
			String strNuplet = "";
			String strDet = "";
			String strHdr = "";
			int intNewStatus = 0;
			do {
				int iStatus = curseur.getInt(1);
				String strIdItem = curseur.getString(4);
				String strClesLiv = curseur.getString(0);
				String strIdEmplacement = curseur.getString(5);
				int iQteDemande = curseur.getInt(6);
				int iQteRamasse = curseur.getInt(7);
				int iQteDeposee = curseur.getInt(8);
				int iQteEnvoye = curseur.getInt(9);

				intNewStatus = iStatus;
				Log.d(TAGLOG, "envoyerStatus2Calbefen(2.1): keyLiv="
						+ strClesLiv + " -> idItem=" + strIdItem + " -> status="
						+ iStatus);

				// Si partiellement déposés.
				if (iStatus > 1 && iQteDeposee > 0) {
					strNuplet = strClesLiv + "|"
							+ strIdItem + "|"
							+ strIdEmplacement + "|"
							+ String.valueOf(iQteDeposee);

					if (strDet.isEmpty()) {
						strDet = strNuplet;
					} else {
						strDet += "$00$" + strNuplet;
					}
				}
				// Status 3 sends no header entry; 0 is reported as 1, 4 as 3 and 2 as 2. One entry
				// is added per line, so a document with two lines at status 0 gives
				// "K1|1$00$K1|1".
				if (iStatus != 3) {
					switch (iStatus) {
					case 0:
						intNewStatus = 1;
						break;
					case 4:
						intNewStatus = 3;
						break;
					}

					// Tous items.
					strNuplet = strClesLiv + "|"
							+ String.valueOf(intNewStatus);
					strHdr = (strHdr.isEmpty()) ? strNuplet : strHdr
							+ "$00$" + strNuplet;

					Log.d(TAGLOG, "envoyerStatus2Calbefen(2.2): keyLiv="
							+ strClesLiv + " -> idItem=" + strIdItem
							+ " -> status=" + intNewStatus + " -> strHdr="
							+ strHdr);

				}
			} while (curseur.moveToNext());

			Log.d(TAGLOG, "envoyerStatus2Calbefen(3.1): strHdr=" + strHdr);
			Log.d(TAGLOG, "envoyerStatus2Calbefen(3.2): strDet=" + strDet);

			// 2. Envoyer les status à Calbefen.
			if (!strHdr.isEmpty() || !strDet.isEmpty()) {
				JSONObject oJsonParamsFct = null;
				try {
					oJsonParamsFct = new JSONObject();
					oJsonParamsFct.put("idEntrepot", idEntrepot);
					oJsonParamsFct.put("idPicker", oConfig.getParam("idUsager"));
					oJsonParamsFct.put("strHdr", strHdr);
					oJsonParamsFct.put("strDet", strDet);
					Log.d(TAGLOG, "envoyerStatus2Calbefen(4): jsonParamsFunction="
							+ oJsonParamsFct.toString());
					// Marks the cursor as handed to the callback, so the closing step at the end
					// of this method leaves it open.
					bEnvoye = true;

					new Transmission2Calbefen(contexte, 3, 5,
							"setStatusPickering", oJsonParamsFct, 0,
							new InterpreteResultat() {
								@Override
								public void interpreter(String strResultat) {
									strResultat = oTools
											.badUtf2ascci(strResultat);
									Log.d(TAGLOG,
											"envoyerStatus2Calbefen(5) -> Transmission2Calbefen(): interpreter() -> strResultat="
													+ strResultat);
									if (strResultat != null
											&& !strResultat.isEmpty()) {
										try {
											JSONObject jsonSortie = new JSONObject(
													strResultat);
											Integer intFait = Integer
													.parseInt(jsonSortie
															.getString("fait")
															.trim());
											// Moving back to the first row is needed because
											// building the lists left the cursor past its last
											// row.
											if (intFait == 1
													&& curseur.moveToFirst()) {
												BdCalbefen bd = new BdCalbefen(
														contexte);
												SQLiteDatabase dbMW = bd
														.getDbMW();
												dbMW.beginTransactionNonExclusive();

												// Mettre à jour le header.
												String strCmd2UpdateHdr = "UPDATE hdrPickering SET status=? WHERE typeDocu=? and noDocument=?;";
												SQLiteStatement oSRequetLivraisons = dbMW
														.compileStatement(strCmd2UpdateHdr);

												// Mettre à jour le détail.
												String strCmd2UpdateDet = "UPDATE detPickering SET qteDepose=?, qteEnvoye=? WHERE typeDocu=? and noDocument=? and idItem=? and idEmplacement=?;";
												SQLiteStatement oSRequetProduits = dbMW
														.compileStatement(strCmd2UpdateDet);

												do {
													int iStatus = curseur
															.getInt(1);
													String strTypeDocu = curseur
															.getString(2);
													String strNoDocu = curseur
															.getString(3);
													String strIdItem = curseur
															.getString(4);
													String strIdEmplacement = curseur
															.getString(5);
													int iQteDeposee = curseur
															.getInt(8);
													int iQteEnvoye = curseur
															.getInt(9);

													// Each selected header goes one step up from the
													// status read before sending: 0 to 1, 2 to 3 and 4
													// to 5. A document with several lines gets the same
													// value written once per line.
													if (iStatus != 3) {
														// Mettre à jour le
														// status.
														oSRequetLivraisons
																.bindLong(1,
																		iStatus + 1);
														oSRequetLivraisons
																.bindString(2,
																		strTypeDocu);
														oSRequetLivraisons
																.bindString(3,
																		strNoDocu);
														oSRequetLivraisons
																.executeUpdateDelete();
														oSRequetLivraisons
																.clearBindings();
													}

													// Transférer la quantité
													// déposée dans la quantité
													// envoyée.
													if ((iStatus > 1)
															&& (iQteDeposee > 0)) {

														// The deposited quantity joins the sent quantity and
														// deposited is set to 0; for example sent 2 and
														// deposited 6 become sent 8 and deposited 0.
														int intFraisQty = iQteEnvoye
																+ iQteDeposee;

														oSRequetProduits
																.bindLong(1, 0);
														oSRequetProduits
																.bindLong(2,
																		intFraisQty);
														oSRequetProduits
																.bindString(3,
																		strTypeDocu);
														oSRequetProduits
																.bindString(4,
																		strNoDocu);
														oSRequetProduits
																.bindString(5,
																		strIdItem);
														oSRequetProduits
																.bindString(6,
																		strIdEmplacement);
														oSRequetProduits
																.executeUpdateDelete();
														oSRequetProduits
																.clearBindings();
													}
												} while (curseur.moveToNext());

												dbMW.setTransactionSuccessful();
												dbMW.endTransaction();
												dbMW.close();
												bd.close();

												// Enlever les pickings si fini et envoyés dans Cylab.
												enleverDocumentsFinis();
											}
										} catch (JSONException eJson) {
											Log.d(TAGLOG,
													"envoyerStatus2Calbefen(): interpreter() -> JSONException: "
															+ eJson.getMessage());
										}
									}
									// The callback closes the cursor whether the reply was
									// confirmed, refused or unparsable.
									if (!curseur.isClosed())
										curseur.close();
								}
							});

				} catch (JSONException e) {
					Log.d(TAGLOG, "envoyerStatus2Calbefen() -> JSONException: "
							+ e.getMessage());
				}
			}
		}
		// Closes the cursor only when it was not handed to the callback.
		if (!bEnvoye && curseur != null && !curseur.isClosed())
			curseur.close();
	}

	// ///////////////////////////////////////////////////////
	// Mettre à jour les paramètres indispensables. //
	// ///////////////////////////////////////////////////////
	/**
	 * Mettre à jour, si nécessaire, les cueilleurs.
	 * 
	 * @param pIdEntrepot
	 */
	public void loadPickers(String pIdEntrepot,
			final InterfaceBooleenne ilEstFini) {
		// Asks the server for the warehouse's pickers and stores them through Synchroniser mode 2;
		// ilEstFini is called only when a non-empty reply was processed without an exception.
		Log.d(TAGLOG, "loadPickers(0): idEntrepot=" + pIdEntrepot);

		try {
			JSONObject oJsonParamsFct = new JSONObject();
			oJsonParamsFct.put("idEntrepot", pIdEntrepot);

			new Transmission2Calbefen(contexte, 3, 5, "getListePickers",
					oJsonParamsFct, 2, new InterpreteResultat() {
						@Override
						public void interpreter(String strJsonPickers) {
							strJsonPickers = oTools.badUtf2ascci(strJsonPickers);
							Log.d(TAGLOG, "loadPickers(): strJsonPickers="
									+ strJsonPickers) ;
							if (strJsonPickers != null
									&& !strJsonPickers.isEmpty()) {
								try {
									// get() blocks this callback until the background store
									// finishes.
									boolean bOK = (new Synchroniser())
											.execute("2", strJsonPickers).get();
									if (ilEstFini != null) {
										ilEstFini.wasMade(bOK);
									}
									if (bOK) {
										// S'il y a des pickings à envoyer à
										// Calbefen.
										envoyerStatus2Calbefen();
									}
								} catch (ExecutionException eExec) {
									Log.d(TAGLOG,
											"loadPickers():interpreter() -> ExecutionException: "
													+ eExec.getMessage());
								} catch (InterruptedException eInter) {
									Log.d(TAGLOG,
											"loadPickers():interpreter() -> InterruptedException: "
													+ eInter.getMessage());
								}
							}
						}
					});

		} catch (JSONException e) {
			Log.d(TAGLOG, "loadPickers() -> JSONException: " + e.getMessage());
		}
	}

	/**
	 * Obtenir le type d'un cueilleur selon son id.
	 * 
	 * @param pIdPicker
	 * @return
	 */
	public int getTypePicker(String pIdPicker) {
		// Returns 0 for an empty id, 3 when the picker is not stored for this warehouse, otherwise
		// the stored type.
		int intType = 0;
		if (pIdPicker != null && !pIdPicker.isEmpty()) {
			String[] strParams = { idEntrepot, pIdPicker };
			String strCmd = "Select  type ";
			strCmd += "From cueilleur ";
			strCmd += "Where cueilleur.idEntrepot=? and cueilleur.idPicker=?;";

			BdCalbefen bd = new BdCalbefen(contexte);
			Cursor curs = bd.query(strCmd, strParams);

			if (curs != null && curs.moveToFirst()) {
				intType = curs.getInt(0);
			} else {
				intType = 3;
			}
			if (!curs.isClosed())
				curs.close();
		}
		return intType;
	}

	private void effacerAllPickers() {
		// Deletes every picker row, whatever its warehouse.
		BdCalbefen bd = new BdCalbefen(contexte);
		bd.delAllRecord("cueilleur");
	}

	public Cursor getAllPickers() {

		String[] strColonnes = { "*" };
		String[] strParams = { idEntrepot };

		BdCalbefen bd = new BdCalbefen(contexte);
		// Returns every column of this warehouse's pickers ordered by name then id; the caller
		// must close the cursor.
		Cursor moduleCur = bd.getRecord("cueilleur", strColonnes, "idEntrepot=?", strParams, "", null, " picker, idPicker");

		return moduleCur;
	}

	public List<String> getListePickers() {
		int intNumPicker = 0;
		List<String> listeId = new ArrayList<String>();

		Cursor moduleCur = getAllPickers();
		if (moduleCur != null && moduleCur.moveToFirst()) {
			do {
				// Columns 1 and 2 are read by position in the select-all result, so the text
				// depends on the cueilleur table's column order.
				String strIIDPicker = moduleCur.getString(1) + "  -  "
						+ moduleCur.getString(2);
				listeId.add(intNumPicker++, strIIDPicker);
			} while (moduleCur.moveToNext());
		}
		if (!moduleCur.isClosed())
			moduleCur.close();

		return listeId;
	}

	/**
	 * Envoyer tous les status, enlever les documents finis et renvoyer les
	 * documents non terminés au serveur.
	 * 
	 */
	private void nettoyerCueillettes() {
		// Envoyer tous les status au serveur.
		envoyerStatus2Calbefen();

		// Enlever les pickings si fini et envoyés dans Cylab.
		enleverDocumentsFinis();

		// Remettre les documents non terminés au serveur et les enlever.
		signOut();
	}

	// **************************************** //
	// * FIN DES RUTINES POUR LES CUEILLEURS. * //
	// **************************************** //

	/**
	 * Retourne toujours vrai.
	 * 
	 * @param pStrTypeDoc
	 * @param pStrNoDoc
	 * @return
	 */
	public boolean marksetDocuAsCollected(String pStrTypeDoc, String pStrNoDoc) {
		// Always returns true without touching the database or the server.
		boolean bIsOK = true;

		return bIsOK;
	}

	/**
	 * Tâche asynchrone : 1 = charger les documents, 2 = charger les
	 * cueilleurs, 3 = déposer les items ramassés dans un quai.
	 */
	private class Synchroniser extends AsyncTask<String, Void, Boolean> {
		/**
		 * Each execute needs a new instance, since an AsyncTask runs only once; pParams[0] is the
		 * mode ("1", "2" or "3") and pParams[1] its payload.
		 */
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... pParams) {
			boolean bFait = false;
			// A non-numeric mode throws NumberFormatException; a numeric mode other than 1, 2 or 3
			// returns false.
			int intMode = Integer.valueOf(pParams[0]);

			BdCalbefen bd = null;
			SQLiteDatabase dbMW = null;
			switch (intMode) {
			case 1: {
				// Picking.
				String strWorkorders = pParams[1];
				if (strWorkorders != null && !strWorkorders.isEmpty()) {
					String strTest = strWorkorders.substring(0, 1);
					// loadWorkorder repeats this first-character check itself.
					if (strTest.equals("{")) {
						bFait = loadWorkorder(strWorkorders);
					}
				}
				break;
			}
			case 2: {
				// PICKERS
				String strJsonPickers = pParams[1];
				if (strJsonPickers != null && !strJsonPickers.isEmpty()) {
					String strTest = strJsonPickers.substring(0, 1);
					// The tested string is a single character, so contains behaves like equals
					// here.
					if (strTest.contains("{")) {
						try {
							JSONObject oJSonPickers = new JSONObject(strJsonPickers);
							int intNumPicker = oJSonPickers.length();
							// An empty object leaves the stored pickers untouched.
							if (intNumPicker > 0) {
								// The old pickers are deleted outside the transaction below, so a
								// JSON error later in this block still leaves the table empty.
								effacerAllPickers();

								// Synchroniser la base locale
								// en SQLITE.
								bd = new BdCalbefen(contexte);
								dbMW = bd.getDbMW();
								dbMW.beginTransactionNonExclusive();

								// INSERTION DES PICKERS.
								String strCmd2InsertUsager = "INSERT OR REPLACE INTO cueilleur ( "
										+ "idEntrepot, idPicker, picker, password, langue, type ) "
										+ "VALUES ( ?, ?, ?, ?, ?, ? );";

								SQLiteStatement oRequeteDetail = dbMW
										.compileStatement(strCmd2InsertUsager);

								int intNumDetail = 0;
								Iterator<String> iterator = oJSonPickers
										.keys();
								while (iterator.hasNext()) {
									JSONObject joPicker = null;
									String key = iterator.next();
									// Each value is read as text and parsed again as its own JSON
									// object.
									strJsonPickers = oJSonPickers
											.getString(key);
									strJsonPickers = strJsonPickers
											.trim();
									if (strJsonPickers != null
											&& !strJsonPickers
													.isEmpty()) {
										joPicker = new JSONObject(
												strJsonPickers);
										String strIdPicker = joPicker
												.getString("idPicker");
										strIdPicker = strIdPicker.trim();
										// Entries with an empty id after trimming are skipped and
										// not counted.
										if (strIdPicker != null
												&& !strIdPicker.isEmpty()
												&& strIdPicker.trim()
														.length() != 0) {
											String strNomPicker = joPicker
													.getString("nomPicker");
											strNomPicker = strNomPicker.trim();
											String strType = joPicker
													.getString("type");
											// An empty type is stored as "3", the same default
											// getTypePicker returns for an unknown picker.
											strType = (strType != null && !strType
													.isEmpty()) ? strType
													: "3";
											// Rows are stored under this instance's warehouse id,
											// not the id passed to loadPickers.
											oRequeteDetail.bindString(1,
													idEntrepot);
											oRequeteDetail.bindString(2,
													strIdPicker);
											oRequeteDetail.bindString(3,
													strNomPicker);
											oRequeteDetail.bindString(
													4,
													joPicker
															.getString("password"));
											oRequeteDetail.bindString(
													5,
													joPicker
															.getString("langue"));
											oRequeteDetail.bindString(
													6, strType);
											oRequeteDetail.execute();
											oRequeteDetail
													.clearBindings();
											intNumDetail++;
										}
									}
								}
								dbMW.setTransactionSuccessful();
								dbMW.endTransaction();
								dbMW.close();
								bd.close();

								// Success needs at least one picker inserted; only then is the
								// "updatePickers" parameter set to the current time.
								bFait = (intNumDetail > 0);
								if (bFait) {
									Configuration oConfig = new Configuration(
											contexte);
									oConfig.setParam("updatePickers",
											oConfig.getMaintenant());
								}
							}
						} catch (JSONException sortie) {
							Log.d("excep",
									"Synchroniser( doInBackground ) -> JSONException: "
											+ sortie.getMessage());
							// A JSON error after the transaction began rolls back the inserts made
							// so far, since no success was marked.
							if (dbMW != null) {
								dbMW.endTransaction();
								dbMW.close();
								bd.close();
							}
						}
					}
				}
				break;
			}
			case 3: {
				String strIdDock = pParams[1];
				// Mode 3 runs the deposit on this background thread.
				bFait = dropItemsOnDock(strIdDock);
				break;
			}
			}
			return bFait;
		}

		@Override
		protected void onPostExecute(Boolean bFait) {
			super.onPostExecute(bFait);
			// The completion toast is shown after every run, whatever the result.
			Toast.makeText(
					contexte,
					contexte.getString(R.string.msg_update_completed),
					Toast.LENGTH_LONG).show();
		}
	}
}
