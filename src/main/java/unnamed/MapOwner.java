package unnamed;

/**
 * The owner of a map whose keys are shown through KeySet views; each view hands it on to the
 * sub-views it makes.
 */
public class MapOwner {
}
