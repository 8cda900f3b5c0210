/*
 * Stand-in for the IDE that starts this host process (the IDE itself cannot be had here). It does
 * the IDE's part and no more: it listens on a local port, starts the host with that port in the
 * folder that holds the embedded layoutlib, sends the messages of a script in the host's wire
 * format (a status byte, then a BinaryMessage), prints each response, saves each returned image
 * to a PNG file and ends with Stop.
 *
 * The script has one JSON object a line: {"target": "...", "name": "...", "args": {...}}. JSON
 * integers are sent as ints, other numbers as floats, arrays as arrays and objects as maps. In
 * strings and targets, ${Name} is replaced by the last string response argument of that name
 * (such as ProjectId or SessionId), "<<path" by the contents of a file and "@@path" by a file's
 * absolute path, both relative to the script's folder. In arguments, "%%path" sends a file's bytes
 * as a byte array, such as a class file in SetJavaClasses' JavaClasses (class name to bytes) or an
 * assembly in SetAssemblies' AssembliesContent. Lines starting with # are skipped.
 *
 * Usage: ExampleIde SCRIPT [HOST_FOLDER] (HOST_FOLDER defaults to "stubs").
 */
package ide;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mono.android.BinaryMessage;
import mono.android.BinaryReader;

public class ExampleIde
{
	/**
	 * A message as the IDE reads it: name, id, target and arguments in order.
	 */
	public static class Message
	{
		public String name, target;
		public int id;
		public final Map<String, Object> args = new LinkedHashMap<> ();

		@Override
		public String toString ()
		{
			return "(" + id + ") " + name + " " + target + " " + args;
		}
	}

	/**
	 * A started host process and its connection.
	 */
	public static class Host implements AutoCloseable
	{
		public final Process process;
		final Socket socket;
		final OutputStream out;
		final BinaryReader reader;
		final InputStream in;
		public final List<Message> notifications = new ArrayList<> ();

		public Host (File hostFolder, File log, String... extraArgs) throws IOException
		{
			try (ServerSocket server = new ServerSocket (0, 1, InetAddress.getLoopbackAddress ())) {
				server.setSoTimeout (60000);
				List<String> command = new ArrayList<> (List.of (
					Paths.get (System.getProperty ("java.home"), "bin", "java").toString (),
					"-cp", absoluteClassPath (),
					"mono.android.AndroidDesignerHost", String.valueOf (server.getLocalPort ())));
				command.addAll (List.of (extraArgs.length > 0 ? extraArgs : new String[] { "False" }));
				ProcessBuilder builder = new ProcessBuilder (command).directory (hostFolder).redirectErrorStream (true);
				if (log != null)
					builder.redirectOutput (log);
				else
					builder.inheritIO ();
				process = builder.start ();
				socket = server.accept ();
			}
			socket.setSoTimeout (120000);
			out = socket.getOutputStream ();
			in = new BufferedInputStream (socket.getInputStream ());
			reader = new BinaryReader (in);
		}

		static String absoluteClassPath ()
		{
			List<String> entries = new ArrayList<> ();
			for (String entry : System.getProperty ("java.class.path").split (File.pathSeparator))
				entries.add (entry.endsWith ("*") ? new File (entry).getAbsoluteFile ().getParent () + File.separator + "*"
					: new File (entry).getAbsolutePath ());
			return String.join (File.pathSeparator, entries);
		}

		/**
		 * Sends one message and waits for its response; other messages are kept in notifications.
		 */
		public Message send (String target, String name, Map<String, Object> args) throws IOException
		{
			BinaryMessage message = new BinaryMessage (name);
			message.setTarget (target);
			args.forEach (message::addArgument);
			out.write (1);
			message.Write (out);
			String text = message.toString ();
			int id = Integer.parseInt (text.substring (1, text.indexOf (')')));
			while (true) {
				Message reply = read ();
				if (reply.id == id && (reply.name.equals (name + "Response") || reply.name.equals ("Error")))
					return reply;
				notifications.add (reply);
			}
		}

		Message read () throws IOException
		{
			if (in.read () == -1)
				throw new IOException ("The host closed the connection");
			Message m = new Message ();
			m.id = reader.readInt ();
			m.name = reader.readString ();
			m.target = reader.readString ();
			for (int n = reader.readInt (); n > 0; n--)
				m.args.put (reader.readString (), readValue ());
			return m;
		}

		/**
		 * Values as BinaryReader reads them, and exceptions, which only the IDE reads, as maps.
		 */
		Object readValue () throws IOException
		{
			in.mark (1);
			int type = in.read ();
			if (type == 1) {
				List<Object> list = new ArrayList<> ();
				for (int n = reader.readInt (); n > 0; n--)
					list.add (readValue ());
				return list.toArray ();
			} else if (type == 7) {
				Map<String, Object> map = new HashMap<> ();
				for (int n = reader.readInt (); n > 0; n--)
					map.put (reader.readString (), readValue ());
				return map;
			} else if (type == 10) {
				Map<String, Object> ex = new LinkedHashMap<> ();
				for (String key : new String[] { "Message", "Type", "InnerMessage", "InnerType", "StackTrace" })
					ex.put (key, reader.readString ());
				ex.put ("IsManaged", reader.readInt () != 0);
				return ex;
			}
			in.reset ();
			return reader.readValue ();
		}

		@Override
		public void close () throws Exception
		{
			if (process.isAlive ())
				send ("Process", "Stop", Map.of ());
			process.waitFor ();
			socket.close ();
		}
	}

	static final Pattern VARIABLE = Pattern.compile ("\\$\\{(\\w+)\\}");

	public static void main (String[] args) throws Exception
	{
		Path script = Paths.get (args [0]).toAbsolutePath ();
		File hostFolder = new File (args.length > 1 ? args [1] : "stubs");
		Map<String, String> variables = new HashMap<> ();
		int images = 0;
		try (Host host = new Host (hostFolder, null)) {
			for (String line : Files.readAllLines (script)) {
				if (line.isBlank () || line.startsWith ("#"))
					continue;
				JsonObject json = JsonParser.parseString (line).getAsJsonObject ();
				String target = substitute (json.get ("target").getAsString (), variables, script);
				String name = json.get ("name").getAsString ();
				Map<String, Object> arguments = new LinkedHashMap<> ();
				if (json.has ("args"))
					json.getAsJsonObject ("args").entrySet ().forEach (e -> arguments.put (e.getKey (), toValue (e.getValue (), variables, script)));
				System.out.println ("IDE >> " + target + " " + name);
				Message reply = host.send (target, name, arguments);
				for (Map.Entry<String, Object> e : reply.args.entrySet ()) {
					if (e.getValue () instanceof String)
						variables.put (e.getKey (), (String) e.getValue ());
					if (e.getValue () instanceof byte[] && ((byte[]) e.getValue ()).length > 0) {
						Path file = Paths.get ("image-" + (++images) + ".png").toAbsolutePath ();
						Files.write (file, (byte[]) e.getValue ());
						e.setValue ("<" + ((byte[]) e.getValue ()).length + " bytes saved to " + file + ">");
					}
				}
				host.notifications.forEach (n -> System.out.println ("IDE << " + n));
				host.notifications.clear ();
				System.out.println ("IDE << " + reply);
			}
		}
	}

	static Object toValue (JsonElement json, Map<String, String> variables, Path script)
	{
		if (json.isJsonNull ())
			return null;
		if (json.isJsonArray ()) {
			List<Object> list = new ArrayList<> ();
			json.getAsJsonArray ().forEach (e -> list.add (toValue (e, variables, script)));
			return list.toArray ();
		}
		if (json.isJsonObject ()) {
			Map<String, Object> map = new HashMap<> ();
			json.getAsJsonObject ().entrySet ().forEach (e -> map.put (e.getKey (), toValue (e.getValue (), variables, script)));
			return map;
		}
		if (json.getAsJsonPrimitive ().isBoolean ())
			return json.getAsBoolean ();
		if (json.getAsJsonPrimitive ().isNumber ()) {
			String text = json.getAsString ();
			return text.matches ("-?\\d+") ? (Object) Integer.parseInt (text) : (Object) Float.parseFloat (text);
		}
		String text = json.getAsString ();
		if (text.startsWith ("%%"))
			return readBeside (script, substitute (text.substring (2), variables, script));
		return substitute (text, variables, script);
	}

	static String substitute (String text, Map<String, String> variables, Path script)
	{
		Matcher m = VARIABLE.matcher (text);
		StringBuffer sb = new StringBuffer ();
		while (m.find ())
			m.appendReplacement (sb, Matcher.quoteReplacement (variables.getOrDefault (m.group (1), m.group ())));
		m.appendTail (sb);
		text = sb.toString ();
		if (text.startsWith ("<<"))
			return new String (readBeside (script, text.substring (2)), StandardCharsets.UTF_8);
		if (text.startsWith ("@@"))
			return script.resolveSibling (text.substring (2)).toAbsolutePath ().normalize ().toString ();
		return text;
	}

	/**
	 * The bytes of a file named relative to the script's folder.
	 */
	static byte[] readBeside (Path script, String name)
	{
		try {
			return Files.readAllBytes (script.resolveSibling (name));
		} catch (IOException e) {
			throw new RuntimeException (e);
		}
	}
}
