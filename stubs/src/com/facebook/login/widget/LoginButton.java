// Stand-in for the Facebook SDK's LoginButton: a click signs the stand-in's account in.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    private FacebookCallback<LoginResult> callback;

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback == null) return;
                if (FacebookSdk.signIn()) callback.onSuccess(new LoginResult());
                else callback.onCancel();
            }
        });
    }

    /**
     * The permissions are ignored here.
     */
    public void setReadPermissions(String... permissions) {
    }

    /**
     * The callback manager is unused; the callback is called straight from the click, not through
     * activity results as in the SDK.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }
}
