/*
 * Holds one file of scans: its id, name and creation date, its list of ScanItem codes, and for
 * custom files the field values of each record. Both collections start empty and non-null, and the
 * getters hand out the live objects, so callers such as AppTestBase.newFile add scans to
 * getScanItems directly.
 */
package com.telbenor.lomag.scanner.data.entities;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * A file of scans: its plain codes, and for custom files the field values of each record keyed
 * by the record's sequence number.
 */
public class FileItem {
	/**
	 * Stays 0 until set, for example from the id that the database returns on insert.
	 */
	private long id;
	private String name;
	private Date creationDate;
	private List<ScanItem> scanItems = new ArrayList<ScanItem>();
	/**
	 * Each key holds the DataType values of one record. The free-version import test reads its
	 * single record under key 0.
	 */
	private HashMap<Long, ArrayList<DataType>> map = new HashMap<Long, ArrayList<DataType>>();

	public FileItem() {
	}

	public FileItem(String name, Date creationDate) {
		this.name = name;
		this.creationDate = creationDate;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	public List<ScanItem> getScanItems() {
		return scanItems;
	}

	public void setScanItems(List<ScanItem> scanItems) {
		this.scanItems = scanItems;
	}

	public HashMap<Long, ArrayList<DataType>> getMap() {
		return map;
	}

	public void setMap(HashMap<Long, ArrayList<DataType>> map) {
		this.map = map;
	}
}
