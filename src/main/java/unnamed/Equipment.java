/*
 * Builds equipment objects by id from the "equip" asset. load must fill the name table and the
 * property rows for each level before create is used. evaluate reads one value from a row, and
 * getKind and getWidth read fixed rows through it.
 */
package unnamed;

import java.io.DataInputStream;

public final class Equipment extends Sprite {
    private static DataTable archive;
    private static String[][][] nameTable;
    private static int[][][] propertyTable;
    public final int id;
    public final String name;
    public final String info;

    public static void load() {
        try {
            DataInputStream stream = Assets.openStream("equip");
            archive = DataTable.read(stream);
            nameTable = ((String[][][]) archive.findEntry("equip_name").getValue());
            propertyTable = ((int[][][]) archive.findEntry("equip_property").getValue());
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Equipment create(int id) {
        if (id < 0) {
            return null;
        }
        return new Equipment(id);
    }

    private Equipment(int id) {
        this.id = id;
        this.name = nameTable[id][0][0];
        // Entry [id][0][0] is the name, and [id][1][0] is the info text that getLabel returns.
        this.info = nameTable[id][1][0];
    }

    public final String getName() {
        return this.name;
    }

    public final String getLabel() {
        return this.info;
    }

    public final int evaluate(int level, int param) {
        // Only rows 0 to 10 are read; any other row gives -1 instead of an array access.
        if (level >= 0x0 && level < 11) {
            return propertyTable[this.id][level][param];
        }
        return -1;
    }

    public final byte getKind() {
        // Row 5, column 0, narrowed to a byte, so values outside -128 to 127 wrap around.
        return (byte) this.evaluate(5, 0);
    }

    public final int getWidth() {
        return this.evaluate(9, 0);
    }

    public final int getId() {
        return this.id;
    }
}
