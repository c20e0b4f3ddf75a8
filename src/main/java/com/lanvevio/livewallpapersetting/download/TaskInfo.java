/*
 * Plain holder for one download request, shared through DownloadService's static lists. The
 * constructor takes version before downPath, unlike the field order, so arguments must follow the
 * parameter order.
 */
package com.lanvevio.livewallpapersetting.download;

public class TaskInfo {
	public int resourceId;
	public String name;
	public String url;
	public String packageName;
	public String downPath;
	public String version;
	public int retype;
	
	public TaskInfo(int resourceId, String name, String url, String packageName, String version, String downPath, int retype) {
		super();
		this.resourceId = resourceId;
		this.name = name;
		this.url = url;
		this.packageName = packageName;
		this.downPath = downPath;
		this.version = version;
		this.retype = retype;
	}
}
