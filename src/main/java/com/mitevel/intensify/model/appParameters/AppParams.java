/*
 * One app parameter, a code with its value, both as strings; location_id ties the parameter to a
 * location when it is set.
 */
package com.mitevel.intensify.model.appParameters;

public class AppParams {
    private String param_code;
    private String param_value;
    private String location_id;

    public String getParam_code() { return param_code; }
    public String getParam_value() { return param_value; }
    public String getLocation_id() { return location_id; }
}
