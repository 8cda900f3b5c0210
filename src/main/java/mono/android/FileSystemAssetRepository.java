/*
 * Lets layoutlib read a project's assets from its assets folder, and other files (non-assets) by
 * their path, absolute or relative to the resources folder.
 */
package mono.android;

import com.android.ide.common.rendering.api.AssetRepository;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class FileSystemAssetRepository extends AssetRepository
{
	private final Project project;

	public FileSystemAssetRepository (Project project)
	{
		this.project = project;
	}

	@Override
	public boolean isSupported ()
	{
		return true;
	}

	@Override
	public InputStream openAsset (String path, int mode) throws IOException
	{
		return Files.newInputStream (project.getAssetsPath ().resolve (path));
	}

	@Override
	public InputStream openNonAsset (int cookie, String path, int mode) throws IOException
	{
		return Files.newInputStream (project.getResourcesPath ().resolve (path));
	}

	@Override
	public boolean isFileResource (String path)
	{
		Path file = project.getResourcesPath ().resolve (path);
		return Files.isRegularFile (file);
	}
}
