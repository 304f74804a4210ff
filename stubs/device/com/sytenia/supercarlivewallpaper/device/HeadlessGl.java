// Stand-in for the device's OpenGL ES 2.0 (test class path only): a Proxy implementing libGDX's GL20
// and Android's GL10 that hands out object ids, reports shaders compiled/linked and draws nothing.
package com.sytenia.supercarlivewallpaper.device;

import com.badlogic.gdx.graphics.GL20;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.microedition.khronos.opengles.GL10;

public final class HeadlessGl {
    private HeadlessGl() {
    }

    /** A new GL stand-in; cast it to GL20 and to GL10. */
    public static Object create() {
        final AtomicInteger ids = new AtomicInteger();
        final Map<String, Integer> attribs = new HashMap<>();
        final Map<String, Integer> uniforms = new HashMap<>();
        return Proxy.newProxyInstance(HeadlessGl.class.getClassLoader(),
                new Class<?>[] {GL20.class, GL10.class}, (proxy, method, args) -> {
            String name = method.getName();
            Class<?> ret = method.getReturnType();
            if (method.getDeclaringClass() == Object.class) {
                if (name.equals("equals")) return proxy == args[0];
                if (name.equals("hashCode")) return System.identityHashCode(proxy);
                if (name.equals("toString")) return "HeadlessGl@" + Integer.toHexString(System.identityHashCode(proxy));
            }
            if ((name.startsWith("glGen") && !name.equals("glGenerateMipmap")) || name.startsWith("glCreate")) {
                if (ret == int.class) return ids.incrementAndGet();
                int n = (Integer) args[0];
                if (args[1] instanceof IntBuffer) {
                    IntBuffer buffer = (IntBuffer) args[1];
                    for (int i = 0; i < n; i++) buffer.put(buffer.position() + i, ids.incrementAndGet());
                } else if (args[1] instanceof int[]) {
                    int[] array = (int[]) args[1];
                    int offset = (Integer) args[2];
                    for (int i = 0; i < n; i++) array[offset + i] = ids.incrementAndGet();
                }
                return null;
            }
            switch (name) {
                case "glGetString":
                    switch ((Integer) args[0]) {
                        case GL20.GL_VERSION: return "OpenGL ES 2.0";
                        case GL20.GL_VENDOR: return "Headless";
                        case GL20.GL_RENDERER: return "Headless GL";
                        case GL20.GL_SHADING_LANGUAGE_VERSION: return "OpenGL ES GLSL ES 1.00";
                        default: return "";
                    }
                case "glGetShaderiv":
                case "glGetProgramiv": {
                    int pname = (Integer) args[1];
                    // Every shader and program reports itself compiled, linked and validated, even
                    // where real OpenGL ES would reject the source; other queries, such as info
                    // log lengths, read 0.
                    boolean ok = pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS
                            || pname == GL20.GL_VALIDATE_STATUS;
                    // Counts (active attributes/uniforms, log lengths) are 0: there is nothing to enumerate.
                    write(args[2], args.length > 3 ? args[3] : null, ok ? 1 : 0);
                    return null;
                }
                case "glGetIntegerv":
                    write(args[1], args.length > 2 ? args[2] : null, integer((Integer) args[0]));
                    return null;
                case "glGetShaderInfoLog":
                case "glGetProgramInfoLog":
                    return "";
                // Real OpenGL ES gives -1 for a name that is not an active variable of the
                // program; here any name gets a location, numbered 0, 1, 2 by first query and
                // shared across all programs.
                case "glGetAttribLocation":
                    return location(attribs, (String) args[1]);
                case "glGetUniformLocation":
                    return location(uniforms, (String) args[1]);
                // Always complete, whatever is attached, unlike real OpenGL ES.
                case "glCheckFramebufferStatus":
                    return GL20.GL_FRAMEBUFFER_COMPLETE;
                default:
                    return zero(ret);
            }
        });
    }

    private static int integer(int pname) {
        switch (pname) {
            case GL20.GL_MAX_TEXTURE_SIZE:
            case GL20.GL_MAX_RENDERBUFFER_SIZE:
                return 4096;
            case GL20.GL_UNPACK_ALIGNMENT:
            case GL20.GL_PACK_ALIGNMENT:
                return 4;
            case GL20.GL_FRAMEBUFFER_BINDING:
                return 0; // the default framebuffer
            default:
                return 8; // e.g. texture units, vertex attributes (the ES 2.0 minimum)
        }
    }

    private static void write(Object target, Object offset, int value) {
        if (target instanceof IntBuffer) {
            IntBuffer buffer = (IntBuffer) target;
            buffer.put(buffer.position(), value);
        } else if (target instanceof int[]) {
            ((int[]) target)[offset instanceof Integer ? (Integer) offset : 0] = value;
        }
    }

    private static int location(Map<String, Integer> locations, String name) {
        synchronized (locations) {
            Integer known = locations.get(name);
            if (known == null) {
                known = locations.size();
                locations.put(name, known);
            }
            return known;
        }
    }

    // The zero value of a return type: false, 0 or null
    private static Object zero(Class<?> type) {
        return type.isPrimitive() && type != void.class ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0) : null;
    }
}
