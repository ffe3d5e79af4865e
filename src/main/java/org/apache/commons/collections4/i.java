/*
 * An iterator over keys that also gives the value for the current key.
 */
package org.apache.commons.collections4;

import java.util.Iterator;

public interface i<K, V>
        extends Iterator<K>, k<K> {

    boolean hasNext();

    K next();

    V getValue();

    void remove();

}
