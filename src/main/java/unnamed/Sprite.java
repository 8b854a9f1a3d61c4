package unnamed;

/**
 * Base of a table entry: properties looked up by two ints, a kind, a name, an id and the
 * quantity held.
 */
public abstract class Sprite
{
    public int quantity = 1;
    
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
    
    public abstract int getId();
}
