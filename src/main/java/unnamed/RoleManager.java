/*
 * Keeps static party state: three hero slots indexed by role id (active and cached), per-role
 * pending tick counts, gold, owned goods and equipment stacks, and badges. activateUnit either
 * restores a cached hero or builds a new one from the role tables, and cacheUnit moves an active
 * hero back into the cache. loadTables must run before activateUnit, getLevelUpValue or
 * getShopItems, since they index the tables it fills. save and load write and read the same fields
 * in the same order, so a change to one must be matched in the other.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Manages hero units, resources, and game data tables.
 */
public final class RoleManager {
    /**
     * Indexed by the role id from walker.attrs[16], so role ids must be 0 to 2.
     */
    private static Hero[] activeUnits = new Hero[3];
    /**
     * Heroes set aside by cacheUnit keep their state here until activateUnit restores them.
     */
    private static Hero[] cachedUnits = new Hero[3];
    /**
     * Added to the hero's advanceTo target when the role is activated, then cleared to 0.
     */
    private static int[] pendingTicks = new int[3];

    private static int gold = 0;
    /**
     * Grows only from positive addGold amounts; it is not written by save, read by load or cleared
     * by reset.
     */
    private static int totalEarned = 0;
    private static Vector goodsOwned = new Vector();
    private static Vector itemsOwned = new Vector();

    private static int[][][] roleProperties;
    private static int[][][][] levelUpTable;
    private static int[][][] shopData;
    private static Vector badges = new Vector();

    private RoleManager() {}

    /**
     * Clears goods, items and active slots and sets gold to 500, but leaves cached heroes, pending
     * ticks, badges and totalEarned as they were.
     */
    public static void reset() {
        goodsOwned.removeAllElements();
        itemsOwned.removeAllElements();
        for (int i = 0; i < activeUnits.length; i++)
            activeUnits[i] = null;
        gold = 500;
    }

    /** Activate or reactivate a hero unit based on the walker's role ID. */
    public static void activateUnit(Walker walker) {
        if (walker == null)
            return;
        short roleId = walker.attrs[16];

        // An already active role is left alone, and its pending ticks are kept for a later
        // activation.
        if (activeUnits[roleId] != null)
            return;

        if (cachedUnits[roleId] != null) {
            // Restore cached hero
            if (Assets.bonusEnabled)
                cachedUnits[roleId].forgingId = 8;
            if (Assets.defaultsEnabled)
                cachedUnits[roleId].fillDefaults();
            // The cached hero advances from its own params[8] by the pending ticks.
            cachedUnits[roleId].advanceTo(cachedUnits[roleId].params[8] + pendingTicks[roleId]);

            if (cachedUnits[roleId].params[8] > 0) {
                // params[10] comes from the level-up row params[8] - 1, so a params[8] of 3 reads
                // row 2, attribute 5.
                int deepLevel = cachedUnits[roleId].params[8] - 1;
                cachedUnits[roleId].params[10] = getLevelUpValue(
                        cachedUnits[roleId].params[9], deepLevel, 5);
            }

            pendingTicks[roleId] = 0;
            activeUnits[roleId] = cachedUnits[roleId];
            // Clearing the cache slot leaves the restored hero only in the active slot.
            cachedUnits[roleId] = null;
            return;
        }

        // Create new hero from role properties
        Hero hero = new Hero();
        hero.attrs = new short[16];
        hero.params = new int[20];
        hero.params[9] = roleId;
        // A new hero's target is role_property row 7, column 0, plus any pending ticks.
        hero.advanceTo(roleProperties[roleId][7][0] + pendingTicks[roleId]);

        if (hero.params[8] > 0) {
            int deepLevel = hero.params[8] - 1;
            hero.params[10] = getLevelUpValue(hero.params[9], deepLevel, 5);
        }

        pendingTicks[roleId] = 0;

        // Equip starting skills and accessories
        hero.setWeapon(new Skill(roleProperties[roleId][5][0]));
        hero.addItem((Skill) null);
        // Row 6 lists further skills, and negative entries are skipped.
        for (int i = 0; i < roleProperties[roleId][6].length; i++) {
            if (roleProperties[roleId][6][i] >= 0)
                hero.addItem(new Skill(roleProperties[roleId][6][i]));
        }
        // Every row 8 entry is passed to Equipment.create without a sign check.
        for (int i = 0; i < roleProperties[roleId][8].length; i++) {
            int accId;
            hero.equipAccessory(Equipment.create(accId = roleProperties[roleId][8][i]));
        }

        if (Assets.bonusEnabled)
            hero.forgingId = 8;
        if (Assets.defaultsEnabled)
            hero.fillDefaults();

        // Copies params[2] into params[3] and params[4] into params[5], the same step
        // restoreStats(true, true) performs.
        hero.params[3] = hero.params[2];
        hero.params[5] = hero.params[4];
        activeUnits[roleId] = hero;
    }

    public static void addTicks(int roleId, int ticks) {
        pendingTicks[roleId] += 5;
    }

    /**
     * Does nothing for a null walker or an empty active slot, so an existing cached hero is only
     * replaced when one is active.
     */
    public static void cacheUnit(Walker walker) {
        if (walker == null)
            return;
        short roleId = walker.attrs[16];
        if (activeUnits[roleId] == null)
            return;
        cachedUnits[roleId] = activeUnits[roleId];
        activeUnits[roleId] = null;
    }

    /**
     * levelUpTable holds one table per role (see loadTables), indexed by level, then attribute;
     * only the first element is returned.
     */
    public static int getLevelUpValue(int roleId, int level, int attrIndex) {
        return levelUpTable[roleId][level][attrIndex][0];
    }

    public static Hero getUnit(int index) {
        if (index >= 0 && index < activeUnits.length)
            return activeUnits[index];
        return null;
    }

    public static Hero[] getActiveUnits() {
        // Collects non-null heroes in slot order, so with slots 0 and 2 filled the result has
        // length 2 and array positions no longer match role ids.
        Vector collected = new Vector();
        for (int i = 0; i < activeUnits.length; i++) {
            Hero hero;
            if ((hero = activeUnits[i]) != null)
                collected.addElement(hero);
        }
        Hero[] result = new Hero[collected.size()];
        int index = 0;
        Enumeration elements = collected.elements();
        while (elements.hasMoreElements()) {
            result[index++] = (Hero) elements.nextElement();
        }
        return result;
    }

    public static void restoreStats(boolean restoreProgress, boolean restoreBonus) {
        for (int i = 0; i < activeUnits.length; i++) {
            Actor actor;
            if ((actor = activeUnits[i]) != null) {
                if (restoreProgress)
                    actor.params[3] = actor.params[2];
                if (restoreBonus)
                    actor.params[5] = actor.params[4];
            }
        }
    }

    public static int getTotalEarned() {
        return totalEarned;
    }

    public static int getGold() {
        return gold;
    }

    public static void setGold(int amount) {
        // Negative amounts are ignored and the current gold is kept.
        if (amount < 0)
            return;
        gold = amount;
    }

    public static void addGold(int amount) {
        // Negative amounts subtract and gold is clamped at 0, so gold 100 plus -250 gives 0; only
        // positive amounts add to totalEarned.
        gold += amount;
        if (amount > 0)
            totalEarned += amount;
        if (gold < 0)
            gold = 0;
    }

    public static void addGoodsTimes(Goods goods, int count) {
        // With a goods not yet owned and count 3, the object is stored once and its quantity is
        // then raised twice; count 0 or less adds nothing.
        for (int i = 0; i < count; i++)
            addGoods(goods);
    }

    /**
     * A stack whose goodsId matches gains one unit, whatever the added object's own quantity.
     * Otherwise the passed object itself is stored.
     */
    public static void addGoods(Goods goods) {
        if (goods == null)
            return;
        boolean found = false;
        Enumeration elements = goodsOwned.elements();
        while (elements.hasMoreElements()) {
            Goods existing;
            Goods g = existing = (Goods) elements.nextElement();
            if (existing.goodsId == goods.goodsId) {
                g.quantity++;
                found = true;
                break;
            }
        }
        if (!found)
            goodsOwned.addElement(goods);
    }

    public static void removeGoods(int goodsId, int amount) {
        // Only the first stack with a matching id is changed.
        Enumeration elements = goodsOwned.elements();
        while (elements.hasMoreElements()) {
            Goods g;
            if ((g = (Goods) elements.nextElement()).goodsId != goodsId)
                continue;
            // If the stack holds more than amount, it is reduced and kept. Otherwise it is
            // removed, even when amount exceeds its quantity.
            if (g.quantity > amount) {
                // Quantity 5 with amount 2 keeps the stack at 3; amount 5 or more removes it.
                g.quantity -= amount;
                return;
            }
            g.quantity -= amount;
            goodsOwned.removeElement(g);
            // The loop ends right after the removal, so the enumeration is not advanced over the
            // changed Vector.
            break;
        }
    }

    public static Goods[] getGoodsArray() {
        Goods[] arr = new Goods[goodsOwned.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (Goods) goodsOwned.elementAt(i);
        }
        return arr;
    }

    public static Goods[] getEquippableGoods(short param) {
        Vector equippable = new Vector();
        Enumeration elements = goodsOwned.elements();
        while (elements.hasMoreElements()) {
            Goods goods;
            Goods g = goods = (Goods) elements.nextElement();
            // Goods whose property row 8 first value is 1; getOtherGoods takes the rest, so
            // between them the two lists cover every owned goods, each kept in list order.
            if (goods.evaluate(8, 0) == 1)
                equippable.addElement(g);
        }
        Goods[] result = new Goods[equippable.size()];
        int index = 0;
        Enumeration resultElements = equippable.elements();
        while (resultElements.hasMoreElements()) {
            result[index++] = (Goods) resultElements.nextElement();
        }
        return result;
    }

    public static Goods[] getOtherGoods(short param) {
        Vector other = new Vector();
        Enumeration elements = goodsOwned.elements();
        while (elements.hasMoreElements()) {
            Goods goods;
            Goods g = goods = (Goods) elements.nextElement();
            if (goods.evaluate(8, 0) != 1)
                other.addElement(g);
        }
        Goods[] result = new Goods[other.size()];
        int index = 0;
        Enumeration resultElements = other.elements();
        while (resultElements.hasMoreElements()) {
            result[index++] = (Goods) resultElements.nextElement();
        }
        return result;
    }

    public static void addItem(Equipment equipment) {
        if (equipment == null)
            return;
        boolean found = false;
        Enumeration elements = itemsOwned.elements();
        while (elements.hasMoreElements()) {
            Equipment existing;
            Equipment e = existing = (Equipment) elements.nextElement();
            // Matches on id like addGoods: an existing entry gains one unit whatever the added
            // object's quantity, and otherwise the passed object is stored.
            if (existing.id == equipment.id) {
                e.quantity++;
                found = true;
                break;
            }
        }
        if (!found)
            itemsOwned.addElement(equipment);
    }

    /**
     * Takes amount units from every matching entry until it is used up, removing any entry that is
     * emptied. For example, quantities 3 and 4 with amount 5 leave one entry of 2.
     */
    public static void removeItems(int id, int amount) {
        int remaining = amount;
        Enumeration elements = itemsOwned.elements();
        while (elements.hasMoreElements()) {
            Equipment equip;
            if ((equip = (Equipment) elements.nextElement()).id != id)
                continue;
            if (equip.quantity <= remaining) {
                remaining -= equip.quantity;
                itemsOwned.removeElement(equip);
                // Removing from the Vector under a live enumeration could skip the next element,
                // so the scan restarts from the front; earlier matches are already gone, so no
                // entry is taken from twice.
                elements = itemsOwned.elements();
            } else {
                equip.quantity -= remaining;
                remaining = 0;
            }
            if (remaining <= 0)
                break;
        }
    }

    public static Equipment[] getItemsArray() {
        Equipment[] arr = new Equipment[itemsOwned.size()];
        for (int i = 0; i < arr.length; i++) {
            arr[i] = (Equipment) itemsOwned.elementAt(i);
        }
        return arr;
    }

    public static Equipment[] getItemsByType(byte type) {
        Vector filtered = new Vector();
        Enumeration elements = itemsOwned.elements();
        while (elements.hasMoreElements()) {
            Equipment equip;
            Equipment e = equip = (Equipment) elements.nextElement();
            // Compares property row 7, column 0 with the requested type, keeping list order.
            if (equip.evaluate(7, 0) == type)
                filtered.addElement(e);
        }
        Equipment[] result = new Equipment[filtered.size()];
        int index = 0;
        Enumeration resultElements = filtered.elements();
        while (resultElements.hasMoreElements()) {
            result[index++] = (Equipment) resultElements.nextElement();
        }
        return result;
    }

    /**
     * Only goods with id 65 are counted, and their quantities are summed. The argument is unused.
     */
    public static int countCoinGoods(int param) {
        int total = 0;
        Enumeration elements = goodsOwned.elements();
        while (elements.hasMoreElements()) {
            Goods goods;
            if ((goods = (Goods) elements.nextElement()).goodsId == 65)
                total += goods.quantity;
        }
        return total;
    }

    public static void loadTables() {
        // Any exception is only printed; if the role stream fails, the shop stream is not read
        // either, and unfilled tables stay null.
        try {
            DataInputStream stream = Assets.openStream("role");
            DataTable table = DataTable.read(stream);
            table.findEntry("role_name");
            roleProperties = (int[][][]) table.findEntry("role_property").getValue();
            // One level-up table per role, matching the three hero slots.
            levelUpTable = new int[3][][][];
            levelUpTable[0] = (int[][][]) table.findEntry("role_levelup_0").getValue();
            levelUpTable[1] = (int[][][]) table.findEntry("role_levelup_1").getValue();
            levelUpTable[2] = (int[][][]) table.findEntry("role_levelup_2").getValue();
            stream.close();

            stream = Assets.openStream("shop");
            table = DataTable.read(stream);
            shopData = (int[][][]) table.findEntry("shop_data").getValue();
            table.findEntry("shop_name");
            stream.close();
        } catch (Exception ex) {
            Exception e = ex;
            e.printStackTrace();
        }
    }

    public static Sprite[] getShopItems(byte shopId) {
        Vector items = new Vector();
        // Row 0 holds goods ids and row 1 holds equipment ids; negative ids are skipped, and goods
        // come before equipment in the result.
        int[] goodsIds = shopData[shopId][0];
        int[] equipIds = shopData[shopId][1];
        for (int i = 0; i < goodsIds.length; i++) {
            if (goodsIds[i] >= 0)
                items.addElement(Goods.create(goodsIds[i]));
        }
        for (int i = 0; i < equipIds.length; i++) {
            if (equipIds[i] >= 0)
                items.addElement(Equipment.create(equipIds[i]));
        }
        Sprite[] result = new Sprite[items.size()];
        int index = 0;
        Enumeration elements = items.elements();
        while (elements.hasMoreElements()) {
            result[index++] = (Sprite) elements.nextElement();
        }
        return result;
    }

    public static void addBadge(Alchemy badge) {
        if (badge == null)
            return;
        boolean found = false;
        Enumeration elements = badges.elements();
        while (elements.hasMoreElements()) {
            Alchemy existing;
            // Badges are unique by getId(); adding a duplicate leaves the list unchanged.
            if ((existing = (Alchemy) elements.nextElement()).getId() == badge.getId()) {
                found = true;
                break;
            }
        }
        if (!found)
            badges.addElement(badge);
    }

    public static Alchemy[] getBadges() {
        Alchemy[] result = new Alchemy[badges.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (Alchemy) badges.elementAt(i);
        }
        return result;
    }

    public static void save(DataOutputStream stream) throws IOException {
        // Writes, in order: the pending tick array, a flag and hero for each active slot, the same
        // for each cached slot, a goods count with id and quantity shorts, an item count with id
        // and quantity shorts, a badge count with id shorts, and finally gold as an int.
        GeometryUtil.writeIntArray(pendingTicks, stream);

        for (int i = 0; i < activeUnits.length; i++) {
            Hero hero;
            if ((hero = activeUnits[i]) != null) {
                stream.writeBoolean(true);
                hero.save(stream);
            } else {
                stream.writeBoolean(false);
            }
        }

        for (int i = 0; i < cachedUnits.length; i++) {
            Hero hero;
            if ((hero = cachedUnits[i]) != null) {
                stream.writeBoolean(true);
                hero.save(stream);
            } else {
                stream.writeBoolean(false);
            }
        }

        stream.writeInt(goodsOwned.size());
        Enumeration elements = goodsOwned.elements();
        while (elements.hasMoreElements()) {
            Goods goods = (Goods) elements.nextElement();
            // IDs and quantities are written as shorts, so values outside the short range do not
            // survive a save and load.
            stream.writeShort((short) goods.goodsId);
            stream.writeShort((short) goods.quantity);
        }

        // Equipment ids and quantities are also written as shorts.
        stream.writeInt(itemsOwned.size());
        Enumeration itemElements = itemsOwned.elements();
        while (itemElements.hasMoreElements()) {
            Equipment equip = (Equipment) itemElements.nextElement();
            stream.writeShort((short) equip.id);
            stream.writeShort((short) equip.quantity);
        }

        stream.writeInt(badges.size());
        Enumeration badgeElements = badges.elements();
        while (badgeElements.hasMoreElements()) {
            stream.writeShort((short) ((Alchemy) badgeElements.nextElement()).getId());
        }

        stream.writeInt(gold);
    }

    public static void load(DataInputStream stream) throws IOException {
        // The tick array is replaced by the one read, with whatever length the stream holds.
        pendingTicks = GeometryUtil.readIntArray(stream);

        for (int i = 0; i < activeUnits.length; i++) {
            // A false flag clears the slot, so every active slot is overwritten.
            if (stream.readBoolean()) {
                Hero hero = new Hero();
                hero.load(stream);
                activeUnits[i] = hero;
            } else {
                activeUnits[i] = null;
            }
        }

        for (int i = 0; i < cachedUnits.length; i++) {
            if (stream.readBoolean()) {
                Hero hero = new Hero();
                hero.load(stream);
                cachedUnits[i] = hero;
            } else {
                cachedUnits[i] = null;
            }
        }

        // Each list is emptied before refilling, so load replaces owned goods rather than merging
        // with them.
        goodsOwned.removeAllElements();
        int goodsCount = stream.readInt();
        for (int i = 0; i < goodsCount; i++) {
            short goodsId = stream.readShort();
            short quantity = stream.readShort();
            // Each goods stack is rebuilt from its id, with the saved quantity restored on top.
            Goods goods = Goods.create(goodsId);
            goods.quantity = quantity;
            goodsOwned.addElement(goods);
        }

        itemsOwned.removeAllElements();
        int itemCount = stream.readInt();
        for (int i = 0; i < itemCount; i++) {
            short itemId = stream.readShort();
            short quantity = stream.readShort();
            // Each equipment entry is rebuilt from its id, and then its saved quantity is set.
            Equipment equipment = Equipment.create(itemId);
            equipment.quantity = quantity;
            itemsOwned.addElement(equipment);
        }

        badges.removeAllElements();
        int badgeCount = stream.readInt();
        for (int i = 0; i < badgeCount; i++) {
            short badgeId = stream.readShort();
            // Badges are rebuilt directly from their ids, without the duplicate check addBadge
            // performs.
            Alchemy badge = new Alchemy(badgeId);
            badges.addElement(badge);
        }

        // Gold is assigned directly, bypassing setGold's negative check; totalEarned keeps its
        // current value.
        gold = stream.readInt();
    }
}
