/*
 * Stores notices in a table of their own, using every column and accessor inherited from Law.
 */
package org.dalnono.leas.entity;

import com.activeandroid.annotation.Table;

/**
 * 通知公告: the same columns as Law, in a table of its own
 */
@Table(name = "gispolling_notice")
public class Notice extends Law {
	private static final long serialVersionUID = 1L;
}
