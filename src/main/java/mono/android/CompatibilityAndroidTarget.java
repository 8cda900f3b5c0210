/*
 * Wraps an existing Android SDK target but reports a different API level. Location, paths, files,
 * vendor, properties, build tools and boot classpath come from the delegate. The version is a new
 * AndroidVersion built from the given level. Identity queries return fixed values, while the name,
 * library, skin, property and comparison queries throw UnsupportedOperationException.
 */
package mono.android;

import com.android.sdklib.AndroidVersion;
import com.android.sdklib.BuildToolInfo;
import com.android.sdklib.IAndroidTarget;
import com.android.sdklib.OptionalLibrary;
import com.android.sdklib.SdkVersionInfo;

import java.io.File;
import java.util.List;
import java.util.Map;

public class CompatibilityAndroidTarget implements IAndroidTarget
{
	IAndroidTarget delegateTarget;
	AndroidVersion androidVersion;
	public CompatibilityAndroidTarget(IAndroidTarget delegateTarget,int apiLevel) {
		this.delegateTarget = delegateTarget;
		// The null codename marks a non-preview version at apiLevel.
		androidVersion = new AndroidVersion(apiLevel,null);
	}

	@Override
	public AndroidVersion getVersion() {
		return androidVersion;
	}
	
	/**
	 * Uses the SDK's release name for the level and falls back to the number itself, e.g. "99" for
	 * a level the table does not know.
	 */
	public String getVersionName()
	{
		int level = androidVersion.getApiLevel();
		String versionName = SdkVersionInfo.getAndroidName(level);
		if (versionName == null)
			versionName = Integer.toString(level);
		return versionName;
	}
	
	@Override
	public String getLocation() {
		return delegateTarget.getLocation();
	}

	@Override
	public String getPath(int pathId) {
		return delegateTarget.getPath(pathId);
	}

	@Override
	public File getFile(int pathId) {
		return delegateTarget.getFile(pathId);
	}

	@Override
	public String getVendor() {
		return delegateTarget.getVendor();
	}

	@Override
	public Map<String, String> getProperties() {
		return delegateTarget.getProperties();
	}

	@Override
	public BuildToolInfo getBuildToolInfo() {
		return delegateTarget.getBuildToolInfo();
	}

	@Override
	public List<String> getBootClasspath() {
		return delegateTarget.getBootClasspath();
	}

	public boolean hasRenderingLibrary() {
		return true;
	}

	/**
	 * Built from the API level alone, e.g. level 21 gives compat-target21.
	 */
	public String hashString() {
		return "compat-target" + androidVersion.getApiLevel();
	}

	public IAndroidTarget getParent() {
		return null;
	}

	public boolean isPlatform() {
		return true;
	}

	public int getRevision() {
		return 1;
	}
	
	/**
	 * Throws, and the four methods below that return getName() throw the same way.
	 */
	public String getName() {
		throw new UnsupportedOperationException();
	}

	public String getFullName() {
		return getName();
	}

	public String getClasspathName() {
		return getName();
	}

	public String getShortClasspathName() {
		return getName();
	}

	public String getDescription() {
		return getName();
	}

	public List<OptionalLibrary> getOptionalLibraries() {
		throw new UnsupportedOperationException();
	}

	public List<OptionalLibrary> getAdditionalLibraries() {
		throw new UnsupportedOperationException();
	}

	public File[] getSkins() {
		throw new UnsupportedOperationException();
	}

	public File getDefaultSkin() {
		throw new UnsupportedOperationException();
	}

	public String[] getPlatformLibraries() {
		throw new UnsupportedOperationException();
	}

	public String getProperty(String name) {
		throw new UnsupportedOperationException();
	}

	public boolean canRunOn(IAndroidTarget target) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Comparing or sorting this target throws.
	 */
	@Override
	public int compareTo(IAndroidTarget target) {
		throw new UnsupportedOperationException();
	}
}
