// Stand-in for the Facebook Audience Network SDK: an ad error. The stand-in ads never fail.
package com.facebook.ads;

public class AdError {
    public String getErrorMessage() {
        return "";
    }
}
