package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class BattleTest extends GameHarness
{
	/**
	 * Key masks as KeyState reads them.
	 */
	private static final int UP = 1, DOWN = 2, SELECT = 16384;
	private Hero hero;

	@Before
	public void start() throws Exception
	{
		newGame();
		hero = RoleManager.getUnit(0);
		// Static battle state survives between tests, so it is cleared here.
		BattleScreen.instance = null;
		GameUi.closeMenus();
	}

	/**
	 * Passing a null receiver means only static fields can be read.
	 */
	static Object field(Class owner, String name) throws Exception
	{
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	private static int state() throws Exception
	{
		// The tests treat state 2 as the command menu being open.
		return ((Byte) field(BattleScreen.class, "state")).intValue();
	}

	/** Runs frames, pressing select every 20th, until variable 60 holds a result. */
	private static void playOut()
	{
		// The 3000-frame cap makes a stuck battle fail the asserts instead of hanging. A select
		// every 20th frame moves panels on.
		for (int i = 0; i < 3000 && Assets.getVar(60) == 0; i++)
			if (i % 20 == 19)
				press(SELECT);
			else
				frames(1, 0);
		frames(1, 0);
	}

	/** Frames until the party hero's command menu is open. */
	private void untilPlayerTurn() throws Exception
	{
		for (int i = 0; i < 1000 && !(state() == 2 && field(BattleScreen.class, "selectedUnit") == hero); i++)
			frames(1, 0);
		frames(1, 0);
	}

	@Test
	public void anEncounterStartsABattle() throws Exception
	{
		Assets.player.setPosition((short) 320, (short) 110);
		for (int i = 0; i < 2000 && BattleScreen.instance == null; i++)
			frames(1, 0);
		assertNotNull(BattleScreen.instance);
		assertTrue(hero.inBattle);
	}

	@Test
	public void anEncounterPicksOnlyAmongItsBattles() throws Exception
	{
		Actor enemy = Assets.getActor(3);
		enemy.attrs[17] = 6; // the party hero, no battle, with weight 3
		enemy.attrs[19] = 4; // weight 1
		Assets.player.setPosition((short) 320, (short) 130); // its bounds hold the enemy's point
		// Each of the 20 runs must pick battle 4, whatever the weights draw.
		for (int i = 0; i < 20; i++)
		{
			BattleScreen.instance = null;
			enemy.runAction((short) 2);
			assertSame(Assets.getActor(4), BattleScreen.instance);
		}
	}

	@Test
	public void aHeroMovedAsideGoesHomeAndAShakeSettles() throws Exception
	{
		Assets.activate(null, 4, false);
		untilPlayerTurn();
		hero.battleX += 20; // aside along one axis only
		hero.resetPosition();
		// A 2-tick shake of amount 3 has settled well within the 30 frames.
		Assets.shakeTicks = 2;
		Assets.shakeAmount = 3;
		frames(30, 0);
		assertEquals(hero.homeX, hero.battleX);
		assertEquals(0, ((Integer) field(BattleScreen.class, "shakeOffset")).intValue());
	}

	@Test
	public void anAutomaticBattleIsWonAndPaysOut() throws Exception
	{
		hero.setElement((short) 0);
		hero.addProgress((short) 19, true);
		Assets.setVar(40, 1);
		assertTrue(Assets.activate(null, 4, false));
		playOut();
		assertEquals(1, Assets.getVar(60));
		assertEquals(1, Assets.getVar(61));
		assertNull(BattleScreen.instance);
		// 500 is a new game's gold, as PartyTest also checks.
		assertEquals(500 + 30 + 50, RoleManager.getGold());
		assertEquals(2, hero.params[8]);
		assertEquals(1, hero.getProgressLevel(0, true));
		boolean learned = false;
		Skill[] skills = hero.getItems();
		for (int i = 0; i < skills.length; i++)
			learned |= skills[i].getSkillIndex() == 7 && skills[i].isEnabled();
		assertTrue(learned);
		// back on the map: the player walks again
		short x = Assets.player.attrs[8];
		frames(3, 8);
		assertTrue(Assets.player.attrs[8] > x);
	}

	@Test
	public void aPoisonedHeroDiesOnItsTurnAndTheDefeatLeavesItAt1Hp() throws Exception
	{
		Assets.setVar(40, 1);
		Assets.activate(null, 5, false);
		hero.params[13] = 2000; // dodges the wolf
		// The poison of the test name. At 1 HP its tick ends the hero on its own turn.
		hero.buffType = 4;
		hero.buffValue = 3;
		hero.params[3] = 1;
		untilPlayerTurn();
		assertTrue(hero.isFlagSet(128));
		playOut();
		// Result codes seen in these tests: 0 running, 1 won, 2 lost, 3 fled.
		assertEquals(2, Assets.getVar(60));
		// The defeat leaves the hero at 1 HP, not 0.
		assertEquals(1, hero.params[3]);
	}

	/** On the party hero's turn: the last command, then the flee panel dismissed. */
	private void flee() throws Exception
	{
		untilPlayerTurn();
		// UP from the first command wraps to the last one, the flee code 16 (see BattleUiTest).
		press(UP);
		press(SELECT);
		for (int i = 0; i < 5; i++)
			press(SELECT);
		frames(15, 0);
	}

	@Test
	public void fleeSucceedsSometimesButNeverFromABattleThatForbidsIt() throws Exception
	{
		boolean fled = false, stayed = false;
		// Fleeing is random, so up to 40 fresh games are tried until both outcomes have been seen.
		for (int tries = 0; tries < 40 && !(fled && stayed); tries++)
		{
			// Each try needs a fresh game. The huge HP keeps the hero alive through the battle.
			start();
			hero.params[2] = hero.params[3] = 10000;
			Assets.activate(null, 4, false);
			flee();
			if (Assets.getVar(60) == 3)
				fled = true;
			else
				stayed = true;
		}
		assertTrue(fled && stayed);
		// Battle 5 forbids fleeing, so var 60 stays 0 however often the hero tries.
		Assets.activate(null, 5, false);
		for (int tries = 0; tries < 10; tries++)
		{
			flee();
			assertEquals(0, Assets.getVar(60));
		}
	}

	@Test
	public void coinKillSpendsACoinAndEndsTheBattle() throws Exception
	{
		RoleManager.addGoods(Goods.create(65));
		hero.params[2] = hero.params[3] = 10000;
		Assets.activate(null, 4, false);
		untilPlayerTurn();
		// DOWN picks the second command, the coin kill.
		press(DOWN);
		press(SELECT);
		frames(2, 0);
		assertEquals(0, RoleManager.countCoinGoods(65));
		playOut();
		assertEquals(1, Assets.getVar(60));
	}

	@Test
	public void aGoodsItemUsedInBattleHealsAndIsSpent() throws Exception
	{
		RoleManager.addGoods(Goods.create(0));
		Assets.activate(null, 4, false);
		untilPlayerTurn();
		// Goods 0 heals 100 flat: 10 becomes 110.
		hero.params[3] = 10;
		press(UP);
		press(UP);
		press(SELECT);
		frames(2, 0);
		press(SELECT);
		frames(2, 0);
		press(SELECT);
		for (int i = 0; i < 60 && hero.params[3] == 10; i++)
			frames(1, 0);
		assertEquals(110, hero.params[3]);
		assertEquals(0, RoleManager.getGoodsArray().length);
	}

	@Test
	public void aRevivePickedWhileNobodyIsDeadIsRefusedAndTheBattleGoesOn() throws Exception
	{
		RoleManager.addGoods(Goods.create(3));
		hero.params[2] = hero.params[3] = 10000;
		Assets.activate(null, 4, false);
		untilPlayerTurn();
		press(UP);
		press(UP);
		press(SELECT);
		frames(2, 0);
		press(SELECT);
		frames(3, 0);
		// Still state 2: the hero's menu is back, and the revive was not spent.
		assertEquals(2, state());
		assertEquals(1, RoleManager.getGoodsArray()[0].quantity);
		playOut();
		assertEquals(1, Assets.getVar(60));
	}

	@Test
	public void turnsGoByDescendingSpeed() throws Exception
	{
		Assets.activate(null, 4, false);
		frames(1, 0);
		// Actor 8 is the fastest, so it has the first turn.
		assertSame(Assets.getActor(8), field(BattleScreen.class, "selectedUnit"));
		short[] order = (short[]) field(BattleScreen.class, "turnOrder");
		// turnOrder holds actor ids from fastest to slowest.
		assertEquals(4, order[0]);
		assertEquals(3, order[1]);
		assertEquals(0, order[2]);
	}

	@Test
	public void targetsFollowTheKindOfWhatIsUsed() throws Exception
	{
		Assets.activate(null, 4, false);
		Hero[] enemies = BattleScreen.findTargets(hero, new Skill(1));
		assertEquals(2, enemies.length);
		assertSame(Assets.getActor(7), enemies[0]);
		assertEquals(2, BattleScreen.findTargets(hero, new Skill(3)).length);
		assertSame(hero, BattleScreen.findTargets(hero, new Skill(5))[0]);
		assertSame(hero, BattleScreen.findTargets(hero, Goods.create(2))[0]);
		assertSame(hero, BattleScreen.findTargets((Hero) Assets.getActor(7), new Skill(22))[0]);
		// option code 1 (revive) aims at every unit lying dead in the battle
		assertEquals(0, BattleScreen.findTargets(hero, Goods.create(3)).length);
		// Start state 6 counts as lying dead for the revive.
		hero.setStartState((short) 6);
		assertSame(hero, BattleScreen.findTargets(hero, Goods.create(3))[0]);
	}

	@Test
	public void damageFollowsElementsStatusCriticalAndDodge() throws Exception
	{
		Hero slime = (Hero) Assets.getActor(7);
		Skill weapon = hero.getWeapon();
		// Base power is attack plus weapon value minus defence. A normal hit lands 95–99 % of it.
		int power = hero.getAttack() + weapon.evaluate(0, 0) - slime.getDefense();
		slime.params[13] = 0;
		hero.params[12] = 0;
		assertBetween(power * 95 / 100, power * 99 / 100, hit(slime, weapon));
		slime.setElement((short) 3); // its element takes growthTable[3][1] = 30 % off
		hero.setElement((short) 4); // the attacker's adds growthTable[4][0] = 30 %
		// Worked example: power 100 becomes 70 after the element, then 91, then 86..90 after the
		// spread.
		assertBetween(power * 70 / 100 * 130 / 100 * 95 / 100, power * 70 / 100 * 130 / 100 * 99 / 100, hit(slime, weapon));
		slime.setElement((short) -1);
		hero.setElement((short) -1);
		slime.buffType = 1; // fire on the target
		// Fire on the target adds 30 % after the spread.
		assertBetween(power * 95 / 100 * 130 / 100, power * 99 / 100 * 130 / 100, hit(slime, weapon));
		slime.buffType = 0;
		hero.params[12] = 2000; // always critical
		// A critical hit multiplies by 1.3.
		assertBetween(power * 95 / 100 * 13 / 10, power * 99 / 100 * 13 / 10, hit(slime, weapon));
		assertTrue(slime.critical);
		slime.params[13] = 2000; // always dodges
		slime.params[3] = 40;
		// A dodge returns false and leaves HP untouched.
		assertFalse(slime.applyItem(hero, weapon, 5));
		assertTrue(slime.dodged);
		assertEquals(40, slime.params[3]);
	}

	private static void assertBetween(int low, int high, int value)
	{
		assertTrue(value + " not in " + low + ".." + high, value >= low && value <= high);
	}

	private int hit(Hero target, Skill skill)
	{
		// Max and current HP are both 1000, so the damage is exactly the drop and is never
		// clamped.
		target.params[3] = target.params[2] = 1000;
		target.applyItem(hero, skill, 5);
		return 1000 - target.params[3];
	}

	@Test
	public void particlesSpawnMoveAndExpire() throws Exception
	{
		// type 2 starts a particle rising 2 pixels a frame; the range holds only the spawn point
		ParticleEmitter emitter = ParticleEmitter.create(5, 1, 1, new int[] { 0, 0, 0, 0 }, new int[] { 0, 0, 0, 0 }, 1, 2, (short) 0);
		Field field = ParticleEmitter.class.getDeclaredField("particles");
		field.setAccessible(true);
		short[][] particles = (short[][]) field.get(emitter);
		emitter.update();
		// After the spawn, column 0 reads 1. Next update it reads 0 and column 2 has moved by -2.
		assertEquals(1, particles[0][0]);
		emitter.draw(Image.createImage(320, 240).getGraphics(), false);
		emitter.update();
		assertEquals(-2, particles[0][2]);
		assertEquals(0, particles[0][0]);
		// a negative sheet index gives no sprites: live particles are not drawn
		emitter = ParticleEmitter.create(-1, 1, 1, new int[] { 0, 0, 0, 0 }, new int[] { 0, 0, 0, 0 }, 1, 2, (short) 0);
		emitter.update();
		// Only checks that drawing without sprites does not throw.
		emitter.draw(Image.createImage(320, 240).getGraphics(), false);
	}
}
