/*
 * An empty interface with no methods, usable only as a marker type.
 */
package org.apache.commons.collections4;

public interface p {
}
