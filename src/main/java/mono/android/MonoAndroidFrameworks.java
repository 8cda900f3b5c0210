/*
 * At construction, scans each direct entry of `basePath` for an AndroidApiInfo.xml file and parses
 * each one into a framework entry. Lookups by API level return the version of the first entry with
 * that level, or the given default. `resolvePathForApiLevel` resolves that version against
 * `basePath`. An unreadable base directory or a file that fails to parse is skipped silently,
 * which can leave the list empty.
 */
package mono.android;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MonoAndroidFrameworks
{
    private static final String API_INFO_XML = "AndroidApiInfo.xml";

    private Path basePath;

    /**
     * Fields are filled from child elements of the same name, with Stable filling IsStable; a
     * missing Level stays 0.
     */
    private static class FrameworkEntry {
        public String Id;

        public int Level;
        public String Name;

        public String Version;
        public boolean IsStable;
    }

    private List<FrameworkEntry> frameworkList = Lists.newArrayList();

    private XmlPullParserFactory parserFactory;

    public MonoAndroidFrameworks(Path basePath)
    {
        this.basePath = basePath;
        parseAvailableFrameworks();
    }

    public Path getBasePath()
    {
        return basePath;
    }

    public Path resolvePathForApiLevel(int apiLevel, String defaultFramework)
    {
        String frameworkVersion = getFrameworkVersionForApiLevel(apiLevel, defaultFramework);
        // With Version "v9.0" for the requested level and basePath "/fx", this returns "/fx/v9.0";
        // with no match, the default is resolved instead.
        return basePath.resolve(frameworkVersion);
    }

    public String getFrameworkVersionForApiLevel(int apiLevel, String defaultFramework)
    {
        // "First" follows directory-stream order, so when two entries share a level, the one
        // returned depends on how the directory is listed.
        Optional<FrameworkEntry> optionalEntry = frameworkList.stream().filter(entry -> entry.Level == apiLevel).findFirst();
        if (!optionalEntry.isPresent()) return defaultFramework;

        return optionalEntry.get().Version;
    }

    private void parseAvailableFrameworks()
    {
        try
        {
            try (DirectoryStream<Path> fxPaths = Files.newDirectoryStream(basePath))
            {
                for (Path path:fxPaths)
                {
                    Path apiInfoXml = path.resolve(API_INFO_XML);
                    if (!Files.exists(apiInfoXml)) continue;
                    try
                    {
                        // Any failure while parsing, including a NumberFormatException from Level,
                        // drops only this entry.
                        frameworkList.add(getFrameworkFromApiInfo(apiInfoXml));
                    }
                    catch (Exception xmlException)
                    {
                    }
                }
            }
        }
        catch (IOException e)
        {
        }
    }

    private FrameworkEntry getFrameworkFromApiInfo(Path pathToXml)
        throws XmlPullParserException, IOException
    {
        // The factory is created on first use and reused for later files.
        if (parserFactory == null)
        {
            parserFactory = XmlPullParserFactory.newInstance();
        }

        XmlPullParser parser = parserFactory.newPullParser();

        try (Reader reader = Files.newBufferedReader(pathToXml))
        {
            parser.setInput(reader);

            parser.nextTag();
            // A root element other than AndroidApiInfo throws, and that entry is skipped.
            parser.require(XmlPullParser.START_TAG, null, "AndroidApiInfo");

            FrameworkEntry entry = new FrameworkEntry();
            while (parser.next() != XmlPullParser.END_DOCUMENT)
            {
                // Non-start events and empty elements such as `<Name/>` are skipped, leaving those
                // fields at their defaults. Unknown tags are read and ignored.
                if (parser.getEventType() != XmlPullParser.START_TAG || parser.isEmptyElementTag())
                {
                    continue;
                }

                String name = parser.getName();
                String value = parser.nextText();
                switch (name)
                {
                    case "Name":
                        entry.Name = value;
                        break;
                    case "Id":
                        entry.Id = value;
                        break;
                    case "Level":
                        entry.Level = Integer.parseInt(value);
                        break;
                    case "Version":
                        entry.Version = value;
                        break;
                    case "Stable":
                        // Only "True", in any case, sets the flag; any other text leaves it false.
                        entry.IsStable = "True".equalsIgnoreCase(value);
                        break;
                }
            }

            return entry;
        }
    }
}
