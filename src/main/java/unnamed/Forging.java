/*
 * Builds forging objects by id after load fills the name and property tables from the "forging"
 * asset. evaluate reads one value and getEffects a whole row. Both accept only rows 0 to 3 and
 * return -1 or null outside that range.
 */
package unnamed;

import java.io.DataInputStream;

public final class Forging extends Sprite {
    private int id;
    private String name;
    private String info;
    private static DataTable archive;
    private static String[][][] nameTable;
    private static int[][][] propertyTable;

    /**
     * This constructor is public and does no negative-id check, so id must be a valid table index
     * and load must already have run.
     */
    public Forging(int id) {
        this.id = id;
        this.name = nameTable[id][0][0];
        this.info = nameTable[id][1][0];
    }

    public static void load() {
        try {
            DataInputStream stream = Assets.openStream("forging");
            archive = DataTable.read(stream);
            nameTable = ((String[][][]) archive.findEntry("forging_name").getValue());
            propertyTable = ((int[][][]) archive.findEntry("forging_property").getValue());
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final String getLabel() {
        return this.info;
    }

    public final int getId() {
        return this.id;
    }

    public final String getName() {
        return this.name;
    }

    public final int getWidth() {
        return 0;
    }

    public final int evaluate(int level, int param) {
        if (level >= 0x0 && level < 4) {
            return propertyTable[this.id][level][param];
        }
        return -1;
    }

    public final int[] getEffects(int level) {
        if (level >= 0x0 && level < 4) {
            // Returns the row array itself, so any change to it alters the shared table for every
            // Forging with this id.
            return propertyTable[this.id][level];
        }
        return null;
    }

    public final byte getKind() {
        return 0;
    }
}
