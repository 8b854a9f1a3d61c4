package javax.wireless.messaging;

/**
 * Stand-in for the WMA (JSR 120) interface of the phone's messaging, which MicroEmulator lacks:
 * only what SmsSender calls.
 */
public interface Message
{
}
