// Stand-in for the Facebook SDK 3.x WebDialog, "apprequests" only: it shows the message and the
// recipients (the "suggestions" ids, else all the sender's friends in the stand-in graph). Send
// adds the app request to the graph (LocalGraph) and completes with "request" and "to[i]"; Cancel
// or Back completes with FacebookOperationCanceledException.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.LocalGraph;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WebDialog extends Dialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class Builder {
        private final Context m_context;
        private final Session m_session;
        private final String m_action;
        private final Bundle m_parameters;
        private OnCompleteListener m_listener;

        public Builder(Context context, Session session, String action, Bundle parameters) {
            m_context = context;
            m_session = session;
            m_action = action;
            m_parameters = parameters;
        }

        public Builder setOnCompleteListener(OnCompleteListener listener) {
            m_listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(this);
        }
    }

    private WebDialog(final Builder builder) {
        super(builder.m_context);
        final OnCompleteListener listener = builder.m_listener;
        final Bundle parameters = builder.m_parameters;
        Session session = builder.m_session;
        final String sender = (session != null && session.isOpened()) ? LocalGraph.getUserIdForToken(session.getAccessToken()) : null;
        String suggestions = parameters.getString("suggestions");
        // Every id in this list is sent to on Send, with no way to pick among them as Facebook's
        // request dialog allows, and only "suggestions" narrows the list; other parameters that
        // dialog takes, such as "to", are never read.
        final List<String> recipients = (sender == null || !"apprequests".equals(builder.m_action)) ? new ArrayList<String>()
            : !TextUtils.isEmpty(suggestions) ? Arrays.asList(suggestions.split(",")) : LocalGraph.getFriendIds(sender);
        List<String> names = new ArrayList<String>();
        for (String uid : recipients)
            names.add(LocalGraph.getUserName(uid));

        // The dialog is built from local views instead of a page that a WebView loads from
        // Facebook, so it needs no network.
        LinearLayout layout = new LinearLayout(builder.m_context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(builder.m_context);
        text.setText(parameters.getString("message") + "\nTo: " + TextUtils.join(", ", names));
        layout.addView(text);
        Button send = new Button(builder.m_context);
        send.setId(android.R.id.button1);
        send.setText("Send");
        send.setEnabled(!recipients.isEmpty());
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dismiss();
                Bundle values = new Bundle();
                values.putString("request", LocalGraph.addAppRequest(sender, recipients,
                    parameters.getString("message"), parameters.getString("data")));
                for (int i = 0; i < recipients.size(); i++)
                    values.putString("to[" + i + "]", recipients.get(i));
                if (listener != null)
                    listener.onComplete(values, null);
            }
        });
        layout.addView(send);
        Button cancel = new Button(builder.m_context);
        cancel.setId(android.R.id.button2);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                cancel();
            }
        });
        layout.addView(cancel);
        setContentView(layout);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (listener != null)
                    listener.onComplete(null, new FacebookOperationCanceledException("User canceled"));
            }
        });
    }
}
