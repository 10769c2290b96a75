/*
 * A name and value pair. The fields are package-private so that MD5Generator can read them
 * directly. NameComparator orders pairs by name, and because getSignature hashes in list order,
 * sorting first changes the signature.
 */
package com.dalrolio.common.utils;

import java.util.Comparator;

public class MyValuePair {

    final String name;
    final String value;

    public MyValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public static Comparator<MyValuePair> NameComparator = new Comparator<MyValuePair>() {
        @Override
        public int compare(MyValuePair lhs, MyValuePair rhs) {
            // Case-sensitive, so "Zip" sorts before "api". A null name throws.
            return lhs.name.compareTo(rhs.name);
        }
    };
}
