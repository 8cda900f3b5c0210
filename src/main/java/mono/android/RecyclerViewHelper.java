/*
 * Builds the classes that stand in for a RecyclerView adapter at design time, so a RecyclerView
 * in a layout shows items: an Adapter over the support library's RecyclerView.Adapter whose items
 * are plain views, and its ViewHolder. The bytes are generated with ASM because the support
 * library comes with the project and is not known when this process is built.
 */
package mono.android;

import static org.objectweb.asm.Opcodes.*;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

public class RecyclerViewHelper
{
	static final String ADAPTER = "com/android/layoutlib/bridge/android/support/Adapter";
	static final String VIEW_HOLDER = ADAPTER + "$ViewHolder";
	static final String SUPPORT_ADAPTER = "android/support/v7/widget/RecyclerView$Adapter";
	static final String SUPPORT_VIEW_HOLDER = "android/support/v7/widget/RecyclerView$ViewHolder";
	/**
	 * Items shown by the design-time adapter.
	 */
	static final int ITEM_COUNT = 10;

	public static byte[] getAdapterClass ()
	{
		ClassWriter cw = newClass (ADAPTER, SUPPORT_ADAPTER, "()V");

		// onCreateViewHolder (parent, viewType) gives a holder over a new View in the parent's context.
		MethodVisitor mv = cw.visitMethod (ACC_PUBLIC, "onCreateViewHolder",
			"(Landroid/view/ViewGroup;I)L" + SUPPORT_VIEW_HOLDER + ";", null, null);
		mv.visitCode ();
		mv.visitTypeInsn (NEW, VIEW_HOLDER);
		mv.visitInsn (DUP);
		mv.visitTypeInsn (NEW, "android/view/View");
		mv.visitInsn (DUP);
		mv.visitVarInsn (ALOAD, 1);
		mv.visitMethodInsn (INVOKEVIRTUAL, "android/view/ViewGroup", "getContext", "()Landroid/content/Context;", false);
		mv.visitMethodInsn (INVOKESPECIAL, "android/view/View", "<init>", "(Landroid/content/Context;)V", false);
		mv.visitMethodInsn (INVOKESPECIAL, VIEW_HOLDER, "<init>", "(Landroid/view/View;)V", false);
		mv.visitInsn (ARETURN);
		mv.visitMaxs (0, 0);
		mv.visitEnd ();

		mv = cw.visitMethod (ACC_PUBLIC, "onBindViewHolder", "(L" + SUPPORT_VIEW_HOLDER + ";I)V", null, null);
		mv.visitCode ();
		mv.visitInsn (RETURN);
		mv.visitMaxs (0, 0);
		mv.visitEnd ();

		mv = cw.visitMethod (ACC_PUBLIC, "getItemCount", "()I", null, null);
		mv.visitCode ();
		mv.visitIntInsn (BIPUSH, ITEM_COUNT);
		mv.visitInsn (IRETURN);
		mv.visitMaxs (0, 0);
		mv.visitEnd ();

		cw.visitEnd ();
		return cw.toByteArray ();
	}

	public static byte[] getViewHolder ()
	{
		ClassWriter cw = newClass (VIEW_HOLDER, SUPPORT_VIEW_HOLDER, "(Landroid/view/View;)V");
		cw.visitEnd ();
		return cw.toByteArray ();
	}

	/**
	 * Starts a class of the adapter's nest with one constructor that hands its arguments to the
	 * super constructor of the same descriptor.
	 */
	static ClassWriter newClass (String name, String superName, String constructorDescriptor)
	{
		ClassWriter cw = new ClassWriter (ClassWriter.COMPUTE_MAXS);
		cw.visit (V1_8, ACC_PUBLIC | ACC_SUPER, name, null, superName, null);
		cw.visitInnerClass (VIEW_HOLDER, ADAPTER, "ViewHolder", ACC_PUBLIC | ACC_STATIC);

		MethodVisitor mv = cw.visitMethod (ACC_PUBLIC, "<init>", constructorDescriptor, null, null);
		mv.visitCode ();
		mv.visitVarInsn (ALOAD, 0);
		JcwGenerator.loadArguments (mv, Type.getArgumentTypes (constructorDescriptor));
		mv.visitMethodInsn (INVOKESPECIAL, superName, "<init>", constructorDescriptor, false);
		mv.visitInsn (RETURN);
		mv.visitMaxs (0, 0);
		mv.visitEnd ();
		return cw;
	}
}
