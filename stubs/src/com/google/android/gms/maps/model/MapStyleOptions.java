// Stand-in for Google Maps' MapStyleOptions (the maps renderer can't be had here): the style JSON.
package com.google.android.gms.maps.model;

import android.content.Context;

import java.io.InputStream;
import java.util.Scanner;

public final class MapStyleOptions {
    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId); Scanner s = new Scanner(in, "UTF-8")) {
            return new MapStyleOptions(s.useDelimiter("\\A").hasNext() ? s.next() : "");
        } catch (java.io.IOException e) {
            // Google Maps throws Resources.NotFoundException for an unreadable resource; this stub
            // throws IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
    }

    public String getJson() {
        return json;
    }
}
