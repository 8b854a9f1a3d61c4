package unnamed;

/**
 * A badge. Only its id is kept; RoleManager tells badges apart by getId().
 */
public final class Alchemy extends Sprite {
    private int id;

    public Alchemy(int id) {
        this.id = id;
    }

    /**
     * Every query but getId gives -1, 0 or an empty string; only the id sets one badge apart.
     */
    public final int evaluate(int level, int param) {
        return -1;
    }

    public final byte getKind() {
        return 0;
    }

    public final String getName() {
        return "";
    }

    public final String getLabel() {
        return "";
    }

    public final int getWidth() {
        return 0;
    }

    public final int getId() {
        return this.id;
    }
}
