/*
 * Declares an empty interface that has no methods to implement.
 */
package com.miterio.guardkeyapp.algo;

public interface CipherParameters
{
}
