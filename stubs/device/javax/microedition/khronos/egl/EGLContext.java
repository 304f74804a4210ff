// Stand-in for Android's javax.microedition.khronos.egl.EGLContext (test class path only):
// the real one builds a native EGL in its static initialiser; this one hands out a Proxy EGL.
package javax.microedition.khronos.egl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = createEgl();

    public EGLContext() {
    }

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();

    /** The one configuration this headless EGL knows. */
    private static final class HeadlessConfig extends EGLConfig {
        @Override
        public String toString() {
            return "HeadlessEGLConfig";
        }
    }

    private static EGL createEgl() {
        final EGLConfig config = new HeadlessConfig();
        InvocationHandler handler = new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                String name = method.getName();
                if (method.getDeclaringClass() == Object.class) {
                    if (name.equals("equals")) return proxy == args[0];
                    if (name.equals("hashCode")) return System.identityHashCode(proxy);
                    if (name.equals("toString")) return "HeadlessEGL@" + Integer.toHexString(System.identityHashCode(proxy));
                }
                if (name.equals("eglChooseConfig")) {
                    EGLConfig[] configs = (EGLConfig[]) args[2];
                    int[] numConfig = (int[]) args[4];
                    if (configs != null && configs.length > 0) configs[0] = config;
                    if (numConfig != null && numConfig.length > 0) numConfig[0] = 1;
                    return true;
                }
                return zero(method.getReturnType());
            }
        };
        return (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(),
                new Class<?>[] {EGL10.class, EGL11.class}, handler);
    }

    private static Object zero(Class<?> type) {
        if (type == boolean.class) return false;
        if (type == int.class) return 0;
        if (type == long.class) return 0L;
        if (type == float.class) return 0f;
        if (type == double.class) return 0d;
        if (type == short.class) return (short) 0;
        if (type == byte.class) return (byte) 0;
        if (type == char.class) return (char) 0;
        return null;
    }
}
