package com.dordevio.tlkj.data.model.datalist;

import java.util.ArrayList;

/**
 * Gson fills the private result field by reflection. getDataList returns null if the JSON had no
 * "result".
 */
public class GsonEntity<T> {

    public int code;
    private ArrayList<T> result;

    public ArrayList<T> getDataList() {
        return result;
    }
}
