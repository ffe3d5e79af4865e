/*
 * Joins the standard Map contract with the mapIterator method from e_2.
 */
package org.apache.commons.collections4;

import java.util.Map;

public interface f_2<K, V>
        extends Map<K, V>, e_2<K, V> {

}
