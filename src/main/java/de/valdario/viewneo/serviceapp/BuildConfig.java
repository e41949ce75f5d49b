package de.valdario.viewneo.serviceapp;

/**
 * Build switches: DEBUG_MODE turns Logger on, WHITE_LABEL logs and shows the apps under display
 * names instead of the brand.
 */
public final class BuildConfig {
  public static final boolean DEBUG_MODE = true;
  public static final boolean WHITE_LABEL = false;
}
