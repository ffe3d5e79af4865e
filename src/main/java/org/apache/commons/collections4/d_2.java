/*
 * An unchecked exception type with a no-argument constructor and a message-plus-cause constructor.
 */
package org.apache.commons.collections4;

public final class d_2 extends RuntimeException {

    public d_2() {
    }

    public d_2(final String message, final Throwable cause) {
        super(message, cause);
    }

}
