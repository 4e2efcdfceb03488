/*
 * Declares an empty listener type with no methods, serving only as a marker.
 */
package com.norleno.catalistdigital.mobile;

public interface OnListFilteredListener {
}
