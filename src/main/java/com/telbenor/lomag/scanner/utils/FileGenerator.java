/*
 * Writes a FileItem as a CSV or XLS file into a given directory and returns the file, or null
 * after showing a toast when writing fails. createFile picks the writer from the extension. Each
 * writer has two modes. With an empty map, the header comes from a string-array resource and each
 * ScanItem writes its own row. Otherwise the header is built from one map entry's fields, and the
 * rows come from createListFormMap in key order. Photo fields write only a file name, and a
 * background AsyncTask copies the photos into the same directory. The static images list is shared
 * by all calls and is reset by each createFile call.
 */
package com.telbenor.lomag.scanner.utils;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.telbenor.lomag.scanner.R;
import com.telbenor.lomag.scanner.data.entities.DataType;
import com.telbenor.lomag.scanner.data.entities.FileItem;
import com.telbenor.lomag.scanner.data.entities.ScanItem;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import jxl.Workbook;
import jxl.write.Label;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

/**
 * Holds the source files of the photos named by the last generated file. Each createFile call
 * empties it, and a map-based file fills it with its photos.
 */
public class FileGenerator {
    /**
     * Holds one File per non-null photo path, in the order rows and fields were visited. It is
     * filled before the background copies finish, so a listed photo may not yet exist in the
     * target directory.
     */
    public static LinkedList<File> images;


    /**
     * Wraps each entry in a MapKeyValue, sorts them by key and returns the lists in ascending key
     * order, keeping empty lists. As a side effect, the first DataType of each non-empty list is
     * stamped with its key through setKeyPosition, which changes the lists inside the caller's
     * map. For example, keys {5, 2} give [list2, list5], and list2.get(0) gets key position 2.
     */
    public static ArrayList<ArrayList<DataType>> createListFormMap(Map<Long,
            ArrayList<DataType>> map) {
        ArrayList<ArrayList<DataType>> customDataTypesArray = new ArrayList<>();
        ArrayList<MapKeyValue> keyValuePairs = new ArrayList<>();

        for (Long key : map.keySet()) {
            // Map values must be non-null, because the loop below calls isEmpty on each one.
            keyValuePairs.add(new MapKeyValue(key, map.get(key)));
        }
        Collections.sort(keyValuePairs);

        for (MapKeyValue mapKeyValue : keyValuePairs) {
            if (!mapKeyValue.getValue().isEmpty()) {
                mapKeyValue.getValue().get(0).setKeyPosition(mapKeyValue.getKey());
            }
            customDataTypesArray.add(mapKeyValue.getValue());
        }
        return customDataTypesArray;
    }

    /**
     * The file name is the item name with every space and colon replaced by an underscore, plus
     * the extension; "Stock 12:30" with ".csv" becomes Stock_12_30.csv. On IOException the method
     * shows a toast and returns null.
     */
    private static File createCSVFile(final Context context, FileItem fileItem, final String path, String filtr) {
        File file = new File(path, fileItem.getName().replaceAll("[ :]", "_") + filtr);
        BufferedWriter bufferedWriter = null;
        try {
            // FileWriter truncates any existing file of the same name.
            bufferedWriter = new BufferedWriter(new FileWriter(file));
            if (fileItem.getMap().isEmpty()) {
                // Each header label passes through check, with commas between labels and a newline
                // after the last. An empty array writes no header line at all.
                String[] labels = context.getResources().getStringArray(R.array.excel_labels_list);
                for( int i = 0; i < labels.length; i++ ) {
                    bufferedWriter.write(check(labels[i]));
                    if( (i+1) < labels.length ) {
                        bufferedWriter.write(",");
                    }
                    else{
                        bufferedWriter.write("\n");
                    }
                }
                for (ScanItem scanItem : fileItem.getScanItems()) {
                    // The format of each data line is decided by ScanItem.writeCsv, not here.
                    scanItem.writeCsv(bufferedWriter);
                }
            } else {
                // The map is non-empty in this branch, so the loop below always replaces the value
                // read for key 0.
                HashMap<Long, ArrayList<DataType>> map = fileItem.getMap();
                ArrayList<DataType> codeDataArray = map.get(0L);

                // Column names are taken from the first entry of the map
                Set<Long> keys = map.keySet();
                // "First" here means first in HashMap iteration order, which is neither the
                // smallest key nor insertion order, so the header assumes every row has the same
                // set of fields.
                for (Long key : keys) {
                    codeDataArray = map.get(key);
                    break;
                }
                ArrayList<String> filePaths = new ArrayList<>();
                ArrayList<Pair<Integer, String>> namePair = new ArrayList<>();

                for (DataType data : codeDataArray) {
                    namePair.add(new Pair<>(data.getFieldPosition(), data.getFieldName()));
                }

                // Sorts by field position and breaks ties by field name, so (2,"Qty"), (1,"Code"),
                // (1,"Box") gives the header Box,Code,Qty. A null position or name would throw
                // here.
                Collections.sort(namePair, new Comparator<Pair<Integer, String>>() {
                    @Override
                    public int compare(Pair<Integer, String> lhs, Pair<Integer, String> rhs) {
                        return lhs.first.compareTo(rhs.first) != 0 ? lhs.first.compareTo(rhs.first)
                                : lhs.second.compareTo(rhs.second);
                    }
                });

                String[] labels = new String[namePair.size()];

                for (int j = 0; j < namePair.size(); j++) {
                    labels[j] = namePair.get(j).second;
                }

                for( int i = 0; i < labels.length; i++ ) {
                    bufferedWriter.write(check(labels[i]));
                    if( (i+1) < labels.length ) {
                        bufferedWriter.write(",");
                    }
                    else{
                        bufferedWriter.write("\n");
                    }
                }
                // Row cells are written in each list's own order and are not re-sorted, so they
                // line up under the header only when each list is already stored in field-position
                // order.
                ArrayList<ArrayList<DataType>> list = createListFormMap(fileItem.getMap());
                for (int i = 0; i < list.size(); i++) {
                    codeDataArray = list.get(i);
                    if (codeDataArray != null) {
                        for (int j = 0; j < codeDataArray.size(); j++) {
                            // A null value leaves an empty cell. A field type not listed here
                            // writes no value but still gets its separator, which keeps the column
                            // count.
                            switch (codeDataArray.get(j).getFieldType()) {

                                case DataType.TYPE_CODE:
                                case DataType.TYPE_TEXT:
                                case DataType.TYPE_BOOLEAN:
                                case DataType.TYPE_DATE:
                                case DataType.TYPE_TIME:
                                case DataType.TYPE_ACTUAL_DATE:
                                case DataType.TYPE_ACTUAL_TIME:
                                case DataType.TYPE_COUNT_NR:
                                    if (codeDataArray.get(j).getValue() != null) {
                                        bufferedWriter.write(check(codeDataArray.get(j).getValue()));
                                    }
                                    break;
                                case DataType.TYPE_NR:
                                case DataType.TYPE_LONGITUDE:
                                case DataType.TYPE_LATITUDE:
                                    if (codeDataArray.get(j).getValue() != null) {
                                        bufferedWriter.write(check(codeDataArray.get(j).getValue()));
                                    }
                                    break;
                                case DataType.TYPE_PHOTO:
                                    // Photo field: only the file name goes into the file, the photo is copied next to it
                                    filePaths.add(codeDataArray.get(j).getValue());
                                    if (codeDataArray.get(j).getValue() != null) {
                                        // The name is the text after the last slash, so
                                        // /sdcard/DCIM/a.jpg writes a.jpg. A path with no slash
                                        // writes the whole string.
                                        String[] paths = codeDataArray.get(j).getValue().split("/");
                                        String finleName = paths[paths.length - 1];
                                        bufferedWriter.write(check(finleName));
                                    }
                                    break;
                            }
                            // A separator follows every field but the last, and a newline follows
                            // the last one. An empty list therefore writes no line.
                            if( (j+1) < codeDataArray.size() ) {
                                bufferedWriter.write(",");
                            }
                            else{
                                bufferedWriter.write("\n");
                            }
                        }

                    }
                }

                images = new LinkedList<>();
                for (String photoPath : filePaths) {
                    if (photoPath != null) {
                        images.add(new File(photoPath));
                    }
                }
                // Copies each photo into the output directory under its bare file name. The copy
                // runs after this method has returned, so the returned CSV does not wait for the
                // photos. Two photos with the same name from different folders end up in one
                // target file, and the later copy wins.
                new AsyncTask<ArrayList<String>, Integer, Void>() {
                    @Override
                    protected Void doInBackground( ArrayList<String>... params) {
                        for (String photoPath : params[0]) {
                            if (photoPath != null) {
                                String[] paths = photoPath.split("/");
                                String finleName = paths[paths.length - 1];
                                File src = new File(photoPath);
                                File dst = new File(path, finleName);
                                try {
                                    // Copying a file onto itself is skipped, because opening the
                                    // destination for output would truncate the source before it
                                    // is read.
                                    if( !dst.getAbsolutePath().equals(src.getAbsolutePath() )) {
                                        copy(src, dst);
                                    }
                                } catch (IOException e) {
                                    // A failed copy is only logged, and the loop goes on with the
                                    // next photo.
                                    Log.e(this.getClass().getName(),"copy file: " + photoPath + " from: " + src.getAbsolutePath() + "to: " + dst.getAbsolutePath()+ " unsacessful");
                                    e.printStackTrace();
                                }
                            }
                        }
                        return null;
                    }
                }.execute(filePaths);
            }
        } catch (IOException e) {
            // Only the returned reference is cleared; the partly written file stays on disk.
            e.printStackTrace();
            Toast.makeText(context, context.getResources().getString(R.string.file_error), Toast.LENGTH_LONG).show();
            file =  null;
        } finally {
            // Closing flushes the buffered text. An error while closing is swallowed and does not
            // change the returned value.
            if( bufferedWriter != null){
                try {
                    bufferedWriter.close();
                } catch (Exception e) {/* ignore exception*/}
            }
        }
        return file;
    }

    /**
     * Builds an XLS workbook with one sheet named "Arkusz1". Row 0 holds the header and data
     * starts at row 1. Any IO or jxl write error, or a numeric field that does not parse, falls
     * through to the toast and returns null.
     */
    private static File createXLSFile(Context context, FileItem fileItem, final String path, String filtr) {

            File file = new File(path, fileItem.getName().replaceAll("[ :]", "_") + filtr);
            WritableWorkbook wb = null;
            try {
            // Workbook.createWorkbook only prepares the workbook. Nothing reaches the file until
            // wb.write() succeeds.
            wb = Workbook.createWorkbook(file);
            WritableSheet sheet = wb.createSheet("Arkusz1", 0);
            if (fileItem.getMap().isEmpty()) {
                String[] labels = context.getResources().getStringArray(R.array.excel_labels_list);
                for (int i = 0; i < labels.length; i++) {
                    addLabel(sheet, i, 0, labels[i]);
                }
                int currentRow = 1;
                for (ScanItem scanItem : fileItem.getScanItems()) {
                    // ScanItem decides which columns it fills in its row.
                    scanItem.writeExcel(sheet, currentRow);
                    currentRow++;
                }
            } else {
                HashMap<Long, ArrayList<DataType>> map = fileItem.getMap();
                ArrayList<DataType> codeDataArray = map.get(0L);

                // Column names are taken from the first entry of the map
                Set<Long> keys = map.keySet();
                for (Long key : keys) {
                    codeDataArray = map.get(key);
                    break;
                }
                ArrayList<String> filePaths = new ArrayList<>();
                // Starts after header row 0. The counter advances once per list, null lists
                // included, so a null list leaves a blank row.
                int currentRow = 1;
                    ArrayList<Pair<Integer, String>> namePair = new ArrayList<>();

                for (DataType data : codeDataArray) {
                    namePair.add(new Pair<>(data.getFieldPosition(), data.getFieldName()));
                }

                Collections.sort(namePair, new Comparator<Pair<Integer, String>>() {
                    @Override
                    public int compare(Pair<Integer, String> lhs, Pair<Integer, String> rhs) {
                        return lhs.first.compareTo(rhs.first) != 0 ? lhs.first.compareTo(rhs.first)
                                : lhs.second.compareTo(rhs.second);
                    }
                });

                String[] labels = new String[namePair.size()];

                for (int i = 0; i < namePair.size(); i++) {
                    labels[i] = namePair.get(i).second;
                }

                for (int i = 0; i < labels.length; i++) {
                    addLabel(sheet, i, 0, labels[i]);
                }
                ArrayList<ArrayList<DataType>> list = createListFormMap(fileItem.getMap());
                for (int i = 0; i < list.size(); i++) {
                    codeDataArray = list.get(i);
                    if (codeDataArray != null) {
                        for (int j = 0; j < codeDataArray.size(); j++) {
                            switch (codeDataArray.get(j).getFieldType()) {

                                case DataType.TYPE_CODE:
                                case DataType.TYPE_TEXT:
                                case DataType.TYPE_BOOLEAN:
                                case DataType.TYPE_DATE:
                                case DataType.TYPE_TIME:
                                case DataType.TYPE_ACTUAL_DATE:
                                case DataType.TYPE_ACTUAL_TIME:
                                case DataType.TYPE_COUNT_NR:
                                    if (codeDataArray.get(j).getValue() != null) {
                                        // The column is the field's index in its list, not its
                                        // field position. Text cells with a null value get no cell
                                        // at all.
                                        Label label = new Label(j, currentRow, codeDataArray.get(j).getValue());
                                        sheet.addCell(label);
                                    }
                                    break;
                                case DataType.TYPE_NR:
                                case DataType.TYPE_LONGITUDE:
                                case DataType.TYPE_LATITUDE:
                                    // Numeric fields are written as numbers, empty ones as empty labels
                                    if (codeDataArray.get(j).getValue() != null && !codeDataArray.get(j).getValue().equals("")) {
                                        // Double.parseDouble needs a dot decimal, so "52.2297"
                                        // becomes the number 52.2297, while "1,5" throws
                                        // NumberFormatException and the whole workbook is
                                        // discarded.
                                        jxl.write.Number number = new jxl.write.Number(j, currentRow, Double.parseDouble(codeDataArray.get(j).getValue()));
                                        sheet.addCell(number);
                                    } else {
                                        // Empty numeric fields still get a cell, unlike text
                                        // fields with a null value.
                                        Label label = new Label(j, currentRow, "");
                                        sheet.addCell(label);
                                    }
                                    break;
                                case DataType.TYPE_PHOTO:
                                    // Photo field: only the file name goes into the sheet, the photo is copied next to it
                                    filePaths.add(codeDataArray.get(j).getValue());
                                    if (codeDataArray.get(j).getValue() != null) {
                                        String[] paths = codeDataArray.get(j).getValue().split("/");
                                        String finleName = paths[paths.length - 1];
                                        Label label = new Label(j, currentRow, finleName);
                                        sheet.addCell(label);
                                    }
                                    break;
                            }
                        }

                    }
                    currentRow++;
                }

                images = new LinkedList<>();
                for (String photoPath : filePaths) {
                    if (photoPath != null) {
                        images.add(new File(photoPath));
                    }
                }
                // Same photo copy as the CSV writer. It is started before wb.write(), so if
                // writing the workbook then fails, the photos may still be copied even though the
                // sheet file is deleted.
                new AsyncTask<ArrayList<String>, Integer, Void>() {
                    @Override
                    protected Void doInBackground(ArrayList<String>... params) {
                        for (String photoPath : params[0]) {
                            if (photoPath != null) {
                                String[] paths = photoPath.split("/");
                                String finleName = paths[paths.length - 1];
                                File src = new File(photoPath);
                                File dst = new File(path, finleName);
                                try {
                                    if( !dst.getAbsolutePath().equals(src.getAbsolutePath() )) {
                                        copy(src, dst);
                                    }
                                } catch (IOException e) {
                                    Log.e(this.getClass().getName(),"copy file: " + photoPath + " from: " + src.getAbsolutePath() + "to: " + dst.getAbsolutePath()+ " unsacessful");
                                    e.printStackTrace();
                                }
                            }
                        }
                        return null;
                    }
                }.execute(filePaths);
            }
            // Writing must come before closing. On success, the close here is the only one.
            wb.write();
            wb.close();
            return file;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RowsExceededException e) {
            e.printStackTrace();
        } catch (WriteException e) {
            e.printStackTrace();
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // A failed sheet is closed and removed, so no broken file is left behind.
        if (wb != null) {
            try {
                wb.close();
            } catch (Exception e) {/* ignore exception*/}
            file.delete();
        }
        Toast.makeText(context, context.getResources().getString(R.string.file_error), Toast.LENGTH_LONG).show();
        return null;
    }

    /**
     * Quotes a value that contains a comma, a quote or a line break so that it stays in one CSV
     * cell, doubling its quotes. For example, 1,5 is written as "1,5".
     */
    public static String check(String value) {
        // A null value throws NullPointerException. Quotes are doubled inside the wrapping quotes,
        // so He said "hi" becomes "He said ""hi""".
        return value.contains(",") || value.contains("\"") || value.contains("\n")
                ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }


    /**
     * Resets images first, so a failed or unknown-format call leaves it empty. The extension must
     * match ".xls" or ".csv" exactly, case included; ".XLS" gets the unknown-format toast and
     * null. Callers must check for null, and since Toast needs a Looper, this has to run on such a
     * thread.
     */
    public static File createFile(Context context, FileItem fileItem, final String path, String filtr) {
        images = new LinkedList<>();

        if (filtr.equals(".xls")) {
           return createXLSFile(context, fileItem, path, filtr);
        } else if (filtr.equals(".csv") ) {
            return createCSVFile(context, fileItem, path, filtr);
        }
        Toast.makeText(context, "unknown file formant", Toast.LENGTH_LONG).show();
        return null;
    }

    /**
     * Overwrites dst. The input stream is opened before the try, so a missing source throws before
     * anything is created. If opening the output fails, the input is still closed in finally.
     */
    public static void copy(File src, File dst) throws IOException {
        Log.i(FileGenerator.class.getName(),"Przed: srcLength:" + src.length() + " dstLength: " +dst.length());
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of file, and the > 0 test also stops on a zero-length read.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } finally {
            in.close();
            if (out != null) {
                out.close();
            }
        }
        // Logs both lengths again after the copy, with the same message text as before it, so the
        // two entries are told apart only by order.
        Log.i(FileGenerator.class.getName(),"Przed: srcLength:" + src.length() + " dstLength: " +dst.length());
    }

    /**
     * Writes one text cell, taking the column first and the row second, as jxl's Label constructor
     * does.
     */
    private static void addLabel(WritableSheet sheet, int column, int row, String s)
            throws RowsExceededException, WriteException {
        Label label;
        label = new Label(column, row, s);
        sheet.addCell(label);

    }


    /**
     * Pairs a map key with its list so entries can be sorted by key.
     */
    public static class MapKeyValue implements Comparable<MapKeyValue> {
        private long key;
        private ArrayList<DataType> value;

        public MapKeyValue(long key, ArrayList<DataType> value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public int compareTo(MapKeyValue another) {
            // Uses Long.compareTo rather than subtraction, so very large or negative keys cannot
            // overflow; for example, -1 sorts before 3.
            return Long.valueOf(key).compareTo(another.getKey());
        }

        public long getKey() {
            return key;
        }

        public void setKey(long key) {
            this.key = key;
        }

        public ArrayList<DataType> getValue() {
            return value;
        }

        public void setValue(ArrayList<DataType> value) {
            this.value = value;
        }
    }
}
