/*
 * Reads the branding asset text file and turns two of its settings into an on/off flag and an
 * accent color. getCustomAccentColor reparses the file on every call and returns -1 while the flag
 * is off. useCustomBranding is derived from that same -1 result. Lines that are empty or start
 * with '#' are skipped, and a bad value is logged without changing the previous field value.
 */
package com.lanvino.common.mdm.gd;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Color;

import com.lanvino.common.util.AndroidLog;

import java.io.IOException;
import java.io.InputStream;

public class GoodBrandingHelper {
    private static final String LOG_TAG = GoodBrandingHelper.class.getSimpleName();

    private Context mContext;
    /**
     * Only set to true by a parsed flag line and never reset, so it keeps its last parsed value
     * across repeated parses.
     */
    private boolean mIsGoodBrandingEnabled;
    /**
     * Stays 0 when no color line has parsed, so an enabled flag without a color yields 0.
     */
    private int mAccentColor;

    public GoodBrandingHelper(Context context) {
        mContext = context;
    }

    /**
     * Returns null when the asset cannot be opened or read, and parseData treats null as a missing
     * file.
     */
    private String loadTextFromFile(Context context, String filename) {
        String resultText = null;
        AssetManager assets = context.getAssets();
        InputStream inputStream;
        try {
            inputStream = assets.open(filename);
            // The buffer is sized from available(), and a short read is only logged; the bytes
            // read are still used.
            int bytesInFile = inputStream.available();
            byte[] buffer = new byte[bytesInFile];
            int bytesRead = inputStream.read(buffer);
            inputStream.close();
            if(bytesRead != bytesInFile) {
                AndroidLog.w(LOG_TAG, "Not all data has been read!");
            }
            resultText = new String(buffer);
        } catch (IOException e) {
            AndroidLog.e(LOG_TAG, "Error while reading from asset file." , e);
        }
        return resultText;
    }

    private void parseData() {
        String fileData = loadTextFromFile(mContext, "good_branding.txt");
        if(fileData == null) {
            AndroidLog.e(LOG_TAG, "There is a problem with the branding file. It is either not found or empty");
            return;
        }

        String[] lines = fileData.split("\n");
        for(String line : lines) {
            // Both checks are needed: an empty line would make charAt(0) throw.
            if(line.isEmpty() || line.charAt(0) == '#') {
                continue;
            }

            if(line.contains("use.custom.branding")) {
                try {
                    String flag = getValueFromSetting(line);
                    mIsGoodBrandingEnabled = Boolean.parseBoolean(flag);
                } catch(Exception e) {
                    AndroidLog.e(LOG_TAG, "Error while parsing the custom branding flag - no branding will be used for Good screens.", e);
                }
            } else
            if(line.contains("custom.accent.color")) {
                try {
                    String color = getValueFromSetting(line);
                    mAccentColor = Color.parseColor(color);
                } catch(Exception e) {
                    AndroidLog.e(LOG_TAG, "Error while parsing the custom color value - no accent color will be used for Good screens.", e);
                }
            }
        }
    }

    /**
     * For example, "custom.accent.color = #FF5722" gives "#FF5722", because everything after the
     * first '=' is kept and all spaces are removed.
     */
    private String getValueFromSetting(String line) throws Exception {
        int curIndex = line.indexOf('=');
        if(curIndex == -1) {
            throw new Exception("No equals sign found - improperly formatted file!");
        }
        String value = line.substring(curIndex + 1).replace(" ", "");

        return value;
    }

    public int getCustomAccentColor() {
        parseData();
        // Boolean.parseBoolean ignores case, so "TRUE" enables branding, while any other text
        // disables it.
        if(mIsGoodBrandingEnabled) {
            return mAccentColor;
        } else {
            return -1;
        }
    }

    /**
     * True whenever the flag is on and the color is not -1, including the value 0 when no color
     * line was parsed.
     */
    public boolean useCustomBranding() {
        return getCustomAccentColor() != -1;
    }
}
