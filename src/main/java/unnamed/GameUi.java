package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The battle's menus, HUD and panels, drawn with Graphics over the layouts of the "layout" table
 * and the icons of the UI animation set. Menus stack: 6 the commands, 7 the skills and 8 the goods
 * of the unit given to showUnitInfo, 25 the commands while variable 40 is 2. A panel answers true
 * once the select or left soft key dismisses it.
 */
public final class GameUi
{
	/**
	 * Select and the left soft key both confirm.
	 */
	private static final int KEY_UP = 1, KEY_DOWN = 2, KEY_OK = 16384 | 4096, KEY_CANCEL = 8192;
	private static final String[] COMMANDS = { "攻击", "秒杀", "技能", "物品", "逃跑" };
	/** The UI animation set in Assets.motionScripts, as the data generator writes it. */
	private static final int UI_SET = 6;

	public static int layoutId = 0;
	public static int layoutBase = 1;
	public static int iconBase = 0;
	public static int dodgeIcon = 8;
	public static int criticalIcon = 9;
	public static int textBase = 0;
	public static boolean showWarning;
	public static String[] elementNames = { "金", "木", "水", "火", "土" };
	public static int[][] statTable = new int[3][20];

	private static int[][][] layouts;
	/** Open menus, each {menu id, cursor}, the last on top. */
	private static Vector menus = new Vector();
	private static Hero unit;
	private static Sprite[] listed = new Sprite[0];
	private static int[] cursorKept = new int[9];
	private static int messageFrame;
	private static int levelUpPage;

	private GameUi()
	{
	}

	public static int[][] getLayout(int id)
	{
		if (layouts == null)
		{
			try
			{
				DataInputStream in = Assets.openStream("layout");
				layouts = (int[][][]) DataTable.read(in).findEntry("layout_rect").getValue();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Read once, on the first call.
		return layouts[id];
	}

	/** A box {id, x, y, w, h}: a dark fill with a light border. */
	public static void drawFrame(Graphics g, int style, int[] box)
	{
		g.setColor(style == layoutBase + 6 ? 0x303030 : 0x182860);
		g.fillRect(box[1], box[2], box[3], box[4]);
		g.setColor(0xe0e0e0);
		// One less, so the border stays inside the w by h fill.
		g.drawRect(box[1], box[2], box[3] - 1, box[4] - 1);
	}

	public static void showUnitInfo(Hero hero)
	{
		unit = hero;
	}

	/** Opens a menu on top; one already on top stays as it is. */
	public static void showChoice(int id)
	{
		// Only the top is compared; the same id lower in the stack can be opened again.
		if (!menus.isEmpty() && ((int[]) menus.lastElement())[0] == id)
			return;
		menus.addElement(new int[] { id, 0 });
	}

	public static void hideMenu()
	{
		if (!menus.isEmpty())
			menus.removeElementAt(menus.size() - 1);
	}

	public static void closeMenus()
	{
		menus.removeAllElements();
	}

	/** The skill list comes back where it was left when its target choice was cancelled. */
	public static void restoreSkillList()
	{
		restoreCursor(7);
	}

	public static void restoreGoodsList()
	{
		restoreCursor(8);
	}

	private static void restoreCursor(int id)
	{
		// The cursor comes from cursorKept, which only a confirmed pick sets.
		if (!menus.isEmpty() && ((int[]) menus.lastElement())[0] == id)
			((int[]) menus.lastElement())[1] = cursorKept[id];
	}

	/** The entries of a list menu: the unit's skills, or the goods usable in battle. */
	private static Sprite[] entries(int id)
	{
		Vector found = new Vector();
		if (id == 7 && unit != null)
		{
			Skill[] skills = unit.getItems();
			for (int i = 0; i < skills.length; i++)
				found.addElement(skills[i]);
		}
		else if (id == 8)
		{
			Goods[] goods = RoleManager.getGoodsArray();
			for (int i = 0; i < goods.length; i++)
				if (goods[i].getKind() > 0)
					found.addElement(goods[i]);
		}
		Sprite[] result = new Sprite[found.size()];
		found.copyInto(result);
		return result;
	}

	/**
	 * Reads the keys for the top menu. The command menus answer 12 to 16; a list answers 1 when it
	 * closes, after BattleScreen.setTarget got the pick, or null on cancel. 0 while nothing is
	 * chosen.
	 */
	public static int pollChoice()
	{
		if (menus.isEmpty())
			return 0;
		int[] menu = (int[]) menus.lastElement();
		// The list is rebuilt on each poll and kept in listed, so a pick indexes the entries just
		// counted. Menu 25 offers only the first command.
		int size = menu[0] == 7 || menu[0] == 8 ? (listed = entries(menu[0])).length : menu[0] == 25 ? 1 : COMMANDS.length;
		if (KeyState.isJustPressed(KEY_UP))
		{
			KeyState.reset();
			// Wraps around: with 5 entries, up from 0 gives 4; an empty list keeps 0.
			menu[1] = size == 0 ? 0 : (menu[1] + size - 1) % size;
		}
		else if (KeyState.isJustPressed(KEY_DOWN))
		{
			KeyState.reset();
			menu[1] = size == 0 ? 0 : (menu[1] + 1) % size;
		}
		else if (KeyState.isJustPressed(KEY_OK) && menu[1] < size)
		{
			KeyState.reset();
			if (menu[0] == 6 || menu[0] == 25)
				return 12 + menu[1];
			Sprite pick = listed[menu[1]];
			if (pick instanceof Skill)
			{
				// The menu stays open and the warning's frame count starts over.
				if (!unit.canAfford((Skill) pick))
				{
					showWarning = true;
					clearMessage();
					return 0;
				}
				BattleScreen.setTarget((Skill) pick);
			}
			else
				BattleScreen.setTarget((Goods) pick);
			cursorKept[menu[0]] = menu[1];
			return 1;
		}
		else if (KeyState.isJustPressed(KEY_CANCEL) && (menu[0] == 7 || menu[0] == 8))
		{
			KeyState.reset();
			// Cancel hands BattleScreen a null pick.
			BattleScreen.setTarget((Skill) null);
			return 1;
		}
		return 0;
	}

	/** The open menus and the warning when MP is short. */
	public static void drawHud(Graphics g)
	{
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		int[][] ui = getLayout(layoutBase);
		for (int m = 0; m < menus.size(); m++)
		{
			int[] menu = (int[]) menus.elementAt(m);
			// Command menus use box 0 of the layout, lists use box 1.
			int[] box = ui[menu[0] == 6 || menu[0] == 25 ? 0 : 1];
			drawFrame(g, layoutBase, box);
			int rows = menu[0] == 25 ? 1 : COMMANDS.length;
			Sprite[] list = null;
			if (menu[0] == 7 || menu[0] == 8)
				rows = (list = entries(menu[0])).length;
			for (int i = 0; i < rows; i++)
			{
				String text = list == null ? COMMANDS[i] : list[i].getName();
				if (list != null && list[i] instanceof Skill)
					text = text + " " + list[i].evaluate(3, 0);
				else if (list != null)
					text = text + " x" + list[i].quantity;
				// Only the top menu shows its cursor.
				g.setColor(i == menu[1] && m == menus.size() - 1 ? 0xffff00 : 0xffffff);
				g.drawString(text, box[1] + 6, box[2] + 4 + i * 16, Graphics.LEFT | Graphics.TOP);
			}
		}
		// The warning stays 20 frames, then the shared frame count is cleared for the next
		// message.
		if (showWarning && drawMessage(g, "法力不足！", 20))
		{
			showWarning = false;
			clearMessage();
		}
	}

	/** HP and MP of the players in the lower bar, an HP bar under each enemy. */
	public static void drawUnits(Graphics g, Hero[] players, Hero[] enemies, Hero[] selected)
	{
		int[] box = getLayout(layoutBase)[2];
		drawFrame(g, layoutBase, box);
		for (int i = 0; players != null && i < players.length; i++)
		{
			Hero hero = players[i];
			g.setColor(hero == unit ? 0xffff00 : 0xffffff);
			g.drawString("HP " + hero.params[3] + "/" + hero.params[2] + " MP " + hero.params[5] + "/" + hero.params[4],
				     box[1] + 6, box[2] + 3 + i * 13, Graphics.LEFT | Graphics.TOP);
		}
		for (int i = 0; enemies != null && i < enemies.length; i++)
		{
			Hero hero = enemies[i];
			// 30 pixels at full HP: 45 of 90 gives 15. Negative HP draws an empty bar, and so does
			// a maximum of 0.
			int width = hero.params[2] > 0 ? 30 * Math.max(hero.params[3], 0) / hero.params[2] : 0;
			g.setColor(0x400000);
			g.fillRect(hero.battleX - 15, hero.battleY + 4, 30, 3);
			g.setColor(0xff2020);
			g.fillRect(hero.battleX - 15, hero.battleY + 4, width, 3);
		}
		for (int i = 0; selected != null && i < selected.length; i++)
			drawMarker(g, (byte) 0, selected[i].battleX, selected[i].battleY);
	}

	/** A triangle over a unit: red for a target (0), yellow for the acting unit (1). */
	public static void drawMarker(Graphics g, byte kind, int x, int y)
	{
		g.setColor(kind == 0 ? 0xff3030 : 0xffff30);
		g.fillTriangle(x - 5, y - 44, x + 5, y - 44, x, y - 36);
	}

	/** A centred text that stays for the given frames; true when they have passed. */
	public static boolean drawMessage(Graphics g, String text, int frames)
	{
		int[] box = getLayout(layoutBase)[4];
		drawFrame(g, layoutBase, box);
		g.setColor(0xffffff);
		g.drawString(text, box[1] + box[3] / 2, box[2] + 4, Graphics.HCENTER | Graphics.TOP);
		// The count is shared by all messages; clearMessage starts a new one at 0.
		return ++messageFrame >= frames;
	}

	public static void clearMessage()
	{
		messageFrame = 0;
	}

	public static void resetDialogs()
	{
		messageFrame = 0;
		levelUpPage = 0;
	}

	/** Lines in the panel box, '&' breaking a line; true once dismissed. */
	private static boolean drawLines(Graphics g, String[] lines)
	{
		int[] box = getLayout(layoutBase)[3];
		drawFrame(g, layoutBase, box);
		g.setColor(0xffffff);
		int y = box[2] + 6;
		for (int i = 0; i < lines.length; i++)
		{
			String line = lines[i];
			// "a&b" draws two lines, 16 pixels apart.
			for (int cut; line != null; y += 16)
			{
				cut = line.indexOf('&');
				g.drawString(cut < 0 ? line : line.substring(0, cut), box[1] + 8, y, Graphics.LEFT | Graphics.TOP);
				line = cut < 0 ? null : line.substring(cut + 1);
			}
		}
		// True on the frame the key is pressed, after the text has been drawn.
		if (KeyState.isJustPressed(KEY_OK))
		{
			KeyState.reset();
			return true;
		}
		return false;
	}

	public static boolean drawPanel(Graphics g, boolean won)
	{
		return drawLines(g, new String[] { won ? "战斗胜利！" : "战斗失败……" });
	}

	/** {gold, experience, goods}; nothing is listed until the results are rolled. */
	public static boolean drawResults(Graphics g, String[] texts)
	{
		if (texts == null)
			return drawLines(g, new String[0]);
		return drawLines(g, new String[] { "获得金钱：" + texts[0], "获得经验：" + texts[1], "获得物品：&" + texts[2] });
	}

	public static void startLevelUps()
	{
		levelUpPage = 0;
	}

	public static void endLevelUps()
	{
		levelUpPage = 0;
	}

	/** One levelled hero a page: each stat before the battle, from BattleScreen.statsBefore, and now. */
	public static boolean drawLevelUps(Graphics g, Hero[] heroes)
	{
		Hero hero = heroes[levelUpPage];
		int[] before = BattleScreen.statsBefore[hero.params[9]];
		String[] names = { "等级", "生命", "法力", "攻击", "防御", "暴击", "闪避" };
		// The params index of each stat in names: level is params[8], HP params[2], MP params[4]
		// and so on.
		int[] columns = { 8, 2, 4, 6, 7, 12, 13 };
		String[] lines = new String[names.length + 1];
		lines[0] = "升级！";
		for (int i = 0; i < names.length; i++)
			lines[i + 1] = names[i] + " " + before[columns[i]] + " → " + hero.params[columns[i]];
		if (drawLines(g, lines))
			levelUpPage++;
		// The last page lets the battle's result close.
		if (levelUpPage >= heroes.length)
			BattleScreen.levelUpPending = false;
		return levelUpPage >= heroes.length;
	}

	public static void beginFleeResult()
	{
		clearMessage();
	}

	public static boolean drawFleeResult(Graphics g, boolean fled)
	{
		return drawLines(g, new String[] { fled ? "逃跑成功！" : "逃跑失败！" });
	}

	public static void drawSprite(Graphics g, int id, int x, int y)
	{
		Assets.motionScripts[UI_SET].drawFrame(g, id, 0, x, y, false);
	}

	/** Glyph places of a rising number at its frame id: a row of 9-pixel cells. */
	public static int[][] layoutGlyphs(int id, int x, int y)
	{
		int[][] rects = new int[8][];
		for (int i = 0; i < rects.length; i++)
			rects[i] = new int[] { i, x + i * 9, y - (id - textBase) * 2, 9, 12 };
		return rects;
	}

	/** Frames of the rising number. */
	public static int textLength(int id)
	{
		return 15;
	}

	/** Colour 1 is a gain, 2 a loss. */
	public static void drawGlyph(Graphics g, String glyph, int x, int y, int color)
	{
		g.setColor(color == 1 ? 0x40ff40 : 0xff4040);
		g.drawString(glyph, x, y, Graphics.LEFT | Graphics.TOP);
	}
}
