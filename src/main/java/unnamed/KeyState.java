package unnamed;

/**
 * Handles key press state.
 * Tracks newly pressed keys, detects a repeated press of the same keys,
 * and can read key states from a small queue instead of the live state.
 */
public final class KeyState {
	private static int previousState;
	private static int pressedState;

	private static int heldState;

	private static int pendingState;
	private static int frameCount;

	public static int currentState;

	/**
	 * When queueIndex is 0, poll reads the live currentState instead. Queue slot 0 is never read
	 * from the queue, since the index wraps modulo 6 back to 0.
	 */
	private static int[] queue = new int[6];
	private static int queuedCount;

	private static int queueIndex;

	public static void reset() {
		previousState = 0;
		pressedState = 0;
		heldState = 0;
		pendingState = 0;
		frameCount = 0;
		currentState = 0;
		for (int i = 0; i < 6; i++)
			queue[i] = 0;
		queueIndex = 0;
		queuedCount = 0;
	}

	public static void poll() {
		int state;

		if (queueIndex == 0) {
			state = currentState;
		} else {
			state = queue[queueIndex];
			queueIndex = (queueIndex + 1) % 6;
		}

		// Only bits that were up last frame and down now count. For example, previous 0b0101 and
		// now 0b0111 gives 0b0010.
		pressedState = state & ~previousState;
		previousState = state;
		frameCount++;

		if (pressedState != 0) {
			// Pressing the same keys again within 6 frames of the first press sets heldState for
			// one poll; anything else starts a new press window.
			if (pendingState != 0 && frameCount < 6 && pendingState == pressedState) {
				heldState = pressedState;
				pendingState = 0;
			} else {
				frameCount = 0;
				heldState = 0;
				pendingState = pressedState;
			}
		} else {
			if (heldState != 0)
				heldState = 0;
		}
	}

	public static boolean isHeld(int keyMask) {
		if ((previousState & keyMask) != 0)
			return true;
		return false;
	}

	public static boolean anyPressed() {
		if (pressedState != 0)
			return true;
		return false;
	}

	public static boolean isJustPressed(int keyMask) {
		// Passing a mask of 0 asks whether nothing was newly pressed this frame.
		if (keyMask == 0 && pressedState == 0)
			return true;
		if ((pressedState & keyMask) != 0)
			return true;
		return false;
	}

	/**
	 * Convert a platform-specific key code to a bitmask.
	 */
	public static int toKeyMask(int keyCode) {
		// Codes 1 to 7 and their matching letters give the same masks, so both input sources map
		// to the same bits.
		switch (keyCode) {
		case -1:
			return 32768;
		case 1:
		case 116: // 't'
			return 1;
		case 2:
		case 98: // 'b'
			return 2;
		case 3:
		case 102: // 'f'
			return 4;
		case 4:
		case 104: // 'h'
			return 8;
		case 5:
		case 103: // 'g'
			return 16384;
		case 6:
			return 4096;
		case 7:
			return 8192;
		case 106: // 'j'
			return 2048;
		case 109: // 'm'
			return 16;
		case 110: // 'n'
			return 512;
		case 114: // 'r'
			return 32;
		case 117: // 'u'
			return 1024;
		case 118: // 'v'
			return 256;
		case 121: // 'y'
			return 64;
		default:
			return 0;
		}
	}
}
