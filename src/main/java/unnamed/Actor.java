package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Base of everything placed in a level or a battle. The base owns attrs 0 to 15: [0] kind (0
 * Walker, 1 Enemy, 2 Camera, 3 IdleEntity, 4 Hero, 5 BattleScreen), [1] animation set in
 * Assets.motionScripts (-1 for none), [2] flags, [3] state, [4] height, [5] depth, [7] animation,
 * [8] and [9] world x and y, [10] to [13] the bounds' left, top, right and bottom from x and y,
 * [15] facing. A subclass keeps its own from 16. Flags: 8 updated, 16 drawn, 32 drawn through the
 * second form of drawFrame, 128 out of the turn order, 256 gone.
 */
public abstract class Actor
{
	public short[] attrs;
	public int[] params;
	/** [0] frame of the current animation, [1] tick within that frame. */
	public short[] frameTick = new short[2];
	public short posX;
	public short posY;
	/** The kind last given to playAnimation. */
	public short animationKind;
	/** Updates since the state was set. */
	public int tick;
	public int linkRounds;
	public boolean idleAfterLink;
	public Actor parent;
	public boolean waiting;
	public boolean pinned;

	public abstract boolean runAction(short state);

	public abstract byte getAnimationKind(short animation);

	public abstract short getAnimation(short kind, short facing);

	public abstract void initData();

	/** One frame: the input hook, then the action of the current state. */
	public void update()
	{
		// The count is raised before the action runs, so an action sees tick 1 on its first update
		// after setStartState.
		tick++;
		readInput();
		runAction(attrs[3]);
	}

	public void readInput()
	{
	}

	public final void setStartState(short state)
	{
		attrs[3] = state;
		tick = 0;
	}

	/** Plays the animation that the subclass gives for this kind and facing. */
	public void playAnimation(short kind, short facing)
	{
		animationKind = kind;
		short animation = getAnimation(kind, facing);
		// A negative animation keeps the one already playing, though animationKind still takes the
		// new kind.
		if (animation >= 0)
			startAnimation(animation);
	}

	/** Starts the animation from its first frame. */
	public final void startAnimation(short animation)
	{
		attrs[7] = animation;
		frameTick[0] = 0;
		frameTick[1] = 0;
	}

	public final void setFacing(short facing)
	{
		attrs[15] = facing;
	}

	public final MotionScript getSprite()
	{
		if (attrs[1] < 0)
			return null;
		return Assets.motionScripts[attrs[1]];
	}

	/** True on the last tick of the animation's last frame, and after a one-shot has ended. */
	public final boolean isAnimationDone()
	{
		MotionScript sprite = getSprite();
		if (sprite == null)
			return true;
		// A one-shot ends with frameTick[1] at the duration, which keeps this true until another
		// animation starts; a looping one is true only on the tick before it wraps.
		return frameTick[0] >= sprite.getFrameCount(attrs[7]) - 1
			&& frameTick[1] >= sprite.getDuration(attrs[7], frameTick[0]) - 1;
	}

	/** One tick of the animation; a looping one starts over after its last frame. */
	public final void updateAnimation()
	{
		MotionScript sprite = getSprite();
		if (sprite == null)
			return;
		int duration = sprite.getDuration(attrs[7], frameTick[0]);
		if (frameTick[1] + 1 < duration)
			frameTick[1]++;
		else if (frameTick[0] + 1 < sprite.getFrameCount(attrs[7]))
		{
			frameTick[0]++;
			frameTick[1] = 0;
		}
		else if (sprite.isLooping(attrs[7]))
		{
			frameTick[0] = 0;
			frameTick[1] = 0;
		}
		else
			frameTick[1] = (short) duration;
	}

	/** The hit-reaction animation that the current frame gives its targets. */
	public final short getReaction()
	{
		MotionScript sprite = getSprite();
		if (sprite == null)
			return -1;
		return (short) sprite.getEffectAt(attrs[7], frameTick[0]);
	}

	public final void setFlag(int flag)
	{
		attrs[2] |= flag;
	}

	public final void clearFlag(int flag)
	{
		attrs[2] &= ~flag;
	}

	public final boolean isFlagSet(int flag)
	{
		return (attrs[2] & flag) != 0;
	}

	public final short[] getBounds()
	{
		// Bounds are offsets from the position: x 100 with [10] at -8 and [12] at 8 spans 92 to
		// 108.
		return new short[] { (short) (attrs[8] + attrs[10]), (short) (attrs[9] + attrs[11]),
			(short) (attrs[8] + attrs[12]), (short) (attrs[9] + attrs[13]) };
	}

	/** True when the other actor's point lies in these bounds. */
	public boolean collidesWith(Actor actor)
	{
		short[] rect = getBounds();
		// Only the other actor's x and y are tested, so a.collidesWith(b) and b.collidesWith(a)
		// can differ.
		return GeometryUtil.intersects(actor.attrs[8], actor.attrs[9], rect[0], rect[1], rect[2], rect[3]);
	}

	/** True when this actor's point has reached the other's bounds. */
	public final boolean touches(Actor actor)
	{
		return actor.collidesWith(this);
	}

	/**
	 * 0 left, 1 right, 2 up, 3 down, 4 up-left, 5 up-right, 6 down-left, 7 down-right. A side less
	 * than half the other counts as straight.
	 */
	public final short getDirectionTo(Actor actor)
	{
		int dx = actor.attrs[8] - attrs[8];
		int dy = actor.attrs[9] - attrs[9];
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		// Example: dx 10, dy 4 gives right (1); dx 10, dy 6 gives down-right (7), with y growing
		// down. Equal points give 1.
		if (ay * 2 <= ax)
			return (short) (dx < 0 ? 0 : 1);
		if (ax * 2 <= ay)
			return (short) (dy < 0 ? 2 : 3);
		if (dy < 0)
			return (short) (dx < 0 ? 4 : 5);
		return (short) (dx < 0 ? 6 : 7);
	}

	/**
	 * Moves by pixels toward a direction 0 to 3 (left, right, up, down) or an angle in degrees, one
	 * pixel at a time on each axis, and stops on an axis at a wall of the tile map.
	 */
	public final void walkSteps(short direction, int pixels)
	{
		// Values 0 to 3 are always read as directions, so angles 0 to 3 degrees cannot be asked
		// for.
		int angle = direction;
		switch (direction)
		{
			case 0: angle = 180; break;
			case 1: angle = 0; break;
			case 2: angle = 90; break;
			case 3: angle = 270; break;
		}
		int dx = GeometryUtil.xStep(pixels, angle);
		// yStep is positive upward while the map's y grows downward.
		int dy = -GeometryUtil.yStep(pixels, angle);
		int x = attrs[8];
		int y = attrs[9];
		// The x axis moves first and the y walk starts from the new x, so a wall on one axis still
		// lets the other slide.
		for (int step = dx < 0 ? -1 : 1; dx != 0 && !isWall(x + step, y); dx -= step)
			x += step;
		for (int step = dy < 0 ? -1 : 1; dy != 0 && !isWall(x, y + step); dy -= step)
			y += step;
		setPosition((short) x, (short) y);
	}

	private static boolean isWall(int x, int y)
	{
		return Assets.tileMap != null && Assets.tileMap.getTileType(x, y) == 3;
	}

	public final void setPosition(short x, short y)
	{
		attrs[8] = x;
		attrs[9] = y;
	}

	public void draw(Graphics graphics, int x, int y)
	{
		if (getSprite() != null)
			paint(graphics, x, y, attrs[7]);
	}

	/** Draws the animation raised by attrs[4], mirrored for facings 1, 5 and 7, then advances it. */
	public void paint(Graphics graphics, int x, int y, int animation)
	{
		// Facings 1, 5 and 7 point right. The animation only advances while the actor is drawn.
		getSprite().drawFrame(graphics, animation, frameTick[0], x, y - attrs[4],
				      attrs[15] == 1 || attrs[15] == 5 || attrs[15] == 7);
		updateAnimation();
	}

	/** Plays an animation for a number of rounds, then releases the actor that waits for it. */
	public void setLink(Actor actor, int animation, int rounds, boolean idleAfter)
	{
		parent = actor;
		linkRounds = rounds;
		idleAfterLink = idleAfter;
	}

	/** Sends the actor to a point; the waiting actor is released there when pinned is set. */
	public void setOwner(short x, short y, short facing, short action, boolean pin, Actor actor)
	{
		parent = actor;
		pinned = pin;
	}

	public void save(DataOutputStream out) throws IOException
	{
		// load reads back in this order; posX, posY, tick and animationKind are not saved.
		out.writeShort(attrs.length);
		for (int i = 0; i < attrs.length; i++)
			out.writeShort(attrs[i]);
		GeometryUtil.writeIntArray(params, out);
		out.writeShort(frameTick[0]);
		out.writeShort(frameTick[1]);
	}

	public void load(DataInputStream in) throws IOException
	{
		attrs = new short[in.readShort()];
		for (int i = 0; i < attrs.length; i++)
			attrs[i] = in.readShort();
		params = GeometryUtil.readIntArray(in);
		frameTick[0] = in.readShort();
		frameTick[1] = in.readShort();
	}
}
