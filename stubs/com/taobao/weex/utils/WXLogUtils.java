// Stand-in for the Weex host's log: prints the tag and the error on standard error.
package com.taobao.weex.utils;

public class WXLogUtils {

    public static void eTag(String tag, Throwable e) {
        System.err.println(tag + ": " + e);
    }
}
