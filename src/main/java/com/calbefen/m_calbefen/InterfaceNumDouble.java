/*
 * Declares no methods, only an implicitly public static final Double constant holding null.
 */
package com.calbefen.m_calbefen;

public interface InterfaceNumDouble {
    Double valeur = null;
}
