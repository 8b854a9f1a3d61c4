package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.app.Headless;

/** Starts MicroEmulator's headless MIDP once, then runs a new game frame by frame. */
public class GameHarness
{
	private static boolean started;
	private static Graphics graphics;
	protected static Assets game;

	/** A new game: any save in the shared record store is dropped first. */
	protected static void newGame() throws Exception
	{
		// The emulator lives in statics, so it starts once per JVM and later tests reuse it.
		if (!started)
		{
			started = true;
			Headless.main(new String[] { "--resizableDevice", "320", "240", "zaldalia.CMIDlet" });
			graphics = Image.createImage(320, 240).getGraphics();
		}
		try
		{
			// Dropping the record store starts the game without a save. A missing store is fine.
			RecordStore.deleteRecordStore("zaldalia");
		}
		catch (RecordStoreNotFoundException e)
		{
		}
		game = new Assets();
	}

	/** Frames with keys held (a KeyState mask); the keys are released after. */
	protected static void frames(int count, int keys)
	{
		for (int i = 0; i < count; i++)
		{
			// Keys are set before every tick. They are released afterwards so later polls see no
			// key.
			KeyState.currentState = keys;
			game.tick();
			game.paint(graphics);
		}
		KeyState.currentState = 0;
	}

	/** One frame with a fresh press of the keys. */
	protected static void press(int keys)
	{
		// A release frame comes first so the keys register as newly pressed.
		frames(1, 0);
		frames(1, keys);
	}
}
