package unnamed;

/**
 * Told how a message send goes: onStart when it begins, then onSuccess or onFailure.
 */
public interface StatusListener
{
	/**
	 * SmsSender calls this on the caller's thread and the other two on its send thread.
	 */
	void onStart();

	void onSuccess();

	void onFailure();
}
