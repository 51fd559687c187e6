// Stand-in for the Facebook SDK (Facebook can't be reached here): a plain button whose tap is a
// sign-in attempt that always fails (see Session.failSignIn).
package com.facebook.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class LoginButton extends Button {

    private List<String> readPermissions = new ArrayList<String>();

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (TextUtils.isEmpty(getText())) {
            setText("Log in with Facebook");
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Session.failSignIn();
            }
        });
    }

    /**
     * The list is kept but never read, whereas the Facebook SDK's LoginButton sends these
     * permissions with its login request.
     */
    public void setReadPermissions(List<String> permissions) {
        readPermissions = permissions == null
                ? new ArrayList<String>() : new ArrayList<String>(permissions);
    }
}
