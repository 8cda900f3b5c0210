/*
 * The render session of the layoutlib stand-in (see LayoutLibrary): it inflates the layout into
 * StubView objects, lays them out and draws them. Child bounds are relative to their parent, as
 * in layoutlib. Attributes set through setProperty replace the layout's own at the next render.
 */
package com.android.tools.idea.layoutlib;

import com.android.ide.common.rendering.api.ILayoutPullParser;
import com.android.ide.common.rendering.api.LayoutlibCallback;
import com.android.ide.common.rendering.api.RenderResources;
import com.android.ide.common.rendering.api.RenderSession;
import com.android.ide.common.rendering.api.ResourceNamespace;
import com.android.ide.common.rendering.api.ResourceReference;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.rendering.api.Result;
import com.android.ide.common.rendering.api.SampleDataResourceValue;
import com.android.ide.common.rendering.api.SessionParams;
import com.android.ide.common.rendering.api.ViewInfo;
import com.android.resources.ResourceType;
import com.android.resources.ResourceUrl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

class StubRenderSession extends RenderSession
{
	static final String ANDROID_URI = "http://schemas.android.com/apk/res/android";
	static final String TOOLS_URI = "http://schemas.android.com/tools";

	static class Node
	{
		String className;
		Object cookie;
		Object view;
		final Map<String, String> attributes = new HashMap<> ();
		final List<Node> children = new ArrayList<> ();
		int left, top, right, bottom;
	}

	final SessionParams params;
	final float scale;
	Node root;
	Result result;
	BufferedImage image;
	List<ViewInfo> rootViews = Collections.emptyList ();
	final Map<Object, Node> nodesByView = new HashMap<> ();

	StubRenderSession (SessionParams params)
	{
		this.params = params;
		this.scale = params.getDensity ().getDpiValue () / 160f;
		try {
			root = inflate (params.getLayoutDescription (), params.getLayoutlibCallback ());
			if (root == null)
				result = Result.Status.ERROR_VIEWGROUP_NO_CHILDREN.createResult ("The layout has no views");
			else {
				layoutTree ();
				result = Result.Status.SUCCESS.createResult ();
			}
		} catch (Exception e) {
			result = Result.Status.ERROR_INFLATION.createResult (e.getMessage (), e);
		}
	}

	Node inflate (ILayoutPullParser parser, LayoutlibCallback callback) throws Exception
	{
		List<Node> stack = new ArrayList<> ();
		Node first = null;
		for (int event = parser.next (); event != XmlPullParser.END_DOCUMENT; event = parser.next ()) {
			if (event == XmlPullParser.END_TAG) {
				stack.remove (stack.size () - 1);
			} else if (event == XmlPullParser.START_TAG) {
				Node node = new Node ();
				node.cookie = parser.getViewCookie ();
				for (int i = 0; i < parser.getAttributeCount (); i++) {
					String name = parser.getAttributeName (i);
					if (ANDROID_URI.equals (parser.getAttributeNamespace (i)) || TOOLS_URI.equals (parser.getAttributeNamespace (i)))
						node.attributes.put (name, parser.getAttributeValue (ANDROID_URI, name));
				}
				String tag = parser.getName ();
				node.className = tag.contains (".") ? tag
					: ("View".equals (tag) || "ViewGroup".equals (tag) ? "android.view." : "android.widget.") + tag;
				node.view = createView (node, callback);
				nodesByView.put (node.view, node);
				applyText (node);
				if (stack.isEmpty ())
					first = node;
				else
					stack.get (stack.size () - 1).children.add (node);
				stack.add (node);
			}
		}
		return first;
	}

	Object createView (Node node, LayoutlibCallback callback) throws Exception
	{
		// Only class names outside android. go to the callback. Framework tags become a StubView
		// with no widget behaviour, unlike layoutlib, which builds the real framework widget.
		if (!node.className.startsWith ("android.")) {
			Object view = callback.loadView (node.className, new Class[0], new Object[0]);
			if (view != null)
				return view;
		}
		return new StubView ();
	}

	void applyText (Node node)
	{
		String text = node.attributes.get ("text");
		if (text != null && node.view instanceof StubView)
			((StubView) node.view).setText (resolveText (text));
	}

	String resolveText (String text)
	{
		RenderResources resources = params.getResources ();
		ResourceUrl url = text.startsWith ("@") ? ResourceUrl.parse (text) : null;
		if (url == null || resources == null)
			return text;
		ResourceValue value;
		if (url.type == ResourceType.SAMPLE_DATA) {
			value = resources.getUnresolvedResource (new ResourceReference (ResourceNamespace.TOOLS, url.type, url.name));
			if (value instanceof SampleDataResourceValue) {
				List<String> lines = ((SampleDataResourceValue) value).getValueAsLines ();
				return lines.isEmpty () ? "" : lines.get (0);
			}
		} else {
			value = resources.resolveResValue (resources.getUnresolvedResource (
				new ResourceReference (ResourceNamespace.fromBoolean (url.isFramework ()), url.type, url.name)));
		}
		return value != null && value.getValue () != null ? value.getValue () : text;
	}

	static Integer parseColor (RenderResources resources, String value)
	{
		if (value.startsWith ("@") && resources != null) {
			ResourceValue resolved = resources.findResValue (value, value.startsWith ("@android:"));
			resolved = resolved != null ? resources.resolveResValue (resolved) : null;
			value = resolved != null && resolved.getValue () != null ? resolved.getValue () : value;
		}
		if (!value.startsWith ("#"))
			return null;
		String hex = value.substring (1);
		if (hex.length () == 3 || hex.length () == 4) {
			StringBuilder sb = new StringBuilder ();
			for (char c : hex.toCharArray ())
				sb.append (c).append (c);
			hex = sb.toString ();
		}
		try {
			long argb = Long.parseLong (hex, 16);
			return (int) (hex.length () == 6 ? argb | 0xFF000000L : argb);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * match_parent and fill_parent take the available size, a dp, dip, sp or px value its own
	 * size, and wrap_content or anything else the content's size.
	 */
	int dimension (String value, int available, int content)
	{
		if (value == null || value.equals ("wrap_content"))
			return Math.min (content, available);
		if (value.equals ("match_parent") || value.equals ("fill_parent"))
			return available;
		try {
			if (value.endsWith ("px"))
				return Integer.parseInt (value.substring (0, value.length () - 2).trim ());
			String number = value.replaceAll ("(dip|dp|sp)$", "").trim ();
			return Math.round (Float.parseFloat (number) * scale);
		} catch (NumberFormatException e) {
			return Math.min (content, available);
		}
	}

	/**
	 * Lays the node out in a box of the available size and returns the space it takes.
	 */
	void layout (Node node, int left, int top, int availableWidth, int availableHeight)
	{
		CharSequence text = node.view instanceof StubView ? ((StubView) node.view).getText () : null;
		int contentWidth = Math.round (((text != null ? text.length () * 8 : 0) + 16) * scale);
		int contentHeight = Math.round (32 * scale);
		// Children are always stacked top to bottom at x 0, whatever the parent's class, and a
		// leaf's size is a fixed guess from its text length. Layoutlib instead measures and places
		// views through their own classes.
		if (!node.children.isEmpty ()) {
			int y = 0, width = 0;
			for (Node child : node.children) {
				layout (child, 0, y, availableWidth, Math.max (availableHeight - y, 0));
				y = child.bottom;
				width = Math.max (width, child.right);
			}
			contentWidth = width;
			contentHeight = y;
		}
		node.left = left;
		node.top = top;
		node.right = left + dimension (node.attributes.get ("layout_width"), availableWidth, contentWidth);
		node.bottom = top + dimension (node.attributes.get ("layout_height"), availableHeight, contentHeight);
	}

	void draw (Graphics2D g, Node node, int x, int y)
	{
		int width = node.right - node.left, height = node.bottom - node.top;
		Integer background = node.attributes.containsKey ("background")
			? parseColor (params.getResources (), node.attributes.get ("background")) : null;
		StubView view = node.view instanceof StubView ? (StubView) node.view : null;
		if (view != null && view.getBackgroundColor () != null)
			background = view.getBackgroundColor ();
		if (background != null) {
			g.setColor (new Color (background, true));
			g.fillRect (x, y, width, height);
		}
		g.setColor (Color.LIGHT_GRAY);
		g.drawRect (x, y, Math.max (width - 1, 0), Math.max (height - 1, 0));
		if (view != null && view.getText () != null) {
			g.setColor (new Color (view.getTextColor (), true));
			g.drawString (view.getText ().toString (), x + Math.round (8 * scale), y + Math.round (20 * scale));
		}
		int scrollX = (int) invokeGetter (node.view, "getScrollX"), scrollY = (int) invokeGetter (node.view, "getScrollY");
		for (Node child : node.children)
			draw (g, child, x + child.left - scrollX, y + child.top - scrollY);
	}

	static Object invokeGetter (Object view, String name)
	{
		try {
			Method method = view.getClass ().getMethod (name);
			return method.invoke (view);
		} catch (Exception e) {
			return 0;
		}
	}

	ViewInfo toViewInfo (Node node)
	{
		ViewInfo info = new ViewInfo (node.className, node.cookie, node.left, node.top, node.right, node.bottom,
			node.view, null);
		List<ViewInfo> children = new ArrayList<> ();
		for (Node child : node.children)
			children.add (toViewInfo (child));
		info.setChildren (children);
		return info;
	}

	/**
	 * Lays the views out on the screen and builds the view tree; creating a session does this
	 * alone, and rendering draws afterwards.
	 */
	void layoutTree ()
	{
		layout (root, 0, 0, params.getScreenWidth (), params.getScreenHeight ());
		rootViews = Collections.singletonList (toViewInfo (root));
	}

	/**
	 * The timeout and forceMeasure are ignored here and the tree is always laid out again, unlike
	 * layoutlib, which waits up to the timeout for its render lock.
	 */
	@Override
	public Result render (long timeout, boolean forceMeasure)
	{
		if (root == null)
			return result;
		layoutTree ();
		int width = params.getScreenWidth (), height = params.getScreenHeight ();
		image = params.getImageFactory () != null ? params.getImageFactory ().getImage (width, height)
			: new BufferedImage (width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics ();
		try {
			g.setColor (Color.WHITE);
			g.fillRect (0, 0, width, height);
			draw (g, root, root.left, root.top);
		} finally {
			g.dispose ();
		}
		return Result.Status.SUCCESS.createResult ();
	}

	@Override
	public Result render (long timeout)
	{
		return render (timeout, false);
	}

	@Override
	public Result render ()
	{
		return render (0, false);
	}

	Node nodeOf (Object view)
	{
		return nodesByView.get (view instanceof ViewInfo ? ((ViewInfo) view).getViewObject () : view);
	}

	@Override
	public Result setProperty (Object view, String name, String value)
	{
		Node node = nodeOf (view);
		if (node == null)
			return Result.Status.ERROR_UNKNOWN.createResult ("No such view");
		node.attributes.put (name.substring (name.indexOf (':') + 1), value);
		applyText (node);
		return Result.Status.SUCCESS.createResult ();
	}

	@Override
	public Result getProperty (Object view, String name)
	{
		Node node = nodeOf (view);
		String value = node != null ? node.attributes.get (name.substring (name.indexOf (':') + 1)) : null;
		return value != null ? Result.Status.SUCCESS.createResult ((Object) value)
			: Result.Status.ERROR_UNKNOWN.createResult ("No property " + name);
	}

	/**
	 * These clock setters do nothing in this stub, unlike layoutlib, where the given time drives
	 * the session's animations.
	 */
	@Override public void setSystemTimeNanos (long nanos) { }
	@Override public void setSystemBootTimeNanos (long nanos) { }
	@Override public void setElapsedFrameTimeNanos (long nanos) { }
	@Override public Result getResult () { return result; }
	@Override public List<ViewInfo> getRootViews () { return rootViews; }
	@Override public BufferedImage getImage () { return image; }

	@Override
	public void dispose ()
	{
		nodesByView.clear ();
		rootViews = Collections.emptyList ();
		image = null;
	}
}
