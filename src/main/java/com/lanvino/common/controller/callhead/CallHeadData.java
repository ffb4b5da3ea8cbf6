/*
 * Wraps a CallData as a call head with an optional image and click action; equals and hashCode
 * rest on a hash of the remote URI and call id, so heads can be diffed in hash sets.
 */
package com.lanvino.common.controller.callhead;

import android.graphics.Bitmap;

import com.lanvino.common.sdkwrapper.CallData;

import java.util.Set;

public class CallHeadData
{
    private CallData mCallData;
    /**
     * Cached hash, where 0 means it has not been computed yet.
     */
    private int hashCode;
    private Bitmap mImage;
    private Set<CallData> mConferenceCalls;
    private Runnable mAction;
    
    public CallHeadData(CallData callData) throws Exception
    {
        this(callData, null);
    }
    
    public CallHeadData(CallData callData, Runnable action)
    {
        mCallData = callData;
        mAction = action;
    }
    
    public void setImage(Bitmap bmp)
    {
        mImage = bmp;
    }
    
    public Bitmap getImage()
    {
        return mImage;
    }
    
    public CallData getCallData()
    {
        return mCallData;
    }
    
    public boolean isConferenceHead()
    {
        return mConferenceCalls != null && !mConferenceCalls.isEmpty();
    }
    
    public void activate()
    {
        // Runs the action from the two-argument constructor; heads built with the one-argument
        // constructor do nothing here.
        if(mAction != null)
            mAction.run();
    }
    
    @Override
    public String toString()
    {
        return mCallData.getRemoteUri() + " | " + mCallData.getCallId();
    }
    
    @Override
    public boolean equals(Object o)
    {
        if (this == o) 
            return true;
        if (o == null || getClass() != o.getClass()) 
            return false;
        
        CallHeadData that = (CallHeadData)o;
        
        // Heads with equal hashes are equal, so two heads with the same remote URI and call id
        // match even if their other CallData fields differ.
        if (hashCode() != that.hashCode()) 
            return false;
        
        return true;
    }
    
    // Hash of the string representation, cached after the first computation
    @Override
    public int hashCode()
    {
        String representation = toString();
        int h = hashCode;
        // The first result is cached, so later changes to the call's URI or id do not change it; a
        // hash that works out to 0 is recomputed on every call.
        if (h == 0)
        {
            if (representation.length() == 0)
            {
                return 0;
            }
            
            // Example: a representation of "ab" gives 31*97+98 = 3105, the same polynomial that
            // String.hashCode uses.
            for (int i = 0; i < representation.length(); i++)
                h = 31 * h + representation.charAt(i);
            hashCode = h;
        }
        return h;

    }
    
}
