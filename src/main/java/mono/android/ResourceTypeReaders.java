/*
 * Rebuilds Android resource model objects, such as qualifiers, values, styles, styleables, attrs
 * and arrays, from a stream read through ObjectReader. Each read method consumes fields in a fixed
 * order that must match the writer's, including values that are read and thrown away; a mismatch
 * shifts every later read. References take their namespace from a static framework flag, ANDROID
 * when it is set and RES_AUTO otherwise, and the same flag decides whether attr enum and flag
 * values are kept. Because the flag is one static field for all callers, setFrameworkMode must be
 * called before reading and affects every later read.
 */
package mono.android;

import com.android.ide.common.rendering.api.ArrayResourceValue;
import com.android.ide.common.rendering.api.ArrayResourceValueImpl;
import com.android.ide.common.rendering.api.AttrResourceValue;
import com.android.ide.common.rendering.api.AttrResourceValueImpl;
import com.android.ide.common.rendering.api.ResourceNamespace;
import com.android.ide.common.rendering.api.ResourceReference;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.rendering.api.ResourceValueImpl;
import com.android.ide.common.rendering.api.StyleItemResourceValueImpl;
import com.android.ide.common.rendering.api.StyleResourceValue;
import com.android.ide.common.rendering.api.StyleResourceValueImpl;
import com.android.ide.common.rendering.api.StyleableResourceValue;
import com.android.ide.common.rendering.api.StyleableResourceValueImpl;
import com.android.ide.common.resources.ValueXmlHelper;
import com.android.ide.common.resources.configuration.CountryCodeQualifier;
import com.android.ide.common.resources.configuration.DensityQualifier;
import com.android.ide.common.resources.configuration.HighDynamicRangeQualifier;
import com.android.ide.common.resources.configuration.KeyboardStateQualifier;
import com.android.ide.common.resources.configuration.LayoutDirectionQualifier;
import com.android.ide.common.resources.configuration.LocaleQualifier;
import com.android.ide.common.resources.configuration.NavigationMethodQualifier;
import com.android.ide.common.resources.configuration.NavigationStateQualifier;
import com.android.ide.common.resources.configuration.NetworkCodeQualifier;
import com.android.ide.common.resources.configuration.NightModeQualifier;
import com.android.ide.common.resources.configuration.ResourceQualifier;
import com.android.ide.common.resources.configuration.ScreenDimensionQualifier;
import com.android.ide.common.resources.configuration.ScreenHeightQualifier;
import com.android.ide.common.resources.configuration.ScreenOrientationQualifier;
import com.android.ide.common.resources.configuration.ScreenRatioQualifier;
import com.android.ide.common.resources.configuration.ScreenRoundQualifier;
import com.android.ide.common.resources.configuration.ScreenSizeQualifier;
import com.android.ide.common.resources.configuration.ScreenWidthQualifier;
import com.android.ide.common.resources.configuration.SmallestScreenWidthQualifier;
import com.android.ide.common.resources.configuration.TextInputMethodQualifier;
import com.android.ide.common.resources.configuration.UiModeQualifier;
import com.android.ide.common.resources.configuration.VersionQualifier;
import com.android.ide.common.resources.configuration.WideGamutColorQualifier;
import com.android.resources.Density;
import com.android.resources.HighDynamicRange;
import com.android.resources.Keyboard;
import com.android.resources.KeyboardState;
import com.android.resources.LayoutDirection;
import com.android.resources.Navigation;
import com.android.resources.NavigationState;
import com.android.resources.NightMode;
import com.android.resources.ResourceType;
import com.android.resources.ScreenOrientation;
import com.android.resources.ScreenRatio;
import com.android.resources.ScreenRound;
import com.android.resources.ScreenSize;
import com.android.resources.UiMode;
import com.android.resources.WideGamutColor;
import com.google.common.base.Splitter;

import java.io.IOException;
import java.util.List;

/**
 * Utility class for deserializing resource objects.
 * <p>
 * The resource namespace set in the deserialized resources is chosen
 * via {@link ResourceTypeReaders#setFrameworkMode(boolean)}.
 */
public class ResourceTypeReaders {

    /**
     * Process-wide mode, read each time a reference is created or attr values are filled.
     */
    private static boolean isFramework = false;
    /**
     * Cached once because values() returns a fresh array on each call; indexed by the ordinal read
     * in readResourceType.
     */
    private static final ResourceType[] resTypes = ResourceType.values();

    public static void setFrameworkMode(boolean isFramework) {
        ResourceTypeReaders.isFramework = isFramework;
    }

    /**
     * Uses whatever mode is set at the moment of the call.
     */
    static ResourceNamespace getNamespace() {
        return getNamespace(isFramework);
    }

    static ResourceNamespace getNamespace(boolean useFramework) {
        return useFramework ? ResourceNamespace.ANDROID : ResourceNamespace.RES_AUTO;
    }

    /**
     * Every reader builds its references here, so their namespace follows the flag at the time of
     * the read.
     */
    static ResourceReference createReference(ResourceType type, String name) {
        return new ResourceReference(getNamespace(), type, name);
    }

    /**
     * Each qualifier entry in the stream is one of these indices followed by its string value;
     * INDEX_COUNT is one past the last index.
     */
    private static final int INDEX_COUNTRY_CODE = 0;
    private static final int INDEX_NETWORK_CODE = 1;
    private static final int INDEX_LOCALE = 2;
    private static final int INDEX_LAYOUT_DIR = 3;
    private static final int INDEX_SMALLEST_SCREEN_WIDTH = 4;
    private static final int INDEX_SCREEN_WIDTH = 5;
    private static final int INDEX_SCREEN_HEIGHT = 6;
    private static final int INDEX_SCREEN_LAYOUT_SIZE = 7;
    private static final int INDEX_SCREEN_RATIO = 8;
    private static final int INDEX_SCREEN_ROUND = 9;
    private static final int INDEX_WIDE_COLOR_GAMUT = 10;
    private static final int INDEX_HIGH_DYNAMIC_RANGE = 11;
    private static final int INDEX_SCREEN_ORIENTATION = 12;
    private static final int INDEX_UI_MODE = 13;
    private static final int INDEX_NIGHT_MODE = 14;
    private static final int INDEX_PIXEL_DENSITY = 15;
    private static final int INDEX_TOUCH_TYPE = 16;
    private static final int INDEX_KEYBOARD_STATE = 17;
    private static final int INDEX_TEXT_INPUT_METHOD = 18;
    private static final int INDEX_NAVIGATION_STATE = 19;
    private static final int INDEX_NAVIGATION_METHOD = 20;
    private static final int INDEX_SCREEN_DIMENSION = 21;
    private static final int INDEX_VERSION = 22;
    private static final int INDEX_COUNT = 23;

    /**
     * Always reads the int32 index and the string value before dispatching, so the stream stays
     * aligned even when null is returned; e.g. index 15 with "hdpi" gives a DensityQualifier.
     */
    public static ResourceQualifier readQualifierValue(ObjectReader r) throws IOException {
        int index = r.readInt32();
        String value = r.readString();
        switch (index) {
            case INDEX_COUNTRY_CODE:
                return CountryCodeQualifier.getQualifier(value);
            case INDEX_NETWORK_CODE:
                return NetworkCodeQualifier.getQualifier(value);
            case INDEX_LOCALE:
                return LocaleQualifier.getQualifier(value);
            case INDEX_LAYOUT_DIR:
                return new LayoutDirectionQualifier(LayoutDirection.getEnum(value));
            case INDEX_SMALLEST_SCREEN_WIDTH:
                return SmallestScreenWidthQualifier.getQualifier(value);
            case INDEX_SCREEN_WIDTH:
                return ScreenWidthQualifier.getQualifier(value);
            case INDEX_SCREEN_HEIGHT:
                return ScreenHeightQualifier.getQualifier(value);
            case INDEX_SCREEN_LAYOUT_SIZE:
                return new ScreenSizeQualifier(ScreenSize.getEnum(value));
            case INDEX_SCREEN_RATIO:
                return new ScreenRatioQualifier(ScreenRatio.getEnum(value));
            case INDEX_SCREEN_ROUND:
                return new ScreenRoundQualifier(ScreenRound.getEnum(value));
            case INDEX_WIDE_COLOR_GAMUT:
                return new WideGamutColorQualifier(WideGamutColor.getEnum(value));
            case INDEX_HIGH_DYNAMIC_RANGE:
                return new HighDynamicRangeQualifier(HighDynamicRange.getEnum(value));
            case INDEX_SCREEN_ORIENTATION:
                return new ScreenOrientationQualifier(ScreenOrientation.getEnum(value));
            case INDEX_UI_MODE:
                return new UiModeQualifier(UiMode.getEnum(value));
            case INDEX_NIGHT_MODE:
                return new NightModeQualifier(NightMode.getEnum(value));
            case INDEX_PIXEL_DENSITY:
                return new DensityQualifier(Density.getEnum(value));
            case INDEX_TOUCH_TYPE:
                // Touch type yields no qualifier; its value has already been read and is dropped.
                return null;
            case INDEX_KEYBOARD_STATE:
                return new KeyboardStateQualifier(KeyboardState.getEnum(value));
            case INDEX_TEXT_INPUT_METHOD:
                return new TextInputMethodQualifier(Keyboard.getEnum(value));
            case INDEX_NAVIGATION_STATE:
                return new NavigationStateQualifier(NavigationState.getEnum(value));
            case INDEX_NAVIGATION_METHOD:
                return new NavigationMethodQualifier(Navigation.getEnum(value));
            // A value such as "800x480" is split on 'x' and the two parts are passed separately.
            case INDEX_SCREEN_DIMENSION: {
                List<String> split = Splitter.on('x').splitToList(value);
                return ScreenDimensionQualifier.getQualifier(split.get(0), split.get(1));
            }
            case INDEX_VERSION:
                return VersionQualifier.getQualifier(value);
            // Only indices above INDEX_COUNT are logged, but every unmatched index returns null.
            default:
                if (index > INDEX_COUNT)
                    HostProcessConnection.logError(String.format(
                            "Qualifier index given (%d) is not in range", index));
                return null;
        }
    }

    public static ResourceType readResourceType(ObjectReader r) throws IOException {
        // A single byte holding the enum ordinal, used directly to index resTypes.
        byte index = r.readByte(); // Yes, the value written was a byte.
        return resTypes[index];
    }

    public static String readFileSystemFile(ObjectReader r) throws IOException {
        return r.readString();
    }

    /**
     * Reads nothing from the stream; the argument is ignored.
     */
    public static String readNullFile(Object packedValue) throws IOException {
        return null;
    }

    /**
     * Two strings are stored: the path is kept and the second is read only to move past it.
     */
    public static String readInMemoryFile(ObjectReader r) throws IOException {
        String path = r.readString();
        r.readString();
        return path;
    }

    ///////////////////////
    //
    // Resource Value Creation
    //
    ///////////////////////

    public static ResourceValue readSimpleResourceValue(ObjectReader r) throws IOException {
        // Layout: type, name, one discarded value, then the raw string, which is unescaped before
        // being stored.
        ResourceType type = (ResourceType) r.readValue();
        String name = r.readString();
        r.readValue();
        String value = ValueXmlHelper.unescapeResourceString(r.readString(), true, true);
        return new ResourceValueImpl(createReference(type,name), value, null);
    }

    public static ResourceValue readFileResourceValue(ObjectReader r) throws IOException {
        ResourceType type = (ResourceType) r.readValue();
        String name = r.readString();
        // The path arrives as a generic value and is cast to String.
        String filepath = (String) r.readValue();
        return new ResourceValueImpl(createReference(type, name), filepath, null);
    }

    public static StyleResourceValue readStyleResourceValue(ObjectReader r) throws IOException {
        ResourceType type = (ResourceType) r.readValue();
        String styleName = r.readString();
        r.readValue();
        String parentName = r.readString();
        // A flat collection of alternating attribute names and values.
        Object[] attrs = r.readObjectCollection();

        StyleResourceValueImpl value =
                new StyleResourceValueImpl(createReference(type, styleName), parentName, null);

        // attrs holds name/value pairs
        int expected = (attrs.length / 2);
        // Integer division drops an unpaired trailing element, e.g. 5 entries give 2 pairs and the
        // last is ignored.
        for (int i = 0; i < expected; i++) {
            String attrName = (String) attrs[i * 2];
            String attrValue = ValueXmlHelper.unescapeResourceString((String) attrs[i * 2 + 1], true, true);
            // Items take the style's namespace, so they follow the same framework flag.
            value.addItem(new StyleItemResourceValueImpl(value.getNamespace(), attrName, attrValue, null));

        }
        return value;
    }

    public static StyleableResourceValue readDeclareStyleableResourceValue(ObjectReader r) throws IOException {
        ResourceType type = (ResourceType) r.readValue();
        String name = r.readString();
        r.readValue();
        // Count of attributes; each is a name followed by its value list, read by
        // fillAttrResourceValueValues.
        int size = r.readInt32();

        StyleableResourceValueImpl declareStyleable =
                new StyleableResourceValueImpl(createReference(type, name), null ,null);
        for (int i = 0; i < size; i++) {
            String attrName = r.readString();
            AttrResourceValueImpl attr = createAttrResourceValueFromName(attrName);
            fillAttrResourceValueValues(r, attr);
            declareStyleable.addValue(attr);
        }
        return declareStyleable;
    }

    public static AttrResourceValue readTopLevelAttributeResourceValue(ObjectReader r) throws IOException {
        // The leading type value is discarded; the attr is always built with the ATTR type.
        r.readValue();
        String attrName = r.readString();
        r.readValue();
        AttrResourceValueImpl attr = createAttrResourceValueFromName(attrName);
        fillAttrResourceValueValues(r, attr);
        return attr;
    }

    static AttrResourceValueImpl createAttrResourceValueFromName(String name) {
        return new AttrResourceValueImpl(createReference(ResourceType.ATTR, name), null);
    }

    static void fillAttrResourceValueValues(ObjectReader r, AttrResourceValueImpl attrValue) throws IOException {
        // The int16 count and the pairs are always read; each pair is a name then a number as a
        // string, decoded with Integer.decode, so "10" gives 10 and "0x10" or "#10" gives 16.
        short numValues = r.readInt16();
        if (numValues > 0) {
            for (int i = 0; i < numValues; i++) {
                String valueName = r.readString();
                String valueAsString = r.readString();
                Integer value = null;
                try {
                    value = Integer.decode(valueAsString);
                } catch (NumberFormatException ignored) {}
                // Pairs with a null name or a value that did not decode are skipped; later pairs
                // are still read. Attr values are not collected for framework resources.
                if (isFramework || valueName == null || value == null)
                    continue;
                attrValue.addValue(valueName, value, null);
            }
        }

    }

    /**
     * Type, name and one discarded value; the resulting value carries no content.
     */
    public static ResourceValue readJavaSymbolResourceValue(ObjectReader r) throws IOException {
        ResourceType type = (ResourceType) r.readValue();
        String name = r.readString();
        r.readValue();
        return new ResourceValueImpl(createReference(type, name),null);
    }

    public static ArrayResourceValue readArrayResourceValue(ObjectReader r) throws IOException {
        ResourceType type = (ResourceType) r.readValue();
        String name = r.readString();
        r.readValue();

        // The reference is built with the ARRAY type whatever type was read before it.
        ArrayResourceValueImpl resValue = new ArrayResourceValueImpl(createReference(ResourceType.ARRAY, name), null);

        // An int32 count followed by that many strings, each unescaped and added in stream order.
        int count = r.readInt32();
        for (int i = 0; i < count; i++) {
            String value = r.readString();
            value = ValueXmlHelper.unescapeResourceString(value, true , true);
            resValue.addElement(value);
        }
        return resValue;
    }

    public static ResourceValue readGeneratedIdResourceValue(ObjectReader r) throws IOException {
        // Only a name is stored; the type is always ID.
        String name = r.readString();
        return new ResourceValueImpl(createReference(ResourceType.ID, name), null);
    }
}
