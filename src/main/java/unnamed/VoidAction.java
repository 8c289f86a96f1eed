/*
 * An Action with a null result and the fixed description "action=void".
 */
package unnamed;

public final class VoidAction implements Action {

    @Override
    public final BinaryPayload getResult() {
        return null;
    }

    @Override
    public final String describe() {
        return "action=void";
    }

}
