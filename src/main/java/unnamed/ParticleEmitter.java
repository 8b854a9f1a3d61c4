/*
 * Runs a fixed pool of particles and draws the live ones with one Effect per slot; each particle
 * is a six-short row of status, position, velocity and a frame countdown. create fills the motion
 * settings from a preset row and clears the pool. update then spawns into empty slots on a
 * cooldown, moves live particles, nudges their velocity every one to three updates, and frees any
 * that leave the bounds area. draw renders what update left live.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ParticleEmitter
{
	private int[] spawnMin;
	private int[] spawnMax;
	private int velocityMinX, velocityMaxX;
	private int spawnInterval, spawnCooldown;
	private int accelMinY, accelMaxY;
	private int accelMinX, accelMaxX;

	private Effect[] sprites;
	private short[][] particles; // TODO: Effect pool
	public short kind;

	private ParticleEmitter(int maxParticles)
	{
		particles = new short[maxParticles][6];
	}
	public ParticleEmitter() {}

	/**
	 * spawnRange gives the spawn area, with the x range in entries 0 and 2 and the y range in 1
	 * and 3. range is the four-value area a particle must stay inside. Both need at least four
	 * entries.
	 */
	public static ParticleEmitter create(int x, int y, int maxParticles, int[] spawnRange, int[] range, int interval, int particleType, short kind)
	{
		// Columns 2 and 5 of each preset are not read
		final int[][] preset = 
		{
			{ -3, 0, -2, -1, -3, 8, 5, 11 },
			{ -3, 0, -2, -3,  2, 4, -6, 7 },
			{  0,-2,  0, -2,  2,-1, -2, 2 },
			{  0,-16, 0,  0,  0, 4,  5, 8 },
			{  0, 6,  0, -1,  0, 0,  0, 2 }
		};

		// Initialize variables
		int velocityMinX = preset[particleType][0];
		// Columns 0 and 1 seed a new particle's VEL_X and VEL_Y; columns 3–4 and 6–7 are the
		// random steps later added to VEL_X and VEL_Y. Type 0, for example, starts at (-3, 0),
		// then adds a step between -1 and -3 to VEL_X and between 5 and 11 to VEL_Y.
		int velocityMaxX = preset[particleType][1];

		int accelMaxY = preset[particleType][3];
		int accelMinY = preset[particleType][4];
		int accelMaxX = preset[particleType][6];
		int accelMinX = preset[particleType][7];

		ParticleEmitter p = new ParticleEmitter(maxParticles);

		// Sprites are created only for a non-negative position. Without them, draw shows nothing.
		if (x >= 0 && y >= 0)
		{
			p.sprites = new Effect[maxParticles];
			for (int i = 0; i < p.sprites.length; ++i)
			{
				p.sprites[i] = new Effect((short)x, (short)y, -1, false);
			}
		}

		p.spawnMin = new int[4];
		System.arraycopy(spawnRange, 0, p.spawnMin, 0, 4);
		p.spawnMax = new int[4];
		System.arraycopy(range, 0, p.spawnMax, 0, 4);
		p.velocityMinX = velocityMinX;
		p.velocityMaxX = velocityMaxX;
		p.accelMaxY = accelMaxY;
		p.accelMinY = accelMinY;
		p.accelMaxX = accelMaxX;
		p.accelMinX = accelMinX;
		p.spawnInterval = interval;
		p.kind = kind;

		p.reset();
		return p;
	}

	// Resets all particles (clear)
	public final void reset()
	{
		// An emitter from the no-argument constructor has no particle array, so reset does nothing
		// for it.
		if (particles == null) return;
		for (int i = 0; i < particles.length; ++i)
			particles[i][0] = 0;
		spawnCooldown = 0;
	}

	public final void update()
	{
		final int STATUS = 0, MOD_X = 1, MOD_Y = 2, VEL_X = 3, VEL_Y = 4, FRAMES = 5;
		for (int i = 0; i < particles.length; ++i)
		{
			if (particles[i][STATUS] == 0) // empty
			{
				if (spawnCooldown <= 0)
				{
					// Example: an interval of 3 with zero jitter sets the cooldown to 3. The
					// decrement at the end of each update brings it to 0 three calls later, so the
					// fourth call spawns again.
					spawnCooldown = spawnInterval + GeometryUtil.randomRange(-1, 1);
					particles[i][STATUS] = 1;
					particles[i][MOD_X] = (short)GeometryUtil.randomRange(spawnMin[0], spawnMin[2]);
					particles[i][MOD_Y] = (short)GeometryUtil.randomRange(spawnMin[1], spawnMin[3]);
					particles[i][VEL_X] = (short)velocityMinX;
					particles[i][VEL_Y] = (short)velocityMaxX;
					particles[i][FRAMES] = (short)GeometryUtil.randomRange(1, 3);
				}
			}
			else // visible
			{
				particles[i][MOD_X] += particles[i][VEL_X];
				particles[i][MOD_Y] += particles[i][VEL_Y];
				--particles[i][FRAMES];

				// Modify the speed
				if (particles[i][FRAMES] <= 0)
				{
					particles[i][FRAMES] = (short)GeometryUtil.randomRange(1, 3);
					particles[i][VEL_X] += GeometryUtil.randomRange(accelMaxY, accelMinY);
					particles[i][VEL_Y] += GeometryUtil.randomRange(accelMaxX, accelMinX);
				}

				// Check for extinction
				if (!GeometryUtil.intersects(particles[i][MOD_X], particles[i][MOD_Y], 
						spawnMax[0], spawnMax[1], spawnMax[2], spawnMax[3]))
				{
					particles[i][STATUS] = 0;
				}
			}
		}
		if (spawnCooldown > 0) --spawnCooldown;
	}

	public final void draw(Graphics g, boolean ground)
	{
		final int STATUS = 0, MOD_X = 1, MOD_Y = 2;
		short x, y;
		for (int i = 0; i < particles.length; ++i)
		{
			if (particles[i][STATUS] > 0 && sprites != null)
			{
				x = particles[i][MOD_X];
				y = particles[i][MOD_Y];
				sprites[i].render(g, x, y, 0);
			}
		}
	}
}
