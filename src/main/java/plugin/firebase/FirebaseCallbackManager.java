/*
 * Declares callback hooks for sign-in, Firebase auth, query, string and event-dispatch results.
 * Every method body here is empty, so a call has no effect unless a subclass overrides it.
 */
package plugin.firebase;

import com.google.firebase.database.DataSnapshot;

public class FirebaseCallbackManager
{
    public void loginCallback(final boolean successSignIn, final boolean successAuthFirebase, final DataSnapshot result)
    {

    }

    public void authFirebaseCallback(final boolean isSuccess)
    {

    }

    public void authFirebaseCallback(final boolean isSuccess, final DataSnapshot result)
    {

    }

    public void queryCallback(Object dataSnapshot)
    {

    }

    public void queryCallback(final DataSnapshot result)
    {

    }

    public void stringCallback(String result)
    {

    }

    public void dispatchNewEvent(final String eventName, final Object data, final boolean finishActivity)
    {

    }
}
