/*
 * Holds the signed-in user's profile and keeps it in step with the web service. initUser posts the
 * app id, fbid, nickname and picture URL, then fills the fields from the first element of the
 * reply's "user" array through InitFromJSON. It then restores the three values it was given and,
 * when xmpp comes back empty, calls initxmpp to register one. The listener is told after
 * initUser's reply and again after initxmpp's. login only notifies the server and ignores the
 * reply, and toJSON serializes the object with Gson.
 */
package net.cyriren.buddhaapp;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * User data, loaded from and synchronized with the web service
 *
 */
public class User
{
	int id,confirm_number,confirm_email,app_id,isonline,currenttime,lc_contact;
	String phone="",email="",fbid="",nickname,lastlogin="",endofsubscribe,JSONdata="",imageUrl="",xmpp="x",payload;
	boolean subscribed=false,freeofcharge=false;
	OnUpdateListener listener=null;

	/**
	 * Set listener for WebService resived data
	 *
	 */
	public void setUpdateListener(OnUpdateListener listener)
	{
		this.listener=listener;
		Log.d("mylog2","inside user listener setted");
	}

	public String toJSON()
	{
		Gson gson=new Gson();
		// Gson writes the instance fields under their Java names.
		return gson.toJson(this);
	}

	/**
	 * Login in webService
	 *
	 */
	public void login(MainActivity parent)
	{
		String URL=parent.ROOT_SITE+"/app/user/login_user.php";
		// Example: id 42 gives the POST body "p1=42".
		String postParams="p1="+String.valueOf(id);
		Log.d("mylog2","user loginned in "+URL+" params="+postParams);
		final WebExchange2 task=new WebExchange2(URL,postParams);
		// No listener is set, so the reply is never read.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Init parametr of users
	 *
	 */
	public void initUser(final MainActivity parent, final int app_id, final String fbid, final String nickname,final String imageUrl)
	{

		this.app_id=app_id;
		this.fbid=fbid;
		this.nickname=nickname;
		this.imageUrl=imageUrl;
		String URL = parent.ROOT_SITE + "/app/user/get_user.php";
		// nickname and imageUrl are URI-encoded, and nickname is wrapped in single quotes; fbid is
		// sent as given. This string is sent as a POST body.
		String getParams = "p1=" + String.valueOf(app_id) + "&p2=" + fbid + "&p3='" + Uri.encode(nickname) + "'&p4="+Uri.encode(imageUrl);
		Log.d("mylog5",URL+" POST params="+getParams);
		final WebExchange2 task = new WebExchange2(URL,getParams);
		task.setUpdateListener(new OnUpdateListener()
		{
			@Override
			public void onUpdate()
			{

				JSONdata = task.loaded;
				Log.d("mylog5","LOADED while initUser "+JSONdata);
				try
				{
					JSONArray cast = new JSONObject(JSONdata).getJSONArray("user");
					Log.d("mylog5","before initFromJson "+cast.getJSONObject(0).toString());
					// InitFromJSON overwrites fields from the server record, so app_id, fbid and
					// imageUrl are set back to the passed values right after.
					User.this.InitFromJSON(cast.getJSONObject(0));
					User.this.app_id=app_id;
					User.this.fbid=fbid;
					User.this.imageUrl=imageUrl;
					Log.d("mylog5", "XMPP is '"+xmpp+"' and payload is "+payload);
					// xmpp starts as "x", so registration runs only when the server record sets it
					// to an empty value.
					if (xmpp.equals(""))
					{
						Log.d("mylog2", "try to initxmpp");
						initxmpp(parent);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				Log.d("mylog5", "getted user "+fbid);
				Log.d("mylog2", "run inituser listener.onupdate");
				// Runs even when the reply could not be parsed, and before any initxmpp reply
				// arrives.
				if (listener != null) listener.onUpdate();
			}
		});
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	public void initxmpp(final MainActivity parent)
	{
  		String URL = parent.ROOT_SITE + "/app/chat/register_newuser.php";
  		String getParams = "p1=" + String.valueOf(id);
  		Log.d("mylog2", URL);
  		Log.d("mylog2", "STARTED getting XMPP by "+URL+" params "+getParams);
  		final WebExchange2 task = new WebExchange2(URL,getParams);
  		task.setUpdateListener(new OnUpdateListener()
  		{
			@Override
			public void onUpdate()
			{
  				JSONdata = task.loaded;
  				Log.d("mylog2","LOADED "+JSONdata);
  	    		try
  	    		{
  			    	JSONObject cast = new JSONObject(JSONdata).getJSONObject("user");
  			    	// xmpp is taken only when the returned id matches this user; otherwise the old
  			    	// value is kept.
  			    	if (id == cast.getInt("id"))
  			    	{
  			    		xmpp = cast.getString("xmpp");
  			    	}
  			    	Log.d("mylog2", "XMPP getted xmpp = "+xmpp);
  				// Tells the listener a second time, now with xmpp filled in.
  				listener.onUpdate();
  				}
  				catch (Exception e)
  				{
  					e.printStackTrace();
  				}

			}
  		});
  		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	public User InitFromJSON(JSONObject json)
	{
		// Keys are read in order. A missing or mistyped key stops reading there and leaves the
		// later fields unchanged, and the object is returned either way.
		try
		{
			id = json.getInt("id");
			phone = json.getString("phone");
			confirm_number = json.getInt("confirm_number");
			email = json.getString("email");
			confirm_email = json.getInt("confirm_email");
			nickname = json.getString("nickname");
			lastlogin = json.getString("lastlogin");
			app_id=json.getInt("app_id");
			fbid=json.getString("fbid");
			imageUrl=json.getString("imageUrl");
			xmpp=json.getString("xmpp");
			payload=json.getString("payload");
			currenttime=json.getInt("currenttime");
			Log.d("mylog7", "init userPayload is "+payload);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return this;
	}

}
