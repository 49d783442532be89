package org.geometerplus.zlibrary.core.options;

/**
 * A boolean option of a group. Options are not stored yet, so the value is the default.
 */
public final class BooleanOption {
	private final boolean value;

	public BooleanOption(String group, String name, boolean defaultValue) {
		value = defaultValue;
	}

	public boolean getValue() {
		return value;
	}
}
