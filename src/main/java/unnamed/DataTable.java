/*
 * Reads a table of named values from a stream, to be looked up later by name or index. Each entry
 * holds a three-level jagged array of a single element type: string, boolean, byte, short, int or
 * long, with type codes 0 to 5 in that order. read returns null for a null stream or an unknown
 * type name. An IOException from a short stream passes up to the caller.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public class DataTable
{
    private NamedValue[] entries;
    
    private DataTable() {
        /* empty */
    }
    
    public static DataTable read(DataInputStream datainputstream)
	throws IOException {
	if (datainputstream == null) {
	    return null;
	}
	// The stream starts with a UTF string followed by a signed byte giving the entry count.
	String s = datainputstream.readUTF();
	NamedValue[] entries = new NamedValue[datainputstream.readByte()];
	for (int i = 0; i < entries.length; i++) {
	    String name = datainputstream.readUTF();
	    String typeName
		= datainputstream.readUTF().toLowerCase();
	    short count = datainputstream.readShort();
	    Object[][] data = null;
	    int stringType = -1;
	    // Every branch reads the same layout: one short per row giving its column count, one more
	    // short that is read and skipped, then for each row and column a short item count followed
	    // by that many values.
	    if (typeName.equals("string")) {
		stringType = 0;
		String[][][] strings
		    = new String[count][][];
		for (int row = 0; row < strings.length; row++)
		    strings[row]
			= new String
			      [datainputstream.readShort()][];
		datainputstream.readShort();
		// Example: with count 1, row 0 of 2 columns, the skipped short, then item counts 3 and 0,
		// strings[0][0] gets three strings and strings[0][1] is empty.
		for (int row = 0; row < strings.length; row++) {
		    for (int col = 0;
			 col < strings[row].length; col++) {
			strings[row][col]
			    = new String
				  [datainputstream.readShort()];
			for (int item = 0;
			     item < strings[row][col].length; item++) {
			    String datum
				= datainputstream.readUTF();
			    strings[row][col][item]
				= datum;
			}
		    }
		}
		data = strings;
	    } else if (typeName.equals("boolean")) {
		stringType = 1;
		boolean[][][] bools
		    = new boolean[count][][];
		for (int row = 0; row < bools.length; row++)
		    bools[row]
			= new boolean
			      [datainputstream.readShort()][];
		datainputstream.readShort();
		for (int row = 0; row < bools.length; row++) {
		    for (int col = 0;
			 col < bools[row].length; col++) {
			bools[row][col]
			    = new boolean
				  [datainputstream.readShort()];
			for (int item = 0;
			     item < bools[row][col].length; item++) {
			    boolean bool = datainputstream.readBoolean();
			    bools[row][col][item] = bool;
			}
		    }
		}
		data = bools;
	    } else if (typeName.equals("byte")) {
		stringType = 2;
		byte[][][] bytes = new byte[count][][];
		for (int row = 0; row < bytes.length; row++)
		    bytes[row]
			= new byte[datainputstream.readShort()][];
		datainputstream.readShort();
		for (int row = 0; row < bytes.length; row++) {
		    for (int col = 0;
			 col < bytes[row].length; col++) {
			bytes[row][col]
			    = new byte
				  [datainputstream.readShort()];
			for (int item = 0;
			     item < bytes[row][col].length;
			     item++) {
			    byte value = datainputstream.readByte();
			    bytes[row][col][item] = value;
			}
		    }
		}
		data = bytes;
	    } else if (typeName.equals("short")) {
		stringType = 3;
		short[][][] shorts = new short[count][][];
		for (int row = 0; row < shorts.length; row++)
		    shorts[row]
			= new short[datainputstream.readShort()][];
		datainputstream.readShort();
		for (int row = 0; row < shorts.length; row++) {
		    for (int col = 0;
			 col < shorts[row].length; col++) {
			shorts[row][col]
			    = (new short
			       [datainputstream.readShort()]);
			for (int item = 0;
			     item < shorts[row][col].length;
			     item++) {
			    short value = datainputstream.readShort();
			    shorts[row][col][item] = value;
			}
		    }
		}
		data = shorts;
	    } else if (typeName.equals("int")) {
		stringType = 4;
		int[][][] ints = new int[count][][];
		for (int row = 0; row < ints.length; row++)
		    ints[row]
			= new int[datainputstream.readShort()][];
		datainputstream.readShort();
		for (int row = 0; row < ints.length; row++) {
		    for (int col = 0;
			 col < ints[row].length; col++) {
			ints[row][col]
			    = new int
				  [datainputstream.readShort()];
			for (int item = 0;
			     item < ints[row][col].length;
			     item++) {
			    int value = datainputstream.readInt();
			    ints[row][col][item] = value;
			}
		    }
		}
		data = ints;
	    } else if (typeName.equals("long")) {
		stringType = 5;
		long[][][] longs = new long[count][][];
		for (int row = 0; row < longs.length; row++)
		    longs[row]
			= new long[datainputstream.readShort()][];
		datainputstream.readShort();
		for (int row = 0; row < longs.length; row++) {
		    for (int col = 0;
			 col < longs[row].length; col++) {
			longs[row][col]
			    = (new long
			       [datainputstream.readShort()]);
			for (int item = 0;
			     item < longs[row][col].length;
			     item++) {
			    long l = datainputstream.readLong();
			    longs[row][col][item] = l;
			}
		    }
		}
		data = longs;
	    }
	    // unknown type names abort the whole table
	    if (data == null)
		return null;
	    // The type code is stored with the data, which is held only as Object[][].
	    entries[i] = new NamedValue(name, (byte) stringType, data);
	}
	DataTable table = new DataTable(s, entries);
	return table;
    }
    
    private DataTable(String s, NamedValue[] entries) {
	this.entries = entries;
    }
    
    /**
     * Linear search by exact, case-sensitive name. The first match wins when names repeat, and
     * null means no match.
     */
    public NamedValue findEntry(String s) {
	for (int i = 0; i < this.entries.length; i++) {
	    if (this.entries[i].getName().equals(s))
		return this.getEntry(i);
	}
	return null;
    }
    
    /**
     * Out-of-range indexes, including negative ones, return null instead of throwing.
     */
    public NamedValue getEntry(int i) {
	if (i >= 0 && i < this.entries.length)
	    return this.entries[i];
	return null;
    }
}
