package com.lanvevio.livewallpapersetting.model;

/**
 * Data holder: name is shown in the download dialog, and package_name goes into the market link.
 */
public class AppResource {
	public String name;
	
	public String package_name;
}
