/*
 * An f_2 map keyed by K whose value type is fixed to Object.
 */
package org.apache.commons.collections4;

public interface j<K, V>
        extends f_2<K, Object> {

}
