/*
 * Runs a walker. readInput turns held keys into a pending facing and a walk or stop command, which
 * runAction applies in idle state 0 and walking state 1. setOwner sends the walker back to a
 * stored home point in state 3. setLink puts it in state 2, where it counts link rounds before
 * releasing its parent. The speed is shared by all walkers and refreshed from variable 57 on every
 * runAction call.
 */
package unnamed;

public final class Walker extends Actor
{
    /**
     * getAnimationKind maps ids 0 to 2 back to row 0 and ids 3 to 5 back to row 1.
     */
    private static short[][] paths
	= { { 0, 0, 1, 2 }, { 3, 3, 4, 5 } };
    /**
     * Static, so one value applies to every walker.
     */
    private static short walkSpeed = 8;
    private short pendingDir;
    private short commandDir;
    private short homeX;
    private short homeY;
    private short homeDir;
    
    public Walker() {
        // -1 until readInput runs. After that, pendingDir is the facing to turn to and commandDir
        // is 0 to stop or 1 to walk.
        this.pendingDir = -1;
        this.commandDir = -1;
    }
    
    public final void initData() {
	this.params = new int[2];
	this.params[0] = this.attrs[15];
	this.params[1] = this.attrs[16];
    }
    
    public final short getAnimation(short i, short j) {
	return Walker.paths[i][j];
    }
    
    public final byte getAnimationKind(short i) {
	if (i == -1)
	    return (byte) -1;
	for (int row = 0; row < Walker.paths.length; row++) {
	    for (int col = 0;
		 col < Walker.paths[row].length; col++) {
		if (i == Walker.paths[row][col])
		    return (byte) row;
	    }
	}
	return (byte) -1;
    }
    
    public final boolean runAction(short i) {
	// A value of 1 selects speed 20 and 0 selects 8; any other value keeps the previous speed.
	if (Assets.getVar(57) == 1)
	    Walker.walkSpeed = (short) 20;
	else if (Assets.getVar(57) == 0)
	    Walker.walkSpeed = (short) 8;
	switch (i) {
	case 2:
	    // Counts down the link. At 0 the parent is released, and if idleAfterLink is set
	    // the walker returns to idle.
	    if (this.isAnimationDone() && this.tick > 1 && this.linkRounds > 0) {
		this.linkRounds--;
		if (this.linkRounds <= 0) {
		    this.parent.waiting = false;
		    if (this.idleAfterLink) {
			this.playAnimation((short) 0,
					  (this.attrs[15]));
			this.setStartState((short) 0);
		    }
		}
	    }
	    return true;
	case 0: {
	    Walker walker = this;
	    // Idle: turn to the pending facing and replay the idle animation, then start walking in
	    // state 1 when the command is 1.
	    if (this.pendingDir != -1
		&& walker.pendingDir != walker.attrs[15]) {
		walker.setFacing(walker.pendingDir);
		walker.playAnimation((short) 0,
				       walker.attrs[15]);
	    }
	    if (walker.commandDir != -1
		&& walker.commandDir != 0) {
		switch (walker.commandDir) {
		case 1:
		    walker.setStartState((short) 1);
		    walker.playAnimation((short) 1,
					   (walker.attrs[15]));
		    break;
		}
	    }
	    return true;
	}
	// Does nothing, but still reports the state as handled.
	case 4:
	    break;
	case 1: {
	    Walker walker = this;
	    if (this.pendingDir != -1
		&& walker.pendingDir != walker.attrs[15]) {
		walker.setFacing(walker.pendingDir);
		walker.playAnimation((short) 1,
				       walker.attrs[15]);
	    }
	    if (walker.commandDir != -1 && walker.commandDir != 1) {
		switch (walker.commandDir) {
		case 0:
		    walker.setStartState((short) 0);
		    walker.playAnimation((short) 0,
					   walker.attrs[15]);
		    break;
		}
	    }
	    // The step still runs on the call that switched back to idle.
	    walker.walkSteps(walker.attrs[15],
				(int) Walker.walkSpeed);
	    break;
	}
	case 3: {
	    // walk back to the home point, one axis at a time
	    Walker walker = this;
	    short x = this.attrs[8];
	    short y = walker.attrs[9];
	    int direction = -1;
	    short distance = 0;
	    // Facing 0 is chosen while x is above homeX and 1 while it is below. Only when x matches
	    // is 2 or 3 chosen for y.
	    if (x > walker.homeX) {
		direction = 0;
		distance = (short) Math.abs(walker.homeX - x);
	    } else if (x < walker.homeX) {
		direction = 1;
		distance = (short) Math.abs(walker.homeX - x);
	    } else if (y > walker.homeY) {
		direction = 2;
		distance = (short) Math.abs(walker.homeY - y);
	    } else if (y < walker.homeY) {
		direction = 3;
		distance = (short) Math.abs(walker.homeY - y);
	    } else if (x == walker.homeX
		       && y == walker.homeY) {
		// At home, a pinned walker frees its parent, then restores homeDir and goes idle.
		if (walker.pinned) {
		    walker.pinned = false;
		    walker.parent.waiting = false;
		}
		walker.setFacing(walker.homeDir);
		walker.playAnimation((short) 0,
				       walker.attrs[15]);
		walker.setStartState((short) 0);
		return true;
	    }
	    if (direction != walker.attrs[15]) {
		walker.setFacing((short) direction);
		// Turning keeps the current animation kind and changes only the facing.
		walker.playAnimation((short) (walker
							  .animationKind),
				       walker.attrs[15]);
	    }
	    // The cap prevents overshoot: 30 px away at speed 8 moves 8, while 5 px away moves 5.
	    if (Walker.walkSpeed < distance)
		distance = Walker.walkSpeed;
	    walker.walkSteps(walker.attrs[15], (int) distance);
	    break;
	}
	default:
	    return false;
	}
	return true;
    }
    
    /**
     * Each call defaults to stop and the current facing. Keys are read only when attrs[3] is 0 or
     * 1. The first held mask in the order 1, 2, 4 or 65536, 8 sets facing 2, 3, 0 or 1 together
     * with the walk command.
     */
    public final void readInput() {
	this.commandDir = (short) 0;
	this.pendingDir = this.attrs[15];
	switch (this.attrs[3]) {
	case 1:
	case 0:
	    if (KeyState.isHeld(1)) {
		this.pendingDir = (short) 2;
		this.commandDir = (short) 1;
	    } else if (KeyState.isHeld(2)) {
		this.pendingDir = (short) 3;
		this.commandDir = (short) 1;
	    } else if (KeyState.isHeld(4)
		       || KeyState.isHeld(65536)) {
		this.pendingDir = (short) 0;
		this.commandDir = (short) 1;
	    } else if (KeyState.isHeld(8)) {
		this.pendingDir = (short) 1;
		this.commandDir = (short) 1;
	    }
	}
    }
    
    public final void setLink(Actor actor, int i, int j,
			      boolean bool) {
	super.setLink(actor, i, j, bool);
	// State 2 makes runAction count the link rounds for this animation.
	this.startAnimation((short) i);
	this.setStartState((short) 2);
    }
    
    public final void setOwner(short x, short y, short dir,
			       short action, boolean bool,
			       Actor actor) {
	// Stores the given point as home and enters state 3. Actions below 7 show the walk animation;
	// any other action plays itself in direction dir.
	super.setOwner(x, y, dir, action, bool, actor);
	this.homeX = x;
	this.homeY = y;
	this.homeDir = dir;
	this.setStartState((short) 3);
	if (action < 7) {
	    this.playAnimation((short) 1, this.attrs[15]);
	    return;
	}
	this.playAnimation(action, dir);
    }
}
