/*
 * Declares an empty class that holds no state and defines no behaviour.
 */
package com.fenvelin.libs.geo;

public class SpeedNormalizer {
}
