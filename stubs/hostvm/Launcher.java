/*
 * Stand-in for the embedded VM that hosts the agent (no registry serves it): this launcher does the
 * host's part on a standard JVM. It loads the class path through a class loader of its own that
 * gives every native method of the agent a body calling the stand-in of the same name in
 * hostvm.<Owner>Natives, and that points the agent's Thread.activeCount() at the count of the
 * model's program threads (the host's own Thread counts no system thread). It then loads
 * DebugThread, whose static initializer starts the agent, and waits for the debug thread, whose
 * end ends the VM. Settings (-D, with defaults): vm.port (8000), vm.address (127.0.0.1), vm.mode
 * (server, or client), vm.session (no recording), vm.className (hostvm.Launcher), vm.main (Demo),
 * vm.commandLine (Demo).
 */
package hostvm;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public final class Launcher extends ClassLoader {

    private static final String AGENT = "com/privevel/debug/";

    private Launcher() {
        super(ClassLoader.getPlatformClassLoader());
    }

    public static void main(String[] args) throws Exception {
        Method boot = new Launcher().loadClass("hostvm.DebugThreadNatives").getMethod("boot");
        boot.invoke(null);
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/');
        try (InputStream in = ClassLoader.getSystemResourceAsStream(path + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            byte[] code = in.readAllBytes();
            if (path.startsWith(AGENT)) {
                code = rewrite(code);
            }
            return defineClass(name, code, 0, code.length);
        } catch (IOException e) {
            throw new ClassNotFoundException(name, e);
        }
    }

    private static byte[] rewrite(byte[] code) {
        ClassReader reader = new ClassReader(code);
        ClassWriter writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
        String owner = reader.getClassName();
        String natives = "hostvm/" + owner.substring(owner.lastIndexOf('/') + 1) + "Natives";
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
                if ((access & Opcodes.ACC_NATIVE) == 0) {
                    return new MethodVisitor(Opcodes.ASM9, super.visitMethod(access, name, desc, sig, exc)) {
                        @Override
                        public void visitMethodInsn(int op, String cls, String method, String d, boolean itf) {
                            if (cls.equals("java/lang/Thread") && method.equals("activeCount")) {
                                cls = "hostvm/Model";
                            }
                            super.visitMethodInsn(op, cls, method, d, itf);
                        }
                    };
                }
                MethodVisitor mv = super.visitMethod(access & ~Opcodes.ACC_NATIVE, name, desc, sig, exc);
                boolean isStatic = (access & Opcodes.ACC_STATIC) != 0;
                String target = isStatic ? desc : "(L" + owner + ";" + desc.substring(1);
                mv.visitCode();
                int slot = 0;
                for (Type arg : Type.getArgumentTypes(target)) {
                    mv.visitVarInsn(arg.getOpcode(Opcodes.ILOAD), slot);
                    slot += arg.getSize();
                }
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, natives, name, target, false);
                mv.visitInsn(Type.getReturnType(desc).getOpcode(Opcodes.IRETURN));
                mv.visitMaxs(0, 0);
                mv.visitEnd();
                return null;
            }
        }, 0);
        return writer.toByteArray();
    }
}
