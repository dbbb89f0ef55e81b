/*
 * Maps a descendant view's bounds into an ancestor's coordinate space, applying every intermediate
 * layout offset, scroll and view transform. The result is rounded into the given Rect.
 */
package coordinatorlayout;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

public final class DescendantOffsetUtils {
   /**
    * One Matrix and one RectF per thread are reused between calls, so no allocation happens after
    * the first call on a thread.
    */
   private static final ThreadLocal matrixCache = new ThreadLocal();
   private static final ThreadLocal rectFCache = new ThreadLocal();
   public static void getDescendantRect(ViewGroup parent, View descendant, Rect rect) {
      rect.set(0, 0, descendant.getWidth(), descendant.getHeight());
      Matrix matrix = (Matrix)matrixCache.get();
      if (matrix == null) {
         matrix = new Matrix();
         matrixCache.set(matrix);
      } else {
         matrix.reset();
      }

      prependParentTransforms(parent, descendant, matrix);
      RectF rectF = (RectF)rectFCache.get();
      if (rectF == null) {
         rectF = new RectF();
         rectFCache.set(rectF);
      }

      rectF.set(rect);
      matrix.mapRect(rectF);
      // Rounds each edge by adding 0.5 and truncating: 10.4 becomes 10 and 10.6 becomes 11.
      rect.set((int)(rectF.left + 0.5F), (int)(rectF.top + 0.5F), (int)(rectF.right + 0.5F), (int)(rectF.bottom + 0.5F));
   }

   /**
    * Recurses up to the child of target first, so the pre-multiplications make the final matrix
    * map descendant-local points to target coordinates. At each level the parent's scroll is
    * subtracted before the view's left and top are added.
    */
   private static void prependParentTransforms(ViewParent target, View view, Matrix matrix) {
      ViewParent viewParent = view.getParent();
      if (viewParent instanceof View && viewParent != target) {
         View parentView = (View)viewParent;
         prependParentTransforms(target, parentView, matrix);
         matrix.preTranslate(-parentView.getScrollX(), -parentView.getScrollY());
      }

      matrix.preTranslate(view.getLeft(), view.getTop());
      if (!view.getMatrix().isIdentity()) {
         matrix.preConcat(view.getMatrix());
      }

   }
}
