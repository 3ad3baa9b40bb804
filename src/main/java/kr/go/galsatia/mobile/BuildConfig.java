package kr.go.galsatia.mobile;

public final class BuildConfig {
  public final static boolean DEBUG = Boolean.parseBoolean(null);
}
