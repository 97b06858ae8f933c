package com.dordevio.tlkj.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Suggest {

    public int SuggestID;
    public String TypeName;
    public String YZZH;
    public String Title;
    public String Content;

    public String pjContent;

    public String Answer;
    public String TJSJ;

    /**
     * Gson wrapper mapping the response's "result" array to Suggest entries.
     */
    public class SuggestResult extends BaseModel {
        @SerializedName("result")
        public List<Suggest> list;
    }
}
