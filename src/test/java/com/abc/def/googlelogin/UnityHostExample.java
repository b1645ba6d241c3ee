package com.abc.def.googlelogin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

import playservices.GoogleSignInProvider;

/**
 * Does Unity's part: starts the plug-in on a device with the Google accounts in -Daccounts,
 * signs in, prints the message to Unity, signs out and prints its log line.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /** A device whose credential provider is the sign-in stand-in, with these Google accounts. */
    static Activity device(String... accounts) {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        Application app = RuntimeEnvironment.getApplication();
        ServiceInfo service = new ServiceInfo();
        service.name = "playservices.CredentialProviderService";
        service.metaData = new Bundle();
        service.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInProvider.class.getName());
        PackageInfo info = new PackageInfo();
        info.packageName = app.getPackageName();
        info.services = new ServiceInfo[] {service};
        shadowOf(app.getPackageManager()).installPackage(info);
        for (String account : accounts) {
            AccountManager.get(app).addAccountExplicitly(new Account(account, "com.google"), null, null);
        }
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The latest log line under tag, waiting up to five seconds for one. */
    static String await(String tag) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
            if (!logs.isEmpty()) {
                return logs.get(logs.size() - 1).msg;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Nothing logged under " + tag);
    }

    /** Starts the plug-in on a device with these Google accounts, signs in and returns the message to Unity. */
    static String signIn(String... accounts) throws InterruptedException {
        Activity activity = device(accounts);
        GoogleCredentialManagerSign.init(activity, activity);
        ShadowLog.clear();
        GoogleCredentialManagerSign.googleLogin();
        return await("UnityPlayer");
    }

    /** Signs out and returns the plug-in's log line. */
    static String signOut() throws InterruptedException {
        ShadowLog.clear();
        GoogleCredentialManagerSign.googleLoginOut();
        return await("GoogleLog");
    }

    @Test
    public void start() throws InterruptedException {
        String accounts = System.getProperty("accounts", "");
        System.out.println(signIn(accounts.isEmpty() ? new String[0] : accounts.split(",")));
        System.out.println(signOut());
    }
}
