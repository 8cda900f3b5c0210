/*
 * The layoutlib shipped beside the process: a "layoutlib" folder in the working directory with
 * build.prop at its top and the platform data (layoutlib.jar, fonts, res/values/attrs.xml) under
 * data/. Its API level is the ro.build.version.sdk of build.prop.
 */
package mono.android;

import com.android.sdklib.AndroidVersion;
import com.android.sdklib.BuildToolInfo;
import com.android.sdklib.IAndroidTarget;
import com.android.sdklib.OptionalLibrary;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Describes the layoutlib folder as an IAndroidTarget. Each path comes from location, and each
 * property comes from the map read once at construction. Fixed answers fill in the rest: no
 * parent, skins, libraries or build tools.
 */
public class EmbeddedLayoutLibTarget implements IAndroidTarget
{
	static final String FolderName = "layoutlib";
	/**
	 * Fallback API level that getCurrentApiLevel returns when build.prop gives no usable sdk
	 * value.
	 */
	static final int DefaultApiLevel = 28;

	final String location;
	final AndroidVersion version;
	final Map<String, String> properties;

	/**
	 * The constructor does not read apiLevel from build.prop, so version can differ from the
	 * ro.build.version.sdk property. Callers usually pass getCurrentApiLevel for the same working
	 * path.
	 */
	public EmbeddedLayoutLibTarget (String workingPath, int apiLevel)
	{
		location = Paths.get (workingPath, FolderName).toString ();
		version = new AndroidVersion (apiLevel, null);
		// When build.prop is missing, this map stays empty and only a warning is logged, so
		// getProperty and getVersionName return null.
		properties = readBuildProperties (location);
	}

	/**
	 * The level named by the embedded build.prop, or 28 when it is absent or unreadable.
	 */
	public static int getCurrentApiLevel (String workingPath)
	{
		String sdk = readBuildProperties (Paths.get (workingPath, FolderName).toString ()).get ("ro.build.version.sdk");
		try {
			// An sdk of " 28 " trims and parses to 28. A missing key gives 28, and a value such as
			// "P" throws and is caught below, which also gives 28.
			return sdk != null ? Integer.parseInt (sdk.trim ()) : DefaultApiLevel;
		} catch (NumberFormatException e) {
			return DefaultApiLevel;
		}
	}

	static Map<String, String> readBuildProperties (String location)
	{
		Map<String, String> result = new HashMap<> ();
		Properties props = new Properties ();
		// Try-with-resources closes the stream even when load fails partway.
		try (InputStream stream = new FileInputStream (new File (location, "build.prop"))) {
			props.load (stream);
			// Only string keys and values are copied. If load throws, this line never runs, so the
			// result stays empty rather than partial.
			props.stringPropertyNames ().forEach (name -> result.put (name, props.getProperty (name)));
		} catch (IOException e) {
			HostProcessConnection.logWarning ("No embedded layoutlib build.prop in " + location);
		}
		return result;
	}

	@Override
	public String getPath (int pathId)
	{
		// With working path "/w", FONTS gives "/w/layoutlib/data/fonts". Any id not listed falls
		// to the default and gets the layoutlib folder itself.
		switch (pathId) {
			case LAYOUT_LIB: return Paths.get (location, "data", "layoutlib.jar").toString ();
			case FONTS: return Paths.get (location, "data", "fonts").toString ();
			case ATTRIBUTES: return Paths.get (location, "data", "res", "values", "attrs.xml").toString ();
			case RESOURCES: return Paths.get (location, "data", "res").toString ();
			case DATA: return Paths.get (location, "data").toString ();
			default: return location;
		}
	}

	@Override public String getLocation () { return location; }
	@Override public String getVendor () { return "Android Open Source Project"; }
	@Override public String getName () { return "Embedded layoutlib " + version.getApiLevel (); }
	@Override public String getFullName () { return getName (); }
	@Override public String getClasspathName () { return getName (); }
	@Override public String getShortClasspathName () { return getName (); }
	@Override public AndroidVersion getVersion () { return version; }
	/**
	 * Null when build.prop lacks ro.build.version.release or could not be read.
	 */
	@Override public String getVersionName () { return properties.get ("ro.build.version.release"); }
	@Override public int getRevision () { return 1; }
	@Override public boolean isPlatform () { return true; }
	@Override public IAndroidTarget getParent () { return null; }
	@Override public BuildToolInfo getBuildToolInfo () { return null; }
	@Override public List<String> getBootClasspath () { return Collections.emptyList (); }
	@Override public List<OptionalLibrary> getOptionalLibraries () { return Collections.emptyList (); }
	@Override public List<OptionalLibrary> getAdditionalLibraries () { return Collections.emptyList (); }
	@Override public boolean hasRenderingLibrary () { return true; }
	@Override public File[] getSkins () { return new File[0]; }
	@Override public File getDefaultSkin () { return null; }
	@Override public String[] getPlatformLibraries () { return new String[0]; }
	@Override public String getProperty (String name) { return properties.get (name); }
	/**
	 * Returns the same map that getProperty reads, not a copy.
	 */
	@Override public Map<String, String> getProperties () { return properties; }
	/**
	 * Compares API levels only: a level 28 target runs on targets of level 28 or higher.
	 */
	@Override public boolean canRunOn (IAndroidTarget target) { return target.getVersion ().getApiLevel () >= version.getApiLevel (); }
	/**
	 * With level 28, this gives "embedded-28".
	 */
	@Override public String hashString () { return "embedded-" + version.getApiLevel (); }
	/**
	 * Orders by AndroidVersion alone, so two targets with the same version compare equal.
	 */
	@Override public int compareTo (IAndroidTarget target) { return version.compareTo (target.getVersion ()); }
}
