/*
 * The host process as the IDE runs it: started by the example IDE stand-in, over a real socket.
 */
package mono.android;

import static org.junit.Assert.*;

import com.android.resources.ResourceType;

import ide.ExampleIde;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Every test shares one host process, which is started once for the class. Each test talks to it
 * through host.send, which is given a target, a message name and an args map, and returns the
 * reply's name and args.
 */
public class HostProcessTest
{
	/**
	 * The root LinearLayout holds three TextViews. The first is the title, full width and 40px
	 * tall, with the accent background and the hello string. The second is a 100x30 view whose
	 * text comes from the tools namespace. The third has no id, so it is left out of the view
	 * tree.
	 */
	static final String LAYOUT = "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\""
		+ " xmlns:tools=\"http://schemas.android.com/tools\" android:id=\"@+id/root\""
		+ " android:layout_width=\"match_parent\" android:layout_height=\"match_parent\">"
		+ "<TextView android:id=\"@+id/title\" android:layout_width=\"match_parent\" android:layout_height=\"40px\""
		+ " android:background=\"@color/accent\" android:text=\"@string/hello\" />"
		+ "<TextView android:id=\"@+id/name\" android:layout_width=\"100px\" android:layout_height=\"30px\" tools:text=\"@sample/cities\" />"
		+ "<TextView android:layout_width=\"10px\" android:layout_height=\"10px\" />"
		+ "</LinearLayout>";

	/**
	 * Temporary folder shared by every test; it holds host.log, the project.res that createSession
	 * writes and the test library jar.
	 */
	static Path dir;
	static ExampleIde.Host host;
	/**
	 * The ProjectId returned by LoadProject in start. Tests send project messages, and
	 * CreateSession, to this target.
	 */
	static String projectId;

	@BeforeClass
	public static void start () throws Exception
	{
		dir = Files.createTempDirectory ("host-test");
		// The "stubs" folder is resolved against the working directory, so the tests must run from
		// the project root.
		host = new ExampleIde.Host (new File ("stubs"), dir.resolve ("host.log").toFile ());
		// Initialize must come before LoadProject. SdkPath is null, and every other path points
		// into the temporary folder. The reply must be an InitializeResponse whose DevicesXml
		// contains "layout-devices".
		ExampleIde.Message init = host.send ("Process", "Initialize", args ("SdkPath", null,
			"XamarinAndroidSdkLibPath", dir.toString (), "XamarinAndroidSdkRuntimePath", dir.toString (),
			"XamarinAndroidSdkFrameworkPath", dir.resolve ("frameworks/v9.0").toString ()));
		assertEquals ("InitializeResponse", init.name);
		assertTrue (((String) init.args.get ("DevicesXml")).contains ("layout-devices"));
		// The reply args carry the new ProjectId. ExtraJars is an empty array here; the last test
		// adds a jar later through ReloadLibraryProjects.
		projectId = (String) host.send ("Process", "LoadProject", args ("ResourcesDir", dir.toString (),
			"AssetsDir", dir.toString (), "AndroidDir", dir.resolve ("android").toString (), "Name", "Test",
			"Icon", null, "Package", "com.example.app", "ExtraJars", new Object[0])).args.get ("ProjectId");
	}

	@AfterClass
	public static void stop () throws Exception
	{
		// Stop is sent and its StopResponse checked before waitFor. waitFor blocks until the
		// process ends, and only then is exitValue read, which must be 0.
		ExampleIde.Message reply = host.send ("Process", "Stop", args ());
		assertEquals ("StopResponse", reply.name);
		host.process.waitFor ();
		assertEquals (0, host.process.exitValue ());
	}

	/**
	 * Builds a map from alternating key and value arguments. For example, args ("a", 1, "b", null)
	 * gives {a=1, b=null}. An odd count throws ArrayIndexOutOfBoundsException, a non-String key
	 * throws ClassCastException, and a repeated key keeps its last value.
	 */
	static Map<String, Object> args (Object... pairs)
	{
		Map<String, Object> map = new HashMap<> ();
		for (int i = 0; i < pairs.length; i += 2)
			map.put ((String) pairs [i], pairs [i + 1]);
		return map;
	}

	/**
	 * Sends three messages in order: CreateSession to the project, Initialize to the new session
	 * with the same parameters and resource files, then Load with the layout, which must answer
	 * LoadResponse. Each call rewrites the same project.res file.
	 */
	static String createSession (String layout) throws IOException
	{
		// hello feeds the title text and accent its green background. swatch is the blue drawable
		// used by renderXmlAndDrawable.
		Path resources = new ResourceFileWriter ()
			.add (ResourceType.STRING, "hello", "Hello there")
			.add (ResourceType.COLOR, "accent", "#FF00FF00")
			.add (ResourceType.DRAWABLE, "swatch", "#FF0000FF")
			.save (dir.resolve ("project.res"));
		// A 200x150 screen at 160 dpi. The image width and root Right asserted later are both 200
		// because of this.
		Map<String, Object> parameters = args ("renderingSdkVersion", 28, "theme", "Theme", "isProjectTheme", false,
			"forceNoDecor", true, "layoutOnly", false, "isXamarinFormsDesigner", false, "useIndirectRendering", false,
			"density", "MEDIUM", "screenWidth", 200, "screenHeight", 150, "xdpi", 160f, "ydpi", 160f,
			"minSdkVersion", 21, "targetSdkVersion", 28);
		ExampleIde.Message reply = host.send (projectId, "CreateSession", args ("LayoutXml", layout,
			"Parameters", parameters, "SerializedProjectResourceFiles", new Object[] { resources.toString () },
			"SerializedFrameworkResourceFile", dir.resolve ("framework.res").toString ()));
		String sessionId = (String) reply.args.get ("SessionId");
		host.send (sessionId, "Initialize", args ("Parameters", parameters,
			"SerializedProjectResourceFiles", new Object[] { resources.toString () },
			"SerializedFrameworkResourceFile", dir.resolve ("framework.res").toString ()));
		assertEquals ("LoadResponse", host.send (sessionId, "Load", args ("LayoutXml", layout)).name);
		return sessionId;
	}

	/**
	 * Decodes the PNG or other bytes in the reply's Image arg. ImageIO.read returns null when no
	 * reader recognises the bytes, and a missing Image arg makes the ByteArrayInputStream
	 * constructor throw NullPointerException.
	 */
	static BufferedImage image (ExampleIde.Message reply) throws IOException
	{
		return ImageIO.read (new ByteArrayInputStream ((byte[]) reply.args.get ("Image")));
	}

	@Test
	public void getDevicesListsTheSdkDevices () throws Exception
	{
		// GetDevices goes to the "Process" target, not to a project. The test expects device
		// elements with the n0 prefix and a file path ending in devices.xml.
		ExampleIde.Message reply = host.send ("Process", "GetDevices", args ());
		assertTrue (((String) reply.args.get ("DevicesXml")).contains ("<n0:device "));
		assertTrue (((String) reply.args.get ("DevicesFile")).endsWith ("devices.xml"));
	}

	@Test
	public void unknownTargetGetsAnInternalError () throws Exception
	{
		// "Nobody/9" matches no handler. The reply is an Error marked internal, carrying this
		// exact message.
		ExampleIde.Message reply = host.send ("Nobody/9", "Anything", args ());
		assertEquals ("Error", reply.name);
		assertEquals (true, reply.args.get ("IsInternal"));
		assertEquals ("No handler found for target: Nobody/9", reply.args.get ("Message"));
	}

	@Test
	public void handlerExceptionGetsAnErrorResponse () throws Exception
	{
		// CreateSession is sent with only LayoutXml, so Parameters and the resource files are
		// missing. The handler's NullPointerException comes back as an Error whose Throwable Type
		// names it, and whose Log names the failed message.
		ExampleIde.Message reply = host.send (projectId, "CreateSession", args ("LayoutXml", LAYOUT));
		assertEquals ("Error", reply.name);
		assertEquals (true, reply.args.get ("IsInternal"));
		assertEquals ("java.lang.NullPointerException", ((Map<?, ?>) reply.args.get ("Throwable")).get ("Type"));
		assertTrue (((String) reply.args.get ("Log")).contains ("Failed to process message CreateSession"));
	}

	@Test
	public void renderLayoutGivesImageAndViewTree () throws Exception
	{
		String session = createSession (LAYOUT);
		ExampleIde.Message reply = host.send (session, "RenderLayout", args ());
		BufferedImage image = image (reply);
		assertEquals (200, image.getWidth ());
		// Pixel (100, 20) lies inside the full-width title, which spans rows 0 to 40, so it shows
		// the accent colour as an ARGB int.
		assertEquals (0xFF00FF00, image.getRGB (100, 20));

		Map<?, ?> root = (Map<?, ?>) reply.args.get ("RootView");
		assertEquals ("android.widget.LinearLayout", root.get ("Class"));
		assertEquals (200, root.get ("Right"));
		Object[] children = (Object[]) root.get ("Children");
		// The layout has three TextViews, but only the two with ids are reported.
		assertEquals ("a view without id is left out", 2, children.length);
		Map<?, ?> name = (Map<?, ?>) children [1];
		assertEquals ("@+id/name", name.get ("Id"));
		// The name view is stacked under the 40px title, so it runs from 40 to 40 + 30 = 70.
		assertEquals (40, name.get ("Top"));
		assertEquals (70, name.get ("Bottom"));

		// InvokeFunction calls getText on the view with the given id, and the result comes back in
		// Result. Here @string/hello resolves to the project string "Hello there".
		Object text = host.send (session, "InvokeFunction", args ("ViewId", "@+id/title", "Name", "getText", "Args", new Object[0])).args.get ("Result");
		assertEquals ("Hello there", text);
		Object sample = host.send (session, "InvokeFunction", args ("ViewId", "@+id/name", "Name", "getText", "Args", new Object[0])).args.get ("Result");
		// The name view's tools:text reference must yield "Lisbon".
		assertEquals ("Lisbon", sample);
	}

	@Test
	public void propertiesAndMethodsActOnViews () throws Exception
	{
		String session = createSession (LAYOUT);
		// SetProperties answers with a Log, and an empty Log means the change applied without
		// error.
		assertEquals ("a successful set logs no error", "", host.send (session, "SetProperties",
			args ("ViewId", "@+id/title", "Properties", args ("layout_height", "60px"))).args.get ("Log"));
		// Only known properties come back. The "missing" name is dropped, so Values holds just
		// layout_height.
		Map<?, ?> values = (Map<?, ?>) host.send (session, "GetProperties", args ("ViewId", "@+id/title",
			"Properties", new Object[] { "layout_height", "missing" })).args.get ("Values");
		assertEquals (Map.of ("layout_height", "60px"), values);

		// The Integer 7 matches setScrollY. The same route with a String for setText is expected
		// to fail.
		host.send (session, "InvokeMethod", args ("ViewId", "@+id/name", "Name", "setScrollY", "Args", new Object[] { 7 }));
		assertEquals ("a String argument does not match CharSequence", "Error",
			host.send (session, "InvokeMethod", args ("ViewId", "@+id/name", "Name", "setText", "Args", new Object[] { "x" })).name);
		host.send (session, "SetScrollX", args ("ViewId", "@+id/root", "Offset", 15));
		Map<?, ?> root = (Map<?, ?>) host.send (session, "RenderLayout", args ()).args.get ("RootView");
		// The title was set to 60px and sits at the top, so after re-rendering its Bottom is 0 +
		// 60 = 60.
		assertEquals (60, ((Map<?, ?>) ((Object[]) root.get ("Children")) [0]).get ("Bottom"));
		// Both scroll offsets set earlier are read back through getter calls: 15 on the root and 7
		// on the name view.
		assertEquals (15, host.send (session, "InvokeFunction", args ("ViewId", "@+id/root", "Name", "getScrollX", "Args", new Object[0])).args.get ("Result"));
		assertEquals (7, host.send (session, "InvokeFunction", args ("ViewId", "@+id/name", "Name", "getScrollY", "Args", new Object[0])).args.get ("Result"));
		assertEquals ("RegisterXamlResponse", host.send (session, "RegisterXaml", args ("XamlId", "a", "Xaml", "<x/>")).name);
		assertEquals ("UnloadResponse", host.send (session, "Unload", args ()).name);
		// Once Unload is answered, the session id no longer reaches a handler.
		assertEquals ("an unloaded session no longer answers", "Error", host.send (session, "RenderLayout", args ()).name);
	}

	@Test
	public void renderXmlAndDrawable () throws Exception
	{
		String session = createSession (LAYOUT);
		String xml = "<View xmlns:android=\"http://schemas.android.com/apk/res/android\" android:layout_width=\"50px\""
			+ " android:layout_height=\"20px\" android:background=\"#FFFF0000\" />";
		// Asks for 300x300, but the expected image takes the root view's own 50x20 size.
		BufferedImage image = image (host.send (session, "RenderXml", args ("Xml", xml, "Width", 300, "Height", 300)));
		assertEquals ("rendered again at the root's own size", 50, image.getWidth ());
		// (25, 10) is the middle of the 50x20 red view.
		assertEquals (0xFFFF0000, image.getRGB (25, 10));

		// The swatch drawable rendered at 8x6 must be filled blue, checked at its centre pixel (4,
		// 3).
		image = image (host.send (session, "RenderDrawable", args ("Name", "swatch", "FromFramework", false, "Width", 8, "Height", 6)));
		assertEquals (8, image.getWidth ());
		assertEquals (0xFF0000FF, image.getRGB (4, 3));
		// An unknown drawable name gives a reply with no Image, not an Error.
		assertNull (host.send (session, "RenderDrawable", args ("Name", "nothing", "FromFramework", false, "Width", 8, "Height", 6)).args.get ("Image"));
	}

	@Test
	public void badInputGivesErrorResponses () throws Exception
	{
		String session = createSession (LAYOUT);
		// Malformed XML, a null layout, RenderXml without a size and Initialize with incomplete
		// parameters must each give an Error. After all of them, the process must still answer
		// GetDevices.
		assertEquals ("Error", host.send (session, "Load", args ("LayoutXml", "<View")).name);
		assertEquals ("Error", host.send (session, "Load", args ("LayoutXml", null)).name);
		assertEquals ("Error", host.send (session, "RenderXml", args ("Xml", LAYOUT)).name);
		assertEquals ("Error", host.send (session, "Initialize", args ("Parameters", args ("renderingSdkVersion", 28),
			"SerializedProjectResourceFiles", new Object[0], "SerializedFrameworkResourceFile", "x")).name);
		assertEquals ("the process still answers", "GetDevicesResponse", host.send ("Process", "GetDevices", args ()).name);
	}

	/**
	 * Project jobs: custom classes load through the session from SetJavaClasses and library jars,
	 * and custom controls are disabled and reported when no Mono runtime library is present.
	 */
	@Test
	public void customClassesLoadThroughTheSessionAndCustomControlsAreReportedDisabled () throws Exception
	{
		Path jar = dir.resolve ("library.jar");
		// try-with-resources closes the jar, writing its directory, before the host reads it.
		try (JarOutputStream out = new JarOutputStream (Files.newOutputStream (jar))) {
			out.putNextEntry (new JarEntry ("com/example/Chip.class"));
			out.write (ProjectClassesTest.viewClass ("com/example/Chip"));
		}
		String project = projectId;
		// SetJavaClasses maps a class name to class bytes built by ProjectClassesTest.viewClass.
		host.send (project, "SetJavaClasses", args ("JavaClasses", Map.of ("com.example.Badge", ProjectClassesTest.viewClass ("com/example/Badge"))));
		host.send (project, "ReloadLibraryProjects", args ("ExtraJars", new Object[] { jar.toString () }));
		// The JcwPeers JSON declares the managed type crc64.MyBadge, based on MockView, while the
		// assemblies are empty.
		host.send (project, "SetAssemblies", args ("AssembliesContent", Map.of (), "JcwPeers",
			"[{\"javaName\": \"crc64.MyBadge\", \"baseJavaName\": \"com.android.layoutlib.bridge.MockView\", \"managedTypeName\": \"App.MyBadge, App\"}]"));
		// There are four custom children: Badge comes from SetJavaClasses, Chip from the library
		// jar, Missing exists nowhere and MyBadge is a managed peer.
		String layout = "<LinearLayout xmlns:android=\"http://schemas.android.com/apk/res/android\" android:id=\"@+id/root\""
			+ " android:layout_width=\"match_parent\" android:layout_height=\"match_parent\">"
			+ "<com.example.Badge android:id=\"@+id/a\" /><com.example.Chip android:id=\"@+id/b\" />"
			+ "<com.example.Missing android:id=\"@+id/c\" /><crc64.MyBadge android:id=\"@+id/d\" /></LinearLayout>";
		String session = createSession (layout);
		// Cleared so that only notifications sent from here on are checked.
		host.notifications.clear ();
		host.send (session, "EnableCustomComponents", args ());
		// The layout is loaded again after EnableCustomComponents, and that load must also
		// succeed.
		assertEquals ("LoadResponse", host.send (session, "Load", args ("LayoutXml", layout)).name);
		ExampleIde.Message reply = host.send (session, "RenderLayout", args ());

		Object[] children = (Object[]) ((Map<?, ?>) reply.args.get ("RootView")).get ("Children");
		// A null OriginalClassName means the class itself was created. A set name marks a
		// placeholder that stands in for that class.
		assertNull (((Map<?, ?>) children [0]).get ("OriginalClassName"));
		assertNull (((Map<?, ?>) children [1]).get ("OriginalClassName"));
		assertEquals ("a missing class gets a placeholder", "com.example.Missing", ((Map<?, ?>) children [2]).get ("OriginalClassName"));
		assertEquals ("a managed control is not created without the runtime", "crc64.MyBadge", ((Map<?, ?>) children [3]).get ("OriginalClassName"));
		// Among the notifications there must be a DisableCustomControls with the reason
		// LIBRARY_NOT_FOUND.
		assertTrue (host.notifications.stream ().anyMatch (n -> n.name.equals ("DisableCustomControls")
			&& "LIBRARY_NOT_FOUND".equals (n.args.get ("Reason"))));

		assertEquals ("FlushBinariesResponse", host.send (session, "FlushBinaries", args ()).name);
		assertEquals ("ReenableCustomComponentsInProcessResponse",
			host.send ("Process", "ReenableCustomComponentsInProcess", args ()).name);
	}
}
