/*
 * Declares the events a player reports: MediastreamPlayer calls the play, pause, ready, end,
 * error, source-update, next and previous methods, and the app answers onNext and onPrevious.
 */
package am.mediastre.mediastreamplatformsdkandroid;

public interface MediastreamPlayerCallback {

    void onPlay();

    void onPause();

    void onReady();

    void onEnd();

    void onError(String error);

    void onNext();

    void onPrevious();

    void onFullscreen();

    void offFullscreen();

    void onNewSourceAdded();

    void onLocalSourceAdded();

    void onAdPlay();

    void onAdPause();

    void onAdLoaded();

    void onAdResume();

    void onAdEnded();

    void onAdError();
}
