package io.github.zenleza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.ims.ImsCallProfile;
import android.telephony.ims.ImsReasonInfo;
import android.telephony.ims.feature.MmTelFeature;
import android.telephony.ims.stub.ImsCallSessionImplBase;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import io.github.libxposed.api.XposedModule;

@RunWith(RobolectricTestRunner.class)
public class DoNotAnnoyTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** An incoming IMS session from one caller, noting how it was rejected. */
    static class Incoming extends ImsCallSessionImplBase {
        int rejected = -1;

        @Override public ImsCallProfile getCallProfile() {
            ImsCallProfile profile = new ImsCallProfile();
            profile.setCallExtra(ImsCallProfile.EXTRA_OI, "+15550100");
            return profile;
        }

        @Override public void reject(int reason) {
            rejected = reason;
        }
    }

    @Test
    public void imsCallsAreDeflectedOnlyWhileDoNotAnnoyIsOn() throws Throwable {
        Xp.attach(new XposedModule() {});
        DoNotAnnoy.install(app.getClassLoader());
        Method notify = MmTelFeature.class.getMethod("notifyIncomingCall",
                ImsCallSessionImplBase.class, Bundle.class);
        Incoming call = new Incoming();
        try {
            // Off: the call goes on to the framework, which has no listener here.
            XposedModule.invoke(notify, new MmTelFeature(), call, new Bundle());
        } catch (IllegalStateException passedOn) {
        }
        assertEquals(-1, call.rejected);

        Settings.Secure.putInt(app.getContentResolver(), DoNotAnnoy.KEY, 1);
        ShadowLooper.idleMainLooper();
        assertNull(XposedModule.invoke(notify, new MmTelFeature(), call, new Bundle()));
        assertEquals(ImsReasonInfo.CODE_SIP_TEMPRARILY_UNAVAILABLE, call.rejected);
        Intent told = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(DoNotAnnoyReceiver.class.getName(), told.getComponent().getClassName());
        assertEquals("+15550100", told.getStringExtra("number"));
    }

    @Test
    public void theTileOpensThePermissionRequestOnlyWhileOneIsMissing() {
        DoNotAnnoyPermissions.fromTile(app);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals("io.github.zenleza.DoNotAnnoyTileActivity",
                opened.getComponent().getClassName());
        assertTrue(opened.getBooleanExtra("request_dna_permissions", false));

        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.BLUETOOTH_CONNECT);
        DoNotAnnoyPermissions.fromTile(app);
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
