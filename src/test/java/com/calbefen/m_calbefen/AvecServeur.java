package com.calbefen.m_calbefen;

import org.junit.After;
import org.junit.Before;

import stubs.ServeurCalbefen;

/**
 * The tests that run against the replacement server: a server of their own on free ports, started
 * before each test with the app configured for it (Banc.configurer), and stopped after.
 */
abstract class AvecServeur {

    ServeurCalbefen serveur;
    Configuration conf;

    @Before
    public void demarrerServeur() throws Exception {
        serveur = Banc.demarrerServeur(0);
        conf = Banc.configurer(serveur);
    }

    @After
    public void arreterServeur() {
        serveur.arreter();
    }
}
