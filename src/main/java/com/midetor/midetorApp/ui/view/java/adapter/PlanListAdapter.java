/*
 * Renders a list of PlanListModel plans into list_plan_row_listview rows, reusing row views
 * through an ImgHolder kept as each row's tag. Each row splits its price string into an amount and
 * a currency and loads its flag image with Glide. A row tap copies the plan's fields into
 * adapter-level staging fields and from there into Intent extras. That Intent starts
 * PlanAlreadypurchased when the purchase text is "Purchase", otherwise DetailFrag. LoadImageUrl is
 * a separate AsyncTask that downloads one image over HttpURLConnection into a given ImageView, and
 * OnItemClickListener lets a caller receive onClick events.
 */
package com.midetor.midetorApp.ui.view.java.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.ui.view.java.menucontent.planmodule.PlanAlreadypurchased;
import com.midetor.midetorApp.ui.view.java.menucontent.planmodule.plan_fragments.DetailFrag;
import com.midetor.midetorApp.ui.view.java.model.PlanListModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class PlanListAdapter extends ArrayAdapter implements View.OnClickListener {


    /**
     * With this constructor lst stays the empty list from its initializer, so getCount is 0 and
     * getView hands back convertView unchanged.
     */
    public PlanListAdapter(Context context, int resource) {
        super(context, resource);
    }

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    /**
     * Staging fields shared by all rows: getView and the row click overwrite them before each use,
     * and the click copies them into the Intent extras.
     */
    String image_path_str, amount_with_tax_str, plan_type, price_str, expDate;

    String[] new_price;
    String str_price_currency, new_price_str;
    String plan_description, plan_release, used_Sec, duration_str, id, name_str, includedseconds_str, purchase_str, flag_type, recurring_cycle;
    String country_code, status_str;

    /**
     * Holds a row's looked-up views; stored as the row's tag so recycled rows skip findViewById.
     */
    static class ImgHolder {

        TextView name, duration, description, purchase, price, price_currency;
        ImageView goForDetail, image_path;
        LinearLayout plan_row;
    }

    private List<PlanListModel> lst = new ArrayList<>();
    private Context context;
    public OnItemClickListener listener;

    /**
     * The same list goes to ArrayAdapter and to lst, so the overrides below and ArrayAdapter's own
     * methods see one list.
     */
    public PlanListAdapter(Context context, int resource, List<PlanListModel> lst) {
        super(context, resource, lst);
        this.context = context;
        this.lst = lst;
    }

    @Override
    public int getCount() {
        // Counts and items come from lst directly rather than from ArrayAdapter's own storage.
        return this.lst.size();
    }

    @Override
    public Object getItem(int position) {
        return this.lst.get(position);
    }

    @Override
    public int getPosition(Object item) {
        return super.getPosition(item);
    }


    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // For an empty list nothing is inflated and convertView, possibly null, is returned.
        if (lst.size() > 0) {
            final PlanListModel la = (PlanListModel) this.getItem(position);
            ImgHolder holder = null;


            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) this.getContext()
                        .getSystemService(context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.list_plan_row_listview, parent, false);
                holder = new ImgHolder();

                holder.name = (TextView) row.findViewById(R.id.package_name);
                holder.description = (TextView) row.findViewById(R.id.description);
                holder.price = (TextView) row.findViewById(R.id.package_price);
                holder.price_currency = (TextView) row.findViewById(R.id.price_currency);
                holder.purchase = (TextView) row.findViewById(R.id.package_purchase);
                holder.image_path = (ImageView) row.findViewById(R.id.flag_image);
                holder.plan_row = (LinearLayout) row.findViewById(R.id.planRowll);
                row.setTag(holder);
            } else {
                holder = (ImgHolder) row.getTag();
            }

            holder.name.setText(la.getName());

            holder.description.setText(la.getDecription());
            holder.purchase.setText(la.getPurchase());
            price_str = la.getpackage_price();
            // A price such as "10 USD" splits on spaces into ["10", "USD"]: "10" goes to the price
            // view, "USD" to the currency view, and any further parts are ignored. Without a space
            // the whole string goes to the price view and the currency view is not set here.
            if (price_str.contains(" ")) {

                new_price = price_str.split(" ");
                new_price_str = new_price[0];
                str_price_currency = new_price[1];

                holder.price_currency.setText(str_price_currency);
                holder.price.setText(new_price_str);

            } else {
                holder.price.setText(price_str);
            }

            String img_path = la.getImage_path();
            // Glide loads the flag image with a cross-fade, caches at every disk level, and first
            // shows a thumbnail at half the target size.
            Glide.with(context)
                    .load(img_path).crossFade().diskCacheStrategy(DiskCacheStrategy.ALL).thumbnail(0.5f)
                    .into(holder.image_path);

            // A new listener is set on each bind, replacing the one from the row's previous item;
            // la is final, so the listener reads this row's plan at click time.
            holder.plan_row.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    id = la.getpackage_id();
                    name_str = la.getName();

                    includedseconds_str = la.getOffer_secs();
                    used_Sec = la.getUsed_sec();
                    country_code = la.getCountry_code();
                    plan_description = la.getDecription();
                    plan_release = la.getRelease();

                    System.out.println("Plan Adapter release::: "+plan_release);

                    status_str = la.getStatus();
                    purchase_str = la.getPurchase();
                    image_path_str = la.getImage_path();
                    amount_with_tax_str = la.getAmount_with_tax();

                    plan_type = la.getType();
                    flag_type = la.getFlag_type();
                    recurring_cycle = la.getRecurring_cycle();
                    // Reread in full, so the price extra keeps the currency part, e.g. "10 USD".
                    price_str = la.getpackage_price();
                    expDate = la.getExpiry_date();
                    System.out.println("Uniq ID:3: " + id);
                    // Case-sensitive exact match: only "Purchase" opens PlanAlreadypurchased, and
                    // any other text, including "purchase", opens DetailFrag. Both targets receive
                    // the same 17 extras under the same keys.
                    if (purchase_str.equals("Purchase"))
                    {
                        Intent i = new Intent(context, PlanAlreadypurchased.class);

                        i.putExtra("id", id);
                        i.putExtra("image_path", image_path_str);
                        i.putExtra("name", name_str);
                        i.putExtra("country_code", country_code);
                        i.putExtra("description", plan_description);
                        i.putExtra("release", plan_release);
                        i.putExtra("used_sec", used_Sec);
                        i.putExtra("price", price_str);
                        i.putExtra("included_sec", includedseconds_str);
                        i.putExtra("duration", duration_str);
                        i.putExtra("status", status_str);
                        i.putExtra("purchase", purchase_str);
                        i.putExtra("amount_with_tax", amount_with_tax_str);
                        i.putExtra("type", plan_type);
                        i.putExtra("flag_type", flag_type);
                        i.putExtra("recurring_cycle", recurring_cycle);
                        i.putExtra("expDate", expDate);

                        context.startActivity(i);

                    }
                    else
                    {
                        Intent i = new Intent(context, DetailFrag.class);

                        i.putExtra("id", id);
                        i.putExtra("image_path", image_path_str);
                        i.putExtra("name", name_str);
                        i.putExtra("country_code", country_code);
                        i.putExtra("description", plan_description);
                        i.putExtra("release", plan_release);
                        i.putExtra("used_sec", used_Sec);
                        i.putExtra("price", price_str);
                        i.putExtra("included_sec", includedseconds_str);
                        i.putExtra("duration", duration_str);
                        i.putExtra("status", status_str);
                        i.putExtra("purchase", purchase_str);
                        i.putExtra("amount_with_tax", amount_with_tax_str);
                        i.putExtra("type", plan_type);
                        i.putExtra("flag_type", flag_type);
                        i.putExtra("recurring_cycle", recurring_cycle);
                        i.putExtra("expDate", expDate);

                        context.startActivity(i);

                    }
                }
            });
        }
        return row;
    }


    /**
     * Downloads the image at the URL given to the constructor on a background thread and sets it
     * on the given ImageView on the UI thread. The arguments passed to execute are not read. A
     * malformed URL or an I/O error is printed and yields null, and a null bitmap leaves the
     * ImageView unchanged.
     */
    public class LoadImageUrl extends AsyncTask<String, Void, Bitmap> {

        private Context mContext;
        private String imageUrl;
        Intent intent = null;
        Bitmap myBitmap = null;
        ImageView iv = null;

        public LoadImageUrl(Context context, String url, ImageView img) {
            mContext = context;
            imageUrl = url;
            iv = img;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... url) {
            try {
                URL aURL = new URL(imageUrl);
                HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
                conn.setDoInput(true);

                conn.connect();
                InputStream is = conn.getInputStream();
                // decodeStream returns null when the response body is not a decodable image.
                myBitmap = BitmapFactory.decodeStream(is);

                return myBitmap;
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bm) {
            super.onPostExecute(bm);
            ImgHolder holder = new ImgHolder();

            if (bm != null) {
                iv.setImageBitmap(bm);
            }


        }
    }

    /**
     * Forwards a click to the registered listener with the position ArrayAdapter.getPosition gives
     * for the clicked view; does nothing when no listener is set.
     */
    @Override
    public void onClick(View view) {
        if (listener != null) {
            listener.onItemClick(view, getPosition(view));
        }
    }


    /**
     * Replaces any earlier listener; onClick reads it at click time.
     */
    public void SetOnItemClickListener(final OnItemClickListener itemClickListener) {
        this.listener = itemClickListener;
    }


}
