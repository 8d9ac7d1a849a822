package io.github.zenleza;

import android.util.Log;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import io.github.libxposed.api.XposedModule;

/**
 * The hook bridge every feature uses: before/after callbacks, reflection helpers and extra fields
 * on foreign objects, all on top of the module instance that Module attaches.
 */
final class Xp {
    private Xp() {
    }

    private static volatile XposedModule module;

    // Extra fields per object, keyed by identity and dropped once the object is collected.
    private static final Map<Ref, Map<String, Object>> extra = new HashMap<>();
    private static final ReferenceQueue<Object> collected = new ReferenceQueue<>();

    private static final class Ref extends WeakReference<Object> {
        private final int hash;

        Ref(Object target, ReferenceQueue<Object> queue) {
            super(target, queue);
            hash = System.identityHashCode(target);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            return other == this || other instanceof Ref && ((Ref) other).get() == get()
                    && get() != null;
        }
    }

    static void attach(XposedModule m) {
        module = m;
    }

    /** The attached module, or null outside a hooked process. */
    static XposedModule x() {
        return module;
    }

    /** One call of a hooked member as the callbacks see it. */
    static final class Param {
        Member method;
        Object thisObject;
        Object[] args;
        private Object result;
        private Throwable throwable;
        private boolean returnEarly;

        Object getResult() {
            return result;
        }

        /** Before the member runs, a result set here skips it. */
        void setResult(Object value) {
            result = value;
            throwable = null;
            returnEarly = true;
        }
    }

    /** A hook as before and after the hooked member runs. */
    abstract static class Callback {
        protected void beforeHookedMethod(Param param) throws Throwable {
        }

        protected void afterHookedMethod(Param param) throws Throwable {
        }
    }

    static Object hookMethod(Member member, Callback callback) {
        return module.hook((Executable) member).intercept(chain -> {
            Param param = new Param();
            param.method = member;
            param.thisObject = chain.getThisObject();
            param.args = chain.getArgs().toArray();
            try {
                callback.beforeHookedMethod(param);
            } catch (Throwable t) {
                // A failing callback leaves the call as it came, as the framework does.
                module.log(Log.WARN, "ZenleZa", "before " + member.getName() + " failed", t);
                param.returnEarly = false;
                param.result = null;
            }
            if (!param.returnEarly) {
                try {
                    param.result = chain.proceed(param.args);
                } catch (Throwable t) {
                    param.throwable = t;
                }
                param.thisObject = chain.getThisObject();
            }
            Object result = param.result;
            Throwable thrown = param.throwable;
            try {
                callback.afterHookedMethod(param);
            } catch (Throwable t) {
                module.log(Log.WARN, "ZenleZa", "after " + member.getName() + " failed", t);
                param.result = result;
                param.throwable = thrown;
            }
            if (param.throwable != null) throw param.throwable;
            return param.result;
        });
    }

    /** Hooks every method of that name that the class itself declares. */
    static Set<Object> hookAllMethods(Class<?> type, String name, Callback callback) {
        Set<Object> handles = new LinkedHashSet<>();
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && !Modifier.isAbstract(method.getModifiers())) {
                handles.add(hookMethod(method, callback));
            }
        }
        return handles;
    }

    static Set<Object> hookAllConstructors(Class<?> type, Callback callback) {
        Set<Object> handles = new LinkedHashSet<>();
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            handles.add(hookMethod(constructor, callback));
        }
        return handles;
    }

    /** The parameter types come first, the callback last. */
    static Object findAndHookMethod(Class<?> type, String name, Object... typesAndCallback) {
        Class<?>[] types = new Class<?>[typesAndCallback.length - 1];
        for (int i = 0; i < types.length; i++) types[i] = (Class<?>) typesAndCallback[i];
        try {
            return hookMethod(type.getDeclaredMethod(name, types),
                    (Callback) typesAndCallback[types.length]);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static void deoptimizeAll(Class<?> type, String name) {
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name)) module.deoptimize(method);
        }
    }

    static Class<?> findClass(String name, ClassLoader loader) {
        try {
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static Object callMethod(Object target, String name, Object... args) {
        return invoke(find(target.getClass(), name, args, false), target, args);
    }

    static Object callStaticMethod(Class<?> type, String name, Object... args) {
        return invoke(find(type, name, args, true), null, args);
    }

    static Object newInstance(Class<?> type, Object... args) {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            if (!fits(constructor.getParameterTypes(), args)) continue;
            constructor.setAccessible(true);
            try {
                return constructor.newInstance(args);
            } catch (InvocationTargetException e) {
                throw unchecked(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no constructor of " + type.getName() + " fits");
    }

    static Object getObjectField(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setObjectField(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object getAdditionalInstanceField(Object target, String name) {
        synchronized (extra) {
            Map<String, Object> fields = extra.get(new Ref(target, null));
            return fields == null ? null : fields.get(name);
        }
    }

    /** Returns the value the field held before. */
    static Object setAdditionalInstanceField(Object target, String name, Object value) {
        synchronized (extra) {
            for (Reference<?> gone; (gone = collected.poll()) != null; ) extra.remove(gone);
            Map<String, Object> fields = extra.computeIfAbsent(new Ref(target, collected),
                    ref -> new HashMap<>());
            return fields.put(name, value);
        }
    }

    private static Field field(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + type.getName());
    }

    // The first method of that name, from the class up, whose parameters take the arguments.
    private static Method find(Class<?> type, String name, Object[] args, boolean statics) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers()) == statics
                        && fits(m.getParameterTypes(), args)) return m;
            }
        }
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && fits(m.getParameterTypes(), args)) return m;
        }
        throw new IllegalArgumentException("no method " + name + " of " + type.getName() + " fits");
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            Class<?> t = types[i];
            if (args[i] == null) {
                if (t.isPrimitive()) return false;
            } else if (!box(t).isInstance(args[i])
                    && !(t.isPrimitive() && widens(args[i].getClass(), t))) {
                return false;
            }
        }
        return true;
    }

    private static final Map<Class<?>, Class<?>> BOXES = new HashMap<>();
    static {
        BOXES.put(boolean.class, Boolean.class);
        BOXES.put(byte.class, Byte.class);
        BOXES.put(char.class, Character.class);
        BOXES.put(short.class, Short.class);
        BOXES.put(int.class, Integer.class);
        BOXES.put(long.class, Long.class);
        BOXES.put(float.class, Float.class);
        BOXES.put(double.class, Double.class);
    }

    private static Class<?> box(Class<?> t) {
        return t.isPrimitive() ? BOXES.get(t) : t;
    }

    // Java's widening of primitives: an int argument fits a long or float parameter, and so on.
    private static boolean widens(Class<?> from, Class<?> to) {
        String order = "BSILFD";
        int b = order.indexOf(code(to));
        if (from == Character.class) return b >= order.indexOf('I');
        int a = order.indexOf(code(from));
        return a >= 0 && a < b;
    }

    private static char code(Class<?> t) {
        if (t == Byte.class || t == byte.class) return 'B';
        if (t == Short.class || t == short.class) return 'S';
        if (t == Integer.class || t == int.class) return 'I';
        if (t == Long.class || t == long.class) return 'L';
        if (t == Float.class || t == float.class) return 'F';
        if (t == Double.class || t == double.class) return 'D';
        return '?';
    }

    private static Object invoke(Method method, Object target, Object[] args) {
        method.setAccessible(true);
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw unchecked(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RuntimeException unchecked(Throwable t) {
        if (t instanceof RuntimeException) return (RuntimeException) t;
        if (t instanceof Error) throw (Error) t;
        return new IllegalStateException(t);
    }
}
