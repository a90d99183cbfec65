// Stand-in for the Facebook Audience Network SDK, which is not rebuilt here: the real one calls
// public ad servers.
package com.facebook.ads;

public interface Ad {
}
