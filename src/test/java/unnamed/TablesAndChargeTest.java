package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import com.qq.sms.QQSMS;

import zaldalia.CMIDlet;

public class TablesAndChargeTest extends GameHarness
{
	private static final int LEFT = 4096, RIGHT = 8192;

	/** Each entry has row 0 = one cell {v0, v1} and row 1 = two cells {} and {v2}. */
	@Test
	public void dataTableReadsEachTypeAndRejectsAnUnknownOne() throws Exception
	{
		// The extremes (127, 32767, Integer.MAX_VALUE, -1L, 1L << 40) and the empty and non-ASCII
		// strings show each value is read at its full width.
		Object[][] values = {
			{ "string", "甲", "", "abc" },
			{ "boolean", Boolean.TRUE, Boolean.FALSE, Boolean.TRUE },
			{ "byte", Byte.valueOf((byte) -5), Byte.valueOf((byte) 127), Byte.valueOf((byte) 1) },
			{ "short", Short.valueOf((short) -300), Short.valueOf((short) 32767), Short.valueOf((short) 2) },
			{ "int", Integer.valueOf(-70000), Integer.valueOf(Integer.MAX_VALUE), Integer.valueOf(3) },
			{ "Long", Long.valueOf(1L << 40), Long.valueOf(-1L), Long.valueOf(4) } };
		// Each type name gives a three-level array of that type; "Long" with a capital L still
		// gives long[][][], not boxed Longs.
		Class[] types = { String[][][].class, boolean[][][].class, byte[][][].class, short[][][].class,
			int[][][].class, long[][][].class };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("header");
		out.writeByte(values.length);
		for (int i = 0; i < values.length; i++)
		{
			Object[] v = values[i];
			out.writeUTF("e" + i);
			out.writeUTF((String) v[0]);
			out.writeShort(2);
			out.writeShort(1);
			out.writeShort(2);
			out.writeShort(0);
			out.writeShort(2);
			write(out, v[1]);
			write(out, v[2]);
			out.writeShort(0);
			out.writeShort(1);
			write(out, v[3]);
		}
		DataTable table = DataTable.read(stream(bytes));
		for (int i = 0; i < values.length; i++)
		{
			Object value = table.findEntry("e" + i).getValue();
			// assertSame wants the exact array class, so an Object[][][] of boxed values would
			// fail.
			assertSame(types[i], value.getClass());
			Object row0 = Array.get(value, 0), row1 = Array.get(value, 1);
			assertEquals(1, Array.getLength(row0));
			assertEquals(2, Array.getLength(row1));
			assertEquals(values[i][1], Array.get(Array.get(row0, 0), 0));
			assertEquals(values[i][2], Array.get(Array.get(row0, 0), 1));
			assertEquals(0, Array.getLength(Array.get(row1, 0)));
			assertEquals(values[i][3], Array.get(Array.get(row1, 1), 0));
		}
		assertNull(table.findEntry("e6"));

		bytes = new ByteArrayOutputStream();
		out = new DataOutputStream(bytes);
		out.writeUTF("header");
		out.writeByte(1);
		out.writeUTF("f");
		out.writeUTF("float");
		out.writeShort(0);
		out.writeShort(0);
		// One unknown type makes read give null for the whole table, not a table without that
		// entry.
		assertNull(DataTable.read(stream(bytes)));
	}

	@Test
	public void itemTablesAnswerInRangeAndMinusOneOutside() throws Exception
	{
		newGame();
		Goods potion = Goods.create(2);
		assertEquals(50, potion.evaluate(4, 2));
		assertEquals(0, potion.evaluate(12, 0));
		// Row 12 is the potion's last, so 13 and -1 both lie outside and give -1.
		assertEquals(-1, potion.evaluate(13, 0));
		assertEquals(-1, potion.evaluate(-1, 0));

		Equipment charm = Equipment.create(1);
		assertEquals(20, charm.evaluate(2, 0));
		assertEquals(4, charm.evaluate(7, 0));
		assertEquals(0, charm.evaluate(10, 0));
		assertEquals(-1, charm.evaluate(11, 0));
		assertEquals(-1, charm.evaluate(-1, 0));

		Forging forging = new Forging(26);
		assertEquals(11, forging.evaluate(3, 0));
		assertEquals(10, forging.evaluate(0, 4));
		assertEquals(-1, forging.evaluate(4, 0));
		assertEquals(-1, forging.evaluate(-1, 0));
		assertArrayEquals(new int[] { 8, 1, 2, 3, 10, 5 }, forging.getEffects(0));
		// Forging 26 has rows 0 to 3; outside them getEffects gives null rather than -1.
		assertNull(forging.getEffects(4));
		assertNull(forging.getEffects(-1));

		Mission wolves = new Mission(1);
		assertEquals(200, wolves.evaluate(2, 0));
		assertEquals(0, wolves.evaluate(4, 0));
		assertEquals(-1, wolves.evaluate(5, 0));
		assertEquals(-1, wolves.evaluate(-1, 0));

		assertNull(DropGoods.getProperty(-1));
		assertArrayEquals(new int[] { 0, 50, 1, 30 }, DropGoods.getProperty(0));
		assertArrayEquals(new int[] { 3, 20, 65, 30 }, DropGoods.getProperty(1));
	}

	/** Skill 1 is tier 1 (cap 20), skill 9 tier 4 (cap 50), skill 0 tier 0 (no cap). */
	@Test
	public void skillLevelsStopAtTheirTierCap() throws Exception
	{
		newGame();
		assertEquals(25, Skill.getCount());
		Skill fireball = new Skill(1);
		fireball.setLevel((short) 21);
		assertEquals(20, fireball.getLevel());
		assertTrue(fireball.isMaxLevel());
		fireball.setLevel((short) 19);
		assertFalse(fireball.isMaxLevel());
		fireball.addLevel((short) 3);
		assertEquals(20, fireball.getLevel());
		// restoreLevel skips the cap, and isMaxLevel is false at 30, so it tests for the cap
		// exactly.
		fireball.restoreLevel((short) 30);
		assertEquals(30, fireball.getLevel());
		assertFalse(fireball.isMaxLevel());

		Skill top = new Skill(9);
		top.setLevel((short) 49);
		assertFalse(top.isMaxLevel());
		top.addLevel((short) 5);
		assertEquals(50, top.getLevel());
		assertTrue(top.isMaxLevel());

		Skill attack = new Skill(0);
		attack.setLevel((short) 1000);
		attack.addLevel((short) 1);
		assertEquals(1001, attack.getLevel());
		assertFalse(attack.isMaxLevel());
	}

	/** Entry 1 is total 2, price 1, count 2. */
	@Test
	public void chargePagePaintFillsThePlaceholders() throws Exception
	{
		newGame();
		Field text = ChargePage.class.getDeclaredField("text");
		text.setAccessible(true);
		Graphics g = Image.createImage(320, 240).getGraphics();
		ChargePage first = ChargePage.create(1);
		first.paint(g);
		// The & stays as it is; only the counts are filled in.
		assertEquals("开启新的篇章需发送短信2条，每条1元，共2元。&已发送0条。", text.get(first));
		first.onSuccess();
		first.paint(g);
		assertEquals("开启新的篇章需发送短信2条，每条1元，共2元。&已发送1条。", text.get(first));
	}

	@Test
	public void chargePageCancelsAndWaitsWhileSending() throws Exception
	{
		newGame();
		// On a page that is not sending, RIGHT cancels and answers 20.
		assertEquals(20, press(ChargePage.create(1), RIGHT));
		ChargePage page = ChargePage.create(1);
		// While a send is under way, both soft keys answer 0, so the page keeps waiting.
		page.onStart();
		assertEquals(0, press(page, RIGHT));
		assertEquals(0, press(page, LEFT));
		assertFalse(KeyState.anyPressed());
	}

	/** MicroEmulator has no sms:// connection, so SmsSender reports a failure. */
	@Test
	public void realSendFailsWithoutMessaging() throws Exception
	{
		newGame();
		ChargePage page = ChargePage.create(1);
		assertEquals(0, press(page, LEFT));
		int result = 0;
		// Polls every 20 ms, for up to about 2 s, until the send ends.
		for (int i = 0; i < 100 && result == 0; i++)
		{
			Thread.sleep(20);
			result = press(page, LEFT);
		}
		assertEquals(19, result);
	}

	/** Entry 1 needs two successful sends; then the map's left soft key opens entry 2. */
	@Test
	public void completedChargeIsSkippedOnTheMap() throws Exception
	{
		newGame();
		Field completed = Assets.class.getDeclaredField("completedCharges");
		completed.setAccessible(true);
		Field current = Assets.class.getDeclaredField("chargePage");
		current.setAccessible(true);
		Field index = ChargePage.class.getDeclaredField("index");
		index.setAccessible(true);

		press(LEFT);
		ChargePage page = (ChargePage) current.get(null);
		assertEquals(1, index.getInt(page));
		page.onStart();
		page.onSuccess();
		// One success of two leaves the entry incomplete.
		press(LEFT);
		assertEquals(0, completed.getInt(null));
		page.onStart();
		page.onSuccess();
		press(LEFT);
		// The entry's number picks its bit: entry 1 sets bit 1, value 2.
		assertEquals(1 << 1, completed.getInt(null));

		// With bit 1 set, the map's left soft key skips entry 1 and opens a new page for entry 2.
		press(LEFT);
		ChargePage next = (ChargePage) current.get(null);
		assertNotSame(page, next);
		assertEquals(2, index.getInt(next));
	}

	/**
	 * Fee mode 1 fills the debug messages from the fee codes. The MIDlet is built on a thread of its
	 * own so that MicroEmulator's per-thread MIDlet context of the test thread is left alone.
	 */
	@Test
	public void feeModeOneFillsMessagesFromTheFeeCodes() throws Exception
	{
		newGame();
		final Throwable[] failure = new Throwable[1];
		// Set before CMIDlet is built, since the assertions below depend on it.
		QQSMS.setFeeMode(1);
		try
		{
			Thread thread = new Thread()
			{
				public void run()
				{
					try
					{
						new CMIDlet();
					}
					catch (Throwable e)
					{
						failure[0] = e;
					}
				}
			};
			thread.start();
			thread.join(5000);
			assertNull(failure[0]);
			assertTrue(ChargePage.debugMode);
			// Codes 1 to 3 are used, as many as getDoCodesLength gives: texts DO1 to DO3, numbers
			// 10661001 to 10661003.
			assertArrayEquals(new String[] { "DO1", "DO2", "DO3" }, ChargePage.messages);
			assertArrayEquals(new String[] { "10661001", "10661002", "10661003" }, ChargePage.messageDetails);
		}
		finally
		{
			// These are static, so they are reset for the tests that run later in the same JVM.
			QQSMS.setFeeMode(0);
			ChargePage.debugMode = false;
			ChargePage.messages = null;
			ChargePage.messageDetails = null;
		}
	}

	/** A fresh press of the keys, then the page's answer. */
	private static int press(ChargePage page, int keys)
	{
		// Clearing first makes this poll see a new press, not a held key.
		KeyState.reset();
		KeyState.currentState = keys;
		KeyState.poll();
		KeyState.currentState = 0;
		return page.update();
	}

	private static DataInputStream stream(ByteArrayOutputStream bytes)
	{
		return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
	}

	private static void write(DataOutputStream out, Object v) throws IOException
	{
		if (v instanceof String)
			out.writeUTF((String) v);
		else if (v instanceof Boolean)
			out.writeBoolean(((Boolean) v).booleanValue());
		else if (v instanceof Byte)
			out.writeByte(((Byte) v).byteValue());
		else if (v instanceof Short)
			out.writeShort(((Short) v).shortValue());
		else if (v instanceof Integer)
			out.writeInt(((Integer) v).intValue());
		else
			out.writeLong(((Long) v).longValue());
	}
}
