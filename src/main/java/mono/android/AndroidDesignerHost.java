/*
 * Runs the designer's host process: main finds the embedded layoutlib level from the working
 * directory, loads the native library and connects to a port, and processMessage then answers
 * Initialize, GetDevices, LoadProject and ReenableCustomComponentsInProcess requests. Initialize
 * stores the SDK handler and framework paths in static fields that the getters and target lookups
 * read later, so it has to arrive before anything that depends on them. Rendering targets are
 * built on demand for each API level and cached in a static map, and every one reuses the embedded
 * layoutlib, fonts and properties. Device definitions are written as a namespaced XML string for
 * each Initialize and GetDevices reply.
 */
package mono.android;

import com.android.prefs.AndroidLocation;
import com.android.repository.api.ConsoleProgressIndicator;
import com.android.sdklib.IAndroidTarget;
import com.android.sdklib.devices.Device;
import com.android.sdklib.devices.DeviceManager;
import com.android.sdklib.devices.State;
import com.android.sdklib.repository.AndroidSdkHandler;
import com.android.tools.idea.fonts.DownloadableFontCacheService;
import com.google.common.primitives.Ints;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.kxml2.io.KXmlSerializer;

public class AndroidDesignerHost extends MessageListener {
	static AndroidSdkHandler sdk;
	static String workingPath;

	static String xaSdkLibPath;
	static String xaSdkRuntimePath;
	static String xaSdkFrameworkPath;
	static MonoAndroidFrameworks xaFrameworks;
	/**
	 * Shared sequence behind NewId; it is incremented only while the targets map is locked.
	 */
	static int idCounter;
	/**
	 * Cache of resolved targets keyed by the requested API level, filled by getAndroidTarget;
	 * NewId also uses it as its lock object.
	 */
	final static Map<Integer, AndroidTarget> targets = new HashMap<>();
	static ImageFactory imageFactory = new ImageFactory ();
	public static boolean debugMode;
	public static boolean defaultEnableCustomComponents = false;

	/**
	 * This contains the version of full embedded layoutlib used by the process.
	 */
	static int EMBEDDED_LAYOUTLIB_API_LEVEL;

	/**
	 * Set in main before any message is handled; getAndroidTarget compares requests against its
	 * API level and takes layoutlib, fonts and properties from it for every target it builds.
	 */
	static EmbeddedLayoutLibTarget embeddedTarget;

	public static void main(String[] args) {
		// The working directory anchors both the embedded layoutlib lookup and getFullPath.
		workingPath = System.getProperty("user.dir");
		EMBEDDED_LAYOUTLIB_API_LEVEL = EmbeddedLayoutLibTarget.getCurrentApiLevel (workingPath);
		embeddedTarget = new EmbeddedLayoutLibTarget (workingPath, EMBEDDED_LAYOUTLIB_API_LEVEL);

		JniHelper.loadJniLibrary("AndroidDesigner");

		AndroidDesignerHost host = new AndroidDesignerHost();
		// With no arguments the host runs in debug mode on port 6688; otherwise the first argument
		// is the port and the second, compared case-sensitively with "True", sets the
		// custom-component default.
		if (args.length == 0) {
			debugMode = true;
			host.run (6688);
		}

		else {
			defaultEnableCustomComponents = args [1].equals ("True");
			host.run (Integer.valueOf(args [0]));
		}
	}

	public static String getFullPath(String arg) {
		Path path = Paths.get(workingPath, arg);
		return path.toAbsolutePath().toString();
	}

	public AndroidDesignerHost() {
		super(true);
	}

	public void run (int port) {
		try {
			// Exceptions from connecting are printed and not rethrown, so run returns normally.
			HostProcessConnection.Connect(port, this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	public static AndroidSdkHandler getSdkManager() { return sdk; }

	public static ImageFactory getImageFactory() {
		return imageFactory;
	}

	public static String getXamarinAndroidSdkLibPath() {
		return xaSdkLibPath;
	}

	public static String getXamarinAndroidSdkRuntimePath() {
		return xaSdkRuntimePath;
	}

	public static String getXamarinAndroidSdkFrameworkPath() {
		return xaSdkFrameworkPath;
	}

	public static boolean getDefaultEnableCustomComponents () {
		return defaultEnableCustomComponents;
	}

	/**
	 * Built lazily from the parent directory of the framework path, so Initialize must have set
	 * that path first.
	 */
	public static MonoAndroidFrameworks getXaFrameworks() {

		if (xaFrameworks == null) {

			Path path = Paths.get(getXamarinAndroidSdkFrameworkPath()).getParent();

			xaFrameworks = new MonoAndroidFrameworks(path);

		}

		return xaFrameworks;
	}

	public static AndroidTarget getEmbeddedAndroidTarget() {
		return getAndroidTarget(EMBEDDED_LAYOUTLIB_API_LEVEL);
	}

	/**
	 * Resolves in this order: a cache hit; the embedded target when the level matches it exactly;
	 * a compatibility wrapper over the embedded target for levels 20 and below; otherwise an
	 * installed SDK target, matched first by API level and then by feature level. Each new result
	 * is wrapped and cached under the requested level. A miss returns null and is not cached, so
	 * it is retried on the next call.
	 */
	public static synchronized AndroidTarget getAndroidTarget(int apiLevel) {

		AndroidTarget target = targets.get(apiLevel);

		if (target != null)
			return target;

		IAndroidTarget androidTarget = null;
		String layoutLibPath;
		String fontsPath;
		Map<String, String> properties;

		// With an embedded level of 28, a request for 28 takes this branch, 19 goes to the
		// compatibility branch and 26 needs an SDK.
		if (apiLevel == embeddedTarget.getVersion().getApiLevel()) {

			HostProcessConnection.logInfo("Using full embedded version of layoutlib");
			androidTarget = embeddedTarget;

		} else if (apiLevel <= 20) {

			androidTarget = new CompatibilityAndroidTarget(embeddedTarget, apiLevel);

		} else if (sdk != null) {

			ConsoleProgressIndicator progressIndicator = new ConsoleProgressIndicator();
			// This local list hides the static cache of the same name within this branch.
			Collection<IAndroidTarget> targets = sdk.getAndroidTargetManager(progressIndicator).getTargets(progressIndicator);

			for (IAndroidTarget installedTarget : targets) {
				if (installedTarget.getVersion().getApiLevel() == apiLevel) {
					androidTarget = installedTarget;
					break;
				}
			}

			// Feature levels are compared only when no installed target matched the API level.
			if (androidTarget == null) {

				for (IAndroidTarget installedTarget : targets) {
					if (installedTarget.getVersion().getFeatureLevel() == apiLevel) {
						androidTarget = installedTarget;
						break;
					}
				}
			}
		}

		if (androidTarget != null) {

			// Whichever platform was chosen, rendering uses the embedded layoutlib, fonts and
			// properties; other data, such as attribute definitions, still comes from the chosen
			// target.
			layoutLibPath = embeddedTarget.getPath(IAndroidTarget.LAYOUT_LIB);
			fontsPath = embeddedTarget.getPath(IAndroidTarget.FONTS);
			properties = embeddedTarget.getProperties();

			target = new AndroidTarget(androidTarget, layoutLibPath, fontsPath, properties);

			targets.put(apiLevel, target);

			return target;

		}

		return null;
	}

	/**
	 * Produces ids such as "Project/0"; the counter is shared by all prefixes, so after
	 * "Project/0" a call with another prefix gets 1.
	 */
	public static String NewId(String prefix) {
		synchronized (targets) {
			return prefix + "/" + String.valueOf(idCounter++);
		}
	}

	void initialize (
		String sdkPath,
		String xaSdkLibPath,
		String xaSdkRuntimePath,
		String xaSdkFrameworkPath) {
		// A null SDK path leaves sdk null, which limits getAndroidTarget to the embedded and
		// compatibility targets and gives DeviceManager a null location.
		sdk = sdkPath != null ? AndroidSdkHandler.getInstance(new File(sdkPath)) : null;

		AndroidDesignerHost.xaSdkLibPath = xaSdkLibPath;
		AndroidDesignerHost.xaSdkRuntimePath = xaSdkRuntimePath;
		AndroidDesignerHost.xaSdkFrameworkPath = xaSdkFrameworkPath;

		// Forces the embedded layoutlib to load and initialize now rather than at the first
		// render.
		getEmbeddedAndroidTarget().getLayoutLibrary();

		// A failure here is logged and swallowed, so Initialize still completes and replies.
		try {
			IndirectRenderingHelper.tryGetIndirectRenderingImageProvider ("AndroidDesignerHost");
		} catch (Throwable t) {
			HostProcessConnection.logError("Error pre-initializing indirect rendering");
			HostProcessConnection.logError(t);
		}

		// Explicitly load DownloadableFontCacheService up front
		DownloadableFontCacheService.getInstance();
	}

	/**
	 * Namespace given to every element of the device XML.
	 */
	String devicesNs = "http://schemas.android.com/sdk/android/layout-devices/1";

	/**
	 * Builds a layout-devices document: for each device, id, name, manufacturer and tag-id
	 * attributes, a default element holding hardware values and the default state, then one config
	 * element per state. A missing tag id is written as an empty attribute.
	 */
	String getDevices() throws IOException {
		KXmlSerializer xmlSerializer = new KXmlSerializer();
		StringWriter writer = new StringWriter();
		xmlSerializer.setOutput(writer);
		xmlSerializer.startDocument("utf8", null);
		xmlSerializer.startTag(devicesNs, "layout-devices");
		DeviceManager manager = DeviceManager.createInstance(sdk != null ? sdk.getLocation() : null, new MyLogger ());
		Collection<Device> devices = manager.getDevices(DeviceManager.ALL_DEVICES);
		for (Device d : devices) {
			xmlSerializer.startTag(devicesNs, "device");
			xmlSerializer.attribute(null, "id", d.getId());
			xmlSerializer.attribute(null, "name", d.getDisplayName());
			xmlSerializer.attribute(null, "manufacturer", d.getManufacturer());
			xmlSerializer.attribute(null, "tag-id", d.getTagId() != null ? d.getTagId() : "");
			xmlSerializer.startTag(devicesNs, "default");
			appendValue(xmlSerializer, "screen-size", d.getDefaultHardware().getScreen().getSize().getResourceValue());
			appendValue(xmlSerializer, "screen-ratio", d.getDefaultHardware().getScreen().getRatio().getResourceValue());
			appendValue(xmlSerializer, "pixel-density", d.getDefaultHardware().getScreen().getPixelDensity().getResourceValue());
			appendValue(xmlSerializer, "touch-type", d.getDefaultHardware().getScreen().getMechanism().getResourceValue());
			appendValue(xmlSerializer, "text-input-method", d.getDefaultHardware().getKeyboard().getResourceValue());
			appendValue(xmlSerializer, "nav-method", d.getDefaultHardware().getNav().getResourceValue());
			appendValue(xmlSerializer, "screen-circular", getDeviceCircularProp(d));
			appendValue(xmlSerializer, "screen-chin-height", getDeviceChinHeight(d));
			xmlSerializer.startTag(devicesNs, "screen-dimension");
			// Both dimensions share the element name size, X first and then Y, so readers must
			// rely on order.
			appendValue(xmlSerializer, "size", d.getDefaultHardware().getScreen().getXDimension());
			appendValue(xmlSerializer, "size", d.getDefaultHardware().getScreen().getYDimension());
			xmlSerializer.endTag(devicesNs, "screen-dimension");
			appendValue(xmlSerializer, "xdpi", d.getDefaultHardware().getScreen().getXdpi());
			appendValue(xmlSerializer, "ydpi", d.getDefaultHardware().getScreen().getYdpi());
			appendState(xmlSerializer, d.getDefaultState());
			xmlSerializer.endTag(devicesNs, "default");
			for (State s : d.getAllStates()) {
				xmlSerializer.startTag(devicesNs, "config");
				xmlSerializer.attribute(null, "name", s.getName());
				appendState(xmlSerializer, s);
				xmlSerializer.endTag(devicesNs, "config");
			}
			xmlSerializer.endTag(devicesNs, "device");
		}
		xmlSerializer.endTag(devicesNs, "layout-devices");
		xmlSerializer.endDocument();
		xmlSerializer.flush();
		return writer.toString();
	}
	/**
	 * value must be non-null; booleans and numbers are written through toString, for example false
	 * or 0.
	 */
	void appendValue(KXmlSerializer serializer, String name, Object value) throws IOException {
		serializer.startTag(devicesNs, name);
		serializer.text(value.toString());
		serializer.endTag(devicesNs, name);
	}
	void appendState(KXmlSerializer serializer, State state) throws IOException {
		appendValue(serializer, "screen-orientation", state.getOrientation().getResourceValue());
		appendValue(serializer, "nav-state", state.getNavState().getResourceValue());
		appendValue(serializer, "keyboard-state", state.getKeyState().getResourceValue());
	}
	/**
	 * Returns true only for a case-insensitive "true"; a missing or different value gives false.
	 */
	boolean getDeviceCircularProp(Device d) {
		Map<String, String> props = d.getBootProps();
		String circularProp;
		circularProp = props.get("ro.emulator.circular");
		// Fall back to the display property when the emulator property is absent
		if (circularProp == null) {
			circularProp = props.get("ro.display.circular");
		}
		return "true".equalsIgnoreCase(circularProp);
	}

	/**
	 * A missing or non-numeric value gives 0 because Ints.tryParse returns null instead of
	 * throwing; "48" gives 48 and "48px" gives 0.
	 */
	int getDeviceChinHeight(Device d) {
		Map<String, String> props = d.getBootProps();

		String chinHeight = props.get("ro.emu.win_outset_bottom_px");
		if (chinHeight == null) return 0;

		Integer val = Ints.tryParse(chinHeight);
		return (val == null ? 0 : val.intValue());
	}

	/**
	 * This method does not keep the created Project; the caller gets only its generated id, such
	 * as Project/3.
	 */
	String loadProject(String resourcePath, String assetsPath, String androidDir,
	                   String projectName, String iconName, String packageName, String[] jarFiles) {

		String id = NewId("Project");
		new Project(id, resourcePath, assetsPath, androidDir, projectName, iconName, packageName, jarFiles);
		return id;
	}

	/**
	 * Dispatches on the message name. Initialize and GetDevices both return the device XML and the
	 * path of devices.xml under the Android preferences folder, and LoadProject returns the new
	 * ProjectId. Any other name, including ReenableCustomComponentsInProcess once its flag is set,
	 * gets an empty response.
	 */
	@Override
	public BinaryMessage processMessage(BinaryMessage message) throws Exception {

		if (message.isMessage("Initialize")) {
			initialize(
				(String) message.getArgument("SdkPath"),
				(String) message.getArgument("XamarinAndroidSdkLibPath"),
				(String) message.getArgument("XamarinAndroidSdkRuntimePath"),
				(String) message.getArgument("XamarinAndroidSdkFrameworkPath")
			);

			BinaryMessage response = message.createResponse();
			response.addArgument("DevicesXml", getDevices());
			response.addArgument("DevicesFile", new File(AndroidLocation.getFolder(), "devices.xml").toString());

			return response;
		} else if (message.isMessage("GetDevices")) {
			BinaryMessage response = message.createResponse();
			response.addArgument("DevicesXml", getDevices());
			response.addArgument("DevicesFile", new File(AndroidLocation.getFolder(), "devices.xml").toString());
			return response;
		} else if (message.isMessage("LoadProject")) {
			String resourcesDir = (String) message.getArgument("ResourcesDir");
			String assetsDir = (String) message.getArgument("AssetsDir");
			String androidDir = (String) message.getArgument("AndroidDir");
			String name = (String) message.getArgument("Name");
			String icon = (String) message.getArgument("Icon");
			String packageName = (String) message.getArgument("Package");
			// ExtraJars arrives as Object[]; Arrays.copyOf with String[].class converts it and
			// throws ArrayStoreException if any element is not a String.
			Object[] extraJars = (Object[]) message.getArgument("ExtraJars");
			String id = loadProject(
				resourcesDir,
				assetsDir,
				androidDir,
				name,
				icon,
				packageName,
				Arrays.copyOf(extraJars, extraJars.length, String[].class));

			BinaryMessage response = message.createResponse();
			response.addArgument("ProjectId", id);
			return response;
		} else if (message.isMessage("ReenableCustomComponentsInProcess")) {
			defaultEnableCustomComponents = true;
		}

		return message.createResponse();

	}

	@Override
	public String getTarget() {
		return "Process";
	}
}
