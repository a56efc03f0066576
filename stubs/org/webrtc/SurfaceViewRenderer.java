// Stand-in for the WebRTC Android library: see README.
package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/**
 * Draws nothing, so there is nothing to release.
 */
public class SurfaceViewRenderer extends SurfaceView {
    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public void release() {
    }
}
