/*
 * Holds the JVM working directory, read once when the class loads.
 */
package app.archive2;

public class AppConstants {

    public static final String userDir = System.getProperty("user.dir");
}
