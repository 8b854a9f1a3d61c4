/*
 * Models a player character in battle. initData fills the params stat array and the item slots
 * from attrs, recalcStats rebuilds the stats from level tables, accessories, element growth,
 * statTable and forging, and save and load stream the fields in one shared order. applyItem
 * resolves a Goods or Skill used on this hero and sends damaging skills through applyAttack, which
 * ends in the FALL state. runAction advances one step per call for a given state: it walks the
 * hero toward a target set by startMoveTo or returnHome, turns RETURN and FALL back into IDLE, and
 * finishes DIE. initData must run before anything that reads params or items.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 玩家的载体
 */

public final class Hero extends Actor {

    /**
     * States passed to setStartState. isSettled, draw and isDeadInBattle read the current state
     * from attrs[3], and the cmd given to runAction uses the same numbers.
     */
    private final static short IDLE = 0;
    private final static short WALK = 1;
    private final static short RETURN = 2;
    private final static short SKILL = 3;
    private final static short ATTACK = 4;
    private final static short FALL = 5;
    private final static short DIE = 6;

    /**
     * Shared by every Hero. runAction's DIE case adds one when a hero with a negative params[9]
     * finishes dying outside battle. Each hero's save writes it and each load overwrites it, so
     * the last hero loaded decides the value.
     */
    private static int battleCount = 0;

    /**
     * The row is the animation kind and the column is the facing. Every row holds its own index in
     * all four columns, so getAnimation(k, f) gives k for rows 0 to 5, and getAnimationKind maps
     * those numbers straight back.
     */
    private static short[][] animationTable = {
            {0, 0, 0, 0},
            {1, 1, 1, 1},
            {2, 2, 2, 2},
            {3, 3, 3, 3},
            {4, 4, 4, 4},
            {5, 5, 5, 5}
    };

    /**
     * One instance for all heroes. Each recalcStats call by a hero whose forgingId is not negative
     * replaces it.
     */
    private static Forging forging;

    /**
     * Points needed to raise an element's progress level from 0, 1 and 2 to the next level.
     * addProgress stops at level 3, so only these three entries are read.
     */
    public static int[] levelThresholds = {20, 30, 30};

    /**
     * One row per element index, 0 to 4. By how they are read, column 0 raises the damage this
     * element deals and column 1 lowers the damage it takes. Columns 2 and 3 add ten times their
     * value to critical and evasion, and columns 4 and 5 scale max HP and max MP in percent. Row
     * 1, for example, deals 20% less, takes 10% more, gains 200 critical and 200 evasion, and has
     * 10% less HP and 10% more MP.
     */
    public static int[][] growthTable = {
            {10, 10, 10, 10,  10, 10},
            {-20, -10, 20, 20, -10, 10},
            {20, -20, 5, 5, -20, 30},
            {-30, 30, 5, 5, 30, 20},
            {30, 20, 20, 15, 30, 30}
    };

    /**
     * Set by the skill branch of applyItem, true after an evade roll succeeds. While it is set,
     * draw shifts the sprite 20 pixels right and shows the dodge icon.
     */
    public boolean dodged;
    /**
     * Rolled before each damaging skill. applyAttack scales the damage by it, and drawText offsets
     * the number and draws the critical icon.
     */
    public boolean critical;
    /**
     * While this is true, draw holds a finished DIE animation on its last frame, and runAction
     * puts off the death bookkeeping.
     */
    public boolean inBattle;
    /**
     * Set to true when addProgress raises an element's progress level.
     */
    public boolean leveledUp;
    /**
     * Base of the forging entry. A negative value skips the forging bonus in recalcStats.
     */
    public short forgingId = -1;
    /**
     * A damaging skill sets buffType 1 to 4 on its target, and a non-damaging skill sets
     * debuffType 5 to 7. The matching values come from the skill's evaluate(13,0). Only the latest
     * type of each kind is kept, and draw shows one icon per kind.
     */
    public int buffType;
    public int debuffType;
    public int buffValue;
    public int debuffValue;
    /**
     * Current battle position, which runAction moves. returnHome heads for homeX/homeY, and
     * isSettled compares against them.
     */
    public short battleX;
    public short battleY;
    public short homeX;
    public short homeY;
    public byte battleSlot;

    /**
     * useAction counts actions up to maxActions and resetActions clears the count. initData sets
     * the cap to 5 and load restores it.
     */
    public byte actionsUsed;
    public byte maxActions;

    /**
     * Learned skills, which may have empty slots. initData makes four slots, and addItem and
     * equipNewItem grow the array by one when it is full.
     */
    private Skill[] items;
    private Skill weapon;
    /**
     * Six slots indexed by the equipment type evaluate(7,0). Slot 5 only takes a second type-4
     * item. load replaces the array with one of the saved length.
     */
    private Equipment[] accessories = new Equipment[6];
    /**
     * Pending effects, played in draw. Null means none, and isReady and isSettled treat null as
     * idle.
     */
    private Effect[] effects;

    /**
     * One value per item slot. initData copies them from attrs, and getSelectedItem hands them to
     * GeometryUtil.pickRandom.
     */
    private int[] itemSlots;
    /**
     * Set by advanceTo past level 60. draw keeps showing a message until drawMessage returns true,
     * then clears this flag.
     */
    private boolean levelCapped = false;

    /**
     * HP change of the last hit. It is always negative, with a magnitude of at least 1.
     */
    private int pushback;
    /**
     * floatText holds the signed number, and showingText keeps drawFloatText drawing it.
     * floatPositive picks color 1 or 2, and textFrame indexes the text animation.
     */
    private String floatText;
    private boolean showingText;
    private boolean floatPositive;
    private int textFrame;

    /**
     * While moving is set, runAction steps battleX/battleY by stepX/stepY toward moveTargetX/Y.
     * The saved animation, frame and tick are put back on arrival.
     */
    private boolean moving;
    private short moveTargetX;
    private short moveTargetY;
    private short stepX;
    private short stepY;
    private short savedAnimation;
    private short savedFrame;
    private short savedTick;

    /**
     * One flag per element slot. unlock sets it, isUnlocked reads it, and save stores it.
     */
    private boolean[] unlocked = new boolean[5];
    /**
     * Current element, or -1 for none. Values 0 to 4 pick a growthTable row and a progress row.
     */
    private short elementIndex = -1;
    /**
     * For each element, [0] holds the points toward the next level and [1] holds the level, 0 to
     * 3.
     */
    private short[][] progress = new short[5][2];
    /**
     * Flat bonuses that recalcStats adds last and save writes out.
     */
    public int maxMpBonus;
    public int maxHpBonus;
    public int attackBonus;
    public int defenseBonus;
    public int criticalBonus;
    public int evasionBonus;

    /**
     * 初始化角色属性
     */
    public final void initData() {
        // Slots, by how the code uses them: 2/3 are max and current HP, 4/5 max and current MP, 6
        // attack, 7 defense and 8 level. Slot 9 is the row passed to RoleManager, statTable and
        // lastSkills, 10 is the value levelForExperience compares, 12 is critical and 13 evasion.
        params = new int[20];
        params[9] = attrs[18];
        params[0] = attrs[16];
        params[1] = attrs[17];
        params[2] = params[3] = attrs[19];
        // The length check allows attrs arrays with no entry 37. A positive attrs[37] multiplies
        // the starting HP: 100 and 3 give max and current HP of 300. MP still starts at the
        // unmultiplied attrs[19].
        if (attrs.length > 37 && attrs[37] > 0) {
            params[2] = params[3] = attrs[19] * attrs[37];
        }
        params[4] = params[5] = attrs[19];
        params[6] = attrs[21];
        params[7] = attrs[22];
        params[10] = attrs[33];
        params[19] = attrs[34];
        params[17] = attrs[35];
        params[18] = attrs[36];
        // Level starts at 0, so a later advanceTo(n) runs n levelUp calls.
        params[8] = 0;
        items = new Skill[4];
        itemSlots = new int[4];
        // Reads four (skill id, slot value) pairs from attrs 23 to 30. idx advances even when an
        // id is negative, so a skipped pair leaves a null at its own position and the slot values
        // stay aligned with items.
        int idx = 0;
        for (int i = 23; i < 31; i += 2) {
            if (attrs[i] >= 0) {
                items[idx] = new Skill(attrs[i]);
                itemSlots[idx] = attrs[i + 1];
            }
            idx++;
        }
        // A negative attrs[31] leaves weapon null.
        if (attrs[31] >= 0) {
            weapon = new Skill(attrs[31]);
        }
        maxActions = 5;
    }

    public static int getBattleCount() {
        return battleCount;
    }

    public final boolean runAction(short cmd) {
        // While moving, cmd is ignored and true is returned. The hero only steps once the current
        // animation is done, and both animationKind branches run the same arrival logic.
        if (moving) {
            if (isAnimationDone()) {
                Hero hero = this;
                if (animationKind == 1) {
                    // Heading away from home, startMoveTo's step is subtracted, so x is expected
                    // to fall and arrival is x at or below the target. Example: with home 200,
                    // target 100 and step 50, x goes 200, 150, 100 and stops.
                    if (hero.moveTargetX != hero.homeX) {
                        hero.battleX -= hero.stepX;
                        hero.battleY -= hero.stepY;
                        if (hero.battleX <= hero.moveTargetX) {
                            // On arrival, the animation saved when the move began is put back and
                            // the position snaps to the exact target, because halved steps can
                            // overshoot it.
                            hero.attrs[7] = hero.savedAnimation;
                            hero.frameTick[0] = hero.savedFrame;
                            hero.frameTick[1] = hero.savedTick;
                            hero.moving = false;
                            hero.updateAnimation();
                            hero.battleX = hero.moveTargetX;
                            hero.battleY = hero.moveTargetY;
                        }
                    } else {
                        // Heading home, returnHome's step is (x - home)/2, usually negative, so
                        // subtracting it raises x. From 100 toward home 200 the step is -50, x
                        // goes 150 then 200, and arrival is x at or above home.
                        hero.battleX -= hero.stepX;
                        hero.battleY -= hero.stepY;
                        if (hero.battleX >= hero.moveTargetX) {
                            hero.attrs[7] = hero.savedAnimation;
                            hero.frameTick[0] = hero.savedFrame;
                            hero.frameTick[1] = hero.savedTick;
                            hero.moving = false;
                            hero.updateAnimation();
                            hero.battleX = hero.moveTargetX;
                            hero.battleY = hero.moveTargetY;
                        }
                    }
                } else if (hero.moveTargetX != hero.homeX) {
                    hero.battleX -= hero.stepX;
                    hero.battleY -= hero.stepY;
                    if (hero.battleX <= hero.moveTargetX) {
                        hero.attrs[7] = hero.savedAnimation;
                        hero.frameTick[0] = hero.savedFrame;
                        hero.frameTick[1] = hero.savedTick;
                        hero.moving = false;
                        hero.updateAnimation();
                        hero.battleX = hero.moveTargetX;
                        hero.battleY = hero.moveTargetY;
                    }
                } else {
                    hero.battleX -= hero.stepX;
                    hero.battleY -= hero.stepY;
                    if (hero.battleX >= hero.moveTargetX) {
                        hero.attrs[7] = hero.savedAnimation;
                        hero.frameTick[0] = hero.savedFrame;
                        hero.frameTick[1] = hero.savedTick;
                        hero.moving = false;
                        hero.updateAnimation();
                        hero.battleX = hero.moveTargetX;
                        hero.battleY = hero.moveTargetY;
                    }
                }
            }
            return true;
        }
        switch (cmd) {
            // IDLE, WALK, SKILL and ATTACK need no work per call and report the command handled.
            case IDLE: {
                return true;
            }
            case WALK: {
                return true;
            }
            // Once the action animation finishes, the RETURN state set by payCost goes back to
            // IDLE with animation 0 in the current facing, attrs[15].
            case RETURN: {
                Actor actor = this;
                if (isAnimationDone()) {
                    actor.setStartState(IDLE);
                    actor.playAnimation((short) 0, actor.attrs[15]);
                }
                return true;
            }
            case SKILL: {
                return true;
            }
            case ATTACK: {
                return true;
            }
            // A hit from applyAttack ends here: once the hurt animation is done, the hero stands
            // idle again.
            case FALL: {
                Actor actor = this;
                if (isAnimationDone()) {
                    actor.playAnimation((short) 0, actor.attrs[15]);
                    actor.setStartState(IDLE);
                }
                return true;
            }
            // Death bookkeeping waits until the death animation has finished and the hero has left
            // battle. It then sets flag 256 and clears 8, 16 and 128, the reverse of what effect
            // code 1 in applyItem does.
            case DIE: {
                Hero hero = this;
                if (isAnimationDone() && !hero.inBattle) {
                    if (hero.params[9] < 0) {
                        battleCount++;
                    }
                    hero.setFlag(256);
                    hero.clearFlag(8);
                    hero.clearFlag(16);
                    hero.clearFlag(128);
                }
                return true;
            }
            // Any other command is reported as not handled.
            default: {
                return false;
            }
        }
    }

    public final short getAnimation(short kind, short facing) {
        // Rows out of range give -1, but the facing is not range-checked.
        if (kind < 0 || kind >= animationTable.length) return -1;
        return animationTable[kind][facing];
    }

    /**
     * Returns the first row, scanning in order, that holds the animation. -1 means
     * none.
     */
    public final byte getAnimationKind(short animation) {
        if (animation == -1) return -1;
        for (int i = 0; i < animationTable.length; i++) {
            for (int j = 0; j < animationTable[i].length; j++) {
                if (animation == animationTable[i][j]) {
                    return (byte) i;
                }
            }
        }
        return -1;
    }

    /**
     * Clamps HP to the range 0 to max HP. At 90 of 100, +30 gives 100 and -120 gives 0.
     */
    public final void addHp(int delta) {
        params[3] += delta;
        if (params[3] > params[2]) {
            params[3] = params[2];
        } else if (params[3] < 0) {
            params[3] = 0;
        }
    }

    /**
     * Clamps MP the same way, against params[4].
     */
    public final void addMp(int delta) {
        params[5] += delta;
        if (params[5] > params[4]) {
            params[5] = params[4];
        } else if (params[5] < 0) {
            params[5] = 0;
        }
    }

    /**
     * 计算攻击伤害
     */
    private boolean applyAttack(Skill skill, Hero attacker, int power, int showFx) {
        // this is the hero being hit and attacker is the one using skill. The base is power minus
        // this hero's defense, scaled by the element columns and by a random 95 to 99 percent.
        int damage;
        if (attacker.elementIndex >= 0) {
            if (elementIndex >= 0) {
                // Integer steps run left to right, and each divide truncates. Example: power 120,
                // defense 20, this element's column 1 = -10, the attacker's column 0 = 20, roll 97.
                // Then 100*110/100 = 110, 110*120/100 = 132, 132*97/100 = 128.
                damage = (power - getDefense()) * (100 - growthTable[elementIndex][1]) / 100 * (100 + growthTable[attacker.elementIndex][0]) / 100 * GeometryUtil.randomRange(95, 99) / 100;
            } else {
                damage = (power - getDefense()) * (100 + growthTable[attacker.elementIndex][0]) / 100 * GeometryUtil.randomRange(95, 99) / 100;
            }
        } else if (elementIndex >= 0) {
            damage = (power - getDefense()) * (100 - growthTable[elementIndex][1]) / 100 * GeometryUtil.randomRange(95, 99) / 100;
        } else {
            // With no elements, power 50, defense 30 and roll 95 give 20*95/100 = 19. When power
            // is below defense the result is negative, and the pushback step later turns it into 1
            // damage.
            damage = (power - getDefense()) * GeometryUtil.randomRange(95, 99) / 100;
        }
        // Status modifiers apply in this order, each one truncating: 130% if this hero has buff 1,
        // 70% if the attacker has buff 2, 130% if the attacker has debuff 5 or 7, and 70% if this
        // hero has debuff 6 or 7. 100 damage with all four gives 130, 91, 118, 82.
        if (buffType == 1) {
            damage = damage * 130 / 100;
        }
        if (attacker.buffType == 2) {
            damage = damage * 70 / 100;
        }
        if (attacker.debuffType == 5 || attacker.debuffType == 7) {
            damage = damage * 130 / 100;
        }
        if (debuffType == 6 || debuffType == 7) {
            damage = damage * 70 / 100;
        }
        boolean drains = false;
        // Each of the attacker's items can add to the hit, and matches stack by multiplying. An
        // item with evaluate(14,0) equal to 4 gives +20% to nonzero skills when its evaluate(9,0)
        // is 0, +20% to skill 0 when it is 1, and a 20-in-100 chance to double nonzero skills when
        // it is 2. Enabled items 31 and 32 double skill 0 or make it drain.
        if (attacker.items != null) {
            for (int i = 0; i < attacker.items.length; i++) {
                if (attacker.items[i] != null && attacker.items[i].evaluate(9, 0) == 0 && attacker.items[i].evaluate(14, 0) == 4 && skill.getId() > 0 && skill.isEnabled()) {
                    damage = damage * 120 / 100;
                }
                if (attacker.items[i] != null && skill.getId() == 0 && attacker.items[i].evaluate(9, 0) == 1 && attacker.items[i].evaluate(14, 0) == 4 && skill.isEnabled()) {
                    damage = damage * 120 / 100;
                }
                if (attacker.items[i] != null && skill.getId() > 0 && attacker.items[i].evaluate(9, 0) == 2 && attacker.items[i].evaluate(14, 0) == 4 && GeometryUtil.rollChance(20, 100) && skill.isEnabled()) {
                    damage *= 2;
                }
                if (attacker.items[i] != null && skill.getId() == 0 && attacker.items[i].getId() == 31 && attacker.items[i].isEnabled()) {
                    damage *= 2;
                }
                if (attacker.items[i] != null && skill.getId() == 0 && attacker.items[i].getId() == 32 && attacker.items[i].isEnabled()) {
                    drains = true;
                }
            }
        }
        // A skill whose level equals Skill.levelThresholds at index evaluate(14,0) - 1 deals 10%
        // more. The same test raises healing in applyItem.
        if (skill.evaluate(14, 0) > 0 && skill.getLevel() == Skill.levelThresholds[skill.evaluate(14, 0) - 1]) {
            damage = damage * 110 / 100;
        }
        int chance = 0;
        // gear is this hero's own accessory array, so ids 97 and 110 are looked for on the hero
        // being hit.
        Equipment[] gear = accessories;
        int g = 0;
        while (g < gear.length) {
            Equipment acc = gear[g];
            if (acc != null && acc.getId() == 97) {
                chance = 1;
            }
            g++;
        }
        // The critical bonus is 1.5x if any accessory has id 97, otherwise 1.3x. 100 becomes
        // 150 or 130.
        if (critical) {
            if (chance != 0) {
                damage = damage * 15 / 10;
            } else {
                damage = damage * 13 / 10;
            }
        }
        // Example: 128 damage with drain set and one accessory 110 heals the attacker 6 + 6 and
        // shows +12 over the attacker.
        int drain = 0;
        // Drain is 1/20 of final damage. 128 damage gives 6, credited to the attacker.
        if (drains && damage > 0) {
            attacker.addHp(damage / 20);
            drain = Math.abs(damage / 20);
        }
        g = 0;
        while (g < gear.length) {
            Equipment acc = gear[g];
            // Each accessory 110 drains another 1/20 on skill 0, added to any
            // earlier drain.
            if (acc != null && acc.getId() == 110 && skill.getId() == 0) {
                attacker.addHp(damage / 20);
                drain += Math.abs(damage / 20);
            }
            g++;
        }
        if (drain != 0) {
            attacker.showFloatText(Math.abs(drain), false);
        }
        // At least 1 HP is always removed, because 0 or negative damage becomes -1.
        pushback = -(damage > 0 ? damage : 1);
        if (pushback != 0) {
            addHp(pushback);
            showFloatText(Math.abs(pushback), true);
        }
        // FALL makes runAction return to IDLE once the animation started with showFx ends.
        setStartState(FALL);
        startAnimation((short) showFx);
        return true;
    }

    /**
     * this is the target and attacker is the user. Goods apply their effect codes, a Skill with a
     * positive evaluate(0,0) attacks, and any other skill sets a status and runs its effect codes.
     * The method returns false only when the target dodges.
     */
    public final boolean applyItem(Hero attacker, Sprite item, int showFx) {
        if (item instanceof Goods) {
            Goods goods = (Goods) item;
            int[] props = goods.getEffectCodes(4);
            int idx = 0;
            // props is read as a code stream. Code 1 takes no operand, while 2 (HP) and 3 (MP) are
            // followed by a flat amount, or by 32767 and a percent of the maximum. The ++idx after
            // the switch steps past the code, so {2, 50, 3, 32767, 20} restores 50 HP, then 20% of
            // max MP, before the accessory bonus. Unknown codes skip one entry.
            while (idx < props.length) {
                switch (props[idx]) {
                    // Sets flags 8 and 16, clears 256 and 128, and leaves HP at 0 in IDLE, which
                    // undoes the flags runAction's DIE case sets.
                    case 1: {
                        setFlag(8);
                        setFlag(16);
                        clearFlag(256);
                        clearFlag(128);
                        params[3] = 0;
                        setStartState(IDLE);
                        playAnimation((short) 0, attrs[15]);
                        break;
                    }
                    case 2: {
                        // multi is in tenths. An accessory 101 on the attacker raises
                        // healing by 20%. Example: 50 HP gives 50*12/10 = 60.
                        int multi = 10;
                        Equipment[] gear = attacker.accessories;
                        int g = 0;
                        while (g < gear.length) {
                            Equipment acc = gear[g];
                            if (acc != null && acc.getId() == 101) {
                                multi = 12;
                            }
                            g++;
                        }
                        if (32767 != props[idx + 1]) {
                            addHp(props[idx + 1] * multi / 10);
                            showFloatText(props[idx + 1] * multi / 10, false);
                            ++idx;
                        } else {
                            // Percent form: max HP 300 at 20% with accessory 101 gives 300*20/100
                            // = 60, then 60*12/10 = 72.
                            addHp((props[idx + 2] * params[2]) / 100 * multi / 10);
                            showFloatText((props[idx + 2] * params[2]) / 100 * multi / 10, false);
                            idx += 2;
                        }
                        break;
                    }
                    case 3: {
                        // Works like the HP case, but for MP against params[4], with the same
                        // accessory 101 bonus.
                        int multi = 10;
                        Equipment[] gear = attacker.accessories;
                        int g = 0;
                        while (g < gear.length) {
                            Equipment acc = gear[g];
                            if (acc != null && acc.getId() == 101) {
                                multi = 12;
                            }
                            g++;
                        }
                        if (32767 != props[idx + 1]) {
                            addMp(props[idx + 1] * multi / 10);
                            showFloatText(props[idx + 1] * multi / 10, false);
                            ++idx;
                        } else {
                            addMp((props[idx + 2] * params[4]) / 100 * multi / 10);
                            showFloatText((props[idx + 2] * params[4]) / 100 * multi / 10, false);
                            idx += 2;
                        }
                        break;
                    }
                }
                ++idx;
            }
        } else if (item instanceof Skill) {
            Skill skill = (Skill) item;
            int type = skill.evaluate(0, 0);
            // Records the skill as the last one used by the attacker's params[9] row when that row
            // is not negative.
            if (attacker.params[9] >= 0) {
                BattleScreen.lastSkills[attacker.params[9]] = skill;
            }
            if (type > 0) {
                // accBonus and avoidBonus come from this hero's own items 33 and 34. Each is a
                // tenth of this hero's params[12] or params[13].
                int accBonus = 0;
                int avoidBonus = 0;
                if (items != null) {
                    for (int i = 0; i < items.length; i++) {
                        if (items[i] != null && items[i].getId() == 33 && items[i].isEnabled()) {
                            accBonus = params[12] / 10;
                        }
                        if (items[i] != null && items[i].getId() == 34 && items[i].isEnabled()) {
                            avoidBonus = params[13] / 10;
                        }
                    }
                }
                // The evade chance passed is 70% of evasion, out of 1000, so evasion 200 passes
                // 140. A dodge skips both damage and status.
                if (GeometryUtil.rollChance((params[13] + avoidBonus) * 70 / 100, 1000)) {
                    dodged = true;
                    return false;
                }
                dodged = false;
                // Critical uses the attacker's params[12] plus accBonus in the same way.
                if (GeometryUtil.rollChance((attacker.params[12] + accBonus) * 70 / 100, 1000)) {
                    critical = true;
                } else {
                    critical = false;
                }
                // Power is attack plus the flat value, or, with 32767, a percent of attack. Attack
                // 80 with type 30 gives 110; with evaluate(0,1) of 150 it gives 80*150/100 = 120.
                if (type != 32767) {
                    applyAttack(skill, attacker, attacker.getAttack() + type, showFx);
                } else {
                    applyAttack(skill, attacker, attacker.getAttack() * skill.evaluate(0, 1) / 100, showFx);
                }
                int chance = 0;
                Equipment[] gear = attacker.accessories;
                int g = 0;
                while (g < gear.length) {
                    Equipment acc = gear[g];
                    if (acc != null && acc.getId() == 100) {
                        chance = 10;
                    }
                    g++;
                }
                // The roll for the added status is the skill's percent plus 10 when the attacker
                // wears accessory 100. Only one buff type is kept, and the last match
                // wins.
                if (GeometryUtil.rollChance(skill.evaluate(12, 0) + chance, 100)) {
                    if (skill.evaluate(11, 0) == 1) {
                        buffValue = skill.evaluate(13, 0);
                        buffType = 1;
                    }
                    if (skill.evaluate(11, 0) == 2) {
                        buffValue = skill.evaluate(13, 0);
                        buffType = 2;
                    }
                    if (skill.evaluate(11, 0) == 3) {
                        buffValue = skill.evaluate(13, 0);
                        buffType = 3;
                    }
                    if (skill.evaluate(11, 0) == 4) {
                        buffValue = skill.evaluate(13, 0);
                        buffType = 4;
                    }
                }
            } else {
                // For a non-damaging skill, evaluate(11,0) of 5 to 7 sets that debuff on this
                // hero, with the last match winning. The effect codes then run as they do for
                // Goods.
                if (skill.evaluate(11, 0) == 5) {
                    debuffValue = skill.evaluate(13, 0);
                    debuffType = 5;
                }
                if (skill.evaluate(11, 0) == 6) {
                    debuffValue = skill.evaluate(13, 0);
                    debuffType = 6;
                }
                if (skill.evaluate(11, 0) == 7) {
                    debuffValue = skill.evaluate(13, 0);
                    debuffType = 7;
                }
                // Reads the same code stream as Goods, but the for loop's i++ does the job of
                // ++idx. Heals get 110% when the skill is at its level threshold instead of the
                // accessory bonus.
                int[] props = skill.getEffectCodes(4);
                for (int i = 0; i < props.length; i++) {
                    switch (props[i]) {
                        case 1: {
                            setFlag(8);
                            setFlag(16);
                            clearFlag(256);
                            clearFlag(128);
                            params[3] = 0;
                            setStartState(IDLE);
                            playAnimation((short) 0, attrs[15]);
                            break;
                        }
                        case 2: {
                            // A flat 50 at the threshold gives 50*110/100 = 55.
                            int multi = 100;
                            if (skill.evaluate(14, 0) > 0 && skill.getLevel() == Skill.levelThresholds[skill.evaluate(14, 0) - 1]) {
                                multi = 110;
                            }
                            if (32767 != props[i + 1]) {
                                addHp(props[i + 1] * multi / 100);
                                showFloatText(props[i + 1] * multi / 100, false);
                                ++i;
                            } else {
                                addHp((props[i + 2] * params[2]) / 100 * multi / 100);
                                showFloatText((props[i + 2] * params[2]) / 100 * multi / 100, false);
                                i += 2;
                            }
                            break;
                        }
                        case 3: {
                            int multi = 100;
                            if (skill.evaluate(14, 0) > 0 && skill.getLevel() == Skill.levelThresholds[skill.evaluate(14, 0) - 1]) {
                                multi = 110;
                            }
                            if (32767 != props[i + 1]) {
                                addMp(props[i + 1] * multi / 100);
                                showFloatText(props[i + 1] * multi / 100, false);
                                ++i;
                            } else {
                                addMp((props[i + 2] * params[4]) / 100 * multi / 100);
                                showFloatText((props[i + 2] * params[4]) / 100 * multi / 100, false);
                                i += 2;
                            }
                            break;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Builds an array one longer, copies the non-null entries to the front and puts e last. [A,
     * null, B] plus E becomes [A, B, null, E].
     */
    public final void addEffect(Effect e) {
        Effect[] arr;
        Effect[] next;
        arr = effects;
        if (arr == null) {
            next = new Effect[1];
        } else {
            next = new Effect[arr.length + 1];
            int count = 0;
            for (int i = 0; i < arr.length; i++) {
                if (arr[i] != null) {
                    next[count++] = arr[i];
                }
            }
        }
        effects = next;
        effects[effects.length - 1] = e;
    }

    /**
     * Ready when no effect is pending. An array holding only nulls also counts as ready.
     */
    public final boolean isReady() {
        if (effects == null) {
            return true;
        }
        int s = 0;
        while (s < effects.length) {
            if (effects[s] != null) {
                return false;
            }
            s++;
        }
        return true;
    }

    /**
     * neg true shows -value in color 2 and false shows +value in color 1. textFrame restarts so
     * the new number plays from its first frame.
     */
    public final void showFloatText(int value, boolean neg) {
        showingText = true;
        textFrame = 0;
        floatPositive = !neg;
        if (floatPositive) {
            floatText = "+" + value;
        } else {
            floatText = "-" + value;
        }
    }

    public final void clearFloatText() {
        showingText = false;
        floatText = "";
    }

    private boolean drawText(Graphics g, String s, int x, int y, int colorIdx) {

        // layoutGlyphs returns one row per character, with x in [1] and y in [2], for the current
        // frame 50 pixels above y. A critical hit lays the text out 47 pixels further right, with
        // the critical icon 24 pixels left of the first glyph.
        int[][] rects = GameUi.layoutGlyphs(GameUi.textBase + textFrame, x, y - 50);
        if (critical) {
            rects = GameUi.layoutGlyphs(GameUi.textBase + textFrame, x + 47, y - 50);
            GameUi.drawSprite(g, GameUi.criticalIcon, rects[0][1] - 24, y - 50);
        }
        if (s == null) return false;
        int i = 0;
        while (i < s.length()) {
            char ch = s.charAt(i);
            GameUi.drawGlyph(g, ch + "", rects[i][1], rects[i][2], colorIdx);
            i++;
        }
        // Advances one frame per draw. When the frame reaches the text animation's length it
        // resets to 0 and true is returned, which makes drawFloatText stop showing the text.
        textFrame++;
        if (textFrame >= GameUi.textLength(GameUi.textBase)) {
            textFrame = GameUi.textLength(GameUi.textBase) - 1;
            textFrame = 0;
            return true;
        }
        return false;
    }

    public final boolean isSettled() {
        // Settled means idle or flagged 256 by the death step, with no effects array and back at
        // home.
        if (attrs[3] == IDLE || isFlagSet(256)) {
            if (effects != null) return false;
            return battleX == homeX && battleY == homeY;
        }
        return false;
    }

    public final void setWeapon(Skill item) {
        weapon = item;
    }

    public final void clearItems() {
        // Does nothing while Assets.ready is set; otherwise items becomes an empty array.
        if (Assets.ready) return;
        items = new Skill[0];
    }

    /**
     * Fills the first empty slot. A skill with the same getSkillIndex found before that slot stops
     * the add, so duplicates are only checked up to the first gap. When no slot is free, the array
     * grows by one.
     */
    public final void addItem(Skill item) {
        if (items == null) {
            items = new Skill[4];
        }
        int i = 0;
        while (i < items.length) {
            if (items[i] == null) {
                items[i] = item;
                return;
            } else if (item != null && items[i].getSkillIndex() == item.getSkillIndex()) {
                return;
            }
            i++;
        }
        Skill[] next = new Skill[items.length + 1];
        i = 0;
        while (i < items.length) {
            next[i] = items[i];
            i++;
        }
        next[next.length - 1] = item;
        items = next;
    }

    /**
     * Places the skill the same way as addItem, but the skill ends up enabled, and a skill with a
     * negative evaluate(0,0) is set to level 50. On a duplicate, the existing entry is enabled and
     * levelled, not the argument.
     */
    public final void equipNewItem(Skill item) {
        if (items == null) {
            items = new Skill[4];
        }
        int i = 0;
        while (i < items.length) {
            if (items[i] == null) {
                items[i] = item;
                items[i].setEnabled(true);
                if (items[i].evaluate(0, 0) < 0) {
                    items[i].setLevel((short) 50);
                }
                return;
            } else if (item != null && items[i].getSkillIndex() == item.getSkillIndex()) {
                items[i].setEnabled(true);
                if (items[i].evaluate(0, 0) < 0) {
                    items[i].setLevel((short) 50);
                }
                return;
            }
            i++;
        }
        Skill[] next = new Skill[items.length + 1];
        i = 0;
        while (i < items.length) {
            next[i] = items[i];
            i++;
        }
        next[next.length - 1] = item;
        next[next.length - 1].setEnabled(true);
        if (next[next.length - 1].evaluate(0, 0) < 0) {
            next[next.length - 1].setLevel((short) 50);
        }
        items = next;
    }

    public final Skill getSelectedItem() {
        // pickRandom chooses from itemSlots. Any index outside items returns null.
        int s = GeometryUtil.pickRandom(itemSlots);
        if (s >= 0 && s < items.length) {
            return items[s];
        }
        return null;
    }

    public final Skill[] getItems() {
        // Collects the non-null items, in slot order.
        Vector temp = new Vector();
        int i = 0;
        while (i < items.length) {
            if (items[i] != null) {
                temp.addElement(items[i]);
            }
            i++;
        }
        Skill[] result = new Skill[temp.size()];
        i = 0;
        while (i < result.length) {
            result[i] = (Skill) temp.elementAt(i);
            i++;
        }
        return result;
    }

    public final Skill[] getItemsOfKind(byte kind) {
        // Collects the non-null items whose evaluate(9,0) equals kind, in slot order.
        Skill[] r = null;
        Vector temp = new Vector();
        int i = 0;
        while (i < items.length) {
            if (items[i] != null) {
                temp.addElement(items[i]);
            }
            i++;
        }
        Vector filtered = new Vector();
        Enumeration e = temp.elements();
        while (e.hasMoreElements()) {
            Skill obj = (Skill) e.nextElement();
            if (obj.evaluate(9, 0) == kind) {
                filtered.addElement(obj);
            }
        }
        r = new Skill[filtered.size()];
        i = 0;
        e = filtered.elements();
        while (e.hasMoreElements()) {
            r[i] = (Skill) e.nextElement();
            i++;
        }
        return r;
    }

    public final Skill getWeapon() {
        return weapon;
    }

    public final boolean canAfford(Skill skill) {
        if (skill == null) {
            return false;
        }
        // HP must stay above the HP cost, while MP may drop to 0. HP 20 against a cost of 20
        // fails, and MP 10 against a cost of 10 passes.
        if (params[3] > skill.evaluate(2, 0) && params[5] >= skill.evaluate(3, 0)) {
            return true;
        }
        return false;
    }

    public static boolean isEquipped(Skill skill) {
        if (skill == null) {
            return false;
        }
        if (skill.isEnabled()) {
            return true;
        }
        return false;
    }

    public static boolean isPlaceable(Skill skill) {
        if (skill == null) {
            return false;
        }
        // Checks for a non-negative evaluate(0,0). Skills below 0 are the ones equipNewItem sets
        // to level 50.
        if (skill.evaluate(0, 0) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Pays for the item: Goods are removed from the inventory, Skills cost HP and, unless setting
     * 19 is set, MP. A non-negative evaluate(5,0) is passed to startAnimation.
     */
    public final void payCost(Sprite item) {
        int level = -1;
        if (item instanceof Goods) {
            RoleManager.removeGoods(((Goods) item).goodsId, 1);
            level = ((Goods) item).evaluate(5, 0);
        } else if (item instanceof Skill) {
            addHp(-((Skill) item).evaluate(2, 0));
            if (Assets.getVar(19) == 0) {
                addMp(-((Skill) item).evaluate(3, 0));
            }
            level = ((Skill) item).evaluate(5, 0);
        }
        // RETURN lets runAction put the hero back in IDLE when this animation ends.
        setStartState(RETURN);
        if (level >= 0) {
            startAnimation((short) level);
        }
    }

    /**
     * Applies HP and MP codes as applyItem does, but without the accessory bonus or float text.
     * The percent form multiplies before dividing, so max HP 300 at 20% gives 60. Code 1 is not
     * handled and only skips one entry.
     */
    public final void applyGoods(Goods item1) {
        int[] props = item1.getEffectCodes(4);
        int idx = 0;
        while (idx < props.length) {
            switch (props[idx]) {
                case 2: {
                    if (props[idx + 1] != 32767) {
                        addHp(props[idx + 1]);
                        ++idx;
                    } else {
                        addHp(Math.abs(params[2] * props[idx + 2] / 100));
                        idx += 2;
                    }
                    break;
                }
                case 3: {
                    if (props[idx + 1] != 32767) {
                        addMp(props[idx + 1]);
                        ++idx;
                    } else {
                        addMp(Math.abs(params[4] * props[idx + 2] / 100));
                        idx += 2;
                    }
                    break;
                }
            }
            ++idx;
        }
    }

    /**
     * Works like applyGoods after first removing one of these goods from the inventory.
     */
    public final void useGoods(Goods item1) {
        RoleManager.removeGoods(item1.goodsId, 1);
        int[] props = item1.getEffectCodes(4);
        int idx = 0;
        while (idx < props.length) {
            switch (props[idx]) {
                case 2: {
                    if (props[idx + 1] != 32767) {
                        addHp(props[idx + 1]);
                        ++idx;
                    } else {
                        addHp(Math.abs(params[2] * props[idx + 2] / 100));
                        idx += 2;
                    }
                    break;
                }
                case 3: {
                    if (props[idx + 1] != 32767) {
                        addMp(props[idx + 1]);
                        ++idx;
                    } else {
                        addMp(Math.abs(params[4] * props[idx + 2] / 100));
                        idx += 2;
                    }
                    break;
                }
            }
            ++idx;
        }
    }

    public final void draw(Graphics g, int xx, int yy) {
        // A dodged hero is drawn 20 pixels to the right.
        if (dodged) {
            xx = xx + 20;
        }
        MotionScript spr = getSprite();
        // The final boolean is true for facings 1, 5 and 7. A dead hero in battle keeps the last
        // frame of its animation instead of advancing.
        if (attrs[3] == DIE && isAnimationDone() && inBattle) {
            spr.drawFrame(g, attrs[7], spr.getFrameCount(attrs[7]) - 1, xx, yy - attrs[4], attrs[15] == 1 || attrs[15] == 5 || attrs[15] == 7);
        } else {
            try {
                // Flag 32 selects the drawFrame overload that takes an extra null. Either way,
                // updateAnimation advances the frame once per draw, and drawing errors are
                // printed, not thrown.
                if (!isFlagSet(32)) {
                    try {
                        spr.drawFrame(g, attrs[7], frameTick[0], xx, yy - attrs[4], attrs[15] == 1 || attrs[15] == 5 || attrs[15] == 7);
                    } catch (Exception e0) {
                        e0.printStackTrace();
                    }
                } else {
                    spr.drawFrame(g, attrs[7], frameTick[0], xx, yy - attrs[4], (attrs[15] == 1 || attrs[15] == 5 || attrs[15] == 7), null);
                }
                updateAnimation();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
        // Each effect is rendered and dropped once render reports it finished. The array is then
        // packed. If every slot is empty, effects becomes null, and isReady and isSettled read
        // that as idle.
        if (effects != null) {
            int i = 0;
            while (i < effects.length) {
                if (effects[i] != null) {
                    BattleScreen.applyEffect(effects[i]);
                    if (effects[i].render(g, xx, yy, attrs[4])) {
                        effects[i] = null;
                    }
                }
                i++;
            }
            Effect[] arr = effects;
            Effect[] next = null;
            if (arr == null) {
                next = new Effect[1];
            } else {
                int count = 0;
                i = 0;
                while (i < arr.length) {
                    if (arr[i] != null) count++;
                    i++;
                }
                if (count != 0) {
                    next = new Effect[count];
                    int idx = 0;
                    i = 0;
                    while (i < arr.length) {
                        if (arr[i] != null) {
                            next[idx++] = arr[i];
                        }
                        i++;
                    }
                }
                effects = next;
            }
        }
        g.setColor(0xFF0000);
        // Draws one icon per buff and one per debuff, at iconBase plus the type number.
        switch (buffType) {
            case 1:
                GameUi.drawSprite(g, GameUi.iconBase + 1, xx, yy);
                break;
            case 2:
                GameUi.drawSprite(g, GameUi.iconBase + 2, xx, yy);
                break;
            case 3:
                GameUi.drawSprite(g, GameUi.iconBase + 3, xx, yy);
                break;
            case 4:
                GameUi.drawSprite(g, GameUi.iconBase + 4, xx, yy);
                break;
        }
        switch (debuffType) {
            case 5:
                GameUi.drawSprite(g, GameUi.iconBase + 5, xx, yy);
                break;
            case 6:
                GameUi.drawSprite(g, GameUi.iconBase + 6, xx, yy);
                break;
            case 7:
                GameUi.drawSprite(g, GameUi.iconBase + 7, xx, yy);
                break;
        }
        if (dodged) {
            GameUi.drawSprite(g, GameUi.dodgeIcon, xx, yy);
        }
        if (levelCapped) {
            // The cap message is drawn each frame until drawMessage reports it finished.
            levelCapped = !GameUi.drawMessage(g, "\u5df2\u5230\u7b49\u7ea7\u4e0a\u9650!", 15);
        }
    }

    /**
     * Color 1 is for gains and 2 for losses. showingText turns off when drawText finishes.
     */
    public final void drawFloatText(Graphics g, int x, int y) {
        if (showingText) {
            if (floatPositive) {
                showingText = !drawText(g, floatText, x, y, 1);
            } else {
                showingText = !drawText(g, floatText, x, y, 2);
            }
        }
    }

    public final void resetActions() {
        actionsUsed = 0;
    }

    /**
     * Acts only when HP is 0 or less: it sets the death state and flag 128.
     */
    public final void dieIfNoHp() {
        if (params[3] > 0) {
            return;
        }
        setStartState(DIE);
        playAnimation((short) 3, attrs[15]);
        setFlag(128);
    }

    public final boolean isDeadInBattle() {
        if (inBattle) {
            if (attrs[3] == DIE) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    public final Equipment getAccessory(int idx) {
        // idx must be within the accessory array, which has six slots unless load changed it.
        return accessories[idx];
    }

    public final Equipment[] getAccessories() {
        return accessories;
    }

    public static boolean hasAccessory(Equipment equip1) {
        if (equip1 == null) {
            return false;
        }
        return true;
    }

    /**
     * A null piece changes nothing. A piece already in the slot goes back through RoleManager
     * first, and stats are then recalculated with the new piece.
     */
    public final void setAccessory(Equipment equip1, int idx) {
        if (equip1 == null) {
            return;
        }
        if (accessories[idx] != null) {
            unequipSlot((byte) idx);
        }
        accessories[idx] = equip1;
        recalcStats();
    }

    /**
     * The slot is the equipment type. Type 4 fills slot 4 first, and a second type-4 item goes
     * into slot 5 when that slot is free; with both full, it replaces the one in slot 4.
     */
    public final void equipAccessory(Equipment equip1) {
        if (equip1 == null) {
            return;
        }
        // type indexes accessories directly, so it must be 0 to 5.
        int type = equip1.evaluate(7, 0);
        if (type != 4 || accessories[4] == null) {
            if (accessories[type] != null) {
                unequipSlot((byte) type);
            }
            accessories[type] = equip1;
        } else {
            if (accessories[5] != null) {
                unequipSlot((byte) 4);
                accessories[4] = equip1;
            } else {
                accessories[5] = equip1;
            }
        }
        recalcStats();
    }

    private void unequipSlot(byte idx) {
        if (idx < 0 && idx >= 6) {
            return;
        }
        // The removed piece goes back through RoleManager.addItem, and the stats then drop its
        // values.
        RoleManager.addItem(accessories[idx]);
        accessories[idx] = null;
        recalcStats();
    }

    /**
     * Counts up from the current level while params[10] exceeds the table's column 5 for that
     * level, and returns the first level whose value reaches params[10]. It returns -1 when
     * params[9] is negative. Example: with values 100 and 250 at levels 3 and 4 and params[10] of
     * 180, starting from level 3 it returns 4.
     */
    public final int levelForExperience() {
        if (params[9] < 0) return -1;
        int i = params[8];
        while (params[10] > (RoleManager.getLevelUpValue(params[9], i, 5))) i++;
        return i;
    }

    /**
     * Raises the level by one and loads critical, evasion and params[11] from the table. It then
     * recalculates and refills HP and MP to their new maxima.
     */
    public final void levelUp() {
        params[8]++;
        params[12] = (RoleManager.getLevelUpValue(params[9], params[8], 7));
        params[13] = (RoleManager.getLevelUpValue(params[9], params[8], 8));
        params[11] = (RoleManager.getLevelUpValue(params[9], params[8], 5));
        recalcStats();
        params[3] = params[2];
        params[5] = params[4];
    }

    public final void advanceTo(int level) {
        // A level above 60 only raises the cap message and gains nothing. Otherwise levels are
        // gained one at a time, so advanceTo(8) from level 5 runs three levelUp calls and ends at
        // full HP and MP.
        if (level > 60) {
            levelCapped = true;
            GameUi.clearMessage();
            return;
        }
        if (level <= params[8]) {
            return;
        }
        while (params[8] < level) {
            levelUp();
        }
    }

    public final int getAttack() {
        return params[6];
    }

    public final int getDefense() {
        return params[7];
    }

    public final void recalcStats() {
        // Each stat is the level table value for (params[9], level, column) plus the matching
        // accessory column, then element growth and the saved bonus. For HP, base 500 plus
        // accessories of +100 with element 1 (-10) gives 600 - 60 = 540, then maxHpBonus is added
        // and current HP is cut to that.
        int hp = RoleManager.getLevelUpValue(params[9], params[8], 2);
        int slot = 0;
        while (slot < accessories.length) {
            Equipment acc = accessories[slot];
            if (acc != null) {
                hp += acc.evaluate(2, 0);
            }
            slot++;
        }
        if (elementIndex >= 0) {
            hp += hp * growthTable[elementIndex][4] / 100;
        }
        params[2] = hp + maxHpBonus;
        if (params[3] > params[2]) {
            params[3] = params[2];
        }
        int mp = RoleManager.getLevelUpValue(params[9], params[8], 3);
        slot = 0;
        while (slot < accessories.length) {
            Equipment acc = accessories[slot];
            if (acc != null) {
                mp += acc.evaluate(3, 0);
            }
            slot++;
        }
        if (elementIndex >= 0) {
            mp += mp * growthTable[elementIndex][5] / 100;
        }
        params[4] = mp + maxMpBonus;
        if (params[5] > params[4]) {
            params[5] = params[4];
        }
        int attack = RoleManager.getLevelUpValue(params[9], params[8], 0);
        slot = 0;
        while (slot < accessories.length) {
            Equipment acc = accessories[slot];
            if (acc != null) {
                attack += acc.evaluate(0, 0);
            }
            slot++;
        }
        params[6] = attack + attackBonus;
        int defense = RoleManager.getLevelUpValue(params[9], params[8], 1);
        slot = 0;
        while (slot < accessories.length) {
            Equipment acc = accessories[slot];
            if (acc != null) {
                defense += acc.evaluate(1, 0);
            }
            slot++;
        }
        params[7] = defense + defenseBonus;
        // Critical and evasion accessories add per mille of the running total, so base 100 with a
        // 200 accessory gives +20, and a second such accessory scales the new 120. The element
        // then adds ten times its column.
        int criticalRate = RoleManager.getLevelUpValue(params[9], params[8], 7);
        slot = 0;
        while (slot < accessories.length) {
            Equipment acc = accessories[slot];
            if (acc != null) {
                criticalRate += acc.evaluate(10, 0) * criticalRate / 1000;
            }
            slot++;
        }
        if (elementIndex >= 0) {
            criticalRate += growthTable[elementIndex][2] * 10;
        }
        params[12] = criticalRate + criticalBonus;
        int evasion = RoleManager.getLevelUpValue(params[9], params[8], 8);
        slot = 0;
        while (slot < accessories.length) {
            Equipment acc = accessories[slot];
            if (acc != null) {
                evasion += acc.evaluate(4, 0) * evasion / 1000;
            }
            slot++;
        }
        if (elementIndex >= 0) {
            evasion += growthTable[elementIndex][3] * 10;
        }
        params[13] = evasion + evasionBonus;
        // Every one of the 20 params entries, not only the rebuilt stats, gets this hero's
        // statTable row added, after the HP and MP clamps above.
        int i = 0;
        while (i < params.length) {
            params[i] += GameUi.statTable[params[9]][i];
            i++;
        }
        if (forgingId < 0) return;
        // The forging entry is forgingId plus 9 per battle slot, so each slot owns a block
        // of nine entries.
        forging = new Forging(forgingId + params[9] * 9);
        // A null bonus leaves the stats as they are. Otherwise, entries 0 to 5 add to attack,
        // defense, critical, evasion, max HP and max MP, and HP and MP are clamped again.
        int[] bonus = forging.getEffects(2);
        if (bonus == null) return;
        params[6] += bonus[0];
        params[7] += bonus[1];
        params[2] += bonus[4];
        if (params[3] > params[2]) {
            params[3] = params[2];
        }
        params[4] += bonus[5];
        if (params[5] > params[4]) {
            params[5] = params[4];
        }
        params[12] += bonus[2];
        params[13] += bonus[3];
    }

    public final void startMoveTo(short xx, short yy) {
        // If the hero is already there, nothing moves. Otherwise the current animation is saved
        // for runAction to restore and animation 1 plays. The step is half the distance from home
        // to the target, so from home the target is reached in two steps.
        if (xx == battleX && yy == battleY) return;
        moveTargetX = xx;
        moveTargetY = yy;
        savedAnimation = attrs[7];
        savedFrame = frameTick[0];
        savedTick = frameTick[1];
        moving = true;
        playAnimation((short) 1, attrs[15]);
        stepX = (short) ((homeX - moveTargetX) / 2);
        stepY = (short) ((homeY - moveTargetY) / 2);
    }

    public final void returnHome() {
        // Works like startMoveTo with animation 2, but the step is half the distance from the
        // current position, so the walk back also takes two steps.
        if (battleX == homeX && battleY == homeY) return;
        moveTargetX = homeX;
        moveTargetY = homeY;
        savedAnimation = attrs[7];
        savedFrame = frameTick[0];
        savedTick = frameTick[1];
        moving = true;
        playAnimation((short) 2, attrs[15]);
        stepX = (short) ((battleX - moveTargetX) / 2);
        stepY = (short) ((battleY - moveTargetY) / 2);
    }

    public final boolean useAction() {
        // With maxActions 5, five calls succeed and the sixth returns false until resetActions.
        if (actionsUsed < maxActions) {
            actionsUsed++;
            return true;
        }
        return false;
    }

    public final void setFrame(int f) {
        // Negative frames are ignored, and the tick restarts at 0.
        if (f < 0) return;
        frameTick[0] = (short) f;
        frameTick[1] = 0;
    }

    public final void resetPosition() {
        // IDLE is set before returnHome saves the animation, so the hero idles again on arrival.
        setStartState(IDLE);
        playAnimation((short) 0, attrs[15]);
        if (battleX != homeX || battleY != homeY) {
            returnHome();
        }
    }

    public final void unlock(short idx, boolean b1) {
        // idx must be 0 to 4.
        unlocked[idx] = true;
    }

    public final boolean isUnlocked(short idx) {
        return unlocked[idx];
    }

    public final void setElement(short code) {
        // Codes above 4 are ignored. Negative codes, such as -1, are stored as given.
        if (code > 4) {
            return;
        }
        elementIndex = code;
    }

    public final short getElement() {
        return elementIndex;
    }

    public final short getProgress(boolean b) {
        // Reads the current element's row, so elementIndex must be 0 to 4. true gives the points
        // and false gives the level.
        if (b) {
            return progress[elementIndex][0];
        }
        return progress[elementIndex][1];
    }

    public final short getProgressLevel(int idx, boolean b) {
        return progress[idx][1];
    }

    public final void addProgress(short points, boolean b) {
        // Level 3 is the cap, and later points are dropped.
        if (progress[elementIndex][1] >= 3) {
            return;
        }
        progress[elementIndex][0] += points;
        // Reaching the threshold raises the level, zeroes the points and equips every skill whose
        // evaluate(9,0) is this element and whose evaluate(14,0) is the new level plus 1. Example:
        // level 0 with 15 points plus 6 reaches 20, so the level becomes 1 and skills with
        // evaluate(14,0) of 2 are equipped, while the extra point is lost.
        if (progress[elementIndex][0] >= levelThresholds[progress[elementIndex][1]]) {
            if (progress[elementIndex][1] < 4) {
                leveledUp = true;
                GameUi.clearMessage();
                progress[elementIndex][1]++;
                progress[elementIndex][0] = 0;
                new Skill(0);
                Skill cat = null;
                if (Skill.getCount() > 0) {
                    int i = 0;
                    // Scans skill ids 0 to Skill.getCount() - 1 and builds each one to test it.
                    while (i < Skill.getCount()) {
                        cat = new Skill(i);
                        if (cat.evaluate(9, 0) == elementIndex && cat.evaluate(14, 0) == progress[elementIndex][1] + 1) {
                            equipNewItem(cat);
                        }
                        i++;
                    }
                }
                return;
            }
            progress[elementIndex][0] = (short) levelThresholds[progress[elementIndex][1]];
        }
    }

    public final void reset() {
        // Clears element progress, unlocks and items. When Assets.ready is set, fillDefaults fills
        // them again.
        progress = new short[5][2];
        unlocked = new boolean[5];
        elementIndex = -1;
        items = null;
        if (Assets.ready) {
            fillDefaults();
        }
    }

    public final void fillDefaults() {
        // Puts every element at level 3 with 4 points, unlocks all five and selects element 4. It
        // then learns skill ids 1 to 35 as enabled skills and sets every item to level 100.
        if (progress == null) {
            progress = new short[5][2];
        }
        for (int a = 0; a < progress.length; a++) {
            for (int b = 0; b < 5; b++) {
                progress[b][0] = 4;
                progress[b][1] = 3;
            }
        }
        unlocked = new boolean[]{true, true, true, true, true};
        elementIndex = 4;
        for (int a = 0; a < 35; a++) {
            Skill item = new Skill(a + 1);
            // addItem places the skill, and equipNewItem then finds it by getSkillIndex to enable
            // it and apply the level 50 rule.
            addItem(item);
            equipNewItem(item);
        }
        for (int a = 0; a < items.length; a++) {
            items[a].setLevel((short) 100);
        }
    }

    /**
     * The field order here must match load exactly. Each item slot is written as index, level,
     * active and enabled after the count, or as a lone -1 when empty. The weapon and accessories
     * are written as ids or -1.
     */
    public final void save(DataOutputStream dos) throws IOException {
        super.save(dos);
        dos.writeInt(maxMpBonus);
        dos.writeInt(maxHpBonus);
        dos.writeInt(attackBonus);
        dos.writeInt(defenseBonus);
        dos.writeInt(criticalBonus);
        dos.writeInt(evasionBonus);
        if (items == null) {
            dos.writeBoolean(false);
        } else {
            dos.writeBoolean(true);
            dos.writeShort(items.length);
            for (int idx = 0; idx < items.length; idx++) {
                if (items[idx] != null) {
                    dos.writeShort((short) items[idx].getSkillIndex());
                    dos.writeShort(items[idx].getLevel());
                    dos.writeBoolean(items[idx].isActive());
                    dos.writeBoolean(items[idx].isEnabled());
                } else {
                    dos.writeShort(-1);
                }
            }
        }
        if (weapon == null) {
            dos.writeShort(-1);
        } else {
            dos.writeShort(weapon.getSkillIndex());
        }
        dos.writeShort(accessories.length);
        for (int idx = 0; idx < accessories.length; idx++) {
            if (accessories[idx] != null) {
                dos.writeShort((short) accessories[idx].id);
            } else {
                dos.writeShort(-1);
            }
        }
        dos.writeByte(maxActions);
        dos.writeShort(forgingId);
        for (int idx = 0; idx < 5; idx++) {
            dos.writeBoolean(unlocked[idx]);
        }
        dos.writeShort(elementIndex);
        for (int a = 0; a < 5; a++) {
            for (int b = 0; b < 2; b++) {
                dos.writeShort(progress[a][b]);
            }
        }
        // Every hero writes the same static battleCount.
        dos.writeInt(battleCount);
    }

    public final void load(DataInputStream dis) throws IOException {
        super.load(dis);
        maxMpBonus = dis.readInt();
        maxHpBonus = dis.readInt();
        attackBonus = dis.readInt();
        defenseBonus = dis.readInt();
        criticalBonus = dis.readInt();
        evasionBonus = dis.readInt();
        // Reads the fields in save's order. Each skill is rebuilt from its index and its level
        // restored with restoreLevel. Accessories come back through Equipment.create, and the
        // array takes the saved length.
        if (dis.readBoolean()) {
            short count = dis.readShort();
            items = new Skill[count];
            for (int idx = 0; idx < count; idx++) {
                short skillId = dis.readShort();
                if (skillId >= 0) {
                    items[idx] = new Skill(skillId);
                    items[idx].restoreLevel(dis.readShort());
                    items[idx].setActive(dis.readBoolean());
                    items[idx].setEnabled(dis.readBoolean());
                } else {
                    items[idx] = null;
                }
            }
        } else {
            items = null;
        }
        short wpnId = dis.readShort();
        if (wpnId == -1) {
            weapon = null;
        } else {
            // Only the weapon's index is stored, so the weapon comes back as a new Skill built
            // from that index.
            weapon = new Skill(wpnId);
        }
        short numEquip = dis.readShort();
        accessories = new Equipment[numEquip];
        for (int idx = 0; idx < numEquip; idx++) {
            short equipId = dis.readShort();
            if (equipId >= 0) {
                Equipment equip = Equipment.create(equipId);
                accessories[idx] = equip;
            } else {
                accessories[idx] = null;
            }
        }
        maxActions = dis.readByte();
        forgingId = dis.readShort();
        for (int idx = 0; idx < 5; idx++) {
            unlocked[idx] = dis.readBoolean();
        }
        elementIndex = dis.readShort();
        for (int a = 0; a < 5; a++) {
            for (int b = 0; b < 2; b++) {
                progress[a][b] = dis.readShort();
            }
        }
        // Overwrites the counter shared by all heroes.
        battleCount = dis.readInt();
    }

}
