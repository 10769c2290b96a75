/*
 * Shows the signed-in user's profile and lets the user link or unlink Facebook and Twitter, or
 * open the edit screen. On creation it sets a custom action bar view, restores or creates the
 * active Facebook session and binds the views. Once the activity exists, it fills the views from a
 * user JSON cached in shared preferences. If no user is cached, it fetches the user in the
 * background using the stored phone and password. The fields userDto, user_id, facebookOn and
 * twitterOn are shared state: setValuesToObjects sets them from a loaded user, and the link and
 * unlink tasks update them after a successful server call.
 */
package com.dalrolio.rs.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.LoggingBehavior;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.Settings;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.dalrolio.R;
import com.dalrolio.bl.FacebookManager;
import com.dalrolio.bl.TwitterApiManager;
import com.dalrolio.bl.UserManager;
import com.dalrolio.common.dtos.LoginDto;
import com.dalrolio.common.dtos.UserDto;
import com.dalrolio.common.utils.Constants;
import com.dalrolio.rs.actvities.EditUserActivity;
import com.dalrolio.rs.actvities.TabActivity;

import java.io.IOException;
import java.util.Date;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own click listener, and onClick tells the clicked views apart by comparing
 * against the two switch images and the edit button.
 */
public class MyProfileFragment extends Fragment implements View.OnClickListener {

    /**
     * Private store named "SeeYou", read here for the keys userDetails, uName and pWord; nothing
     * in this class writes to it.
     */
    SharedPreferences preferences;

    Button btn_Edit;

    ImageView iv_TwitterSwitch, iv_FaceBookSwitch;

    /**
     * These flags mirror the switch images, and each tap chooses remove or add from them, so the
     * flag and the drawable must always change together.
     */
    boolean twitterOn = false, facebookOn = false;

    ImageView iv_ProfilePic;

    TextView tv_Name, tv_Location, tv_Gender, tv_MyStories, tv_ActiveDeals, tv_CompletedDeals,
            tv_Email, tv_Alias, tv_PWord, tv_Mob;

    private DisplayImageOptions options;

    ImageLoader imageLoader;

    /**
     * Expiry of the opened Facebook session; it is sent to the server as Date.toString text
     * alongside the token.
     */
    Date fbExpDate;

    String fbTocken;

    /**
     * Id of the loaded user, sent with every link and unlink call; only setValuesToObjects assigns
     * it.
     */
    String user_id;

    /**
     * One callback is shared by restore, openForRead and openActiveSession, so every login path
     * that opens the session ends in a token upload.
     */
    private Session.StatusCallback statusCallback = new SessionStatusCallback();

    UserDto userDto;

    /**
     * Set only by a tap on the Facebook switch, so the confirmation dialog follows that tap and
     * not a session reopened at startup.
     */
    boolean fbPressd = false;

    /**
     * Created only on the cached-JSON path in onActivityCreated.
     */
    ObjectMapper mapper;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.frag_myprofile_layout, null);

        View abslayout = LayoutInflater.from(getActivity()).inflate(R.layout.abs_layout, null);
        // Replaces the host activity's shared action bar view each time this fragment's view is
        // created.
        TabActivity.actionBar.setCustomView(abslayout);

        // --- FaceBook --- //
        Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        Session session = Session.getActiveSession();
        if (session == null) {
            if (savedInstanceState != null) {
                // Rebuilds the session that onSaveInstanceState stored in the bundle.
                session = Session.restoreSession(getActivity(), null, statusCallback, savedInstanceState);
            }
            if (session == null) {
                session = new Session(getActivity());
            }
            Session.setActiveSession(session);
            // CREATED_TOKEN_LOADED means a cached token exists but the session is not open yet;
            // opening it for read reuses that token, and the callback then pushes it to the
            // server.
            if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
                session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
            }
        }

        // Must be assigned here, because onActivityCreated and setValuesToObjects read it later.
        preferences = getActivity().getSharedPreferences("SeeYou", Activity.MODE_PRIVATE);

        initializeViewObjects(view);
        Settings.addLoggingBehavior(LoggingBehavior.INCLUDE_ACCESS_TOKENS);
        return view;
    }

    private void initializeViewObjects(View view) {

        // The profile placeholder shows both for a missing URL and for a failed download; images
        // are cached in memory and on disk and drawn with corner radius 2.
        options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.profile_pic).showImageOnFail(R.drawable.profile_pic)
                .cacheInMemory(true).cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(2)).build();
        imageLoader = ImageLoader.getInstance();

        btn_Edit = (Button) view.findViewById(R.id.bt_profile_edit);
        tv_Name = (TextView) view.findViewById(R.id.tv_profile_Fullname);
        tv_Location = (TextView) view.findViewById(R.id.tv_profile_Location);
        tv_Gender = (TextView) view.findViewById(R.id.tv_profile_Gender);
        tv_MyStories = (TextView) view.findViewById(R.id.tv_Profile_Mystories);
        tv_ActiveDeals = (TextView) view.findViewById(R.id.tv_Profile_Actv_Deals);
        tv_CompletedDeals = (TextView) view.findViewById(R.id.tv_Profile_Compltd);
        tv_Email = (TextView) view.findViewById(R.id.tv_Profile_Email);
        tv_Alias = (TextView) view.findViewById(R.id.tv_Profile_Alias);
        tv_PWord = (TextView) view.findViewById(R.id.tv_Profile_PWord);

        tv_Mob = (TextView) view.findViewById(R.id.tv_Profile_Mob);

        iv_ProfilePic = (ImageView) view.findViewById(R.id.iv_profile_image);
        iv_FaceBookSwitch = (ImageView) view.findViewById(R.id.iv_profile_fb_switch);
        iv_TwitterSwitch = (ImageView) view.findViewById(R.id.iv_profile_tw_switch);

        iv_FaceBookSwitch.setOnClickListener(this);
        iv_TwitterSwitch.setOnClickListener(this);
        btn_Edit.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A missing or empty userDetails entry means no cached user, so the stored credentials are
        // used to fetch one.
        if (preferences.getString("userDetails", "").equals("")) {
            LoginDto loginDto = new LoginDto();
            loginDto.setPhone(preferences.getString("uName", null));
            loginDto.setPassword(preferences.getString("pWord", null));
            new SyncTask().execute(loginDto);
        } else {
            mapper = new ObjectMapper();
            String jSonString = preferences.getString("userDetails", "");
            try {
                // If parsing fails, the stack trace is printed, the views keep their layout text
                // and userDto stays unset.
                userDto = mapper.readValue(jSonString, UserDto.class);
                setValuesToObjects(userDto);
            } catch (JsonParseException e) {
                e.printStackTrace();
            } catch (JsonMappingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 123 is the request code used when starting EditUserActivity
        if (resultCode == Activity.RESULT_OK && requestCode == 123) {
            // The edited user arrives as a Serializable extra under "data" and replaces the
            // in-memory copy; the cached JSON in preferences is not updated here.
            userDto = (UserDto) data.getExtras().getSerializable("data");
            setValuesToObjects(userDto);
        }

        // Every result, the edit one included, is passed on to the Facebook session so a login
        // started by openForRead or openActiveSession can complete.
        Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);

    }

    /**
     * Copies a user onto the views and resets both switch flags from the stored tokens.
     */
    private void setValuesToObjects(UserDto userDto) {
        user_id = userDto.getId();

        if (userDto.getFb_auth_token() == null) {
            iv_FaceBookSwitch.setImageResource(R.drawable.social_off);
            facebookOn = false;
        } else {
            facebookOn = true;
            iv_FaceBookSwitch.setImageResource(R.drawable.social_on);
        }
        // Twitter counts as linked when either its secret or its token is present, while Facebook
        // needs only its token.
        if (userDto.getTwitter_auth_secret() == null && userDto.getTwitter_auth_token() == null) {
            iv_TwitterSwitch.setImageResource(R.drawable.social_off);
            twitterOn = false;
        } else {
            iv_TwitterSwitch.setImageResource(R.drawable.social_on);
            twitterOn = true;
        }
        // The name is "first last" when both parts exist and the first name alone when the last is
        // null (Ann/null gives "Ann"). It is empty when the first name is null, even if a last
        // name exists.
        String name = "";
        if (userDto.getFirst_name() != null)
            if (userDto.getLast_name() != null)
                name = userDto.getFirst_name() + " " + userDto.getLast_name();
            else
                name = userDto.getFirst_name();
        tv_Name.setText(name);
        // A null field leaves the view's current text as it is instead of clearing it.
        if (userDto.getZipcode() != null)
            tv_Location.setText(" : " + userDto.getZipcode());
        if (userDto.getGender() != null) {
            // Gender code "1" shows the male label, and any other non-null value shows female.
            if (userDto.getGender().equals("1")) {
                tv_Gender.setText(R.string.btn_txt_gender_male);
            } else {
                tv_Gender.setText(R.string.btn_txt_gender_female);
            }
        }

        if (userDto.getActive_deals() != null)
            tv_ActiveDeals.setText(userDto.getActive_deals());

        if (userDto.getMerchant_count() != null)
            tv_MyStories.setText(userDto.getMerchant_count());
        if (userDto.getCompleted_deals() != null)
            tv_CompletedDeals.setText(userDto.getCompleted_deals());
        if (userDto.getEmail() != null)
            tv_Email.setText(userDto.getEmail());
        if (userDto.getAlias() != null)
            tv_Alias.setText(userDto.getAlias());
        if (userDto.getImage() != null) {
                try {
                    // The image field holds a JSON object keyed by size, and the profile uses the
                    // "original" entry. A malformed value or a missing key is logged and leaves
                    // the current image.
                    JSONObject imageJson = new JSONObject(userDto.getImage());
                    String urlLink = imageJson.getString("original");
                    imageLoader.displayImage(urlLink, iv_ProfilePic, options);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
        }

        // The password shown comes from preferences, not from the user object.
        tv_PWord.setText(preferences.getString("pWord", null));
        tv_Mob.setText(userDto.getCellphone());

    }

    @Override
    public void onClick(View v) {
        // The three checks are separate ifs, but a clicked view can match at most one of them.
        if (v.equals(iv_FaceBookSwitch)) {
            if (facebookOn) {
                new fbRemoveTask().execute();
            } else {
                // Marks the login as user-initiated before it starts, so FbUpdateTask shows the
                // confirmation once it succeeds.
                fbPressd = true;
                getFaceBookTocken();
            }

        }
        if (v.equals(iv_TwitterSwitch)) {
            if (twitterOn) {

                new TwRemove().execute();
            } else {
                new TwAdd().execute();
            }
        }
        // With no user loaded (the fetch failed) there is nothing to edit yet.
        if (v.equals(btn_Edit) && userDto != null) {
            // The edit screen receives the stored password, the whole user object and, when the
            // image JSON has one, the 72x72 thumbnail URL.
            Bundle b = new Bundle();
            b.putString("pWord", preferences.getString("pWord", ""));
            b.putSerializable("user_data", userDto);
            if (userDto.getImage() != null) {
                try {
                    JSONObject imageJson = new JSONObject(userDto.getImage());
                    String urlLink = imageJson.getString("72x72");
                    b.putString("imageurl", urlLink);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Intent registerIntent = new Intent(getActivity(), EditUserActivity.class);
            registerIntent.putExtras(b);
            // Request code 123 is the value onActivityResult checks for.
            startActivityForResult(registerIntent, 123);

        }
    }

    /**
     * Loads the user off the main thread; an IOException yields null, which onPostExecute reports
     * with a connection toast.
     */
    private class SyncTask extends AsyncTask<LoginDto, Void, UserDto> {

        @Override
        protected UserDto doInBackground(LoginDto... params) {
            LoginDto loginDto = params[0];
            UserManager manager = new UserManager();
            UserDto userDto = null;

            try {
                userDto = manager.getUser(loginDto);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return userDto;
        }

        @Override
        protected void onPostExecute(UserDto result) {
            if (result != null) {
                // Kept in the fragment field so the edit button and the link tasks work with this
                // user.
                userDto = result;
                setValuesToObjects(result);
            } else {
                Toast.makeText(getActivity(), Constants.CHECK_CONNECTION, Toast.LENGTH_SHORT).show();
            }
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        Session session = Session.getActiveSession();
        // Stores the session so that onCreateView can restore it after the fragment is recreated.
        Session.saveSession(session, savedInstanceState);
    }

    private class SessionStatusCallback implements Session.StatusCallback {
        public void call(Session session, SessionState state, Exception exception) {
            // Any opened state uploads the token and expiry; every other state is only logged.
            if (state.isOpened()) {
                Log.e("login", "success");
                fbTocken = session.getAccessToken();
                fbExpDate = session.getExpirationDate();
                new FbUpdateTask().execute(fbTocken, fbExpDate.toString());
            } else {
                Log.e("login", "failed");
            }
        }
    }

    /**
     * Starts Facebook login, with the outcome arriving through statusCallback; accessToken is
     * never assigned, so the return value is always null.
     */
    private String getFaceBookTocken() {
        String accessToken = null;
        Session session = Session.getActiveSession();
        // A session that is neither opened nor closed, such as a freshly created one, is opened in
        // place; otherwise openActiveSession builds a new active session with login UI allowed.
        if (!session.isOpened() && !session.isClosed()) {
            session.openForRead(new Session.OpenRequest(this).setCallback(statusCallback));
        } else {
            Session.openActiveSession(getActivity(), this, true, statusCallback);
        }
        return accessToken;
    }

    /**
     * Sends token, expiry text and user_id; on success it turns the switch on and records the
     * token on userDto, so later loads of this object show the link.
     */
    private class FbUpdateTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            String tocken = params[0];
            String date = params[1];
            FacebookManager facebookManager = new FacebookManager();
            return facebookManager.pushFBTocken(tocken, date, user_id);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                iv_FaceBookSwitch.setImageResource(R.drawable.social_on);
                facebookOn = true;
                userDto.setFb_auth_token(fbTocken);
                // The dialog appears only after a tap-started login, and the flag is cleared so a
                // later automatic reopen stays silent.
                if (fbPressd) {
                    showDilaog(R.string.msg_fb_log_title, R.string.msg_fb_log_msg);
                    fbPressd = false;
                }
            }
        }
    }

    /**
     * Unlinks Facebook for the trimmed user_id. On success it clears the switch and the token on
     * userDto, so setValuesToObjects would also show it as off.
     */
    private class fbRemoveTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            FacebookManager facebookManager = new FacebookManager();
            Log.e("user_id", user_id + ",");
            return facebookManager.RemoveFbTocken(user_id.trim());
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                iv_FaceBookSwitch.setImageResource(R.drawable.social_off);
                facebookOn = false;
                userDto.setFb_auth_token(null);
            }
        }
    }

    /**
     * Links Twitter by sending the two strings below with user_id. On success the same strings are
     * stored on userDto, keeping the object in step with the switch.
     */
    private class TwAdd extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            TwitterApiManager twitter = new TwitterApiManager();
            return twitter.updateTwitter("YOUR_TWITTER_ACCESS_TOKEN",
                    "YOUR_TWITTER_ACCESS_SECRET", user_id);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                iv_TwitterSwitch.setImageResource(R.drawable.social_on);
                twitterOn = true;
                userDto.setTwitter_auth_secret("YOUR_TWITTER_ACCESS_SECRET");
                userDto.setTwitter_auth_token("YOUR_TWITTER_ACCESS_TOKEN");
            }
        }
    }

    /**
     * Unlinks Twitter for user_id, and on success clears both Twitter fields so the off state also
     * holds under setValuesToObjects' either-field rule.
     */
    private class TwRemove extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            TwitterApiManager twitter = new TwitterApiManager();
            return twitter.removeTwitter(user_id);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                iv_TwitterSwitch.setImageResource(R.drawable.social_off);
                twitterOn = false;
                userDto.setTwitter_auth_secret(null);
                userDto.setTwitter_auth_token(null);
            }
        }
    }

    /**
     * Shows a one-button dialog whose title and message are string resource ids; OK only dismisses
     * it.
     */
    public void showDilaog(int title, int msg) {
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setTitle(title);
        ad.setMessage(msg);
        ad.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = ad.create();
        dialog.show();
    }

}
