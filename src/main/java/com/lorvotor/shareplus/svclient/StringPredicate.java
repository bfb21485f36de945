package com.lorvotor.shareplus.svclient;

/** Custom predicate of a single string argument. */
public interface StringPredicate {
	
	/** If invoked returns true, it indicates that
	 * current predicate conditions are satisfied 
	 * by the specified string. */
    boolean accept(String value) throws ServiceException;
}
