package com.welvavex.mcs.barcode.v1;

/**
 * Stand-in for the vendor SDK's setting type (the device SDK is not available): a keyed setting
 * with a default value.
 */
public abstract class ReadOnlySetting<T> {

	public abstract String getKey();

	public abstract int set(T value);

	public abstract T getDefault();

	public abstract T get();

	public boolean isDefaultValue() {
		T value = get();
		return value == null ? getDefault() == null : value.equals(getDefault());
	}
}
