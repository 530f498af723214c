/*
 * Stand-in for the phone's messaging API (WMA, JSR 120): only the members that Draw.sendSms calls.
 * Connector.open("sms://...") finds no handler on this host and throws, so no send succeeds.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Lacks WMA's receive, listener and segment-count methods and its binary and multipart types.
 */
public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
