/*
 * Parses XML of the same shape Android SharedPreferences files use, keeping only the string
 * entries.
 */
package com.quatelix.ota.util;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class RsXmlUtils {

    /**
     * Reads {@code <map><string name="key">value</string>...</map>} into a map of key to value.
     */
    public static HashMap<String, String> readMapXml(InputStream in)
            throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(in, "UTF-8");
        HashMap<String, String> map = new HashMap<String, String>();
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            // Only string elements are read; other tags such as int or boolean are skipped, and
            // the root element's name is not checked.
            if (event == XmlPullParser.START_TAG && "string".equals(parser.getName())) {
                String name = parser.getAttributeValue(null, "name");
                // nextText leaves the parser on the end tag, so the following next() moves past
                // it; a string element with child tags makes it throw.
                String value = parser.nextText();
                if (name != null) {
                    // Values are trimmed. A repeated name keeps the last value, and an element
                    // without a name attribute is dropped.
                    map.put(name, value.trim());
                }
            }
            event = parser.next();
        }
        return map;
    }
}
