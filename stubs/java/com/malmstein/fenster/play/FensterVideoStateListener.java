// Stand-in for the Fenster video library's state listener, which no registry serves.
package com.malmstein.fenster.play;

public interface FensterVideoStateListener {
    void onFirstVideoFrameRendered();

    void onPlay();

    void onBuffer();

    boolean onStopWithExternalError(int errorType);
}
