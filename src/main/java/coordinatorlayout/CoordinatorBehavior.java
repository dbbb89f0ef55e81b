/*
 * Base class for per-child hooks used with a CoordinatorLayout. Every hook has a default: boolean
 * hooks return false and void hooks do nothing, so a subclass overrides only the hooks it needs.
 * onNestedScroll and onSaveInstanceState are the exceptions that do real work.
 */
package coordinatorlayout;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public abstract class CoordinatorBehavior {
   public boolean getInsetDodgeRect(CoordinatorLayout parent, View child, Rect rect) {
      return false;
   }

   public boolean hasDependencyOn(View child, View dependency) {
      return false;
   }

   public void onAttachedToLayoutParams(CoordinatorLayout.LayoutParams params) {
   }

   public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
      return false;
   }

   public void onDetachedFromLayoutParams(CoordinatorLayout parent, View child) {
   }

   public void onDetached() {
   }

   public boolean onInterceptTouchEvent(CoordinatorLayout parent, View child, MotionEvent event) {
      return false;
   }

   public boolean onLayoutChild(CoordinatorLayout parent, View child, int layoutDirection) {
      return false;
   }

   public boolean onMeasureChild(CoordinatorLayout parent, View child, int widthMeasureSpec, int widthUsed, int heightMeasureSpec) {
      return false;
   }

   public boolean blocksInteraction(View child) {
      return false;
   }

   public void onNestedPreScroll(CoordinatorLayout parent, View child, View target, int dx, int dy, int[] consumed, int type) {
   }

   /**
    * Unlike the other defaults, this one reports all leftover scroll as consumed. With
    * dxUnconsumed 0 and dyUnconsumed 12, consumed[1] grows by 12 and consumed[0] stays the same.
    * consumed needs at least two elements.
    */
   public void onNestedScroll(CoordinatorLayout parent, View child, View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, int[] consumed) {
      consumed[0] += dxUnconsumed;
      consumed[1] += dyUnconsumed;
   }

   public boolean onRequestChildRectangleOnScreen(CoordinatorLayout parent, View child, Rect rectangle, boolean immediate) {
      return false;
   }

   public void onRestoreInstanceState(CoordinatorLayout parent, View child, Parcelable state) {
   }

   /**
    * Returns the shared View.BaseSavedState.EMPTY_STATE instance rather than null.
    */
   public Parcelable onSaveInstanceState(View child, CoordinatorLayout parent) {
      return View.BaseSavedState.EMPTY_STATE;
   }

   public boolean onStartNestedScroll(CoordinatorLayout parent, View child, View directTargetChild, View target, int axes, int type) {
      return false;
   }

   public void onStopNestedScroll(CoordinatorLayout parent, View child, View target, int type) {
   }

   public boolean onTouchEvent(CoordinatorLayout parent, View child, MotionEvent event) {
      return false;
   }

   public CoordinatorBehavior() {
   }

   /**
    * Constructor taking a Context and an AttributeSet. The base class reads neither, so any
    * attribute parsing is left to subclasses.
    */
   public CoordinatorBehavior(Context context, AttributeSet attrs) {
   }
}
