/*
 * Keeps one shared 320 by 240 view over the level in static fields, and lets Camera actors act as
 * zones that replace some of its edges. setViewport must run first, because it allocates the
 * viewport and default bounds arrays that setBounds, setPosition2 and attachCamera write or read.
 * attachCamera builds the clip rectangle that updateCamera clamps into. updateCamera either runs a
 * scripted pan started by followTarget or places the view around the actor set by setTarget, then
 * eases toward that goal. In runAction, each zone attaches itself when the target enters it and
 * restores the default edges when the target leaves.
 */
package unnamed;

public final class Camera extends Actor
{
    private static short cameraX;
    private static short cameraY;
    private static short viewWidth;
    private static short viewHeight;
    /**
     * Default level edges as left, top, right, bottom, used for every side a zone does not
     * override.
     */
    private static short[] bounds2;
    private static short[] viewport;
    /**
     * Clip rectangle from the last attachCamera call. It is null until then, and updateCamera
     * reads it.
     */
    private static short[] lastBounds;
    private static Actor target;
    /**
     * Zone currently attached, or null while the default edges apply. A zone attaches only while
     * this is null.
     */
    private static Camera owner;
    public static int moveStep = 10;
    /**
     * Tenths of the view width or height between the target and the view's leading edge. A value
     * of 5 centres the target.
     */
    public static int easeSteps = 5;
    private static boolean tracking;
    private static boolean moved;
    private static short targetX2 = -1;
    private static short targetY2 = -1;
    /**
     * Position before the last pan step. If the next call finds the view still there, the pan
     * ends.
     */
    private static short lastX = -1;
    private static short lastY = -1;
    private static short speed = 0;
    private static Actor focus;
    /**
     * Sides this zone overrides: index 0 is left, 1 right, 2 top and 3 bottom. A value of 1 means
     * the zone supplies that side.
     */
    private byte[] flags;
    
    public static void setViewport(short x, short y, short width,
				   short height) {
	// The view starts at 0,0 with a 320 by 240 size. The default bounds are reset to zeros and any
	// attached zone is dropped.
	cameraX = 0;
	cameraY = 0;
	viewWidth = 320;
	viewHeight = 240;
	viewport = new short[4];
	viewport[0] = cameraX;
	viewport[1] = cameraY;
	viewport[2] = (short) (cameraX + viewWidth);
	viewport[3] = (short) (cameraY + viewHeight);
	bounds2 = new short[4];
	owner = null;
    }
    
    public static void setBounds(int x, int y, int width, int height) {
        // The default rectangle spans 0,0 to width,height. It reaches lastBounds only at the next
        // attachCamera call.
        bounds2[0] = 0;
        bounds2[1] = 0;
        bounds2[2] = (short) (width + 0);
        bounds2[3] = (short) (height + 0);
    }
    
    public static short[] getClipRect() {
	return lastBounds;
    }
    
    /**
     * Builds a new clip rectangle one side at a time: a side comes from the zone's bounds when its
     * flag is 1, otherwise from the defaults. With null, every flag is 1 and the rect is the
     * defaults. Example: flags 1,0,0,0 with zone bounds 100,0,600,400 over defaults 0,0,2000,480
     * give 100,0,2000,480. With bool true the view snaps at once; otherwise updateCamera scrolls
     * there by moveStep per call.
     */
    public static void attachCamera(Camera camera, boolean bool) {
	owner = camera;
	short[] rect;
	byte[] flags;
	if (camera == null) {
	    rect = bounds2;
	    flags = new byte[] { (byte) 1, (byte) 1, (byte) 1, (byte) 1 };
	} else {
	    rect = camera.getBounds();
	    flags = camera.flags;
	}
	short left = (flags[0] == 1 ? rect[0] : bounds2[0]);
	short top = (flags[2] == 1 ? rect[1] : bounds2[1]);
	short right = (flags[1] == 1 ? rect[2] : bounds2[2]);
	short bottom = (flags[3] == 1 ? rect[3] : bounds2[3]);
	short[] res = new short[] { left, top, right, bottom };
	lastBounds = res;
	if (bool)
	    updateCamera(true);
    }
    
    /**
     * Clamps the focus point so that a 320x240 view stays inside the level, then stores the view's
     * top-left corner as the goal. For example, x=100 on a 480-wide level is clamped to 160,
     * giving a goal x of 0. A level smaller than the view is centred.
     */
    public static void followTarget(Actor actor, short x, short y,
				    short newSpeed) {
	int screenWidth = Assets.tileMap.getPixelWidth();
	int screenHeight = Assets.tileMap.getPixelHeight();
	if (screenWidth < 320)
	    x = (short) (screenWidth / 2);
	else if (x - 160 < 0)
	    x = (short) 160;
	else if (x + 160 > screenWidth)
	    x = (short) (screenWidth - 160);
	if (screenHeight < 240)
	    y = (short) (screenHeight / 2);
	else if (y - 120 < 0)
	    y = (short) 120;
	else if (y + 120 > screenHeight)
	    y = (short) (screenHeight - 120);
	tracking = true;
	focus = actor;
	targetX2 = (short) (x - 160);
	targetY2 = (short) (y - 120);
	// Resetting to -1 keeps the first updateCamera call from taking the unchanged-position path.
	lastX = (short) -1;
	lastY = (short) -1;
	speed = newSpeed;
    }
    
    public static void updateCamera(boolean bool) {
	// The scripted pan runs only while no target is followed, and moves the view up to speed
	// pixels toward targetX2, targetY2 per call.
	if (target == null && tracking) {
	    boolean arrived = false;
	    int x = cameraX;
	    int y = cameraY;
	    // If the view has not moved since the last step, for example because the clamp below
	    // pulled it back, the pan counts as arrived.
	    if (x == lastX && y == lastY)
		arrived = true;
	    else if (GeometryUtil.distance(targetX2 - x,
					   targetY2 - y)
		     < speed) {
		arrived = true;
		x = targetX2;
		y = targetY2;
	    } else {
		lastX = (short) x;
		lastY = (short) y;
		// The y difference is negated for the angle and the y step is negated back, so the angle
		// treats y as growing upward.
		int angle = GeometryUtil.angle(targetX2 - x,
					       (-(targetY2 - y)));
		int dx = GeometryUtil.xStep(speed, angle);
		int dy = -GeometryUtil.yStep(speed, angle);
		x += dx;
		y += dy;
	    }
	    setPosition2((short) x, (short) y);
	    // On arrival the focus actor stops waiting and the pan state is cleared. focus is set by
	    // followTarget.
	    if (arrived) {
		focus.waiting = false;
		targetX2 = targetY2 = -1;
		speed = 0;
		focus = null;
		tracking = false;
	    }
	}
	int currentX;
	// With no target, or with a facing outside 0 to 3, the goal stays at the current position, so
	// only the clamp can move the view.
	int goalX = currentX = cameraX;
	int currentY;
	int goalY = currentY = cameraY;
	short targetX = 0;
	short targetY = 0;
	if (target != null) {
	    targetX = target.attrs[8];
	    targetY = target.attrs[9];
	}
	// place the target off-centre depending on its facing
	if (target != null) {
	    switch (target.attrs[15]) {
	    case 0:
		// With easeSteps 5, goalX = targetX - 32*5 = targetX - 160, which centres the target.
		goalX = (targetX
			 - viewWidth / 10 * easeSteps);
		goalY = (targetY - viewHeight / 2);
		break;
	    case 1:
		// This uses the mirrored share of 10 - easeSteps tenths. For example, easeSteps 3 puts the
		// target 224 px from the left instead of 96.
		goalX = (targetX
			 - viewWidth / 10 * (10 - easeSteps));
		goalY = (targetY - viewHeight / 2);
		break;
	    case 2:
		goalY = (targetY
			 - viewHeight / 10 * easeSteps);
		goalX = (targetX - viewWidth / 2);
		break;
	    case 3:
		goalY = (targetY
			 - viewHeight / 10
			       * (10 - easeSteps));
		goalX = (targetX - viewWidth / 2);
		break;
	    }
	}
	// A level no wider than the view is centred: left 0 and width 200 give goalX = 0 + 100 - 160 =
	// -60. Otherwise the goal is kept inside; with width 480, a goalX of 200 becomes 160.
	int left = lastBounds[0];
	int top = lastBounds[1];
	int width = lastBounds[2] - lastBounds[0];
	int height = lastBounds[3] - lastBounds[1];
	if (width <= viewWidth)
	    goalX = left + width / 2 - viewWidth / 2;
	else if (goalX < left)
	    goalX = left;
	else if (goalX + viewWidth > left + width)
	    goalX = left + width - viewWidth;
	if (height <= viewHeight)
	    goalY = top + height / 2 - viewHeight / 2;
	else if (goalY < top)
	    goalY = top;
	else if (goalY + viewHeight > top + height)
	    goalY = top + height - viewHeight;
	// moved records whether the goal differed from the position before this call's step, not
	// whether the step reached it.
	if (currentX == goalX && currentY == goalY)
	    moved = false;
	else
	    moved = true;
	// scroll by at most moveStep per call unless snapping
	if (!bool) {
	    // Example: moving from 0 toward 25 with moveStep 10, x goes 10, 20, then 25. Each step is
	    // clamped so it never passes the goal.
	    if (currentX > goalX) {
		currentX -= moveStep;
		if (currentX < goalX)
		    currentX = goalX;
	    } else if (currentX < goalX) {
		currentX += moveStep;
		if (currentX > goalX)
		    currentX = goalX;
	    }
	    if (currentY > goalY) {
		currentY -= moveStep;
		if (currentY < goalY)
		    currentY = goalY;
	    } else if (currentY < goalY) {
		currentY += moveStep;
		if (currentY > goalY)
		    currentY = goalY;
	    }
	} else {
	    currentX = goalX;
	    currentY = goalY;
	}
	setPosition2((short) currentX, (short) currentY);
    }
    
    /**
     * Keeps viewport in step with the new corner, as left, top, right, bottom.
     */
    public static void setPosition2(short x, short y) {
	cameraX = x;
	cameraY = y;
	viewport[0] = cameraX;
	viewport[1] = cameraY;
	viewport[2] = (short) (cameraX + viewWidth);
	viewport[3] = (short) (cameraY + viewHeight);
    }
    
    public static int getCameraX() {
	return cameraX;
    }
    
    public static int getCameraY() {
	return cameraY;
    }
    
    public static short[] getViewport() {
	return viewport;
    }
    
    public static boolean isMoved() {
	return moved;
    }
    
    /**
     * Returns true only when it also snaps the view onto the target. That snap needs lastBounds
     * from attachCamera.
     */
    public static boolean setTarget(Actor actor, boolean bool) {
	if (actor != target)
	    target = actor;
	if (bool) {
	    updateCamera(true);
	    return true;
	}
	return false;
    }
    
    public static Actor getTarget() {
	return target;
    }
    
    /**
     * params hold the enter and leave sound ids from attrs 19 and 20. flags take attrs 17, 18, 15
     * and 16 as the left, right, top and bottom sides.
     */
    public final void initData() {
	this.params = new int[2];
	this.params[0] = this.attrs[19];
	this.params[1] = this.attrs[20];
        flags = new byte[4];
        flags[0] = (byte)this.attrs[17];
        flags[1] = (byte)this.attrs[18];
        flags[2] = (byte)this.attrs[15];
        flags[3] = (byte)this.attrs[16];
    }
    
    public final void playAnimation(short i, short j) {
        /* empty */
    }
    
    /**
     * Tests the actor's position attrs[8], attrs[9] against this zone's bounds, inset by attrs[21]
     * at left and right and by attrs[22] at top and bottom.
     */
    public final boolean collidesWith(Actor actor) {
	short[] rect = this.getBounds();
	return GeometryUtil.intersects(actor.attrs[8], actor.attrs[9],
				       rect[0] + this.attrs[21],
				       rect[1] + this.attrs[22],
				       rect[2] - this.attrs[21],
				       rect[3] - this.attrs[22]);
    }
    
    public final boolean runAction(short i) {
	switch (i) {
	// When the target enters and no zone is attached, this zone attaches without snapping, takes
	// start state 1, and plays params[0] if it is not negative.
	case 0: {
	    Camera camera = this;
	    if (Camera.target != null && owner == null
		&& camera.collidesWith(Camera.target)) {
		Camera.attachCamera(camera, false);
		camera.setStartState((short) 1);
		if (camera.params[0] >= 0)
		    Assets.playSound(camera.params[0],
				     (short) 1);
	    }
	    return true;
	}
	// Once the target leaves, the default edges return, start state 0 is set, and params[1] plays
	// if it is not negative.
	case 1: {
	    Camera camera = this;
	    if (Camera.target != null
		&& !camera.collidesWith(Camera.target)) {
		Camera.attachCamera((Camera) null, false);
		camera.setStartState((short) 0);
		if (camera.params[1] >= 0)
		    Assets.playSound(camera.params[1],
				     (short) 1);
	    }
	    return true;
	}
	default:
	    return false;
	}
    }
    
    public final short getAnimation(short i, short j) {
	return -1;
    }
    
    public final byte getAnimationKind(short i) {
	return -1;
    }
}
