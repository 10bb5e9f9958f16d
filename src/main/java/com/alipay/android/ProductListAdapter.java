/*
 * Shows a list of product details in an Android list widget, one row per entry, showing subject,
 * body and price. getView inflates a row layout looked up by name at runtime, keeps its three text
 * views in a ProductItemView holder stored as the row's tag, and on recycled rows reads that
 * holder back instead of searching the layout again.
 */
package com.alipay.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.util.ArrayList;

import me.gall.totalpay.android.UtilLegacy;

public class ProductListAdapter  extends BaseAdapter {

    /**
     * Held by reference, not copied, so changes the caller makes to the list show up on the next
     * redraw; a null list makes getCount throw NullPointerException.
     */
    private ArrayList<Products.ProductDetail> m_productList = null;

    private Context context;

    public ProductListAdapter(Context context, ArrayList<Products.ProductDetail> itemList) {
        m_productList = itemList;

        this.context = context;
    }

    @Override
    public int getCount() {
        return m_productList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids stay stable only while the list order does not
        // change.
        return position;
    }

    @Override
    public View getView(final int position, View contentView, ViewGroup parent) {
        ProductItemView view = null;
        if (contentView == null) { // if contentView  is null then inflate the layout
            view = new ProductItemView();

            try {
                // The layout and the three view ids are resolved by their names through UtilLegacy
                // at runtime, not through generated resource constants.
                contentView = LayoutInflater.from(this.context).inflate(
                        UtilLegacy.getLayoutIdentifier(this.context, "product_item"), null);

                view.subject = (TextView) contentView.findViewById(UtilLegacy.getViewIdentifier(context, "subject"));
                view.body = (TextView) contentView.findViewById(UtilLegacy.getViewIdentifier(context, "body"));
                view.price = (TextView) contentView.findViewById(UtilLegacy.getViewIdentifier(context, "price"));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // Storing the holder as the tag lets later calls with this recycled row skip the
            // findViewById lookups.
            contentView.setTag(view);
        } else {
            view = (ProductItemView) contentView.getTag();
        }

        // Every call rebinds all three fields from the entry at this position, so a recycled row
        // never keeps text from its earlier entry.
        view.subject.setText(this.m_productList.get(position).subject);
        view.body.setText(this.m_productList.get(position).body);
        view.price.setText(this.m_productList.get(position).price);

        return contentView;
    }

    /*
      *  some ui component must be cached for better performance
      */
    private class ProductItemView {
        TextView subject;
        TextView body;
        TextView price;
    }

}
