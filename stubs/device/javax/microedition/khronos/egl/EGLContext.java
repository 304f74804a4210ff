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
                // eglChooseConfig ignores the requested attributes and always yields this one
                // config; every other call, eglInitialize and eglMakeCurrent included, returns
                // false, 0 or null, where Android's EGL would succeed on a working device.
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

    // The zero value of a return type: false, 0 or null
    private static Object zero(Class<?> type) {
        return type.isPrimitive() && type != void.class ? java.lang.reflect.Array.get(java.lang.reflect.Array.newInstance(type, 1), 0) : null;
    }
}
