/*
 * Declares no members of its own and only extends BaseHandler.
 */
package unnamed;

public interface ChannelHandler extends BaseHandler {
}
