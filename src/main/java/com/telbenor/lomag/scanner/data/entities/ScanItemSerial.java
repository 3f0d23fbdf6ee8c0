/*
 * Represents a scan of one serialized unit, with type code 3: a barcode plus its serial number,
 * always counted as quantity 1. Both exports use a four-column layout with the serial in column 3
 * and column 2 left empty, which is where price items put their price.
 */
package com.telbenor.lomag.scanner.data.entities;

import com.telbenor.lomag.scanner.utils.FileGenerator;

import java.io.BufferedWriter;
import java.io.IOException;

import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class ScanItemSerial extends ScanItem{
	private String serialNumber;


	public ScanItemSerial(long id, long scanningsFileId, String barcode, String serialNumber) {
		super(id, scanningsFileId, barcode);
		this.serialNumber = serialNumber;
		this.type=3;
	}

	public ScanItemSerial(String barcode, String serialNumber) {
		this(-1, -1, barcode, serialNumber);
	}

	public String getSerialNumber() {
		return serialNumber;
	}


	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
	}
	
	@Override
	public void writeExcel(WritableSheet sheet, int rowNumber)
			throws RowsExceededException, WriteException {
		Label barcodeLabel = new Label(0, rowNumber, barcode);
		sheet.addCell(barcodeLabel);
		// Column 3 is used rather than 2, so serials line up after the price column and column 2
		// gets no cell in this row.
		Label serialLabel = new Label(3, rowNumber, serialNumber);
		sheet.addCell(serialLabel);
		// A fixed quantity of 1 is written, since each row stands for one serialized unit.
		jxl.write.Number countCells = new jxl.write.Number(1, rowNumber, 1);
		sheet.addCell(countCells);
		
	}
	private String check(String s){
		return FileGenerator.check(s);
	}
	
	@Override
	public void writeCsv(BufferedWriter recordWriter) throws IOException {
		// The doubled comma writes an empty third field, so the line reads barcode, 1, an empty
		// field, then the serial.
		recordWriter.write(check(barcode)+","+1+","+","+check(serialNumber)+"\n");
	}
}
