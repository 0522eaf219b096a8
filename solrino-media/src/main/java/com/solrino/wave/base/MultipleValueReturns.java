package com.solrino.wave.base;

/**
 * Several results of one call, in whichever arrays the method fills.
 */
public class MultipleValueReturns {
    public int[] i;
    public boolean[] b;
    public long[] l;
    public double[] d;
    public String[] str;
}
