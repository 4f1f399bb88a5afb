package com.calbefen.m_calbefen;

// interface qui nous permettra de gérer le résultat de la requête
public interface InterpreteResultat {
    /**
     * Receives the raw result text; any parsing is left to the implementation.
     */
    void interpreter(String resultat);
}
