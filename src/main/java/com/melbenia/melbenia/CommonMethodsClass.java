/*
 * Static helpers used by the activities: a network check, two dialogs and an HTTP GET.
 * requestToServer returns the response body as UTF-8 text. On a timeout it returns the exception's
 * text instead, and on any other failure it returns "". The public static connectionTimedOut flag
 * decides whether connectionTimedOut(Context) shows its dialog. That dialog's OK button is the
 * only place here that clears the flag.
 */
package com.melbenia.melbenia;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.util.Log;
import android.view.ContextThemeWrapper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CommonMethodsClass {
/**
 * The flag is static, so one value is shared by every caller in the process.
 */
public static boolean connectionTimedOut = false;

	/**
	 * Returns true only when an active network exists and reports itself both available and
	 * connected. No active network gives false, and so does any exception thrown while asking,
	 * which the catch logs.
	 */
	public static  boolean isTheDeviceConnectedToNetwork(Context context){
		boolean networkConnectivity = false;
		try {
			ConnectivityManager checkConnectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if(checkConnectivity.getActiveNetworkInfo() !=null){
				if(checkConnectivity.getActiveNetworkInfo().isAvailable() && checkConnectivity.getActiveNetworkInfo().isConnected()){	
					networkConnectivity = true;
				}
			}	
		}catch (Exception e) {
			e.printStackTrace();
		}
		return networkConnectivity;
	}
	
	public static void showInternetUnavailabilityDialog(Context context) {
		try {
			// The wrapper gives the dialog the light Holo dialog theme whatever theme the calling
			// context uses.
			final ContextThemeWrapper themedContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
			AlertDialog.Builder internetUnavailabilityDialogBuilder = new AlertDialog.Builder(themedContext);
			internetUnavailabilityDialogBuilder.setTitle("No Connection").setMessage("Your device is not connected to any network! The displayed information may not be the latest! Please connect to a network and come back!");
			// The listener does nothing; an AlertDialog button click dismisses the dialog by
			// itself.
			internetUnavailabilityDialogBuilder.setNegativeButton("OK" ,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which){	 }
				}
			);    					
			AlertDialog internetUnavailabilityDialog = internetUnavailabilityDialogBuilder.create();
			internetUnavailabilityDialog.show();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Callers must handle the declared exception, although the body catches every exception
	 * itself.
	 */
	public static  String requestToServer(String request, Context context) throws UnsupportedEncodingException{
		String responseString = "";
		StringBuffer stringBuffer = new StringBuffer();
		HttpClient httpClient=new DefaultHttpClient();
		try {
			HttpParams httpParameters = httpClient.getParams();
	   	    int timeOutInMillis = 8000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeOutInMillis);
	   	    int socketTimeOutinMillis = 8000;
			HttpConnectionParams.setSoTimeout(httpParameters, socketTimeOutinMillis);
			Log.e("request", "" + request);
			HttpResponse httpResponse = httpClient.execute(new HttpGet(request));
			HttpEntity responseEntity = httpResponse.getEntity();
			BufferedReader bufferReader = 
				new BufferedReader(new InputStreamReader(responseEntity.getContent(), "UTF-8"));
			String line ;
			// Line terminators are dropped and the lines are joined directly, so multi-line bodies
			// come back as one line.
			while((line = bufferReader.readLine()) != null) {
				stringBuffer.append(line);
			}
			responseString = stringBuffer.toString();
			bufferReader.close();
			Log.e("responseString", "" + responseString);
			Log.e("========================", "============================================="); 
		}	catch(Exception e){
			// a timeout is reported back to the caller as the exception text
			if(e.toString().contains("timed out")){
				responseString = e.toString();
			}else{
				e.printStackTrace();
			}
		}	
		finally {
			httpClient.getConnectionManager().shutdown(); 
		}
		// The result is one of three things: the whole body, the text of an exception containing
		// "timed out", or "" for any other failure.
		return responseString;
	}
	
	/**
	 * Shows nothing while the flag is false. The flag stays true until OK is pressed, so each call
	 * before that press opens another dialog.
	 */
	public static void connectionTimedOut(Context context){
		if(connectionTimedOut){
			final ContextThemeWrapper themedContext = new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
			AlertDialog.Builder connectionTimeOutDialogBuilder = new AlertDialog.Builder(themedContext);
			connectionTimeOutDialogBuilder.setTitle("No Connection").setMessage("Connection Timed out! Please retry");
			connectionTimeOutDialogBuilder.setNegativeButton("OK" ,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clearing the flag on OK stops later calls from showing the dialog again
						// until the flag is set anew.
						connectionTimedOut = false;
						dialog.dismiss();
					}
				}
			);    					
			AlertDialog connectionTimeOutNotificationDialog = connectionTimeOutDialogBuilder.create();
			connectionTimeOutNotificationDialog.show();
		}
	}
}
