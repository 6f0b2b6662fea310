// Stand-in for the Flutter embedding's renderer (the host program, served by no registry here):
// only the static switch that makes surface producers use SurfaceTexture instead of ImageReader.
package io.flutter.embedding.engine.renderer;

public class FlutterRenderer {
    public static boolean debugForceSurfaceProducerGlTextures = false;
}
