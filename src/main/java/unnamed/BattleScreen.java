/*
 * Runs a turn-based battle between up to three player-side and three enemy-side units as a static
 * state machine that updateBattle advances once per tick and paint draws. initialize fills six
 * slots from the battle actor's attrs, resets buffs and builds a turn order sorted on params[1].
 * State 1 then picks the next unit, applies per-turn effects and checks for victory or defeat. A
 * player unit passes through the command menu (2), target selection (9) and action playback (4);
 * an enemy passes through state 12, which picks its targets at random. During playback, frames of
 * the acting unit's motion script trigger hits, movement, effects and fades, and the result and
 * defeat states hand panels to paint before state 17 writes the outcome to game variables.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Only the static members do the battle work. The instance is kept in instance for its attrs: unit
 * ids in 17 to 22, the copy switch in 27, the background actor in 29, the flee rule in 16 and the
 * outcome variable in 24 to 26. The four overrides at the end return fixed values.
 */
public final class BattleScreen extends Actor
{
	/**
	 * Unit whose turn it is. State 1 sets it from units[currentIndex], and paint gives it marker 1
	 * unless targets are being shown.
	 */
	private static Hero selectedUnit;
	/**
	 * State codes used here: 1 turn start, 2 command menu, 4 action playback, 9 target selection,
	 * 10 camera wait, 11 victory results, 12 enemy choice, 13 skill menu, 14 goods menu, 15 coin
	 * item, 16 flee, 17 outcome, 18 defeat panel.
	 */
	private static byte state;
	/**
	 * Read by handleSelect on cancel, so selection returns to whichever menu state opened it.
	 */
	private static byte previousState;
	private static int activeCount;
	/**
	 * Rotation of the sorted order that starts at currentIndex. Only the first activeCount entries
	 * are meaningful.
	 */
	private static short[] turnOrder;
	/**
	 * Six fixed slots: indexes 0 to 2 are the player side and 3 to 5 the enemy side, with null for
	 * an empty slot. findTargets, placeUnit and the move destinations rely on this split through
	 * battleSlot.
	 */
	private static Hero[] units;
	/**
	 * Compacted lists of units still in play, rebuilt by every buildTurnOrder call. Their indexes
	 * therefore differ from slot indexes once a unit drops out.
	 */
	private static Hero[] playerUnits;
	private static Hero[] enemyUnits;
	public static BattleScreen instance;
	private static int turnCount;
	private static int stateTicks;
	private static boolean stateEntered;
	/**
	 * One entry per role index taken from params[9]; read by the shortcut key in state 2.
	 */
	public static Skill[] lastSkills = new Skill[3];
	/**
	 * Slot index of the acting unit. A value of -1 makes the next buildTurnOrder start at the
	 * first unit of the sorted order.
	 */
	private static int currentIndex;
	/**
	 * State that state 10 switches to once the camera stops moving; it is reset to -1 after use.
	 */
	private static byte pendingAction = -1;
	private static boolean showingDialog;
	private static boolean showingResult;
	private static boolean showingLevelUps;
	public static boolean levelUpPending;
	/**
	 * Indexed like playerUnits; an entry of 1 puts that unit into the level-up panel.
	 */
	private static int[] leveledUpFlags = new int[3];
	private static String[] resultTexts;
	/**
	 * Indexed by role index params[9]. resolveResult fills it before advanceTo runs, so the
	 * level-up panel has the old values to show.
	 */
	public static int[][] statsBefore;
	/**
	 * 1 victory, 2 defeat, 3 successful flee.
	 */
	private static byte resultCode;
	/**
	 * Weapon, skill or goods being used this turn. Its getKind decides single target (1 and 3) or
	 * whole group (2 and 4).
	 */
	private static Sprite target;
	private static boolean fleeSucceeded;
	private static boolean showingFlee;
	/**
	 * Candidate units from findTargets. targetIndex is the cursor into them, or -1 when a whole
	 * group is chosen.
	 */
	private static Hero[] targets;
	/**
	 * Screen-centred effects whose own motion scripts are read each tick in processAction; null
	 * when none are running.
	 */
	private static Effect[] effects;
	/**
	 * Position in the skill's field-10 effect list; it advances per spawned effect and resets to 0
	 * when the action ends.
	 */
	private static int effectIndex;
	/**
	 * Array copy of selection, made by refreshSelection, that action code iterates.
	 */
	private static Hero[] selectedTargets;
	private static int targetIndex = -1;
	private static Vector selection;
	private static int shakeOffset;
	/**
	 * Centre points of the layout boxes. Entries 0 to 5 are home positions for the slots, slot+6
	 * is the spot a unit moves to when attacking that slot, and entry 12 is the spot used for a
	 * group target.
	 */
	private static short[][] positions;
	/**
	 * The next four fields drive the combo window opened by script frame type 8 and closed by type
	 * 9.
	 */
	private static int actionTick;
	private static boolean waitingAction;
	private static boolean cancelRequested;
	private static byte actionResult;

	/**
	 * Must run before updateBattle or paint, because every other method reads the arrays and
	 * positions set here.
	 */
	public static void initialize(BattleScreen battle)
	{
		instance = battle;
		leveledUpFlags = new int[3];
		int[][] layout;
		// Each box contributes its centre, for example x 40 and width 30 give 55.
		positions = new short[(layout = GameUi.getLayout(GameUi.layoutId)).length][2];
		for (int i1 = 0; i1 < positions.length; i1++)
		{
			positions[i1][0] = (short) (layout[i1][1] + layout[i1][3] / 2);
			positions[i1][1] = (short) (layout[i1][2] + layout[i1][4] / 2);
		}
		units = new Hero[6];
		playerUnits = new Hero[3];
		enemyUnits = new Hero[3];
		// With attrs[27] equal to 1, each player-side hero is replaced by
		// RoleManager.getUnit(hero.attrs[18]), and that unit takes the hero's attrs and, when var
		// 16 is 1, its params. If getUnit returns null, that slot stays empty.
		int useCopy = instance.attrs[27] == 1 ? 1 : 0;
		Hero hero1 = (Hero) Assets.getActor(instance.attrs[17]);
		if (useCopy != 0 && hero1 != null)
		{
			Hero copy;
			if ((copy = RoleManager.getUnit(hero1.attrs[18])) != null)
			{
				if (Assets.getVar(16) == 1)
				{
					// New arrays are allocated, so later battle changes to the copy do not write
					// into the source hero's arrays.
					copy.params = new int[hero1.params.length];
					System.arraycopy(hero1.params, 0, copy.params, 0, hero1.params.length);
				}
				copy.attrs = new short[hero1.attrs.length];
				System.arraycopy(hero1.attrs, 0, copy.attrs, 0, hero1.attrs.length);
			}
			hero1 = copy;
		}
		if (hero1 != null) hero1.inBattle = true;
		placeUnit(hero1, 0);
		Hero hero2 = (Hero) Assets.getActor(instance.attrs[19]);
		if (useCopy != 0 && hero2 != null)
		{
			Hero copy;
			if ((copy = RoleManager.getUnit(hero2.attrs[18])) != null)
			{
				if (Assets.getVar(16) == 1)
				{
					copy.params = new int[hero2.params.length];
					System.arraycopy(hero2.params, 0, copy.params, 0, hero2.params.length);
				}
				copy.attrs = new short[hero2.attrs.length];
				System.arraycopy(hero2.attrs, 0, copy.attrs, 0, hero2.attrs.length);
			}
			hero2 = copy;
		}
		if (hero2 != null) hero2.inBattle = true;
		placeUnit(hero2, 1);
		Hero hero3 = (Hero) Assets.getActor(instance.attrs[21]);
		if (useCopy != 0 && hero3 != null)
		{
			Hero copy;
			if ((copy = RoleManager.getUnit(hero3.attrs[18])) != null)
			{
				if (Assets.getVar(16) == 1)
				{
					copy.params = new int[hero3.params.length];
					System.arraycopy(hero3.params, 0, copy.params, 0, hero3.params.length);
				}
				copy.attrs = new short[hero3.attrs.length];
				System.arraycopy(hero3.attrs, 0, copy.attrs, 0, hero3.attrs.length);
			}
			hero3 = copy;
		}
		if (hero3 != null) hero3.inBattle = true;
		placeUnit(hero3, 2);
		Hero hero4;
		// Enemy slots 3 to 5 are marked not in battle, while player slots are marked true above.
		if ((hero4 = (Hero) Assets.getActor(instance.attrs[18])) != null) hero4.inBattle = false;
		placeUnit(hero4, 3);
		Hero hero5;
		if ((hero5 = (Hero) Assets.getActor(instance.attrs[20])) != null) hero5.inBattle = false;
		placeUnit(hero5, 4);
		Hero hero6;
		if ((hero6 = (Hero) Assets.getActor(instance.attrs[22])) != null) hero6.inBattle = false;
		placeUnit(hero6, 5);
		// Clears all buffs and debuffs. Enemy slots also get full HP and MP through prepareUnit.
		for (int i2 = 0; i2 < units.length; i2++)
		{
			Hero hero7;
			if ((hero7 = units[i2]) != null)
			{
				hero7.buffType = 0;
				hero7.buffValue = 0;
				hero7.debuffType = 0;
				hero7.debuffValue = 0;
				switch (i2)
				{
					case 0:
					case 1:
					case 2:
						prepareUnit(hero7, false);
						break;

					case 3:
					case 4:
					case 5:
						prepareUnit(hero7, true);
						break;
				}
			}
		}
		// State 1 makes the first update choose the first acting unit.
		state = 1;
		turnCount = 0;
		turnOrder = new short[6];
		// This call only rebuilds playerUnits and enemyUnits. currentIndex is set to -1 right
		// after, so the buildTurnOrder call in state 1 starts with the first unit of the sorted
		// order.
		buildTurnOrder();
		resultCode = 0;
		selectedUnit = null;
		currentIndex = -1;
		// Var 60 is written again in state 17 with the outcome code.
		Assets.setVar(60, 0);
		for (int i2 = 0; i2 < RoleManager.getActiveUnits().length; i2++)
		{
			if (RoleManager.getActiveUnits()[i2] != null) RoleManager.getActiveUnits()[i2].leveledUp = false;
		}
	}

	/**
	 * Flag 8 is what updateBattle checks before calling update on a unit. Flags 128 and 256 are
	 * what buildTurnOrder and paint treat as out of play, so clearing them brings the unit into
	 * the battle.
	 */
	private static void prepareUnit(Hero hero, boolean flag)
	{
		hero.setFlag(16);
		hero.setFlag(8);
		hero.clearFlag(128);
		hero.clearFlag(256);
		if (flag)
		{
			// Refill: current HP params[3] from max params[2], current MP params[5] from max
			// params[4].
			hero.params[3] = hero.params[2];
			hero.params[5] = hero.params[4];
		}
		hero.clearFloatText();
		hero.setStartState((short) 0);
		hero.playAnimation((short) 0, hero.attrs[15]);
	}

	/**
	 * updateBattle increments stateTicks before dispatching, so the first tick of a new state sees
	 * 1. Handlers run their setup only when stateTicks is 1 and stateEntered is true, and passing
	 * false skips that setup.
	 */
	private static void changeState(byte newState, boolean entered)
	{
		previousState = state;
		state = newState;
		stateTicks = 0;
		stateEntered = entered;
	}

	/**
	 * Draws the background, fade, units with markers, the state-specific panels, and the HUD last
	 * so it sits on top.
	 */
	public static void paint(Graphics graphics)
	{
		// The background alternates between plus and minus shakeAmount each frame until shakeTicks
		// runs out, then returns to 0.
		if (Assets.shakeTicks > 0)
		{
			shakeOffset = Assets.shakeFlip ? -Assets.shakeAmount : Assets.shakeAmount;
			Assets.shakeFlip = !Assets.shakeFlip;
			if (--Assets.shakeTicks <= 0)
			{
				Assets.shakeTicks = 0;
				shakeOffset = 0;
			}
		}
		// A negative attrs[29] means no background actor, so the 320 by 240 screen is filled black
		// instead.
		if (instance.attrs[29] >= 0)
		{
			Assets.getActor(instance.attrs[29]).draw(graphics, 160, 120 + shakeOffset);
		}
		else
		{
			graphics.setColor(0);
			graphics.fillRect(0, 0, 320, 240);
		}
		// Flag 8 raises fadeLevel by fadeStep up to 255; flag 0x10 lowers it and clears itself at
		// 0. With step 100 a fade-in goes 100, 200, 255.
		if ((Assets.fadeFlags & 8) != 0 || (Assets.fadeFlags & 0x10) != 0)
		{
			if ((Assets.fadeFlags & 8) != 0)
			{
				if (Assets.fadeLevel < 255 && (Assets.fadeLevel += Assets.fadeStep) >= 255) Assets.fadeLevel = 255;
			}
			else if (Assets.fadeLevel > 0 && (Assets.fadeLevel -= Assets.fadeStep) <= 0) Assets.fadeFlags &= -17;
		}
		// The level becomes the alpha byte, so level 128 over colour 0xFFFFFF gives 0x80FFFFFF.
		if (Assets.fadeLevel > 0) GeometryUtil.fillRect(graphics, 0, 0, 320, 240, (Assets.fadeLevel << 24) + Assets.fadeColor);
		RenderQueue.clearQueue();
		// Set when markers for targets will be shown: in state 9 with a selected unit present, or
		// in state 4 with any unit present. It hides the acting unit's marker.
		int hasTarget = 0;
		for (int i2 = 0; i2 < units.length; i2++)
		{
			Hero hero1;
			if ((hero1 = units[i2]) != null && !hero1.isFlagSet(256))
			{
				RenderQueue.enqueue((short) i2, RenderQueue.TYPE_UNIT, hero1.battleX, hero1.battleY, (short) 0);
				if (state == 9 && selection != null && selection.contains(hero1)) hasTarget = 1;
				if (state == 4) hasTarget = 1;
			}
		}
		Effect.clearAll();
		for (int i2 = 0; i2 < units.length; i2++)
		{
			Hero hero1;
			if ((hero1 = units[i2]) != null && !hero1.isFlagSet(256))
			{
				short x1 = hero1.battleX;
				short y1 = hero1.battleY;
				if (state == 9 && selection != null && selection.contains(hero1)) GameUi.drawMarker(graphics, (byte) 0, x1, y1);
				if (selectedUnit == hero1 && hasTarget == 0) GameUi.drawMarker(graphics, (byte) 1, x1, y1);
			}
		}
		RenderQueue.drawAll(graphics);
		RenderQueue.drawOverlay(graphics);
		switch (state)
		{
			// For single-target kinds, describes the cursor target's buffType: 1 fire lowers
			// defence, 2 ice lowers attack, 3 thunder skips the next turn, 4 poison loses HP each
			// turn. Anchor 17 is HCENTER plus TOP.
			case 9:
			{
				if (targets != null && targetIndex >= 0)
				{
					int[] box = GameUi.getLayout(GameUi.layoutBase)[31];
					GameUi.drawFrame(graphics, GameUi.layoutBase + 6, box);
					switch (target.getKind())
					{
						case 1:
						case 3:
							graphics.setColor(65280);
							switch (targets[targetIndex].buffType)
							{
								case 1:
									graphics.drawString("此敌人身附【火】属性，防御力下降", box[1] + box[3] / 2, box[2], 17);
									break;

								case 2:
									graphics.drawString("此敌人身附【冰】属性，攻击力下降", box[1] + box[3] / 2, box[2], 17);
									break;

								case 3:
									graphics.drawString("此敌人身附【雷】属性，下回合暂停行动", box[1] + box[3] / 2, box[2], 17);
									break;

								case 4:
									graphics.drawString("此敌人身附【毒】属性，每回合损失生命", box[1] + box[3] / 2, box[2], 17);
									break;
							}
							break;
					}
				}
				break;
			}

			case 11:
			{
				if (showingDialog)
				{
					// When drawPanel reports it is finished, the result text panel takes over, and
					// resolveResult fills resultTexts on its next tick.
					if (!(showingDialog = !GameUi.drawPanel(graphics, resultCode == 1)))
					{
						showingResult = true;
						GameUi.endLevelUps();
					}
				}
				else if (showingLevelUps)
				{
					// Collects, in order, the playerUnits entries flagged in leveledUpFlags.
					int count = 0;
					for (int i3 = 0; i3 < leveledUpFlags.length; i3++)
						if (leveledUpFlags[i3] == 1) count++;
					Hero[] chosen = new Hero[count];
					int k3 = 0;
					for (int i4 = 0; i4 < leveledUpFlags.length; i4++)
						if (leveledUpFlags[i4] == 1) chosen[k3++] = playerUnits[i4];
					showingLevelUps = !GameUi.drawLevelUps(graphics, chosen);
				}
				// When the result text closes and someone levelled up, the level-up panel opens
				// next.
				if (showingResult && !(showingResult = !GameUi.drawResults(graphics, resultTexts)) && levelUpPending)
				{
					GameUi.startLevelUps();
					showingLevelUps = true;
				}
				// Each active role slot has a fixed name label. The break shows only the first
				// role with a pending message; its flag clears when drawMessage finishes, and the
				// next role follows.
				for (int i2 = 0; i2 < RoleManager.getActiveUnits().length; i2++)
				{
					if (RoleManager.getActiveUnits()[i2] == null) continue;
					String label = "";
					switch (i2)
					{
						case 0:
							label = "封千寒";
							break;

						case 1:
							label = "上官月";
							break;

						case 2:
							label = "秦师师";
							break;
					}
					if (RoleManager.getActiveUnits()[i2].leveledUp)
					{
						RoleManager.getActiveUnits()[i2].leveledUp = !GameUi.drawMessage(graphics, new StringBuffer().append(label).append(GameUi.elementNames[RoleManager.getActiveUnits()[i2].getElement()]).append("功法等级提升！").toString(), 25);
						if (!RoleManager.getActiveUnits()[i2].leveledUp) GameUi.clearMessage();
						break;
					}
				}
				break;
			}

			case 16:
			{
				if (showingFlee) showingFlee = !GameUi.drawFleeResult(graphics, fleeSucceeded);
				break;
			}

			case 18:
			{
				if (showingDialog) showingDialog = !GameUi.drawPanel(graphics, resultCode == 1);
				break;
			}
		}
		// Drawn after every state panel, so the HUD and unit panels overlay them.
		GameUi.drawHud(graphics);
		GameUi.drawUnits(graphics, playerUnits, enemyUnits, selectedTargets);
	}

	/**
	 * Called once per tick. It runs the combo window timer, updates units carrying flag 8, then
	 * handles the current state.
	 */
	public static void updateBattle()
	{
		stateTicks++;
		// While the combo window is open, any key closes it. A just-pressed key in mask 16512 for
		// which useAction succeeds gives result 1; any other press gives 2.
		if (waitingAction)
		{
			actionTick++;
			if (KeyState.anyPressed())
			{
				if (KeyState.isJustPressed(16512) && selectedUnit.useAction())
				{
					KeyState.reset();
					actionResult = 1;
				}
				else
				{
					KeyState.reset();
					actionResult = 2;
				}
			}
			if (actionResult != 0)
			{
				waitingAction = false;
				int index1 = -1;
				// When cancelRequested is set, the acting unit's script is searched from the
				// current frame for the first type-9 frame, and result 1 jumps there. Otherwise
				// index1 stays -1.
				if (cancelRequested)
				{
					MotionScript script1 = selectedUnit.getSprite();
					for (int i2 = selectedUnit.frameTick[0]; i2 < script1.getFrameCount(selectedUnit.attrs[7]); i2++)
					{
						if (script1.getTypeAt(selectedUnit.attrs[7], i2) == 9)
						{
							index1 = i2;
							break;
						}
					}
				}
				switch (actionResult)
				{
					case 1:
						selectedUnit.setFrame(index1);
						break;

					case 2:
						selectedUnit.resetPosition();
						break;
				}
			}
		}
		for (int i1 = 0; i1 < units.length; i1++)
		{
			Actor actor1;
			if ((actor1 = units[i1]) != null && actor1.isFlagSet(8)) actor1.update();
		}
		switch (state)
		{
			// Turn start. The turn order is rebuilt first, so currentIndex moves to the next unit
			// and defeated units are already left out.
			case 1:
			{
				selectedTargets = null;
				buildTurnOrder();
				int allDone = 1;
				// Players are checked first, so if both sides are empty the result is defeat (code
				// 2, state 18); an empty enemy side gives victory (code 1, state 11).
				for (int i2 = 0; i2 < playerUnits.length; i2++)
					if (playerUnits[i2] != null && !playerUnits[i2].isFlagSet(256))
					{
						allDone = 0;
						break;
					}
				int go;
				if (allDone == 0)
				{
					int enemyDone = 1;
					for (int i4 = 0; i4 < enemyUnits.length; i4++)
						if (enemyUnits[i4] != null && !enemyUnits[i4].isFlagSet(256))
						{
							enemyDone = 0;
							break;
						}
					if (enemyDone != 0)
					{
						resultCode = 1;
						go = 1;
					}
					else go = 0;
				}
				else
				{
					resultCode = 2;
					go = 1;
				}
				if (go != 0)
				{
					if (resultCode != 1)
					{
						changeState((byte) 18, true);
						break;
					}
					changeState((byte) 11, true);
				}
				else
				{
					selectedUnit = units[currentIndex];
					turnCount++;
					// buffValue counts turns. It is decremented before the thunder check, so a
					// thunder buff of 2 skips two turns and is cleared on the third. The skip
					// re-enters state 1, which moves to the next unit.
					if (selectedUnit.buffValue > 0)
					{
						selectedUnit.buffValue--;
						if (selectedUnit.buffType == 3)
						{
							changeState((byte) 1, true);
							break;
						}
					}
					else selectedUnit.buffType = 0;
					if (selectedUnit.debuffValue > 0) selectedUnit.debuffValue--;
					else selectedUnit.debuffType = 0;
					// Player slots go to the command menu, enemy slots to the random choice in
					// state 12.
					switch (currentIndex)
					{
						case 0:
						case 1:
						case 2:
							changeState((byte) 2, true);
							break;

						case 3:
						case 4:
						case 5:
							changeState((byte) 12, true);
							break;
					}
					// Accessory 96 restores 1% of max HP (250 gives 2), 98 restores 3% of max MP
					// (120 gives 3), and 111 restores 10 MP. Amounts that round to 0 are skipped.
					Equipment[] equips = selectedUnit.getAccessories();
					for (int i3 = 0; i3 < equips.length; i3++)
					{
						Equipment equip1;
						int i4;
						if ((equip1 = equips[i3]) != null && equip1.getId() == 96 && (i4 = selectedUnit.params[2] / 100) != 0)
						{
							selectedUnit.showFloatText(i4, false);
							selectedUnit.addHp(i4);
						}
						int i5;
						if (equip1 != null && equip1.getId() == 98 && (i5 = 3 * selectedUnit.params[4] / 100) != 0)
						{
							selectedUnit.showFloatText(i5, false);
							selectedUnit.addMp(i5);
						}
						if (equip1 != null && equip1.getId() == 111)
						{
							selectedUnit.showFloatText(10, false);
							selectedUnit.addMp(10);
						}
					}
					// Set when any player-side unit still flagged 8 wears accessory 99. It applies
					// to whichever unit is poisoned this turn.
					int poisonBoost = 0;
					for (int i4 = 0; i4 < units.length; i4++)
					{
						Hero hero1;
						if ((hero1 = units[i4]) != null && hero1.isFlagSet(8))
							switch (i4)
							{
								case 0:
								case 1:
								case 2:
								{
									Equipment[] equips1 = hero1.getAccessories();
									for (int i5 = 0; i5 < equips1.length; i5++)
									{
										Equipment equip1;
										if ((equip1 = equips1[i5]) != null && equip1.getId() == 99) poisonBoost = 1;
									}
									break;
								}
							}
					}
					// poison costs a share of max HP each turn
					if (selectedUnit.buffType == 4)
					{
						// Two percent of max HP, for example 400 gives 8, raised by half to 12
						// with the boost. A result of 0 becomes 1, so poison always costs at least
						// 1 HP.
						int poisonLoss = 2 * selectedUnit.params[2] / 100;
						if (poisonBoost != 0) poisonLoss = poisonLoss * 3 / 2;
						selectedUnit.showFloatText(poisonLoss == 0 ? 1 : poisonLoss, true);
						selectedUnit.params[3] -= poisonLoss == 0 ? 1 : poisonLoss;
						selectedUnit.dieIfNoHp();
					}
				}
				return;
			}

			case 2:
			{
				// Setup on entry opens menu 6 with the unit's info. When var 40 is 2, menu 25
				// replaces it.
				if (stateTicks == 1 && stateEntered)
				{
					GameUi.showUnitInfo(selectedUnit);
					GameUi.showChoice(6);
					if (Assets.getVar(40) == 2)
					{
						GameUi.closeMenus();
						GameUi.showChoice(25);
					}
				}
				int choice = GameUi.pollChoice();
				// Var 40 equal to 1 forces the attack choice on every tick, skipping player input.
				if (Assets.getVar(40) == 1) choice = 12;
				// This shortcut uses the last skill of the role in params[9] when it is offensive
				// and the unit still holds an enabled copy of it. Otherwise it uses the weapon. It
				// is refused with a warning when the cost in field 3 exceeds current MP in
				// params[5].
				if (KeyState.isJustPressed(16))
				{
					KeyState.reset();
					int started;
					if (selectedUnit == null) started = 0;
					else if (lastSkills[selectedUnit.params[9]] == null) started = 0;
					else
					{
						int kind = lastSkills[selectedUnit.params[9]].evaluate(0, 0);
						Skill[] skills = selectedUnit.getItems();
						int held = 0;
						if (skills != null && kind > 0)
						{
							target = lastSkills[selectedUnit.params[9]];
							for (int i4 = 0; i4 < skills.length; i4++)
								if (skills[i4] != null && skills[i4].isEnabled() && skills[i4].getSkillIndex() == ((Skill) target).getSkillIndex()) held = 1;
							if (held == 0) target = selectedUnit.getWeapon();
						}
						else target = selectedUnit.getWeapon();
						if (target.evaluate(3, 0) > selectedUnit.params[5])
						{
							GameUi.showWarning = true;
							GameUi.clearMessage();
							started = 0;
						}
						else
						{
							// Single-target kinds start on the first candidate and group kinds
							// take every non-null candidate. The selection step is then skipped,
							// going straight to playback.
							targets = findTargets(selectedUnit, target);
							targetIndex = 0;
							if (selection != null) selection.removeAllElements();
							else selection = new Vector();
							switch (target.getKind())
							{
								case 1:
								case 3:
								{
									if (targetIndex < 0) targetIndex = targets.length - 1;
									selection.addElement(targets[targetIndex]);
									break;
								}

								case 2:
								case 4:
									for (int i5 = 0; i5 < targets.length; i5++)
										if (targets[i5] != null) selection.addElement(targets[i5]);
									break;
							}
							refreshSelection();
							started = 1;
						}
					}
					if (started != 0)
					{
						GameUi.closeMenus();
						changeState((byte) 4, true);
					}
				}
				// Choice 12 attacks with the weapon, 13 uses the coin item, 14 and 15 open the
				// skill and goods menus, and 16 tries to flee.
				switch (choice)
				{
					case 12:
					{
						target = selectedUnit.getWeapon();
						changeState((byte) 9, true);
						GameUi.hideMenu();
						break;
					}

					case 13:
						changeState((byte) 15, true);
						GameUi.hideMenu();
						break;

					case 14:
						changeState((byte) 13, true);
						break;

					case 15:
						changeState((byte) 14, true);
						break;

					case 16:
						changeState((byte) 16, true);
						GameUi.hideMenu();
						break;
				}
				return;
			}

			case 3:
				return;

			case 4:
				processAction();
				return;

			case 5:
				return;

			case 6:
				return;

			case 7:
				return;

			case 8:
				return;

			case 9:
				handleSelect();
				return;

			case 10:
				// pendingAction must be set before entering state 10, because it becomes the next
				// state.
				if (!Camera.isMoved())
				{
					changeState(pendingAction, true);
					pendingAction = -1;
				}
				return;

			case 11:
				resolveResult();
				return;

			case 12:
				chooseEnemyAction();
				return;

			case 13:
			{
				// On the first tick the submenu opens; the break leaves the state switch, which
				// ends the tick.
				if (stateTicks == 1 && stateEntered)
				{
					GameUi.showChoice(7);
					break;
				}
				switch (GameUi.pollChoice())
				{
					case 1:
					{
						GameUi.hideMenu();
						// Goes to target selection when target is non-null. Otherwise it returns
						// to the command menu with entered false, so the menu setup is not
						// repeated.
						if (target != null)
						{
							GameUi.closeMenus();
							changeState((byte) 9, true);
							break;
						}
						changeState((byte) 2, false);
						break;
					}
				}
				return;
			}

			case 14:
			{
				if (stateTicks == 1 && stateEntered)
				{
					GameUi.showChoice(8);
					break;
				}
				switch (GameUi.pollChoice())
				{
					case 1:
					{
						GameUi.hideMenu();
						if (target != null)
						{
							GameUi.closeMenus();
							changeState((byte) 9, true);
							break;
						}
						changeState((byte) 2, false);
						break;
					}
				}
				return;
			}

			case 15:
				coinKill();
				return;

			case 16:
				if (stateTicks == 1 && stateEntered)
				{
					// rollChance(4, 10) decides the attempt. attrs[16] equal to 1 or 2 forces
					// failure whatever the roll.
					fleeSucceeded = GeometryUtil.rollChance(4, 10);
					GameUi.beginFleeResult();
					showingFlee = true;
					switch (instance.attrs[16])
					{
						case 1:
						case 2:
							fleeSucceeded = false;
							break;
					}
				}
				// Waits until paint finishes the flee message. Success records code 3 and ends the
				// battle; failure passes the turn through state 1.
				if (!showingFlee)
					if (fleeSucceeded)
					{
						resultCode = 3;
						changeState((byte) 17, true);
					}
					else changeState((byte) 1, true);
				return;

			case 17:
				// At tick 10 var 60 receives the outcome code. Victory and defeat also write
				// attrs[25] or attrs[26] into the variable numbered attrs[24]. The state then
				// stays at 17.
				if (stateTicks == 10) switch (resultCode)
				{
					case 1:
						Assets.setVar(60, 1);
						Assets.setVar(instance.attrs[24], instance.attrs[25]);
						break;

					case 2:
						Assets.setVar(60, 2);
						Assets.setVar(instance.attrs[24], instance.attrs[26]);
						break;

					case 3:
						Assets.setVar(60, 3);
						break;
				}
				return;

			case 18:
				// Defeat panel. paint clears showingDialog when it finishes, which moves to state
				// 17.
				if (stateTicks == 1 && stateEntered)
				{
					showingDialog = true;
					showingLevelUps = false;
					GameUi.resetDialogs();
					resultTexts = null;
				}
				if (!showingDialog) changeState((byte) 17, true);
				return;
		}
	}

	/**
	 * Clears flags 8 and 16 on every unit and drops instance. paint and updateBattle read
	 * instance.attrs, so they must not run again until initialize is called.
	 */
	public static void endBattle()
	{
		for (int i1 = 0; i1 < units.length; i1++)
		{
			Actor actor1;
			if ((actor1 = units[i1]) != null)
			{
				actor1.clearFlag(8);
				actor1.clearFlag(16);
				// Units leave the battle with at least 1 HP.
				if (actor1.params[3] <= 0) actor1.params[3] = 1;
			}
		}
		instance.clearFlag(8);
		instance = null;
	}

	/**
	 * Builds the turn order from units that are present and not flagged 128 or 256, and rebuilds
	 * both side lists. critical and dodged are reset for each unit that is still in play.
	 */
	private static void buildTurnOrder()
	{
		activeCount = 0;
		Vector group1 = new Vector();
		Vector group2 = new Vector();
		short[] order = new short[units.length];
		for (int i1 = 0; i1 < units.length; i1++)
		{
			order[i1] = -1;
			Hero hero1;
			if ((hero1 = units[i1]) != null && !hero1.isFlagSet(128) && !hero1.isFlagSet(256))
			{
				hero1.critical = false;
				hero1.dodged = false;
				order[activeCount++] = (short) i1;
				switch (i1)
				{
					case 0:
					case 1:
					case 2:
						group1.addElement(hero1);
						break;

					case 3:
					case 4:
					case 5:
						group2.addElement(hero1);
						break;
				}
			}
		}
		playerUnits = new Hero[group1.size()];
		int i1 = 0;
		Enumeration enumeration = group1.elements();
		while (enumeration.hasMoreElements())
		{
			playerUnits[i1] = (Hero) enumeration.nextElement();
			i1++;
		}
		enemyUnits = new Hero[group2.size()];
		int i2 = 0;
		Enumeration enumeration1 = group2.elements();
		while (enumeration1.hasMoreElements())
		{
			enemyUnits[i2] = (Hero) enumeration1.nextElement();
			i2++;
		}
		// Bubble sort, highest params[1] first. Ties keep slot order because only strictly greater
		// values swap.
		for (int i3 = 0; i3 < activeCount; i3++)
			for (int i4 = 1; i4 < activeCount - i3; i4++)
				if (units[order[i4]].params[1] > units[order[i4 - 1]].params[1])
				{
					short tmp = order[i4];
					order[i4] = order[i4 - 1];
					order[i4 - 1] = tmp;
				}
		// Moves currentIndex to the unit after it, wrapping around. For example, with params[1] of
		// 5, 9 and 7 in slots 0, 3 and 4, the order is 3, 4, 0; current 4 gives next 0 and
		// turnOrder 0, 3, 4. A current unit no longer in order leaves the search at -1, which
		// steps to the first entry.
		int i3 = -1;
		if (currentIndex >= 0)
		{
			for (int i4 = 0; i4 < activeCount; i4++)
				if (currentIndex == order[i4])
				{
					i3 = i4;
					break;
				}
			if (i3 < activeCount - 1) i3++;
			else i3 = 0;
			currentIndex = order[i3];
		}
		else
		{
			currentIndex = order[0];
			i3 = 0;
		}
		for (int i4 = i3; i4 < activeCount; i4++)
			turnOrder[i4 - i3] = order[i4];
		for (int i4 = 0; i4 < i3; i4++)
			turnOrder[i4 + activeCount - i3] = order[i4];
	}

	/**
	 * A null hero leaves the slot null. battleSlot is later used by findTargets and for the slot+6
	 * move destination.
	 */
	private static void placeUnit(Hero hero, int index)
	{
		if (hero == null) return;
		units[index] = hero;
		hero.homeX = hero.battleX = positions[index][0];
		hero.homeY = hero.battleY = positions[index][1];
		hero.battleSlot = (byte) index;
	}

	/**
	 * Victory handling, driven together with paint. Setup resets the panel flags. statsBefore is
	 * sized from playerUnits[0], which exists because victory requires a player unit still in
	 * play.
	 */
	private static void resolveResult()
	{
		if (stateTicks == 1 && stateEntered)
		{
			showingDialog = true;
			showingLevelUps = false;
			showingResult = false;
			levelUpPending = false;
			GameUi.resetDialogs();
			statsBefore = new int[3][playerUnits[0].params.length];
			resultTexts = null;
		}
		// Runs once, on the first tick after paint switches to the result text while resultTexts
		// is still null.
		if (showingResult && resultTexts == null) switch (resultCode)
		{
			case 1:
			{
				Hero[] heroes = RoleManager.getActiveUnits();
				for (int i1 = 0; i1 < heroes.length; i1++)
					if (heroes[i1].getElement() >= 0) heroes[i1].addProgress((short) 1, true);
				resultTexts = new String[3];
				int experience = 0;
				int gold = 0;
				Goods[] goodsList = new Goods[6];
				// Each enemy has two drop tables, in params[18] and params[17], made of pairs of
				// goods id and weight out of 100. For pairs 5,30 and 7,50, a roll of 62 passes 30
				// and stops at 80, giving goods 7; a roll of 85 gives nothing. A negative id also
				// gives nothing.
				for (int i3 = 0; i3 < units.length; i3++)
				{
					Actor actor1;
					if ((actor1 = units[i3]) != null) switch (i3)
					{
						case 3:
						case 4:
						case 5:
						{
							if (actor1.params[18] >= 0)
							{
								int[] drops = DropGoods.getProperty(actor1.params[18]);
								int roll = Math.abs(new Random().nextInt()) % 100;
								int acc = 0;
								if (drops != null && drops.length > 1) for (int i6 = 1; i6 < drops.length; i6 += 2)
								{
									acc += drops[i6];
									if (acc > roll)
									{
										if (drops[i6 - 1] >= 0)
										{
											Goods goods1 = Goods.create(drops[i6 - 1]);
											int listed = 0;
											for (int i8 = 0; i8 < goodsList.length; i8++)
												if (goodsList[i8] != null && goods1.getName().equals(goodsList[i8].getName())) listed = 1;
											if (listed == 0) for (int i8 = 0; i8 < goodsList.length; i8++)
												if (goodsList[i8] == null)
												{
													goodsList[i8] = goods1;
													break;
												}
											RoleManager.addGoods(goods1);
										}
										break;
									}
								}
							}
							if (actor1.params[17] >= 0)
							{
								int[] drops = DropGoods.getProperty(actor1.params[17]);
								int roll = Math.abs(new Random().nextInt()) % 100;
								int acc = 0;
								if (drops != null && drops.length > 1) for (int i6 = 1; i6 < drops.length; i6 += 2)
								{
									acc += drops[i6];
									if (acc > roll)
									{
										if (drops[i6 - 1] >= 0)
										{
											Goods goods1 = Goods.create(drops[i6 - 1]);
											int listed = 0;
											for (int i8 = 0; i8 < goodsList.length; i8++)
												if (goodsList[i8] != null && goods1.getName().equals(goodsList[i8].getName())) listed = 1;
											if (listed == 0) for (int i8 = 0; i8 < goodsList.length; i8++)
												if (goodsList[i8] == null)
												{
													goodsList[i8] = goods1;
													break;
												}
											RoleManager.addGoods(goods1);
										}
										break;
									}
								}
							}
							// Negative experience or gold on an enemy counts as 0 before summing.
							if (actor1.params[10] < 0) actor1.params[10] = 0;
							if (actor1.params[19] < 0) actor1.params[19] = 0;
							experience += actor1.params[10];
							gold += actor1.params[19];
							break;
						}
					}
				}
				RoleManager.addGold(gold);
				// Text 0 is gold, text 1 experience, text 2 the goods. Goods join in pairs, so A,
				// B, C become "A1 B1&C1 " with their quantities.
				resultTexts[0] = new StringBuffer().append("").append(gold).toString();
				resultTexts[1] = new StringBuffer().append("").append(experience).toString();
				resultTexts[2] = "";
				int inPair = 0;
				for (int i4 = 0; i4 < goodsList.length; i4++)
				{
					if (goodsList[i4] != null && inPair == 0)
					{
						inPair++;
						resultTexts[2] = new StringBuffer().append(resultTexts[2]).append(goodsList[i4].getName()).append(goodsList[i4].quantity).append(" ").toString();
					}
					else if (goodsList[i4] != null && inPair == 1)
					{
						resultTexts[2] = new StringBuffer().append(resultTexts[2]).append(goodsList[i4].getName()).append(goodsList[i4].quantity).append("&").toString();
						inPair = 0;
					}
				}
				// The string used when no goods dropped.
				if ("".equals(resultTexts[2])) resultTexts[2] = "无";
				// Every player unit gets the full experience sum; it is not split between them.
				for (int i4 = 0; i4 < playerUnits.length; i4++)
				{
					playerUnits[i4].params[10] += experience;
					for (int i5 = 0; i5 < playerUnits.length; i5++)
					{
						statsBefore[playerUnits[i4].params[9]][8] = playerUnits[i4].params[8];
						statsBefore[playerUnits[i4].params[9]][2] = playerUnits[i4].params[2];
						statsBefore[playerUnits[i4].params[9]][4] = playerUnits[i4].params[4];
						statsBefore[playerUnits[i4].params[9]][6] = playerUnits[i4].params[6];
						statsBefore[playerUnits[i4].params[9]][7] = playerUnits[i4].params[7];
						statsBefore[playerUnits[i4].params[9]][12] = playerUnits[i4].params[12];
						statsBefore[playerUnits[i4].params[9]][13] = playerUnits[i4].params[13];
					}
					int level;
					// A unit whose next threshold exceeds params[8] is advanced. It is also marked
					// in leveledUpFlags for the level-up panel; levelUpPending keeps the result
					// screen from closing until that panel finishes.
					if ((level = playerUnits[i4].levelForExperience()) > playerUnits[i4].params[8])
					{
						levelUpPending = true;
						leveledUpFlags[i4] = 1;
					}
					if (level > playerUnits[i4].params[8]) playerUnits[i4].advanceTo(level);
				}
				break;
			}
		}
		// Leaves the results only after the dialog, the result text and any level-up step have
		// finished.
		if (!showingDialog && !showingResult && !levelUpPending) changeState((byte) 17, true);
	}

	/**
	 * Lets the menus set the item used by states 13 and 14 before they move to target selection.
	 */
	public static void setTarget(Goods goods)
	{
		target = goods;
	}

	public static void setTarget(Skill skill)
	{
		target = skill;
	}

	private static void coinKill()
	{
		// Without goods 65 the turn returns to the command menu. Otherwise one is consumed, the
		// screen fades to black and effect 35 plays on every enemy.
		if (stateTicks == 1 && stateEntered)
		{
			if (RoleManager.countCoinGoods(65) <= 0)
			{
				changeState((byte) 2, true);
				return;
			}
			RoleManager.removeGoods(65, 1);
			Assets.fade(8, 100, 0);
			for (int i1 = 0; i1 < enemyUnits.length; i1++)
				if (enemyUnits[i1] != null) enemyUnits[i1].addEffect(new Effect(Assets.effectScript, (short) 35, 1, false));
			return;
		}
		// Once every enemy has settled, all enemies are set to 0 HP and the turn passes
		// on.
		if (selectedUnit != null && selectedUnit.isAnimationDone())
		{
			for (int i1 = 0; i1 < enemyUnits.length; i1++)
				if (enemyUnits[i1] != null && !enemyUnits[i1].isSettled()) return;
			Assets.fade(16, 100, 0);
			for (int i1 = 0; i1 < enemyUnits.length; i1++)
				if (enemyUnits[i1] != null) enemyUnits[i1].params[3] = 0;
			for (int i1 = 0; i1 < enemyUnits.length; i1++)
				if (enemyUnits[i1] != null) enemyUnits[i1].dieIfNoHp();
			changeState((byte) 1, true);
		}
	}

	/**
	 * Plays the chosen action. Each tick reads the actor's script frame and the screen effects'
	 * frames, and ends the turn once everything is idle.
	 */
	private static void processAction()
	{
		// Selection is cleared after being copied, so the state-9 markers disappear. The action's
		// cost is paid once, here.
		if (stateTicks == 1 && stateEntered)
		{
			refreshSelection();
			selectedUnit.resetActions();
			for (int i1 = 0; i1 < selectedTargets.length; i1++)
				selectedTargets[i1].resetActions();
			selection.removeAllElements();
			selectedUnit.payCost(target);
			if (target instanceof Skill)
			{
				Skill skill = (Skill) target;
				int lvl;
				// Field 14 gives the skill's tier. The skill gains a level while it is below
				// levelThresholds for that tier, so with tier 2 and a threshold of 5, level 3
				// becomes 4.
				if ((lvl = skill.evaluate(14, 0)) > 0 && skill.getLevel() < Skill.levelThresholds[lvl - 1]) skill.addLevel((short) 1);
			}
		}
		Hero hero1;
		if ((hero1 = selectedUnit) != null)
		{
			// Frame types: 1 applies the item to the targets, 2 plays only their reaction, 3 moves
			// toward the first target or point 12 for a group, 4 returns home, 5 to 7 spawn
			// effects, 8 and 9 open and close the combo window, and 10 asks to cancel. For skills,
			// effect ids come from the skill's field-10 list instead of the frame.
			switch (readFrame(hero1, (byte) 0))
			{
				case 1:
					applyToUnits(selectedTargets, true);
					break;

				case 2:
					applyToUnits(selectedTargets, false);
					break;

				case 3:
				{
					byte b1;
					if (targetIndex < 0) b1 = 12;
					else b1 = (byte) (selectedTargets[0].battleSlot + 6);
					hero1.startMoveTo(positions[b1][0], positions[b1][1]);
					break;
				}

				case 4:
					hero1.returnHome();
					break;

				case 5:
					if (target instanceof Skill)
					{
						if (target.evaluate(10, effectIndex) >= 0)
						{
							hero1.addEffect(new Effect(Assets.effectScript, (short) target.evaluate(10, effectIndex), 1, false));
							effectIndex++;
						}
						break;
					}
					hero1.addEffect(new Effect(Assets.effectScript, (short) readFrame(hero1, (byte) 2), 1, false));
					break;

				case 6:
					if (target instanceof Skill)
					{
						for (int i1 = 0; i1 < selectedTargets.length; i1++)
						{
							Hero hero2 = selectedTargets[i1];
							if (target.evaluate(10, effectIndex) >= 0) hero2.addEffect(new Effect(Assets.effectScript, (short) target.evaluate(10, effectIndex), 1, false));
						}
						effectIndex++;
						break;
					}
					for (int i1 = 0; i1 < selectedTargets.length; i1++)
					{
						selectedTargets[i1].addEffect(new Effect(Assets.effectScript, (short) readFrame(hero1, (byte) 2), 1, false));
					}
					break;

				// The array grows by one with the surviving effects packed at the front; the new
				// effect takes the last slot.
				case 7:
				{
					Effect[] effs;
					Effect[] effs1;
					if ((effs = effects) == null) effs1 = new Effect[1];
					else
					{
						Effect[] effs2 = new Effect[effs.length + 1];
						int i1 = 0;
						for (int i2 = 0; i2 < effs.length; i2++)
							if (effs[i2] != null) effs2[i1++] = effs[i2];
						effs1 = effs2;
					}
					effects = effs1;
					if (target instanceof Skill)
					{
						if (target.evaluate(10, effectIndex) >= 0)
						{
							effects[effects.length - 1] = Effect.create(Assets.effectScript, (short) target.evaluate(10, effectIndex), (short) 160, (short) 120, (short) 1, 1, false);
							effectIndex++;
						}
						break;
					}
					effects[effects.length - 1] = Effect.create(Assets.effectScript, (short) readFrame(hero1, (byte) 2), (short) 160, (short) 120, (short) 1, 1, false);
					break;
				}

				case 8:
					openComboWindow();
					break;

				case 9:
					closeComboWindow();
					break;

				case 10:
					cancelRequested = true;
					break;

				case 11:
				{
					readFrame(hero1, (byte) 2);
					break;
				}
			}
			// Second column: 1 and 2 fade to black and back, 3 and 4 do the same in white
			// (16777215), 7 sets var 4 to 10000, and 8 sets var 0 to 0.
			switch (readFrame(hero1, (byte) 1))
			{
				case 1:
					Assets.fade(8, 100, 0);
					break;

				case 2:
					Assets.fade(16, 100, 0);
					break;

				case 3:
					Assets.fade(8, 100, 16777215);
					break;

				case 4:
					Assets.fade(16, 100, 16777215);
					break;

				case 7:
					Assets.setVar(4, 10000);
					break;

				case 8:
					Assets.setVar(0, 0);
					break;
			}
		}
		// Finished effects are dropped, the remaining ones run their own script frames, and the
		// array is compacted, or set to null when empty.
		if (effects != null) for (int i1 = 0; i1 < effects.length; i1++)
			if (effects[i1] != null && effects[i1].isDone()) effects[i1] = null;
		if (effects != null) for (int i1 = 0; i1 < effects.length; i1++)
			if (effects[i1] != null) applyEffect(effects[i1]);
		Effect[] effs;
		if ((effs = effects) == null) effs = new Effect[1];
		int i1 = 0;
		for (int i2 = 0; i2 < effs.length; i2++)
			if (effs[i2] != null) i1++;
		Effect[] effs1;
		if (i1 == 0) effs1 = null;
		else
		{
			Effect[] effs2 = new Effect[i1];
			int i2 = 0;
			for (int i3 = 0; i3 < effs.length; i3++)
				if (effs[i3] != null) effs2[i2++] = effs[i3];
			effs1 = effs2;
		}
		effects = effs1;
		// The turn ends when the actor is ready, no screen effect remains and every target is
		// ready. Targets without HP then die and state 1 picks the next unit.
		int i2 = 1;
		if (selectedUnit.isReady() && effects == null) for (int i3 = 0; i3 < selectedTargets.length; i3++)
		{
			if (!selectedTargets[i3].isReady())
			{
				i2 = 0;
				break;
			}
		}
		else i2 = 0;
		if (i2 != 0)
		{
			for (int i3 = 0; i3 < selectedTargets.length; i3++)
				selectedTargets[i3].dieIfNoHp();
			effectIndex = 0;
			changeState((byte) 1, true);
		}
	}

	/**
	 * Runs the same frame codes for a screen effect's own script. Effect ids here always come from
	 * the frame.
	 */
	public static void applyEffect(Effect effect)
	{
		if (effect == null) return;
		switch (readFrame(effect, (byte) 0))
		{
			case 1:
				applyToUnits(selectedTargets, true);
				break;

			case 2:
				applyToUnits(selectedTargets, false);
				break;

			case 3:
			{
				byte b1;
				if (targetIndex < 0) b1 = 12;
				else b1 = (byte) (selectedTargets[0].battleSlot + 6);
				selectedUnit.startMoveTo(positions[b1][0], positions[b1][1]);
				break;
			}

			case 4:
				selectedUnit.returnHome();
				break;

			case 5:
				selectedUnit.addEffect(new Effect(Assets.effectScript, (short) readFrame(effect, (byte) 2), 1, false));
				break;

			case 6:
				for (int i1 = 0; i1 < selectedTargets.length; i1++)
				{
					Hero hero1;
					(hero1 = selectedTargets[i1]).addEffect(new Effect(Assets.effectScript, (short) readFrame(effect, (byte) 2), 1, false));
				}
				break;

			// The processAction loop rereads effects on every step, and this copy keeps existing
			// indexes, so an effect appended here also runs in the same pass.
			case 7:
			{
				Effect[] effs1 = new Effect[effects == null ? 1 : effects.length + 1];
				if (effects != null) System.arraycopy(effects, 0, effs1, 0, effects.length);
				(effects = effs1)[effs1.length - 1] = Effect.create(Assets.effectScript, (short) readFrame(effect, (byte) 2), (short) 160, (short) 120, (short) 1, 1, false);
				break;
			}

			case 8:
				openComboWindow();
				break;

			case 9:
				closeComboWindow();
				break;

			case 10:
				cancelRequested = true;
				break;
		}
		// Same fades as the unit script, but code 7 sets var 4 to 1000.
		switch (readFrame(effect, (byte) 1))
		{
			case 1:
				Assets.fade(8, 100, 0);
				return;

			case 2:
				Assets.fade(16, 100, 0);
				return;

			case 3:
				Assets.fade(8, 100, 16777215);
				return;

			case 4:
				Assets.fade(16, 100, 16777215);
				break;

			case 7:
				Assets.setVar(4, 1000);
				return;

			case 8:
				Assets.setVar(0, 0);
				return;
		}
	}

	/**
	 * With flag set, each target receives the item through applyItem, using the actor's reaction
	 * frame. Without it, the targets only play that reaction animation. A null array does nothing.
	 */
	private static void applyToUnits(Hero[] heroes, boolean flag)
	{
		if (heroes == null) return;
		int frame = selectedUnit.getReaction();
		for (int i2 = 0; i2 < heroes.length; i2++)
		{
			Hero hero1 = heroes[i2];
			if (flag) hero1.applyItem(selectedUnit, target, frame);
			else
			{
				hero1.setStartState((short) 5);
				hero1.startAnimation((short) frame);
			}
		}
	}

	/**
	 * Own side is playerUnits for slots 0 to 2 and enemyUnits for slots 3 to 5. For example, a
	 * kind-1 weapon used from slot 1 returns enemyUnits.
	 */
	public static Hero[] findTargets(Hero hero, Sprite sprite)
	{
		Hero[] result = null;
		Hero[] alt = null;
		switch (hero.battleSlot)
		{
			case 0:
			case 1:
			case 2:
				result = playerUnits;
				alt = enemyUnits;
				break;

			case 3:
			case 4:
			case 5:
				result = enemyUnits;
				alt = playerUnits;
				break;
		}
		// Any option code 1 in the property list makes the action hit every unit that passes
		// isDeadInBattle. Codes 2 and 3 skip their arguments: 2 more values, or 3 when the first
		// is 32767.
		int all = 0;
		if (sprite instanceof Goods)
		{
			int[] flags = ((Goods) sprite).getEffectCodes(4);
			for (int i2 = 0; i2 < flags.length; i2++)
				if (flags[i2] == 1) all = 1;
				else if (flags[i2] == 2)
				{
					if (flags[i2 + 1] != 32767)
					{
						i2 += 2;
					}
					else i2 += 3;
				}
				else if (flags[i2] == 3)
				{
					if (flags[i2 + 1] != 32767)
					{
						i2 += 2;
					}
					else i2 += 3;
				}
		}
		else if (sprite instanceof Skill)
		{
			int[] flags = ((Skill) sprite).getEffectCodes(4);
			for (int i2 = 0; i2 < flags.length; i2++)
				if (flags[i2] == 1) all = 1;
				else if (flags[i2] == 2)
				{
					if (flags[i2 + 1] != 32767)
					{
						i2 += 2;
					}
					else i2 += 3;
				}
				else if (flags[i2] == 3)
				{
					if (flags[i2 + 1] != 32767)
					{
						i2 += 2;
					}
					else i2 += 3;
				}
		}
		// The list holds units from both sides that pass isDeadInBattle, in slot order.
		if (all != 0)
		{
			Vector living = new Vector();
			for (int i2 = 0; i2 < units.length; i2++)
			{
				if (units[i2] != null && units[i2].isDeadInBattle()) living.addElement(units[i2]);
			}
			Hero[] found = new Hero[living.size()];
			int i2 = 0;
			Enumeration enumeration = living.elements();
			while (enumeration.hasMoreElements())
			{
				found[i2] = (Hero) enumeration.nextElement();
				i2++;
			}
			return found;
		}
		// Kinds 1 and 2 aim at the other side, 3 and 4 at the unit's own side; any other kind
		// gives null.
		switch (sprite.getKind())
		{
			case 1:
			case 2:
				return alt;

			case 3:
			case 4:
				return result;
		}
		return null;
	}

	/**
	 * Requires selection to be non-null; keeps its order.
	 */
	private static void refreshSelection()
	{
		selectedTargets = new Hero[selection.size()];
		int i1 = 0;
		Enumeration enumeration = selection.elements();
		while (enumeration.hasMoreElements())
		{
			selectedTargets[i1] = (Hero) enumeration.nextElement();
			i1++;
		}
	}

	/**
	 * Target selection. On entry, single kinds start on the first candidate; group kinds take all
	 * candidates and set the cursor to -1.
	 */
	private static void handleSelect()
	{
		if (stateTicks == 1 && stateEntered)
		{
			// A pick that nobody can take (a revive while nobody is dead) goes back to the command
			// menu before anything is spent.
			if (findTargets(selectedUnit, target).length == 0)
			{
				changeState((byte) 2, true);
				return;
			}
			targets = findTargets(selectedUnit, target);
			targetIndex = 0;
			if (selection != null) selection.removeAllElements();
			else selection = new Vector();
			switch (target.getKind())
			{
				case 1:
				case 3:
					selection.addElement(targets[0]);
					break;

				case 2:
				case 4:
					for (int i1 = 0; i1 < targets.length; i1++)
						selection.addElement(targets[i1]);
					targetIndex = -1;
					break;
			}
			refreshSelection();
		}
		// For single targets, keys 2, 4 and 65536 move forward and keys 1 and 8 move back,
		// wrapping at both ends; key mask 16512 confirms. With var 40 equal to 1, selection
		// confirms at once.
		switch (target.getKind())
		{
			case 1:
			case 3:
				if (!KeyState.isJustPressed(2) && !KeyState.isJustPressed(4) && !KeyState.isJustPressed(65536))
				{
					if (!KeyState.isJustPressed(1) && !KeyState.isJustPressed(8))
					{
						if (KeyState.isJustPressed(16512))
						{
							KeyState.reset();
							changeState((byte) 4, true);
						}
					}
					else
					{
						KeyState.reset();
						selection.removeAllElements();
						if (--targetIndex < 0) targetIndex = targets.length - 1;
						selection.addElement(targets[targetIndex]);
						refreshSelection();
					}
				}
				else
				{
					KeyState.reset();
					selection.removeAllElements();
					if (++targetIndex >= targets.length) targetIndex = 0;
					selection.addElement(targets[targetIndex]);
					refreshSelection();
				}
				if (Assets.getVar(40) == 1) changeState((byte) 4, true);
				break;

			case 2:
			case 4:
				if (KeyState.isJustPressed(16512))
				{
					KeyState.reset();
					changeState((byte) 4, true);
				}
				if (Assets.getVar(40) == 1)
				{
					KeyState.reset();
					changeState((byte) 4, true);
				}
				break;
		}
		// Cancel returns to the menu state recorded before selection. From the skill or goods menu
		// it reopens the command menu, the submenu and its list.
		if (KeyState.isJustPressed(40960))
		{
			KeyState.reset();
			selectedTargets = null;
			switch (previousState)
			{
				case 2:
					changeState((byte) 2, true);
					break;

				case 13:
					GameUi.showChoice(6);
					GameUi.showChoice(7);
					GameUi.restoreSkillList();
					changeState((byte) 13, true);
					return;

				case 14:
					GameUi.showChoice(6);
					GameUi.showChoice(8);
					GameUi.restoreGoodsList();
					changeState((byte) 14, true);
					return;
			}
		}
	}

	/**
	 * Enemy turn. After ten ticks it uses the unit's selected item, picks a random candidate for
	 * single kinds or all candidates for groups, then plays the action.
	 */
	private static void chooseEnemyAction()
	{
		if (stateTicks == 10)
		{
			target = selectedUnit.getSelectedItem();
			if (selection == null) selection = new Vector();
			else selection.removeAllElements();
			targets = findTargets(selectedUnit, target);
			switch (target.getKind())
			{
				case 1:
				case 3:
					targetIndex = GeometryUtil.randomIndex(targets.length);
					selection.addElement(targets[targetIndex]);
					break;

				case 2:
				case 4:
					for (int i1 = 0; i1 < targets.length; i1++)
						selection.addElement(targets[i1]);
					break;
			}
			changeState((byte) 4, true);
		}
	}

	/**
	 * Reads the selected hero's motion script at the current move frame. Mode 0 gives the action
	 * kind, 1 the fade or variable kind, 2 and 3 the effect id. It returns -1 when there is no
	 * script, or when frameTick[1] is nonzero so a frame is acted on only once.
	 */
	private static byte readFrame(Hero hero, byte mode)
	{
		MotionScript script1;
		if ((script1 = hero.getSprite()) == null) return -1;
		byte result = -1;
		switch (mode)
		{
			case 0:
				result = (byte) script1.getTypeAt(hero.attrs[7], hero.frameTick[0]);
				break;

			case 1:
				result = (byte) script1.getValueAt(hero.attrs[7], hero.frameTick[0]);
				break;

			case 2:
			case 3:
				result = (byte) script1.getEffectAt(hero.attrs[7], hero.frameTick[0]);
				break;
		}
		if (hero.frameTick[1] == 0) return result;
		return -1;
	}

	/**
	 * Unlike the unit version, this returns only positive values; 0 is returned as -1. A negative
	 * sheetIndex or a missing script also gives -1.
	 */
	private static byte readFrame(Effect effect, byte mode)
	{
		if (effect.sheetIndex < 0) return -1;
		MotionScript script1;
		if ((script1 = Assets.motionScripts[effect.sheetIndex]) == null) return -1;
		byte result = -1;
		switch (mode)
		{
			case 0:
				result = (byte) script1.getTypeAt(effect.animation, effect.frameTick[0]);
				break;

			case 1:
				result = (byte) script1.getValueAt(effect.animation, effect.frameTick[0]);
				break;

			case 2:
				result = (byte) script1.getEffectAt(effect.animation, effect.frameTick[0]);
				break;
		}
		if (effect.frameTick[1] == 0 && result > 0) return result;
		return -1;
	}

	/**
	 * index is a slot index that must hold a unit, as queued by paint.
	 */
	public static void paintUnit(Graphics graphics, int index, int x, int y)
	{
		units[index].draw(graphics, x, y);
	}

	public static void drawUnitOverlay(Graphics graphics, int index, int x, int y)
	{
		units[index].drawFloatText(graphics, x, y);
	}

	/**
	 * Once the unit's actions are used up, it resets its position instead of opening the window.
	 * Opening clears the previous result and the cancel request.
	 */
	private static void openComboWindow()
	{
		if (selectedUnit.actionsUsed >= selectedUnit.maxActions)
		{
			selectedUnit.resetPosition();
			return;
		}
		waitingAction = true;
		cancelRequested = false;
		actionResult = 0;
		actionTick = 0;
	}

	/**
	 * No press or a refused press (results 0 and 2) resets the unit's position; result 1 lets the
	 * jumped-to frames keep playing.
	 */
	private static void closeComboWindow()
	{
		waitingAction = false;
		switch (actionResult)
		{
			case 0:
			case 2:
				selectedUnit.resetPosition();
				break;
		}
	}

	/**
	 * These Actor hooks do no work for the battle; the static methods above run it.
	 */
	public final void initData()
	{
	}

	public final short getAnimation(short x1, short y1)
	{
		return 0;
	}

	public final boolean runAction(short s1)
	{
		return false;
	}

	public final byte getAnimationKind(short s1)
	{
		return 0;
	}
}
