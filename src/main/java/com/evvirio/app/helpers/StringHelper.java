/*
 * Collects strings into a chainable list for joining with a delimiter, plus helpers to truncate,
 * strip a repeated affix, reformat timestamps and group digits; only the list methods use instance
 * state.
 */
package com.evvirio.app.helpers;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class StringHelper {
    private ArrayList<String> _values;
    public StringHelper() {
        _values = new ArrayList<String>();
    }

    public StringHelper clear() {
        _values.clear();
        return this;
    }

    public StringHelper add(String value) {
        _values.add(value);
        return this;
    }

    public StringHelper add(int value) {
        _values.add("" + value);
        return this;
    }

    /**
     * Each item gets the delimiter in front and the first one is cut off: add("a").add(1) joined
     * with ", " gives "a, 1"; an empty list gives "".
     */
    public String buildList(String delimiter) {
        String list = "";
        for (String item : _values) {
            list += delimiter + item;
        }

        if (list.startsWith(delimiter)) {
            list = list.substring(delimiter.length());
        }

        return list;
    }

    public String truncate(String string, int maxLength) {
        String buffer = string;
        // The ellipsis is added after the cut, so results run up to maxLength + 3:
        // truncate("abcdef", 3) gives "abc...".
        if (buffer.length() > maxLength) {
            buffer = buffer.substring(0, maxLength);
            buffer += "...";
        }

        return buffer;
    }

    public static String strip(String string, String stringToRemove) {
        String buffer = string;
        int length = stringToRemove.length();
        // Repeats come off each end: strip("--a--", "-") gives "a", and a string made only of
        // repeats gives "".
        while (buffer.startsWith(stringToRemove)) {
            if (buffer.length() > length)
                buffer = buffer.substring(length);
            else {
                buffer = "";
                break;
            }
        }

        while (buffer.endsWith(stringToRemove)) {
            if (buffer.length() > length)
                buffer = buffer.substring(0, buffer.length() - length);
            else {
                buffer = "";
                break;
            }
        }

        return buffer;
    }

    public static String parseDate(String dateString)
    {
        String pattern = "yyyy-MM-dd hh:mm:ss";
        // The T between date and time becomes a space to match the pattern; parse only needs a
        // leading match, so trailing text such as fractional seconds is ignored, and any failure
        // gives "".
        String filteredstring = dateString.replace('T', ' ');
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                pattern);
        String formattedDate = null;
        try {
            Date date = simpleDateFormat.parse(filteredstring);
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy");
            formattedDate =dateFormat.format( date );
        } catch (Exception e) {
            e.printStackTrace();
            formattedDate="";
        }
        return formattedDate;
    }

    public static String format(int value){
        // Groups of three with the default locale's separator: 1234567 gives "1,234,567" where
        // that separator is a comma.
        DecimalFormat myFormatter = new DecimalFormat("#");
        myFormatter.setGroupingUsed(true);
        myFormatter.setGroupingSize(3);
        return myFormatter.format(value);
    }
}
