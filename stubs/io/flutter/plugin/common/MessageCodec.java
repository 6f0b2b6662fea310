// Stand-in for the Flutter embedding (the host program, served by no registry here): messages are
// not encoded, so a codec only names the format.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
