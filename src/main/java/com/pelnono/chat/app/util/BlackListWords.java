/*
 * Loads a word list once from the blacklist.txt asset into a lazily created singleton and tests
 * strings against it without regard to case. A match is an exact entry, an entry found as a
 * substring, or, for text with spaces, a match on any single space-separated part. Each substring
 * hit logs a "blacklist" analytics event with the input and the entry that matched.
 */
package com.pelnono.chat.app.util;

import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crash.FirebaseCrash;
import com.pelnono.chat.app.MyApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class BlackListWords {

	private static BlackListWords instance;

	/**
	 * Entries are stored lowercased, with underscores turned into spaces. For example, the line
	 * "Bad_Word" is stored as "bad word", so it can match phrases that contain spaces.
	 */
	private List<String> words = new ArrayList<String>();

	private BlackListWords() {

		try {
			InputStream is = MyApplication.getAppContext().getAssets()
					.open("blacklist.txt");
			InputStreamReader inputStreamReader = null;
			BufferedReader reader = null;
			try {
				inputStreamReader = new InputStreamReader(is);
				reader = new BufferedReader(inputStreamReader);

				String sCurrentLine;
				while ((sCurrentLine = reader.readLine()) != null) {
					String w = sCurrentLine;
					// Blank lines are skipped. An empty entry would be a substring of every input
					// and would flag everything.
					if (w.length() > 0) {
						words.add(w.toLowerCase().replaceAll("\\_"," "));
					}
				}

			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					reader.close();
					inputStreamReader.close();
					is.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			// If the asset cannot be opened, the list stays empty and contains() returns false for
			// all input.
			Log.e("BlackListWords", e.getMessage(), e);
			FirebaseCrash.report(e);
		}
	}

	public static BlackListWords getInstance() {
		if (instance == null) {
			instance = new BlackListWords();
		}
		return instance;
	}

	/**
	 * aWord must be non-null. Both the exact match and the substring test below ignore case.
	 */
	public boolean contains(String aWord){
		String lowerWord = aWord.toLowerCase();
		boolean find = words.contains(lowerWord);
		if(!find){
			for(String w : words){
				// The substring test runs on the lowercased input. With the entry "bad word", the
				// input "My Bad Word" becomes "my bad word", which contains it, so the method
				// returns true.
				if(lowerWord.contains(w) || lowerWord.equals(w.trim())){
					Bundle params = new Bundle();
					params.putString("nick",aWord);
					params.putString("contains", w);


					FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(MyApplication.getAppContext());
					mFirebaseAnalytics.logEvent("blacklist",params);
					return true;
				}else if(aWord.contains(" ")){
					String[] parts = aWord.split(" ");
					for (int i = 0; i < parts.length; i++) {
						String p = parts[i];
						if(contains(p)){
							return true;
						}
					}
				}
			}
		}
		return find;
	}
}
