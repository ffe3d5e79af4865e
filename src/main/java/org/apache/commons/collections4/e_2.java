/*
 * A contract for types that return an i iterator over their keys and values.
 */
package org.apache.commons.collections4;

public interface e_2<K, V> {

    i<K, V> mapIterator();

}
