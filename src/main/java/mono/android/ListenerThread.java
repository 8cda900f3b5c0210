/*
 * Reads framed messages from the input stream, where each frame is one status byte followed by a
 * BinaryMessage. Messages build up until a status equal to `MESSAGE_QUEUE_END` arrives, and then
 * the batch is dispatched to listeners keyed by target. Writes can come from several threads and
 * are serialized on the listeners map's monitor. A write or read failure exits the process with
 * status 1. Once `run` starts, a daemon timer sends "Ping" every minute, and a "Stop" message for
 * target "Process" is answered before the process exits with status 0.
 */
package mono.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

class ListenerThread extends Thread implements IMessageSink {
	final HashMap<String, MessageListener> listeners = new HashMap<>();
	OutputStream outStream;
	InputStream inStream;
	/**
	 * A status of 1 ends a batch and any other value, such as 2, queues the message; responses are
	 * written with status 0.
	 */
	int MESSAGE_QUEUE_END = 1;
	int MESSAGE_QUEUED = 2;
	Timer pingTimer;

	private static final int PingPeriod = 60 * 1000; // once a minute
	
	public ListenerThread (OutputStream oStream, InputStream iStream) {
		outStream = oStream;
		inStream = iStream;
		setName ("Designer Listener Thread");
		// A daemon timer does not keep the JVM alive after the listener thread ends.
		pingTimer = new Timer("Designer Timer Thread", true);
	}
	
	public void addListener (MessageListener listener) {
		synchronized (listeners) {
			// Registration runs under the lock, and a listener with the same target replaces the
			// earlier one.
			listener.initListener(this);
			listeners.put(listener.getTarget(), listener);
		}
	}
	
	public void removeListener (MessageListener listener) {
		synchronized (listeners) {
			listeners.remove (listener.getTarget());
		}
	}
		
	public void sendMessage (BinaryMessage message) {
		try {
			writeMessage (MESSAGE_QUEUE_END, message);
		} catch (Exception ex) {
			ex.printStackTrace ();
			shutdownProcess (true);
		}
	}
	
	// reads incoming messages and dispatches them to their listeners in batches.
	public void run () {
		ArrayList<BinaryMessage> messages = new ArrayList<BinaryMessage> ();
		BinaryReader binaryReader = new BinaryReader (inStream);
		BinaryMessage message = null;

		// The first ping is sent one period (60 s) after run starts.
		pingTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				sendMessage(new BinaryMessage("Ping"));
			}
		}, PingPeriod, PingPeriod);

		while (true) {
			int messageQueueResult;
			try {
				messageQueueResult = inStream.read();

				// End of stream ends the loop without calling shutdownProcess.
				if (messageQueueResult == -1)
					break;

				message = BinaryMessage.read (binaryReader);
				
				if (AndroidDesignerHost.debugMode)
					HostProcessConnection.getConsoleOut().println("XS >> JP " + (messageQueueResult == MESSAGE_QUEUE_END ? "[M] " : "[Q] " ) + message);
			} catch (IOException ex) {
				ex.printStackTrace ();
				shutdownProcess (true);
				break;
			}
			
			// Stop is handled as soon as it is read, even in the middle of a batch, and messages
			// already queued are never dispatched. Failures to write the response are ignored
			// because the process exits next.
			if (message.getName ().equals ("Stop") &&
				message.getTarget ().equals ("Process")) {
				try {
					writeMessage(0, message.createResponse());
				} catch (Exception e) {}
				HostProcessConnection.getConsoleOut().flush ();
				shutdownProcess (false);
				break;
			}

			messages.add (message);	
			// Status bytes 2, 2, 1 deliver three messages to processMessages together.
			if (messageQueueResult == MESSAGE_QUEUE_END)
			{
				processMessages (messages);
				messages.clear();
			}
		}
	}
	
	/**
	 * Messages go out in arrival order. A target with no registered listener gets an internal
	 * error response instead of stopping the batch.
	 */
	void processMessages (List<BinaryMessage> messages) {
		HostProcessConnection.resetLog();
		for (BinaryMessage message : messages) {
			MessageListener listener;
			synchronized (listeners) {
				listener = listeners.get (message.getTarget ());
			}
			
			if (listener != null) {
				listener.dispatchMessage (message);
			} else {
				BinaryMessage errorResponse = message.createErrorResponse ();
				errorResponse.addArgument ("Message", "No handler found for target: " + message.getTarget ());
				errorResponse.addArgument ("IsInternal", true);
				sendResponse (errorResponse);
			}
		}
	}
	
	public void sendResponse (BinaryMessage response) {
		try {
			writeMessage (0, response);
		} catch (IOException ex) {
			ex.printStackTrace ();
			shutdownProcess (true);
		}
	}

	// writeMessage happens from several threads. need to sync.
	void writeMessage(int queueStatus, BinaryMessage message) throws IOException {
		// Using one monitor keeps the status byte and body of one message from interleaving with
		// another thread's write. It also means writes and listener registration block each other.
		synchronized (listeners)
		{
			if (AndroidDesignerHost.debugMode)
				HostProcessConnection.getConsoleOut().println("XS << JP " + queueStatus + " [" + message.getProcessingTime() + "ms] " + message);
			outStream.write(queueStatus);
			message.Write(outStream);
		}
	}
	
	void shutdownProcess (boolean exitWithError) {
		HostProcessConnection.getConsoleOut ().println ("Houston, we are shutting down");
		// Exits the JVM at once: 1 after an error, 0 for a requested stop.
		System.exit (exitWithError ? 1 : 0);
	}

}
