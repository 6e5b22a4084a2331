package signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.concurrent.GuardedBy;

import com.google.android.gms.common.internal.Preconditions;

import org.json.JSONException;

/**
 * google sign in store singleton to store and read SharedPreference data.
 */
public class SignInStore {

    /**
     * Created lazily, only inside getInstance while instanceLock is held.
     */
    @GuardedBy("sLk")
    public static SignInStore instance;

    public static final Lock instanceLock = new ReentrantLock();

    public final Lock lock = new ReentrantLock();
    @GuardedBy("mLk")
    public final SharedPreferences prefs;

    public SignInStore(Context context) {
        // Mode 0 is Context.MODE_PRIVATE.
        this.prefs = context.getSharedPreferences("com.google.android.gms.signin",
                0);
    }

    /**
     * Returns an instance of the Sign in store.
     *
     * @param context Application context.
     * @return instance of sign in storage.
     */
    public static SignInStore getInstance(Context context) {
        // Checked before the lock is taken, so a null context fails without locking.
        Preconditions.checkNotNull(context);
        Lock lock = instanceLock;
        lock.lock();
        try {
            if (instance == null) {
                // Only the first caller's context is used, and it is reduced to the application
                // context. Contexts passed later are ignored.
                instance = new SignInStore(context.getApplicationContext());
            }
            return instance;
        } finally {
            instanceLock.unlock();
        }
    }

    /**
     * Builds an unique key relative to the account used to login.
     *
     * @param string_a 'googleSignInAccount'.
     * @param string_b account's name.
     * @return unique key.
     */
    public static final String buildKey(String string_a, String string_b) {
        // String.valueOf counts a null part as "null", which is also what append writes, so the
        // capacity is exact. For example, ("googleSignInAccount", "x") gives
        // "googleSignInAccount:x".
        StringBuilder stringCompact = new StringBuilder(String.valueOf(string_a).length() + 1 + String.valueOf(string_b).length());
        stringCompact.append(string_a).append(":").append(string_b);
        return stringCompact.toString();
    }

    /**
     * Returns the most recent Google account that signed in successfully.
     *
     * @return google account.
     */
    public GoogleSignInAccount getLastSignedInAccount() {
        // This is a two-step lookup: first the stored default account name, then the value under
        // "googleSignInAccount:<name>". A missing or empty name returns null.
        String lastSignedInAccount = this.readString("defaultGoogleSignInAccount");
        GoogleSignInAccount googleSignInAccount = null;
        if (!TextUtils.isEmpty(lastSignedInAccount)) {
            String googleSignInAccountCompact = this.readString(buildKey("googleSignInAccount", lastSignedInAccount));

            if (googleSignInAccountCompact != null) {
                try {
                    googleSignInAccount = GoogleSignInAccount.zab(googleSignInAccountCompact);
                } catch (JSONException e) {
                    googleSignInAccount = null;
                }
            }
            return googleSignInAccount;

        } else {
            return null;
        }
    }

    /**
     * Returns shared preference value based on a string key.
     *
     * @param key string key.
     * @return shared preference string value or null if not found.
     */
    public final String readString(String key) {
        // Every read holds this instance's lock.
        Lock lock = this.lock;
        lock.lock();
        try {
            return this.prefs.getString(key, null);
        } finally {
            lock.unlock();
        }
    }
}
