/*
 * Gson fills one poem's title, authors and content from matching JSON keys.
 */
package com.calmelor.poetry;

import com.google.gson.annotations.SerializedName;

public class Data {
	@SerializedName ("title")        public String title;
	@SerializedName ("authors")      public String authors;
	@SerializedName ("content")       public String content;
}
