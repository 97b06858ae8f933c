package com.dordevio.tlkj.data.model.datalist;

import com.google.gson.Gson;
import com.dordevio.tlkj.data.model.Star;

import java.util.ArrayList;

public class Stars extends GsonEntity<Star>{

    /**
     * The input must be non-empty JSON. For null or empty text Gson returns null, and
     * stars.getDataList would then throw.
     */
    public static ArrayList<Star> fromJson(String responseString) {
        Gson gson = new Gson();
        Stars stars = gson.fromJson(responseString, Stars.class);
        return stars.getDataList();
    }
}
