/*
 * Where listeners send what they produce: unsolicited messages to the IDE and responses to its
 * requests. ListenerThread implements it over the socket streams.
 */
package mono.android;

public interface IMessageSink
{
	void sendMessage (BinaryMessage message);

	void sendResponse (BinaryMessage response);
}
