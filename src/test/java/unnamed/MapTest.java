package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The map screen: walking, the camera, the render queue, keys and the tile map. */
public class MapTest extends GameHarness
{
	private static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8;

	private static void put(Actor actor, int x, int y)
	{
		actor.setPosition((short) x, (short) y);
	}

	/** The player leaves the enemy's area alone and nothing else starts a battle. */
	private static Walker newMap() throws Exception
	{
		newGame();
		Assets.getActor(3).clearFlag(8);
		return Assets.player;
	}

	@Test
	public void playerWalksWithTheArrowsAtTheSpeedOfVar57AndStopsAtWalls() throws Exception
	{
		Walker player = newMap();
		// Speed 20: walk up from below the wall row (tiles y 160..175) until blocked.
		Assets.setVar(57, 1);
		put(player, 120, 200);
		frames(1, UP);
		// The first frame of a new direction only turns; facing 2 is up.
		assertEquals("a fresh press turns first", 200, player.attrs[9]);
		assertEquals(2, player.attrs[15]);
		int lastY = 200;
		for (int i = 0; i < 6; i++)
		{
			frames(1, UP);
			int y = player.attrs[9];
			assertNotEquals("entered a wall at y " + y, 3, Assets.tileMap.getTileType(120, y));
			// Steps of 20 stop at 176, the first row below the wall tiles: 200, 180, then 176.
			assertEquals(Math.max(lastY - 20, 176), y);
			lastY = y;
		}
		assertEquals(176, lastY);

		// Speed 8 again with var 57 = 0, in every direction, with the facing following the key.
		Assets.setVar(57, 0);
		put(player, 120, 120);
		// Each row holds the keys, the expected facing, dx and dy.
		int[][] moves = { { LEFT, 0, -8, 0 }, { RIGHT, 1, 8, 0 }, { UP, 2, 0, -8 }, { DOWN, 3, 0, 8 } };
		for (int[] move : moves)
		{
			// The first frame turns toward the key and the second moves.
			frames(1, move[0]);
			int x = player.attrs[8], y = player.attrs[9];
			frames(1, move[0]);
			assertEquals("facing for keys " + move[0], move[1], player.attrs[15]);
			assertEquals("x step for keys " + move[0], x + move[2], player.attrs[8]);
			assertEquals("y step for keys " + move[0], y + move[3], player.attrs[9]);
		}
		frames(15, LEFT);
		assertEquals("stops at the left border", 16, player.attrs[8]);
	}

	@Test
	public void cameraFollowsThePlayerClampedToTheMap() throws Exception
	{
		Walker player = newMap();
		Assets.getActor(2).clearFlag(8); // the room region would take the view at the bottom right
		put(player, 200, 300); // facing down: the player sits at the view's centre
		frames(1, 0);
		// The target is 200-160, 300-120 = 40, 180. The camera moves 10 a frame toward it.
		assertEquals("scrolls 10 a frame", 10, Camera.getCameraX());
		assertEquals(10, Camera.getCameraY());
		frames(30, 0);
		assertEquals(40, Camera.getCameraX());
		assertEquals(180, Camera.getCameraY());

		put(player, 600, 440);
		frames(40, 0);
		// Clamped to the 640x480 map minus the 320x240 view.
		assertEquals(640 - 320, Camera.getCameraX());
		assertEquals(480 - 240, Camera.getCameraY());

		put(player, 24, 24);
		frames(40, 0);
		assertEquals(0, Camera.getCameraX());
		assertEquals(0, Camera.getCameraY());
	}

	@Test
	public void cameraRegionAttachesWhileThePlayerIsInsideIt() throws Exception
	{
		Walker player = newMap();
		Actor region = Assets.getActor(2);
		put(player, 520, 380);
		frames(40, 0);
		// attrs[3] is 1 while the region holds the camera.
		assertEquals(1, region.attrs[3]);
		// The region's centre is 480, 360, minus half the view.
		assertEquals("a region smaller than the view is centred", 336 + 144 - 160, Camera.getCameraX());
		assertEquals(256 + 104 - 120, Camera.getCameraY());

		put(player, 200, 300);
		frames(40, 0);
		assertEquals(0, region.attrs[3]);
		assertEquals("the whole map bounds the view again", 40, Camera.getCameraX());
	}

	@Test
	public void cameraGlidesToAScriptedPointThenReleasesTheWaitingActor() throws Exception
	{
		newMap();
		Actor actor = Assets.getActor(1);
		Camera.setTarget(null, false);
		Camera.setPosition2((short) 0, (short) 0);
		actor.waiting = true;
		Camera.followTarget(actor, (short) 400, (short) 300, (short) 20); // the view at 240,180
		int steps = 0;
		int distance = 300;
		while (actor.waiting)
		{
			assertTrue("never arrived", ++steps < 30);
			Camera.updateCamera(false);
			int now = GeometryUtil.distance(240 - Camera.getCameraX(), 180 - Camera.getCameraY());
			// The extra 1 allows for rounding in the distance.
			assertTrue("glides at most 20 a step: " + distance + " to " + now, now <= distance && distance - now <= 21);
			distance = now;
		}
		assertEquals(240, Camera.getCameraX());
		assertEquals(180, Camera.getCameraY());
		// The glide covers 300 at 20 a step, about 15 steps.
		assertTrue("glided, not jumped", steps >= 10);
		Camera.updateCamera(false);
		assertEquals("the glide is over", 240, Camera.getCameraX());

		// A point near the level's edge leaves the view inside the level.
		actor.waiting = true;
		// Centring on 620, 20 would put the view at 460, -100; it is clamped to 320, 0.
		Camera.followTarget(actor, (short) 620, (short) 20, (short) 40);
		for (steps = 0; actor.waiting && steps < 30; steps++)
			Camera.updateCamera(false);
		assertEquals(320, Camera.getCameraX());
		assertEquals(0, Camera.getCameraY());
	}

	@Test
	public void aScriptedWalkerPlaysItsRoundsAndWalksHomeThenReleasesItsCaller() throws Exception
	{
		Walker walker = newMap();
		Actor caller = Assets.getActor(1);
		caller.waiting = true;
		walker.setLink(caller, 4, 2, true);
		int frames = 0;
		for (; caller.waiting && frames < 100; frames++)
			frames(1, 0);
		assertFalse(caller.waiting);
		assertTrue("two rounds of a 6-tick walk", frames >= 6);
		assertEquals(0, walker.attrs[3]);
		caller.waiting = true;
		// Sends the walker to 200, 136 facing 1, then the caller is released.
		walker.setOwner((short) 200, (short) 136, (short) 1, (short) 0, true, caller);
		for (frames = 0; caller.waiting && frames < 100; frames++)
			frames(1, 0);
		assertFalse(caller.waiting);
		assertEquals(200, walker.attrs[8]);
		assertEquals(136, walker.attrs[9]);
		assertEquals(1, walker.attrs[15]);
		assertEquals(0, walker.attrs[3]);
	}

	private static int[] queueOrder() throws Exception
	{
		Field attrsField = RenderQueue.class.getDeclaredField("attrs");
		Field headField = RenderQueue.class.getDeclaredField("head");
		Field countField = RenderQueue.class.getDeclaredField("count");
		attrsField.setAccessible(true);
		headField.setAccessible(true);
		countField.setAccessible(true);
		short[][] attrs = (short[][]) attrsField.get(null);
		int[] order = new int[countField.getInt(null)];
		int n = 0;
		// attrs[i][5] links to the next entry, [0] to the previous, and [1] holds the id. -1 ends
		// the list.
		for (int i = headField.getInt(null), prev = -1; i >= 0; prev = i, i = attrs[i][5])
		{
			assertEquals("back link", prev, attrs[i][0]);
			order[n++] = attrs[i][1];
		}
		assertEquals("every entry is linked", order.length, n);
		return order;
	}

	@Test
	public void renderQueueSortsByDepthThenYWithUnsetDepthLastAndHoldsAtMost256() throws Exception
	{
		RenderQueue.resetQueue();
		// id, y, depth
		short[][] entries = { { 0, 0, -1 }, { 1, 50, 2 }, { 2, 100, 1 }, { 3, 10, 1 }, { 4, 100, 1 }, { 5, -5, -1 },
			{ 6, 0, -1 }, { 7, 100, 0 } };
		for (short[] e : entries)
			assertTrue(RenderQueue.enqueue(e[0], RenderQueue.TYPE_ACTOR, (short) 0, e[1], e[2]));
		// Depth 0, then 1, then 2, then unset depth. Within a depth the order goes by y, and equal
		// y keeps insertion order (2 before 4).
		assertArrayEquals(new int[] { 7, 3, 2, 4, 1, 5, 0, 6 }, queueOrder());

		RenderQueue.clearQueue();
		for (int i = 0; i < 256; i++)
			assertTrue(RenderQueue.enqueue((short) i, RenderQueue.TYPE_ACTOR, (short) 0, (short) (i % 7), (short) 1));
		// The queue holds 256 entries; the 257th is refused. clearQueue frees every slot.
		assertFalse(RenderQueue.enqueue((short) 256, RenderQueue.TYPE_ACTOR, (short) 0, (short) 0, (short) 1));
		assertEquals(256, queueOrder().length);
		RenderQueue.clearQueue();
		assertTrue(RenderQueue.enqueue((short) 0, RenderQueue.TYPE_ACTOR, (short) 0, (short) 0, (short) 1));
	}

	private static void poll(int keys)
	{
		KeyState.currentState = keys;
		KeyState.poll();
	}

	@Test
	public void keyStateReportsNewPressesAndHeldKeys() throws Exception
	{
		KeyState.reset();
		poll(UP | DOWN);
		assertTrue(KeyState.isJustPressed(UP) && KeyState.isJustPressed(DOWN));
		poll(UP | LEFT);
		assertTrue(KeyState.isJustPressed(LEFT));
		assertFalse("still down is not new", KeyState.isJustPressed(UP));
		assertTrue(KeyState.isHeld(UP));
		assertFalse(KeyState.isHeld(DOWN));
		poll(0);
		assertFalse(KeyState.anyPressed());
		// Mask 0 always reports a new press.
		assertTrue("mask 0: nothing new", KeyState.isJustPressed(0));
		assertFalse(KeyState.isHeld(UP));
	}

	@Test
	public void tileMapTypesAndSetTileLimits() throws Exception
	{
		newGame();
		TileMap map = Assets.tileMap;
		assertEquals("wall row", 3, map.getTileType(120, 165));
		assertEquals("grass", 0, map.getTileType(120, 120));
		assertEquals("room floor", 0, map.getTileType(520, 380));

		// Set 0 takes the 3 tile ids, set 1 the one animation, set 2 (collision) any value.
		byte[][] limits = { { 0, 2, 3 }, { 1, 0, 1 } };
		for (byte[] limit : limits)
		{
			// setTile returns the cell index y*40+x (0, 6 gives 240), or -1 for a value beyond the
			// set's limit.
			assertEquals("set " + limit[0], 6 * 40 + 0, map.setTile(limit[0], 0, 6, limit[1]));
			assertEquals("set " + limit[0], -1, map.setTile(limit[0], 7, 10, limit[2]));
		}
		// With 16-pixel tiles, cell 7, 10 is the point 120, 165, so collision value 0 opens the
		// wall there.
		assertEquals(10 * 40 + 7, map.setTile((byte) 2, 7, 10, (byte) 0));
		assertEquals("wall opened by set 2", 0, map.getTileType(120, 165));
		// Any point outside 0..639 x 0..479 reads as wall type 3.
		assertEquals(3, map.getTileType(-1, 100));
		assertEquals(3, map.getTileType(100, -1));
		assertEquals(3, map.getTileType(641, 100));
		assertEquals(3, map.getTileType(100, 480));

		// a released view buffer is made again when a map is loaded
		TileMap.releaseBuffer();
		Assets.tileMap = TileMap.load(0);
		frames(1, 0);
	}
}
