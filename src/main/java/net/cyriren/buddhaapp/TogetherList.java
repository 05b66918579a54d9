/*
 * Keeps the list of joint meditations shown in the first tab. Load asks the web service for the
 * list for the current user and Filter, parses the "public" array into Publics, then ViewUpdate
 * binds it to parent.tvTab1 or shows the empty message. AddPublic posts a new entry and rebuilds
 * Publics from the reply in the same way. Publics is shared state: the click handler, getList and
 * fbSharing all index into it by row position, so they rely on it matching what the adapter shows.
 * Every action works on the MainActivity passed in, whose user, views and content loader must
 * already be set up.
 */
package net.cyriren.buddhaapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages the list of joint meditations loaded from the web service
 *
 */
public class TogetherList
{

	/**
	 * JSONdata holds the raw text of the most recent reply, from either Load or AddPublic.
	 */
	String JSONdata,JSONdata1;
    int Owner;
	CallbackManager callbackManager;
	int app_id;
	TogetherAdapter listAdapter;
	/**
	 * Optional; called after every Load reply is handled, whether or not parsing succeeded.
	 */
	OnUpdateListener listener = null;
    MainActivity parent = null;
	/**
	 * Created and started on the thread pool only after the first Load reply; later reloads see it
	 * non-null and do not start another.
	 */
	SendNotify sNotify;
	boolean isShowInstructions = false;
	boolean startaftersharing = false;
	/**
	 * Sent as p2 by Load. AddPublic sets it to 3, so every later Load and Refresh requests with 3.
	 */
	int Filter = 1;
	boolean isChanged = false;
	TogetherList thisTogether = this;
	/**
	 * Filled in the order of the server's array, which is also the order of the list rows.
	 */
	ArrayList<Public> Publics = new ArrayList<Public>();


	/**
	 * Constructor of TogetherList
	 *
	 */
	TogetherList(MainActivity parent,int filter)
	{
		this.parent = parent;
		app_id = 1;
		Filter = filter;
		// The first request starts at once, so the parent's ROOT_SITE, thisUser and tab views must
		// be ready before construction.
		Load();
	}
	
	/**
	 * Set listener for WebService resived data
	 *  
	 */
	public void setUpdateListener(OnUpdateListener listener)
	{
		this.listener = listener;
	}
	
	/**
	 * Load list of togethers from webservice
	 * 
	 * 
	 */
	public void Load()
	{
  		String URL = parent.ROOT_SITE + "/app/public/getpubliclist_4.php";
  		// Example: user id 42 and Filter 1 give "?p1=42&p2=1" appended to the URL.
  		String getParams = "?p1=" + String.valueOf(parent.thisUser.id) + "&p2=" + String.valueOf(Filter);
  		final WebExchange2 task = new WebExchange2(URL + getParams, "");
  		task.setUpdateListener(new OnUpdateListener()
  		{
			@Override
			public void onUpdate()
			{
				JSONdata = task.loaded;
				Log.d("mylog12", "LOADED "+JSONdata);
				Log.d("mylog6","try to read togetherlist "+JSONdata);
	    		isChanged = true;
	    		// Cleared before parsing, so a reply that fails partway leaves only the entries
	    		// read before the failure.
	    		Publics.clear();
	    		try
	    		{
				    	JSONArray cast = new JSONObject(JSONdata).getJSONArray("public");
				    	Log.d("mylog8","size of array = "+String.valueOf(cast.length()));
				        for (int i=0; i<cast.length(); i++)
				        {
				            Publics.add(new Public().InitFromJSON(parent,cast.getJSONObject(i)));
				        }
				    Log.d("mylog8","try to update view "+Publics.toString());
					} catch (Exception e)
					{
						e.printStackTrace();
					}
	    		// The view, the listener and the notifier run even when parsing failed; an empty
	    		// Publics then shows the empty message.
	    		ViewUpdate();
  				if (listener != null) listener.onUpdate();
  				if (sNotify == null)
  				{
  					sNotify = new SendNotify(parent);
  					sNotify.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  				}
			}
  		});
  		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}
	
	/**
	 * A new adapter is built on each call. With zero entries the adapter is removed and the empty
	 * message is shown instead.
	 */
	void ViewUpdate()
	{
	   if (Publics.size() > 0)
	   {
	   	HideEmptyWelcome();
	   	listAdapter = new TogetherAdapter(parent,Publics);
		parent.tvTab1.setAdapter(listAdapter);
	   }else{
		   parent.tvTab1.setAdapter(null);
		   ShowEmptyWelcome();
	   }
	    isChanged = false;
    	// The handler reads Publics by row position, so it depends on the rows coming straight
    	// from Publics in the same order.
    	parent.tvTab1.setOnItemClickListener(new AdapterView.OnItemClickListener() 
    	{
    		  @Override
    		  public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) 
    		  {
    		    	parent.Toast(parent.getString(R.string.public41)+" "+Publics.get(position).Meditation);
    		    	ShowInstructions(Publics.get(position).med_id);
    		  }
    	});
	}

	public void ShowEmptyWelcome()
	{
		TabHost th = (TabHost)parent.findViewById(R.id.tabhost);
		// The empty message is shown only while tab 0 is current; on other tabs its visibility is
		// left as it was.
		if (th.getCurrentTab() == 0)
		{
			TextView tvTab1empty_mess = (TextView)parent.findViewById(R.id.empty_mess);
			tvTab1empty_mess.setVisibility(View.VISIBLE);
		}
	}

	public void HideEmptyWelcome()
	{
		TextView tvTab1empty_mess = (TextView)parent.findViewById(R.id.empty_mess);
		tvTab1empty_mess.setVisibility(View.INVISIBLE);
	}

	/**
	 * Convert a list of togethers into a formatted list
	 * 
	 * 
	 */
	public ArrayList<String> getList()
	{
		// Each row depends on istakepart and owner. When istakepart is 0 the row shows owner name,
		// public1 and the meditation. Otherwise, rows owned by someone else start with public3 and
		// the owner name, and the user's own rows start with public4. Every form adds the date on
		// a new line and public2 with the count.
		ArrayList<String> lines = new ArrayList<String>();
    	for(int k=0;k<Publics.size();k++)
    	{
    		lines.add((Publics.get(k).istakepart==0)? 
    				Publics.get(k).owner_name + parent.getString(R.string.public1) + Publics.get(k).Meditation+"\n" + Publics.get(k).initdate + " \n(" + parent.getString(R.string.public2) + Publics.get(k).count + ")":
    					(Publics.get(k).owner!=parent.thisUser.id)?
    						parent.getString(R.string.public3) + Publics.get(k).owner_name + " " + Publics.get(k).Meditation+"\n" + Publics.get(k).initdate + " \n(" + parent.getString(R.string.public2) + Publics.get(k).count + " .)":
    						parent.getString(R.string.public4) + Publics.get(k).Meditation+"\n" + Publics.get(k).initdate + " \n(" + parent.getString(R.string.public2) + Publics.get(k).count + ")"
    				);
    	}
    	return lines;
	}

	/**
	 * Add a meditation in list of togethers
	 * 
	 * 
	 */
	public void AddPublic(int med_id, String initdate)
	{
		
		addCalendarEvent();
		// Every later Load and Refresh now requests with filter 3.
		Filter = 3;
		String URL = parent.ROOT_SITE + "/app/public/addpublic_4.php";
  		// initdate goes through parent.date.ToServerDateTime and is wrapped in single quotes
  		// inside the POST body.
  		String postParams = "p1=" + String.valueOf(parent.thisUser.id) +
  				  "&p2=" + String.valueOf(med_id) +
  				  "&p3='" + parent.date.ToServerDateTime(initdate) + "'";
  		Log.d("mylog6",URL);
  		Log.d("mylog7",URL+" patams="+postParams);
  		final WebExchange2 task = new WebExchange2(URL,postParams);
  		task.setUpdateListener(new OnUpdateListener()
  		{
			@Override
			public void onUpdate()
			{
  				JSONdata = task.loaded;
  				Log.d("mylog7","LOADED "+JSONdata);
  	    		try
  	    		{
  			    	// The reply carries the whole updated list. Unlike Load, Publics is cleared
  			    	// only after the "public" array has been read, and neither the listener nor
  			    	// the notifier is called.
  			    	JSONArray cast = new JSONObject(JSONdata).getJSONArray("public");
  			    	Log.d("mylog4","size of array = "+String.valueOf(cast.length()));
  			    	Publics.clear();
  			        for (int i=0; i<cast.length(); i++)
  			        {
  			            Publics.add(new Public().InitFromJSON(parent,cast.getJSONObject(i)));
  			        }
  			    	ViewUpdate();
  				}
  				catch (Exception e)
  				{
  					e.printStackTrace();
  				}
			}
  		});
  		// Uses the default AsyncTask executor, while Load uses the thread pool. The log below runs
  		// before the reply arrives.
  		task.execute();
  		Log.d("mylog7","publick is added");

	}
	public void Refresh()
	{
		Load();
	}
	/**
	 * position is not read. The tracks for med_id load at once, or, when mpState is 2, only after
	 * the user confirms the interrupt dialog.
	 */
	public void StartMeditation(final int med_id, int position)
	{
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int which)
		    {
		        switch (which)
		        {
		        case DialogInterface.BUTTON_POSITIVE:
		            //Yes button clicked
					parent.mpState = 0;
					parent.isTogetherMeditation = true;
					parent.content.Load("tracks",med_id,0);
		        	break;
		        case DialogInterface.BUTTON_NEGATIVE:
		            //No button clicked
		            break;
		        }
		    }
		};
		if (parent.mpState == 2)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(parent);
			builder.setMessage(parent.getString(R.string.interrupt)).setPositiveButton("Yes", dialogClickListener).setNegativeButton("No", dialogClickListener).show();
		}
		else
		{
			parent.mpState = 0;
			parent.isTogetherMeditation = true;
			parent.content.Load("tracks",med_id,0);
		}
		
	}
	/**
	 * Opens a share dialog with a link post describing the entry at position. When
	 * startaftersharing is true, a successful share loads that entry's tracks the same way
	 * StartMeditation does, and an error or cancel shows the arragment message instead.
	 */
	public void fbSharing(final int position,final boolean startaftersharing)
	{
		parent.Toast(parent.getString(R.string.invite_fb));

        FacebookSdk.sdkInitialize(parent.getApplicationContext());
		// A new CallbackManager is made for each share. The SDK reports results only through
		// callbackManager.onActivityResult, so the hosting activity must forward its results to
		// it.
		callbackManager = CallbackManager.Factory.create();

		ShareDialog shareDialog = new ShareDialog(parent);
		shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>()
		{
			@Override
			public void onSuccess(Sharer.Result result)
			{
				if (startaftersharing)
				{
					parent.mpState = 0;
					parent.isTogetherMeditation = true;
					parent.content.Load("tracks",Publics.get(position).med_id,0);
				}
				Log.d(ParseTask.LOG_TAG, "success");
			}

			@Override
			public void onError(FacebookException e)
			{
				if (startaftersharing)
				{
					parent.Toast(parent.getString(R.string.arragment));
				}
				Log.d(ParseTask.LOG_TAG, "error");
			}

			@Override
			public void onCancel()
			{
				if (startaftersharing)
				{
					parent.Toast(parent.getString(R.string.arragment));
				}
				Log.d(ParseTask.LOG_TAG, "cancel");
			}
		});

        // If the dialog cannot show link content, nothing is shared and none of the callbacks run.
        if (shareDialog.canShow(ShareLinkContent.class))
		{
			// setContentTitle is called twice; the later share_title value replaces "Meditations".
			ShareLinkContent linkContent = new ShareLinkContent.Builder()
					.setContentTitle("Meditations")
					.setShareHashtag(new ShareHashtag.Builder()
							.setHashtag(parent.getString(R.string.share_hashtag))
							.build())
					.setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=net.cyriren.buddhaapp"))
					.setContentTitle(parent.getString(R.string.share_title))
					.setContentDescription(parent.getString(R.string.share_desk1) + " " + Publics.get(position).Meditation + " "
					+ parent.getString(R.string.share_desk2) + " " + String.valueOf(Publics.get(position).count) + " " + parent.getString(R.string.share_desk3))
					.setQuote(parent.getString(R.string.share_quote))
					.build();

			shareDialog.show(linkContent);
		}

	}

	public void addCalendarEvent()
	{
	}
	/**
	 * Hides the list and the add button and asks the parent to load the page for med_id.
	 * HideInstructions reverses this and also hides WebView1, with isShowInstructions recording
	 * which state is on.
	 */
	public void ShowInstructions(int med_id)
	{
		isShowInstructions = true;
		parent.tvTab1.setVisibility(View.INVISIBLE); //ListView is hidden
		parent.add_button.setVisibility(View.INVISIBLE);
		parent.loadPage(med_id);
	}
	public void HideInstructions()
	{
		parent.tvTab1.setVisibility(View.VISIBLE);
		isShowInstructions = false;
		parent.findViewById(R.id.WebView1).setVisibility(View.INVISIBLE);
		parent.add_button.setVisibility(View.VISIBLE);
	}

}
