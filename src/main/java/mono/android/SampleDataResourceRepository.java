/*
 * Collects sample-data resources into a single map keyed by resource name, under the SAMPLE_DATA
 * type. Content comes from classpath resources, single files or a whole directory. Each source is
 * turned into bytes, and addSampleData wraps the bytes as a SampleDataResourceValueImpl. JSON and
 * CSV sources are split into one entry per path the parser reports, while any other source becomes
 * one entry holding its raw bytes. createDefault fills a new repository with the bundled lists and
 * the avatar directory.
 */
package mono.android;

import com.android.ide.common.rendering.api.ResourceNamespace;
import com.android.ide.common.rendering.api.ResourceReference;
import com.android.ide.common.rendering.api.ResourceValue;
import com.android.ide.common.rendering.api.SampleDataResourceValueImpl;
import com.android.ide.common.resources.ResourceValueMap;
import com.android.ide.common.resources.sampledata.SampleDataCsvParser;
import com.android.ide.common.resources.sampledata.SampleDataJsonParser;
import com.android.resources.ResourceType;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

public class SampleDataResourceRepository {
    /**
     * Shared by every add method, so a later entry with the same name replaces the earlier one.
     */
    private ResourceValueMap sampleDataMap = ResourceValueMap.create();

    /**
     * The repository is returned even if loading stopped partway; entries added before the failure
     * stay in it.
     */
    public static SampleDataResourceRepository createDefault() {
        SampleDataResourceRepository repo = new SampleDataResourceRepository();
        tryAddDefaultSampleData(repo);
        return repo;
    }

    private static boolean tryAddDefaultSampleData(SampleDataResourceRepository repo) {
        try {
            repo.addSampleDataFromResourceName("tools", "sampleData/cities.txt");
            repo.addSampleDataFromResourceName("tools", "sampleData/names.txt");
            repo.addSampleDataFromResourceName("tools", "sampleData/street_types.txt");
            repo.addSampleDataFromResourceName("tools", "sampleData/surnames.txt");
            repo.addSampleDataFromResourceName("tools", "sampleData/full_names.txt");

            // A missing avatar directory is not an error, because addSampleDataFromDirectory just
            // returns without adding anything.
            String avatarDirectory = AndroidDesignerHost.getFullPath("sampleData/avatars");
            repo.addSampleDataFromDirectory("tools", avatarDirectory);
            return true;
        } catch (IOException e) {
            HostProcessConnection.logError("Couldn't add sample data");
            HostProcessConnection.logError(e);
            return false;
        }
    }

    public Map<ResourceType, ResourceValueMap> getResourceMap() {
        // The map is live, so entries added after this call are visible to whoever holds the
        // result.
        return Collections.singletonMap(ResourceType.SAMPLE_DATA, sampleDataMap);
    }

    public void addSampleDataFromResourceName(String resourceNamespace, String resourceName)
            throws IOException {

        // The resource is looked up through the class loader of SerializedResourceRepository, and
        // its name loses both folder and extension. For example, "sampleData/cities.txt" becomes
        // "cities", so the extension check finds none and the raw bytes are stored.
        try (InputStream inputStream = SerializedResourceRepository.class.getClassLoader()
                .getResourceAsStream(resourceName)) {
            addSampleDataFromInputStream(resourceNamespace, Files.getNameWithoutExtension(resourceName), inputStream);
        }
    }

    public void addSampleDataFromFile(String resourceNamespace, String filePath)
            throws IOException {
        File file = new File(filePath);
        // A path that is not a regular file, such as a directory or a missing path, is skipped
        // silently.
        if (!file.isFile()) {
            return;
        }

        try (InputStream inputStream = new FileInputStream(file)) {
            // Here the name keeps its extension, so "people.csv" goes through the CSV branch and
            // its entries are named "people.csv" plus each path.
            addSampleDataFromInputStream(resourceNamespace, file.getName(), inputStream);
        }
    }

    public void addSampleDataFromDirectory(String resourceNamespace, String directoryPath)
            throws IOException {
        File directory = new File(directoryPath);
        if (!directory.isDirectory()) {
            return;
        }

        // Builds a single entry whose content lists the absolute paths of the regular files, one
        // per line. Files are sorted by name for a stable order, and subdirectories are left out.
        // For example, a.png and b.png in "avatars" yield two lines, stored under "avatars".
        String paths = Joiner.on('\n').join(
                Arrays.stream(directory.listFiles())
                        .filter(File::isFile)
                        .sorted(Comparator.comparing(File::getName))
                        .map(File::getAbsolutePath)
                        .iterator());
        addSampleData(resourceNamespace, directory.getName(), paths.getBytes(Charsets.UTF_8));
    }

    private void addSampleDataFromInputStream(String resourceNamespace, String resourceName,
            InputStream inputStream) throws IOException {
        // The extension of the resource name alone picks the parser; the content is not inspected.
        String extension = Files.getFileExtension(resourceName);
        if ("json".equals(extension)) {
            InputStreamReader reader = new InputStreamReader(inputStream, Charsets.UTF_8);
            // The JSON is parsed only once. One entry is made per path the parser reports, named by
            // the resource name with the path appended, and holds the content for that path.
            SampleDataJsonParser parser = SampleDataJsonParser.parse(reader);
            for (String possiblePath : parser.getPossiblePaths()) {
                byte[] content = parser.getContentFromPath(possiblePath);
                addSampleData(resourceNamespace, resourceName + possiblePath, content);
            }
        } else if ("csv".equals(extension)) {
            InputStreamReader reader = new InputStreamReader(inputStream, Charsets.UTF_8);
            // The CSV is parsed only once; each path's values are joined with newlines and stored
            // as UTF-8 bytes.
            SampleDataCsvParser parser = SampleDataCsvParser.parse(reader);
            for (String possiblePath : parser.getPossiblePaths()) {
                String lines = Joiner.on('\n').join(parser.getPath(possiblePath));
                byte[] content = lines.getBytes(Charsets.UTF_8);
                addSampleData(resourceNamespace, resourceName + possiblePath, content);
            }
        } else {
            // Any other extension, including none, stores the whole stream unchanged.
            byte[] content = ByteStreams.toByteArray(inputStream);
            addSampleData(resourceNamespace, resourceName, content);
        }
    }

    public void addSampleData(String namespace, String resourceName, byte[] value) {
        // The reference is always built in the TOOLS namespace with type SAMPLE_DATA. The map key
        // is the value's name, so a repeated name overwrites the earlier entry.
        ResourceReference ref = new ResourceReference(ResourceNamespace.TOOLS, ResourceType.SAMPLE_DATA, resourceName);
        ResourceValue resource = new SampleDataResourceValueImpl(ref, value);
        sampleDataMap.put(resource.getName(), resource);
    }
}
