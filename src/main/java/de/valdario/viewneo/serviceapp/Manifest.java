/*
 * Holds the custom access permission name as a constant for code.
 */
package de.valdario.viewneo.serviceapp;

public final class Manifest {
  public static final class permission {
    public static final String ACCESS = "de.valdario.viewneo.service.ACCESS";
  }
}
