package com.bytedance.sdk.component.video.a.b;

/**
 * Stand-in for the ad SDK's video player listener type, under the name app.player.VideoPlayer
 * gives it (the SDK is served by no registry). The app calls none of its members, so it has none.
 */
public interface c_2 {
}
