/*
 * Loads mission names and integer properties from the "mission" asset into static tables, then
 * gives each Mission instance read access to the row at its index. loadAll must run before any
 * Mission is constructed or counted, because the constructor and getCount read those tables. A
 * failed load is only printed.
 */
package unnamed;

import java.io.DataInputStream;

public final class Mission extends Sprite
{
	private int missionIndex;
	private String missionName;
	private String missionDescription;

	private static DataTable missionArchive;
	private static String[][][] missionNames;
	private static int[][][] missionProperties;

	public Mission(int missionIndex)
	{
		this.missionIndex = missionIndex;

		// In the names table, slot 0 holds the name and slot 1 the description, each as its first
		// string.
		missionName = missionNames[missionIndex][0][0];
		missionDescription = missionNames[missionIndex][1][0];
	}

	public final byte getKind()
	{
		return 0;
	}

	public final String getName()
	{
		return missionName;
	}

	public final String getLabel()
	{
		return missionDescription;
	}

	public final int evaluate(int property, int row)
	{
		if (property >= 0 && property < 5)
			return missionProperties[missionIndex][property][row];
		return -1;
	}

	public static int getCount()
	{
		return missionProperties.length;
	}

	public final int getWidth()
	{
		return 0;
	}

	public final int getId()
	{
		return missionIndex;
	}

	// Static methods

	public static void loadAll()
	{
		try
		{
			DataInputStream dis = Assets.openStream("mission");
			missionArchive = DataTable.read(dis);
			missionNames = (String[][][])missionArchive.findEntry("mission_name").getValue();
			missionProperties = (int[][][])missionArchive.findEntry("mission_property").getValue();
			dis.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
