package app.media;

/**
 * Stand-in for the ad SDK's video player event type, under the name that
 * app.player.VideoPlayer.VideoPlayerListener.onEvent gives it. The app reads none of its members.
 */
public class PlayerEvent {
}
