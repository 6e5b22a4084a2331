package signin;

/**
 * Accumulates a hash code from a sequence of values.
 */
public class HashBuilder {
	/**
	 * Public, static and not final, so changing it alters the result of every builder.
	 */
	public static int multiplier = 31;
	public int hash = 1;

	/**
	 * Mixes the hash code of the given object into the running hash.
	 * @param value the object that should be appended, may be null
	 * @return this builder
     */
	public HashBuilder append(Object value) {
		// Each value gives hash = 31 * hash + value hash, and overflow wraps. Appending "a" (hash
		// 97) to a fresh builder gives 31 * 1 + 97 = 128. Null adds 0, and the order of appends
		// matters.
		hash = multiplier * hash + (value == null ? 0 : value.hashCode());
		return this;
	}

	/**
	 * Get the accumulated hash code
	 * @return int - hash code
     */
	public int getHash() {
		return hash;
	}

	public final HashBuilder appendBoolean(final boolean value) {
		hash = multiplier * hash + (value ? 1 : 0);
		return this;
	}
}
