/*
 * Returns fixed values: findNotices gives null, getUnReadCount gives 0, and viewNotice has no
 * effect.
 */
package com.lorrilia.gispolling.logic;

import com.lorrilia.gispolling.core.Notice;

import java.util.List;

public class NoticeManager {

	public List<Notice> findNotices(){
		return null;
	}
	public void viewNotice(){
	}
	public int getUnReadCount(){
		return 0;
	}
}
