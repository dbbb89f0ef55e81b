package taskloader;

/**
 * A loader whose result is produced off the main thread by loadInBackground.
 */
public abstract class BackgroundLoader {
   public abstract Object loadInBackground();
}
