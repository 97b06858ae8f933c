package com.dordevio.tlkj.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Type {

    public String id;
    public String name;
    public String title;

    /**
     * Gson wrapper mapping the "result" array to Type entries.
     */
    public class TypeResult extends BaseModel {
        @SerializedName("result")
        public List<Type> list;
    }
}
