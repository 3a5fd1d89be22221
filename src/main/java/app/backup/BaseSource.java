package app.backup;

/**
 * Anything that can become one BackupItem; implementations here return null when the source cannot
 * be read.
 */
public abstract class BaseSource{
	public String name;

    /**
	 * 获取 BackupItem 元信息
	 */
	public abstract BackupItem buildItem();
}
