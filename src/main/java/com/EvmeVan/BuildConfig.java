package com.EvmeVan;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.EvmeVan.Prep4GRE";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "gre";
  public static final int VERSION_CODE = 159;
  public static final String VERSION_NAME = "7.50.159";
  public static final String SERVER_PATH = "https://backend.example/api/v1/";
  public static final boolean EXTERNAL_DB = false;
}
