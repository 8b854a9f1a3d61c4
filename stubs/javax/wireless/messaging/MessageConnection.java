package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the WMA (JSR 120) interface of the phone's messaging, which MicroEmulator lacks:
 * only what SmsSender calls. Nothing here implements it, so opening an sms:// connection fails.
 */
public interface MessageConnection extends Connection
{
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
