/*
 * Builds JVM class bytes for an Android R class and its per-type nested classes (such as R$id)
 * from a symbol table read out of an aapt symbol file. A factory, forAar or forProject, reads the
 * table and pairs it with a value provider. generate then emits one of two shapes: the outer
 * class, which only declares nested-class entries, or a single nested class whose int fields take
 * their values from the provider. Styleable nested classes also get a static initializer that
 * fills their int array fields, because an array cannot be a constant field value. Each generated
 * class also gets a public no-arg constructor that calls Object's constructor.
 */
package mono.android;

import com.android.ide.common.symbols.Symbol;
import com.android.ide.common.symbols.SymbolIo;
import com.android.ide.common.symbols.SymbolTable;
import com.android.resources.ResourceType;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

import static org.objectweb.asm.Opcodes.ACC_FINAL;
import static org.objectweb.asm.Opcodes.ACC_PUBLIC;
import static org.objectweb.asm.Opcodes.ACC_STATIC;
import static org.objectweb.asm.Opcodes.ACC_SUPER;
import static org.objectweb.asm.Opcodes.ALOAD;
import static org.objectweb.asm.Opcodes.BIPUSH;
import static org.objectweb.asm.Opcodes.DUP;
import static org.objectweb.asm.Opcodes.IASTORE;
import static org.objectweb.asm.Opcodes.ICONST_0;
import static org.objectweb.asm.Opcodes.INVOKESPECIAL;
import static org.objectweb.asm.Opcodes.NEWARRAY;
import static org.objectweb.asm.Opcodes.PUTSTATIC;
import static org.objectweb.asm.Opcodes.RETURN;
import static org.objectweb.asm.Opcodes.SIPUSH;
import static org.objectweb.asm.Opcodes.T_INT;
import static org.objectweb.asm.Opcodes.V1_6;

/**
 * A class generator for the AAPT 'R' Android resource classes.
 */
public class ResourceClassGenerator {

    /**
     * Symbols loaded once by a factory; every generate call reads the same table.
     */
    SymbolTable table;
    /**
     * Supplies the int ids and styleable arrays written into fields; symbols read by forAar carry
     * no values, so all ids come from here.
     */
    SymbolValueProvider valueProvider;

    private ResourceClassGenerator(@NotNull SymbolTable table, SymbolValueProvider valueProvider) {
        this.table = table;
        this.valueProvider = valueProvider;
    }

    public String getPackageName() {
        return table.getTablePackage();
    }

    /**
     * Reads the symbol file without values, under the given package name; any exception or error
     * while reading makes this return null, so callers must check.
     */
    public static ResourceClassGenerator forAar(String className, File symbolFile, SymbolValueProvider valueProvider) {
        try {
            SymbolTable table = SymbolIo.readFromAaptNoValues(symbolFile, className);
            return new ResourceClassGenerator(table, valueProvider);
        } catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * Reads a symbol file whose entries include their ids, with no package name; the provider
     * simply hands back the values stored in each symbol. Any failure while reading gives null.
     */
    public static ResourceClassGenerator forProject(File symbolFile) {
        try {
            SymbolTable table = SymbolIo.readFromAapt(symbolFile, null);
            return new ResourceClassGenerator(table, new SymbolValueProvider() {
                @Override
                public int getValue(Symbol symbol) {
                    return symbol.getIntValue();
                }

                @Override
                public ImmutableList<Integer> getValues(Symbol.StyleableSymbol symbol) {
                    return symbol.getValues();
                }
            });
        } catch (Throwable throwable) {
            return null;
        }
    }

    /**
     * Generates bytecode for the R class with a given name.
     * <p>
     * For an inner class (name containing '$') the fields of the matching resource type are generated;
     * for the main class only the inner class entries are declared.
     */
    @Nullable
    public byte[] generate(String className) {
        // ASM wants internal names with slashes, e.g. "a.b.R$id" becomes "a/b/R$id".
        String cn = className.replace('.', '/');
        // Flags 0 means ASM computes neither max stack nor frames, so every method below sets its
        // own visitMaxs; version 1.6 classes can omit stack map frames.
        ClassWriter cw = new ClassWriter(0);
        cw.visit(V1_6, ACC_PUBLIC | ACC_FINAL | ACC_SUPER, cn,
                null, Type.getInternalName(Object.class), null);
        // Only the last '$' counts: for "a/b/R$id" the local name is "id" and the outer name is
        // "a/b/R".
        int lastDollarPos = cn.lastIndexOf('$');
        if (lastDollarPos != -1) {
            String localClassName = cn.substring(lastDollarPos + 1);
            // A local name that maps to no resource type, e.g. "R$foo", gives null, and generate
            // returns null with no bytes.
            ResourceType resourceType = ResourceType.fromClassName(localClassName);
            if (resourceType == null) {
                // incorrect class name
                return null;
            }
            // The InnerClasses entry ties the nested class to its outer class as a public static
            // final member.
            cw.visitInnerClass(cn, cn.substring(0, lastDollarPos), localClassName,
                    ACC_FINAL | ACC_STATIC | ACC_PUBLIC);
            List<Symbol> symbols = table.getSymbolByResourceType(resourceType);
            if (resourceType == ResourceType.STYLEABLE) {
                generateStyleables(cw, cn, symbols);
            } else {
                generateFields(cw, symbols);
            }
        } else {
            // main class
            for (ResourceType type : table.getResourceTypes()) {
                // Only resource types that have a nested class are declared; the outer class
                // itself gets no fields.
                if (type.getHasInnerClass()) {
                    cw.visitInnerClass(cn + "$" + type.getName(), cn, type.getName(),
                            ACC_FINAL | ACC_STATIC | ACC_PUBLIC);
                }
            }
        }
        generateConstructor(cw);
        cw.visitEnd();
        return cw.toByteArray();
    }

    private void generateStyleables(@NotNull ClassWriter cw, @NotNull String parentClass,
                                    @NotNull List<Symbol> symbols) {
        // Keeps only styleable symbols and casts them; any other symbol in the list is dropped.
        List<Symbol.StyleableSymbol> styleables = symbols.stream()
                .filter(symbol -> symbol instanceof Symbol.StyleableSymbol)
                .map(symbol -> (Symbol.StyleableSymbol) symbol)
                .collect(Collectors.toList());

        // Declares each styleable's array field and its per-attribute index constants.
        styleables.forEach(symbol -> generateStyleable(cw, symbol));

        MethodVisitor mv;
        // A single static initializer fills every array; max stack 4 covers array ref, its
        // duplicate, index and value, and no locals are used.
        mv = cw.visitMethod(ACC_STATIC, "<clinit>", "()V", null, null);
        mv.visitCode();

        for (Symbol.StyleableSymbol symbol : styleables) {
            String styleableName = symbol.getCanonicalName();
            generateArrayInitialization(mv, parentClass, styleableName, valueProvider.getValues(symbol));
        }

        mv.visitInsn(RETURN);
        mv.visitMaxs(4, 0);
        mv.visitEnd();
    }

    private static void generateStyleable(@NotNull ClassWriter cw, @NotNull Symbol.StyleableSymbol symbol) {
        String styleableName = symbol.getCanonicalName();
        // Declared with no constant value, so it stays null until the static initializer assigns
        // it.
        cw.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, styleableName, "[I", null, null);

        // Each child attribute gets a constant equal to its position in the array, e.g. children
        // [a, b] of "View" give View_a = 0 and View_b = 1.
        int idx = 0;
        for (String attribute : symbol.getChildren()) {
            cw.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL,
                    styleableName + '_' + getFieldNameByResourceName(attribute),
                    "I", null, idx++);
        }
    }

    private void generateFields(@NotNull ClassWriter cw, @NotNull List<Symbol> symbols) {
        // Each symbol becomes an int constant named after the symbol, with its value taken from
        // the provider.
        symbols.forEach(symbol -> generateField(cw, symbol.getName(), valueProvider.getValue(symbol)));
    }

    private static void generateField(@NotNull ClassWriter cw, String name, int value) {
        // Passing a value makes ASM write a ConstantValue attribute, so the field needs no
        // initializer code.
        cw.visitField(ACC_PUBLIC | ACC_STATIC | ACC_FINAL, name, "I", null, value).visitEnd();
    }

    /**
     * Picks the shortest push: -1..5 use ICONST_M1..ICONST_5 (ICONST_0 + value works since
     * ICONST_M1 sits one below ICONST_0), 100 uses BIPUSH, 1000 uses SIPUSH, and 0x7f010000 is
     * loaded from the constant pool.
     */
    private static void pushIntValue(@NotNull MethodVisitor mv, int value) {
        if (value >= -1 && value <= 5) {
            mv.visitInsn(ICONST_0 + value);
        } else if (value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE) {
            mv.visitIntInsn(BIPUSH, value);
        } else if (value >= Short.MIN_VALUE && value <= Short.MAX_VALUE) {
            mv.visitIntInsn(SIPUSH, value);
        } else {
            mv.visitLdcInsn(value);
        }
    }

    private static void generateArrayInitialization(@NotNull MethodVisitor mv, String parentClass,
                                                    String styleableName, @NotNull ImmutableList<Integer> values) {
        // No values means no code at all, so that array field is left null.
        if (values.isEmpty()) {
            return;
        }
        // After NEWARRAY the stack holds only the new array reference.
        pushIntValue(mv, values.size());
        mv.visitIntInsn(NEWARRAY, T_INT);

        for (int i = 0; i < values.size(); i++) {
            // DUP keeps a copy of the array for the next element and the final PUTSTATIC, since
            // each IASTORE consumes array, index and value.
            mv.visitInsn(DUP);
            pushIntValue(mv, i);
            // Element values are always loaded from the constant pool, whatever their size.
            mv.visitLdcInsn(values.get(i));
            mv.visitInsn(IASTORE);
        }
        // Stores into the field that generateStyleable declared on this same nested class.
        mv.visitFieldInsn(PUTSTATIC, parentClass, styleableName, "[I");
    }

    private static void generateConstructor(@NotNull ClassWriter cw) {
        MethodVisitor mv;
        mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitCode();
        // Loads this and calls Object's constructor; max stack 1 and one local slot for this.
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        mv.visitInsn(RETURN);
        mv.visitMaxs(1, 1);
        mv.visitEnd();
    }

    /**
     * Escapes special names (with .,-: chars); otherwise returns resourceName as is.
     */
    @NotNull
    private static String getFieldNameByResourceName(@NotNull String resourceName) {
        // Returns the name unchanged unless it holds '.', '-' or ':'; then all three are turned
        // into '_', e.g. "android:textColor" becomes "android_textColor".
        final int N = resourceName.length();
        for (int i = 0; i < N; i++) {
            char ch = resourceName.charAt(i);
            if (ch == '.' || ch == '-' || ch == ':') {
                return resourceName.replace('.', '_').replace('-', '_').replace(':', '_');
            }
        }
        return resourceName;
    }

    /**
     * Lets generation take ids from the symbol file itself or from elsewhere, chosen by the
     * factory.
     */
    interface SymbolValueProvider {
        int getValue(Symbol s);

        ImmutableList<Integer> getValues(Symbol.StyleableSymbol s);
    }

}
