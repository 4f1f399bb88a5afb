/*
 * Data of the replacement Calbefen server (stubs/): loaded from the plain data file stubs/donnees.json
 * at start and kept in memory, so that what the app sends (signatures, counts, receptions, moves,
 * statuses) is seen by a later call. Each top-level key of the file is a table: an array of objects.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public final class Donnees {

    private final JsonObject racine;

    private Donnees(JsonObject racine) {
        this.racine = racine;
    }

    static Donnees charger(Path fichier) throws IOException {
        return new Donnees(JsonParser.parseString(Files.readString(fichier, StandardCharsets.UTF_8)).getAsJsonObject());
    }

    /** A table, created empty when the file has none. */
    public JsonArray table(String nom) {
        if (!racine.has(nom)) racine.add(nom, new JsonArray());
        return racine.getAsJsonArray(nom);
    }

    /** The rows of a table whose fields hold the given values (champ, valeur, champ, valeur…). */
    public List<JsonObject> lignes(String table, String... champsValeurs) {
        List<JsonObject> liste = new ArrayList<>();
        for (JsonElement e : table(table)) {
            JsonObject ligne = e.getAsJsonObject();
            boolean garde = true;
            for (int i = 0; i + 1 < champsValeurs.length; i += 2) {
                garde &= ServeurCalbefen.texte(ligne, champsValeurs[i]).equals(champsValeurs[i + 1]);
            }
            if (garde) liste.add(ligne);
        }
        return liste;
    }

    /** The first row that matches, or null. */
    public JsonObject ligne(String table, String... champsValeurs) {
        List<JsonObject> liste = lignes(table, champsValeurs);
        return liste.isEmpty() ? null : liste.get(0);
    }

    /** Adds a row to a table. */
    public JsonObject ajouter(String table, JsonObject ligne) {
        table(table).add(ligne);
        return ligne;
    }

    /** Removes the rows that match; returns how many. */
    public int enlever(String table, String... champsValeurs) {
        List<JsonObject> liste = lignes(table, champsValeurs);
        for (JsonObject ligne : liste) table(table).remove(ligne);
        return liste.size();
    }
}
