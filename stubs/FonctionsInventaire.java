/*
 * Replacement Calbefen server (stubs/): the functions of the inventory module (master data downloads, barcodes, inventory counts).
 * Each reply is computed from stubs/donnees.json and the request.
 */
package stubs;

import java.util.Map;

final class FonctionsInventaire {

    private FonctionsInventaire() {
    }

    static void enregistrer(ServeurCalbefen serveur, Map<String, ServeurCalbefen.Fonction> f) {
    }
}
