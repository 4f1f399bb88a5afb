/*
 * Replacement Calbefen server (stubs/): the functions of the delivery module (route sheet, signed deliveries, truck inspection, storage pick-up).
 * Each reply is computed from stubs/donnees.json and the request.
 */
package stubs;

import java.util.Map;

final class FonctionsLivraison {

    private FonctionsLivraison() {
    }

    static void enregistrer(ServeurCalbefen serveur, Map<String, ServeurCalbefen.Fonction> f) {
    }
}
