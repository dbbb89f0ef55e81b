/*
 * Deprecated loader whose loadInBackground always throws NullPointerException.
 */
package loaders;

import taskloader.BackgroundLoader;

@Deprecated
public final class AsyncResultLoader extends BackgroundLoader {
   @Override
   public final Object loadInBackground() {
      throw null;
   }
}
