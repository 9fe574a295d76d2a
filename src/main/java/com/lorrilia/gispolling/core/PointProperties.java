/*
 * Serializable record of one point-type information-collection entry. It has text fields for the
 * parcel, dates, area, status and result, three yes/no flags, and one description string. Dates
 * and area are kept as raw strings with no parsing or checks. Each field has a plain getter and
 * setter.
 */
package com.lorrilia.gispolling.core;

import java.io.Serializable;

/**
 * 信息采集 点类型业务
 */
public class PointProperties implements Serializable {

    /**
     * A fixed serialVersionUID keeps serialized objects readable after compatible changes to the
     * class.
     */
    private static final long serialVersionUID = -1068773574322413460L;

    private String XMMC;            //地块名称
    private String TDZL;            //地块坐落
    private String XXNR;            //采集信息内容
    private String TDYT;            //土地用途
    /**
     * Dates and times here are stored as free text; no format is enforced.
     */
    private String DGRQ;            //点杆日期
    private String JGRQ;            //架杆日期
    private String YDDGSJ;          //预点点杆时间
    private String YDJGSJ;          //预点架杆时间
    private String GDSJ;            //光电时间
    private String JSZT;            //建设状态
    /**
     * The area is a string, so any numeric use has to parse it first.
     */
    private String ZDMJ;            //占地面积
    private String XCJG;            //巡察结果
    private String YDDW;            //业主单位
    private String BZ;              //备注


    /**
     * The flags start as false until their setters are called.
     */
    private boolean isYSWF;         // 是否有擅做违法用
    private boolean isYJXJZ;        //是否有已经限建值
    private boolean isXKZGS;        //是否有许可证不一致

    private String YSWFSM;         // 有擅做违法的描述

    public String getYDDW() {
        return YDDW;
    }

    public void setYDDW(String yDDW) {
        YDDW = yDDW;
    }

    public String getXMMC() {
        return XMMC;
    }

    public void setXMMC(String xMMC) {
        XMMC = xMMC;
    }

    public String getTDZL() {
        return TDZL;
    }

    public void setTDZL(String tDZL) {
        TDZL = tDZL;
    }

    public String getXXNR() {
        return XXNR;
    }

    public void setXXNR(String xXNR) {
        XXNR = xXNR;
    }

    public String getTDYT() {
        return TDYT;
    }

    public void setTDYT(String tDYT) {
        TDYT = tDYT;
    }

    public String getDGRQ() {
        return DGRQ;
    }

    public void setDGRQ(String dGRQ) {
        DGRQ = dGRQ;
    }

    public String getJGRQ() {
        return JGRQ;
    }

    public void setJGRQ(String jGRQ) {
        JGRQ = jGRQ;
    }

    public String getYDDGSJ() {
        return YDDGSJ;
    }

    public void setYDDGSJ(String yDDGSJ) {
        YDDGSJ = yDDGSJ;
    }

    public String getYDJGSJ() {
        return YDJGSJ;
    }

    public void setYDJGSJ(String yDJGSJ) {
        YDJGSJ = yDJGSJ;
    }

    public String getGDSJ() {
        return GDSJ;
    }

    public void setGDSJ(String gDSJ) {
        GDSJ = gDSJ;
    }

    public String getJSZT() {
        return JSZT;
    }

    public void setJSZT(String jSZT) {
        JSZT = jSZT;
    }

    public String getZDMJ() {
        return ZDMJ;
    }

    public void setZDMJ(String zDMJ) {
        ZDMJ = zDMJ;
    }

    public String getXCJG() {
        return XCJG;
    }

    public void setXCJG(String xCJG) {
        XCJG = xCJG;
    }

    public String getBZ() {
        return BZ;
    }

    public void setBZ(String bZ) {
        BZ = bZ;
    }

    /**
     * Under JavaBeans naming, the getIsYSWF/setIsYSWF pair exposes the property as isYSWF, not
     * YSWF; the other two flags follow the same pattern.
     */
    public void setIsYSWF(boolean isYSWF) {
        this.isYSWF = isYSWF;
    }

    public boolean getIsYSWF() {
        return isYSWF;
    }

    public void setIsYJXJZ(boolean isYJXJZ) {
        this.isYJXJZ = isYJXJZ;
    }

    public boolean getIsYJXJZ() {
        return isYJXJZ;
    }

    public void setIsXKZGS(boolean isXKZGS) {
        this.isXKZGS = isXKZGS;
    }

    public boolean getIsXKZGS() {
        return isXKZGS;
    }

    public void setYSWFSM(String ySWFSM) {
        YSWFSM = ySWFSM;
    }

    public String getYSWFSM() {
        return YSWFSM;
    }
}
