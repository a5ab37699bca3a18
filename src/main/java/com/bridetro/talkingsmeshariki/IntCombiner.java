package com.bridetro.talkingsmeshariki;

/**
 * Combines two integers into one.
 */
public interface IntCombiner
{
    
    /**
     * Combines two integers.
     * 
     * @param firstValue the first integer to combine.
     * @param secondValue the second integer to combine.
     * @return the result of combining.
     */
    int combine(int firstValue, int secondValue);
    
}
