// Stand-in for the maker's embedded database library (utilities): hands on to java.util.
package jetbrains.exodus.util;

public class StringHashMap<V> extends java.util.HashMap<String, V> {
}
