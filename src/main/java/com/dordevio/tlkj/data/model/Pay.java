package com.dordevio.tlkj.data.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable, so a whole Pay can be passed as an Intent or Bundle extra.
 */
public class Pay implements Serializable{

    public int PayState;
    /**
     * Declared as Object, so Gson accepts whatever JSON type arrives for this key.
     */
    public Object PayDtStr;
    public String Opt1;
    public String Opt2;
    public String Opt3;
    public String Id;
    public String OrderId;
    public String Title;
    public String TypeId;
    public String TypeName;
    public String logDtStr;
    public String ExpireDtStr;
    public double Money;
    public int Ldbh;
    public String Yzxm;
    public String Yzzh;
    public String Mark;
    public int Unit;
    public int Xmid;
    public String PayType;
    public String RoomNum;
    /**
     * 交易方式
     */
    public String PayOpt;

    /**
     * Gson wrapper for the "result" array of Pay entries.
     */
    public class PayResult extends BaseModel{
        @SerializedName("result")
        public List<Pay> list;
    }
}
