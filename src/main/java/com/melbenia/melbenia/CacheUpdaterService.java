/*
 * Fetches the article list from the server address held in a string resource, parses the JSON
 * reply and stores each article's id and name in the "App_Prefs" preferences under index-numbered
 * keys. Both start paths run handleCommand and then stop the service: onStartCommand does it on a
 * new thread, while the deprecated onStart does it on the calling thread. requestToServer performs
 * the HTTP GET and returns the body as one string, or "" on any failure. An empty reply then fails
 * the JSON parse, and that JSONException is logged and swallowed in handleCommand.
 */
package com.melbenia.melbenia;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheUpdaterService extends Service{
	/**
	 * Each article is appended to all three lists in the same step, so index i refers to the same
	 * article in each: as "id,name", as the name and as the id.
	 */
	ArrayList <String> articlesNameListWithIds = new ArrayList<String>();	
	ArrayList<String> listOfPublications = new ArrayList<String>();
	ArrayList<String> listOfPublicationsIds = new ArrayList<String>();
	SharedPreferences sharedPrefs;
	SharedPreferences.Editor sharedPrefsEditor;
	
	@SuppressWarnings("deprecation")
	public void onStart(Intent intent, int startId){
		handleCommand(intent, startId);
		stopSelf();
	}
	public int onStartCommand(final Intent intent, int flags, final int startId){
		// network requests may not run on the main thread, so the cache is updated on a thread of its own
		new Thread(new Runnable(){
			public void run(){
				handleCommand(intent, startId);
				stopSelf();
			}
		}).start();
		// START_STICKY asks the system to recreate the service after it is killed while started.
		return START_STICKY;
	}
	
	/**
	 * The reply must be an object whose "articles" member is an array of objects with string
	 * fields "articleId" and "articleName". A missing field throws JSONException, which ends the
	 * loop.
	 */
	void handleCommand(Intent intent, int startId){
		try {
			Context context = getApplicationContext();
			sharedPrefs = getSharedPreferences("App_Prefs", Context.MODE_PRIVATE);
			sharedPrefsEditor = sharedPrefs.edit();
			String fetchArticlesNameURL = context.getString(R.string.fetch_articles_name_from_server_url);
			String articlesNameFetchedResponse = requestToServer(fetchArticlesNameURL);
			JSONObject articlesFetchedResponce = new JSONObject(articlesNameFetchedResponse);
			JSONArray resultArray = new JSONArray(articlesFetchedResponce.get("articles").toString());
			for (int i = 0; i < resultArray.length(); i++) {
				JSONObject articlesNamesObject = new JSONObject(resultArray.getString(i));
				String articleId = articlesNamesObject.getString("articleId");
				String articleName = articlesNamesObject.getString("articleName");
				articlesNameListWithIds.add(articleId+","+articleName);
				listOfPublications.add(articleName);
				listOfPublicationsIds.add(articleId);
				// Keys run article0/articleId0, article1/articleId1 and so on. If a reply has 3
				// articles after an earlier reply had 5, the keys for indexes 3 and 4 keep their
				// old values.
				sharedPrefsEditor.putString("article"+i, articleName);
				sharedPrefsEditor.putString("articleId"+i, articleId);
				// Committing inside the loop writes each pair at once, so the entries before a
				// failing element stay stored.
				sharedPrefsEditor.commit();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	private static  String requestToServer(String request){
		String responseString = "";
		StringBuffer stringBuffer = new StringBuffer();
		HttpClient httpClient=new DefaultHttpClient();
		try {
			HttpParams httpParameters = httpClient.getParams();
	   	    // The connect timeout and the read timeout are each 8000 ms, so a silent server fails
	   	    // after about 8 seconds per wait.
	   	    int timeOutInMillis = 8000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeOutInMillis);
	   	    int socketTimeOutinMillis = 8000;
			HttpConnectionParams.setSoTimeout(httpParameters, socketTimeOutinMillis);
			HttpResponse httpResponse = httpClient.execute(new HttpGet(request));
			HttpEntity responseEntity = httpResponse.getEntity();
			// No charset is given, so the body is decoded with the platform default.
			BufferedReader bufferReader = new BufferedReader(new InputStreamReader(responseEntity.getContent()));
			String line ;
			// readLine drops line terminators and the lines are joined with no separator, so a
			// body of "a\nb" comes back as "ab".
			while((line = bufferReader.readLine()) != null) {
				stringBuffer.append(line);
			}
			responseString = stringBuffer.toString();
			bufferReader.close();
			Log.e("service responseString", "" + responseString);
			Log.e("========================", "============================================="); 
		}	catch(Exception e){
			e.printStackTrace();
		}	
		finally {
			// Runs in finally, so the client's connections are released whether the request
			// succeeded or failed.
			httpClient.getConnectionManager().shutdown(); 
		}
		return responseString; 
	}
}
