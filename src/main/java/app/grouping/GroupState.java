/*
 * Records how a group should appear in a grouped list: whether its header row shows and how many
 * child rows show.
 */
package app.grouping;

/**
 * The rows a group shows in a grouped list: its header, and how many of its children.
 */
public class GroupState {
    public boolean headerVisible;
    public int visibleCount;
}
