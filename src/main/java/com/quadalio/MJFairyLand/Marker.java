/*
 * Declares an interface with no members, so implementing it adds no methods.
 */
package com.quadalio.MJFairyLand;

public interface Marker {
}
