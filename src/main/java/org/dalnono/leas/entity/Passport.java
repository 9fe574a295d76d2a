/*
 * Holds one user's account record as an ActiveAndroid model stored in the gispolling_passport
 * table, with each annotated field mapped to the named column and exposed through plain getter and
 * setter pairs. It is also Serializable, so the whole record can be written with Java
 * serialization.
 */
package org.dalnono.leas.entity;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.io.Serializable;

/**
 * 用户账户信息
 */
@Table(name="gispolling_passport")
public class Passport extends Model implements Serializable{
	/**
	 * 用户名
	 */
	@Column(name="name")
	private String mName;
	/**
	 * 别名
	 */
	@Column(name="alias")
	private String mAlias;
	/**
	 * 角色
	 */
	@Column(name="role")
	private String mRole;
	
	/**
	 * 地区区划代码
	 */
	@Column(name="regionCode")
	private String mRegionCode;
	
	/**
	 * mToken and mFcToken are separate columns and are set independently of each other.
	 */
	@Column(name="token")
	private String mToken;
	
	/**
	 *经过md5加密后口令
	 */
	@Column(name="md5")
	private String mMd5;

	@Column(name="fcToken")
	private String mFcToken;

	/**
	 * Plain int, so an account never given a value holds 0.
	 */
	@Column(name="fcNid")
	private int mFcNid;

	/**
	 * Defaults to the current time in epoch milliseconds when the object is constructed; the
	 * setter, or a value loaded from the column, replaces it.
	 */
	@Column(name="loginDate")
	private Long mLoginDate = System.currentTimeMillis();
	
	@Column(name="imei")
	private String mImei;
	
	@Column(name="error")
	private String mError;

	public String getmMd5() {
		return mMd5;
	}

	public void setmMd5(String mMd5) {
		this.mMd5 = mMd5;
	}

	public String getmName() {
		return mName;
	}

	public void setmName(String mName) {
		this.mName = mName;
	}

	public String getmAlias() {
		return mAlias;
	}

	public void setmAlias(String mAlias) {
		this.mAlias = mAlias;
	}

	public String getmRole() {
		return mRole;
	}

	public void setmRole(String mRole) {
		this.mRole = mRole;
	}

	public String getmRegionCode() {
		return mRegionCode;
	}

	public void setmRegionCode(String mRegionCode) {
		this.mRegionCode = mRegionCode;
	}

	public String getmToken() {
		return mToken;
	}

	public void setmToken(String mToken) {
		this.mToken = mToken;
	}

	public String getmFcToken() {
		return mFcToken;
	}

	public void setmFcToken(String mFcToken) {
		this.mFcToken = mFcToken;
	}

	public int getmFcNid() {
		return mFcNid;
	}

	public void setmFcNid(int mFcNid) {
		this.mFcNid = mFcNid;
	}

	public String getmImei() {
		return mImei;
	}

	public void setmImei(String mImei) {
		this.mImei = mImei;
	}

	public String getmError() {
		return mError;
	}

	public void setmError(String mError) {
		this.mError = mError;
	}

	public Long getmLoginDate() {
		return mLoginDate;
	}

	public void setmLoginDate(Long mLoginDate) {
		this.mLoginDate = mLoginDate;
	}
}
