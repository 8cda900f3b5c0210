/*
 * Builds a class loader for a designer session whose class path is an in-memory Jimfs copy of the
 * project's extra jars and, optionally, the two Mono Android jars. `create` makes the in-memory
 * directory, shadow-copies each existing library into it (unpacking jars and skipping R classes),
 * and hands the copied roots to the superclass. `findClass` first defines the copied bytes after
 * `ClassConverter` rewrites them. If that fails, it falls back to bytes made on demand: two fixed
 * adapter classes, generated R classes, generated peer classes, or project-supplied extra classes.
 * Every class goes through `defineClassAndPackage`, so its package exists before the class is
 * defined.
 */
package mono.android;

import com.android.tools.idea.rendering.ClassConverter;
import com.google.common.collect.Collections2;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.jimfs.Jimfs;

import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public class LibraryClassLoader extends FileSystemClassLoader {
    /**
     * Matches a dotted name ending in ".R" or ".R$" plus a dot-free suffix: "com.example.R" and
     * "com.example.R$layout" match, while "R", "com.example.Rx" and "com.example.R$a.b" do not.
     */
    private static final Pattern RESOURCE_CLASS_NAME = Pattern.compile(".+\\.R(\\$[^.]+)?$");

    /**
     * Stays -1 until setContextID is called.
     */
    int contextID = -1;

    String sessionId;

    ResourceClassGenerator resourceClassGenerator;
    JcwGenerator jcwGenerator;
    Map<String, byte[]> extraClasses;

    /**
     * The shadow directory must exist before the libraries are copied into it, and its file system
     * is the one the loader reads from, so classes come from the copies rather than the original
     * files.
     */
    public static LibraryClassLoader create(@NotNull Project project, @NotNull DesignerSession session, boolean addMono)
    {
        Path shadowCopyDirectory = createShadowCopyDirectory();
        Collection<Path> classesUrls = getClassesUrls(project, session, addMono, shadowCopyDirectory);
        // R classes are generated from the project's R.txt, because the copies leave out every
        // R.class and R$ file.
        ResourceClassGenerator generator = ResourceClassGenerator.forProject(project.getRDotTxtPath().toFile());


        return new LibraryClassLoader(shadowCopyDirectory.getFileSystem(), classesUrls, generator, session);
    }

    private  LibraryClassLoader(FileSystem fileSystem, Collection<Path> paths, ResourceClassGenerator generator, DesignerSession session)
    {
        super(fileSystem, paths, session.layoutLibrary.getClassLoader());
        resourceClassGenerator = generator;
        sessionId = session.getTarget();
        jcwGenerator = new JcwGenerator(session.project.getJcwPeers());
        extraClasses = session.project.getExtraClasses();
    }

    public int getContextID()
    {
        return contextID;
    }

    public void setContextID(int id)
    {
        contextID = id;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    /**
     * Uses the same test that findClass uses to decide whether to generate a peer class.
     */
    public boolean isManagedCustomControl(String name)
    {
        return jcwGenerator.recognizesClass(name);
    }

    /**
     * The fallbacks are tried in order and the first match wins; for example "com.example.R$id" is
     * absent from the copies, so it reaches resourceClassGenerator. Only the adapter bytes and
     * extra-class bytes are defined without a ClassConverter rewrite. If nothing supplies bytes,
     * the original ClassNotFoundException is rethrown; a ClassFormatError or Error from
     * loadAndConvertClass is not caught here and skips the fallbacks.
     */
    protected Class<?> findClass(String className) throws ClassNotFoundException
    {
        try {
            return loadAndConvertClass(className);
        } catch (ClassNotFoundException e)
        {
            byte[] fileBytes = null;
            if ("com.android.layoutlib.bridge.android.support.Adapter".equals(className))
                fileBytes = RecyclerViewHelper.getAdapterClass();
            else if ("com.android.layoutlib.bridge.android.support.Adapter$ViewHolder".equals(className))
                fileBytes = RecyclerViewHelper.getViewHolder();
            else if (isResourceClassName(className))
                fileBytes = resourceClassGenerator.generate(className);
            else if (jcwGenerator.recognizesClass(className))
                fileBytes = ClassConverter.rewriteClass(jcwGenerator.generate(className));
            else if (extraClasses.containsKey(className))
                fileBytes = extraClasses.get(className);

            if (fileBytes != null)
                return defineClassAndPackage(className, fileBytes, 0, fileBytes.length);

            throw e;
        }
    }

    /**
     * A null from loadClassData and an unsupported class version both become
     * ClassNotFoundException, so findClass still tries its fallbacks. An IOException instead
     * becomes an Error, which stops the lookup.
     */
    protected Class<?> loadAndConvertClass(String className) throws ClassNotFoundException
    {
        try {
            byte[] fileBytes = this.loadClassData(className);
            if (fileBytes == null) {
                throw new ClassNotFoundException(className);
            } else {
                if (!ClassConverter.isValidClassFile(fileBytes)) {
                    throw new ClassFormatError(className);
                }

                fileBytes = ClassConverter.rewriteClass(fileBytes);

                try {
                    return defineClassAndPackage(className, fileBytes, 0, fileBytes.length);
                } catch (UnsupportedClassVersionError error) {
                    HostProcessConnection.logError("Unsupported class version");
                    HostProcessConnection.logError(error);
                    throw new ClassNotFoundException();
                }
            }
        } catch (IOException ioError) {
            HostProcessConnection.logError("Error loading class");
            HostProcessConnection.logError(ioError);
            throw new Error("Failed to load class " + className, ioError);
        }
    }

    private static boolean isResourceClassName(@NotNull String name) {
        return RESOURCE_CLASS_NAME.matcher(name).matches();
    }

    /**
     * Extra jars come first and the Mono jars last; collecting an ordered parallel stream into a
     * list keeps that order. Paths that don't exist, and copies that failed and returned null, are
     * dropped. The finally block logs the elapsed time even on an exception: 2,500,000 ns is
     * logged as 2.5 ms.
     */
    static Collection<Path> getClassesUrls(Project project,
                                           DesignerSession session,
                                           boolean addMono,
                                           Path shadowCopyDestinationDirectory)
    {
        long startTime = System.nanoTime();
        try {
            Collection<String> jars = project.getExtraJars();

            List<Path> libraryNames = Lists.newArrayListWithCapacity(jars.size());

            libraryNames.addAll(Collections2.transform(jars, Paths::get));

            if (addMono)
            {
                libraryNames.add(project.getMonoAndroidJarPath(session.renderingSdkVersion));
                libraryNames.add(project.getMonoAndroidRuntimeJarPath());
            }

            return libraryNames.parallelStream()
                .filter(Files::exists)
                .map(path -> shadowCopy(shadowCopyDestinationDirectory, path))
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
        }
        finally
        {
            long duration = System.nanoTime() - startTime;
            HostProcessConnection.logInfo(String.format("Shadow-copying of Java assets took %f ms", duration / 1000000.0));
        }
    }

    /**
     * A directory is copied into a new temp directory named with the "shadow-copied-" prefix. Any
     * other path is opened as an archive file system, and each of its roots is copied into one
     * "_jar" temp directory. An IOException returns null, which getClassesUrls filters out.
     */
    static Path shadowCopy(Path shadowCopyDestinationBasePath, Path source)
    {
        try
        {
            String sourceName = "shadow-copied-" + source.getFileName().toString();
            if (Files.isDirectory(source))
            {
                Path destinationPath = Files.createTempDirectory(shadowCopyDestinationBasePath, sourceName);
                DirCopyingLogic logic = new DirCopyingLogic(source, destinationPath);
                // Files.walk also yields the source directory itself, which maps to the already
                // created destination; preVisitDirectory ignores the resulting
                // FileAlreadyExistsException. Paths are taken in walk order, so each directory is
                // created before the files in it are copied.
                Files.walk(source).parallel().forEachOrdered(path -> {
                    if (Files.isDirectory(path)) {
                        logic.preVisitDirectory(path);
                    } else {
                        logic.visitFile(path);
                    }
                });
                return destinationPath;
            }
            else
            {
                Path destinationPath = Files.createTempDirectory(shadowCopyDestinationBasePath, sourceName + "_jar");
                // The archive file system is closed when the try block ends, after its contents
                // have been copied into the in-memory file system.
                try (FileSystem artifactFileSystem = FileSystems.newFileSystem(source, (ClassLoader) null))
                {
                    Iterable<Path> rootDirectories = artifactFileSystem.getRootDirectories();

                    for (Path directory : rootDirectories)
                    {
                        DirCopyingLogic logic = new DirCopyingLogic(directory, destinationPath);
                        Files.walk(directory).parallel().forEachOrdered(path -> {
                            if (Files.isDirectory(path)) {
                                logic.preVisitDirectory(path);
                            } else {
                                logic.visitFile(path);
                            }
                        });
                    }

                    return destinationPath;
                }
            }
        }
        catch (IOException e)
        {
            // if there was an error with shadow copy, just return null
            // we won't need this particular path in that case
            return null;
        }
    }

    /**
     * Maps each path under source to the same relative path under target. Failures are logged per
     * entry, so one bad file does not stop the rest of the copy.
     */
    static class DirCopyingLogic {
        private final Path source;
        private final Path target;

        DirCopyingLogic(Path source, Path target) {
            this.source = source;
            this.target = target;
        }

        Path toNewPath(Path file) {
            Path newPath = source.relativize(file);
            // Resolving the string form rather than the Path lets source and target belong to
            // different file system providers, for example an archive and Jimfs.
            return target.resolve(newPath.toString());
        }

        public void preVisitDirectory(Path dir) {
            Path relativeTarget = toNewPath(dir);

            try {
                Files.createDirectory(relativeTarget);
            } catch (FileAlreadyExistsException e) {
                // do nothing
            } catch (IOException e) {
                HostProcessConnection.logError(String.format("Couldn't shadow copy file: %s", dir.toString()));
                HostProcessConnection.logError(e);
            }
        }

        /**
         * "R.class" is matched ignoring case, but the "R$" prefix is case-sensitive, so
         * "R$layout.class" is skipped and "r$x.class" is copied. Files.copy is called without a
         * replace option, so an existing target makes it fail and log.
         */
        public void visitFile(Path file) {
            // skip over R.class files
            if ("R.class".equalsIgnoreCase(file.getFileName().toString()) ||
                file.getFileName().toString().startsWith("R$")) {
                return;
            }

            Path relativeTarget = toNewPath(file);

            try {
                Files.copy(file, relativeTarget);
            } catch (IOException e) {
                HostProcessConnection.logError(String.format("Couldn't shadow copy file: %s", file.toString()));
                HostProcessConnection.logError(e);
            }
        }
    }

    /**
     * The directory lives in a fresh Jimfs file system under its first root. Returns null if it
     * cannot be created.
     */
    static Path createShadowCopyDirectory()
    {
        FileSystem memFileSystem = Jimfs.newFileSystem();
        Path memRoot = Iterables.getFirst(memFileSystem.getRootDirectories(), null);

        try {
            return Files.createTempDirectory(memRoot, "AndroidDesignerJars");
        }
        catch (IOException e) {
            return null;
        }
    }

    /**
     * For "com.example.Foo", package "com.example" is defined first unless getPackage already
     * finds it. A name with no dot, or one starting with a dot, skips package definition.
     */
    Class<?> defineClassAndPackage(String className, byte[] fileBytes, int off, int len)
    {
        int dotIndex = className.lastIndexOf('.');
        if (dotIndex > 0) {
            String packageName = className.substring(0, dotIndex);
            if (getPackage(packageName) == null) {
                definePackage(packageName, null, null, null, null, null, null, null);
            }
        }
        return defineClass(className, fileBytes, off, len);
    }
}
