/*
 * Runtime annotation naming a Class through its value element.
 */
package coordinatorlayout;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Deprecated
@Retention(RetentionPolicy.RUNTIME)
public @interface DefaultBehavior {
   Class value();
}
