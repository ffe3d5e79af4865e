/*
 * An f_2 map with ordered keys that offers first, last, next and previous key lookups.
 */
package org.apache.commons.collections4;

public interface l<K, V> extends f_2<K, V> {

    i<K, V> mapIterator();

    K firstKey();

    K lastKey();

    K nextKey(K key);

    K previousKey(K key);

}
