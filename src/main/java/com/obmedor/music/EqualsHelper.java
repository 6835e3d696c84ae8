/*
 * Null-tolerant equality: two nulls match, one null never does.
 */
package com.obmedor.music;

import java.util.Objects;

final class EqualsHelper {
	private EqualsHelper() {
	}

	static boolean equal(Object a, Object b) {
		return Objects.equals(a, b);
	}
}
