public final class RandomSource
{
	private static short[] table = { (short) 191, (short) 123, (short) 85,
		(short) 238, (short) 120, (short) 162, (short) 1, (short) 203,
		(short) 3, (short) 164, (short) 253, (short) 154, (short) 61,
		(short) 90, (short) 233, (short) 2, (short) 139, (short) 182,
		(short) 142, (short) 46, (short) 111, (short) 182, (short) 104,
		(short) 53, (short) 150, (short) 34, (short) 178, (short) 94,
		(short) 190, (short) 46, (short) 128, (short) 8, };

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
		return ((int) next()) % (max - min + 1) + min;
	}
}
