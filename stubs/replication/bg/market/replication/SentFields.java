// Stand-in for the shared replication library (bg.market.replication), which is not available here.
package bg.market.replication;

import java.util.Set;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/** The top-level field names of the JSON body bound to a {@link KeepsUnsent} parameter. */
public final class SentFields {

    static final String ATTRIBUTE = SentFields.class.getName();

    private SentFields() {
    }

    /** The names sent in the current request's {@link KeepsUnsent} body; null outside such a request. */
    @SuppressWarnings("unchecked")
    public static Set<String> current() {
        RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
        return attributes == null ? null
                : (Set<String>) attributes.getAttribute(ATTRIBUTE, RequestAttributes.SCOPE_REQUEST);
    }

    /** True when nothing is known of what was sent, or when {@code key} was sent. */
    public static boolean sent(Set<String> sent, String key) {
        return sent == null || sent.contains(key);
    }
}
