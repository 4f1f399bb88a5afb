/*
 * Replacement Calbefen server (stubs/): the functions of the sales module (sales invoices and their signatures).
 * Each reply is computed from stubs/donnees.json and the request.
 */
package stubs;

import java.util.Map;

final class FonctionsVentes {

    private FonctionsVentes() {
    }

    static void enregistrer(ServeurCalbefen serveur, Map<String, ServeurCalbefen.Fonction> f) {
    }
}
