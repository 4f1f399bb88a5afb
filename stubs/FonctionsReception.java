/*
 * Replacement Calbefen server (stubs/): the functions of the order reception, location locks, barcodes and supplies pre-orders.
 * Each reply is computed from stubs/donnees.json and the request.
 */
package stubs;

import java.util.Map;

final class FonctionsReception {

    private FonctionsReception() {
    }

    static void enregistrer(ServeurCalbefen serveur, Map<String, ServeurCalbefen.Fonction> f) {
    }
}
