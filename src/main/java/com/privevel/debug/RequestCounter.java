/*
 * Holds one shared RequestCounter in INSTANCE, created when the class loads; getInstance returns
 * it and makes a new one only if the public, non-final field has been set to null.
 */
package com.privevel.debug;

/**
 * Singleton counter for JDWP requests.
 */
public class RequestCounter extends Counter {
	
    /** Static instance of the counter */
    public static RequestCounter INSTANCE = new RequestCounter();

    /**
     * Private constructor for singleton pattern
     * @see getInstance
     */
    private RequestCounter() {
    }
    
    
    /**
     * Singleton retriever
     * 
     * @return Instance of the request counter
     */
    public static RequestCounter getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new RequestCounter();
        }
        return INSTANCE;
    }
}
