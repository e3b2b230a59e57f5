/*
 * Keeps store settings as strings in the persistent store named "STORE_SETTINGS" through one
 * lazily created instance, which the static set and get helpers wrap. A read returns the stored
 * value when the key exists, otherwise a config parameter from UtilsOS, and otherwise the caller's
 * default.
 */
package com.lanretec.silentstore;

import com.lanretec.framework.os.impl.FactoryLogger;
import com.lanretec.framework.os.impl.UtilsOS;
import com.lanretec.framework.utils.PersistentSettings;
import com.lanretec.framework.utils.ValuesCollection;

import java.util.Enumeration;

public class StoreSettings extends PersistentSettings
{
    private static final String SETTINGS_DB = "STORE_SETTINGS";
    /**
     * Created and loaded on the first getInstance call; every static helper goes through it.
     */
    private static StoreSettings _this = null;
    
    public static void saveSettings()
    {
        try
        {
            // Failures are printed and swallowed, so callers cannot tell whether the save
            // happened.
            getInstance().save();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void loadSettings()
    {
        StoreSettings settings = getInstance();
        Enumeration e = settings.getKeys();

        
        FactoryLogger.getLogger().write("Settings before loadSettings()");
        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();

            FactoryLogger.getLogger().write(key + "=" + settings.getValue(key, ""));
        }
        // Reloads from the store between two logged dumps of all keys and values; _this is already
        // set because getInstance ran first.
        settings.load(_this.getDBName());

        e = settings.getKeys();

        FactoryLogger.getLogger().write("Settings after loadSettings()");
        while (e.hasMoreElements())
        {
            String key = (String) e.nextElement();

            FactoryLogger.getLogger().write(key + "=" + settings.getValue(key, ""));
        }
    }
    
     public static void set(String key, int value)
     {
         getInstance().setValue(key, "" + value);
     }

     public static void set(String key, int value, int fill)
     {
         getInstance().setValue(key, "" + value);
     }

     public static void set(String key, long value)
     {
         getInstance().setValue(key, "" + value);
     }

     public static void set(String key, long value, int fill)
     {
         getInstance().setValue(key, "" + value);
     }

     public static void set(String key, String value)
     {
         // Values are stored as strings by concatenation, so a null String value becomes the text
         // "null".
         getInstance().setValue(key, "" + value);
     }

     public static void set(String key, String value, int fill)
     {
         getInstance().setValue(key, "" + value);
     }

     public static int get(String key, int def)
     {
         return getInstance().getValue(key, def);
     }

     public static int get(String key, int def, int fill)
     {
         return getInstance().getValue(key, def);
     }

     public static long get(String key, long def)
     {
         return getInstance().getValue(key, def);
     }

     public static long get(String key, long def, int fill)
     {
         return getInstance().getValue(key, def);
     }

     public static String get(String key, String def)
     {
         return getInstance().getValue(key, def);
     }

     public static String get(String key, String def, int fill)
     {
         return getInstance().getValue(key, def);
     }
     
     
     
     @Override
     public int getValue(String key, int def)
     {
         // A stored key wins. Otherwise the config parameter is parsed, and a value that does not
         // parse leaves def: config "42" gives 42, while "abc" returns def.
         ValuesCollection.ValueKeeper v = internalGetValue(key);
         if (v != null) def = super.getValue(key, def);
         else
         {
             String conf = checkConfigFile(key);
             if (conf != null)
             {
                 try
                 {
                     def = Integer.parseInt(conf);
                 }
                 catch (Exception e)
                 {
                 }
             }
         }
         
         return def;
     }

     @Override
     public long getValue(String key, long def)
     {
         ValuesCollection.ValueKeeper v = internalGetValue(key);
         // Same order as the int variant, with the config value parsed as a long.
         if (v != null) def = super.getValue(key, def);
         else
         {
             String conf = checkConfigFile(key);
             if (conf != null)
             {
                 try
                 {
                     def = Long.parseLong(conf);
                 }
                 catch (Exception e)
                 {
                 }
             }
         }
         
         return def;
     }

     @Override
     public String getValue(String key, String def)
     {
         ValuesCollection.ValueKeeper v = internalGetValue(key);
         // Unlike the numeric variants, a config string is returned as it is, even when empty.
         if (v != null) def = super.getValue(key, def);
         else
         {
             String conf = checkConfigFile(key);
             if (conf != null)
             {
                 def = conf;
             }
         }
         
         return def;
     }
    

    protected String getDBName()
    {
        return SETTINGS_DB;
    }

    protected String checkConfigFile(String key)
    {

        // Fallback source that each getValue override uses when the key was never stored.
        return UtilsOS.getConfigParameter(key);
    }
    
    
    protected StoreSettings()
    {
        super();
    }
    
    /**
     * Synchronized so that concurrent first calls create and load only one instance.
     */
    private static synchronized StoreSettings getInstance()
    {
        if (_this == null)
        {
            _this = new StoreSettings();
            _this.load(_this.getDBName());
        }
        
        return _this;
    }

}
