/*
 * Holds one field definition of a custom scan layout: a name, a type code taken from the TYPE_
 * constants and a position, plus ids, a value and a display flag used when the field is stored or
 * filled in. The settings fragment reads a list of these from the database, appends blank ones,
 * and after saving each item writes the returned row id back through setId.
 */
package com.telbenor.lomag.scanner.data.entities;

public class DataType {
	/**
	 * Type codes 0 to 11 are kept in fieldType. The constructor and setter accept any int, and the
	 * settings fragment uses -1 for a new field whose type is not chosen yet.
	 */
	public static final int TYPE_CODE=0;
	public static final int TYPE_TEXT=1;
	public static final int TYPE_NR=2;
	public static final int TYPE_BOOLEAN=3;
	public static final int TYPE_DATE=4;
	public static final int TYPE_TIME=5;
	public static final int TYPE_LONGITUDE=6;
	public static final int TYPE_LATITUDE=7;
	public static final int TYPE_ACTUAL_DATE=8;
	public static final int TYPE_ACTUAL_TIME=9;
	public static final int TYPE_COUNT_NR=10;
	public static final int TYPE_PHOTO=11;
	
	private String fieldName;
	private int fieldType;
	private int fieldPosition;
	
	public DataType(String fieldName, int fieldType, int fieldPosition) {
		this.fieldName = fieldName;
		this.fieldType = fieldType;
		this.fieldPosition = fieldPosition;
	}
	public String getFieldName() {
		return fieldName;
	}
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}
	public int getFieldPosition() {
		return fieldPosition;
	}
	public void setFieldPosition(int fieldPosition) {
		this.fieldPosition = fieldPosition;
	}
	public int getFieldType() {
		return fieldType;
	}
	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}
	
	
	/**
	 * Stays 0 until setId is called; the settings fragment sets it to the id returned when the
	 * field is saved.
	 */
	private long id;
	private String value;
	/**
	 * New instances start displayed, and only setDisplayed turns this off.
	 */
	private boolean isDisplayed=true;
	private long codeId;
	
	private long dataTypeId;
	private long keyPosition;

	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public boolean isDisplayed() {
		return isDisplayed;
	}
	public void setDisplayed(boolean isDisplayed) {
		this.isDisplayed = isDisplayed;
	}
	public long getCodeId() {
		return codeId;
	}
	public void setCodeId(long codeId) {
		this.codeId = codeId;
	}
	public long getDataTypeId() {
		return dataTypeId;
	}
	public void setDataTypeId(long dataTypeId) {
		this.dataTypeId = dataTypeId;
	}
	public long getKeyPosition() {
		return keyPosition;
	}
	public void setKeyPosition(long keyPosition) {
		this.keyPosition = keyPosition;
	}
}
