/*
 * Stand-in for JSR-179 (Location API): receives the provider's locations and state changes.
 */
package javax.microedition.location;

public interface LocationListener {
    void locationUpdated(LocationProvider provider, Location location);

    void providerStateChanged(LocationProvider provider, int newState);
}
