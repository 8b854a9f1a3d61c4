package unnamed;

/**
 * Base for values computed from two ints, with a size and a name.
 */
public abstract class Sprite
{
    public int scale = 1;
    
    public abstract int evaluate(int first, int second);
    
    /**
     * Shorthand for evaluating with a second argument of 0.
     */
    public final int evaluateAt(int i) {
	return this.evaluate(i, 0);
    }
    
    public abstract byte getKind();
    
    public abstract String getName();
    
    public abstract String getLabel();
    
    public abstract int getWidth();
    
    public abstract int getHeight();
}
