package com.dordevio.tlkj.data.model;

/**
 * Field names must match the JSON keys exactly, including case, because Gson maps them by name.
 */
public class Star {

    public int ID;
    public String SeasonName;
    public String EMAIL;
    public int ROLEID;
    public int PositionID;
    public int Status;
    public String WorkCardNum;
    public int XMID;
    public String photo;
    public int YGID;
    public String YGXM;
    public String YGZH;
    public int pk_YGID;
    public String voteNum;
    public String beginTime;
    public String endTime;
    public int SeasonID;
    public String Content;
}
