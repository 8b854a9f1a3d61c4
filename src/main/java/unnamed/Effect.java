package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One animation of a MotionScript in Assets.motionScripts, played a number of times (-1 for ever).
 * Screen effects made by create are kept here and queued for drawing by clearAll.
 */
public final class Effect
{
	private static Vector screenEffects = new Vector();

	public int sheetIndex;
	public short animation;
	/** [0] frame, [1] tick within that frame. */
	public short[] frameTick = new short[2];
	private int loops;
	private boolean mirror;
	private boolean done;
	private short x;
	private short y;
	private short depth;

	public Effect(int sheetIndex, short animation, int loops, boolean mirror)
	{
		this.sheetIndex = sheetIndex;
		this.animation = animation;
		this.loops = loops;
		this.mirror = mirror;
	}

	public static Effect create(int sheetIndex, short animation, short x, short y, short depth, int loops, boolean mirror)
	{
		Effect effect = new Effect(sheetIndex, animation, loops, mirror);
		effect.x = x;
		effect.y = y;
		effect.depth = depth;
		screenEffects.addElement(effect);
		return effect;
	}

	/** Drops the finished screen effects and queues the others. */
	public static void clearAll()
	{
		// Backwards, so removing an element does not skip the next one.
		for (int i = screenEffects.size() - 1; i >= 0; i--)
			if (((Effect) screenEffects.elementAt(i)).done)
				screenEffects.removeElementAt(i);
		for (int i = 0; i < screenEffects.size(); i++)
		{
			Effect effect = (Effect) screenEffects.elementAt(i);
			// The queue id is the index in this list; draw looks it up, so the list must not
			// change until drawing is done.
			RenderQueue.enqueue((short) i, RenderQueue.TYPE_SPECIAL, effect.x, effect.y, effect.depth);
		}
	}

	public static void draw(Graphics g, short id)
	{
		Effect effect = (Effect) screenEffects.elementAt(id);
		effect.render(g, effect.x, effect.y, 0);
	}

	/** Draws the current frame raised by height and advances; true once the last loop ended. */
	public final boolean render(Graphics g, int x, int y, int height)
	{
		MotionScript sprite;
		if (done || sheetIndex < 0 || (sprite = Assets.motionScripts[sheetIndex]) == null
		    || animation < 0 || animation >= sprite.getAnimationCount())
		{
			// A bad sheet or animation counts as finished, so clearAll drops it.
			done = true;
			return true;
		}
		sprite.drawFrame(g, animation, frameTick[0], x, y - height, mirror);
		if (frameTick[1] + 1 < sprite.getDuration(animation, frameTick[0]))
			frameTick[1]++;
		else if (frameTick[0] + 1 < sprite.getFrameCount(animation))
		{
			frameTick[0]++;
			frameTick[1] = 0;
		}
		else if (loops < 0 || --loops > 0)
		{
			frameTick[0] = 0;
			frameTick[1] = 0;
		}
		else
			done = true;
		return done;
	}

	public final boolean isDone()
	{
		return done;
	}
}
