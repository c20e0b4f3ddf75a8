/*
 * Process-wide mutable settings that the stats reporter reads at each send; statsUrl is read per
 * request, so tests repoint it at a local server before triggering reports.
 */
package com.lanvevio.livewallpapersetting;

public class AppConfig {
	// 应用在统计服务器上的标识（占位值，发布时替换）
	public static String appId = "0";
	
	public static String appKey = "";
	
	public static String channelId = "0";
	
	// 主程序包名，下载它时统计带 tag "bz"
	public static String mainPackageName = "com.lanvevio.livewallpapersetting";
	
	// 渠道包名，安装它时统计带 tag "bz"
	public static String channelPackage = "com.lanvevio.livewallpapersetting";
	
	// 统计服务器地址，由使用方指向真实服务器
	public static String statsUrl = "http://localhost/stats";
}
