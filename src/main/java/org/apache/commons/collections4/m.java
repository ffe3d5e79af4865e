/*
 * A single method, a, that takes no argument and returns a boolean.
 */
package org.apache.commons.collections4;

public interface m<T> {

    boolean a();

}
