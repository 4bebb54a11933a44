/*
 * Creates the local SQLite database myDB with two tables: mytable, keyed by an autoincrement id
 * with text columns Poz, Bal and Rat, and mymaintable, a wide table of text columns keyed by the
 * autoincrement KeyF.
 */
package ru.mivera.taxi_pegas.taxipegas;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
    /**
     * The version is fixed at 1, and a null factory selects the default cursor; the file is opened
     * on the first getReadableDatabase or getWritableDatabase call.
     */
    public DBHelper(Context context) {
        // Конструктор суперкласса
        super(context, "myDB", null, 1);
    }
    /**
     * Runs only when the file does not exist yet, so edits here never reach installed copies;
     * KeyF, though declared mid-list, is the row key, so inserts that omit it get the next number.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Вызывается при создании БД
        // База пользователя
        db.execSQL("create table mytable ("
                + "id integer primary key autoincrement,"
                + "Poz text,"
                + "Bal text,"
                + "Rat text"
                + ");");
        // Главная таблица
        db.execSQL("create table mymaintable ("
                + "KeyR text,"
                + "Data text,"
                + "Vremjapostuplenia text,"
                + "Vremjanachala text,"
                + "Vremjaokonchania text,"
                + "Ulica text,"
                + "Nomerdoma text,"
                + "PunktNaznach text,"
                + "Telefon text,"
                + "Pozivnoj text,"
                + "Summa text,"
                + "Primechanie text,"
                + "User text,"
                + "Primechanie2 text,"
                + "Isprav text,"
                + "Pojasnenie text,"
                + "NasPunkt text,"
                + "Lat text,"
                + "Lng text,"
                + "VremjaPoziv text,"

                +"KeyF integer primary key autoincrement,"
                +"NaSite text,"
                +"DopProz text,"
                +"Distan text,"
                +"DopProz1 text,"
                +"HourWay text,"
                +"MinWay text"
                + ");");
    }
    /**
     * Empty: raising the version above 1 would call this and leave both tables unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
