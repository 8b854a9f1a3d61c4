package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class BattleUiTest extends GameHarness
{
	private static final int UP = 1, DOWN = 2, SELECT = 16384, CANCEL = 8192;
	private Hero hero;
	private Graphics g;

	@Before
	public void start() throws Exception
	{
		newGame();
		hero = RoleManager.getUnit(0);
		g = Image.createImage(320, 240).getGraphics();
		GameUi.closeMenus();
		GameUi.showUnitInfo(hero);
		GameUi.showWarning = false;
	}

	/** A fresh press of the keys, then what the top menu answers. */
	private static int choose(int keys)
	{
		// A release poll first makes the keys count as a new press even if they were already down.
		KeyState.currentState = 0;
		KeyState.poll();
		KeyState.currentState = keys;
		KeyState.poll();
		KeyState.currentState = 0;
		return GameUi.pollChoice();
	}

	private static Object target() throws Exception
	{
		return BattleTest.field(BattleScreen.class, "target");
	}

	@Test
	public void theCommandMenuAnswersEachCommand()
	{
		// Menu 6 is the command menu. 0 means no choice yet, and commands answer 12 to 16.
		GameUi.showChoice(6);
		assertEquals(0, choose(0));
		assertEquals(12, choose(SELECT));
		for (int code = 13; code <= 16; code++)
		{
			choose(DOWN);
			// Mask 4096 also confirms the current line.
			assertEquals(code, choose(4096));
		}
		choose(DOWN);
		// DOWN past the last line wraps to 12, and UP from the first wraps to 16.
		assertEquals(12, choose(SELECT));
		choose(UP);
		assertEquals(16, choose(SELECT));
	}

	@Test
	public void aListPicksASkillOrGoodsAndACancelPicksNothing() throws Exception
	{
		GameUi.showChoice(6);
		GameUi.showChoice(7);
		choose(DOWN);
		assertEquals(1, choose(SELECT));
		assertEquals(5, ((Skill) target()).getSkillIndex());
		assertEquals(1, choose(CANCEL));
		assertNull(target());
		GameUi.hideMenu();
		GameUi.showChoice(8);
		RoleManager.addGoods(Goods.create(4)); // not for battle
		RoleManager.addGoods(Goods.create(0));
		// Goods 4 is skipped by the battle list, so goods 0 is on the first line.
		assertEquals(1, choose(SELECT));
		assertEquals(0, ((Goods) target()).goodsId);
		// a cancelled target choice brings the list back where it was
		GameUi.hideMenu();
		GameUi.showChoice(7);
		GameUi.restoreSkillList();
		assertEquals(1, choose(SELECT));
		assertEquals(5, ((Skill) target()).getSkillIndex());
	}

	@Test
	public void aSkillCostingMoreMpThanLeftRaisesTheWarning() throws Exception
	{
		BattleScreen.setTarget((Skill) null);
		// 9 MP is less than the first skill's cost.
		hero.params[5] = 9;
		GameUi.showChoice(7);
		assertEquals(0, choose(SELECT));
		assertTrue(GameUi.showWarning);
		assertNull(target());
		// The warning clears within 20 HUD draws.
		for (int i = 0; i < 20; i++)
			GameUi.drawHud(g);
		assertFalse(GameUi.showWarning);
	}

	@Test
	public void theRewardsPanelClosesOnlyOnAKeyAndEndsTheBattle()
	{
		BattleScreen.statsBefore = new int[3][20];
		GameUi.startLevelUps();
		BattleScreen.levelUpPending = true;
		Hero[] levelled = { hero };
		KeyState.reset();
		KeyState.poll();
		// Without a key the panel stays open. Only a SELECT closes it and clears levelUpPending.
		assertFalse(GameUi.drawLevelUps(g, levelled));
		assertFalse(GameUi.drawLevelUps(g, levelled));
		KeyState.currentState = SELECT;
		KeyState.poll();
		assertTrue(GameUi.drawLevelUps(g, levelled));
		assertFalse(BattleScreen.levelUpPending);
		// With count 2, the first call returns false and the second true.
		assertFalse(GameUi.drawMessage(g, "升级", 2));
		assertTrue(GameUi.drawMessage(g, "升级", 2));
	}
}
