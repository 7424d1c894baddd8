/*
 * Exposes two strings through getters, a name and a tag.
 */
package app.api;

public interface NamePair {

    String getName();

   String getTag();

}
