/*
 * A single no-argument method, a, that produces a value of type T.
 */
package org.apache.commons.collections4;

public interface c_2<T> {

    T a();

}
