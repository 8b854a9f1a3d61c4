/*
 * Drives an enemy through four states: waiting near the player, a start-up animation, chasing, and
 * recovery. In the chase state it does one of three things: when touching the player it activates
 * one of up to four battle actors picked by weight, while inside the camera view it steps toward
 * the player, and once outside that view it retreats. The directions table maps an action kind and
 * facing to an animation id, and getAnimationKind reverses that lookup.
 */
package unnamed;

public final class Enemy extends Actor
{
    private boolean retreating = false;
    private short cooldown;
    private static short[][] directions
	= { { 0, 0, 0, 0 }, { 1, 1, 2, 3 }, { 4, 4, 4, 4 } };
    
    public final boolean runAction(short i) {
	switch (i) {
	case 0: {
	    Enemy enemy = this;
	    // A positive cooldown only counts down. Otherwise the enemy needs to collide with the
	    // player and pass rollChance on attrs[16] before it sets flag 16 and enters state 1.
	    if (this.cooldown > 0)
		enemy.cooldown--;
	    else if
		(!enemy.collidesWith(Assets.player)
		 || System.currentTimeMillis() <= 1000L
		 || !GeometryUtil.rollChance(enemy.attrs[16],
					     1000)) {
		/* empty */
	    } else {
		enemy.setFlag(16);
		enemy.setStartState((short) 1);
		enemy.playAnimation((short) 0,
				       enemy.attrs[15]);
	    }
	    return true;
	}
	case 1: {
	    Actor actor = this;
	    if (actor.isAnimationDone()) {
		actor.setStartState((short) 2);
		actor.playAnimation((short) 1,
				       actor.attrs[15]);
	    }
	    return true;
	}
	case 2: {
	    Enemy enemy = this;
	    if (enemy.touches(Assets.player)) {
		// Candidates come in pairs from attrs[17]: the id at 17 + 2*index and the weight at 18 +
		// 2*index, so index 2 reads attrs[21] and attrs[22]. A candidate that is missing, not a
		// BattleScreen, or has flag 256 set gets weight 0.
		int[] is = new int[4];
		for (int index = 0; index < is.length; index++) {
		    Actor candidate
			= (Assets.getActor
			   (enemy.attrs[17 + (index << 1)]));
		    if (candidate == null
			|| !(candidate instanceof BattleScreen)
			|| candidate.isFlagSet(256))
			is[index] = 0;
		    else
			is[index]
			    = enemy.attrs[18 + (index << 1)];
		}
		int picked = GeometryUtil.pickRandom(is);
		// State 3 follows only if the picked actor activates; otherwise the touch check repeats on
		// the next call.
		if (Assets.activate(enemy,
				    (enemy.attrs[17 + (picked << 1)]),
				    false))
		    enemy.setStartState((short) 3);
	    } else if (GeometryUtil
			   .intersects(enemy.attrs[8],
				       enemy.attrs[9],
				       Camera.getCameraX(),
				       Camera.getCameraY(),
				       (Camera.getCameraX() + 320),
				       (Camera.getCameraY() + 240))) {
		short direction;
		// Directions 0 to 3 pass straight to walkSteps; 4 to 7 become 135, 45, 225 and 315.
		switch (direction = enemy.getDirectionTo(Assets.player)) {
		case 4:
		    enemy.walkSteps((short) 135, 4);
		    break;
		case 0:
		case 1:
		case 2:
		case 3:
		    enemy.walkSteps(direction, 4);
		    break;
		case 6:
		    enemy.walkSteps((short) 225, 4);
		    break;
		case 5:
		    enemy.walkSteps((short) 45, 4);
		    break;
		case 7:
		    enemy.walkSteps((short) 315, 4);
		}
	    } else {
		enemy.retreating = true;
		enemy.setStartState((short) 3);
	    }
	    return true;
	}
	case 3: {
	    Enemy enemy = this;
	    // The enemy returns to posX, posY. After a retreat, flag 16 stays set and the cooldown is
	    // 5 calls; otherwise the cooldown is 30000 calls.
	    if (enemy.isAnimationDone()) {
		enemy.setPosition(enemy.posX,
				      enemy.posY);
		enemy.clearFlag(16);
		if (enemy.retreating) {
		    enemy.setFlag(16);
		    enemy.cooldown = (short) 5;
		} else
		    enemy.cooldown = (short) 30000;
		enemy.retreating = false;
		enemy.setStartState((short) 0);
	    }
	    return true;
	}
	default:
	    return false;
	}
    }
    
    /**
     * The first row holding the id wins: id 2 gives row 1 and id 4 gives row 2.
     */
    public final byte getAnimationKind(short i) {
	if (i == -1)
	    return (byte) -1;
	for (int row = 0; row < Enemy.directions.length;
	     row++) {
	    for (int col = 0;
		 col < Enemy.directions[row].length; col++) {
		if (i == Enemy.directions[row][col])
		    return (byte) row;
	    }
	}
	return (byte) -1;
    }
    
    /**
     * Only i is range-checked, so j must be 0 to 3.
     */
    public final short getAnimation(short i, short j) {
	if (i >= 0 && i < Enemy.directions.length)
	    return Enemy.directions[i][j];
	return (short) -1;
    }
    
    public final void initData() {
	this.params = new int[0];
	this.setStartState((short) 0);
    }
}
