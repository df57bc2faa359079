/*
 * Converts strings to and from Base64 through android.util.Base64 with DEFAULT flags, which wraps
 * encoded output into lines ending in a newline, using the platform default charset for bytes.
 * Empty input yields null, and decode also yields null when the text is not valid Base64.
 */
package com.quatelix.ota.util;

import android.util.Base64;

public class Base64Utils {
    public static String encode(String strContent){
        if(StringUtils.isEmpty(strContent)){
            return null;
        }
        return new String(Base64.encode(strContent.getBytes(), Base64.DEFAULT));
    }

    public static String decode(String strContent){
        if(StringUtils.isEmpty(strContent)){
            return null;
        }

        String strDecode = null;
        try{
            strDecode = new String(Base64.decode(strContent.getBytes(), Base64.DEFAULT));
        }catch(Exception e){

        }
        return strDecode;
    }
}
