package com.lorrilia.gispolling.core;

/**
 * 通知公告 as logic/LawNoticesStorage keeps it in tb_notices (older name of
 * org.dalnono.leas.entity.Notice): the same fields as Law.
 */
public class Notice extends Law {
}
