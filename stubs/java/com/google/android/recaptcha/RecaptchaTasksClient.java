// Stand-in for the reCAPTCHA SDK (not served; see README): a client for one site key.
package com.google.android.recaptcha;

import com.google.android.gms.tasks.Task;

public interface RecaptchaTasksClient {
    Task<String> executeTask(RecaptchaAction action);
}
