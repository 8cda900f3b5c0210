/*
 * Wraps a platform target and loads its layoutlib lazily on the first getLayoutLibrary call. Paths
 * and properties passed to the constructor take precedence, and any left null are filled from the
 * wrapped target. Attribute enum and flag values are parsed from the target's attribute file,
 * unless already set, before the library is initialized.
 */
package mono.android;

import com.android.sdklib.IAndroidTarget;
import com.android.tools.idea.layoutlib.LayoutLibrary;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class AndroidTarget {

	private IAndroidTarget target;

	/**
	 * Maps an attribute name to its enum or flag names and their integer values; passed to
	 * layoutlib init.
	 */
	Map<String, Map<String, Integer>> enumValueMap;
	LayoutLibrary layoutLib;
	String layoutLibPath;
	String fontsPath;
	Map<String, String> properties;

	public AndroidTarget(IAndroidTarget target, String layoutLibPath, String fontsPath, Map<String, String> properties) {
		this.target = target;
		this.layoutLibPath = layoutLibPath;
		this.fontsPath = fontsPath;
		this.properties = properties;
	}

	/**
	 * Loads on the first call; later calls return the same instance.
	 */
	public LayoutLibrary getLayoutLibrary() {
		if (layoutLib == null)
			loadLayoutLibrary();
		return layoutLib;
	}

	private void loadLayoutLibrary() {

		MyLayoutLog layoutLog;

		if (layoutLibPath == null)
			layoutLibPath = target.getPath(IAndroidTarget.LAYOUT_LIB);

		if (fontsPath == null)
			fontsPath = target.getPath(IAndroidTarget.FONTS);

		if (enumValueMap == null)
			enumValueMap = parseAttributeValues(target.getPath(IAndroidTarget.ATTRIBUTES));

		if (properties == null)
			properties = target.getProperties();

		layoutLog = new MyLayoutLog();

		layoutLib = LayoutLibrary.load(layoutLibPath, new MyLogger(), "MonoDevelop");

		layoutLib.init(properties, new File(fontsPath), null, enumValueMap, layoutLog);

	}

	/**
	 * Streams the attribute XML and remembers the name of the latest attr element, so each
	 * following flag or enum with both a name and a value is stored under that attr. Parse and IO
	 * errors are logged, and whatever was collected so far is returned, which is an empty map if
	 * the file can't be opened.
	 */
	Map<String, Map<String, Integer>> parseAttributeValues(String path) {
		Map<String, Map<String, Integer>> attrValueMap = Maps.newHashMap();
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		try (FileInputStream stream = new FileInputStream(path)) {
			XMLStreamReader reader = factory.createXMLStreamReader(stream);
			String attr = null;
			while (reader.hasNext()) {
				if (reader.next() == XMLStreamReader.START_ELEMENT) {
					String localName = reader.getLocalName();
					if ("attr".equals(localName))
						attr = reader.getAttributeValue(null, "name");
					if ("flag".equals(localName) || "enum".equals(localName)) {
						String name = reader.getAttributeValue(null, "name");
						String val = reader.getAttributeValue(null, "value");
						// Entries missing a name or a value are skipped.
						if (name == null || val == null)
							continue;
						try {
							// Long.decode accepts hex, and narrowing to int wraps large values, so
							// 0x80000000 becomes -2147483648.
							int i = (int) Long.decode(val).longValue();
							// An enum or flag that appears before any attr is stored under a null
							// key, which HashMap permits.
							Map<String, Integer> values = attrValueMap.get(attr);
							if (values == null) {
								values = Maps.newHashMap();
								attrValueMap.put(attr, values);
							}
							values.put(name, i);
						} catch (NumberFormatException nfe) {
							HostProcessConnection.logError ("NumberFormat");
							HostProcessConnection.logError (nfe);
						}
					}
				}
			}
		} catch (XMLStreamException e) {
			HostProcessConnection.logError ("Failed to parse attrs.xml");
			HostProcessConnection.logError (e);
		} catch (IOException e) {
			HostProcessConnection.logError ("Failed to parse attrs.xml");
			HostProcessConnection.logError (e);
		}
		return attrValueMap;
	}
}
