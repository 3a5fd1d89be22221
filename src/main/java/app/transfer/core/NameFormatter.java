/*
 * Abstract hook turning a BackupItem into a name through buildName.
 */
package app.transfer.core;

import app.backup.BackupItem;

public abstract class NameFormatter
{
    public abstract String buildName(BackupItem item);
}
