/*
 * Stores response objects as JSON through a ResponseDAO and reads them back as typed objects with
 * Gson, in one instance per process. Writes turn a list or map into a Gson string, parse that into
 * org.json and hand it to the DAO under a key. Reads fetch the JSON object for a key and
 * deserialize it into a map from string ids to the requested class, and the list and single-entry
 * lookups are built from that map. Failures are logged, not thrown.
 */
package com.norvolin.base.helpers;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.norvolin.base.utils.database.ResponseDAO;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResponseHelperImplementation implements ResponseHelper {

    private static volatile ResponseHelperImplementation  instance;
    private static ResponseDAO        responseDAO;
    private static Gson gson;

    /**
     * Describes the runtime type Map<String, T>, which Gson needs because a Class argument alone
     * cannot express the generic map; keys are always String.
     */
    public class GenericJsonMap<T> implements ParameterizedType {
        private Class<?> wrapped;
        private Class<?> other = String.class;

        public GenericJsonMap(Class<T> wrapped) {
            this.wrapped = wrapped;
        }

        public Type[] getActualTypeArguments() {
            return new Type[] { other, wrapped };
        }

        public Type getOwnerType() {
            // Null owner because Map is a top-level type.
            return null;
        }

        public Type getRawType() {
            return Map.class;
        }
    }

    private final    String      TAG = this.getClass().getSimpleName();

    private ResponseHelperImplementation(){ }

    /**
     * The DAO and Gson are static and set only together with the first instance; the context
     * passed by later calls is ignored.
     */
    public static ResponseHelperImplementation getInstance(Context context) {
        if (instance == null) {
            synchronized (ResponseHelperImplementation.class) {
                if (instance == null) {
                    instance        = new ResponseHelperImplementation() ;
                    responseDAO     = new ResponseDAO(context);
                    gson            = new Gson();
                }
            }
        }
        return instance;
    }

    @Override
    public void deleteByKey(String key) {
        responseDAO.deleteByKey(key);
    }

    @Override
    public <T> T findByIdAndKey(String id, String key, Class<T> type) {
        // Returns null when the id is not in the map, which includes the case where reading the
        // key failed.
        return getMap(key, type).get(id);
    }

    @Override
    public <T>  ArrayList<T> getList(String key, Class<T> type) {
        Map<String, T> mapOfObjects = getMap(key, type);
        // Copies the map values into a new list in the map's iteration order.
        return new ArrayList<T>(mapOfObjects.values());
    }

    @Override
    public  <T>  Map<String, T> getMap(String key, Class<T> type) {
        HashMap<String, T> objectList = new HashMap<>();
        try {
            JSONObject jsonObject = responseDAO.getResponseMapByKey(key);
            return gson.fromJson(jsonObject.toString(), new GenericJsonMap<>(type));
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
        return objectList;
    }

    @Override
    public  <T> void persist(List<T> objects, String key) {
        try {
            // The Gson output is parsed back into a JSONArray because the DAO takes org.json
            // types.
            JSONArray objectListJson = new JSONArray(gson.toJson(objects));
            responseDAO.saveOrUpdate(objectListJson, key);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void persistMap(Map<String, Object> objects, String key) {
        try {
            JSONObject jsonObject = new JSONObject(gson.toJson(objects));
            responseDAO.saveOrUpdateMap(jsonObject, key);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }
}
