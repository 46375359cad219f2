package com.EvmeVan;

public final class Manifest {
  public static final class permission {
    /**
     * Custom permission name: the application id followed by permission.C2D_MESSAGE.
     */
    public static final String C2D_MESSAGE = "com.EvmeVan.Prep4GRE.permission.C2D_MESSAGE";
  }
}
