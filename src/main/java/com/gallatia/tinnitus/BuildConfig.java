package com.gallatia.tinnitus;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
}
