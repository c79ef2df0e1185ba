// Stand-in for the shared replication library (bg.market.replication), which is not available here.
package bg.market.replication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a request body parameter: the names of the fields the caller sent are kept, so that
 * {@link SentFields#current()} can tell a field left out from one sent.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface KeepsUnsent {
}
