/*
 * Keeps a depth-sorted draw list for one frame in 256 fixed slots, each holding an id, position,
 * depth and links to its neighbours, with the item type kept alongside. enqueue takes the next
 * free slot and splices it into a doubly linked list. drawAll, and then drawOverlay for units,
 * walk that list from head in drawing order. Slots are never freed one at a time: clearQueue
 * empties the list, and resetQueue also fills every slot with -1.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class RenderQueue
{
	static final byte TYPE_ACTOR   = 0;
	static final byte TYPE_TILE    = 1;
	static final byte TYPE_EFFECT  = 2;
	static final byte TYPE_SPECIAL = 3;
	static final byte TYPE_UNIT    = 4;

	private static final int MAX = 256;
	private static final int MAX_ATTRS = 6;
	private static final byte ATTR_PREV = 0, ATTR_DATA = 1, ATTR_X = 2, ATTR_Y = 3, ATTR_DEPTH = 4, ATTR_NEXT = 5;
	private static short[][] attrs = new short[MAX][MAX_ATTRS];
	private static byte[] dataTypes = new byte[MAX];
	private static int head, count;

	private RenderQueue()
	{
	}

	public static final void resetQueue()
	{
		for (int i = 0; i < attrs.length; i++)
		{
			dataTypes[i] = -1;
			for (int j = 0; j < attrs[i].length; ++j)
			{
				attrs[i][j] = -1;
			}
		}
		clearQueue();
	}

	public static final void clearQueue()
	{
		head = -1;
		count = 0;
	}

	public static final boolean enqueue(short id, byte type, short x, short y, short depth)
	{
		// Slots are handed out in order by count, so once 256 entries are queued nothing more is
		// accepted until clearQueue.
		if (count < 0 || count >= MAX) return false;

		if (head < 0)
		{
			attrs[count][ATTR_PREV] = -1;
			attrs[count][ATTR_DATA] = id;
			attrs[count][ATTR_X] = x;
			attrs[count][ATTR_Y] = y;
			attrs[count][ATTR_DEPTH] = depth;
			attrs[count][ATTR_NEXT] = -1;
			dataTypes[count] = type;
			head = count;
			++count;
			return true;
		}
		else
		{
			short curDepth, aux = -1, curY;

			// Walk from head until the new entry sorts before the current one or the tail is
			// reached. Example: A (depth 1, y 10), then B (depth 1, y 5), then C (depth -1) gives
			// the order B, A, C. An entry equal in depth and y to an existing one goes after it.
			for (int i = head; true;)
			{
				curDepth = attrs[i][ATTR_DEPTH];
				curY = attrs[i][ATTR_Y];

				// A depth of -1 sorts after every set depth; equal depths sort by y
				boolean insertBefore;
				if (depth == -1 && curDepth != -1)
					insertBefore = false;
				else if (depth != -1 && curDepth == -1)
					insertBefore = true;
				else
					insertBefore = (depth < curDepth) || ((depth == curDepth) && (y < curY));

				if (insertBefore)
				{
					aux = attrs[i][ATTR_PREV];
					attrs[count][ATTR_PREV] = aux; // Previous of a new
					attrs[count][ATTR_DATA] = id;
					attrs[count][ATTR_X] = x;
					attrs[count][ATTR_Y] = y;
					attrs[count][ATTR_DEPTH] = depth;
					attrs[count][ATTR_NEXT] = (short)i;
					dataTypes[count] = type;
					attrs[i][ATTR_PREV] = (short)count; // Next link

					// With no predecessor the new entry becomes head; otherwise the predecessor
					// must now point forward to it.
					if (attrs[count][ATTR_PREV] < 0)
						head = count;
					else
						attrs[aux][ATTR_NEXT] = (short)count; // My Link

					++count;
					break;
				}

				if (attrs[i][ATTR_NEXT] == -1)
				{
					// New value at the end of the list
					attrs[count][ATTR_PREV] = (short)i;
					attrs[count][ATTR_DATA] = id;
					attrs[count][ATTR_X] = x;
					attrs[count][ATTR_Y] = y;
					attrs[count][ATTR_DEPTH] = depth;
					attrs[count][ATTR_NEXT] = -1; 
					dataTypes[count] = type;
					attrs[i][ATTR_NEXT] = (short)count;
					++count;
					break;
				}

				i = attrs[i][ATTR_NEXT];
			}
		}
		return true;
	}

	public static final void drawAll(Graphics g)
	{
		if (head < 0) return;

		boolean end = false;
		Actor actor;
		Object obj;

		for (int i = head; !end;)
		{
			short objId = attrs[i][ATTR_DATA];
			int x, y;
			switch (dataTypes[i])
			{
				case TYPE_ACTOR:
					obj = Assets.getActor(objId);
					if (obj != null && ((actor = ((Actor)obj)) != null))
					{
						// Skip actors lacking flag 16 or carrying flag 256
						if (!actor.isFlagSet(16)) 
							break;
						if (actor.isFlagSet(256)) 
							break;

						// Actors are placed from their own attrs 8 and 9, not from the queued x
						// and y.
						actor.draw(g, actor.attrs[8] - Camera.getCameraX(), 
								actor.attrs[9] - Camera.getCameraY());
					}
					break;

				case TYPE_TILE: //at x, y                      
					x = attrs[i][ATTR_X] - Camera.getCameraX();                              
					y = attrs[i][ATTR_Y] - Camera.getCameraY();                             
					Assets.tileMap.drawTiles(g, x, y, objId);                       
					break;

				case TYPE_EFFECT:
					Effect.draw(g, objId);
					break;

				case TYPE_SPECIAL:
					Effect.draw(g, objId);
					break;

				// Units get the queued x and y without the camera subtraction used for tiles.
				case TYPE_UNIT:
					BattleScreen.paintUnit(g, objId, attrs[i][ATTR_X], attrs[i][ATTR_Y]);
					break;
			}
			i = attrs[i][ATTR_NEXT];
			if (i < 0) end = true;
		}
	}

	public static final void drawOverlay(Graphics g)
	{
		if (head < 0) return;

		boolean end = false;

		for (int i = head; !end;)
		{
			short objId = attrs[i][ATTR_DATA];
			switch (dataTypes[i])
			{
				case TYPE_UNIT:
					BattleScreen.drawUnitOverlay(g, objId, attrs[i][ATTR_X], attrs[i][ATTR_Y]);
					break;
			}
			i = attrs[i][ATTR_NEXT];
			if (i < 0) end = true;
		}
	}
}
