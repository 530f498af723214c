/*
 * Stand-in for the phone's messaging API (WMA, JSR 120): only the members that Draw.sendSms calls.
 */
package javax.wireless.messaging;

/**
 * WMA's getPayloadText is absent.
 */
public interface TextMessage extends Message {
    void setPayloadText(String data);
}
