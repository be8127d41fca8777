// Stand-in for Firebase's FirebaseApp (not served here): the presence code only asks it for an
// auth token, which is always there.
package com.google.firebase;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.GetTokenResult;

public class FirebaseApp {

    public Task<GetTokenResult> getToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult());
    }
}
