package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A set of animations over one SpriteSheet. Each frame is a sheet frame with its x and y offset,
 * its duration in ticks and three script values: the type (the action kind a battle reads), the
 * value (a fade or variable kind) and the effect (an effect or reaction animation).
 */
public final class MotionScript
{
	/**
	 * Column indices into each frame's seven shorts, in the order read() stores them.
	 */
	private static final int SHEET_FRAME = 0, OFFSET_X = 1, OFFSET_Y = 2, DURATION = 3, TYPE = 4, VALUE = 5, EFFECT = 6;
	// drawRegion's mirror transform
	private static final int TRANS_MIRROR = 2;

	private SpriteSheet sheet;
	private boolean[] looping;
	private short[][][] frames;

	private MotionScript()
	{
	}

	/**
	 * The sheet as SpriteSheet.read takes it, then a byte count of animations, each a loop byte, a
	 * byte count of frames and seven shorts a frame.
	 */
	public static MotionScript read(DataInputStream in) throws IOException
	{
		MotionScript sprite = new MotionScript();
		sprite.sheet = SpriteSheet.read(in);
		// The animation count is a signed byte, so a valid file holds at most 127 animations.
		int count = in.readByte();
		sprite.looping = new boolean[count];
		sprite.frames = new short[count][][];
		for (int anim = 0; anim < count; anim++)
		{
			sprite.looping[anim] = in.readByte() != 0;
			// The frame count is a signed byte as well, and every frame has exactly seven shorts
			// in column order.
			sprite.frames[anim] = new short[in.readByte()][7];
			for (int frame = 0; frame < sprite.frames[anim].length; frame++)
				for (int i = 0; i < 7; i++)
					sprite.frames[anim][frame][i] = in.readShort();
		}
		return sprite;
	}

	/**
	 * Draws anchored top-left at x and y plus the frame's offset.
	 */
	public final void drawFrame(Graphics g, int anim, int frame, int x, int y, boolean mirror)
	{
		short[] data = frames[anim][frame];
		int offsetX = data[OFFSET_X];
		if (mirror)
			offsetX = -offsetX - sheet.getX(data[SHEET_FRAME]);
		sheet.draw(g, data[SHEET_FRAME], x + offsetX, y + data[OFFSET_Y], Graphics.LEFT | Graphics.TOP, mirror ? TRANS_MIRROR : 0);
	}

	/** The same draw; the last argument is not used. */
	public final void drawFrame(Graphics g, int anim, int frame, int x, int y, boolean mirror, Object unused)
	{
		drawFrame(g, anim, frame, x, y, mirror);
	}

	public final int getAnimationCount()
	{
		return frames.length;
	}

	public final int getFrameCount(int anim)
	{
		return frames[anim].length;
	}

	public final int getDuration(int anim, int frame)
	{
		return frames[anim][frame][DURATION];
	}

	public final boolean isLooping(int anim)
	{
		return looping[anim];
	}

	public final int getTypeAt(int anim, int frame)
	{
		return frames[anim][frame][TYPE];
	}

	public final int getValueAt(int anim, int frame)
	{
		return frames[anim][frame][VALUE];
	}

	public final int getEffectAt(int anim, int frame)
	{
		return frames[anim][frame][EFFECT];
	}
}
