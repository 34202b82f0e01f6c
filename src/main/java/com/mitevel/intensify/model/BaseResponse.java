/*
 * Common reply fields; PublishUserActionManager treats a result of 1 as accepted.
 */
package com.mitevel.intensify.model;

public class BaseResponse {
    private int result;
    private String msg;

    public int getResult() { return result; }
    public String getMsg() { return msg; }
}
