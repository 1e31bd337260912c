package app.purchase;

/**
 * A request for a value of type {@code T}, which a {@link Transformer} turns into that value.
 */
public interface Request<T> {
}
