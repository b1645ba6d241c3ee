// Stand-in for Google Play services' Sign in with Google, a sign-in service not rebuilt here:
// it signs in with the device's first Google account and makes an unsigned ID token for it.
package playservices;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.CancellationSignal;

import androidx.credentials.*;
import androidx.credentials.exceptions.*;

import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;

import java.util.Base64;
import java.util.concurrent.Executor;

public class GoogleSignInProvider implements CredentialProvider {

    public GoogleSignInProvider(Context context) {
    }

    @Override
    public boolean isAvailableOnDevice() {
        // This stub always reports true, whereas the Play services provider returns false when
        // Google Play services can't be used on the device.
        return true;
    }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        GetSignInWithGoogleOption option = (GetSignInWithGoogleOption) request.getCredentialOptions().get(0);
        Account[] accounts = AccountManager.get(context).getAccountsByType("com.google");
        if (accounts.length == 0) {
            executor.execute(() -> callback.onError(new NoCredentialException("No Google account on this device")));
            return;
        }
        String email = accounts[0].name;
        String payload = "{\"iss\":\"https://accounts.google.com\",\"aud\":\"" + option.getServerClientId()
                + "\",\"sub\":\"" + email + "\",\"email\":\"" + email + "\"}";
        // The token carries alg none and an empty signature part, unlike the ID tokens Google
        // issues, which are signed.
        String idToken = base64Url("{\"alg\":\"none\"}") + "." + base64Url(payload) + ".";
        GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder().setId(email).setIdToken(idToken).build();
        executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
    }

    private static String base64Url(String text) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(text.getBytes());
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("Creating credentials is not supported")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancellationSignal, Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
