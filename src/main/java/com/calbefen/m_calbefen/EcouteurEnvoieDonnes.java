package com.calbefen.m_calbefen;

/**
 * Ecouteur permettant de recevoir un résultat sous forme de chaîne.
 */

public interface EcouteurEnvoieDonnes {

	/**
	 * Reçoit le résultat transmis.
	 * @param unitePassee Données passées
	 */
	void obtenirResultat(String unitePassee);
}
