// Stand-in for the Google IMA SDK's ImaSdkSettings: the SDK's settings; the stand-in has none.
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {
}
