/*
 * Loads classes from a list of class folders inside one FileSystem (the in-memory copy that
 * LibraryClassLoader makes, or the default file system). Subclasses decide how the bytes become
 * classes; close releases the file system unless it is the default one.
 */
package mono.android;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FileSystemClassLoader extends ClassLoader implements Closeable
{
	private final FileSystem fileSystem;
	private final List<Path> paths;

	public FileSystemClassLoader (FileSystem fileSystem, Collection<Path> paths, ClassLoader parent)
	{
		super (parent);
		this.fileSystem = fileSystem;
		this.paths = new ArrayList<> (paths);
	}

	/**
	 * The bytes of the first class file found for the name in the class folders, in their order,
	 * or null when none has it.
	 */
	protected byte[] loadClassData (String className) throws IOException
	{
		String fileName = className.replace ('.', '/') + ".class";
		for (Path root : paths) {
			Path file = root.resolve (fileName);
			if (Files.isRegularFile (file))
				return Files.readAllBytes (file);
		}
		return null;
	}

	@Override
	public void close () throws IOException
	{
		if (fileSystem != null && fileSystem != FileSystems.getDefault ())
			fileSystem.close ();
	}
}
