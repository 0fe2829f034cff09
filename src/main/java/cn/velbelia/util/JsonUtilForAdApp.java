/*
 * Parses a json document whose top-level object holds an "apps" array into AdApp objects.
 * readJsonContent opens one JsonReader over the stored string. readAppList walks the top-level
 * keys and hands each "apps" array to extractAdApps, which builds one AdApp per array element
 * through readAdApp. Other top-level keys are skipped, and several "apps" keys are joined in the
 * order they appear.
 */
package cn.velbelia.util;

import android.util.Log;

import cn.velbelia.object.AdApp;

import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class JsonUtilForAdApp {
	
	private static final String TAG = JsonUtilForAdApp.class.getName();
	private String jsonContent;
	
	public JsonUtilForAdApp(String json_cnt) {
		jsonContent = json_cnt;
	}
	
	/**
	 * Never returns null: when the json can't be read or isn't shaped as expected, this empty list
	 * is returned, and apps already read are dropped.
	 */
	public List<AdApp> readJsonContent() {
		List<AdApp> adApps = new ArrayList<AdApp>();
		JsonReader reader = new JsonReader(new StringReader(jsonContent));
		
		try {
			adApps = readAppList(reader);
		} catch (IOException | IllegalStateException e) {
			Log.e(TAG, "json readJsonContent: " +e.getMessage() + " " + jsonContent);
		}
		
		return adApps;
	}
	
	private List<AdApp> readAppList(JsonReader reader) throws IOException {
		List<AdApp> adApps = new ArrayList<AdApp>();
		// The document must be an object; a top-level array throws IllegalStateException here,
		// which readJsonContent catches.
		reader.beginObject();
		while (reader.hasNext()) {
			try {
				String name = reader.nextName();
				if (name.equals("apps")) 
					adApps.addAll(extractAdApps(reader));
				else 
					reader.skipValue();
			} catch (IOException e) {
				reader.skipValue();
				Log.e(TAG, "json readAppList: " + e.getMessage() + " " + jsonContent);
			}
		}
		reader.endObject();
		return adApps;
	}
	
	private List<AdApp> extractAdApps(JsonReader reader) throws IOException {
		List<AdApp> adApps = new ArrayList<AdApp>();
		reader.beginArray();
		while (reader.hasNext()) 
			adApps.add(readAdApp(reader));
		reader.endArray();
		
		return adApps;
	}
	
	private AdApp readAdApp(JsonReader reader) throws IOException {
		String name = "";
		String apk = "";
		String icon = "";
		// These defaults stand when a key is absent or its value has the wrong type: empty strings
		// and a count of 123.
		int count = 123;
		String desc = "";
		
		reader.beginObject();
		while (reader.hasNext()) {
			try {
				String token = reader.nextName();
				if (token.equals("name")) 
					name = reader.nextString();
				else if (token.equals("apk")) 
					apk = reader.nextString();
				else if (token.equals("count"))
					count = reader.nextInt();
				else if (token.equals("icon"))
					icon = reader.nextString();
				else if (token.equals("desc"))
					desc = reader.nextString();
				else
					reader.skipValue();
			}
			catch (Exception e) {
				// Skipping the mistyped value leaves the reader on the next name, so one bad field
				// doesn't end the object.
				reader.skipValue();
			}
		}
		reader.endObject();
		return new AdApp(name, apk, icon, count, desc);
	}

}
