/*
 * First screen of the app: it signs the user in with the Facebook login button and, once a profile
 * is available, opens MainActivity with the nickname, picture URL and Facebook id as extras.
 * nextActivity is reached from several paths: login success, a profile change, onResume and a tap
 * on the image. mainStarted lets only the first of these start MainActivity until the screen
 * stops. The trackers start in onCreate and onRestart and stop in onStop, and login results reach
 * the button only through callbackManager in onActivityResult. Back sends the user to the home
 * screen.
 */
package net.cyriren.buddhaapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

/**
 * Класс активити авторизации через Facebook
 */
public class activity_facebook_login extends Activity
{
	private ProfileTracker profileTracker;
    private AccessTokenTracker accessTokenTracker;
	private CallbackManager callbackManager;
	/**
	 * Replaced in onCreate before anything is registered, so only the callback built there is
	 * given to the login button.
	 */
	private FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>()
	{
		@Override
		public void onSuccess(LoginResult loginResult)
		{
			isSuccess = true;
			Profile profile = Profile.getCurrentProfile();
			nextActivity(profile);
		}

		@Override
		public void onCancel()
		{
		}

		@Override
		public void onError(FacebookException e)
		{
		}
	};
	boolean isSuccess = false;
	// set once the main activity is started, until this screen stops: one login starts it once
	boolean mainStarted = false;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_facebook_login);
		ImageView img = (ImageView)findViewById(R.id.maver);
		img.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Log.d("mylog8", "mavr click");
				Profile profile = Profile.getCurrentProfile();
				nextActivity(profile);
			}
		});

		// The SDK is initialized before the callback manager and trackers are created.
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);
		callbackManager = CallbackManager.Factory.create();

		// проверка доступа к Facebook-аккаунту пользователя
		accessTokenTracker = new AccessTokenTracker()
		{
			@Override
			protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken)
			{
				;
			}
		};

		// проверка профиля пользователя в Facebook, их несколько
		profileTracker = new ProfileTracker()
		{
			@Override
			protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile)
			{
				// Covers a profile that arrives after the login result; nextActivity ignores a
				// null profile.
				nextActivity(currentProfile);
			}
		};

		// триггеры, которые проверяют изменения
		accessTokenTracker.startTracking();
		profileTracker.startTracking();

		LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);

		callback = new FacebookCallback<LoginResult>()
		{
			@Override
			public void onSuccess(LoginResult loginResult)
			{
				Profile profile = Profile.getCurrentProfile();
				nextActivity(profile);
			}

			@Override
			public void onCancel()
			{
			}

			@Override
			public void onError(FacebookException e)
			{
			}
		};
		loginButton.setReadPermissions("user_friends");
		loginButton.registerCallback(callbackManager, callback);
	}
	@Override
	protected void onResume()
	{
		super.onResume();
        // A user who is already signed in goes straight on; with no current profile nothing
        // happens.
        nextActivity(Profile.getCurrentProfile());
	}
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		mainStarted = false;
		accessTokenTracker.stopTracking();
		profileTracker.stopTracking();
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
		accessTokenTracker.startTracking();
		profileTracker.startTracking();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Without this forwarding the login button's callback never receives the result.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	private void nextActivity(Profile profile)
	{

		if (profile != null && !mainStarted)
		{
			mainStarted = true;
			Intent main = new Intent(this, MainActivity.class);
			// Example: first name A and last name B give "A B"; if both are A, only "A" is sent.
			if (!profile.getFirstName().equals(profile.getLastName()))
			{
				main.putExtra("nickname", profile.getFirstName()+" "+profile.getLastName());
			}
			else
			{
				main.putExtra("nickname", profile.getFirstName());
			}
			// The picture URI is requested at 200 by 200 pixels.
			main.putExtra("imageUrl", profile.getProfilePictureUri(200,200).toString());
			main.putExtra("FbID", profile.getId());
			Log.d("mylog11", "intent to mainactivity with FB "+profile.getId());
			startActivity(main);
			Toast.makeText(this.getApplicationContext(), "Logging in..."+profile.getId(),Toast.LENGTH_SHORT).show();
		}
	}
	@Override
	public void onBackPressed()
	{
		// Starts the home screen as a new task; this activity is not finished.
		Intent setIntent = new Intent(Intent.ACTION_MAIN);
		setIntent.addCategory(Intent.CATEGORY_HOME);
		setIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(setIntent);
	}

}
