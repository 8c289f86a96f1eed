/*
 * Stand-in for JSR-179 (Location API), which no registry serves: a default Criteria, which
 * accepts any provider. Only what the application calls.
 */
package javax.microedition.location;

public class Criteria {
}
