/*
 * Plain field holder for one ad; AdView's banner download depends on isBannerdownload.
 */
package com.fenreren;

public class DianleData {
	public String name;
	public String ad_id;
	public String banner;
	public String text;
	public String icon;
	public boolean isBannerdownload;
}
