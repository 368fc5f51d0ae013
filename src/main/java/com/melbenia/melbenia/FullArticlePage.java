/*
 * Shows one article's HTML in a WebView. It takes the article's id and name from the intent extras
 * when they are present, and otherwise from the "articleNameSelected"/"articleIdSelected"
 * preferences. HTML already stored in preferences under the article's name is shown at once.
 * Otherwise, when the device is online, GetArticleFromServer downloads the page in the background
 * and loadFromCache displays it and stores it under the name; the refresh button runs the same
 * download. refreshMode picks the progress bar for a first load or a spinning icon for a refresh.
 * Leaving clears the stored selection, after first opening MostRecentPublications when the
 * "start_mode" extra marks a start from a notification.
 */
package com.melbenia.melbenia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

public class FullArticlePage extends Activity {

	/**
	 * The background download writes htmlContent and the UI thread reads it in onPostExecute,
	 * which runs after doInBackground returns.
	 */
	String urlToFetchTheFullArticle, htmlContent, articleName, articleId;
	WebView articleContent;
	ProgressBar progressBar;
	ImageView refreshImage;
	RelativeLayout refreshButton, backButton;
	Boolean refreshMode = false;
	TextView progressBarText;
	Context context;
	SharedPreferences sharedPrefs;
	SharedPreferences.Editor sharedPrefsEditor;
	boolean networkConnectivity;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article_page);
		articleContent = (WebView)findViewById(R.id.full_content);
		articleContent.getSettings().setAllowContentAccess(true);
		articleContent.clearCache(true);
		articleContent.clearHistory();
		articleContent.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
		progressBar = (ProgressBar)findViewById(R.id.progressBar);
		progressBarText = (TextView)findViewById(R.id.progressbar_text1);
		refreshButton = (RelativeLayout)findViewById(R.id.refresh_button_area);
		refreshImage = (ImageView) findViewById(R.id.refresh_button);
		backButton = (RelativeLayout)findViewById(R.id.back_button_area);
		context = this;
		sharedPrefs = getSharedPreferences("App_Prefs", Context.MODE_PRIVATE);
		sharedPrefsEditor = sharedPrefs.edit();
		articleName = sharedPrefs.getString("articleNameSelected", "");
		articleId = sharedPrefs.getString("articleIdSelected", "");
		// The extras replace the stored selection only when an "articleIdSelected" extra exists;
		// in that case the id and the name are both taken from the intent.
		if(getIntent().hasExtra("articleIdSelected")){
			articleName = getIntent().getStringExtra("articleNameSelected");
			articleId = getIntent().getStringExtra("articleIdSelected");
		}
		Log.e("articleId", articleId);
		Log.e("articleName", articleName);
		// cached articles are stored under their name as the preference key
		if(sharedPrefs.getAll().containsKey(articleName)){
			progressBar.setVisibility(View.GONE);
			progressBarText.setVisibility(View.GONE);
			// The base URL is built from the article id, so relative references inside the stored
			// HTML resolve against that article's address.
			htmlContent = sharedPrefs.getString(articleName, "");
			articleContent.loadDataWithBaseURL("http://www.articles-portal.example/api/index.php?q=readArticle&articleId="+articleId, htmlContent, "text/html", "UTF-8", null);
		}else{
			// Offline with no stored copy, only the dialog is shown and the page stays empty.
			if(!CommonMethodsClass.isTheDeviceConnectedToNetwork(context)){
				CommonMethodsClass.showInternetUnavailabilityDialog(context);
			}else{
				new GetArticleFromServer().execute();
			}
		}
		refreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!CommonMethodsClass.isTheDeviceConnectedToNetwork(context)){
					CommonMethodsClass.showInternetUnavailabilityDialog(context);
				}
				else{
					// The flag must be set before execute, because onPreExecute runs inside
					// execute and reads it.
					refreshMode = true;
					new GetArticleFromServer().execute();
				}
			}
		});
		
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// After starting the list with "return_mode", execution falls through and also
				// clears the selection below.
				if(getIntent().hasExtra("start_mode")){
					Intent articleListIntent = new Intent(context, MostRecentPublications.class);
					articleListIntent.putExtra("return_mode", "came_by_push_notification");
					startActivity(articleListIntent);
					finish();
				}
				// Clearing the selection keeps a later start without extras from reopening this
				// article from preferences.
				sharedPrefsEditor.putString("articleNameSelected", "");
				sharedPrefsEditor.putString("articleIdSelected", "");
				sharedPrefsEditor.commit();
				finish();
			}
		});
	}
	
	class GetArticleFromServer extends AsyncTask<String, Void, Void>{
		protected void onPreExecute() {
			super.onPreExecute();
			// Both indicators are hidden first and shown again only on a first load, so a refresh
			// shows just the rotating icon.
			progressBar.setVisibility(View.GONE);
			progressBarText.setVisibility(View.GONE);
			if(!refreshMode){
				progressBar.setVisibility(View.VISIBLE);
				progressBarText.setVisibility(View.VISIBLE);
			}else{
				Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.rotate_refresh);
	        	refreshImage.startAnimation(animation);
			}
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// The address is the string resource with the id appended; id "42" gives the
				// resource text followed by "42".
				urlToFetchTheFullArticle = context.getString(R.string.fetch_the_full_article_url)+articleId;
				htmlContent = getUrlContents(urlToFetchTheFullArticle);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// Only the refresh path resets refreshMode, so the next refresh press sets it again
			// before starting.
			if(!refreshMode){
				progressBar.setVisibility(View.GONE);
				progressBarText.setVisibility(View.GONE);
			}else{
				refreshImage.clearAnimation();
				refreshMode = false;
			}
			// A failed download also reaches loadFromCache, which shows and re-stores whatever
			// htmlContent holds at that point.
			loadFromCache();
		}	
	}
	private String getUrlContents(String url){
		StringBuilder content = new StringBuilder();
		try {
			URL articleFetchUrl = new URL(url);
			URLConnection urlConnection = articleFetchUrl.openConnection();
			// Each line gets "\n" appended, so the HTML keeps its line breaks. No charset is
			// given, so the platform default is used.
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				content.append(line + "\n");
			}
			bufferedReader.close();
		} catch (Exception e) {
			e.printStackTrace();
			// a failed fetch keeps the content already shown, so no empty page is cached in its place
			return htmlContent;
		}
		return content.toString();
	}
	

	/**
	 * Returning true without adding items leaves the options menu empty.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Shows htmlContent and writes it under the article's name. A null htmlContent, as after a
	 * failed first download, makes putString remove that key. Any exception here is ignored.
	 */
	public void loadFromCache(){
		try{
			articleContent.loadDataWithBaseURL("http://www.articles-portal.example/api/index.php?q=readArticle&articleId="+articleId, htmlContent, "text/html", "UTF-8", null);
			sharedPrefsEditor.putString(articleName, htmlContent);
			sharedPrefsEditor.commit();
		}catch(Exception e){}
	}

	@Override
	public void onBackPressed() {
		// Behaves the same as the back button in the title area.
		if(getIntent().hasExtra("start_mode")){
			Intent articleListIntent = new Intent(context, MostRecentPublications.class);
			articleListIntent.putExtra("return_mode", "came_by_push_notification");
			startActivity(articleListIntent);
			finish();
		}
		sharedPrefsEditor.putString("articleNameSelected", "");
		sharedPrefsEditor.putString("articleIdSelected", "");
		sharedPrefsEditor.commit();
		finish();
	}
}
