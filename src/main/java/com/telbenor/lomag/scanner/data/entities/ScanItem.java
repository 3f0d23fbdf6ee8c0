package com.telbenor.lomag.scanner.data.entities;

import java.io.BufferedWriter;
import java.io.IOException;

import jxl.write.WritableSheet;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

/**
 * One scanned code of a file. Each subclass sets its type tag (0 barcode only, 1 count, 2 price,
 * 3 serial) and writes its own row of an export.
 */
public abstract class ScanItem {
	protected long id;
	protected long fileId;
	protected String barcode;
	protected int type;

	public ScanItem(long id, long fileId, String barcode) {
		this.id = id;
		this.fileId = fileId;
		this.barcode = barcode;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getBarcode() {
		return barcode;
	}

	public int getType() {
		return type;
	}

	public abstract void writeExcel(WritableSheet sheet, int rowNumber)
			throws RowsExceededException, WriteException;

	public abstract void writeCsv(BufferedWriter recordWriter) throws IOException;
}
