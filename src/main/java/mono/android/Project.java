/*
 * Holds the per-project state a designer host works with: file paths, application info, library
 * jars, submitted Java classes and managed assemblies, and a two-way table between resource names
 * and integer ids. The constructor registers the project with HostProcessConnection, and unload
 * removes it again. Host messages go through processMessage, which creates sessions, updates
 * application info, swaps jar, class or assembly sets, or reloads ids from R.txt. Resource ids
 * come from three sources: values read from R.txt, fallback ids counted up from 1000 for unknown
 * names of other types, and generated ids for unknown ID-type names counted up from 0x7FFF0000.
 */
package mono.android;

import com.android.ide.common.rendering.api.ResourceNamespace;
import com.android.ide.common.rendering.api.ResourceReference;
import com.android.ide.common.symbols.Symbol;
import com.android.ide.common.symbols.SymbolIo;
import com.android.ide.common.symbols.SymbolTable;
import com.android.resources.ResourceType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;
import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *
 * Represents an unloadable project context for the Android designer.
 *
 */
public class Project extends MessageListener {

	private String id;

	private ArrayList<DesignerSession> sessions = new ArrayList<DesignerSession>();

	private String resourcesPath;
        private String assetsPath;
	private String androidFolderPath;
	private String appName;
	private String appIcon;
	private String appPackage;
	private String packageName;
        private String packageNamingPolicy;

	/**
	 * Last fallback id handed out by getResourceId; it is pre-incremented, so the first fallback
	 * is 1001.
	 */
	private int resourceIdCount = 1000;

	private ImmutableList<String> extraJars; // .jar files for user java code

	private final FileSystemAssetRepository assetRepository;

	/**
	 * Starts empty and is replaced as a whole by each SetAssemblies message.
	 */
	private Map<String, Object> assemblies = Collections.emptyMap();

	private List<JcwGenerator.JcwPeer> jcwPeers = Collections.emptyList();

	/**
	 * Starts empty and is replaced as a whole by each SetJavaClasses message; values are class
	 * bytes keyed by name.
	 */
	private Map<String, byte[]> extraClasses = Collections.emptyMap();

	// maps a resource id value to its resource reference
	private final Map<Integer, ResourceReference> resIdValueToNameMap = new HashMap<>();

	/**
	 * Maps type, then name, to id; it is filled by R.txt loading and by fallback registration, and
	 * resIdValueToNameMap is its reverse.
	 */
	private final Map<ResourceType, Map<String, Integer>> resourceValueMap = new HashMap<>();

	/**
	 * Name-to-id and id-to-name tables for generated ID-type values; both are only changed while
	 * holding the dynamicIds lock.
	 */
	private final Map<String, Integer> dynamicIds = new HashMap<>();
	private final Map<Integer, String> revDynamicIds = new HashMap<>();
	/**
	 * Generated ids are pre-incremented from this seed, so the first one is 0x7FFF0001.
	 */
	private static final int DYNAMIC_ID_SEED_START = 0x7FFF0000;
	private int dynamicSeed = DYNAMIC_ID_SEED_START;

	public Project(
	        String id,
	        String resourcesPath,
	        String assetsPath,
	        String androidFolderPath,
	        String appName,
	        String appIcon,
	        String appPackage,
	        String[] extraJars)
	{
		super(true);

		this.id = id;
		this.resourcesPath = resourcesPath;
			this.assetsPath = assetsPath;
		this.androidFolderPath = androidFolderPath;
		this.appName = appName;
		this.appIcon = appIcon;
		this.appPackage = appPackage;

		// ImmutableList.copyOf rejects a null array or null elements with a NullPointerException.
		this.extraJars = ImmutableList.copyOf(extraJars);

		assetRepository = new FileSystemAssetRepository(this);

		this.packageNamingPolicy = packageNamingPolicy;

		// Registration comes last, after every field above has been assigned.
		HostProcessConnection.addListener(this);
	}

	@Override
	public String toString() {
		return String.format("Project(%s/%s)", appName, id);
	}

	public synchronized void unload() {
		// The listener is removed before dispose, so no further messages reach this project.
		HostProcessConnection.removeListener(this);
		this.dispose();
	}

	String createSession(
	        String layoutXml,
	        Map<String, Object> parameters,
	        String[] projectResources,
	        String frameworkResources)
	        throws DesignerException {

		String sessionId = AndroidDesignerHost.NewId("Session");
		DesignerSession session = new DesignerSession(sessionId, this);
		// initialize runs before the session is stored, so if it throws DesignerException the
		// session is never added to the list.
		session.initialize(parameters, projectResources, frameworkResources);
		sessions.add(session);
		return sessionId;
	}

	public synchronized void removeSession(DesignerSession session) {
		if (this.sessions != null) {
			sessions.remove(session);
		}
	}

	private void setApplicationInfo(String appName, String appIcon, String appPackage) {
		this.appName = appName;
		this.appIcon = appIcon;
		this.appPackage = appPackage;
	}

	public String getAppName() {
		return this.appName;
	}

	public String getAppIcon() {
		return this.appIcon;
	}

	public Collection<String> getExtraJars() {
		return extraJars;
	}

	public FileSystemAssetRepository getAssetRepository() {
		return assetRepository;
	}

	@Override
	public BinaryMessage processMessage(BinaryMessage message) throws Exception {

		// Messages are dispatched by name; only CreateSession returns a response carrying data,
		// and the others fall through to the plain response at the end.
		if (message.getName().equals("CreateSession")) {
			String layoutXml = (String) message.getArgument("LayoutXml");

			@SuppressWarnings("unchecked")
			Map<String, Object> parameters = (Map<String,Object>) message.getArgument("Parameters");

			Object[] projectResources = (Object[]) message.getArgument("SerializedProjectResourceFiles");
			// Copying with String[].class turns the Object[] into a String[]; an element that is
			// not a String raises ArrayStoreException.
			String[] projectResourceFiles = Arrays.copyOf(projectResources, projectResources.length, String[].class);
			String frameworkResources = (String) message.getArgument("SerializedFrameworkResourceFile");

			BinaryMessage response = message.createResponse();
			response.addArgument("SessionId", createSession(layoutXml, parameters, projectResourceFiles, frameworkResources));
			return response;
		}

		else if (message.getName().equals("Unload")) {
			unload();
		}

		else if (message.getName().equals("SetApplicationInfo")) {
			setApplicationInfo(
			    (String) message.getArgument("Name"),
			    (String) message.getArgument("Icon"),
			    (String) message.getArgument("Package"));
		}

		else if (message.getName().equals("UpdateResourceIds")) {
			updateResourceIds();
		}

		else if (message.isMessage("ReloadLibraryProjects")) {
			Object[] extraJars = (Object[]) message.getArgument("ExtraJars");
			// Replaces the jar list; callers already holding the previous list keep their copy.
			this.extraJars = ImmutableList.copyOf(Arrays.copyOf(extraJars, extraJars.length, String[].class));
		}

		else if (message.isMessage("SetJavaClasses")) {
			Map<String, Object> classes = (Map<String, Object>) message.getArgument("JavaClasses");
			// transformValues yields a lazy view, so each value is cast to byte[] when it is read,
			// and a wrong type fails at lookup rather than here.
			this.extraClasses = Collections.unmodifiableMap(Maps.transformValues(classes, o -> (byte[])o));
			HostProcessConnection.logInfo("Submitted a new set of Java classes");
		}

		else if (message.isMessage("SetAssemblies")) {
			assemblies = (Map<String, Object>)message.getArgument("AssembliesContent");
			assemblies = Collections.unmodifiableMap(assemblies);

			String jcwPeersJson = (String) message.getArgument("JcwPeers");
			// If the JSON is null or empty, the peers from the previous submission are kept.
			if (jcwPeersJson != null && !jcwPeersJson.isEmpty())
			{
				Gson gson = new Gson();
				jcwPeers =
					Arrays.asList(
						gson.fromJson(jcwPeersJson, JcwGenerator.JcwPeer[].class));
			}

			HostProcessConnection.logInfo("Submitted a new closure of managed assemblies");
		}

		return message.createResponse();

	}

	@Override
	public String getTarget() {
		return this.id;
	}

	public String getNamespace() {
		// With no package set, the namespace ends in "/res/" because getProjectPackageName returns
		// an empty string.
		return String.format("http://schemas.android.com/apk/res/%1$s", this.getProjectPackageName());
	}

	private void updateResourceIds() {

		Path rDotTxtPath = getRDotTxtPath();
		if (!Files.exists(rDotTxtPath)) {
			HostProcessConnection.logWarning("Could not find R.txt");
			return;
		}

		try {
			// Entries read here are added on top of existing ones; names already present are
			// overwritten, and names missing from the new file stay registered.
			SymbolTable table = SymbolIo.readFromAapt(rDotTxtPath.toFile(), null);
			for (Symbol symbol : table.getSymbols().values()) {
				try {
					int value = symbol.getIntValue();
					registerCompiledResource(symbol.getResourceType(), symbol.getName(), value);
				} catch (UnsupportedOperationException e) {
					// Skip symbols that have no single int value
				}
			}
		} catch (IOException e) {
			HostProcessConnection.logError("Could not read R.txt");
			HostProcessConnection.logError(e);
		}
	}

	/**
	 * For a non-ID type with an unknown name and resourceIdCount at 1000, 1001 is registered and
	 * returned; later calls for that name find 1001 in the map. ID-type names never reach this
	 * fallback because getResourceIdInternal always supplies a generated id for them.
	 */
	public synchronized Integer getResourceId(ResourceType type, String resourceName) {
		Integer result = getResourceIdInternal(type, resourceName);

		if (result != null) {
			return result;
		} else {
			registerCompiledResource(type, resourceName, ++resourceIdCount);

			return resourceIdCount;
		}
	}

	/**
	 * Returns null only for a non-ID type whose name is not registered; ID-type lookups fall back
	 * to getDynamicId whether or not the type has a map yet.
	 */
	private Integer getResourceIdInternal(ResourceType type, String resourceName) {

		if (resourceValueMap != null) {
			Map<String, Integer> map = resourceValueMap.get(type);
			if (map != null) {
				Integer result = map.get(resourceName);

				if (result == null && ResourceType.ID == type) {
					return getDynamicId(resourceName);
				}
				return result;
			} else if (ResourceType.ID == type) {
				return getDynamicId(resourceName);
			}
		}

		return null;
	}

	/**
	 * Adds to both directions of the table; when two names share a value, the reverse entry points
	 * to the name registered last.
	 */
	private void registerCompiledResource(ResourceType type, String name, int value) {

		Map<String, Integer> dataMap = resourceValueMap.get(type);

		if (dataMap == null) {
			dataMap = new HashMap<String, Integer>();
			resourceValueMap.put(type, dataMap);
		}

		dataMap.put(name, value);

		// Every registered reference uses the RES_AUTO namespace, whatever its source.
		ResourceReference ref = new ResourceReference(ResourceNamespace.RES_AUTO, type, name);

		resIdValueToNameMap.put(value, ref);
	}

	public Object loadView(
	        String className,
	        @SuppressWarnings("rawtypes") Class[] constructorSignature,
	        Object[] constructorArgs)
	        throws Exception {

		System.out.println("TODO: loadView");
		return null;

	}

	/**
	 * Compiled and fallback ids are checked first, then generated ID-type values; null is returned
	 * when neither table knows the value.
	 */
	public synchronized ResourceReference resolveResourceId(int resId) {
		ResourceReference result = null;
		if (this.resIdValueToNameMap != null) {
			result = resIdValueToNameMap.get(resId);
		}

		if (result == null) {
			String resourceName = revDynamicIds.get(resId);
			if (resourceName != null) {
				result = new ResourceReference(ResourceNamespace.RES_AUTO, ResourceType.ID, resourceName);
			}
		}

		return result;
	}

	/**
	 * The first unknown name, say "foo", gets 0x7FFF0001, the next new name gets 0x7FFF0002, and a
	 * repeat lookup of "foo" returns its stored value.
	 */
	private Integer getDynamicId(String resourceName) {
		// ids not found in R.txt get a generated value
		synchronized (dynamicIds) {

			Integer result = dynamicIds.get(resourceName);
			if (result == null) {
				result = ++dynamicSeed;
				dynamicIds.put(resourceName, result);
				revDynamicIds.put(result, resourceName);
			}

			return result;
		}
	}

	public Path getRDotTxtPath() {
		// R.txt is expected in the parent of the android folder.
		return Paths.get(this.androidFolderPath, "..", "R.txt");
	}

	public Path getMonoAndroidJarPath(int targetApiLevel) {
		// Resolves the framework directory for the given API level, then the mono.android.jar
		// inside it.
		return AndroidDesignerHost.getXaFrameworks()
		        .resolvePathForApiLevel(targetApiLevel, "v8.0")
		        .resolve("mono.android.jar");
	}

	public Path getMonoAndroidRuntimeJarPath() {
		return Paths.get(
		        AndroidDesignerHost.getXamarinAndroidSdkRuntimePath(),
		        "java_runtime.jar");
	}

	public Path getResourcesPath() {
		return Paths.get(this.resourcesPath);
	}

        public Path getAssetsPath() {
            return Paths.get(this.assetsPath);
        }


	public String getProjectPackageName() {
		// A null package is reported as an empty string, never as null.
		return (appPackage != null ? appPackage : "");
	}

	public Map<String, Object> getAssemblies() {
		return this.assemblies;
	}

	public List<JcwGenerator.JcwPeer> getJcwPeers() { return jcwPeers; }

	public Map<String, byte[]> getExtraClasses() { return extraClasses; }

	public String getPackageNamingPolicy() {
		return packageNamingPolicy;
	}
}
