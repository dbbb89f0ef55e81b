/*
 * Supplies a CoordinatorBehavior through a single getter.
 */
package coordinatorlayout;

public interface BehaviorProvider {
   CoordinatorBehavior getBehavior();
}
