/*
 * Checks what the sign-in plug-in sends to Unity by reading back the log lines that the
 * UnityPlayer stub writes under the tag "UnityPlayer". Some tests run the whole flow through
 * UnityHostExample on a Robolectric device set up with the given Google accounts. Others hand
 * handleSignIn a prebuilt GetCredentialResponse. Each expected message is the SUCCESS or FAILED
 * prefix followed by the payload.
 */
package com.abc.def.googlelogin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Bundle;

import androidx.credentials.Credential;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;

import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GoogleCredentialManagerSignTest {
    /**
     * The prefix the stub puts ahead of a success payload, here "GoogleLogin.OnLoginSuccess: ";
     * FAILED is built the same way from the failure method.
     */
    private static final String SUCCESS = AndroidBriage.GAME_OBJECT + "." + AndroidBriage.SUCCESS_METHOD + ": ";
    private static final String FAILED = AndroidBriage.GAME_OBJECT + "." + AndroidBriage.FAILED_METHOD + ": ";

    /**
     * Skips the credential request and returns the newest UnityPlayer line, which await polls for
     * up to five seconds.
     */
    private static String sent(GetCredentialResponse response) throws InterruptedException {
        GoogleCredentialManagerSign.handleSignIn(response);
        return UnityHostExample.await("UnityPlayer");
    }

    @Test
    public void googleLoginSendsFailureWithoutAccountElseFirstAccount() throws Exception {
        String message = UnityHostExample.signIn();
        // With no accounts, the provider reports NoCredentialException, and that class name must
        // lead the failure text.
        assertTrue(message, message.startsWith(FAILED + "androidx.credentials.exceptions.NoCredentialException"));
        // With two accounts, the provider picks the first, so userId must be the first address.
        message = UnityHostExample.signIn("alice@example.com", "bob@example.com");
        JSONObject json = new JSONObject(message.substring(SUCCESS.length()));
        assertEquals("alice@example.com", json.getString("userId"));
        // An ID token reads header.payload.signature, so element 1 is the base64url payload; its
        // aud must equal the client ID the plug-in asked with.
        String payload = new String(Base64.getUrlDecoder().decode(json.getString("IdToken").split("\\.")[1]));
        assertEquals(AndroidBriage.WEB_CLIENT_ID, new JSONObject(payload).getString("aud"));
    }

    @Test
    public void handleSignInSendsEveryFieldOfGoogleIdToken() throws Exception {
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder()
                .setId("alice@example.com")
                .setIdToken("token")
                .setDisplayName("Alice Smith")
                .setGivenName("Alice")
                .setFamilyName("Smith")
                .setPhoneNumber("+15550100")
                .setProfilePictureUri(Uri.parse("https://example.com/alice.png"))
                .build();
        String message = sent(new GetCredentialResponse(credential));
        // The expected text writes each '/' in imageUrl as \/ because JSONObject escapes slashes.
        assertEquals(SUCCESS + "{\"userId\":\"alice@example.com\",\"displayName\":\"Alice Smith\","
                + "\"imageUrl\":\"https:\\/\\/example.com\\/alice.png\",\"givenName\":\"Alice\",\"familyName\":\"Smith\","
                + "\"phoneNumber\":\"+15550100\",\"IdToken\":\"token\"}", message);
    }

    @Test
    public void handleSignInRejectsOtherCredentials() throws Exception {
        assertEquals(FAILED + "Unexpected type of credential 1",
                sent(new GetCredentialResponse(new CustomCredential("other.type", new Bundle()))));
        // Any Credential that is not a CustomCredential takes the second failure text.
        assertEquals(FAILED + "Unexpected type of credential 2",
                sent(new GetCredentialResponse(new Credential("other.type", new Bundle()) {})));
        // The log is cleared first, so any UnityPlayer line here could only come from the password
        // credential, which must send nothing.
        ShadowLog.clear();
        GoogleCredentialManagerSign.handleSignIn(new GetCredentialResponse(new PasswordCredential("alice", "secret")));
        assertTrue(ShadowLog.getLogsForTag("UnityPlayer").isEmpty());
    }

    @Test
    public void googleLoginOutClearsStateAfterSignIn() throws Exception {
        UnityHostExample.signIn("alice@example.com");
        // The thread count is taken after sign-in, so sign-out must leave no extra thread running.
        int threads = Thread.activeCount();
        assertEquals("google注销登录成功", UnityHostExample.signOut());
        assertEquals(threads, Thread.activeCount());
    }
}
