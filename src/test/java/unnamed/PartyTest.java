package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The party's inventory, heroes and their save: RoleManager, Hero and ChargePage. */
public class PartyTest extends GameHarness
{
	private static String goods()
	{
		StringBuffer s = new StringBuffer();
		Goods[] all = RoleManager.getGoodsArray();
		for (int i = 0; i < all.length; i++)
			s.append(all[i].goodsId).append('x').append(all[i].quantity).append(' ');
		return s.toString();
	}

	private static String items(Equipment[] all)
	{
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < all.length; i++)
			s.append(all[i].id).append('x').append(all[i].quantity).append(' ');
		return s.toString();
	}

	private static String badges()
	{
		StringBuffer s = new StringBuffer();
		Alchemy[] all = RoleManager.getBadges();
		for (int i = 0; i < all.length; i++)
			s.append(all[i].getId()).append(' ');
		return s.toString();
	}

	/** Skill index, level and enabled flag of each held skill, then the accessory id per slot. */
	private static String kit(Hero hero)
	{
		StringBuffer s = new StringBuffer();
		Skill[] skills = hero.getItems();
		for (int i = 0; i < skills.length; i++)
			s.append(skills[i].getSkillIndex()).append(':').append(skills[i].getLevel())
				.append(skills[i].isEnabled() ? "+ " : " ");
		s.append('|');
		// Six accessory slots; an empty slot prints -1.
		for (int i = 0; i < 6; i++)
			s.append(' ').append(hero.getAccessory(i) == null ? -1 : hero.getAccessory(i).id);
		return s.toString();
	}

	private static byte[] saveParty() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		RoleManager.save(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	private static void loadParty(byte[] data) throws IOException
	{
		RoleManager.load(new DataInputStream(new ByteArrayInputStream(data)));
	}

	private static byte[] save(ChargePage page) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		page.save(new DataOutputStream(bytes));
		return bytes.toByteArray();
	}

	/** A saved party with no heroes, nothing pending or parked and nothing owned. */
	private static byte[] emptyParty() throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// Fields in the order RoleManager.load reads them. Gold 500 comes last.
		GeometryUtil.writeIntArray(new int[3], out);
		for (int i = 0; i < 6; i++)
			out.writeBoolean(false);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(0);
		out.writeInt(500);
		return bytes.toByteArray();
	}

	private static void deleteStore() throws Exception
	{
		try
		{
			RecordStore.deleteRecordStore("zaldalia");
		}
		catch (RecordStoreNotFoundException e)
		{
		}
	}

	/**
	 * reset() keeps parked heroes, pending ticks and badges, so an empty party is loaded before
	 * and after each test.
	 */
	@Before
	public void startNewGame() throws Exception
	{
		loadParty(emptyParty());
		newGame();
	}

	@After
	public void leaveNothingBehind() throws Exception
	{
		loadParty(emptyParty());
	}

	@Test
	public void goodsStackByIdSplitByUseAndLeaveWhenUsedUp() throws Exception
	{
		RoleManager.addGoods(Goods.create(0));
		RoleManager.addGoods(Goods.create(0));
		RoleManager.addGoods(Goods.create(4));
		assertEquals("0x2 4x1 ", goods());

		// For role 0, goods 4 is equippable and goods 0 is not.
		Goods[] equippable = RoleManager.getEquippableGoods((short) 0);
		Goods[] other = RoleManager.getOtherGoods((short) 0);
		assertEquals(1, equippable.length);
		assertEquals(4, equippable[0].goodsId);
		assertEquals(1, other.length);
		assertEquals(0, other[0].goodsId);

		RoleManager.removeGoods(0, 1);
		assertEquals("0x1 4x1 ", goods());
		RoleManager.removeGoods(0, 1);
		assertEquals("4x1 ", goods());
		// Removing more than is held drops the entry; the count never goes negative.
		RoleManager.removeGoods(4, 5);
		assertEquals("", goods());
	}

	@Test
	public void itemsStackByIdFilterByTypeAndAreTakenAway() throws Exception
	{
		RoleManager.addItem(Equipment.create(1));
		RoleManager.addItem(Equipment.create(0));
		RoleManager.addItem(Equipment.create(2));
		RoleManager.addItem(Equipment.create(1));
		RoleManager.addItem(Equipment.create(1));
		// Stacks keep the order of their first add.
		assertEquals("1x3 0x1 2x1 ", items(RoleManager.getItemsArray()));
		assertEquals("1x3 2x1 ", items(RoleManager.getItemsByType((byte) 4)));
		assertEquals("0x1 ", items(RoleManager.getItemsByType((byte) 1)));

		RoleManager.removeItems(1, 2);
		assertEquals("1x1 0x1 2x1 ", items(RoleManager.getItemsArray()));
		RoleManager.removeItems(0, 5);
		assertEquals("1x1 2x1 ", items(RoleManager.getItemsArray()));
	}

	@Test
	public void shopSkipsEmptyIdsAndBadgesAreUniqueById() throws Exception
	{
		Sprite[] shop = RoleManager.getShopItems((byte) 0);
		// The five entries are the three goods first, then two equipment.
		assertEquals(5, shop.length);
		int[] goodsIds = { 0, 1, 2 };
		for (int i = 0; i < 3; i++)
			assertEquals(goodsIds[i], ((Goods) shop[i]).goodsId);
		assertEquals(0, ((Equipment) shop[3]).id);
		assertEquals(1, ((Equipment) shop[4]).id);

		RoleManager.addBadge(new Alchemy(1001));
		RoleManager.addBadge(new Alchemy(1002));
		// A badge whose id is already held is not added again.
		RoleManager.addBadge(new Alchemy(1001));
		assertEquals("1001 1002 ", badges());
	}

	@Test
	public void goldClampsAtZeroAndOnlyGainsCountAsEarned() throws Exception
	{
		assertEquals(500, RoleManager.getGold());
		int earned = RoleManager.getTotalEarned(); // never reset
		RoleManager.addGold(40);
		assertEquals(540, RoleManager.getGold());
		// Gold clamps at zero, and spending does not lower the earned total.
		RoleManager.addGold(-600);
		assertEquals(0, RoleManager.getGold());
		assertEquals(earned + 40, RoleManager.getTotalEarned());
	}

	@Test
	public void parkedHeroComesBackWithItsPendingLevels() throws Exception
	{
		Walker walker = Assets.player;
		Hero hero = RoleManager.getUnit(0);
		assertEquals(1, hero.params[8]);
		RoleManager.activateUnit(walker);
		assertSame(hero, RoleManager.getUnit(0));

		hero.params[3] = 1;
		RoleManager.cacheUnit(walker);
		assertNull(RoleManager.getUnit(0));
		assertEquals(0, RoleManager.getActiveUnits().length);
		// Ticks for a parked hero are applied on its return.
		RoleManager.addTicks(0, 1);
		RoleManager.addTicks(0, 100);
		RoleManager.activateUnit(walker);
		assertSame(hero, RoleManager.getUnit(0));
		assertEquals(11, hero.params[8]);
		assertEquals(RoleManager.getLevelUpValue(0, 10, 5), hero.params[10]);
		// Max HP is 100 + 20 per level: 320 at level 11, refilled in full.
		assertEquals(100 + 20 * 11, hero.params[2]);
		assertEquals(hero.params[2], hero.params[3]);

		// The ticks were used up: parking and returning again keeps the level.
		RoleManager.cacheUnit(walker);
		RoleManager.activateUnit(walker);
		assertSame(hero, RoleManager.getUnit(0));
		assertEquals(11, hero.params[8]);

		// With nothing parked, a new hero is built from the role's start level plus the ticks.
		RoleManager.reset();
		RoleManager.addTicks(0, 1);
		RoleManager.activateUnit(walker);
		assertNotSame(hero, RoleManager.getUnit(0));
		// The role starts at level 5, plus the pending tick.
		assertEquals(6, RoleManager.getUnit(0).params[8]);
	}

	@Test
	public void accessoriesRecomputeStatsAndGoBackToTheItems() throws Exception
	{
		Hero hero = RoleManager.getUnit(0);
		int hp = hero.params[2];
		int mp = hero.params[4];
		hero.equipAccessory(Equipment.create(1));
		hero.equipAccessory(Equipment.create(2));
		// Slot 1 already holds item 0. The two new accessories take slots 4 and 5.
		assertEquals("1:0 5:0 | -1 0 -1 -1 1 2", kit(hero));
		assertEquals(hp + 20, hero.params[2]);
		assertEquals(mp + 10, hero.params[4]);

		hero.equipAccessory(Equipment.create(2)); // both full: slot 4 takes it
		assertEquals("1:0 5:0 | -1 0 -1 -1 2 2", kit(hero));
		// Replacing slot 5 returns item 2 to the items. With one of each still equipped, the stats
		// are unchanged.
		hero.setAccessory(Equipment.create(1), 5);
		assertEquals("1:0 5:0 | -1 0 -1 -1 2 1", kit(hero));
		assertEquals(hp + 20, hero.params[2]);
		assertEquals(mp + 10, hero.params[4]);
		assertEquals("1x1 2x1 ", items(RoleManager.getItemsArray()));
	}

	@Test
	public void goodsRestoreFlatOrPercentUpToTheMaximum() throws Exception
	{
		Hero hero = RoleManager.getUnit(0);
		int max = hero.params[2];
		hero.params[3] = 10;
		hero.applyGoods(Goods.create(0));
		// Goods 0 adds 100, goods 2 half of max, and goods 1 adds 50 MP, each capped at its
		// maximum.
		assertEquals(110, hero.params[3]);
		hero.applyGoods(Goods.create(0));
		assertEquals(max, hero.params[3]);

		hero.params[3] = 1;
		hero.applyGoods(Goods.create(2));
		assertEquals(1 + max / 2, hero.params[3]);

		hero.params[5] = 0;
		hero.applyGoods(Goods.create(1));
		assertEquals(Math.min(50, hero.params[4]), hero.params[5]);
	}

	@Test
	public void partySurvivesSaveAndLoad() throws Exception
	{
		RoleManager.setGold(777);
		RoleManager.addGoods(Goods.create(0));
		RoleManager.addGoods(Goods.create(0));
		RoleManager.addGoods(Goods.create(4));
		RoleManager.addItem(Equipment.create(3));
		RoleManager.addItem(Equipment.create(3));
		RoleManager.addItem(Equipment.create(0));
		RoleManager.addBadge(new Alchemy(2001));
		Hero hero = RoleManager.getUnit(0);
		hero.advanceTo(5);
		hero.equipAccessory(Equipment.create(1));
		hero.getItems()[0].setLevel((short) 7);
		hero.setElement((short) 2);
		hero.addProgress((short) 25, true); // passes stage 0: skill 13 (element 2, tier 2) is learnt
		hero.addProgress((short) 4, true);
		hero.params[3] = 33;
		RoleManager.addTicks(1, 1); // pending for role 1, which has no hero
		String goods = goods(), items = items(RoleManager.getItemsArray()), badges = badges(), kit = kit(hero);
		int[] params = (int[]) hero.params.clone();
		assertEquals("1:7 5:0 13:0+ | -1 0 -1 -1 1 -1", kit);

		byte[] saved = saveParty();
		// The reset plus a stray badge and tick show that load replaces, not merges.
		RoleManager.reset();
		RoleManager.addBadge(new Alchemy(2002));
		RoleManager.addTicks(1, 1);
		loadParty(saved);
		// Saving again gives identical bytes, so load reads back everything save writes.
		assertArrayEquals(saved, saveParty());

		assertEquals(777, RoleManager.getGold());
		assertEquals(goods, goods());
		assertEquals(items, items(RoleManager.getItemsArray()));
		assertEquals(badges, badges());
		Hero loaded = RoleManager.getUnit(0);
		assertNotSame(hero, loaded);
		assertArrayEquals(params, loaded.params);
		assertEquals(5, loaded.params[8]);
		assertEquals(33, loaded.params[3]);
		assertEquals(kit, kit(loaded));
		assertEquals(2, loaded.getElement());
		assertEquals(4, loaded.getProgress(true));
		assertEquals(1, loaded.getProgress(false));
	}

	@Test
	public void chargePageSurvivesSaveAndLoad() throws Exception
	{
		ChargePage page = ChargePage.create(1);
		page.onStart();
		page.onSuccess();
		page.onSuccess();
		page.onSuccess();
		byte[] saved = save(page);
		ChargePage other = ChargePage.create(2);
		other.load(new DataInputStream(new ByteArrayInputStream(saved)));
		// The second page takes the first one's state entirely.
		assertArrayEquals(saved, save(other));
	}

	@Test
	public void closedGameStartsAgainWithItsGoldAndGoods() throws Exception
	{
		try
		{
			RoleManager.addGold(250);
			RoleManager.addGoods(Goods.create(1));
			RoleManager.addGoods(Goods.create(1));
			RoleManager.addGoods(Goods.create(3));
			Assets.release();

			// The gold (500 + 250) and goods have survived the release and a new start.
			game = new Assets(); // the start itself; newGame() would drop the save first
			assertEquals(750, RoleManager.getGold());
			assertEquals("1x2 3x1 ", goods());
		}
		finally
		{
			// Deletes the store so later tests start without this save.
			deleteStore();
		}
	}
}
