package app.purchase;

/**
 * Produces a value from a request.
 * @param <T> the type of the produced value.
 */
public interface Transformer<T> {

    /**
     * Builds the value for the given request; the request carries the same type parameter.
     */
    T transform(Request<T> contentRequest);
}
