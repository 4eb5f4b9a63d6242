/*
 * Named values that the ad providers collect for an ad (response info, ad metadata, duration) and
 * hand to the native engine; the names keep the order in which they were added.
 */
package com.king.amp;

import androidx.annotation.Keep;

import java.util.LinkedHashMap;
import java.util.Map;

@Keep
public class AdProviderNameValuePairs {
    private final Map<String, Object> mValues = new LinkedHashMap<>();

    public void add(String name, Object value) {
        mValues.put(name, value);
    }

    public Object getValue(String name) {
        return mValues.get(name);
    }

    public boolean isEmpty() {
        return mValues.isEmpty();
    }
}
