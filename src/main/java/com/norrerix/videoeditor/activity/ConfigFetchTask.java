/*
 * Background task that fetches a text file over HTTP GET and stores it in
 * MainActivity.remoteConfig, with newlines removed and both ends trimmed. The pre and post hooks
 * do nothing, and the task's result is always null. Callers therefore see the outcome only through
 * that static field.
 */
package com.norrerix.videoeditor.activity;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

final class ConfigFetchTask extends AsyncTask
{
	@Override
	protected final void onPreExecute()
	{
	}

	@Override
	protected final void onPostExecute(final Object result)
	{
	}
	
	/**
	 * Carries the response stream from the request step to the read step of downloadText; being
	 * static, it is shared by all calls.
	 */
	static InputStream is = null;
	private static String downloadText(String inURL) 
	{
		String tag = "";
		String result = "";
		try
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(inURL);
			HttpResponse response = httpClient.execute(httpGet);
			HttpEntity entity = response.getEntity();
			is = entity.getContent();

		} catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		} catch (ClientProtocolException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}

		try
		{
			// Reads the body as UTF-8 line by line, adding a newline back after each line. Any
			// failure here, including a stream that was never set, leaves result as the empty
			// string.
			BufferedReader reader = new BufferedReader(new InputStreamReader(is,"UTF-8"), 8);
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			result = sb.toString();
		} catch (Exception e)
		{
			Log.e(tag, "Error converting result " + e.toString());
		}
		return result;
	}
	
	private static String fetchConfig()
	{
		String string;
		try
		{
			string= ConfigFetchTask.downloadText("https://config.example/settings/config.txt");
			// For example, a body of "on", a newline, "x " and a newline becomes "onx".
			MainActivity.remoteConfig=string.replace("\n", "").trim();
		}catch(Exception e)
		{
			try
			{
				e.printStackTrace();
				
			}catch(Exception e3)
			{
				e3.printStackTrace();
			}
		}
		return null;
	}
	
	@Override
	protected final Object doInBackground(final Object... params)
	{
		return fetchConfig();
	}
}
