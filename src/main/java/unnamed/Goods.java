/*
 * Reads the goods data table into static name and property arrays, then builds goods objects by id
 * that take their name, label and numeric properties from those arrays. loadGoodsTable must run
 * before create or any property lookup, because those read the static arrays.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * A consumable or tradeable goods item.
 */
public final class Goods extends Sprite {
	private static DataTable loader;
	private static String[][][] nameTable;
	private static int[][][] propertyTable;

	public final int goodsId;

	public final String name;

	public final String description;

	/** Load the goods data table. */
	public static void loadGoodsTable() {
		try {
			DataInputStream stream;
			// Errors are only printed, so a failed read leaves the tables unset.
			loader = DataTable.read(stream = Assets.openStream("goods"));
			nameTable = (String[][][]) loader.findEntry("goods_name").getValue();
			propertyTable = (int[][][]) loader.findEntry("goods_property").getValue();
			stream.close();
		} catch (Exception ex) {
			Exception e = ex;
			e.printStackTrace();
		}
	}

	public static Goods create(int goodsId) {
		// Negative ids yield null, while ids past the loaded table throw from the array lookups in
		// the constructor.
		if (goodsId < 0)
			return null;
		return new Goods(goodsId);
	}

	private Goods(int goodsId) {
		this.goodsId = goodsId;
		this.name = nameTable[goodsId][0][0];
		this.description = nameTable[goodsId][1][0];
	}

	public final String getName() {
		return name;
	}

	public final String getLabel() {
		return description;
	}

	public final int evaluate(int param, int paramArrayIndex) {
		// Only property rows 0 to 12 are read and any other row gives -1, but the column index is
		// not range-checked.
		if (param >= 0 && param < 13) {
			return propertyTable[goodsId][param][paramArrayIndex];
		}
		return -1;
	}

	public final int[] getEffectCodes(int param) {
		return propertyTable[goodsId][4];
	}

	public final byte getKind() {
		return (byte) this.evaluate(6, 0);
	}

	public final int getWidth() {
		int param = 9;
		Goods goods = this;
		return goods.evaluate(param, 0);
	}

	public final int getId() {
		// RoleManager compares goods ids when matching stacks.
		return goodsId;
	}
}
