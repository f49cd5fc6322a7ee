/**
 * Returns a repeating cycle of fixed table values; reset must run first, since length starts at
 * zero and next would only return table[0], and after reset the first value is table[1].
 */
public final class RandomSource
{
	private static short[] table = { 191, 123, 85,
		238, 120, 162, 1, 203,
		3, 164, 253, 154, 61,
		90, 233, 2, 139, 182,
		142, 46, 111, 182, 104,
		53, 150, 34, 178, 94,
		190, 46, 128, 8, };

	private static short index;
	private static short length;

	public static final void reset()
	{
		index = 0;
		length = (short) table.length;
	}

	public static final short next()
	{
		index = (short) (index + 1 < length ? index + 1 : 0);
		return table[index];
	}

	public static final int nextInRange(int min, int max)
	{
		return next() % (max - min + 1) + min;
	}
}
