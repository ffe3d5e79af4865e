/*
 * A raw-typed interface that joins SortedMap with the ordered-key map contract l.
 */
package org.apache.commons.collections4;

import java.util.SortedMap;

public interface g
        extends SortedMap, l {
}
