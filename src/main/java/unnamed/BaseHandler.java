package unnamed;

/**
 * Base of ChannelHandler. It declares no members.
 */
public interface BaseHandler {
}
