package elbelor.etc;

/**
 * Two values returned together; getKey() and getValue() read them.
 */
public class Pair<A, B> extends javafx.util.Pair<A, B> {

    public Pair(A key, B value) {
        super(key, value);
    }
}
