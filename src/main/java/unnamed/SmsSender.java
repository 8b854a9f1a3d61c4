package unnamed;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends a text message through the phone's messaging API on its own thread and reports to its
 * listener. Any failure, a phone without messaging included, is reported as onFailure.
 */
public final class SmsSender implements Runnable
{
	private StatusListener listener;
	private String text;
	private String number;
	private int count;

	public final void setListener(StatusListener listener)
	{
		this.listener = listener;
	}

	/**
	 * The fields are set before the thread starts, so run() sees them. onStart runs on the
	 * caller's thread before sending begins.
	 */
	public final void send(String text, String number, int count)
	{
		this.text = text;
		this.number = number;
		this.count = count;
		listener.onStart();
		new Thread(this).start();
	}

	public final void run()
	{
		MessageConnection connection = null;
		try
		{
			connection = (MessageConnection) Connector.open("sms://" + number);
			// Sends count separate messages over one connection. A count of zero or less sends
			// nothing and still reports success.
			for (int i = 0; i < count; i++)
			{
				TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
				message.setPayloadText(text);
				connection.send(message);
			}
			listener.onSuccess();
		}
		catch (Throwable e)
		{
			// Throwable also covers errors such as a missing messaging class.
			listener.onFailure();
		}
		finally
		{
			// Close errors are ignored because the outcome has already been reported.
			try
			{
				if (connection != null)
					connection.close();
			}
			catch (Exception e)
			{
			}
		}
	}
}
