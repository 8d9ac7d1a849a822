// Stand-in for the Xposed framework's API (io.github.libxposed.api), which no registry serves.
// It holds only the members this module calls; XposedModule keeps the hooks and runs them.
package io.github.libxposed.api;

import android.content.pm.ApplicationInfo;

import java.lang.reflect.Executable;
import java.util.List;

/** What the framework offers a module: hooking, deoptimizing and logging. */
public interface XposedInterface {

    /** One call of a hooked member, handed to each hooker in turn. */
    interface Chain {
        Object getThisObject();

        List<Object> getArgs();

        /** Runs the next hooker, or the member itself, with the current arguments. */
        Object proceed() throws Throwable;

        /** Runs the next hooker, or the member itself, with these arguments. */
        Object proceed(Object[] args) throws Throwable;
    }

    /** Wraps each call of a hooked member. */
    interface Hooker {
        Object intercept(Chain chain) throws Throwable;
    }

    /** A hook in place; unhook() takes it out. */
    interface HookHandle {
        void unhook();
    }

    /** Returned by hook(member): intercept(hooker) puts the hook in place. */
    interface HookBuilder {
        HookHandle intercept(Hooker hooker);
    }

    HookBuilder hook(Executable member);

    boolean deoptimize(Executable member);

    ApplicationInfo getModuleApplicationInfo();

    /** Writes to the framework's log; priority is one of android.util.Log's, throwable may be null. */
    void log(int priority, String tag, String message, Throwable throwable);
}
