/*
 * Parses the data URI of a call Intent into a number and call options. Whitespace is stripped
 * before parsing. Without a scheme the constructor stops, and every getter returns null or false.
 * The number comes from the host, falling back to a rewritten or raw scheme-specific part, and is
 * prefixed with any user info. The query parameters account, display, dial and video fill the
 * other fields.
 */
package com.lanvino.common.controller.phone;

import android.content.Intent;

import com.lanvino.common.util.Validator;

import java.net.URI;

/**
 * Handles more complex URI Call parsing
 * 
 */
public class BriaCallUriBundle {
    
    private String mScheme, mNumber, mAccount, mDisplayName;
    private boolean mDial, mVideo;
    
    private Intent mIntent;
    private URI mData;
    
    /**
     * Breaks an incoming Intent into bits of info
     * 
     * @param aIntent
     * @throws Exception
     */
    public BriaCallUriBundle(Intent aIntent) throws Exception{
        
        if(aIntent.getData() == null){
            throw new IllegalArgumentException("Intent and Intent#data must be non-null values!");
        }
        
        mIntent = aIntent;

        // Removing all whitespace lets input such as "sip:12 34" parse as one URI.
        mData = new URI(mIntent.getData().toString().trim().replaceAll("\\s", ""));
        mScheme = mData.getScheme();
        if(mScheme == null || mScheme.trim().isEmpty()){
            return;
        }
        
        mNumber = mData.getHost();
        if(mNumber == null || mNumber.trim().isEmpty()){
            if(!mData.getSchemeSpecificPart().startsWith("//")){
                mData = new URI(mData.toString().replaceFirst(mScheme+":", mScheme+"://"));
                mNumber = mData.getHost();
            }
            
            // When no host can be parsed, the scheme-specific part normally begins with //, which
            // substring(2) drops, cutting at the first ? if present.
            if(mNumber == null || mNumber.trim().isEmpty()){
                String spart = mData.getSchemeSpecificPart();
                if(spart != null && spart.contains("?")){
                    mNumber = spart.substring(2, spart.indexOf('?'));
                } else if (spart != null) {
                    mNumber = spart.substring(2);
                }
            }
        }
        
        if(mData.getUserInfo() != null && !mData.getUserInfo().trim().isEmpty()){
            mNumber = mData.getUserInfo().trim()+"@"+mNumber;
        }
        
        String query = mData.getQuery();
        if(query == null || query.trim().isEmpty()){
            return;
        }
        
        if(query.trim().startsWith("?")){
            query = query.replaceFirst("\\?", "").trim();
        }
        
        // Each piece is split on =. Blank parts are skipped, the first non-blank part is the key,
        // and any later part overwrites the value. Keys match case-insensitively, and unknown keys
        // are ignored.
        String[] queryParams = query.split("&");
        for (String qpStr : queryParams) {
            if(qpStr == null || qpStr.trim().isEmpty()){
                continue;
            }
            String keyAndValue[] = qpStr.split("=");
            String key = null;
            String value = null;
            for (String k_or_v : keyAndValue) {
                if(k_or_v != null && !k_or_v.trim().isEmpty()){
                    if(key == null){
                        key = k_or_v.trim();
                    } else {
                        value = k_or_v.trim(); 
                    }
                }
            }
            
            if(key != null && key.equalsIgnoreCase("account") && value != null){
                mAccount = value.trim();
                continue;
            }

            if(key != null && key.equalsIgnoreCase("display") && value != null){
                mDisplayName = value.trim();
                continue;
            }

            // A bare flag counts as true, and any value but false also means true. For example,
            // the query "dial&video=false" sets dial to true and video to false.
            if(key != null && key.equalsIgnoreCase("dial")){
                mDial = value == null || !value.trim().equalsIgnoreCase("false");
                continue;
            }

            if(key != null && key.equalsIgnoreCase("video")){
                mVideo = value == null || !value.trim().equalsIgnoreCase("false");
                continue;
            }
        }
    }
    
    /**
     * Gets the full number/host parsed out of the <code>Intent#data</code>
     * 
     * @return The current 'dirty' number string
     */
    public String getNumber(){
        return mNumber;
    }
    
    /**
     * Number passed through <code>Validator#cleanSipUri</code>
     * 
     * @return The cleaned number string
     */
    public String getCleanNumber(){
        return Validator.cleanSipUri(getNumber());
    }
    
    public String getAccount(){
        return mAccount;
    }
    
    public String getDisplayName(){
        return mDisplayName;
    }
    
    public boolean getDial(){
        return mDial;
    }
    
    public boolean getVideo(){
        return mVideo;
    }
}
