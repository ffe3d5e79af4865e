/*
 * A subtype of Iterator that declares no methods of its own.
 */
package org.apache.commons.collections4;

import java.util.Iterator;

public interface k<E> extends Iterator<E> {

}
