/*
 * An actor with no states of its own that draws its frame and advances its animation on each
 * paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IdleEntity extends Actor
{
    public final boolean runAction(short i) {
	return false;
    }
    
    public final byte getAnimationKind(short i) {
	return (byte) 0;
    }
    
    public final short getAnimation(short i, short j) {
	return (short) 0;
    }
    
    public final void initData() {
        
    }
    
    /**
     * Draws attrs[4] pixels above y, passing true as the last argument for facings 1, 5 and 7.
     */
    public final void paint(Graphics graphics, int x, int y, int frame) {
	this.getSprite().drawFrame(graphics, frame,
					  this.frameTick[0], x,
					  y - this.attrs[4],
					  (this.attrs[15] == 1
					   || this.attrs[15] == 5
					   || this.attrs[15] == 7));
	this.updateAnimation();
    }
}
