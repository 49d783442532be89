package org.geometerplus.zlibrary.core.options;

/**
 * A boolean option of a group, named for its place among the settings; its value is the default
 * value it is given.
 */
public final class BooleanOption {
	private final boolean value;

	/**
	 * Group and name are not kept; getValue always returns defaultValue.
	 */
	public BooleanOption(String group, String name, boolean defaultValue) {
		value = defaultValue;
	}

	public boolean getValue() {
		return value;
	}
}
