/*
 * Plain holder for one record: four strings and an int image, all set once by the package-private
 * constructor, which takes the key before the image.
 */
package ru.mivera.taxi_pegas.taxipegas;

public class MyZakaz {
    String Sostojan;
    String Zapros;
    String Resultat;
    int image;

    String KeyMainTable;

    MyZakaz(String _Sostojan, String _Zapros, String _Resultat, String _KeyMainTable,  int _image){
        Sostojan = _Sostojan;
        Zapros = _Zapros;
        Resultat = _Resultat;
        image = _image;
        KeyMainTable = _KeyMainTable;

    }
}
