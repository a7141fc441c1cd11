package in.net.jalrevik.mp3toolkit;

public final class BuildConfig {
  public static final boolean DEBUG = true;
}
