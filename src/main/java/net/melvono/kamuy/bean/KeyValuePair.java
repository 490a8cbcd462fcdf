package net.melvono.kamuy.bean;

import androidx.annotation.NonNull;

/**
 * Generic class for Key-Value pair objects
 */
public class KeyValuePair {
	public String key;
	public String value;

	public KeyValuePair(@NonNull String _key, @NonNull String _value) {
		key = _key;
		value = _value;
	}
}
