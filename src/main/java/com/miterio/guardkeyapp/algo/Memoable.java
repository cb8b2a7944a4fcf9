package com.miterio.guardkeyapp.algo;

/**
 * Interface to indicate that a class can copy its state
 * from another instance of the same class.
 *
 */
public interface Memoable
{
    /**
     * Return a clone of the current object.
     * 
     * @return a clone of the current object.
     */
    public Memoable copy();

    /**
     * Initialise the state from the passed in object. 
     * 
     * @param other the object to copy state from.
     */
    public void reset(Memoable other);
}
