/*
 * Storage contract for cached responses: lists or maps of objects are saved under a string key and
 * read back as a typed map from id to object, as a list of its values, or as one entry.
 */
package com.norvolin.base.helpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface ResponseHelper {
    void deleteByKey(String key);

    <T> T findByIdAndKey(String id, String key, Class<T> type);

    <T> ArrayList<T> getList(String key, Class<T> type);

    <T> Map<String, T> getMap(String key, Class<T> type);

    <T> void persist(List<T> objects, String key);

    void persistMap(Map<String, Object> objects, String key);
}
