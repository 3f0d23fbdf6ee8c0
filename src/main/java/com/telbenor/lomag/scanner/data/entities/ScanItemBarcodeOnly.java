/*
 * Represents a scan that records only a barcode, with type code 0. Both the Excel and CSV exports
 * write the barcode followed by a fixed quantity of 1.
 */
package com.telbenor.lomag.scanner.data.entities;

import com.telbenor.lomag.scanner.utils.FileGenerator;

import java.io.BufferedWriter;
import java.io.IOException;

import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class ScanItemBarcodeOnly extends ScanItem {

	public ScanItemBarcodeOnly(long id, long fileId, String barcode) {
		super(id, fileId, barcode);
		this.type=0;
	}

	public ScanItemBarcodeOnly(String barcode) {
		// Both ids default to -1 when only the barcode is known.
		this(-1, -1, barcode);
	}
	
	@Override
	public void writeExcel(WritableSheet sheet, int rowNumber)
			throws RowsExceededException, WriteException {
		Label barcodeLabel = new Label(0, rowNumber, barcode);
		sheet.addCell(barcodeLabel);
		// Column 1 always gets 1, the quantity column that count items fill, so each barcode-only
		// row counts as one unit.
		jxl.write.Number numberCells = new jxl.write.Number(1, rowNumber, 1);
		sheet.addCell(numberCells);
	}

	/**
	 * Quotes s for one CSV field by the same rule as the custom files. A null s throws.
	 */
	private String check(String s){
		return FileGenerator.check(s);
	}
	@Override
	public void writeCsv(BufferedWriter recordWriter) throws IOException {
		// Holds the same two columns as the sheet: the quoted barcode, then a literal 1 that is
		// not passed through check.
		recordWriter.write(check(barcode)+","+1+"\n");
		
	}
	

}
