/*
 * Builds a query string from key/value entries kept in insertion order in a list; a repeated key
 * overwrites its value in place, and the output comes raw or URI-encoded.
 */
package com.evvirio.app.helpers;

import android.net.Uri;

import java.util.ArrayList;

public class QueryStringHelper {
    private ArrayList<Entry> _valuesDictionary;
    public QueryStringHelper() {
        _valuesDictionary = new ArrayList<Entry>();
    }

    public void add(String key, int value) {
        add(key, "" + value);
    }

    /**
     * Linear scan: an existing key keeps its position and takes the new value, so add("a",1),
     * add("b","2"), add("a","x") builds "a=x&b=2".
     */
    public void add(String key, String value) {
        for (Entry pair : _valuesDictionary) {
            if (pair.key.equals(key)) {
                pair.value = value;
                return;
            }
        }

        _valuesDictionary.add(new Entry(key, value));
    }

    public String get(String key) {
        for (Entry pair : _valuesDictionary) {
            if (pair.key.equals(key)) {
                return pair.value;
            }
        }

        // Also null when the key exists with a null value; hasKey tells the two apart.
        return null;
    }

    public boolean hasKey(String key) {
        for (Entry pair : _valuesDictionary) {
            if (pair.key.equals(key)) {
                return true;
            }
        }

        return false;
    }

    public String build() {
        String valueString = "";
        for (Entry pair : _valuesDictionary) {
            // Each entry is prefixed with "&" and the first one is dropped below; an empty helper
            // builds "".
            valueString += "&" + buildEntry(pair);
        }

        if (valueString.startsWith("&"))
            valueString = valueString.substring(1);

        return valueString;
    }

    public String buildEncoded() {
        String valueString = "";
        for (Entry pair : _valuesDictionary) {
            valueString += "&" + buildEncodedEntry(pair);
        }

        if (valueString.startsWith("&"))
            valueString = valueString.substring(1);

        return valueString;
    }

    private String buildEntry(Entry pair) {
        String pairString = pair.key;

        // A null value emits the key alone, as in "flag" rather than "flag=null".
        if (pair.value != null) {
            pairString += "=" + pair.value;
        }

        return pairString;
    }

    private String buildEncodedEntry(Entry pair) {
        String pairString = Uri.encode(pair.key);

        if (pair.value != null) {
            // Uri.encode escapes key and value separately, so "a b" becomes "a%20b" while the
            // joining "=" and "&" stay literal.
            pairString += "=" + Uri.encode(pair.value);
        }

        return pairString;
    }

    private class Entry extends KeyValuePair<String, String> {
        public Entry(String key, String value) {
            super(key, value);
        }
    }
    private class KeyValuePair<T, U> {
        public T key;
        public U value;

        public KeyValuePair(T k, U v) {
            key = k;
            value = v;
        }
    }
}
