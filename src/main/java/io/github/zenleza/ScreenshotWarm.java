package io.github.zenleza;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.ContentObserver;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemClock;
import android.os.UserHandle;
import android.provider.Settings;

import java.util.WeakHashMap;

/**
 * Keeps SystemUI's screenshot service bound from the system server so a capture finds it already
 * running; the binding is dropped and renewed after each real capture ends.
 */
final class ScreenshotWarm {
    static final String KEY="zenleza_fast_screenshot";
    private static final String KEEP="io.github.zenleza.KEEP_SCREENSHOT_READY";
    private static final String ENDED="io.github.zenleza.SCREENSHOT_ENDED";
    private static final String PROCESS=":screenshot";
    private static final String SENDER="android.permission.STATUS_BAR_SERVICE";
    private static final String SYSTEMUI="com.android.systemui";

    // Our keep-alive binding to the screenshot service, and the real
    // (non-KEEP) connections currently bound to it.
    private static volatile boolean armed;
    private static volatile ComponentName target;
    private static ServiceConnection connection;
    /**
     * Weak keys so a caller that never unbinds does not pin its connection; every access goes
     * through synchronized(real).
     */
    private static final WeakHashMap<ServiceConnection,Boolean> real=new WeakHashMap<>();
    private static Handler worker;
    private static Context system;
    /**
     * Only grows; used to make each rewritten intent identifier distinct.
     */
    private static int shots;

    private ScreenshotWarm(){}

    // Runs in the system server: starts once the activity manager is ready,
    // and watches every bind/unbind that targets the screenshot service.
    static void installSystem(ClassLoader cl){
        try{
            Class<?> ams=Xp.findClass("com.android.server.am.ActivityManagerService",cl);
            Xp.hookAllMethods(ams,"systemReady",new Xp.Callback(){
                protected void afterHookedMethod(Xp.Param p){
                    try{start((Context)Xp.getObjectField(p.thisObject,"mContext"));}
                    catch(Throwable ignored){}
                }
            });
        }catch(Throwable ignored){}
        try{
            Class<?> ctx=Class.forName("android.app.ContextImpl");
            Xp.hookAllMethods(ctx,"bindServiceCommon",new Xp.Callback(){
                protected void beforeHookedMethod(Xp.Param p){
                    try{
                        Intent in=null;
                        int intentIndex=-1;
                        for(int i=0;i<p.args.length;i++)
                            if(p.args[i] instanceof Intent){intentIndex=i;in=(Intent)p.args[i];break;}
                        if(in==null)return;
                        ComponentName cn=in.getComponent();
                        // Only binds aimed at the resolved screenshot component are touched;
                        // before pick() runs target is null and nothing is tracked.
                        if(cn==null||target==null||!cn.equals(target))return;
                        // Our own keep-alive bind must not be counted as a real connection or
                        // rewritten.
                        if(KEEP.equals(in.getAction()))return;

                        // No keep-alive binding yet: bind one shortly after
                        // this capture.
                        if(armed&&connection==null&&worker!=null)
                            worker.postDelayed(new Runnable(){public void run(){
                                synchronized(ScreenshotWarm.class){
                                    if(armed)bind();
                                }
                            }},1500);

                        // Recorded before the identifier rewrite so the unbind hook can match the
                        // same ServiceConnection object.
                        for(Object a:p.args)
                            if(a instanceof ServiceConnection)
                                synchronized(real){real.put((ServiceConnection)a,Boolean.TRUE);}

                        // While the keep-alive binding is held, give the real
                        // bind a unique identifier.
                        if(connection==null)return;
                        // A distinct identifier makes the system treat this bind as a separate
                        // intent binding, so the service sees its own onBind and onUnbind instead
                        // of sharing ours.
                        Intent warm=new Intent(in);
                        Intent.class.getMethod("setIdentifier",String.class)
                                .invoke(warm,"zenleza-shot-"+(++shots));
                        // Replaces the caller's intent in place; intentIndex is valid here because
                        // in was found at that index.
                        p.args[intentIndex]=warm;
                    }catch(Throwable ignored){}
                }
            });
        }catch(Throwable ignored){}
        try{
            Class<?> ctx=Class.forName("android.app.ContextImpl");
            Xp.hookAllMethods(ctx,"unbindService",new Xp.Callback(){
                protected void afterHookedMethod(Xp.Param p){
                    try{
                        // Only the single-argument unbindService(ServiceConnection) form is
                        // handled.
                        if(p.args.length!=1||!(p.args[0] instanceof ServiceConnection))return;
                        boolean ours;
                        synchronized(real){ours=real.remove(p.args[0])!=null;}
                        // The 400 ms delay lets the service finish its own unbind before the
                        // keep-alive binding is renewed.
                        if(ours&&worker!=null)
                            worker.postDelayed(new Runnable(){public void run(){recycle();}},400);
                    }catch(Throwable ignored){}
                }
            });
        }catch(Throwable ignored){}
    }

    // Once no real binding is left, drop the keep-alive binding and bind a
    // fresh one 600 ms later.
    private static synchronized void recycle(){
        // Lock order is ScreenshotWarm.class then real; the bind hook takes real alone, so no
        // cycle forms.
        synchronized(real){if(!real.isEmpty())return;}
        if(connection==null)return;
        // Unbinding ours lets the service process be recycled between captures; the rebind 600 ms
        // later warms a fresh instance.
        unbind();
        worker.postDelayed(new Runnable(){public void run(){
            synchronized(ScreenshotWarm.class){
                if(armed)bind();
            }
        }},600);
    }

    // Runs in SystemUI's screenshot process: answers the keep-alive bind with
    // an empty binder and reports the end of every other binding.
    static void installScreenshotProcess(ClassLoader cl){
        try{
            Class<?> svc=Class.forName("com.android.systemui.screenshot.TakeScreenshotService",false,cl);

            // Only the KEEP bind gets a placeholder binder.
            Xp.hookAllMethods(svc,"onBind",new Xp.Callback(){
                protected void beforeHookedMethod(Xp.Param p){
                    if(p.args.length!=1||!(p.args[0] instanceof Intent))return;
                    Intent in=(Intent)p.args[0];
                    // Returning a bare Binder skips the service's normal setup for the keep-alive
                    // client.
                    if(KEEP.equals(in.getAction()))p.setResult(new Binder());
                }
            });

            // The KEEP binding asks for no rebind; any other unbind is
            // broadcast to the system server.
            Xp.hookAllMethods(svc,"onUnbind",new Xp.Callback(){
                protected void beforeHookedMethod(Xp.Param p){
                    if(p.args.length!=1||!(p.args[0] instanceof Intent))return;
                    Intent in=(Intent)p.args[0];
                    // False tells the system not to call onRebind for the keep-alive intent.
                    if(KEEP.equals(in.getAction()))p.setResult(Boolean.FALSE);
                    else try{((Context)p.thisObject).sendBroadcast(
                            new Intent(ENDED).setPackage("android"));}
                    catch(Throwable ignored){}
                }
            });
            Xp.hookAllMethods(svc,"onRebind",new Xp.Callback(){
                protected void beforeHookedMethod(Xp.Param p){
                    if(p.args.length!=1||!(p.args[0] instanceof Intent))return;
                    Intent in=(Intent)p.args[0];
                    if(KEEP.equals(in.getAction()))p.setResult(null);
                }
            });
        }catch(Throwable ignored){}
    }

    // Init: worker thread, settings observer, receiver for ended screenshots,
    // then resolve the target and bind.
    private static synchronized void start(Context ctx){
        // Idempotent: systemReady may fire more than once, and a null context cannot be used.
        if(system!=null||ctx==null)return;
        system=ctx;
        HandlerThread ht=new HandlerThread("ZenleZaShotWarm");
        ht.start();
        worker=new Handler(ht.getLooper());
        // Settings changes are delivered on the worker thread.
        try{ // the switch: a change binds or unbinds
            ctx.getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor(KEY),false,
                    new ContentObserver(worker){
                        public void onChange(boolean selfChange){update();}
                    });
        }catch(Throwable ignored){}
        try{
            BroadcastReceiver endedReceiver=new BroadcastReceiver(){
                public void onReceive(Context c,Intent i){
                    if(worker!=null)
                        worker.postDelayed(new Runnable(){public void run(){recycle();}},400);
                }
            };
            IntentFilter f=new IntentFilter(ENDED);
            try{
                // Overload with flags where available; older releases fall back below.
                Context.class.getMethod("registerReceiver",BroadcastReceiver.class,IntentFilter.class,
                        String.class,Handler.class,int.class)
                        .invoke(ctx,endedReceiver,f,SENDER,worker,Context.RECEIVER_EXPORTED);
            }catch(NoSuchMethodException oldF){
                // Older signatures without the flags argument.
                ctx.registerReceiver(endedReceiver,f,SENDER,worker);
            }
        }catch(Throwable ignored){}
        worker.post(new Runnable(){public void run(){
            // Resolved on the worker, after registration, so the bind hook sees target only once
            // it is set.
            target=pick();
            update();
        }});
        // Bind again 30 s after start if still armed.
        worker.postDelayed(new Runnable(){public void run(){
            synchronized(ScreenshotWarm.class){
                if(armed)bind();
            }
        }},30000);
    }

    // A missing setting counts as on; only "0" turns it off.
    private static boolean on(){
        // Any failure reading the setting also counts as on.
        try{return !"0".equals(Settings.Secure.getString(system.getContentResolver(),KEY));}
        catch(Throwable t){return true;}
    }

    private static synchronized void update(){
        armed=on();
        if(armed){
            // No binding during the first minute after boot.
            if(system!=null&&worker!=null
                    &&SystemClock.elapsedRealtime()>60000)bind();
        }else unbind();
    }

    // The service of SystemUI running in its ":screenshot" process. Another
    // such service (a CrossProfile one preferred) wins; TakeScreenshotService
    // is the fallback.
    private static ComponentName pick(){
        try{
            PackageInfo pi=system.getPackageManager().getPackageInfo(SYSTEMUI,
                    PackageManager.GET_SERVICES|PackageManager.MATCH_DISABLED_COMPONENTS);
            ServiceInfo first=null,canonical=null;
            if(pi.services!=null)for(ServiceInfo s:pi.services){
                // Services outside the process whose name ends in ":screenshot" are ignored.
                if(s.processName==null||!s.processName.endsWith(PROCESS))continue;
                if(s.name.endsWith("TakeScreenshotService"))canonical=s;
                else if(first==null||s.name.contains("CrossProfile"))first=s;
            }
            if(first==null)first=canonical;
            return first==null?null:new ComponentName(SYSTEMUI,first.name);
        }catch(Throwable t){return null;}
    }

    private static void bind(){
        // At most one keep-alive binding; callers hold the ScreenshotWarm class lock.
        if(connection!=null||target==null)return;
        final ServiceConnection c=new ServiceConnection(){
            // The binding died: release it.
            public void onBindingDied(ComponentName cn){
                worker.post(new Runnable(){public void run(){
                    synchronized(ScreenshotWarm.class){unbind();}
                }});
            }
            public void onServiceConnected(ComponentName cn,IBinder b){}
            public void onServiceDisconnected(ComponentName cn){}
        };
        try{
            Intent in=new Intent(KEEP).setComponent(target);
            boolean ok;
            try{
                // Bind as user 0 where bindServiceAsUser is reachable.
                Object user=UserHandle.class.getMethod("of",int.class).invoke(null,0);
                ok=(Boolean)Context.class.getMethod("bindServiceAsUser",Intent.class,
                        ServiceConnection.class,int.class,UserHandle.class)
                        .invoke(system,in,c,Context.BIND_AUTO_CREATE,user);
            }catch(Throwable noAsUser){ // fallback: plain bind
                ok=system.bindService(in,c,Context.BIND_AUTO_CREATE);
            }
            // connection is set only on success, so a failed bind is retried by the next trigger.
            if(ok)connection=c;
        }catch(Throwable ignored){}
    }

    private static void unbind(){
        ServiceConnection c=connection;
        // Cleared before unbinding so a throwing unbindService still leaves the state empty.
        connection=null;
        if(c!=null){
            try{system.unbindService(c);}catch(Throwable ignored){}
        }
    }
}
