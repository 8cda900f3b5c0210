/*
 * Generates the Java callable wrappers (JCWs) of the managed custom controls a project has: one
 * Java class per managed type, described by a JcwPeer sent with SetAssemblies. A wrapper extends
 * the Java base of the managed type and has its constructors; each calls the base constructor and,
 * when the object is exactly the wrapper type, asks the Mono runtime's TypeManager to create the
 * managed peer with the same arguments.
 */
package mono.android;

import static org.objectweb.asm.Opcodes.*;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

public class JcwGenerator
{
	static final String TYPE_MANAGER = "mono/android/TypeManager";

	/**
	 * One managed type as the IDE describes it: the Java name of its wrapper (dotted), the Java
	 * class it extends, its assembly-qualified managed name and the JNI descriptors of its
	 * constructors, such as "(Landroid/content/Context;)V".
	 */
	public static class JcwPeer
	{
		public String javaName;
		public String baseJavaName;
		public String managedTypeName;
		public List<String> constructors;
	}

	private final Map<String, JcwPeer> peers = new HashMap<> ();

	public JcwGenerator (List<JcwPeer> peers)
	{
		for (JcwPeer peer : peers)
			this.peers.put (peer.javaName, peer);
	}

	public boolean recognizesClass (String className)
	{
		return peers.containsKey (className);
	}

	public byte[] generate (String className)
	{
		JcwPeer peer = peers.get (className);
		if (peer == null)
			return null;

		String internalName = className.replace ('.', '/');
		String baseName = peer.baseJavaName.replace ('.', '/');
		ClassWriter cw = new ClassWriter (ClassWriter.COMPUTE_FRAMES);
		cw.visit (V1_8, ACC_PUBLIC | ACC_SUPER, internalName, null, baseName, null);

		List<String> constructors = peer.constructors != null ? peer.constructors : Collections.singletonList ("()V");
		for (String descriptor : constructors) {
			Type[] args = Type.getArgumentTypes (descriptor);
			MethodVisitor mv = cw.visitMethod (ACC_PUBLIC, "<init>", descriptor, null, null);
			mv.visitCode ();
			mv.visitVarInsn (ALOAD, 0);
			loadArguments (mv, args);
			mv.visitMethodInsn (INVOKESPECIAL, baseName, "<init>", descriptor, false);

			Label done = new Label ();
			mv.visitVarInsn (ALOAD, 0);
			mv.visitMethodInsn (INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
			mv.visitLdcInsn (Type.getObjectType (internalName));
			mv.visitJumpInsn (IF_ACMPNE, done);
			mv.visitLdcInsn (peer.managedTypeName);
			mv.visitLdcInsn (descriptor);
			mv.visitVarInsn (ALOAD, 0);
			mv.visitIntInsn (BIPUSH, args.length);
			mv.visitTypeInsn (ANEWARRAY, "java/lang/Object");
			int slot = 1;
			for (int i = 0; i < args.length; i++) {
				mv.visitInsn (DUP);
				mv.visitIntInsn (BIPUSH, i);
				mv.visitVarInsn (args [i].getOpcode (ILOAD), slot);
				box (mv, args [i]);
				mv.visitInsn (AASTORE);
				slot += args [i].getSize ();
			}
			mv.visitMethodInsn (INVOKESTATIC, TYPE_MANAGER, "Activate",
				"(Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;[Ljava/lang/Object;)V", false);
			mv.visitLabel (done);
			mv.visitInsn (RETURN);
			mv.visitMaxs (0, 0);
			mv.visitEnd ();
		}

		cw.visitEnd ();
		return cw.toByteArray ();
	}

	static void loadArguments (MethodVisitor mv, Type[] args)
	{
		int slot = 1;
		for (Type arg : args) {
			mv.visitVarInsn (arg.getOpcode (ILOAD), slot);
			slot += arg.getSize ();
		}
	}

	static void box (MethodVisitor mv, Type type)
	{
		String boxed;
		switch (type.getSort ()) {
			case Type.BOOLEAN: boxed = "java/lang/Boolean"; break;
			case Type.CHAR: boxed = "java/lang/Character"; break;
			case Type.BYTE: boxed = "java/lang/Byte"; break;
			case Type.SHORT: boxed = "java/lang/Short"; break;
			case Type.INT: boxed = "java/lang/Integer"; break;
			case Type.FLOAT: boxed = "java/lang/Float"; break;
			case Type.LONG: boxed = "java/lang/Long"; break;
			case Type.DOUBLE: boxed = "java/lang/Double"; break;
			default: return;
		}
		mv.visitMethodInsn (INVOKESTATIC, boxed, "valueOf", "(" + type.getDescriptor () + ")L" + boxed + ";", false);
	}
}
