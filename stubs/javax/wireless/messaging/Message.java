/*
 * Stand-in for the phone's messaging API (WMA, JSR 120), which no package registry serves: only
 * the members that Draw.sendSms calls. No protocol handler for "sms://" exists on this host, so
 * opening the connection fails and no message is ever sent.
 */
package javax.wireless.messaging;

/**
 * Declares no methods, unlike WMA's Message with its address and timestamp accessors.
 */
public interface Message {
}
