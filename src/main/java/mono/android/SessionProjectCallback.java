/*
 * Acts as the layoutlib callback for one designer session: it loads view classes through the
 * broker's class loader for the session's rendering SDK version, answers render flags and
 * resource-id lookups, and builds XML parsers for resource and font files. A class that cannot be
 * loaded falls back to its framework widget when it is an AppCompat one, and otherwise to a
 * placeholder view showing either its short name or error styling. Through setParser it becomes
 * the layout parser's tools-attribute listener: onParseStart clears state, then root attributes
 * set action bar menus and navigation mode, and binding descriptions fill the map that
 * getAdapterBinding reads by cookie. setResourceResolver must run before a font parser is
 * requested, and dispose releases the broker's class loaders.
 */
package mono.android;

import com.android.ide.common.fonts.FontFamily;
import com.android.ide.common.rendering.api.ActionBarCallback;
import com.android.ide.common.rendering.api.AdapterBinding;
import com.android.ide.common.rendering.api.DataBindingItem;
import com.android.ide.common.rendering.api.ILayoutPullParser;
import com.android.ide.common.rendering.api.LayoutlibCallback;
import com.android.ide.common.rendering.api.ResourceNamespace;
import com.android.ide.common.rendering.api.ResourceReference;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.rendering.api.SessionParams;
import com.android.ide.common.resources.ResourceResolver;
import com.android.resources.ResourceType;
import com.android.resources.ResourceUrl;
import com.android.tools.idea.fonts.DownloadableFontCacheService;
import com.android.tools.idea.fonts.ProjectFonts;
import com.android.tools.idea.layoutlib.AdaptiveIconShape;
import com.android.tools.idea.layoutlib.RenderParamsFlags;
import com.android.tools.idea.res.FileResourceOpener;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.io.Files;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Constructor;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SessionProjectCallback extends LayoutlibCallback
	implements LayoutParser.IToolsAttributeListener
{
	/**
	 * Placeholder class built by loadView for controls that could not be created; loadClass
	 * compares returned objects' class names against it.
	 */
	private static final String MockViewClassName = "com.android.layoutlib.bridge.MockView";
	
	private final Project project;
	private final DesignerSession session;
	private final MonoDroidBroker monodroidBroker;
	private final DownloadableFontCacheService fontCacheService;
	private final boolean hasLegacyAppCompat;
	private final boolean hasAndroidXAppCompat;
	/**
	 * Stays null until setResourceResolver runs; createXmlParserForPsiFile cannot build
	 * projectFonts without it.
	 */
	private ResourceResolver resolver;
	private LayoutParser parser;
	private ActionBarHandler actionBarHandler;
	/**
	 * Keyed by the parser's adapter token, filled by onAdapterBindingDescriptionRead and emptied
	 * at each parse start.
	 */
	private HashMap<Object, AdapterBinding> bindings;
	/**
	 * Created on the first font request after a resolver is set and kept from then on, even if
	 * setResourceResolver is later called with a different resolver.
	 */
	private ProjectFonts projectFonts;
	private AdaptiveIconShape adaptiveIconShape;
	@NotNull
	private final ResourceNamespace.Resolver implicitNamespaces = ResourceNamespace.Resolver.EMPTY_RESOLVER;

	public SessionProjectCallback (Project project, DesignerSession session)
	{
		this.project = project;
		this.session = session;
		monodroidBroker = new MonoDroidBroker(project, session);
		fontCacheService = DownloadableFontCacheService.getInstance();
		actionBarHandler = new ActionBarHandler ();
		bindings = new HashMap<Object, AdapterBinding> ();
		adaptiveIconShape = AdaptiveIconShape.getDefaultShape();
		
		// Fixed answers for hasLegacyAppCompat and hasAndroidXAppCompat.
		hasLegacyAppCompat = true;
		
		hasAndroidXAppCompat = false;
	}
	
	public void dispose ()
	{
		monodroidBroker.clearClassLoaders ();
	}
	
	public void setParser (LayoutParser parser)
	{
		// Registering as listener is what makes the parser call onParseStart, onRootAttributeRead
		// and onAdapterBindingDescriptionRead; a null parser just clears the field.
		this.parser = parser;
		if (null != parser)
			parser.setToolsAttributeListener (this);
	}
	
	public void setResourceResolver (ResourceResolver resolver)
	{
		this.resolver = resolver;
	}
	
	public MonoDroidBroker getMonodroidBroker ()
	{
		return monodroidBroker;
	}
	
	public boolean supports (int feature)
	{
		// Every feature number is logged and answered false.
		HostProcessConnection.logInfo (String.format ("Asking for feature %d\n", feature));
		return false;
	}
	
	/**
	 * Answers four known keys; any other key gets null. The unchecked casts hold only while each
	 * key's value type matches what is returned.
	 */
	public <T> T getFlag (SessionParams.Key<T> key)
	{
		if (RenderParamsFlags.FLAG_KEY_APPLICATION_PACKAGE.equals (key))
			return (T) project.getProjectPackageName ();
		if (RenderParamsFlags.FLAG_KEY_RECYCLER_VIEW_SUPPORT.equals (key))
			return (T) (Boolean) true;
		if (RenderParamsFlags.FLAG_KEY_ADAPTIVE_ICON_MASK_PATH.equals (key))
			return (T) adaptiveIconShape.getPathDescription();
		if (RenderParamsFlags.FLAG_KEY_XML_FILE_PARSER_SUPPORT.equals(key))
			return (T) Boolean.TRUE;
		
		return null;
	}
	
	public Object loadView (String className, Class [] constructorSignature, Object [] constructorArgs) throws Exception
	{
		LibraryClassLoader classLoader = monodroidBroker.getRenderClassLoaderForVersion (session.renderingSdkVersion);
		Object control = null;
		Throwable exception = null;
		
		try {
			HostProcessConnection.logInfo (String.format ("Trying to load class %s\n", className));
			
			// A managed custom control is loaded only when the broker is usable; otherwise control
			// stays null, exception stays null, and the placeholder shows the plain short name.
			control = monodroidBroker.isUsable () || 
				      !classLoader.isManagedCustomControl (className)
					? instantiateClass (classLoader.loadClass (className), constructorSignature, constructorArgs)
					: null;
			
			if (null == control)
				HostProcessConnection.logInfo ("Not loading custom component, monodroid is not ready");
		} catch (ClassNotFoundException ex) {
			// Make sure the support library is considered unavailable for this device
			if (AppCompatHelper.isExtendedAndroidName (className))
				HostProcessConnection.setSupportLibraryNotAvailable (session.getTarget (), true);
			// exception is not set for a missing class, so it ends up as a labelled placeholder
			// rather than an error-styled one.
			if (AppCompatHelper.isAppCompatWidgetName(className))
				HostProcessConnection.logError(String.format(
					"Couldn't find appcompat widget %s, using framework version instead", className));
		} catch (Throwable t) {
			// Kept so the placeholder is styled as an error and carries the root cause.
			exception = t;
			HostProcessConnection.logError (String.format ("An exception occured while loading control %s", className));
			HostProcessConnection.logError (t);
		}
		
		// className is replaced before loading, so if the framework class is also missing the
		// placeholder records and shows the framework name. Only ClassNotFoundException is
		// swallowed here; other failures propagate out of loadView.
		if (control == null && AppCompatHelper.isAppCompatWidgetName(className)) {
			// Try to load the base class if the AppCompat one could not be loaded
			try {
				className = AppCompatHelper.getFrameworkWidgetForAppCompatWidget(className);
				control = instantiateClass (classLoader.loadClass (className), constructorSignature, constructorArgs);
			} catch (ClassNotFoundException ex) { }
		}
		
		if (null == control) 
		{
			Class mockViewClass;
			
			try {
				// If neither MockView nor TextView can be found, that ClassNotFoundException
				// propagates out of loadView.
				mockViewClass = classLoader.loadClass (MockViewClassName);
			} catch (ClassNotFoundException ex) {
				mockViewClass = classLoader.loadClass ("android.widget.TextView");
			}
			
			try {
				boolean hasException = null != exception;
				control = instantiateClass (mockViewClass, constructorSignature, constructorArgs);
				
				// Done before styling so the requested class name is attached even when later
				// setters fail.
				session.renderSessionHelper.storeOriginalClassName (control, className);
				
				if (!hasException) {
					String shortName = prepareShortName (className);
					session.renderSessionHelper.trySetText (control, shortName);
				} else {
					// Error look: opaque coloured background with white text, so failed controls
					// stand out from labelled ones.
					session.renderSessionHelper.trySetBackgroundColor (control, 0xFFF56D4F);
					session.renderSessionHelper.trySetGravity (control, 17);
					session.renderSessionHelper.trySetTextColor (control, 0xFFFFFFFF);
					session.renderSessionHelper.trySetPadding (control, 6);
					
					// The root cause is used because constructor failures arrive wrapped by
					// reflection.
					DesignerException myException = DesignerException.fromThrowable (Throwables.getRootCause (exception),
																					 null);
					session.renderSessionHelper.storeException (control, myException);
				}
			} catch (Throwable ex) {
				// Any failure while building or styling the placeholder makes loadView return
				// null.
				control = null;
			}
		}
		return control;
	}
	
	/**
	 * Tries the exact signature first; if it is missing, tries arities 3, 2, 1 (skipping the
	 * original length), trimming or padding the arguments, with an AttributeSet slot as null and
	 * an int slot as 0. Example: (Context, AttributeSet) missing, so it tries (Context,
	 * AttributeSet, int) with 0, then (Context). If none match, the first NoSuchMethodException is
	 * rethrown.
	 */
	private Object instantiateClass (Class<?> type, Class [] constructorSignature, Object [] constructorArgs) 
		throws Exception
	{
		Constructor ctor = null;
		
		try {
			ctor = type.getConstructor (constructorSignature);
		} catch (NoSuchMethodException ex) {
			// Try other signatures
			int ctorArgCount = constructorSignature.length;
			
			// With no arguments there is nothing to trim or pad.
			if (0 == ctorArgCount)
				throw ex;
				
			for (int i = 3; i >= 1; --i) {
				if (i == ctorArgCount)
					continue;
				
				Class [] newConstructorSignature = new Class [i];
				Object [] newConstructorArgs = new Object [i];
				
				// Copies the shared prefix; for a longer target, the j loop then fills positions
				// copyCount+1 through i.
				int copyCount = i < ctorArgCount ? i : ctorArgCount;
				
				System.arraycopy (constructorSignature, 0, newConstructorSignature, 0, copyCount);
				System.arraycopy (constructorArgs, 0, newConstructorArgs, 0, copyCount);
				
				for (int j = copyCount + 1; j <= i; ++j) {
					if (2 == j) {
						newConstructorSignature [j - 1] = 
							type.getClassLoader().loadClass ("android.util.AttributeSet");
						newConstructorArgs [j - 1] = null;
					} else if (3 == j) {
						newConstructorSignature [j - 1] = int.class;
						newConstructorArgs [j - 1] = 0;
					}
				}
				
				// Reassigned so that the signature that matched supplies the arguments passed to
				// newInstance below; later attempts copy their prefix from the previous attempt.
				constructorSignature = newConstructorSignature;
				constructorArgs = newConstructorArgs;
				
				try {
					ctor = type.getConstructor (constructorSignature);
					
					if (null != ctor)
						break;
				} catch (NoSuchMethodException ex2) {
					continue;
				}
			}
			
			if (null == ctor)
				throw ex;
		}
		
		ctor.setAccessible (true);
		
		return ctor.newInstance (constructorArgs);
	}

	public Class<?> findClass(String name) throws ClassNotFoundException
	{
		// Same loader as loadView, but with no fallback: a missing class throws.
		return monodroidBroker.getRenderClassLoaderForVersion (session.renderingSdkVersion).loadClass (name);
	}
	
	@Override
	public Object loadClass(String name, Class[] constructorSignature, Object[] constructorArgs) throws ClassNotFoundException 
	{
		// Substitute layoutlib's support Adapter for RecyclerView.Adapter
		
		if ("android.support.v7.widget.RecyclerView$Adapter".equals(name)) {
			// The substitute is built with an empty constructor signature, whatever the caller
			// passed.
			name = "com.android.layoutlib.bridge.android.support.Adapter";
			constructorSignature = new Class[0];
			constructorArgs = new Object[0];
		}
		
		Object retval = super.loadClass(name, constructorSignature, constructorArgs);
		
		if (null != retval) {
			// If the class that we got is a mock view and the name indicates it's a linear layout manager,
			// load the proper class
			
			if (MockViewClassName.equals(retval.getClass().getName()) && 1 == constructorSignature.length && name.endsWith("LinearLayoutManager")) {
				// Only a one-argument call whose name ends in LinearLayoutManager and that came
				// back as a MockView is retried with the support-library class.
				retval = super.loadClass("android.support.v7.widget.LinearLayoutManager", 
										 constructorSignature, constructorArgs);
			}
		}
		
		return retval;
	}

	/**
	 * Returns the text after the last dot when at least two characters follow it: "com.foo.MyView"
	 * gives "MyView", while "MyView" and "com.foo.A" come back whole.
	 */
	String prepareShortName (String name)
	{
		// Use the short class name
		int lastDot = name.lastIndexOf ('.');

		if (-1 == lastDot || lastDot >= name.length () - 2)
			return name;

		String retval = name.substring (lastDot + 1);

		return retval.isEmpty () ? name : retval;
	}

	public String getNamespace() {
		return project.getNamespace();
	}

	public ResourceReference resolveResourceId(int id) {
		return project.resolveResourceId(id);
	}

	/**
	 * Looks up the project's id by the reference's type and name only; its namespace is not
	 * consulted.
	 */
	public int getOrGenerateResourceId(@NotNull ResourceReference reference) {
		ResourceType type = reference.getResourceType();
		String name = reference.getName();
		return project.getResourceId(type, name);
	}

	public ILayoutPullParser getParser (ResourceValue value)
	{
		return null;
	}
	
	/**
	 * Sample data for adapter previews: TEXT keeps a non-empty default, else gives "Example text
	 * 3" for position 3; IS_CHECKED is true at even positions (0, 2, ...); any other attribute
	 * gets null.
	 */
	public Object getAdapterItemValue (ResourceReference adapterView, Object adapterCookie, ResourceReference itemRef,
		                               int fullPosition, int positionPerType, int fullRepeatCount, int viewType,
									   ResourceReference viewRef, ViewAttribute attribute,
									   Object defaultValue)
	{
		if (ViewAttribute.TEXT.equals (attribute)) {
			if (null != defaultValue && !((String) defaultValue).isEmpty ())
				return defaultValue;
			
			return "Example text " + fullPosition;
		}
		
		if (ViewAttribute.IS_CHECKED.equals (attribute))
			return 0 == fullPosition % 2;
		
		return null;
	}
	
	public AdapterBinding getAdapterBinding (ResourceReference adapterRef, Object adapterCookie, 
											 Object viewObject)
	{
		// Null when no binding description was read for this cookie since the last parse start.
		return bindings.get (adapterCookie);
	}
	
	@Override
	public ActionBarCallback getActionBarCallback ()
	{
		return actionBarHandler;
	}
	
	public void onParseStart ()
	{
		// Reset so menus, navigation mode and bindings from the previous layout do not carry into
		// this one.
		actionBarHandler.resetValues ();
		bindings.clear ();
	}
	
	public void onRootAttributeRead (String name, String value)
	{
		if (ActionBarHandler.ATTR_MENU.equals (name)) {
			ArrayList<ResourceReference> menus = new ArrayList<ResourceReference> ();
			
			// A comma list such as "@menu/main, @android:menu/x" gives two references, trimmed,
			// with empty entries dropped; a plain name such as "main" is read as "@menu/main".
			Iterables.addAll (menus, 
				              Iterables
								.transform (Splitter.on(',')
								                    .trimResults()
												    .omitEmptyStrings()
													.split(value),
									        item -> getResourceReference (item.startsWith ("@") ? item : "@menu/" + item)));
			
			actionBarHandler.setMenuIds (menus);
		} else if (ActionBarHandler.ATTR_NAV_MODE.equals (name)) {
			// An empty value leaves the mode from the last reset; any text other than tabs or list
			// gives the standard mode.
			if (null != value && !value.isEmpty ()) {
				int mode = ActionBarCallback.NAVIGATION_MODE_STANDARD;
				if (value.equalsIgnoreCase (ActionBarHandler.VALUE_NAV_MODE_TABS))
					mode = ActionBarCallback.NAVIGATION_MODE_TABS;
				else if (value.equalsIgnoreCase (ActionBarHandler.VALUE_NAV_MODE_LIST))
					mode = ActionBarCallback.NAVIGATION_MODE_LIST;
				
				actionBarHandler.setNavigationMode (mode);
			}
		}
	}
	
	public void onAdapterBindingDescriptionRead (Object token, String item, String header, String footer)
	{
		// A token with no header, footer or item adds nothing; a later description for the same
		// token replaces the earlier binding.
		if (null == token || (null == item && null == header && null == footer))
			return;
		
		AdapterBinding binding = new AdapterBinding (1);
		
		if (null != header)
			binding.addHeader (getResourceReference (header));
		
		if (null != footer)
			binding.addFooter (getResourceReference (footer));
		
		if (null != item)
			binding.addItem (
				new DataBindingItem (getResourceReference (item), 4));
		
		bindings.put (token, binding);
	}
	
	private ResourceReference getResourceReference (String url)
	{
		ResourceUrl ru = ResourceUrl.parse(url);
		// The framework flag on the parsed URL picks the namespace, so "@android:" references
		// resolve against framework resources.
		ResourceNamespace ns = ResourceNamespace.fromBoolean(ru.isFramework());
		return new ResourceReference(ns, ru.type, ru.name);
	}
	
	@Override
	public XmlPullParser createXmlParserForPsiFile(@NotNull String fileName) {
		// Only files whose parent directory name starts with "font" are handled; their XML comes
		// from the font cache's rendering of the project font family, not from the file itself.
		if (Paths.get(fileName).getParent().getFileName().toString().startsWith("font")) {
			if (projectFonts == null && resolver != null) {
				projectFonts = new ProjectFonts(resolver);
			}

			if (projectFonts != null) {
				String name = Files.getNameWithoutExtension(fileName);
				ResourceUrl fontResource = ResourceUrl.create(null, ResourceType.FONT, name);
				FontFamily font = projectFonts.getFont(fontResource.toString());
				String fileContents = fontCacheService.toXml(font);
				// No cached XML yet: a download is started and this request gets null.
				if (fileContents == null) {
					fontCacheService.download(font);
					return null;
				}
				return getParserFromText(fileName, fileContents);
			}
		}

		return null;
	}

	@Override
	public XmlPullParser createXmlParserForFile(@NotNull String resourcePath) {
		try {
			// Any read or parser setup error yields null.
			ByteArrayInputStream inputStream = FileResourceOpener.open(resourcePath);
			XmlPullParser parser = new NamedParser(resourcePath);
			parser.setInput(inputStream, null);
			return parser;
		} catch (IOException | XmlPullParserException ignore) {
			return null;
		}
	}

	@Override
	public XmlPullParser createXmlParser() {
		return new NamedParser(null);
	}

	@Nullable
	private static XmlPullParser getParserFromText(String fileName, @NotNull String xml) {
		try {
			XmlPullParser parser = new NamedParser(fileName);
			parser.setInput(new StringReader(xml));
			return parser;
		} catch (XmlPullParserException e) {
			HostProcessConnection.logWarning("Could not create parser for " + fileName);
			return null;
		}
	}

	@NotNull
	@Override
	public ResourceNamespace.Resolver getImplicitNamespaces() {
		return implicitNamespaces;
	}
	
	@Override
	public boolean hasLegacyAppCompat()  {
		return hasLegacyAppCompat;
	}
	
	@Override
	public boolean hasAndroidXAppCompat() {
		return hasAndroidXAppCompat;
	}

	@Override
	public boolean isResourceNamespacingRequired() {
		return false;
	}

	/**
	 * KXmlParser with namespace processing on, a toString that gives the file name, and tools:
	 * attribute values preferred over android: ones.
	 */
	private static class NamedParser extends KXmlParser {
		/** Name of the parsed file. */
		@Nullable private final String myName;
		private boolean hasToolsNamespace;

		public NamedParser(@Nullable String name) {
			myName = name;
			try {
				// Namespace processing is needed so getAttributeValue can match attributes by
				// namespace URI.
				setFeature("http://xmlpull.org/v1/doc/features.html#process-namespaces", true);
			} catch (XmlPullParserException e) {
				throw new Error("Internal error", e);
			}
		}

		@Override
		public int next() throws XmlPullParserException, IOException {
			int next = super.next();
			// Rechecked at start tags while off and at end tags while on, so it turns on at the
			// first element where the prefix "tools" is bound; the prefix is matched, not the URI.
			if ((!hasToolsNamespace && next == XmlPullParser.START_TAG) ||
					(hasToolsNamespace && next == XmlPullParser.END_TAG)) {
				hasToolsNamespace = getNamespace("tools") != null;
			}
			return next;
		}

		@Override
		public String getAttributeValue(String namespace, String name) {
			// tools: attributes take precedence over android: ones
			if (hasToolsNamespace && "http://schemas.android.com/apk/res/android".equals(namespace)) {
				// Example: with tools:text="Sample" present, a lookup of android:text returns
				// "Sample".
				String value = super.getAttributeValue("http://schemas.android.com/tools", name);
				if (value != null) {
					return value;
				}
			}
			return super.getAttributeValue(namespace, name);
		}

		@Override
		public String toString() {
			return myName != null ? myName : super.toString();
		}
	}
}
