// Stand-in for the valvadex agent's weaver: a java agent whose argument is the plug-in's classes
// (a folder or a jar). Each class marked @Weaving is merged into the class of the same name as
// that class loads; OriginMethod.call() becomes a call of the original method.
package valvadex.agent;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public class Weaver implements ClassFileTransformer, Opcodes {
    private final Map<String, byte[]> plugins = new HashMap<String, byte[]>();

    public static void premain(String arg, Instrumentation inst) throws Exception {
        Weaver weaver = new Weaver();
        Path root = Paths.get(arg);
        if (Files.isRegularFile(root)) {
            root = FileSystems.newFileSystem(root, (ClassLoader) null).getPath("/");
        }
        Iterator<Path> it = Files.walk(root).iterator();
        while (it.hasNext()) {
            Path p = it.next();
            if (p.toString().endsWith(".class")) {
                byte[] b = Files.readAllBytes(p);
                ClassNode c = read(b);
                if (marked(c, "Weaving") && !marked(c, "SkipLoad")) {
                    weaver.plugins.put(c.name, b);
                }
            }
        }
        inst.addTransformer(weaver);
    }

    public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] b) {
        byte[] plugin = plugins.get(name);
        if (plugin == null || redefined != null) {
            return null;
        }
        try {
            ClassNode target = read(b);
            merge(read(plugin), target);
            ClassWriter w = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            target.accept(w);
            return w.toByteArray();
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    static void merge(ClassNode plugin, ClassNode target) {
        for (FieldNode f : plugin.fields) {
            if (find(target.fields, f.name) == null) {
                target.fields.add(f);
            }
        }
        for (MethodNode m : plugin.methods) {
            if (m.name.startsWith("<")) {
                continue;
            }
            m.name = own(m.name);
            MethodNode origin = (MethodNode) find(target.methods, m.name + m.desc);
            if (origin != null) {
                origin.name = "origin$" + origin.name;
            }
            for (AbstractInsnNode i : m.instructions.toArray()) {
                if (i instanceof MethodInsnNode && ((MethodInsnNode) i).owner.equals("valvadex/agent/api/weaving/OriginMethod")) {
                    m.instructions.insert(i, callOrigin(target.name, m, origin));
                    m.instructions.remove(i);
                } else if (i instanceof InvokeDynamicInsnNode) {
                    Object[] args = ((InvokeDynamicInsnNode) i).bsmArgs;
                    for (int k = 0; k < args.length; k++) {
                        if (args[k] instanceof Handle && ((Handle) args[k]).getOwner().equals(target.name)) {
                            Handle h = (Handle) args[k];
                            args[k] = new Handle(h.getTag(), h.getOwner(), own(h.getName()), h.getDesc(), h.isInterface());
                        }
                    }
                }
            }
            target.methods.add(m);
        }
    }

    // Loads this and every argument, calls the original and leaves its result (null for void).
    static InsnList callOrigin(String owner, MethodNode m, MethodNode origin) {
        InsnList l = new InsnList();
        boolean isStatic = (m.access & ACC_STATIC) != 0;
        int slot = 0;
        if (!isStatic) {
            l.add(new VarInsnNode(ALOAD, slot++));
        }
        for (Type a : Type.getArgumentTypes(m.desc)) {
            l.add(new VarInsnNode(a.getOpcode(ILOAD), slot));
            slot += a.getSize();
        }
        l.add(new MethodInsnNode(isStatic ? INVOKESTATIC : INVOKESPECIAL, owner, origin.name, origin.desc, false));
        if (Type.getReturnType(m.desc) == Type.VOID_TYPE) {
            l.add(new InsnNode(ACONST_NULL));
        }
        return l;
    }

    // The plug-in's lambda bodies get names that no lambda of the target has.
    static String own(String name) {
        return name.startsWith("lambda$") ? "lambda$valvadex" + name.substring(6) : name;
    }

    static Object find(List<?> members, String key) {
        for (Object o : members) {
            String k = o instanceof FieldNode ? ((FieldNode) o).name : ((MethodNode) o).name + ((MethodNode) o).desc;
            if (k.equals(key)) {
                return o;
            }
        }
        return null;
    }

    static boolean marked(ClassNode c, String annotation) {
        if (c.invisibleAnnotations != null) {
            for (AnnotationNode a : c.invisibleAnnotations) {
                if (a.desc.equals("Lvalvadex/agent/api/weaving/" + annotation + ";")) {
                    return true;
                }
            }
        }
        return false;
    }

    static ClassNode read(byte[] b) {
        ClassNode c = new ClassNode();
        new ClassReader(b).accept(c, 0);
        return c;
    }
}
