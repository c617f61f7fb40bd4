// Stand-in for the reCAPTCHA SDK (not served; see README): an attestation service is not rebuilt here.
// Its client answers each executeTask with a new opaque token, through real play-services Tasks.
package com.google.android.recaptcha;

import android.app.Application;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public final class Recaptcha {
    private static final SecureRandom HASARD = new SecureRandom();

    private Recaptcha() {
    }

    public static Task<RecaptchaTasksClient> fetchTaskClient(Application application, String siteKey) {
        // Ignores siteKey and action; each token is just 48 random bytes in URL-safe Base64.
        return Tasks.forResult(action -> {
            byte[] jeton = new byte[48];
            HASARD.nextBytes(jeton);
            return Tasks.forResult(Base64.encodeToString(jeton, Base64.NO_WRAP | Base64.URL_SAFE));
        });
    }
}
