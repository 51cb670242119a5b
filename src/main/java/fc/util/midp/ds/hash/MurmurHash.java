package fc.util.midp.ds.hash;

public class MurmurHash extends Hash {
	/** An instance of <code>MurmurHash</code>, which can be shared as it is
	 * immutable.
	 */
	private static MurmurHash INSTANCE = new MurmurHash();
	
	/** Returns the single instance of <code>MurmurHash</code>. */
	public static Hash getInstance() {
		return INSTANCE;
	}
	
	/** Computes a MurmurHash2 over the first <code>length</code> bytes of
	 * <code>data</code>, seeded with <code>seed</code>.
	 */
	public final int hash(byte[] data, int length, int seed) {
		int m = 0x5bd1e995;
		int r = 24;
		int h = seed ^ length;
		
		// Counts whole 4-byte blocks; for example, length 11 gives 2 blocks and 3 trailing bytes.
		int len_4 = length >> 2;
		for (int i = 0; i < len_4; i++) {
			int i_4 = i << 2;
			// The top byte needs no mask because the three shifts below push its sign bits out of
			// the int.
			int k = data[i_4 + 3];
			k = k << 8;
			k = k | (data[i_4 + 2] & 0xff);
			k = k << 8;
			k = k | (data[i_4 + 1] & 0xff);
			k = k << 8;
			k = k | (data[i_4 + 0] & 0xff);
			k *= m;
			k ^= k >>> r;
			k *= m;
			h *= m;
			h ^= k;
		}
		// Handle the last few bytes of the input
		int leftOver = length - (len_4 << 2);

		// Trailing bytes are folded in only when length is not a multiple of 4.
		if (leftOver != 0) {
			if (leftOver >= 3) {
				h ^= data[length - 3] << 16;
			}
			if (leftOver >= 2) {
				h ^= data[length - 2] << 8;
			}
			if (leftOver >= 1) {
				h ^= data[length - 1];
			}

			h *= m;
		}

		// Final mixing, so that the last bytes affect all bits of the result.
		h ^= h >>> 13;
		h *= m;
		h ^= h >>> 15;

		return h;
	}

}
