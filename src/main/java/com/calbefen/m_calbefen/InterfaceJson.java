/*
 * Single-method contract through which an implementer receives one org.json JSONObject.
 */
package com.calbefen.m_calbefen;

import org.json.JSONObject;

public interface InterfaceJson {
    void getJsonObj(JSONObject jsonObj);
}
