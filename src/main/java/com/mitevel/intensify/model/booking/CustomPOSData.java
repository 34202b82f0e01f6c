/*
 * Write-only block of customer email, name, zip and a return_url. It goes into the custom field of
 * both POSserviceRequest and ConcessionOrderRequest.
 */
package com.mitevel.intensify.model.booking;

public class CustomPOSData {
    private String email;
    private String name;
    private String zip;
    private String return_url;

    public void setEmail(String email) { this.email = email; }
    public void setName(String name) { this.name = name; }
    public void setZip(String zip) { this.zip = zip; }
    public void setReturn_url(String return_url) { this.return_url = return_url; }
}
