// Stand-in for the Google IMA SDK's Ad: a loaded video ad. The stand-in loader never loads one.
package com.google.ads.interactivemedia.v3.api;

public interface Ad {
}
