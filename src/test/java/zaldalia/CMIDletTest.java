package zaldalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

public class CMIDletTest
{
	/** MicroEmulator loads the MIDlet through its own class loader, so it is looked at by name. */
	@Test
	public void startShowsTheGameScreen() throws Exception
	{
		Headless.main(new String[] { "--resizableDevice", "320", "240", "zaldalia.CMIDlet" });
		Displayable current = null;
		// Polls every 50 ms, for up to 5 s, until the MIDlet shows a screen.
		for (int i = 0; i < 100 && current == null; i++)
		{
			Thread.sleep(50);
			if (MIDletBridge.getCurrentMIDlet() != null)
				current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
		}
		assertNotNull(current);
		assertEquals("unnamed.Assets", current.getClass().getName());
		// The size is that of the resizable 320 by 240 device passed to Headless.
		assertEquals(320, current.getWidth());
		assertEquals(240, current.getHeight());
	}
}
