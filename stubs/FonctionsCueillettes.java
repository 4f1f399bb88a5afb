/*
 * Replacement Calbefen server (stubs/): the functions of the picking (cueillettes) module.
 * Each reply is computed from stubs/donnees.json and the request.
 */
package stubs;

import java.util.Map;

final class FonctionsCueillettes {

    private FonctionsCueillettes() {
    }

    static void enregistrer(ServeurCalbefen serveur, Map<String, ServeurCalbefen.Fonction> f) {
    }
}
