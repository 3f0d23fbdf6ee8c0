/*
 * Represents a scan with a barcode and a numeric quantity, with type code 1. It writes the barcode
 * in column 0 and the count in column 1 of the sheet, and the same pair as one CSV line.
 * ScanItemPrice extends it and reuses the protected count.
 */
package com.telbenor.lomag.scanner.data.entities;

import com.telbenor.lomag.scanner.utils.FileGenerator;

import java.io.BufferedWriter;
import java.io.IOException;

import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class ScanItemCount extends ScanItem{
	//count value
	protected double count;

	public ScanItemCount(long id, long fileId, String barcode, double count){
		super(id, fileId, barcode);
		this.count=count;
		this.type=1;
	}
	public ScanItemCount(String barcode, double count) {
		// Both ids default to -1 when only barcode and count are given.
		this(-1,-1,barcode, count);
	}
	public double getCount() {
		return count;
	}
	public void setCount(double count) {
		this.count = count;
	}
	
	@Override
	public void writeExcel(WritableSheet sheet, int rowNumber)
			throws RowsExceededException, WriteException {
		Label barcodeLabel = new Label(0, rowNumber, barcode);
		sheet.addCell(barcodeLabel);
		jxl.write.Number numberCells = new jxl.write.Number(1, rowNumber, count);
		sheet.addCell(numberCells);
	}
	private String check(String s){
		return FileGenerator.check(s);
	}
	@Override
	public void writeCsv(BufferedWriter recordWriter) throws IOException {
		// Double.toString renders a count of 2 as 2.0 and ten million as 1.0E7, so the CSV field
		// always shows a decimal point or an exponent.
		recordWriter.write(check(barcode)+","+check(Double.toString(count))+"\n");
	}
}
