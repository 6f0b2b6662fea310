/*
 * Declares an abstract subclass of HolderBase that adds no members.
 */
package unnamed;

public abstract class AbstractHolder extends HolderBase {
}
