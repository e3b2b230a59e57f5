/*
 * Resolves icon names to drawable resource ids and decodes bitmaps from streams.
 */
package com.lanretec.framework.ui.impl;

import android.R;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanretec.framework.os.impl.UtilsOS;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;

public class OSImages {
    public final static int UNKNOWN_ICON_ID = -1;

    private static Hashtable<String, Integer> iconCache;

    static {
        iconCache = new Hashtable<String, Integer>();
    }

    /**
     * First asks UtilsOS for a drawable with this name; when that gives no positive id, reads the
     * matching public field of android.R.drawable by reflection and caches it. A null name returns
     * 0, and a name found in neither place returns UNKNOWN_ICON_ID without being cached, so it is
     * looked up again next time.
     */
    public static int getIcon(String name) {
        int ret = 0;
        if (name != null) {
            int id = UtilsOS.getAndroidDrawableId(name);
            if (id > 0) {
                ret = id;
            } else {
                Integer iconId = iconCache.get(name);
                if (iconId == null) {
                    try {
                        Class<R.drawable> icons = R.drawable.class;
                        Field f = icons.getField(name);
                        iconId = new Integer(f.getInt(null));
                        iconCache.put(name, iconId);
                    } catch (Exception e) {
                        return UNKNOWN_ICON_ID;
                    }
                }

                ret = iconId.intValue();
            }
        }
        return ret;
    }

    static Bitmap createImage(InputStream is) {
        // Returns null when the stream cannot be decoded.
        Bitmap ret = BitmapFactory.decodeStream(is);
        return ret;
    }
}
