package mobi.calvalix;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
