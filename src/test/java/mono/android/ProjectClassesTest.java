/*
 * Rules the project jobs rest on: R.txt ids and R classes, and JCW generation.
 */
package mono.android;

import static org.junit.Assert.*;
import static org.objectweb.asm.Opcodes.*;

import com.android.ide.common.rendering.api.ResourceReference;
import com.android.resources.ResourceType;

import ide.ExampleIde;

import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;

public class ProjectClassesTest
{
	/**
	 * Uses ASM to build a public Java 8 class whose only member is a no-argument constructor
	 * calling StubView's. The name uses slashes, as in "com/example/Chip". COMPUTE_MAXS makes ASM
	 * work out the stack and locals, so the zeros passed to visitMaxs are ignored.
	 */
	static byte[] viewClass (String name)
	{
		ClassWriter cw = new ClassWriter (ClassWriter.COMPUTE_MAXS);
		cw.visit (V1_8, ACC_PUBLIC, name, null, "com/android/tools/idea/layoutlib/StubView", null);
		MethodVisitor mv = cw.visitMethod (ACC_PUBLIC, "<init>", "()V", null, null);
		mv.visitCode ();
		mv.visitVarInsn (ALOAD, 0);
		mv.visitMethodInsn (INVOKESPECIAL, "com/android/tools/idea/layoutlib/StubView", "<init>", "()V", false);
		mv.visitInsn (RETURN);
		mv.visitMaxs (0, 0);
		cw.visitEnd ();
		return cw.toByteArray ();
	}

	/**
	 * Exposes the protected defineClass. Each test makes a new loader, because one loader can
	 * define a given name only once. The no-argument ClassLoader constructor takes the system
	 * loader as parent, which resolves StubView.
	 */
	static class BytesLoader extends ClassLoader
	{
		Class<?> define (String name, byte[] bytes)
		{
			return defineClass (name, bytes, 0, bytes.length);
		}
	}

	@Test
	public void updateResourceIdsReadsRTxtIntoIdsAndRClasses () throws Exception
	{
		// Creates a temporary project folder with an android subfolder and keeps the project
		// folder.
		Path dir = Files.createDirectories (Files.createTempDirectory ("project").resolve ("android")).getParent ();
		// Each line has the form "int <type> <name> <hex id>".
		Files.write (dir.resolve ("R.txt"), List.of ("int id title 0x7f0a0001", "int string hello 0x7f0b0002"));
		Project project = new Project ("Project/t", dir.toString (), dir.toString (), dir.resolve ("android").toString (),
			"App", null, "com.example.app", new String[0]);
		project.processMessage (new BinaryMessage ("UpdateResourceIds"));
		assertEquals (0x7f0a0001, (int) project.getResourceId (ResourceType.ID, "title"));
		assertEquals ("hello", project.resolveResourceId (0x7f0b0002).getName ());
		// A name missing from R.txt gets a generated id, 0x7FFF0001 for the first ID. That id also
		// resolves back to the name.
		assertEquals ("unknown ids are generated", 0x7FFF0001, (int) project.getResourceId (ResourceType.ID, "other"));
		assertEquals ("other", project.resolveResourceId (0x7FFF0001).getName ());
		// An unknown name of another type, here DIMEN, starts at 1001.
		assertEquals ("other unknown names count up from 1001", 1001, (int) project.getResourceId (ResourceType.DIMEN, "gap"));
		assertNull (project.resolveResourceId (42));

		// Builds the R$id class from R.txt. Its static field title must hold the id read from the
		// file; getInt (null) reads a static field.
		byte[] bytes = ResourceClassGenerator.forProject (dir.resolve ("R.txt").toFile ()).generate ("com.example.app.R$id");
		Class<?> rId = new BytesLoader ().define ("com.example.app.R$id", bytes);
		assertEquals (0x7f0a0001, rId.getField ("title").getInt (null));
	}

	@Test
	public void jcwGeneratorBuildsWrappersForKnownPeersOnly () throws Exception
	{
		// Gson fills the peer from JSON with one constructor descriptor, "()V", for which the
		// wrapper gets a public no-argument constructor.
		JcwGenerator.JcwPeer peer = new com.google.gson.Gson ().fromJson ("{\"javaName\": \"crc64.MyBadge\","
			+ " \"baseJavaName\": \"com.android.tools.idea.layoutlib.StubView\", \"managedTypeName\": \"App.MyBadge, App\","
			+ " \"constructors\": [\"()V\"]}", JcwGenerator.JcwPeer.class);
		JcwGenerator generator = new JcwGenerator (List.of (peer));
		assertTrue (generator.recognizesClass ("crc64.MyBadge"));
		assertFalse (generator.recognizesClass ("crc64.Other"));
		// An unknown name gives null rather than class bytes.
		assertNull (generator.generate ("crc64.Other"));

		Class<?> wrapper = new BytesLoader ().define ("crc64.MyBadge", generator.generate ("crc64.MyBadge"));
		assertEquals ("com.android.tools.idea.layoutlib.StubView", wrapper.getSuperclass ().getName ());
		Constructor<?> ctor = wrapper.getConstructor ();
		assertNotNull (ctor);
	}

	@Test
	public void shadowCopyKeepsEveryFileOfNestedPackages () throws Exception
	{
		Path library = Files.createTempDirectory ("library");
		// The jar is placed beside the folder and named after it plus ".jar".
		Path jar = library.resolveSibling (library.getFileName () + ".jar");
		try (JarOutputStream out = new JarOutputStream (Files.newOutputStream (jar))) {
			// 600 packages, each holding A.class and a nested q/B.class, give 1200 files. The
			// folder and the jar hold the same entries.
			for (int i = 0; i < 600; i++) {
				Files.createDirectories (library.resolve ("p" + i + "/q"));
				for (String name : new String[] { "p" + i + "/A.class", "p" + i + "/q/B.class" }) {
					Files.write (library.resolve (name), new byte[] { 1 });
					out.putNextEntry (new JarEntry (name));
					out.write (1);
				}
			}
		}
		Path base = Files.createTempDirectory ("shadow");
		// Both the folder and the jar are shadow-copied into the same base. Walking each copy must
		// find all 1200 files, and the try closes the walk stream.
		for (Path source : List.of (library, jar))
			try (java.util.stream.Stream<Path> copied = Files.walk (LibraryClassLoader.shadowCopy (base, source))) {
				assertEquals (source.toString (), 1200, copied.filter (Files::isRegularFile).count ());
			}
	}
}
