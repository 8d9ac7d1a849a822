// Stand-in for the Xposed framework's API (io.github.libxposed.api), which no registry serves.
// The framework creates the module and calls its XposedModuleInterface methods. Here the hooks a
// module puts in place are kept in this process, and invoke() is the host side's one call that
// runs a hooked method or constructor through its hookers, in order, down to the real member.
package io.github.libxposed.api;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class XposedModule implements XposedInterface, XposedModuleInterface {

    private static final Map<Executable, List<Hooker>> HOOKS = new ConcurrentHashMap<>();

    @Override
    public HookBuilder hook(Executable member) {
        return hooker -> {
            List<Hooker> list = HOOKS.computeIfAbsent(member, m -> new CopyOnWriteArrayList<>());
            list.add(hooker);
            return () -> list.remove(hooker);
        };
    }

    /** There is no compiled code to take back on this host, so every member counts as done. */
    @Override
    public boolean deoptimize(Executable member) {
        return true;
    }

    /** The module's own application: the process that runs this host is the module app's. */
    @Override
    public ApplicationInfo getModuleApplicationInfo() {
        try {
            Context app = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return app == null ? null : app.getApplicationInfo();
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    @Override
    public void log(int priority, String tag, String message, Throwable throwable) {
        // Printed to standard error with the priority clamped to a letter (2 and below V, 7 and
        // above A), unlike the framework, which writes to its own log.
        System.err.println("xposed " + "VDIWEA".charAt(Math.max(0, Math.min(5, priority - 2)))
                + "/" + tag + ": " + message);
        if (throwable != null) throwable.printStackTrace();
    }

    /** The hooks in place now: each member once for every hook it has, for the host to report. */
    public static List<Executable> hooked() {
        List<Executable> members = new ArrayList<>();
        HOOKS.forEach((member, hookers) -> {
            for (int i = 0; i < hookers.size(); i++) members.add(member);
        });
        return members;
    }

    /** Runs member on thisObject (null for a static member or a constructor) as hooked. */
    public static Object invoke(Executable member, Object thisObject, Object... args)
            throws Throwable {
        List<Hooker> hookers = HOOKS.getOrDefault(member, Collections.emptyList());
        return new Call(member, hookers.toArray(new Hooker[0]), 0,
                new Object[]{thisObject}, args).proceed();
    }

    private static final class Call implements Chain {
        private final Executable member;
        private final Hooker[] hookers;
        private final int index;
        // Shared by every level of one call: a constructor's instance exists once it has run.
        private final Object[] self;
        private final Object[] args;

        Call(Executable member, Hooker[] hookers, int index, Object[] self, Object[] args) {
            this.member = member;
            this.hookers = hookers;
            this.index = index;
            this.self = self;
            this.args = args;
        }

        @Override
        public Object getThisObject() {
            return self[0];
        }

        @Override
        public List<Object> getArgs() {
            return Collections.unmodifiableList(Arrays.asList(args));
        }

        @Override
        public Object proceed() throws Throwable {
            return proceed(args);
        }

        @Override
        public Object proceed(Object[] args) throws Throwable {
            if (index < hookers.length) {
                return hookers[index].intercept(new Call(member, hookers, index + 1, self, args));
            }
            member.setAccessible(true);
            try {
                if (member instanceof Constructor) {
                    self[0] = ((Constructor<?>) member).newInstance(args);
                    return self[0];
                }
                return ((Method) member).invoke(self[0], args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
