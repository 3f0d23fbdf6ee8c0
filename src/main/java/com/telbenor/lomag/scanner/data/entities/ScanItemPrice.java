/*
 * Represents a counted scan that also carries a unit price and a currency, with type code 2. The
 * sheet row holds barcode, count and price in columns 0 to 2, and the CSV line holds the same
 * three values. The currency is kept on the object, but neither export writes it.
 */
package com.telbenor.lomag.scanner.data.entities;

import com.telbenor.lomag.scanner.utils.FileGenerator;

import java.io.BufferedWriter;
import java.io.IOException;

import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

public class ScanItemPrice extends ScanItemCount{
	private double price;
	private String currency;

	public ScanItemPrice(long id, long scanningsFileId, String barcode, double count, double price, String currency){
		super(id, scanningsFileId, barcode, count);
		this.price=price;
		this.currency=currency;
		// This is set after super, so it replaces the 1 that ScanItemCount assigned.
		this.type=2;
	}
	
	public ScanItemPrice(long id, long scanningsFileId, String barcode, double count, double price){
		// Without a currency argument, a fixed default currency string is stored.
		this(id, scanningsFileId, barcode, count, price, "z\u0142");
	}

	/**
	 * Both ids default to -1 when no stored ids are given.
	 */
	public ScanItemPrice(String barcode, double count, double price, String currency) {
		this(-1,-1,barcode, count, price, currency);
	}


	public double getPrice() {
		return price;
	}


	public void setPrice(double price) {
		this.price = price;
	}


	public String getCurrency() {
		return currency;
	}


	public void setCurrency(String currency) {
		this.currency = currency;
	}
	@Override
	public void writeExcel(WritableSheet sheet, int rowNumber)
			throws RowsExceededException, WriteException {
		Label barcodeLabel = new Label(0, rowNumber, barcode);
		sheet.addCell(barcodeLabel);
		jxl.write.Number countCells = new jxl.write.Number(1, rowNumber, count);
		sheet.addCell(countCells);
		// Price goes in column 2, after the count in column 1 inherited from the count layout.
		jxl.write.Number priceCells = new jxl.write.Number(2, rowNumber, price);
		sheet.addCell(priceCells);
	}
	private String check(String s){
		return FileGenerator.check(s);
	}
	@Override
	public void writeCsv(BufferedWriter recordWriter) throws IOException {
		// Each number goes through Double.toString first, so a price of 12 is written as 12.0 and
		// 3.5 as 3.5.
		recordWriter.write(check(barcode)+","+check(Double.toString(count))+","+check(Double.toString(price))+"\n");
	}

}
