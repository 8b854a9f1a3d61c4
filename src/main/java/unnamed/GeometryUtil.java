package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * Random rolls, plane geometry with angles in degrees (0 is right, 90 is up), array streaming and
 * a translucent fill.
 */
public final class GeometryUtil
{
	private static Random random = new Random();

	private GeometryUtil()
	{
	}

	/** A value from min to max, both included. */
	public static int randomRange(int min, int max)
	{
		if (max < min)
		{
			int swap = min;
			min = max;
			max = swap;
		}
		// The mask keeps the remainder non-negative. Swapped bounds still work: (3, 1) gives 1 to
		// 3.
		return min + (random.nextInt() & 0x7fffffff) % (max - min + 1);
	}

	public static int randomIndex(int count)
	{
		// count must be at least 1; 0 gives -1 or 0.
		return randomRange(0, count - 1);
	}

	/** True chance times in outOf. */
	public static boolean rollChance(int chance, int outOf)
	{
		return randomRange(0, outOf - 1) < chance;
	}

	/** An index picked with the given weights; -1 when no weight is positive. */
	public static int pickRandom(int[] weights)
	{
		if (weights == null)
			return -1;
		int total = 0;
		for (int i = 0; i < weights.length; i++)
			if (weights[i] > 0)
				total += weights[i];
		if (total <= 0)
			return -1;
		// Example: weights {2, 0, 3} total 5; rolls 0 and 1 pick 0, rolls 2 to 4 pick 2.
		int roll = randomRange(0, total - 1);
		for (int i = 0; i < weights.length; i++)
		{
			if (weights[i] <= 0)
				continue;
			if (roll < weights[i])
				return i;
			roll -= weights[i];
		}
		return -1;
	}

	/** True when the point lies in the rectangle, its edges included. */
	public static boolean intersects(int x, int y, int left, int top, int right, int bottom)
	{
		return x >= left && x <= right && y >= top && y <= bottom;
	}

	public static int distance(int dx, int dy)
	{
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	/**
	 * Whole degrees from 0 to 359. CLDC 1.1 has no atan2: the slope's angle is counted in whole
	 * degrees by their tangents, down for the quadrants where the angle grows with it and up where
	 * it shrinks, as truncating the signed angle would.
	 */
	public static int angle(int dx, int dy)
	{
		int adx = Math.abs(dx);
		int ady = Math.abs(dy);
		// dx 0 gives 90 when dy is not 0; the zero vector gives 0.
		int down = adx == 0 && ady != 0 ? 90 : 0;
		// dy grows upward here, as in xStep and yStep. Example: (10, 10) stops at 45, as tan 46
		// degrees is over 1.
		while (adx != 0 && down < 89 && ady >= adx * Math.tan(Math.toRadians(down + 1)))
			down++;
		int up = ady == 0 || adx == 0 || ady == adx ? down : down + 1;
		if (dy >= 0)
			return dx >= 0 ? down : 180 - up;
		// The modulo turns a slope under 1 degree below the axis into 0, not 360.
		return dx >= 0 ? (360 - down) % 360 : 180 + up;
	}

	public static int xStep(int speed, int angle)
	{
		// Rounded half up: speed 5 at 90 degrees gives 0 for x and 5 for y.
		return (int) Math.floor(speed * Math.cos(Math.toRadians(angle)) + 0.5);
	}

	public static int yStep(int speed, int angle)
	{
		return (int) Math.floor(speed * Math.sin(Math.toRadians(angle)) + 0.5);
	}

	public static void writeIntArray(int[] values, DataOutputStream out) throws IOException
	{
		out.writeInt(values.length);
		for (int i = 0; i < values.length; i++)
			out.writeInt(values[i]);
	}

	public static int[] readIntArray(DataInputStream in) throws IOException
	{
		int[] values = new int[in.readInt()];
		for (int i = 0; i < values.length; i++)
			values[i] = in.readInt();
		return values;
	}

	/** Fills the rectangle with an ARGB colour, so its alpha byte lets what is below show. */
	public static void fillRect(Graphics g, int x, int y, int w, int h, int argb)
	{
		int[] row = new int[w];
		for (int i = 0; i < w; i++)
			row[i] = argb;
		for (int j = 0; j < h; j++)
			g.drawRGB(row, 0, w, x, y + j, w, 1, true);
	}
}
