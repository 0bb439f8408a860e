/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.lorriren.dosis.util.comm;

class test {


}
