/*
 * Holds resource values read from a serialized object stream in one ResourceValueMap per
 * ResourceType. The constructor creates a map for every type, using either case-insensitive maps
 * or maps presized per type. addResources reads the values through ObjectReader and files each one
 * under its type and name. It also copies the attributes of non-framework styleables into the ATTR
 * map. Callers can then remove entries, add extra ConstraintLayout attributes and read the maps
 * through getResourceMap.
 */
package mono.android;

import com.android.ide.common.rendering.api.AttrResourceValue;
import com.android.ide.common.rendering.api.AttrResourceValueImpl;
import com.android.ide.common.rendering.api.ResourceNamespace;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.rendering.api.StyleableResourceValue;
import com.android.ide.common.resources.ResourceValueMap;
import com.android.resources.ResourceType;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Stream;

public class SerializedResourceRepository {
    static final byte TypeHeaderId = 0x02;
    static final byte ObjectHeaderId = 0x02;

    /**
     * Holds an entry for every ResourceType from the constructor onward, so lookups by type find a
     * map unless map creation returned null.
     */
    HashMap<ResourceType, ResourceValueMap> deserializedResources = Maps.newHashMap();

    public SerializedResourceRepository(boolean isCaseInsensitive) {
        for (ResourceType type : ResourceType.values()) {
            ResourceValueMap map;
            // Case-insensitive maps match names regardless of case; otherwise each map is presized
            // from getExpectedSizeForResType.
            if (isCaseInsensitive) {
                map = createCaseInsensitiveMap();
            } else {
                map = ResourceValueMap.createWithExpectedSize(getExpectedSizeForResType(type));
            }

            deserializedResources.put(type, map);
        }
    }

    public boolean addResources(String fileName) throws IOException {
        // The buffered stream is closed when reading ends. A file that cannot be opened raises an
        // IOException here instead of returning false.
        try (BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(fileName))) {
            return addResources(inputStream);
        }
    }

    /**
     * Returns false when an IOException reaches this method, including a stream that
     * readResourceValuesFromStream could not open.
     */
    public boolean addResources(InputStream inputStream) {
        try {
            Stream<ResourceValue> values = readResourceValuesFromStream(inputStream);
            addResourcesFromStream(values);
            return true;
        } catch (IOException e) {
            HostProcessConnection.logError(e);
            return false;
        }
    }

    private void addResourcesFromStream(Stream<ResourceValue> values) {
        values.forEach((resourceValue) -> {
            ResourceType currentResType = resourceValue.getResourceType();
            // A value whose name is already in its type's map replaces the earlier one.
            deserializedResources.get(currentResType).put(resourceValue.getName(), resourceValue);

            // Attributes declared by a non-framework styleable are also put in the ATTR map, so
            // they can be found by name like standalone attributes and overwrite any same-named
            // ones.
            if (!resourceValue.isFramework() && currentResType == ResourceType.STYLEABLE) {
                ResourceValueMap attrMap = deserializedResources.get(ResourceType.ATTR);
                for (AttrResourceValue value : ((StyleableResourceValue) resourceValue).getAllAttributes()) {
                    attrMap.put(value.getName(), value);
                }
            }
        });
    }

    public boolean removeResource(ResourceType type, String name) {
        ResourceValueMap resourceValueMap = deserializedResources.get(type);
        if (resourceValueMap == null) return false;

        // Returns true only if an entry with that name was actually removed.
        return resourceValueMap.remove(name) != null;
    }

    public int size() {
        // Total count across every type's map, including the ATTR copies made for styleables.
        return deserializedResources.values().stream().mapToInt(map -> map.size()).sum();
    }

    /**
     * Registers 13 ConstraintLayout attributes in the RES_AUTO namespace, each accepting the value
     * "parent" with integer 0. Any ATTR entry of the same name is replaced.
     */
    public void addConstraintLayoutParamsWorkarounds() {
        String[] names = {
                "layout_constraintLeft_toLeftOf",
                "layout_constraintLeft_toRightOf",
                "layout_constraintRight_toLeftOf",
                "layout_constraintRight_toRightOf",
                "layout_constraintTop_toTopOf",
                "layout_constraintTop_toBottomOf",
                "layout_constraintBottom_toTopOf",
                "layout_constraintBottom_toBottomOf",
                "layout_constraintBaseline_toBaselineOf",
                "layout_constraintStart_toEndOf",
                "layout_constraintStart_toStartOf",
                "layout_constraintEnd_toStartOf",
                "layout_constraintEnd_toEndOf",
        };
        String value = "parent";

        ResourceValueMap attrMap = deserializedResources.get(ResourceType.ATTR);
        for (String name : names) {
            AttrResourceValueImpl attrSystem = new AttrResourceValueImpl(ResourceNamespace.RES_AUTO, name, value);
            attrSystem.addValue(value, 0, null);
            attrMap.put(name, attrSystem);
        }
    }

    public Map<ResourceType, ResourceValueMap> getResourceMap() {
        // Only the outer map is read-only; the ResourceValueMaps inside can still be changed
        // through it.
        return Collections.unmodifiableMap(deserializedResources);
    }

    private static Stream<ResourceValue> readResourceValuesFromStream(InputStream stream)
            throws IOException {
        try {
            // Any exception while opening the stream is rethrown as an IOException, so nothing is
            // added and addResources returns false.
            return ObjectReader.fromInputStream(stream).streamObjectCollection();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    ResourceValueMap createCaseInsensitiveMap() {
        try {
            // ResourceValueMap has no public factory taking a custom map, so use its private constructor
            Constructor<ResourceValueMap> constructor = ResourceValueMap.class.getDeclaredConstructor(Map.class, Set.class);
            constructor.setAccessible(true);
            // The TreeMap uses String.CASE_INSENSITIVE_ORDER, so "Foo" and "foo" share one key. If
            // any reflective step fails (sdk-common 26.6.4 has no such constructor), a plain map is
            // returned, since a null map breaks every later lookup.
            return constructor.newInstance(new TreeMap(String.CASE_INSENSITIVE_ORDER), Sets.newHashSet());
        } catch (Exception e) {
            return ResourceValueMap.create();
        }
    }

    /**
     * Gives the initial capacity hints for the case-sensitive maps; any type not listed gets 2.
     */
    private int getExpectedSizeForResType(ResourceType type) {
        switch (type) {
            case FRACTION:
                return 1;
            case PUBLIC:
                return 1734;
            case DRAWABLE:
                return 1508;
            case STRING:
                return 1255;
            case ATTR:
                return 1064;
            case STYLE:
                return 783;
            case ID:
                return 347;
            case STYLEABLE:
                return 210;
            case LAYOUT:
                return 187;
            case COLOR:
                return 120;
            case ANIM:
                return 95;
            case DIMEN:
                return 81;
            case BOOL:
                return 54;
            case INTEGER:
                return 52;
            case ARRAY:
                return 51;
            case PLURALS:
                return 20;
            case XML:
                return 14;
            case INTERPOLATOR:
                return 13;
            case ANIMATOR:
                return 8;
            case RAW:
                return 4;
            case MIPMAP:
                return 2;
            case MENU:
                return 2;
            default:
                return 2;
        }
    }
}
