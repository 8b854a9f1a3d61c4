package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game screen. It loads the tables and level 0, then runs the map, a battle or a charge page,
 * one frame every 50 ms while it is shown. The party is saved to a record store on release and
 * restored at the next start.
 */
public final class Assets extends Canvas implements Runnable
{
	private static final byte MODE_MAP = 0, MODE_BATTLE = 1, MODE_CHARGE = 2;
	private static final String STORE = "zaldalia";

	/** Sheets in map.bin, as the data generator writes them. */
	public static int spriteCount = 4;
	/** The battle effects' animation set in motionScripts, as the data generator writes it. */
	public static int effectScript = 5;
	public static Assets screen;
	public static TileMap tileMap;
	public static Walker player;
	public static MotionScript[] motionScripts;
	public static boolean ready;
	public static boolean bonusEnabled;
	public static boolean defaultsEnabled;
	public static int fadeFlags;
	public static int fadeLevel;
	public static int fadeStep;
	public static int fadeColor;
	public static int shakeTicks;
	public static boolean shakeFlip;
	public static int shakeAmount;

	private static Actor[] actors;
	private static int[] vars;
	private static byte mode;
	private static ChargePage chargePage;
	private static int completedCharges;
	private static Thread loop;

	public Assets()
	{
		screen = this;
		setFullScreenMode(true);
		// 128 slots; getVar and setVar do not check the index.
		vars = new int[128];
		mode = MODE_MAP;
		completedCharges = 0;
		Goods.loadGoodsTable();
		Equipment.load();
		Forging.load();
		DropGoods.load();
		Mission.loadAll();
		Skill.loadAll();
		RoleManager.loadTables();
		ChargePage.loadData();
		// The level comes first: with no save the default party is built from its walkers.
		loadLevel(0);
		if (!loadGame())
		{
			RoleManager.reset();
			for (int i = 0; i < actors.length; i++)
				if (actors[i] instanceof Walker)
					RoleManager.activateUnit((Walker) actors[i]);
		}
	}

	/** Resource "/name", read whole so that a single read fills any array. Null when missing. */
	public static DataInputStream openStream(String name)
	{
		try
		{
			InputStream in = Assets.class.getResourceAsStream("/" + name);
			if (in == null)
				return null;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The animation sets, the tile map and the actors. "actors" holds a short count, then for each
	 * actor a short count of attrs and the attrs; attrs[0] is its kind.
	 */
	private static void loadLevel(int level)
	{
		try
		{
			DataInputStream in = openStream("sprite2");
			// The count is a signed byte, so at most 127 animation sets.
			motionScripts = new MotionScript[in.readByte()];
			for (int i = 0; i < motionScripts.length; i++)
				motionScripts[i] = MotionScript.read(in);
			TileMap.tiles = new SpriteSheet[spriteCount];
			tileMap = TileMap.load(level);
			in = openStream("actors");
			actors = new Actor[in.readShort()];
			// Cleared so that the first Walker of this level becomes the player.
			player = null;
			for (int i = 0; i < actors.length; i++)
			{
				short[] attrs = new short[in.readShort()];
				for (int j = 0; j < attrs.length; j++)
					attrs[j] = in.readShort();
				Actor actor = null;
				// attrs[0] must be 0 to 5; any other kind leaves actor null.
				switch (attrs[0])
				{
					case 0: actor = new Walker(); break;
					case 1: actor = new Enemy(); break;
					case 2: actor = new Camera(); break;
					case 3: actor = new IdleEntity(); break;
					case 4: actor = new Hero(); break;
					case 5: actor = new BattleScreen(); break;
				}
				actor.attrs = attrs;
				actor.posX = attrs[8];
				actor.posY = attrs[9];
				// Called after attrs is set, so a subclass can read its own attrs from 16 on.
				actor.initData();
				if (player == null && actor instanceof Walker)
					player = (Walker) actor;
				actors[i] = actor;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		RenderQueue.resetQueue();
		Camera.setViewport((short) 0, (short) 0, (short) 320, (short) 240);
		Camera.setBounds(0, 0, tileMap.getPixelWidth(), tileMap.getPixelHeight());
		Camera.attachCamera(null, false);
		Camera.setTarget(player, true);
	}

	public static Actor getActor(int index)
	{
		if (index >= 0 && index < actors.length)
			return actors[index];
		return null;
	}

	public static int getVar(int index)
	{
		return vars[index];
	}

	public static void setVar(int index, int value)
	{
		vars[index] = value;
	}

	/** Flag 8 fades in to the colour, 16 fades out; BattleScreen.paint steps the level. */
	public static void fade(int flags, int step, int color)
	{
		fadeFlags = flags;
		fadeStep = step;
		fadeColor = color;
	}

	/** Starts the battle actor at index; false when there is none or it is gone. */
	public static boolean activate(Actor actor, int index, boolean unused)
	{
		Actor battle = getActor(index);
		// Flag 256 marks a battle actor already gone, so it cannot start again.
		if (!(battle instanceof BattleScreen) || battle.isFlagSet(256))
			return false;
		battle.setFlag(8);
		KeyState.reset();
		BattleScreen.initialize((BattleScreen) battle);
		mode = MODE_BATTLE;
		return true;
	}

	public static void markCompleted(int chargeIndex)
	{
		// One bit per index; Java masks the shift to 5 bits, so index 32 lands on the bit of index
		// 0.
		completedCharges |= 1 << chargeIndex;
	}

	public static void playSound(int id, int loops)
	{
		try
		{
			Player player = Manager.createPlayer(Assets.class.getResourceAsStream("/sound" + id + ".wav"), "audio/x-wav");
			player.setLoopCount(loops);
			player.start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public static void drawFrame(Graphics g, Image image, int srcX, int srcY, int width, int height, int x, int y, int anchor, int transform)
	{
		g.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
	}

	/** One frame of the game. */
	public final void tick()
	{
		KeyState.poll();
		switch (mode)
		{
			case MODE_MAP:
				// The left soft key opens the first charge entry not yet completed.
				if (KeyState.isJustPressed(4096))
				{
					KeyState.reset();
					// Counting from 1 leaves bit 0 unused.
					for (int i = 1; i <= ChargePage.getCount(); i++)
						if ((completedCharges & (1 << i)) == 0)
						{
							chargePage = ChargePage.create(i);
							mode = MODE_CHARGE;
							return;
						}
				}
				for (int i = 0; i < actors.length; i++)
					if (mode == MODE_MAP && actors[i].isFlagSet(8))
						actors[i].update();
				Camera.updateCamera(false);
				break;
			case MODE_BATTLE:
				BattleScreen.updateBattle();
				// Variable 60 set to anything but 0 ends the battle.
				if (getVar(60) != 0)
				{
					BattleScreen.endBattle();
					mode = MODE_MAP;
				}
				break;
			case MODE_CHARGE:
				if (chargePage.update() != 0)
					mode = MODE_MAP;
				break;
		}
	}

	protected final void paint(Graphics g)
	{
		switch (mode)
		{
			case MODE_MAP:
			{
				int x = Camera.getCameraX();
				int y = Camera.getCameraY();
				RenderQueue.clearQueue();
				tileMap.updateView(x, y, false);
				tileMap.render(g, x, y);
				for (int i = 0; i < actors.length; i++)
				{
					Actor actor = actors[i];
					// Culled to the 320 by 240 view with a 64-pixel margin: x - 64 to x + 320 +
					// 64.
					if (actor.isFlagSet(16) && !actor.isFlagSet(256)
					    && GeometryUtil.intersects(actor.attrs[8], actor.attrs[9], x - 64, y - 64, x + 384, y + 304))
						RenderQueue.enqueue((short) i, RenderQueue.TYPE_ACTOR, actor.attrs[8], actor.attrs[9], actor.attrs[5]);
				}
				RenderQueue.drawAll(g);
				break;
			}
			case MODE_BATTLE:
				BattleScreen.paint(g);
				break;
			case MODE_CHARGE:
				chargePage.paint(g);
				break;
		}
	}

	public final void run()
	{
		// hideNotify clears loop, so this thread stops after its current frame and showNotify
		// starts a fresh one.
		while (loop == Thread.currentThread())
		{
			long start = System.currentTimeMillis();
			tick();
			repaint();
			serviceRepaints();
			long wait = 50 - (System.currentTimeMillis() - start);
			try
			{
				// At least 1 ms even when the frame took over 50 ms, so other threads still get to
				// run.
				Thread.sleep(wait > 0 ? wait : 1);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	protected final void showNotify()
	{
		if (loop == null)
		{
			loop = new Thread(this);
			loop.start();
		}
	}

	protected final void hideNotify()
	{
		loop = null;
	}

	/** Negative codes are the phone's arrow and soft keys, letters come as they are. */
	protected final void keyPressed(int keyCode)
	{
		KeyState.currentState |= KeyState.toKeyMask(keyCode < 0 ? -keyCode : keyCode);
	}

	protected final void keyReleased(int keyCode)
	{
		KeyState.currentState &= ~KeyState.toKeyMask(keyCode < 0 ? -keyCode : keyCode);
	}

	/** Stops the frames and saves the party and the completed charge entries. */
	public static void release()
	{
		loop = null;
		if (screen == null)
			return;
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			RoleManager.save(out);
			out.writeInt(completedCharges);
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			// A new store gives its first record id 1, the only record used here.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Cleared so that a second release returns before saving again.
		screen = null;
	}

	/** False when there is no save yet. */
	private static boolean loadGame()
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() == 0)
			{
				store.closeRecordStore();
				return false;
			}
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			store.closeRecordStore();
			// Read in the order release writes: RoleManager's data, then the charge bits.
			RoleManager.load(in);
			completedCharges = in.readInt();
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}
}
