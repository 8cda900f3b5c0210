/*
 * The layout pull parser handed to layoutlib: a namespace-aware kxml2 parser over the layout XML.
 * A view's cookie is its android:id, which is how the IDE names views in its messages. tools:
 * attributes take the place of android: ones of the same name. While parsing it tells its
 * listener about the start, the tools: attributes of the root element and the list item, header
 * and footer layouts that tools: attributes give adapter views.
 */
package mono.android;

import com.android.ide.common.rendering.api.ILayoutPullParser;
import com.android.ide.common.rendering.api.ResourceNamespace;

import java.io.IOException;
import java.io.StringReader;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class LayoutParser extends KXmlParser implements ILayoutPullParser
{
	static final String ANDROID_URI = "http://schemas.android.com/apk/res/android";
	static final String TOOLS_URI = "http://schemas.android.com/tools";

	public interface IToolsAttributeListener
	{
		void onParseStart ();

		void onRootAttributeRead (String name, String value);

		void onAdapterBindingDescriptionRead (Object token, String item, String header, String footer);
	}

	IToolsAttributeListener listener;
	boolean started;

	public static LayoutParser parseXml (String xml) throws XmlPullParserException
	{
		LayoutParser parser = new LayoutParser ();
		parser.setFeature (XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput (new StringReader (xml));
		return parser;
	}

	public void setToolsAttributeListener (IToolsAttributeListener listener)
	{
		this.listener = listener;
	}

	@Override
	public int next () throws XmlPullParserException, IOException
	{
		if (!started) {
			started = true;
			if (listener != null)
				listener.onParseStart ();
		}

		int event = super.next ();
		if (event == START_TAG && listener != null) {
			if (getDepth () == 1) {
				for (int i = 0; i < getAttributeCount (); i++) {
					if (TOOLS_URI.equals (getAttributeNamespace (i)))
						listener.onRootAttributeRead (getAttributeName (i), getAttributeValue (i));
				}
			}
			listener.onAdapterBindingDescriptionRead (getViewCookie (),
				super.getAttributeValue (TOOLS_URI, "listitem"),
				super.getAttributeValue (TOOLS_URI, "listheader"),
				super.getAttributeValue (TOOLS_URI, "listfooter"));
		}
		return event;
	}

	@Override
	public String getAttributeValue (String namespace, String name)
	{
		if (ANDROID_URI.equals (namespace)) {
			String value = super.getAttributeValue (TOOLS_URI, name);
			if (value != null)
				return value;
		}
		return super.getAttributeValue (namespace, name);
	}

	@Override
	public Object getViewCookie ()
	{
		try {
			return getEventType () == START_TAG ? super.getAttributeValue (ANDROID_URI, "id") : null;
		} catch (XmlPullParserException e) {
			return null;
		}
	}

	@Override
	public ResourceNamespace getLayoutNamespace ()
	{
		return ResourceNamespace.RES_AUTO;
	}
}
