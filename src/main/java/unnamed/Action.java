package unnamed;

/**
 * What a request asks the server to do: its body (null for none) and its description as a
 * name=value query part.
 */
public interface Action {

    BinaryPayload getResult();

    String describe();
}
