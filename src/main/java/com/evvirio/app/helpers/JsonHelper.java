/*
 * Converts between JSON arrays and lists of a given class with one Gson instance; the array is
 * parsed generically first, then each element is re-serialized and parsed as the requested class.
 */
package com.evvirio.app.helpers;

import com.google.gson.Gson;

import java.util.ArrayList;

public class JsonHelper<T> {
    private Gson _gson;

    public JsonHelper() {
        _gson = new Gson();
    }

    // Deserialize JSON TO object
    public ArrayList<T> fromJsonArray(String json, Class<T> objecttype) {
        ArrayList<T> list = new ArrayList<T>();
        T[] elements = (T[]) new Object[]{};
        elements = (T[]) _gson.fromJson(json, elements.getClass());
        // Gson returns null for empty input, which gives an empty list.
        if(elements != null){
            for(T o : elements){
                T element = _gson.fromJson(_gson.toJson(o), objecttype);
                list.add(element);
            }
        }
        return list;
    }

    //Serialize object TO JSON
    public String toJsonArray(ArrayList<T> input){
        ListWrapper<T> wrapper = new ListWrapper<T>();
        wrapper.objects = (T[]) input.toArray();
        return _gson.toJson(wrapper.objects);
    }

    // Serialise wrapper class for array of T
    private class ListWrapper<T>{
        public T[] objects;
    }
}
