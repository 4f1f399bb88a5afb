package com.calbefen.m_calbefen;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calbefen.m_calbefen";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 629;
  public static final String VERSION_NAME = "6.29";
}
