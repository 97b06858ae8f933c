package com.dordevio.tlkj.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Industry {

    public int xmid;
    public String cId;
    public String cTitle;
    public String cAddr;
    public String cTel;
    public String cContent;
    public String cImg;

    public String cCategoryId;

    /**
     * Gson wrapper whose "result" array holds Industry entries. Code and message come from
     * BaseModel.
     */
    public class IndustryResult extends BaseModel{
        @SerializedName("result")
        public List<Industry> list;
    }
}
