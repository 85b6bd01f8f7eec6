// Stand-in for org.webrtc.videoengine.ViERenderer (WebRTC video engine of the native SIP stack, not a Maven artifact):
// gives the plain SurfaceView that video is rendered into.
package org.webrtc.videoengine;

import android.content.Context;
import android.view.SurfaceView;

public class ViERenderer {
    public static SurfaceView CreateRenderer(Context context, boolean useOpenGLES2) {
        return new SurfaceView(context);
    }
}
