package app.media;

/**
 * A mounted storage volume: its root path, its user-visible label and whether it is the primary
 * (built-in) one.
 */
public class MountedVolume {
    public String path;
    public String label;
    public boolean primary;
}
