/*
 * Holds one string value behind a getter and setter pair.
 */
package app.api;

public interface ValueHolder {
    String getValue();

    void setValue(String value);
}
