/*
 * An ActiveAndroid row holding a legal text's title and content, plus a read flag.
 */
package org.dalnono.leas.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

/**
 * 法律法规
 */
@Table(name = "gispolling_law")
public class Law extends Model implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * SQL queries use the column names title, content and read, not the m-prefixed field names.
	 */
	@Column(name = "title")
	private String mTitle;
	@Column(name = "content")
	private String mContent;
	/**
	 * 0 = unread, 1 = read
	 */
	@Column(name = "read")
	private int mRead;

	public String getmTitle() {
		return mTitle;
	}

	public void setmTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public String getmContent() {
		return mContent;
	}

	public void setmContent(String mContent) {
		this.mContent = mContent;
	}

	public int getmRead() {
		return mRead;
	}

	/**
	 * No range check: any int is stored, although only 0 and 1 have a meaning.
	 */
	public void setmRead(int mRead) {
		this.mRead = mRead;
	}
}
