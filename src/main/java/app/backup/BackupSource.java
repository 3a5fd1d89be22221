/*
 * Base for sources that report their path and name and write their entries into a list writer.
 */
package app.backup;

import app.io.AppListWriter;

public abstract class BackupSource extends BaseSource{

	public static class Info{
		public String path;
        public boolean directory;
		public String name;
	}

	public abstract Info getInfo();

	/** 将数据写入指定列表 */
	public abstract void writeTo(AppListWriter out);
}
