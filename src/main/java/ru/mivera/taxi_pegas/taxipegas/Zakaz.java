/*
 * Holds one order's list-row data: text fields as strings and two drawable resource ids, the first
 * shown by default and the second for highlighted rows. Constructor arguments follow the parameter
 * list, not the field order.
 */
package ru.mivera.taxi_pegas.taxipegas;

public class Zakaz {



    String Otkuda;
    String Kuda;
    String price;
    String Primech;
    String Poziv;
    String MyTime;
    String Distan;
    String KeyMainTable;
    String MyColor;
    int image;
    int image2;

    Zakaz(String _Otkuda, String _Kuda, String _price, String _Primech, String _KeyMainTable, String _Poziv,String _MyTime,String _Distan,String _MyColor,int _image,int _image2) {

        Otkuda=_Otkuda;
        Kuda=_Kuda;
        price=_price;
        Primech=_Primech;
        image=_image;
        KeyMainTable=_KeyMainTable;
        Poziv=_Poziv;
        MyTime=_MyTime;
        Distan=_Distan;
        MyColor=_MyColor;
        image2=_image2;
      }

}
