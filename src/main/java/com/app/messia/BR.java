package com.app.messia;

/**
 * Ids of the binding variables (what the data-binding compiler makes as BR): ItemCallBinding uses 1 and 2,
 * the no-data bindings 3.
 */
public class BR {
        public static final int _all = 0;
        public static final int callBean = 1;
        public static final int handler = 2;
        public static final int noDataBean = 3;
}
