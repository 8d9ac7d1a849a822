package io.github.zenleza;

import android.content.Context;
import android.content.Intent;
import android.telephony.ims.ImsCallProfile;
import android.telephony.ims.ImsReasonInfo;
import android.telephony.ims.feature.MmTelFeature;
import android.telephony.ims.stub.ImsCallSessionImplBase;

/**
 * Do Not Annoy (zenleza_dna): incoming calls stay quiet.
 *
 * In the IMS stack an incoming call is answered the way an unreachable phone answers, so the
 * caller hears the device is switched off, and it never rings. In Phone Services, the fallback for
 * calls that do not come through that stack, the ringing call is declined. Either way
 * DoNotAnnoyReceiver in the app is told, and posts the call as a notification.
 */
final class DoNotAnnoy {
    static final String KEY = "zenleza_dna";
    static final String ACTION_DEFLECTED = "io.github.zenleza.action.DNA_DEFLECTED";

    private static final Feature.Cached sOn = new Feature.Cached(KEY);

    private DoNotAnnoy() {
    }

    /** In com.android.imsstack. */
    static void install(ClassLoader cl) {
        try {
            // Both overloads: the IMS stack hands each incoming session to the framework here.
            Xp.hookAllMethods(MmTelFeature.class, "notifyIncomingCall", new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param param) {
                    try {
                        Context context = ScreenshotEditor.app();
                        if (context == null || !sOn.on(context)
                                || !(param.args[0] instanceof ImsCallSessionImplBase)) return;
                        ImsCallSessionImplBase session = (ImsCallSessionImplBase) param.args[0];
                        ImsCallProfile profile = session.getCallProfile();
                        // 480 Temporarily Unavailable: what the network hears from a phone out of
                        // reach.
                        session.reject(ImsReasonInfo.CODE_SIP_TEMPRARILY_UNAVAILABLE);
                        // Nothing rings: the framework never learns of the session, and an
                        // overload that returns a listener returns none.
                        param.setResult(null);
                        try {
                            // The call log still gets the call, as one the stack turned away.
                            if (profile != null) ((MmTelFeature) param.thisObject).notifyRejectedCall(
                                    profile, new ImsReasonInfo(
                                            ImsReasonInfo.CODE_SIP_TEMPRARILY_UNAVAILABLE, 0));
                        } catch (Throwable ignored) {
                        }
                        String number = null;
                        String name = null;
                        if (profile != null && profile.getCallExtraInt(ImsCallProfile.EXTRA_OIR)
                                != ImsCallProfile.OIR_PRESENTATION_RESTRICTED) {
                            number = profile.getCallExtra(ImsCallProfile.EXTRA_OI);
                            name = profile.getCallExtra(ImsCallProfile.EXTRA_CNA);
                        }
                        tell(context, number, name, null);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /** In com.android.phone. */
    static void installDecline(ClassLoader cl) {
        try {
            Class<?> phone = Xp.findClass("com.android.internal.telephony.Phone", cl);
            // Every new ringing call, circuit-switched or IMS, is announced through here.
            Xp.hookAllMethods(phone, "notifyNewRingingConnectionP", new Xp.Callback() {
                @Override
                protected void beforeHookedMethod(Xp.Param param) {
                    try {
                        Context context = ScreenshotEditor.app();
                        Object connection = param.args[0];
                        if (context == null || connection == null || !sOn.on(context)) return;
                        Object call = Xp.callMethod(connection, "getCall");
                        // Hanging up a ringing call declines it.
                        Xp.callMethod(call, "hangup");
                        param.setResult(null);
                        String number = null;
                        String name = null;
                        try {
                            number = (String) Xp.callMethod(connection, "getAddress");
                            name = (String) Xp.callMethod(connection, "getCnapName");
                        } catch (Throwable ignored) {
                        }
                        tell(context, number, name, "Incoming call declined");
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    // Ordered, as DoNotAnnoyReceiver answers with whether it posted the notification.
    private static void tell(Context context, String number, String title, String body) {
        try {
            String app = Xp.x().getModuleApplicationInfo().packageName;
            Intent intent = new Intent(ACTION_DEFLECTED)
                    .setClassName(app, DoNotAnnoyReceiver.class.getName())
                    .putExtra("number", number)
                    .putExtra("title", title)
                    .putExtra("time", System.currentTimeMillis());
            if (body != null) intent.putExtra("body", body);
            context.sendOrderedBroadcast(intent, null);
        } catch (Throwable ignored) {
        }
    }
}
