// Stand-in for the Facebook Android SDK 3 WebDialog (feed dialog only): a plain dialog showing
// the story's name and link. Share completes with a made-up post_id; Cancel (or going back)
// completes with a FacebookOperationCanceledException.
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends AlertDialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class FeedDialogBuilder {
        private final Context context;
        private final Bundle params;
        private OnCompleteListener listener;

        /**
         * The session argument is ignored in this stub, whereas the SDK's feed dialog builder uses
         * the session's access token to post the story.
         */
        public FeedDialogBuilder(Context context, Session session, Bundle params) {
            this.context = context;
            this.params = params;
        }

        public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, params, listener);
        }
    }

    private WebDialog(Context context, Bundle params, final OnCompleteListener listener) {
        super(context);
        setTitle("Facebook");
        setMessage(params.getString("name") + "\n" + params.getString("link"));
        setButton(BUTTON_POSITIVE, "Share", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Bundle values = new Bundle();
                values.putString("post_id", String.valueOf(System.currentTimeMillis()));
                listener.onComplete(values, null);
            }
        });
        setButton(BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                listener.onComplete(null, new FacebookOperationCanceledException("Cancelled"));
            }
        });
    }
}
