package com.lorvotor.shareplus.field;

import android.annotation.SuppressLint;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Result codes reported to the UI layers.
 */
public enum ResultCode
{
    Unknown(-1),

    /**
     * Used to denote a successful operation.
     */
    Success(0),

    Error(100),

    /**
     * Specifies some action requires credentials before proceeding
     */ 
    NeedsCredentials(101);

	@SuppressLint("UseSparseArrays")
	private static Map<Integer, ResultCode> byCode = new HashMap<Integer, ResultCode>(ResultCode.values().length);

    static {
    	for (ResultCode value : ResultCode.values()) {
    		byCode.put(value.getCode(), value);
    	}
    	
    	// The map is made read-only once it is filled. Codes must stay unique, otherwise a later
    	// constant would replace an earlier one.
    	byCode = Collections.unmodifiableMap(byCode);
    }
    
    ResultCode(Integer code)
    {
        this.code = code;
    }

    private final Integer code;

    public static ResultCode fromCode(Integer code)
    {
		// A null or unlisted code returns null, not Unknown.
		return byCode.get(code);
    }

    public Integer getCode()
    {
        return this.code;
    }
}
