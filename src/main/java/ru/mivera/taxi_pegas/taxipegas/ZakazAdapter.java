/*
 * Binds a list of Zakaz orders to list rows. Each row inflates R.layout.item, copies the order's
 * strings into its text views, and picks its background and icon from MyColor.
 */
package ru.mivera.taxi_pegas.taxipegas;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ZakazAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<Zakaz> objects;


    ZakazAdapter(Context context, ArrayList<Zakaz> Zakazy) {
        ctx = context;
        // Keeps the caller's list itself, so a change made through either side is seen by both.
        objects = Zakazy;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    // кол-во элементов
    @Override
    public int getCount() {
        return objects.size();
    }

    // элемент по позиции
    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    // добавление элемента в конец списка
    public void setItem(Zakaz Zak) {
        // Only appends; the list view redraws after notifyDataSetChanged is called.
        objects.add(Zak);
    }

    // id по позиции
    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when items move.
        return position;
    }

    // пункт списка
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // используем созданные, но не используемые view
        View view = convertView;
        // Recycled rows keep their old background and icon, which is why every branch below sets
        // both again.
        if (view == null) {
            view = lInflater.inflate(R.layout.item, parent, false);
        }

        Zakaz p = getZakaz(position);

        // заполняем View в пункте списка данными из заказа
        ((TextView) view.findViewById(R.id.tvOtkuda)).setText(p.Otkuda);
        ((TextView) view.findViewById(R.id.tvKuda)).setText(p.Kuda);
        ((TextView) view.findViewById(R.id.tvPrice)).setText(p.price+"");
        ((TextView) view.findViewById(R.id.tvPrimech)).setText(p.Primech + "");
        ((TextView) view.findViewById(R.id.tvKey)).setText(p.KeyMainTable + "");
        ((TextView) view.findViewById(R.id.tvPoziv)).setText(p.Poziv + "");
        ((TextView) view.findViewById(R.id.tvTime)).setText(p.MyTime + "");
        ((TextView) view.findViewById(R.id.tvDistan)).setText(p.Distan + "");
        ((ImageView) view.findViewById(R.id.ivImage)).setImageResource(p.image);

        // MyColor "1" gives yellow and "2" gives cyan (0,255,255), each with image2; any other
        // value keeps the image set above on a white background.
        if(p.MyColor.equals("1")){
            view.setBackgroundColor(Color.YELLOW);
            ((ImageView) view.findViewById(R.id.ivImage)).setImageResource(p.image2);

        }
        if(p.MyColor.equals("2")){
            view.setBackgroundColor(Color.rgb(0,255,255));
            ((ImageView) view.findViewById(R.id.ivImage)).setImageResource(p.image2);
        }

        if(!(p.MyColor.equals("1")) && !(p.MyColor.equals("2"))) {
            view.setBackgroundColor(Color.WHITE);
        }

        return view;
    }

    // заказ по позиции
    Zakaz getZakaz(int position) {
        return ((Zakaz) getItem(position));

     }

}
