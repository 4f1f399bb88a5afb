/*
 * Single-method contract through which an implementer receives one String value.
 */
package com.calbefen.m_calbefen;

public interface InterfaceString {
    void lireChaine(String str);
}
