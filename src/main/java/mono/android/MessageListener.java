/*
 * Base for handlers bound to one target. In synchronous mode, `processMessage` runs on the
 * dispatching thread. In async mode, messages are queued and drained in FIFO order by a daemon
 * worker thread. Each message that yields a response gets its processing time and the current log
 * attached before it is sent through the sink. `initListener` must run before any dispatch,
 * because `executeMessage` uses the sink.
 */
package mono.android;

import java.util.ArrayList;

public abstract class MessageListener
{
	Thread thread;
	boolean asyncMode;
	boolean disposed;
	final ArrayList<BinaryMessage> messages = new ArrayList<BinaryMessage> (); 
	IMessageSink messageSink;

	protected MessageListener(boolean runAsync)
	{
		asyncMode = runAsync;
	}
	
	public abstract String getTarget ();

	protected abstract BinaryMessage processMessage (BinaryMessage message) throws Exception;
	
	/**
	 * Later calls are ignored, so at most one worker thread is started.
	 */
	void initListener (IMessageSink sink) {
		if (messageSink != null)
			return;

		messageSink = sink;
		
		if (asyncMode) {
			thread = new Thread (new Runner ());
			thread.setName ("Message Async Processor: " + this.toString ());
			thread.setDaemon (true);
			thread.start ();
		}
	}

	private class Runner implements Runnable {

		/**
		 * Each pass copies and clears the queue under the lock and then runs the messages outside
		 * it, so dispatchMessage is not blocked while a message is being processed. The worker
		 * waits only while the queue is empty and the listener has not been disposed.
		 */
		public void run() {
			try {
				while (true) {
					ArrayList<BinaryMessage> list = null;
					synchronized (messages) {
						list = new ArrayList<BinaryMessage> (messages);
						messages.clear ();
					}
					for (BinaryMessage message : list) {
						executeMessage (message);
					}

					synchronized (messages) {
						while (messages.size () == 0 && !disposed)
							messages.wait ();
					}
					if (disposed)
						break;
				}
			} catch (Exception ex) {
			}
		}
		
	}
	
	public void dispose () {
		synchronized (messages) {
			disposed = true;
			messages.notifyAll();
		}
	}
		
	void dispatchMessage (BinaryMessage message) {
		if (asyncMode) {
			synchronized (messages) {
				messages.add(message);
				messages.notifyAll();
			}
		} else {
			executeMessage(message);
		}
	}

	/**
	 * "FlushMessages" is answered without calling processMessage; in async mode its reply follows
	 * the replies for earlier queued messages. Any Throwable becomes an error response, marked
	 * IsInternal unless it is a DesignerException. A null response sends nothing.
	 */
	void executeMessage (BinaryMessage message) {
		HostProcessConnection.resetLog ();
		long ts = System.currentTimeMillis ();
		BinaryMessage response = null;
		
		try {
			if (message.isMessage("FlushMessages")) {
				response = message.createResponse();
			} else {
				response = processMessage (message);
			}
		} catch (Throwable e) {
			HostProcessConnection.logError(String.format("Failed to process message %s", message.getName()));
			HostProcessConnection.logError(e);
			response = message.createErrorResponse ();
			response.addArgument ("IsInternal", !(e instanceof DesignerException));
			response.addArgument ("Message", e.getMessage ());
			response.addArgument ("Throwable", e);
		}

		if (response != null) {
			response.setProcessingTime (System.currentTimeMillis () - ts);
			response.addArgument ("Log", HostProcessConnection.getLog ());
			messageSink.sendResponse (response);
		}
	}

}
