/*
 * Activity base that signs in to Facebook and shares link stories. onCreate initializes the SDK
 * and creates the callback manager and the token and profile trackers, so it must run before any
 * share or login. Logins go through LoginManager, and their results reach the SDK through
 * onActivityResult and callbackManager. The resulting token changes reach accessTokenTracker,
 * which hands each valid token to the subclass through postFbToken and replays a story parked by
 * publishStory. The current profile and the parked story are static, so they are shared by every
 * live instance.
 */
package it.vallelia.view.mixins;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import it.vallelia.R;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

public abstract class FbLogin extends ActionBarBrandActivity {
    private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
    /**
     * The publish permission the share path requires; publishStory requests it with a
     * publish-permission login when the token lacks it.
     */
    private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
    private static final String TAG = "FbLogin";
    /**
     * Static, so every FbLogin activity in the process reads and writes the same profile.
     */
    private static Profile _fb_user;
    /**
     * Story waiting for a login to finish. It is static, so whichever live instance's token
     * tracker first sees a valid token replays it and clears it.
     */
    private static FbStory pending_fbstory = null;

    private AccessTokenTracker accessTokenTracker;
    private ProfileTracker profileTracker;

    public Profile getFb_user() {
        return _fb_user;
    }

    public void setFb_user(Profile fb_user) {
        FbLogin._fb_user = fb_user;
    }

    private List<String> _fb_auth;
    /**
     * Set when this class starts a login or logout and cleared by the token tracker. It becomes
     * the login argument of postFbToken and decides whether a failed token change reopens
     * showLogin.
     */
    private boolean _logginInFB;
    protected boolean loggedin;
    protected List<String> fb_perms_write;
    protected List<String> fb_perms_read;

    CallbackManager callbackManager;

    /**
     * Returns false at the first element of subset not found in superset, so an empty subset gives
     * true.
     */
    private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {

        for (String string : subset) {
            if (!superset.contains(string)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Holder for one share request; req_id is passed back unchanged through notifyFbPublish so the
     * subclass can match the outcome to its request.
     */
    protected static class FbStory {
        String req_id;
        String name;
        String link;
        String caption;
        String description;
        String picture;

        /**
         * Parameters run name, caption, description, link, picture, which differs from the field
         * order; callers must follow the parameter order.
         */
        public FbStory(String req_id,String name, String caption, String description, String link, String picture) {
            this.req_id = req_id;
            this.name = name;
            this.link = link;
            this.caption = caption;
            this.description = description;
            this.picture = picture;
        }
    }

    protected void publishStory(String req_id,String name, String caption, String description,
                                String link, String picture) {
        publishStory(new FbStory(req_id,name,caption,description,link,picture));
    }

    /**
     * With no valid token, or without publish_actions, the story is parked and a login starts. It
     * is retried when the access token tracker sees the next valid token.
     */
    protected void publishStory(final FbStory fbstory) {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null || accessToken.isExpired())
        {
            pending_fbstory = fbstory;
            doFacebookLogin();
            return;
        }

        Set<String> permissions = accessToken.getPermissions();
        // The token is valid but lacks publish_actions, so a publish-permission login is
        // requested; the token change it causes replays the parked story.
        if (!isSubsetOf(PERMISSIONS, permissions)) {
            pending_fbstory = fbstory;
            LoginManager.getInstance().logInWithPublishPermissions(this, PERMISSIONS);
            return;
        }

        // Callbacks register on the shared callbackManager, which only receives dialog results
        // because onActivityResult forwards them.
        ShareDialog shareDialog = new ShareDialog(FbLogin.this);
        shareDialog.registerCallback(
                callbackManager,
                new FacebookCallback<Sharer.Result>() {
                    @Override
                    public void onSuccess(Sharer.Result result) {
                        String postId = result.getPostId();
                        // When the result carries no post id, neither the toast nor
                        // notifyFbPublish runs.
                        if (postId != null) {
                            Toast.makeText(getApplicationContext(), R.string.content_shared, Toast.LENGTH_LONG).show();
                            notifyFbPublish(fbstory.req_id,postId,null,true);
                        }

                    }

                    // A cancelled share reports nothing to the subclass.
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onError(FacebookException error) {
                        Toast.makeText(getApplicationContext(), error.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                        // Failures reach the subclass with a null post id and the error text.
                        notifyFbPublish(fbstory.req_id,null,error.getLocalizedMessage(),true);
                    }
                });
        ShareLinkContent.Builder linkContent=new ShareLinkContent.Builder().setContentTitle(fbstory.name)
                .setQuote(fbstory.caption)
                .setContentDescription(fbstory.description)
                ;
        // Link and picture are optional; null ones are left unset on the content.
        if (fbstory.link!=null)
            linkContent.setContentUrl(Uri.parse(fbstory.link));
        if (fbstory.picture!=null)
           linkContent.setImageUrl(Uri.parse(fbstory.picture));

        ShareLinkContent shareLinkContent = linkContent.build();

        shareDialog.show(shareLinkContent);
    }

    public abstract void showLogin();

    /**
     * Called by the token tracker with each valid new token; login is true when the change
     * followed a login or logout started from this class.
     */
    protected abstract void postFbToken(final String accessToken, Date expires, Set<String> permissions, boolean login);

    public abstract void notifyFbPublish(String reqId, String postId, String error, boolean requireUserAction);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(this.getApplicationContext());

        callbackManager = CallbackManager.Factory.create();
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                // A valid, unexpired token: report it to the subclass, refresh the user, end the
                // login state, then replay any parked story.
                if (currentAccessToken!=null && !currentAccessToken.isExpired()) {

                        postFbToken(currentAccessToken.getToken(),currentAccessToken.getExpires(), currentAccessToken
                                .getPermissions(), _logginInFB);
                    setFb_user(Profile.getCurrentProfile());
                    _logginInFB = false;

                    if (pending_fbstory!=null) {
                        // The field is cleared before publishStory runs because that call may park
                        // the same story again when the permission is still missing; clearing
                        // afterwards would drop it.
                        final FbStory temp = pending_fbstory;
                        pending_fbstory = null;
                        publishStory(temp);
                    }
                }

                else {

                        // A null or expired token, as after a logout or a failed login.
                        setFb_user(Profile.getCurrentProfile());
                        Log.i(TAG,"Login Failed..");

                        // The subclass's login UI opens only when the change followed a login or
                        // logout started here, not on changes from elsewhere.
                        if (_logginInFB) {
                            showLogin();
                            _logginInFB = false;
                        }
                    }
            }
        };

        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
                setFb_user(currentProfile);
                // Greets only when a profile appears or its id differs from the old one, not when
                // the same user's profile updates.
                if (currentProfile!=null && (oldProfile==null || !currentProfile.getId().equals(oldProfile.getId()))) {
                    Toast.makeText(FbLogin.this,"Hello " + currentProfile.getName()+"!",Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Seeds the user from the SDK's current profile, since the tracker only fires on later
        // changes.
        setFb_user(Profile.getCurrentProfile());
    }

    @Override
    protected void onDestroy() {
        // The trackers stop with the activity, so a destroyed one no longer gets token changes.
        accessTokenTracker.stopTracking();
        profileTracker.stopTracking();
        super.onDestroy();
    }



    @Override
    public void onResume() {
        super.onResume();

    }

    public void doFacebookLogout() {
        _logginInFB=true;
        LoginManager.getInstance().logOut();
    }

    public void doFacebookLogin() {
        // start Facebook Login
        _logginInFB=true;

        // Falls back to a default read permission when the subclass set none.
        if (fb_perms_read==null)
            fb_perms_read = Arrays.asList("basic_info");
        LoginManager.getInstance().logInWithReadPermissions(this, fb_perms_read);
    }

    /**
     * Synchronized on the activity, together with the setter, so a value written on another thread
     * is visible here.
     */
    public synchronized boolean isLoggedin() {
        return loggedin;
    }

    public synchronized void setLoggedin(boolean loggedin) {
        this.loggedin = loggedin;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is forwarded to callbackManager, which routes login and share results to
        // their registered callbacks; without this neither flow completes.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }


}
