/*
 * Holds the result value parsed back from the stored ibu config.
 */
package app.oblano;

public class IbuConfig {
    public int result;
}
