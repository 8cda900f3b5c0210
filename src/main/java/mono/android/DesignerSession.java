/*
 * Hosts one layout-preview session driven by named messages from a host process, turning layout
 * XML and resources into PNG bytes and view-tree data. processMessage dispatches each request;
 * Initialize has to arrive first, because it sets the configuration, resource resolver, layout
 * library and image provider that the load and render paths read. Load builds a persistent
 * RenderSession, and RenderLayout re-renders it after applying stored scroll offsets, then returns
 * the image with a nested map of view bounds. RenderXml and RenderDrawable build short-lived
 * sessions of their own. Most layout work is routed through the broker's executeInMonoDroidContext
 * or computeInMonoDroidContext, and a static lock shared by all sessions guards layout-library
 * switching and the framework resource cache.
 */
package mono.android;

import com.android.ide.common.rendering.api.DrawableParams;
import com.android.ide.common.rendering.api.HardwareConfig;
import com.android.ide.common.rendering.api.IImageFactory;
import com.android.ide.common.rendering.api.RenderSession;
import com.android.ide.common.rendering.api.ResourceNamespace;
import com.android.ide.common.rendering.api.ResourceReference;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.rendering.api.ResourceValueImpl;
import com.android.ide.common.rendering.api.Result;
import com.android.ide.common.rendering.api.SessionParams;
import com.android.ide.common.rendering.api.ViewInfo;
import com.android.ide.common.resources.ResourceResolver;
import com.android.ide.common.resources.ResourceValueMap;
import com.android.ide.common.resources.configuration.FolderConfiguration;
import com.android.ide.common.resources.configuration.ResourceQualifier;
import com.android.resources.Density;
import com.android.resources.ResourceType;
import com.android.resources.ResourceUrl;
import com.android.tools.idea.layoutlib.LayoutLibrary;
import com.android.tools.idea.layoutlib.RenderParamsFlags;
import com.google.common.collect.ImmutableMap;
import com.objectplanet.image.PngEncoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DesignerSession extends MessageListener {

	/**
	 * Returned by renderInternal in place of an image when nothing is encoded, which happens under
	 * indirect rendering or layout-only mode.
	 */
	static final byte[] EMPTY_BYTE_ARRAY = new byte[0];
	/**
	 * Passed as the timeout argument of RenderSession.render in renderInternal.
	 */
	static final long DEFAULT_LOCK_TIMEOUT = 250;
	/**
	 * Static, so it is shared by every session: it serializes the layout-library switch in
	 * initialize and the whole of getSerializedResources, including the framework cache and the
	 * global reader mode.
	 */
	static final Object layoutLibInitLock = new Object();

	/**
	 * Returned by getTarget and passed as the session id when reporting progress.
	 */
	String id;
	/**
	 * Created by loadInternal and replaced on each load. render, findView and the property and
	 * scroll methods all dereference it, so they need a successful load first.
	 */
	RenderSession session;

	ResourceResolver renderResources;
	Map <ResourceType, ResourceValueMap> projectResourcesMap;
	Map <ResourceType, ResourceValueMap> frameworkResourcesMap;
	/**
	 * Filled only by RegisterXaml messages, keyed by the XamlId argument; a repeated id overwrites
	 * the earlier XAML.
	 */
	Map<String, String> xamlResourcesMap;

	String theme;
	boolean isProjectTheme;
	boolean forceNoDecor;
	boolean layoutOnly;

	int screenWidth;
	int screenHeight;
	Density density;
	float xdpi;
	float ydpi;
	int minSdkVersion;
	int targetSdkVersion;
	/**
	 * Starts at 0, so the first initialize with a nonzero level always looks up and assigns a
	 * layout library.
	 */
	int renderingSdkVersion;
	FolderConfiguration defaultConfig;

	LayoutLibrary layoutLibrary;
	SessionProjectCallback projectCallback;

	/**
	 * Keyed by view id, which findView compares against each ViewInfo cookie. The stored values
	 * are only pushed to views inside updateScrollOffsets, and only while offsetsChanged is true.
	 */
	Map<String, Integer> scrollXOffsets;
	Map<String, Integer> scrollYOffsets;
	boolean offsetsChanged;

	HardwareConfig hardwareConfig;

	RenderSessionHelper renderSessionHelper;
	Project project;

	/**
	 * Chosen on each loadInternal from surfaceImageFactory, fixedImageFactory or
	 * imageProviderFactory. renderInternal releases its images only when it is an IImageProvider.
	 */
	IImageFactory currentImageFactory;
	/**
	 * Sized to the session screen and replaced on each initialize; the previous provider is
	 * disposed after the swap.
	 */
	IImageProvider imageProviderFactory;
	IImageFactory fixedImageFactory;

	/**
	 * Stays null when indirect rendering is unavailable or its lookup threw;
	 * indirectRenderingEnabled checks it.
	 */
	IImageProvider surfaceImageFactory;

	boolean enableCustomComponents;
	boolean isXamarinFormsDesigner;
	boolean useIndirectRendering;

	public DesignerSession (String id, Project project) {
		super (true);

		this.id = id;
		this.project = project;
		this.enableCustomComponents = AndroidDesignerHost.getDefaultEnableCustomComponents ();

		// Registration lets the host route messages to processMessage; unload removes it again.
		HostProcessConnection.addListener (this);

		this.renderSessionHelper = new RenderSessionHelper ();
		this.projectCallback = new SessionProjectCallback (project, this);
		this.scrollXOffsets = new HashMap<String, Integer> ();
		this.scrollYOffsets = new HashMap<String, Integer> ();
		this.xamlResourcesMap = new HashMap<String, String> ();

		fixedImageFactory = new FixedImageFactory ();
		initializePlatformSpecific ();
	}

	/**
	 * Asks for an indirect-rendering provider under this session's id. Any Throwable is only
	 * logged, so a failure leaves surfaceImageFactory null and the session falls back to ordinary
	 * image factories.
	 */
	void initializePlatformSpecific () {
		try {
			surfaceImageFactory = IndirectRenderingHelper.tryGetIndirectRenderingImageProvider (getTarget ());
		} catch (Throwable ex) {
			HostProcessConnection.logError (ex);
		}

		if (surfaceImageFactory == null)
			HostProcessConnection.logInfo ("No indirect rendering available");
		else
			HostProcessConnection.logInfo ("Indirect rendering available");
	}

	@Override
	public String toString () {
		return String.format ("DesignerSession(%s for %s)", this.id, this.project.toString ());
	}

	/**
	 * Every key read below through a primitive cast must be present, because unboxing a null
	 * throws NullPointerException. "qualifiers" is optional, and "indirectRenderingScreen" is read
	 * only when an indirect provider exists.
	 */
	public void initialize (Map <String,Object> parameters, String [] projectResourceFiles, String frameworkResourceFile) throws DesignerException
	{
		defaultConfig = FolderConfiguration.createDefault();
		Map <String,String> qualifiers = (Map <String,String>) parameters.get ("qualifiers");
		if (qualifiers != null) {
			// Incoming qualifiers are matched by the simple class name of each default qualifier.
			// For example, an entry "ScreenOrientationQualifier" → "land" is passed to that
			// qualifier's checkAndSet, which applies it to defaultConfig.
			for (ResourceQualifier qualifier : defaultConfig.getQualifiers ()) {
				String qualifierValue = qualifiers.get (qualifier.getClass ().getSimpleName ());
				if (qualifierValue == null)
					continue;

				qualifier.checkAndSet (qualifierValue, defaultConfig);
			}
		}

		int apiLevel = (int)parameters.get ("renderingSdkVersion");

		// The layout library is switched only when the API level changes. The helper context is
		// cleared under the shared lock, so no other session can swap libraries at the same time.
		if (apiLevel != renderingSdkVersion) {
			synchronized (layoutLibInitLock) {
				renderSessionHelper.clearContext ();
				AndroidTarget androidTarget = AndroidDesignerHost.getAndroidTarget (apiLevel);

				// Throwing here leaves renderingSdkVersion and layoutLibrary at their previous
				// values.
				if (androidTarget == null)
					throw new DesignerException ("Android version not installed");

				layoutLibrary = androidTarget.getLayoutLibrary ();
				HostProcessConnection.logInfo (String.format ("Changing layoutlib, from %d to %d\n", renderingSdkVersion, apiLevel));
				renderingSdkVersion = apiLevel;
			}
		}

		HostProcessConnection.reportProgress (id, ProgressKind.RETRIEVING_RENDERER_CONFIGURATION);
		// Looks the target up again for the level now in effect, whether or not a switch just
		// happened.
		AndroidTarget target = AndroidDesignerHost.getAndroidTarget (renderingSdkVersion);
		if (target == null) {
			throw new DesignerException ("The Android SDK API " + renderingSdkVersion + " could not be loaded. " +
				"This may be caused by an incomplete or corrupted installation " +
				"of the Android SDK. Please try reinstalling the Android SDK. If the problem persists, " +
				"please contact Acme Support.");
		}

		// Project resources are parsed fresh on every initialize; framework resources come from
		// the cache when their file name has been seen before.
		projectResourcesMap = getSerializedResources (projectResourceFiles, true, false).getResourceMap ();
		frameworkResourcesMap = getSerializedResources (new String [] { frameworkResourceFile }, false, true).getResourceMap ();

		SampleDataResourceRepository sampleDataResourceRepository = SampleDataResourceRepository.createDefault ();

		theme = (String)parameters.get ("theme");
		isProjectTheme = (boolean)parameters.get ("isProjectTheme");
		forceNoDecor = (boolean)parameters.get ("forceNoDecor");
		layoutOnly = (boolean)parameters.get ("layoutOnly");
		isXamarinFormsDesigner = (boolean)parameters.get ("isXamarinFormsDesigner");
		useIndirectRendering = (boolean)parameters.get ("useIndirectRendering");

		density = Density.valueOf((String)parameters.get ("density"));
		screenWidth = (int)parameters.get ("screenWidth");
		screenHeight = (int)parameters.get ("screenHeight");
		xdpi = (float)parameters.get ("xdpi");
		ydpi = (float)parameters.get ("ydpi");
		minSdkVersion = (int)parameters.get ("minSdkVersion");
		targetSdkVersion = (int)parameters.get ("targetSdkVersion");

		// Screen size, orientation and roundness come from defaultConfig, so the qualifiers
		// applied above reach the device configuration used for rendering.
		hardwareConfig = new HardwareConfig(screenWidth, screenHeight, density, xdpi, ydpi,
			defaultConfig.getScreenSizeQualifier ().getValue (),
			defaultConfig.getScreenOrientationQualifier ().getValue (),
			defaultConfig.getScreenRoundQualifier ().getValue (),
			false);

		// Framework, project and sample data are exposed under the ANDROID, RES_AUTO and TOOLS
		// namespaces. The theme name is looked up as a style in the project namespace when
		// isProjectTheme is set, and in the framework namespace otherwise.
		renderResources = ResourceResolver.create(ImmutableMap.of(ResourceNamespace.ANDROID, frameworkResourcesMap,
		                                                          ResourceNamespace.RES_AUTO, projectResourcesMap,
		                                                          ResourceNamespace.TOOLS, sampleDataResourceRepository.getResourceMap()),
		                                          new ResourceReference(isProjectTheme ? ResourceNamespace.RES_AUTO : ResourceNamespace.ANDROID, ResourceType.STYLE, theme));
		renderResources.setLogger (new MyLayoutLog ());
		projectCallback.setResourceResolver (renderResources);

		// Forces the next render to push the stored scroll offsets again.
		offsetsChanged = true;

		// The old provider is held aside and disposed only after the field points at the new one.
		IImageProvider imageFactory = imageProviderFactory;
		imageProviderFactory = AndroidDesignerHost.getImageFactory ().getImageProvider (screenWidth, screenHeight);

		if (imageFactory != null)
			imageFactory.dispose ();

		if (surfaceImageFactory != null) {
			int displayId = (int)parameters.get ("indirectRenderingScreen");
			surfaceImageFactory.displayChanged (displayId);
		}
	}

	/**
	 * Holds at most five framework repositories, shared across sessions and keyed by file name
	 * only, not by full path.
	 */
	static final Map<String, SerializedResourceRepository> cachedFrameworkResources = new LRUCache<String, SerializedResourceRepository> (5);

	private SerializedResourceRepository getSerializedResources (String [] filePaths, boolean isProject, boolean isFramework)
	{
		synchronized (layoutLibInitLock) {
			SerializedResourceRepository repository = null;

			// Only the first path names the cache entry, so filePaths must hold at least one
			// element.
			String resourceName = Paths.get (filePaths[0]).getFileName ().toString ();
			if (isFramework && (repository = cachedFrameworkResources.get (resourceName)) != null)
				return repository;

			// Sets a global reader mode before parsing, which is one reason the whole method runs
			// under the shared lock.
			ResourceTypeReaders.setFrameworkMode (isFramework);
			repository = new SerializedResourceRepository (isProject);

			for (String filePath : filePaths) {
				try {
					// A file that fails to parse is logged and skipped, and the repository keeps
					// whatever the other files supplied.
					repository.addResources (filePath);
				} catch (Exception ex) {
					HostProcessConnection.logError (String.format ("Could not parse resource file %s", filePath));
					HostProcessConnection.logError (ex);
				}
			}

			HostProcessConnection.logInfo (String.format ("We have retrieved %d resources", repository.size ()));

			// Only framework repositories are cached. Project repositories get the
			// constraint-layout workarounds instead, and are rebuilt on every call.
			if (isFramework) {
				cachedFrameworkResources.put (resourceName, repository);
			} else {
				repository.addConstraintLayoutParamsWorkarounds ();
			}

			return repository;
		}
	}

	/**
	 * Turns a failed layoutlib Result into a DesignerException that carries its exception and
	 * message.
	 */
	void checkRenderResultForError (Result result) throws DesignerException
	{
		if (!result.isSuccess ()) {
			throw DesignerException.fromThrowable (result.getException (), result.getErrorMessage ());
		}
	}

	public void load (final String layoutXml) throws Exception
	{
		// The load itself runs in the broker's context; this call only hands it over.
		projectCallback.getMonodroidBroker ().executeInMonoDroidContext (() -> loadInternal (layoutXml));
	}

	public void loadInternal (final String layoutXml) throws Exception
	{
		// The previous session is disposed before the new XML is parsed. A parse failure then
		// reaches the caller and leaves session null.
		if (session != null) {
			renderSessionHelper.tryDisposeSession (session);
			session = null;
		}

		LayoutParser parser = null;
		try {
			parser = LayoutParser.parseXml(layoutXml);
		} catch (Exception e) {
			e.printStackTrace ();
			throw e;
		}

		offsetsChanged = true;

		MyLayoutLog log = new MyLayoutLog ();

		// The parser is attached to the callback only while createSession runs, and is detached
		// right after.
		projectCallback.setParser (parser);
		SessionParams sessionParams = new SessionParams (parser, SessionParams.RenderingMode.NORMAL, "p1",
			hardwareConfig, renderResources, projectCallback,
			minSdkVersion, targetSdkVersion, log,
			renderingSdkVersion);

		sessionParams.setAppLabel (project.getAppName ());
		if (project.getAppIcon () != null)
			sessionParams.setAppIcon (resolveResource (project.getAppIcon ()));
		sessionParams.setExtendedViewInfoMode (true);
		sessionParams.setRtlSupport (true);

		sessionParams.setAssetRepository (project.getAssetRepository ());

		// Image factory priority: indirect rendering when requested and available, then the fixed
		// factory for the Forms designer, then the screen-sized provider.
		if (indirectRenderingEnabled ()) {
			currentImageFactory = surfaceImageFactory;
			HostProcessConnection.logInfo ("Indirect rendering enabled");
		} else if (isXamarinFormsDesigner)
			currentImageFactory = fixedImageFactory;
		else
			currentImageFactory = imageProviderFactory;

		sessionParams.setImageFactory (currentImageFactory);

		if (forceNoDecor || isXamarinFormsDesigner)
			sessionParams.setForceNoDecor();

		sessionParams.setFlag (RenderParamsFlags.FLAG_KEY_ENABLE_SHADOW, Boolean.TRUE);
		sessionParams.setFlag (RenderParamsFlags.FLAG_KEY_RENDER_HIGH_QUALITY_SHADOW, Boolean.TRUE);

		// The result is checked only at the end, so choreographer time and the early refresh are
		// attempted first; setChoreographerTime does nothing for a failed session.
		session = layoutLibrary.createSession (sessionParams);

		projectCallback.setParser (null);

		Result result = session.getResult ();

		setChoreographerTime (session);

		// With no stored offsets, indirect images are released right away. Otherwise that waits
		// for renderInternal's finally block, after the offsets have been applied.
		if (!hasScrollOffsets ()) {
			maybeRefreshEarly ();
		}

		checkRenderResultForError (result);
	}

	/**
	 * Rewrites the class-cast message for a non-container parent. For example,
	 * "android.widget.TextView cannot be cast to android.view.ViewGroup" becomes "Views of type
	 * android.widget.TextView can't contain child views". Other messages pass through unchanged,
	 * and null stays null.
	 */
	String formatError (String errorMessage)
	{
		if (errorMessage == null)
			return null;

		String expectedPrefix = " cannot be cast to android.view.ViewGroup";
		int prefixIndex = errorMessage.indexOf (expectedPrefix);
		if (prefixIndex != -1) {
			return "Views of type " + errorMessage.substring (0, prefixIndex) + " can't contain child views";
		}

		return errorMessage;
	}

	public void unload ()
	{
		if(session != null) {
			try {
				// A disposal failure is ignored, so unload always goes on to release the remaining
				// resources.
				projectCallback.getMonodroidBroker ().executeInMonoDroidContext (() -> renderSessionHelper.tryDisposeSession (session));
			} catch (Exception ex) {
				//IGNORE
			}

			session = null;
		}

		// After this, projectCallback is null, and any member that reaches the broker through it
		// can no longer be used on this instance.
		if(projectCallback != null){
			projectCallback.dispose ();
			projectCallback = null;
		}

		layoutLibrary = null;

		if (imageProviderFactory != null) {
			imageProviderFactory.dispose ();
			imageProviderFactory = null;
		}

		// Detaches the session from both the host connection and its project before disposing it.
		HostProcessConnection.removeListener (this);
		project.removeSession (this);
		this.dispose ();

		System.gc ();
	}

	public byte [] renderXml (final String layoutXml, final int width, final int height) throws Exception
	{
		return projectCallback.getMonodroidBroker ().computeInMonoDroidContext (() -> renderXmlInternal (layoutXml, width, height));
	}

	/**
	 * Renders with fixed medium density and 181 dpi, independent of the session's device settings.
	 * A first session measures the root view. If its right or bottom edge falls short of the
	 * requested size, the XML is laid out again at the root's own extent. For example, a 1000×800
	 * request whose root ends at right 600 and bottom 900 is redone at 600×900.
	 */
	public byte [] renderXmlInternal (final String layoutXml, final int width, final int height) throws Exception
	{
		LayoutParser parser = null;
		try {
			parser = LayoutParser.parseXml (layoutXml);
		} catch (Exception e) {
			e.printStackTrace ();
			throw new DesignerException ("Could not parse layout xml: " + e.getMessage ());
		}

		Density density = Density.MEDIUM;
		int xdpi = 181, ydpi = 181;
		MyLayoutLog log = new MyLayoutLog ();
		IImageProvider imageProvider = AndroidDesignerHost.getImageFactory ().getImageProvider (width, height);

		try {
			HardwareConfig hardwareConfig = new HardwareConfig(width, height, density, xdpi, ydpi,
				defaultConfig.getScreenSizeQualifier ().getValue (),
				defaultConfig.getScreenOrientationQualifier ().getValue (),
				defaultConfig.getScreenRoundQualifier ().getValue (),
				false);

			SessionParams sessionParams = new SessionParams (parser, SessionParams.RenderingMode.NORMAL, "p2",
				hardwareConfig, renderResources, projectCallback,
				minSdkVersion, targetSdkVersion, log,
				renderingSdkVersion);

			sessionParams.setForceNoDecor ();
			sessionParams.setImageFactory (imageProvider);
			sessionParams.setRtlSupport (true);

			RenderSession renderSession = layoutLibrary.createSession (sessionParams);

			setChoreographerTime (renderSession);

			List<ViewInfo> result = renderSession.getRootViews ();
			// Zero or several root views yield an empty array rather than an exception.
			if (result == null || result.size () != 1) {
				renderSessionHelper.tryDisposeSession (renderSession);
				return new byte [0];
			}

			int requiredHeight = result.get (0).getBottom ();
			int requiredWidth = result.get (0).getRight ();

			if (requiredHeight < height || requiredWidth < width) {
				parser = LayoutParser.parseXml (layoutXml);

				hardwareConfig = new HardwareConfig(requiredWidth, requiredHeight, density, xdpi, ydpi,
					defaultConfig.getScreenSizeQualifier ().getValue (),
					defaultConfig.getScreenOrientationQualifier ().getValue (),
					defaultConfig.getScreenRoundQualifier ().getValue (),
					false);

				sessionParams = new SessionParams (parser, SessionParams.RenderingMode.NORMAL, "p2",
					hardwareConfig, renderResources, projectCallback,
					minSdkVersion, targetSdkVersion, log,
					renderingSdkVersion);

				sessionParams.setForceNoDecor ();
				sessionParams.setRtlSupport (true);

				//Dispose old RenderSession
				renderSessionHelper.tryDisposeSession (renderSession);
				renderSession = layoutLibrary.createSession (sessionParams);

				setChoreographerTime (renderSession);
			}

			Result renderResult = renderSession.render ();
			if (!renderResult.isSuccess ())
				renderSessionHelper.tryDisposeSession (renderSession);
			checkRenderResultForError (renderResult);
			byte [] image = getImage (renderSession.getImage ());

			renderSessionHelper.tryDisposeSession (renderSession);

			return image;
		} finally {
			imageProvider.dispose ();
		}
	}

	public byte [] render () throws Exception
	{
		return projectCallback.getMonodroidBroker ().computeInMonoDroidContext (this::renderInternal);
	}

	public byte [] renderInternal () throws Exception
	{
		try {
			// Pending scroll offsets are pushed to the live views before rendering, so they show
			// up in this frame.
			updateScrollOffsets ();

			Result result = session.render(DEFAULT_LOCK_TIMEOUT, layoutOnly);
			checkRenderResultForError(result);

			// PNG bytes are produced only for direct rendering of a full frame; under indirect
			// rendering or layout-only mode the caller gets the empty array.
			return !indirectRenderingEnabled () && !layoutOnly
				? getImage (session.getImage ())
				: EMPTY_BYTE_ARRAY;
		} finally {
			// Runs even when render fails, so buffers held by the current provider are always
			// released.
			if (currentImageFactory instanceof IImageProvider) {
				((IImageProvider)currentImageFactory).releaseImages ();
			}
		}
	}

	public byte [] renderDrawable (String resourceName, boolean isFrameworkResource, int width, int height) throws Exception
	{
		return projectCallback.getMonodroidBroker ().computeInMonoDroidContext (() -> renderDrawableInternal(resourceName, isFrameworkResource, width, height));
	}

	public byte [] renderDrawableInternal (String resourceName, boolean isFrameworkResource, int width, int height) throws Exception
	{
		// Looks the name up first among DRAWABLE entries, then among MIPMAP entries of the chosen
		// set, and finally through the resolver. It returns null when all three miss, when
		// rendering fails, or when the result is not a BufferedImage.
		ResourceValue resourceValue = null;
		ResourceType resourceType = ResourceType.DRAWABLE;

		Map <ResourceType, ResourceValueMap> resourceMap = isFrameworkResource ? frameworkResourcesMap : projectResourcesMap;
		ResourceValueMap resourceValueMap = resourceMap.get (resourceType);

		if (resourceValueMap != null) {
			resourceValue = resourceValueMap.get (resourceName);
		}
		if (resourceValue == null) {
			resourceType = ResourceType.MIPMAP;
			resourceValueMap = resourceMap.get (resourceType);

			if (resourceValueMap != null) {
				resourceValue = resourceValueMap.get (resourceName);
			}
		}
		if (resourceValue == null) {
			resourceValue = renderResources.findResValue (resourceName, isFrameworkResource);
		}
		if (resourceValue== null) {
			return null;
		}

		// A provider sized to the requested width and height is used only for this drawable and
		// disposed in finally.
		IImageProvider imageProvider = AndroidDesignerHost.getImageFactory ().getImageProvider (width, height);

		try {
			MyLayoutLog log = new MyLayoutLog ();

			HardwareConfig hardwareConfig = new HardwareConfig (width, height, density, xdpi, ydpi,
				defaultConfig.getScreenSizeQualifier ().getValue (),
				defaultConfig.getScreenOrientationQualifier ().getValue (),
				defaultConfig.getScreenRoundQualifier ().getValue (),
				false);

			DrawableParams drawableParams = new DrawableParams (
				resourceValue, this, hardwareConfig, renderResources, projectCallback,
				minSdkVersion, targetSdkVersion, log);

			drawableParams.setForceNoDecor ();
			drawableParams.setImageFactory (imageProvider);
			drawableParams.setRtlSupport (true);

			Result result = layoutLibrary.renderDrawable (drawableParams);
			if (result == null || !result.isSuccess ())
				return null;

			Object resultData = result.getData ();
			if (!(resultData instanceof BufferedImage))
				return null;

			return getImage ((BufferedImage) resultData);

		} catch (Exception ex) {
			HostProcessConnection.logError (ex);
			return null;
		} finally {
			imageProvider.dispose ();
		}
	}

	/**
	 * Searches project resources only and returns the raw unresolved value string, or null when
	 * the type or name is absent.
	 */
	public String getResourceValue (ResourceType resourceType, String resourceName)
	{
		Map<String, ResourceValue> resourceValueMap = projectResourcesMap.get (resourceType);
		if(resourceValueMap == null)
			return null;

		ResourceValue resourceValue = resourceValueMap.get (resourceName);
		if(resourceValue == null)
			return null;

		return resourceValue.getValue ();
	}

	public ResourceValue resolveResource (String resourceParam)
	{
		ResourceUrl url = ResourceUrl.parse (resourceParam);
		ResourceNamespace namespace = ResourceNamespace.fromBoolean (url.isFramework());
		ResourceReference reference = new ResourceReference(namespace, url.type, url.name);
		ResourceValue resValue = new ResourceValueImpl (reference, null);

		return renderResources.resolveResValue (resValue);
	}

	/**
	 * One encoder per session, reused by every getImage call.
	 */
	PngEncoder enc = new PngEncoder (6, 1);

	/**
	 * An encoding IOException is only printed, and the caller receives whatever bytes were
	 * written, possibly none.
	 */
	public byte [] getImage (BufferedImage image)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream ();
		try {
			enc.encode (image, baos);
		} catch (IOException e) {
			e.printStackTrace ();
		}
		return baos.toByteArray ();
	}

	boolean indirectRenderingEnabled ()
	{
		// Needs both the caller's request and an available provider.
		return useIndirectRendering && surfaceImageFactory != null;
	}

	void maybeRefreshEarly ()
	{
		if (indirectRenderingEnabled ())
			surfaceImageFactory.releaseImages ();
	}

	/**
	 * Boot time and current time are set to the same instant, with a fixed elapsed frame time.
	 * Sessions that failed to create are left untouched.
	 */
	void setChoreographerTime (RenderSession session)
	{
		if (session.getResult ().isSuccess ()) {
			long currentTimeNs = System.nanoTime ();
			session.setSystemBootTimeNanos (currentTimeNs);
			session.setSystemTimeNanos (currentTimeNs);
			session.setElapsedFrameTimeNanos (500000000L); /* Half a second */
		}
	}

	ViewInfo findView (String ID) {
		return findView (session.getRootViews (), ID);
	}

	/**
	 * A depth-first search that returns the first view whose cookie equals ID. A view with a null
	 * cookie is skipped together with its whole subtree.
	 */
	ViewInfo findView (List<ViewInfo> infos, String ID) {
		for (ViewInfo info : infos) {
			Object cookieObj = info.getCookie ();
			if (cookieObj == null)
				continue;

			if (cookieObj.equals (ID))
				return info;

			ViewInfo match = findView (info.getChildren (), ID);
			if (match != null)
				return match;
		}

		return null;
	}

// CODE FOR GET-OBJECT-DATA
	Map<String, Object> getRootViewData () {
		// Only the first root view is reported. The result stays null when there are no roots or
		// when the host reports the "norenderdata" reason.
		Map<String, Object> result = null;
		if (session.getRootViews () != null && session.getRootViews ().size () != 0
				&& !HostProcessConnection.shouldOoopsForReason ("norenderdata"))
			result = getViewData (session.getRootViews ().get (0));

		return result;
	}

	/**
	 * Children without a cookie are dropped with their descendants. An empty result becomes null
	 * so that getViewData omits the "Children" key.
	 */
	ArrayList<Map<String, Object>> getViews (List<ViewInfo> infos) {
		ArrayList<Map<String, Object>> res = new ArrayList<Map <String, Object>> ();
		for (ViewInfo info : infos) {
			if (info.getCookie () == null)
				continue;
			res.add (getViewData (info));
		}

		if (res.size () > 0)
			return res;
		else
			return null;
	}

	Map<String, Object> getViewData (ViewInfo info)
	{
		Map <String, Object> result = new HashMap <String, Object> ();

		Object viewObj = info.getViewObject ();
		Object cookieObj = info.getCookie ();

		result.put ("Class", getViewClassName (info));
		// Id is filled only when the cookie is a String, and is null otherwise.
		result.put ("Id", cookieObj instanceof String ? cookieObj : null);
		result.put ("Left", info.getLeft ());
		result.put ("Top", info.getTop ());
		result.put ("Right", info.getRight ());
		result.put ("Bottom", info.getBottom ());
		result.put ("Exception", renderSessionHelper.retrieveException (viewObj));
		result.put ("OriginalClassName", renderSessionHelper.retrieveOriginalClassName (viewObj));

		ArrayList<Map<String, Object>> children = getViews (info.getChildren ());
		if (children != null)
			result.put ("Children", children);

		return result;
	}

	String getViewClassName (ViewInfo info) {
		String className = info.getClassName ();

		// AppCompat widget names are reported as their framework widget equivalents.
		if (AppCompatHelper.isAppCompatWidgetName (className))
			className = AppCompatHelper.getFrameworkWidgetForAppCompatWidget (className);

		return className;
	}

// END GET-OBJECT-DATA

// CODE FOR INVOKE-METHOD

	Object invokeViewMethod (String viewId, String methodName, Object[] args)
		throws SecurityException, NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, Exception
	{
		// viewId must match a view's cookie, or viewInfo is null. getMethod finds public methods
		// only, with exactly these parameter types. Integer, Boolean, Double and Float map to
		// primitives, so {5} finds setScrollX(int), while any other argument, a Long for instance,
		// is matched by its own class, and a null argument throws. The lookup runs on the caller's
		// thread; only the call itself moves to the broker context.
		ViewInfo viewInfo = findView(viewId);
		Object viewObject = viewInfo.getViewObject();

		Class<?> toInvokeClass = viewObject.getClass ();

		// Boxed numbers and booleans are matched against the primitive parameter types
		Class<?> [] argsDataType = new Class<?> [args.length];
		for (int i = 0; i < args.length; i++) {
			Class<?> dataType;

			if (args [i] instanceof Integer)
				dataType = int.class;
			else if (args [i] instanceof Boolean)
				dataType = boolean.class;
			else if (args [i] instanceof java.lang.Double)
				dataType = double.class;
			else if (args [i] instanceof java.lang.Float)
				dataType = float.class;
			else
				dataType = args [i].getClass ();

			argsDataType [i] = dataType;
		}

		Method toInvokeMethod = toInvokeClass.getMethod (methodName, argsDataType);
		return projectCallback.getMonodroidBroker ().computeInMonoDroidContext (() -> toInvokeMethod.invoke (viewObject, args));
	}

// END CODE FOR INVOKE-METHOD

// CODE FOR SET/GET-PROPERTIES
	void setProperty (String viewId, String attrName, String attrValue) {
		ViewInfo viewInfo = findView (viewId);
		session.setProperty (viewInfo, attrName, attrValue);
	}

	private void setProperties (String viewId, Map<String, Object> properties) {
		ViewInfo viewInfo = findView (viewId);

		// A null value is sent as an empty string, and each result's error message is passed to
		// logError.
		for (String property : properties.keySet ()) {
			String propertyValue = (String) properties.get (property);
			Result result = session.setProperty (viewInfo, property, propertyValue != null ? propertyValue : "");
			HostProcessConnection.logError(result.getErrorMessage());
		}
	}

	private Map<String, String> getProperties (String viewId, Object [] properties) {
		ViewInfo viewInfo = findView (viewId);

		Map<String, String> values = new HashMap <String, String> ();

		// Properties whose lookup fails are left out of the returned map instead of being
		// reported.
		for (Object property : properties) {
			Result result = session.getProperty (viewInfo, (String) property);

			if (result.isSuccess ())
				values.put ((String) property, (String) result.getData ());
		}

		return values;
	}

// END CODE FOR SET/GET-PROPERTIES

// SCROLL OFFSETS
	void setScrollX (String viewId, int offset) throws Exception {
		// Only records the offset and marks it dirty; the view changes at the next renderInternal.
		scrollXOffsets.put (viewId, offset);
		offsetsChanged = true;
	}

	void setScrollY (String viewId, int offset) throws Exception {
		scrollYOffsets.put (viewId, offset);
		offsetsChanged = true;
	}

	/**
	 * Replays every stored offset through invokeViewMethod, at most once per change. Ids whose
	 * view is gone are collected and removed from both maps after the loops, because removing
	 * while iterating a HashMap keySet throws ConcurrentModificationException. For example, X
	 * offsets {a:10, b:5} with no view "b" apply a's offset and drop b from both maps.
	 */
	void updateScrollOffsets () throws Exception {
		if (!offsetsChanged)
			return;

		// Cleared before replaying, so an exception from invokeViewMethod leaves the offsets
		// unreplayed until another change sets the flag again.
		offsetsChanged = false;

		ArrayList<String> toRemoveOffsets = null;
		for (String id : scrollXOffsets.keySet ()) {
			//FIXME: we basically do findViews in loop
			if (findView (id) == null) {
				if (toRemoveOffsets == null)
					toRemoveOffsets = new ArrayList<String> ();

				toRemoveOffsets.add (id);
				continue;
			}

			invokeViewMethod (id, "setScrollX", new Object[] { scrollXOffsets.get (id)});
		}

		for (String id : scrollYOffsets.keySet ()) {
			//FIXME: we basically do findViews in loop
			if (findView (id) == null) {
				if (toRemoveOffsets == null)
					toRemoveOffsets = new ArrayList<String> ();

				toRemoveOffsets.add (id);
				continue;
			}

			invokeViewMethod (id, "setScrollY", new Object[] { scrollYOffsets.get (id)});
		}

		if (toRemoveOffsets != null) {
			for (String id : toRemoveOffsets) {
				scrollXOffsets.remove (id);
				scrollYOffsets.remove (id);
			}
		}
	}

	private boolean hasScrollOffsets () {
		return scrollYOffsets.size () > 0 || scrollXOffsets.size () > 0;
	}
// END SCROLL OFFSETS

	@Override
	public BinaryMessage processMessage (BinaryMessage request) throws Exception
	{
		// Most branches lock on the current layoutLibrary object. Initialize runs without it, and
		// it is the branch that assigns layoutLibrary. Messages with no result, and unrecognized
		// ones, get an empty response.
		if (request.isMessage ("Unload")) {
			synchronized (layoutLibrary) {
				unload ();
			}
		}
		else
		if (request.isMessage ("Load")) {
			synchronized (layoutLibrary) {
				load ((String)request.getArgument ("LayoutXml"));
			}
		}
		else
		if (request.isMessage ("Initialize")) {
			Map<String, Object> parameters = (Map<String, Object>)request.getArgument ("Parameters");
			Object [] projectResourceObj = (Object [])request.getArgument ("SerializedProjectResourceFiles");
			// Copies into a String array; an element that is not a String throws
			// ArrayStoreException.
			String[] projectResourceArr = Arrays.copyOf (projectResourceObj, projectResourceObj.length, String[].class);
			String frameworkResourceFile = (String)request.getArgument ("SerializedFrameworkResourceFile");

			initialize (parameters, projectResourceArr, frameworkResourceFile);
		}
		else if (request.isMessage("RenderLayout")) {
			synchronized (layoutLibrary) {
				// Renders first and then builds the view data, so RootView describes the same
				// session the image came from.
				return
					request.createResponse()
					.addArgument("Image", render())
					.addArgument("RootView", getRootViewData());
			}
		}
		else
		if (request.isMessage ("RegisterXaml")) {
			String id = (String)request.getArgument ("XamlId");
			String xaml = (String)request.getArgument ("Xaml");
			xamlResourcesMap.put (id, xaml);
		}
		else
		if (request.isMessage("RenderXml")) {
			synchronized (layoutLibrary) {
				String xml = (String)request.getArgument("Xml");
				int width = (Integer)request.getArgument("Width");
				int height = (Integer)request.getArgument("Height");

				return
					request.createResponse()
					.addArgument ("Image", renderXml (xml, width, height));
			}
		}
		else
		if (request.isMessage ("RenderDrawable")) {
			synchronized (layoutLibrary) {
				String resourceName = (String)request.getArgument ("Name");
				boolean isFrameworkResource = (boolean)request.getArgument ("FromFramework");
				int width = (Integer)request.getArgument ("Width");
				int height = (Integer)request.getArgument ("Height");

				return
					request.createResponse ()
					.addArgument ("Image", renderDrawable (resourceName, isFrameworkResource, width, height));
			}
		}
		else
		if (request.isMessage ("SetProperties")) {
			synchronized (layoutLibrary) {
				String id = (String)request.getArgument ("ViewId");
				Map<String, Object> args = (Map<String, Object>)request.getArgument ("Properties");
				setProperties (id, args);
			}
		}
		else
		if (request.isMessage ("GetProperties")) {
			synchronized (layoutLibrary) {
				String id = (String)request.getArgument ("ViewId");
				Object [] properties = (Object [])request.getArgument ("Properties");
				Map<String, String> result = getProperties (id, properties);

				return
					request.createResponse ()
					.addArgument ("Values", result);
			}
		}
		else
		if (request.isMessage ("InvokeMethod")) {
			synchronized (layoutLibrary) {
				String id = (String)request.getArgument ("ViewId");
				String name = (String)request.getArgument ("Name");
				Object [] args = (Object [])request.getArgument ("Args");

				invokeViewMethod (id, name, args);
			}
		}
		else
		if (request.isMessage ("InvokeFunction")) {
			synchronized (layoutLibrary) {
				String id = (String)request.getArgument ("ViewId");
				String name = (String)request.getArgument ("Name");
				Object [] args = (Object [])request.getArgument ("Args");

				Object result = invokeViewMethod (id, name, args);
				return
					request.createResponse ()
					.addArgument ("Result", result);
			}
		}
		else
		if (request.isMessage ("SetScrollX")) {
			synchronized (layoutLibrary) {
				String viewId = (String)request.getArgument ("ViewId");
				int offset = (int)request.getArgument("Offset");
				setScrollX (viewId, offset);
			}
		}
		else
		if (request.isMessage ("SetScrollY")) {
			synchronized (layoutLibrary) {
				String viewId = (String)request.getArgument ("ViewId");
				int offset = (int)request.getArgument("Offset");
				setScrollY (viewId, offset);
			}
		}
		else
		if (request.isMessage ("FlushBinaries")) {
			synchronized (layoutLibrary) {
				// Drops the broker's class loaders without changing enableCustomComponents.
				projectCallback.getMonodroidBroker ().clearClassLoaders ();
			}
		}
		else
		if (request.isMessage ("EnableCustomComponents")) {
			synchronized (layoutLibrary) {
				// Class loaders are cleared before custom components are enabled on the broker.
				this.enableCustomComponents = true;
				MonoDroidBroker monodroidBroker = projectCallback.getMonodroidBroker ();
				monodroidBroker.clearClassLoaders ();
				monodroidBroker.enableCustomComponents ();
			}
		}

		return request.createResponse ();
	}

	@Override
	public String getTarget ()
	{
		// Also serves as the key for the indirect-rendering provider lookup made during
		// construction.
		return id;
	}
}
