/*
 * Three selectable scenes; the stored preference string is used as an ordinal into these values.
 */
package com.bridaro;

enum ColorScheme {
	FIRST, SECOND, THIRD
}
