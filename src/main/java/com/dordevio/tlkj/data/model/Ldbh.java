package com.dordevio.tlkj.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Ldbh {

    public int xmid;
    public int ldbh;
    public String ldmc;
    public int unitcount;

    /**
     * Gson wrapper mapping the response's "result" array to Ldbh entries.
     */
    public class LdbhResult extends BaseModel{
        @SerializedName("result")
        public List<Ldbh> list;
    }
}
