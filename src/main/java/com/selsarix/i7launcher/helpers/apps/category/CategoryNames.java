/*
 * Maps stored category numbers to display names by array position; slot 0 is null, so valid
 * numbers run 1 to 14.
 */
package com.selsarix.i7launcher.helpers.apps.category;

public class CategoryNames {
	public static final String[] CATEGORY_NAMES = { 
		null,//category starts from 1
		"News & Books", 
		"Media", 
		"Business", 
		"Others", 
		"Travel", 
		"Lifestyle", 
		"Social", 
		"Entertainment", 
		"Personalization", 
		"Tools", 
		"Photography", 
		"Shopping", 
		"Games",
		"Google"
	};
}
