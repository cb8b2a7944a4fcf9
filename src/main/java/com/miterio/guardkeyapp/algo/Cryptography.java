/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package com.miterio.guardkeyapp.algo;

public class Cryptography {
}
