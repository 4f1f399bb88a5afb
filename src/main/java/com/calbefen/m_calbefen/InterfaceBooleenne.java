/*
 * Single-method contract through which an implementer receives one boolean value.
 */
package com.calbefen.m_calbefen;

public interface InterfaceBooleenne {
    void wasMade(boolean reussi);
}
