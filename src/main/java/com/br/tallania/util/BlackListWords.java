/*
 * Checks whether a word appears in the blacklist.txt asset. contains lowercases its argument and
 * asks words(). words() reads the asset line by line on every call and keeps each non-empty line
 * lowercased, with underscores turned into spaces. The match compares the whole string, not a
 * substring.
 */
package com.br.tallania.util;

import android.util.Log;

import com.br.tallania.MyApplication;
import com.google.firebase.crash.FirebaseCrash;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class BlackListWords {

    /**
     * Returns the lines read before any failure. If the asset cannot be opened, the list is empty
     * and the failure is logged and reported, so contains then answers false.
     */
    private static List<String> words() {
        List<String> words = new ArrayList<>();

        try {
            InputStream is = MyApplication.getAppContext().getAssets().open("blacklist.txt");

            BufferedReader reader = null;
            InputStreamReader inputStreamReader = null;

            try {
                inputStreamReader = new InputStreamReader(is);
                reader = new BufferedReader(inputStreamReader);
                String sCurrentLine;

                while ((sCurrentLine = reader.readLine()) != null) {
                    String word = sCurrentLine;

                    if (word.length() > 0) {
                        // An entry such as Foo_Bar is stored as foo bar, so it matches the phrase
                        // written with a space.
                        words.add(word.toLowerCase().replaceAll("\\_", " "));
                    }

                }
            } catch (Exception ex) {
                Log.e("BlackListWords", ex.getMessage(), ex);
            } finally {
                // Closes the reader chain down to the raw stream; if one close throws, the
                // remaining closes are skipped.
                try {
                    if (reader != null) {
                        reader.close();
                    }
                    if (inputStreamReader != null) {
                        inputStreamReader.close();
                    }
                    is.close();
                } catch (Exception em) {
                    Log.e("BlackListWords", em.getMessage(), em);
                }
            }
        } catch (Exception ex) {
            Log.e("BlackListWords", ex.getMessage(), ex);
            FirebaseCrash.report(ex);
        }

        return words;
    }

    public static boolean contains(String word) {

        // word must not be null, since toLowerCase is called on it.
        if(words().contains(word.toLowerCase())) {
            return true;
        } else {
            return false;
        }
    }
}
