/*
 * Replacement Calbefen server (stubs/): the functions of the storage (remisage) module.
 * Each reply is computed from stubs/donnees.json and the request.
 */
package stubs;

import java.util.Map;

final class FonctionsRemisage {

    private FonctionsRemisage() {
    }

    static void enregistrer(ServeurCalbefen serveur, Map<String, ServeurCalbefen.Fonction> f) {
    }
}
