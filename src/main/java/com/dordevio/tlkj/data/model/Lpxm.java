package com.dordevio.tlkj.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Lpxm {
    public int xmid;
    public String xmmc;
    public String xmfzr;
    public String xmaddr;
    /**
     * 联系电话
     */
    public String lxdh;
    public String email;

    /**
     * Gson wrapper mapping the "result" array to Lpxm entries, with code and message from
     * BaseModel.
     */
    public class LpxmResult extends BaseModel{
        @SerializedName("result")
        public List<Lpxm> list;
    }
}
