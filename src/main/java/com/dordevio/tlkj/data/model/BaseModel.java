package com.dordevio.tlkj.data.model;

public class BaseModel {
    public String code;
    public String message;

    /**
     * 是否有效
     */
    public boolean isValid(){
        // The server marks success with code "1". The code must not be null here.
        return code.equals("1");
    }
}
