package unnamed;

import org.junit.Test;

public class ScratchTest extends GameHarness
{
	@Test
	public void battle() throws Exception
	{
		newGame();
		Assets.setVar(40, 1);
		Assets.player.setPosition((short) 320, (short) 100);
		Actor enemy = Assets.getActor(3);
		for (int i = 0; i < 900; i++) {
			if (i % 40 == 39) press(16384); else frames(1, 0);
			if (i % 20 == 0) System.out.println(i + " enemy state " + enemy.attrs[3] + " flags " + enemy.attrs[2] + " at " + enemy.attrs[8] + "," + enemy.attrs[9] + " var60 " + Assets.getVar(60) + " hp " + RoleManager.getUnit(0).params[3] + " slime " + Assets.getActor(7).params[3] + " wolf " + Assets.getActor(8).params[3] + " herostate " + RoleManager.getUnit(0).attrs[3] + " anim " + RoleManager.getUnit(0).attrs[7]+ ":" + RoleManager.getUnit(0).pendingMove[0] + " pos " + RoleManager.getUnit(0).posX2);
		}
	}
}
