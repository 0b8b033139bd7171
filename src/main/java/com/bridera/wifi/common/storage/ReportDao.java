/*
 * Reads and writes rows of the report table through the ReportDatabase singleton and turns each
 * cursor row into a ReportRecord. Read queries are built by concatenating integers into SQL, while
 * deletes and updates by id use bound arguments. Failures mostly become -1, null, false or an
 * empty list rather than exceptions. The two update helpers load the row with getReportById first
 * and then write a derived value back in a separate call.
 */
package com.bridera.wifi.common.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bridera.wifi.WifiLog;

import java.util.ArrayList;
import java.util.List;

public class ReportDao {
    private Context context;

    public ReportDao(Context context) {
        this.context = context;
    }

    /**
     * Deletes every row whose report_id is in the list and returns the number removed; a null or
     * empty list, or any database exception, returns -1.
     */
    public int deleteByReportIds(List<Integer> ids) {
        String idList = null;
        if (ids != null) {
            for (Integer id : ids) {
                int value = id;
                // Joins the ids with commas, so [3, 7] becomes "3,7" and the clause becomes
                // "report_id IN (3,7)"; a null element throws on the unboxing just above.
                idList = idList == null ? String.valueOf(value) : idList + "," + value;
            }
        }
        if (idList == null) {
            return -1;
        }
        String inClause = "(" + idList + ")";
        WifiLog.debug("REPORT", "del:" + inClause);
        int result;
        try {
            String where = "report_id IN " + inClause;
            result = ReportDatabase.getInstance(context).deleteRows("report",
                    where, null);
        } catch (Exception e) {
            e.printStackTrace();
            result = -1;
        }
        return result;
    }

    /**
     * Selects rows for this product and type whose sendType is neither 1 nor 2; under SQL rules a
     * NULL sendType fails both comparisons, so such a row appears in neither this list nor the
     * sent one.
     */
    public List<ReportRecord> getUnsentReports(int product, int type) {
        return queryReports("select * from report WHERE product=" + product
                + " AND reportType=" + type + " AND sendType<>1"
                + " AND sendType<>2");
    }

    /**
     * Selects rows for the product with sendType 1 or 2, of any report type.
     */
    public List<ReportRecord> getSentReports(int product) {
        return queryReports("select * from report WHERE product=" + product
                + " AND (sendType=1 OR sendType=2)");
    }

    /**
     * Any exception is dropped, so a failed query gives an empty list, or the rows read before the
     * failure.
     */
    private List<ReportRecord> queryReports(String sql) {
        List<ReportRecord> result = new ArrayList<ReportDao.ReportRecord>();
        Cursor cursor = null;
        try {
            cursor = ReportDatabase.getInstance(context).query(sql);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ReportRecord info = readRecord(cursor);
                        result.add(info);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Same query and result as getSentReports, written out without queryReports.
     */
    public List<ReportRecord> getSentReportList(int product) {

        List<ReportRecord> result = new ArrayList<ReportDao.ReportRecord>();
        String sql = "select * from report WHERE product=" + product
                + " AND (sendType=1 OR sendType=2)";
        Cursor cursor = null;
        try {
            cursor = ReportDatabase.getInstance(context).query(sql);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        ReportRecord info = readRecord(cursor);
                        result.add(info);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception ex) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the first row with this report_id, or null if there is none or the query fails;
     * report_id is not unique in the table.
     */
    public ReportRecord getReportById(int id) {
        ReportRecord record = null;
        String sql = "select * from report where report_id=" + id;
        Cursor cursor = null;
        try {
            cursor = ReportDatabase.getInstance(context).query(sql);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    record = readRecord(cursor);
                }
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return record;
    }

    /**
     * Overwrites the count and time the constructor set; columns data1 to data10 land in data[0]
     * to data[9].
     */
    private ReportRecord readRecord(Cursor cursor) {
        int id = cursor.getInt(cursor.getColumnIndex("report_id"));
        ReportRecord info = new ReportRecord(id);
        info.count = cursor.getInt(cursor.getColumnIndex("count"));
        info.time = cursor.getLong(cursor.getColumnIndex("time"));
        info.reportType = cursor.getInt(cursor.getColumnIndex("reportType"));
        info.product = cursor.getInt(cursor.getColumnIndex("product"));
        info.sendType = cursor.getInt(cursor.getColumnIndex("sendType"));
        info.extra = cursor.getString(cursor.getColumnIndex("extra"));
        info.data[0] = cursor.getString(cursor.getColumnIndex("data1"));
        info.data[1] = cursor.getString(cursor.getColumnIndex("data2"));
        info.data[2] = cursor.getString(cursor.getColumnIndex("data3"));
        info.data[3] = cursor.getString(cursor.getColumnIndex("data4"));
        info.data[4] = cursor.getString(cursor.getColumnIndex("data5"));
        info.data[5] = cursor.getString(cursor.getColumnIndex("data6"));
        info.data[6] = cursor.getString(cursor.getColumnIndex("data7"));
        info.data[7] = cursor.getString(cursor.getColumnIndex("data8"));
        info.data[8] = cursor.getString(cursor.getColumnIndex("data9"));
        info.data[9] = cursor.getString(cursor.getColumnIndex("data10"));
        return info;
    }

    /**
     * A failed query reports false.
     */
    public boolean hasReport(int id) {
        String sql = "select * from report where report_id=" + id;
        Cursor cursor = null;
        boolean result = false;
        try {
            cursor = ReportDatabase.getInstance(context).query(sql);
            if (cursor != null) {
                result = cursor.getCount() > 0;
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns the new row ID, or -1 on error.
     */
    public long insertReport(ContentValues contentValues) {
        long result = -1;
        try {
            result = ReportDatabase.getInstance(context).insert2("report",
                    contentValues);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Removes every row with this report_id and returns how many went, or -1 if the call throws.
     */
    public int deleteReport(int id) {
        int result = -1;
        try {
            result = ReportDatabase.getInstance(context).delete2("report",
                    "report_id=?", new String[]{"" + id});
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Returns -1 when no row exists; otherwise it writes the first row's count plus one (4 becomes
     * 5) to every row with this id and returns the number updated.
     */
    public int incrementReportCount(int id) {
        int result = -1;
        ReportRecord record = getReportById(id);
        if (record != null) {
            ContentValues values = new ContentValues();
            values.put("count", record.count + 1);
            try {
                result = ReportDatabase.getInstance(context).update2("report",
                        values, "report_id=?", new String[]{"" + id});
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Treats data1 as a counter and data2 as a running total: data1 "2", data2 "300" and value
     * "50" store "3" and "350". Parsing sits outside the try, so a null or non-numeric data1,
     * data2 or value throws NumberFormatException to the caller.
     */
    public int addToReportData(int id, String value) {
        int result = -1;
        ReportRecord record = getReportById(id);
        if (record != null) {
            int count = Integer.parseInt(record.data[0]);
            long time = Long.parseLong(record.data[1]);
            long add = Long.parseLong(value);
            time += add;
            count++;
            ContentValues values = new ContentValues();
            values.put("data1", count + "");
            values.put("data2", time + "");
            try {
                result = ReportDatabase.getInstance(context).update2("report",
                        values, "report_id=?", new String[]{"" + id});
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * data[i] holds column data(i+1); the constructor's count of 1 and current time are defaults
     * for records built outside readRecord.
     */
    public static class ReportRecord {
        public final String[] data = {"", "", "", "", "", "", "", "", "", ""};
        public int count;
        public int reportId;
        public long time;
        public int reportType;
        public int product;
        public int sendType;
        public String extra;

        public ReportRecord(int id) {
            count = 1;
            reportId = id;
            time = System.currentTimeMillis();
        }

        /**
         * Data slots are trimmed but extra is not, so an extra made only of spaces still counts.
         */
        public boolean hasData() {
            for (String value : data) {
                if (value != null && value.trim().length() > 0) {
                    return true;
                }
            }
            if (extra != null && extra.length() > 0) {
                return true;
            }
            return false;
        }
    }

}
