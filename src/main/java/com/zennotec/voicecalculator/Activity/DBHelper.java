/*
 * Stores the calculators' history in one SQLite table: insert appends one row per finished
 * calculation, and getEntries reads back the entries of one calculator name.
 */
package com.zennotec.voicecalculator.Activity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The history: each row is one "expression = result" entry of a calculator, named as
 * ActivityCalculator names it ("STANDARD").
 */
public class DBHelper extends SQLiteOpenHelper {

    public DBHelper(Context context) {
        // Version 1 of history.db; onCreate builds the table the first time the file is opened.
        super(context, "history.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The AUTOINCREMENT _id only grows, which is what lets getEntries return rows in insertion
        // order by sorting on it.
        db.execSQL("CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, calc_name TEXT, entry TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void insert(String calcName, String entry) {
        ContentValues values = new ContentValues();
        values.put("calc_name", calcName);
        values.put("entry", entry);
        // Each call opens the writable database through the helper; SQLiteDatabase.insert returns
        // -1 on failure instead of throwing.
        getWritableDatabase().insert("history", null, values);
    }

    /** The entries of one calculator, in the order they were recorded. */
    public ArrayList<String> getEntries(String calcName) {
        ArrayList<String> entries = new ArrayList<String>();
        Cursor cursor = getReadableDatabase().query("history", new String[]{"entry"}, "calc_name = ?",
                new String[]{calcName}, null, null, "_id");
        while (cursor.moveToNext()) {
            entries.add(cursor.getString(0));
        }
        // The cursor is closed once the rows are copied out.
        cursor.close();
        return entries;
    }
}
