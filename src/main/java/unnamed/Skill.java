/*
 * Loads skill names and integer properties from the "skill" asset into static tables, and each
 * instance wraps one skill index with active and enabled flags and a level. loadAll must run
 * before any Skill is constructed, since the constructor reads the names table. Property 14 picks
 * an optional level cap from levelThresholds, which setLevel, addLevel and isMaxLevel all apply.
 */
package unnamed;

import java.io.DataInputStream;

public final class Skill extends Sprite
{
	private int skillIndex;
	public final String skillName, skillDescription;
	private boolean active, enabled = false;

	private short level = 0;

	private static DataTable skillArchive;
	private static String[][][] skillNames;
	private static int[][][] skillProperties;
	public static int[] levelThresholds = { 20, 25, 25, 50 }; //TODO: Move this to a suitable location

	public Skill(int skillIndex)
	{
		this.skillIndex = skillIndex;
		skillName = skillNames[skillIndex][0][0];
		skillDescription = skillNames[skillIndex][1][0];
	}

	public final boolean isActive()
	{
		return active;
	}

	public final void setActive(boolean active)
	{
		this.active = active;
	}

	public final boolean isEnabled()
	{
		return enabled;
	}

	public final void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public final String getName()
	{
		return skillName;
	}

	public final String getLabel()
	{
		return skillDescription;
	}

	public final int getSkillIndex()
	{
		return skillIndex;
	}

	public final int evaluate(int property, int row)
	{
		if (property >= 0 && property < 16)
			return skillProperties[skillIndex][property][row];
		return -1;
	}

	public static int getCount()
	{
		// Before loadAll has filled the properties table, the count is -1.
		if (skillProperties == null)
			return -1;
		return skillProperties.length;
	}
	
	public final int[] getEffectCodes(int type)
	{
		return skillProperties[skillIndex][4];
	}

	public final byte getKind()
	{
		// The kind is property 6, row 0, narrowed to a byte.
		return (byte)evaluate(6, 0);
	}

	public final int getWidth()
	{
		return 0;
	}

	public final int getId()
	{
		return skillIndex;
	}

	// Static methods

	public static void loadAll()
	{
		try
		{
			DataInputStream dis = Assets.openStream("skill");
			skillArchive = DataTable.read(dis);
			skillNames = (String[][][])skillArchive.findEntry("skill_name").getValue();
			skillProperties = (int[][][])skillArchive.findEntry("skill_property").getValue();
			dis.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	// Property 14 holds the level cap index into levelThresholds (0 = no cap)
	public final void setLevel(short aux)
	{
		level = aux;
		// Example: property 14 equal to 2 caps the level at levelThresholds[1], which is 25, so
		// setLevel(30) stores 25. A value of 0 leaves the level uncapped.
		if (skillProperties[skillIndex][14][0] > 0 && level >= levelThresholds[skillProperties[skillIndex][14][0] -1])
		{
			level = (short)levelThresholds[skillProperties[skillIndex][14][0] -1];
		}
	}

	// A saved level comes back as it was stored, without the cap that setLevel applies.
	public final void restoreLevel(short aux)
	{
		level = aux;
	}

	public final short getLevel()
	{
		return level;
	}
	public final void addLevel(short aux)
	{
		// Adding 10 to level 20 under a cap of 25 stores 25.
		level = (short)( level + aux);
		if (skillProperties[skillIndex][14][0] > 0 && level >= levelThresholds[skillProperties[skillIndex][14][0] - 1])
		{
			level = (short)levelThresholds[skillProperties[skillIndex][14][0] - 1];
		}
	}

	public final boolean isMaxLevel()
	{
		// Only an exact match counts, so a level restored above the cap through restoreLevel does
		// not report as maximal.
		if (skillProperties[skillIndex][14][0] > 0 && level == levelThresholds[skillProperties[skillIndex][14][0] - 1])
		{
			return true;
		}
		return false;
	}
}
