/*
 * A read-only key and value pair that offers getters only.
 */
package org.apache.commons.collections4;

public interface h<K, V> {

    K getKey();

    V getValue();

}
