package com.melbenia.melbenia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MostRecentPublications extends Activity {
    
    //Google Cloud Messaging for Push notifications
    GoogleCloudMessaging gcm;
	
    Context context;
    String fetchArticlesNameURL, androidIDOfTheDevice,requestURLForSavingGCMIDOnServer, pushReceived;        //URLs and device data used for the server requests
    RelativeLayout refreshButton;
    ImageView refreshImage;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    String registrationIDForGCM,addGCMRegResponseCode;
	public static final String EXTRA_MESSAGE = "message";
	public static final String PROPERTY_REG_ID = "registration_id";
	boolean networkConnectivity;

  // Object to retrieve and save the local data
    SharedPreferences sharedPrefs;
    SharedPreferences.Editor sharedPrefsEditor;
    
    // Various variables for storing lists of publications and their names
    ArrayList<String> listOfPublications, listOfPublicationsIds;
    ArrayList<String> articlesNameListWithIds;
    String articlesNameFetchedResponse;
    
    //The listView that will contain the publications
    ListView listOfPublicationsListView;

    //Adapter specifically for the publications' list
    PublicationsListAdapter publicationsAdapter;
    
    AtomicInteger msgId = new AtomicInteger();

    //We are keeping the number of articles in the sharedPreferences
    Integer numberOfTitlesListed;
    
    //The progressBar and the progressBarText that will be shown while the list is being fetched for the first time
    ProgressBar progressBar;
    TextView progressBarText;
    
    /**
     * This stays null until onCreate sets it to true for a return or push launch. onPreExecute
     * sets it back to false.
     */
    Boolean refreshMode;

    ProgressDialog dialog;
    
    /*
     * (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     * Setting the content view, initializing all the variables and calling the async tasks to fetch the list of publications
     * Also registering on the GCM server for push notifications
     */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_most_recent_publications);
        
        // context for the activity
        context = MostRecentPublications.this;

    	progressBar = (ProgressBar)findViewById(R.id.progressBar);
    	progressBarText = (TextView)findViewById(R.id.progressbar_text);
    	
    	//Initializing the refresh button
        refreshButton = (RelativeLayout)findViewById(R.id.refresh_button_area);
        refreshImage = (ImageView)findViewById(R.id.refresh_button);
        
        //Initializing the List View and getting the reference to it

        listOfPublicationsListView = (ListView)findViewById(R.id.list);

        
        //Getting the unique device id (unique for every device)
        androidIDOfTheDevice = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID); 
        
        // Getting the saved shared preferences and initiating the SharedPreferences Editor  
        sharedPrefs = getSharedPreferences("App_Prefs", Context.MODE_PRIVATE);
        // One editor is shared by every task and click handler. Each commit writes all pending
        // changes made through it, from any thread.
        sharedPrefsEditor = sharedPrefs.edit();
        
        //Checking if a push message has been received
        pushReceived = sharedPrefs.getString("pushmessagereceived", "");
        

        
        
        if(!CommonMethodsClass.isTheDeviceConnectedToNetwork(context))
        	CommonMethodsClass.showInternetUnavailabilityDialog(context);
        
        //Checking if the app has just been updated, and resetting the cache if that has happened
        checkAndUpdateCacheForAppVersion();
                
        // Checking the sharedPreferences file for the registration ID. If one isn't present and Play Services are available, registering on the GCM server
        String gcmRegId = sharedPrefs.getString("gcm_reg_id", "");
        // gcmRegId is read after checkAndUpdateCacheForAppVersion on purpose. After an app update
        // that method clears the stored id, so the empty value read here starts a new
        // registration.
        if(checkPlayServices() && gcmRegId.equals(""))
		{
                new RegisterDeviceOnGCMServer().execute();
		}


        // Checking how many titles are present in the cache
        numberOfTitlesListed = sharedPrefs.getInt("number_of_titles_listed", 0);
        
        //If no titles have been added to cache, call GetArticlesNamesFromServer(), else PopulateListFromCache()
        if(numberOfTitlesListed==0)
        {
            //If the device isn't connected to network, show an alert to do that
        	if(!CommonMethodsClass.isTheDeviceConnectedToNetwork(context))
        		CommonMethodsClass.showInternetUnavailabilityDialog(context);
        	else
        		new GetArticlesNamesFromServer().execute();
                
        }
        else
        {
        	// The cached list is shown at once. A return or push launch then refreshes it below.
        	populateListFromCache();
        }
        
        //The click reaction for the refresh button
        refreshButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				if(!CommonMethodsClass.isTheDeviceConnectedToNetwork(context))
                	CommonMethodsClass.showInternetUnavailabilityDialog(context);
				else
					new GetArticlesNamesFromServer().execute();
			}
        	
        });
        
        //If started with "return_mode" or after a push message, fetch the list again
        if(getIntent().hasExtra("return_mode")||!pushReceived.equals(""))
        {
        	//Setting the refresh mode to true so that the proper action is taken inside the GetArticlesNamesFromServer() AsyncTask
        	refreshMode = true;
        	// Setting refreshMode before execute lets this task's onPreExecute see it. The click
        	// handler's tasks never set it.
        	new GetArticlesNamesFromServer().execute();
        }

    }

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 * Default Overflow menu
	 */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.most_recent_publications, menu);
        return true;
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
     * Default onOptionsItemSelected
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /*
    * (non-Javadoc)
    * @see android.app.Activity#onResume()
    */
    @Override
    public void onResume() {
        super.onResume();
    }

    /*
	 * AsyncTask for getting the list of Publication names from the server
	 * The list will be placed into the listOfPublications ArrayList
	 * finally there is also a call to PopulateListFromCache
	*/
	class GetArticlesNamesFromServer extends AsyncTask<String, Void, Void>
	{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			//If there are no articles, show a progressbar and the text that accompanies it
			if(numberOfTitlesListed == 0)
			{				
        		progressBar.setVisibility(View.VISIBLE);
        		progressBarText.setVisibility(View.VISIBLE);
			}

			//If we already have the list, set up the refresh icon to be rotated
			else if(numberOfTitlesListed !=0 || refreshMode){
                // This branch is reached only when the count is nonzero, so the refreshMode test
                // after || is never evaluated. A null refreshMode is therefore never unboxed here.
                //Use the rotate animation
                Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_refresh);
                
                refreshImage.startAnimation(animation);
                
                //Resetting the refresh mode since we are taking the proper action
                refreshMode = false;
			}
			
		}
		
		@Override
		protected Void doInBackground(String... result) {
			
			//Initializing the ArrayLists that will contain the publications list, along with their ids
			try {

				articlesNameListWithIds = new ArrayList<String>();
				listOfPublications = new ArrayList<String>();
				listOfPublicationsIds = new ArrayList<String>();
				
				//Fetching the entry point for the fetchArticlesNameURL
				//The response string that will contain the JSON code for the list of articles with names
				
				fetchArticlesNameURL = context.getString(R.string.fetch_articles_name_from_server_url);
				articlesNameFetchedResponse = CommonMethodsClass.requestToServer(fetchArticlesNameURL, context);
				
				// The response must be a JSON object with an "articles" array. Each element must
				// be an object with string fields "articleId" and "articleName". A missing key
				// throws and ends the loop; the reply then counts as unread and the stored count
				// and push flag stay as they were.
				JSONObject articlesFetchedResponce = new JSONObject(articlesNameFetchedResponse);
				JSONArray resultArray = new JSONArray(articlesFetchedResponce.get("articles").toString());

				//Iterating through the results, and storing the publication names and ids into their respective ArrrayLists
				for(int i = 0; i < resultArray.length(); i++)
				{
					// Each result is parsed into a JSONObject
					JSONObject articlesNamesObject = new JSONObject(resultArray.getString(i));
					// Getting the id and storing it in a String var
					String articleId = articlesNamesObject.getString("articleId");
					String articleName = articlesNamesObject.getString("articleName");
					
					// Adding the names to the List of names, ids separately added to the list of ids
					articlesNameListWithIds.add(articleId+","+articleName);
					listOfPublications.add(articleName);
					
					//Add the article ids to another list of ids
					listOfPublicationsIds.add(articleId);
					
					// Simultaneously adding the names and ids to the cache
					sharedPrefsEditor.putString("article"+i, articleName);
					sharedPrefsEditor.putString("articleId"+i, articleId);
					// This commits once per item, so each article is written to disk before the
					// next is parsed.
					sharedPrefsEditor.commit();

				}


			} catch (JSONException e) {
				e.printStackTrace();
				articlesNameListWithIds = null;
			}
			 catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
				}
			

			return null;

		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if (numberOfTitlesListed == 0) {
				progressBar.setVisibility(View.GONE);
				progressBarText.setVisibility(View.GONE);
			}
			else {
				refreshImage.clearAnimation();
			}
			
			// A response containing "timed out" starts a fresh task without storing the count or
			// clearing the push flag. No retry count is kept. The new task's onPreExecute shows
			// the progress bar or spinner again.
			if(articlesNameFetchedResponse.toString().contains("timed out"))
			{
				//Retrying the request after a timeout
				new GetArticlesNamesFromServer().execute();
			}
			else	
			{
				//Updating the number of titles to match with the number of titles that are fetched just now, when the reply could be read
				if(articlesNameListWithIds != null)
					sharedPrefsEditor.putInt("number_of_titles_listed", articlesNameListWithIds.size());
				sharedPrefsEditor.commit();
				
				//Populate the list with the contents that are in the cache, 
				populateListFromCache();
				
				//Resetting the value for the key "pushmessagereceived" in the SharedPreferences as it has been handled now and no further handling is needed
				if(articlesNameListWithIds != null)
					sharedPrefsEditor.putString("pushmessagereceived", "");
				sharedPrefsEditor.commit();
			}

			
		}

				
	
	}

	class RegisterDeviceOnGCMServer extends AsyncTask<String, String, String> 
    {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
        @Override
        protected String doInBackground(String... params) {
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                registrationIDForGCM = gcm.register(SENDER_ID);
				
                // Persist the regID - no need to register every time the app runs; we store it in the SharedPreferences
				sharedPrefsEditor.putString("gcm_reg_id", registrationIDForGCM);
				// The id is stored before the backend request runs. onCreate registers again only
				// while this value is empty, which happens after a version change.
				sharedPrefsEditor.commit();
                
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return registrationIDForGCM;
        }

        @Override
        protected void onPostExecute(String msg) {
            super.onPostExecute(msg);
            // A failed registration has no id to send; the empty stored id makes the next launch register again.
            if(registrationIDForGCM == null) return;
            // This URL is built here because sendRegistrationIdToBackend reads the field from its
            // own background task.
            requestURLForSavingGCMIDOnServer = getString(R.string.request_to_save_gcm_id_on_server)+androidIDOfTheDevice+"&deviceGcmId="+registrationIDForGCM+"&deviceType=0";
            sendRegistrationIdToBackend();
        }
    }
    
	
	/*
	 * This function takes the data from the Cache/Shared Preferences file, and puts the data into an ArrayList. Then that has been used in the PublicationsListAdapter in order to populate the ListView 
	 */
	void populateListFromCache() {
		
		// Initializing the ArrayList that will contain the list of Publications
		listOfPublications = new ArrayList<String>();
		
		// Adding the data from the Cache to the ArrayList, Through iterations, as many as the stored count of titles
		for(int i = 0; i < sharedPrefs.getInt("number_of_titles_listed", 0); i++)
		{
			listOfPublications.add(sharedPrefs.getString("article"+i, ""));
		}

		//Creating the Adapter that will be populating the ListView with Publication names
		
		publicationsAdapter = new PublicationsListAdapter(MostRecentPublications.this, R.layout.activity_most_recent_publications_row, listOfPublications);
		// Setting up the ListView's Adapter
		listOfPublicationsListView.setAdapter(publicationsAdapter);
		//notifying the Adapter so that the updates can be reflected in the ListView (optional)
		publicationsAdapter.notifyDataSetChanged();
    }
    
    
    /* Simple adapter used for the publications list
     *
     */
    private class PublicationsListAdapter extends ArrayAdapter<String> {
    	
    	ArrayList<String> listOfPublicationsNames;
    	Context context;
    	
        public PublicationsListAdapter(Context context, int textViewResourceId, ArrayList<String> listOfPublications) {
            super(context, R.layout.activity_most_recent_publications_row, listOfPublications);
            
            listOfPublicationsNames = listOfPublications;
            this.context = context;
        }
        

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
        	// Getting a reference to the inflated xml layout which inflates every row in the list
            final View rowView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_most_recent_publications_row, null, true);
            
            // Getting a reference to the names in the xml file
            TextView publicationsName = (TextView) rowView.findViewById(R.id.recent_publications_name);
            
            // Names are parsed as HTML, so markup and entities in article names render as
            // formatted text.
            publicationsName.setText(Html.fromHtml(listOfPublicationsNames.get(position)));
            
            rowView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					
					// The row position is used directly as the cache slot index. This relies on
					// the list being built in slot order by populateListFromCache. The selection
					// reaches the next screen through the shared preferences, not as Intent
					// extras.
					sharedPrefsEditor.putString("articleNameSelected", sharedPrefs.getString("article"+position, ""));
					sharedPrefsEditor.putString("articleIdSelected", sharedPrefs.getString("articleId"+position, ""));
					sharedPrefsEditor.commit();
					
					//Intent to load the actual selected full article
					Intent articlePageIntent = new Intent(context, FullArticlePage.class);
					startActivity(articlePageIntent);
					
				}
            	
            });
            
            return rowView;
        }
        
    }
    
    void checkAndUpdateCacheForAppVersion()
    {
    	// First we check if the getting of the appVersionCode returns 0 or not. If 0 is returned, it means that the setting hasn't been set, and that needs to be set
		int appVersion =  sharedPrefs.getInt("app_version_code", 0);
		// 0 means no version has been saved yet, as on a first run. That case only records the
		// version and leaves the registration id alone.
		if(appVersion == 0)
    	{
    		
    		try {
					PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					int currentAppVersion = packageInfo.versionCode;
            		sharedPrefsEditor.putInt("app_version_code", currentAppVersion);
            		sharedPrefsEditor.commit();
    		}
    		catch (PackageManager.NameNotFoundException e)
    		{
        			e.printStackTrace();
    		}
    	}
    	else
    	{
    		// Worked example: with 3 saved and 4 installed, 4 is stored and gcm_reg_id is cleared.
    		// If the package lookup fails, 0 is compared and stored, and the next launch takes the
    		// first branch.
    		int savedVersionCode =  sharedPrefs.getInt("app_version_code", 0);
    		int currentAppVersion = 0;
    		
    		try {
					PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
					currentAppVersion = packageInfo.versionCode;
    		}
    		catch (PackageManager.NameNotFoundException e)
    		{
        			e.printStackTrace();
    		}
    		
    		//comparing the savedVersionCode with the currentAppVersion
    		if(savedVersionCode!=currentAppVersion)
    		{
    			sharedPrefsEditor.putInt("app_version_code", currentAppVersion);
    			sharedPrefsEditor.putString("gcm_reg_id", "");                                //Making sure the registration ID is reset
    			sharedPrefsEditor.commit();
    		}
    	}
    }

    void sendRegistrationIdToBackend() {
    
	   // Add the registration ID to the database...
    	// This is actually a call to save the registration ID for the GCM. No Publication id is sent
		//For this HttpGet will do
    	try{

		      AsyncTask<Void, Void, String> saveRegistrationIdTask = new AsyncTask<Void, Void, String>() {
		            String responseString = "";
					String line = "";
					HttpClient httpClient;
		            @Override
		            protected void onPreExecute() {
		            }
		            @Override
		            protected String doInBackground(Void... params) {
		                try {
		                	httpClient = new DefaultHttpClient();
		        			HttpGet saveDeviceIdServiceGetRequest = new HttpGet(requestURLForSavingGCMIDOnServer);

		        			HttpResponse saveDeviceIdServiceResponse = httpClient.execute(saveDeviceIdServiceGetRequest);
		        			
		        			//Reading the response
		        			InputStream saveDeviceIdServiceInputStream = saveDeviceIdServiceResponse.getEntity().getContent();
		        			BufferedReader reader = new BufferedReader(new InputStreamReader(saveDeviceIdServiceInputStream));


		        			while ((line = reader.readLine()) != null)
		        			{
		        				responseString += line;
		        			}
		        			saveDeviceIdServiceInputStream.close();

		        			Log.e("responseString", ""+responseString);
		        			Log.e("========================","=============================================");
		        			
		        			
		                    return registrationIDForGCM;
		                } catch (Exception e) {
		                    e.printStackTrace();
		                } 
		                finally{
		    				// This runs on both the return path and the exception path. httpClient
		    				// is assigned on the first line of the try, so it is set before this
		    				// line.
		    				httpClient.getConnectionManager().shutdown();
		    			}
		                return registrationIDForGCM;
		            }
		            @Override
		            protected void onPostExecute(String result) {
		            	JSONArray resultsArray;
		            	try {
							// The backend reply is expected to be a JSON array whose first element
							// is an object with a "code" field. Any other shape is caught and
							// leaves addGCMRegResponseCode unchanged.
							resultsArray = new JSONArray(responseString);
							JSONObject resultsObj = new JSONObject(resultsArray.getString(0));
							addGCMRegResponseCode = resultsObj.getString("code");
							
						} catch (JSONException e) {
							e.printStackTrace();
							
						}
		                
		            }
		        };
		        saveRegistrationIdTask.execute(null, null, null);


	   }
	   catch(Exception exception)
	   {
		   exception.printStackTrace();
	   }
    
	}

	//Checking if Google Play Services is present and cool for GCM and push notifications
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        // Any non-success result returns false, including the case where the recoverable-error
        // dialog is shown. Registration is then skipped for this launch and attempted on the next
        // one, because the stored id is still empty.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
            	// 9898 is the request code passed to the error dialog.
            	GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        9898).show();
            } else {      

                //If Play Services are not running, we are not using push notifications in this Activity
            	Toast.makeText(getApplicationContext(), "No Play Store App Found. Notifications May Not Work With This Device", Toast.LENGTH_SHORT).show();
            	
            }
            return false;
        }
        return true;
    }

}
