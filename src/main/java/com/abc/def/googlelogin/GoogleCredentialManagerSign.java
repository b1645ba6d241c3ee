/*
 * Signs a user in with Google through the AndroidX Credential Manager and reports the outcome to
 * AndroidBriage as strings. init must run first, because googleLogin builds its manager from the
 * stored context and starts the request from the stored activity. The result or error arrives on a
 * shared background executor and goes to handleSignIn or handleFailure. handleSignIn packs the
 * Google ID token's fields into JSON for AndroidBriage.SendSuccess, and unexpected credential
 * types lead to SendFailed. googleLoginOut clears credential state only after googleLogin has
 * created the manager.
 */
package com.abc.def.googlelogin;

import android.app.Activity;
import android.content.Context;
import android.os.CancellationSignal;
import android.util.Log;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.GetCredentialException;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleCredentialManagerSign {
    private static Activity mActivity;
    private static Context mContext;

    /**
     * Must be called before googleLogin; both values live in static fields shared by every call,
     * so a later call replaces them.
     */
    public static void init(Activity mU3DActivity, Context mU3DContext){
        mActivity = mU3DActivity;
        mContext = mU3DContext;
    }

    /**
     * Set only by googleLogin and null until then, which googleLoginOut checks before signing out.
     */
    private static CredentialManager credentialManager;
    private static boolean oneTapStatus;
    /**
     * One shared worker thread, so callbacks from sign-in and sign-out run one at a time in the
     * order they are queued.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    public static void googleLogin() {
        // A new manager is created on every login call and replaces the one googleLoginOut will
        // use.
        credentialManager = CredentialManager.create(mContext);

        // Asks for a Google account credential tied to the server client ID held in
        // AndroidBriage.WEB_CLIENT_ID.
        GetSignInWithGoogleOption getSignInWithGoogleOption = new GetSignInWithGoogleOption.Builder(AndroidBriage.WEB_CLIENT_ID)
                .build();

        GetCredentialRequest request = new GetCredentialRequest.Builder()
                .addCredentialOption(getSignInWithGoogleOption)
                .build();

        // Nothing in this method cancels the signal, so the listener runs only if the request is
        // cancelled elsewhere.
        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(() -> {
            if (oneTapStatus) {
                oneTapStatus = false;
            }
            Log.e("GoogleLog", "Preparing credentials with Google was cancelled.");
        });

        // Results arrive on one background thread, not the UI thread, so the bridge callbacks
        // below are invoked off the main thread.
        credentialManager.getCredentialAsync(mActivity, request, cancellationSignal, executor, new CredentialManagerCallback<GetCredentialResponse, GetCredentialException>() {
            @Override
            public void onResult(GetCredentialResponse getCredentialResponse) {
                handleSignIn(getCredentialResponse);
            }

            @Override
            public void onError(GetCredentialException e) {
                Log.e("GoogleLog", "Unexpected type of credential." + e);
                handleFailure(e);
            }
        });

    }

    /**
     * Runs on the executor thread, not the UI thread. Picks a path by the credential's concrete
     * class, and only a CustomCredential whose type equals the Google ID token type reaches
     * SendSuccess.
     */
    public static void handleSignIn(GetCredentialResponse result) {
        // Handle the successfully returned credential.
        Credential credential = result.getCredential();
        if (credential instanceof PublicKeyCredential) {
            PublicKeyCredential pkc = (PublicKeyCredential) credential;
            String responseJson = pkc.getAuthenticationResponseJson();

        } else if (credential instanceof PasswordCredential) {
            PasswordCredential password = (PasswordCredential) credential;
            String username = password.getId();
            String passwordValue = password.getPassword();

        } else if (credential instanceof CustomCredential) {
            if (GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL.equals(credential.getType())) {
                // Parses the data bundle carried by the custom credential into typed getters.
                GoogleIdTokenCredential googleIdTokenCredential = GoogleIdTokenCredential.createFrom(((CustomCredential) credential).getData());
                String idToken = googleIdTokenCredential.getIdToken();

                try {
                    // JSONObject.put with a null value removes the key, so fields the account
                    // lacks, such as a phone number or picture, are left out of the JSON rather
                    // than sent as null.
                    JSONObject json = new JSONObject();
                    json.put("userId", googleIdTokenCredential.getId());
                    json.put("displayName", googleIdTokenCredential.getDisplayName());
                    json.put("imageUrl", googleIdTokenCredential.getProfilePictureUri());
                    json.put("givenName", googleIdTokenCredential.getGivenName());
                    json.put("familyName", googleIdTokenCredential.getFamilyName());
                    json.put("phoneNumber", googleIdTokenCredential.getPhoneNumber());
                    json.put("IdToken", idToken);

                    Log.e("Unity", "XXXXXXXXXXXX, ");
                    AndroidBriage.SendSuccess(json.toString());
                } catch (JSONException e) {
                    // Sends the parse error text as a failure, so no success message goes out for
                    // this credential.
                    AndroidBriage.SendFailed(e.toString());
                    e.printStackTrace();
                }

            } else {
                Log.e("GoogleLog", "Unexpected type of credential");
                // Distinct text from the later branch: this one marks a custom credential of some
                // other type.
                AndroidBriage.SendFailed("Unexpected type of credential 1");
            }
        } else {
            Log.e("GoogleLog", "Unexpected type of credential");
            // Reached for credential classes other than the three checked above.
            AndroidBriage.SendFailed("Unexpected type of credential 2");
        }
    }

    private static void handleFailure(GetCredentialException e) {
        Logger
                .getLogger(Thread.currentThread().getStackTrace()[1].getClassName())
                .log(
                        Level.SEVERE,
                        "Error getting (or preparing) credential: " + e
                );
        // Forwards the exception's text so the receiving side gets the error type and message.
        AndroidBriage.SendFailed(e.toString());
    }

    public static void googleLoginOut(){

        ClearCredentialStateRequest clearCredentialStateRequest = new ClearCredentialStateRequest();

        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(() -> {
            if (oneTapStatus) {
                oneTapStatus = false;
            }
            Log.e("GoogleLog", "Preparing credentials with Google was cancelled.");
        });

        // If googleLogin never ran, sign-out does nothing and no callback fires.
        if (credentialManager != null) {
            // Outcomes are only logged here; neither result nor error is passed to AndroidBriage.
            credentialManager.clearCredentialStateAsync(clearCredentialStateRequest, cancellationSignal, executor, new CredentialManagerCallback<Void, ClearCredentialException>() {
                @Override
                public void onResult(Void unused) {
                    Log.e("GoogleLog", "google注销登录成功");
                }

                @Override
                public void onError(ClearCredentialException e) {
                    Log.e("GoogleLog", "注销出错" + e);
                }
            });

        }
    }
}
