/*
 * Loads the property rows from the "dropGoods" asset and hands them out by id. Its Sprite
 * overrides return fixed values: -1 from evaluate, and 0 or an empty string from the others.
 */
package unnamed;

import java.io.DataInputStream;

public final class DropGoods extends Sprite {
    private static DataTable archive;
    private static int property[][][];

    public static void load() {
        try {
            DataInputStream stream = Assets.openStream("dropGoods");
            archive = DataTable.read(stream);
            property = ((int[][][]) archive.findEntry("dropGoods_property").getValue());
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final int evaluate(int level, int param) {
        return -1;
    }

    /**
     * A negative id yields null. Otherwise it returns the first row of that id's entry, which is
     * the table's own array, not a copy.
     */
    public static int[] getProperty(int id) {
        if (id < 0) {
            return null;
        }
        return property[id][0];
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
        return 0;
    }
}
