/*
 * A checked exception whose only content is its message text.
 */
package unnamed;

public final class RouteException extends Exception {
    public RouteException(String message) {
        super(message);
    }
}
