/*
 * Shows a paged list of DIDList numbers with their per-minute, connect, setup and monthly costs,
 * and shows a progress row for each null entry. The constructor adds a scroll listener that asks
 * OnLoadMoreListener for more items when the last visible row is within five of the end. It then
 * sets isLoading, and the caller must call setLoaded after appending results before another
 * request can fire. In each DID row, the purchase button sends a broadcast carrying the DID id,
 * and the purchase layout opens EditDid. The RecyclerView must already have a LinearLayoutManager
 * when the adapter is constructed.
 */
package com.midetor.midetorApp.ui.view.java.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.models.DIDList;
import com.midetor.midetorApp.ui.view.java.menucontent.didmodule.EditDid;
import com.midetor.midetorApp.ui.view.java.model.OnLoadMoreListener;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.List;

public class PurchaseDidAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * A null list element is shown as the loading row (VIEW_TYPE_LOADING), and every other element
     * as a DID row.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private OnLoadMoreListener onLoadMoreListener;
    private Context context;
    public OnItemClickListener listener;



    public int pos=0;

    public interface OnItemClickListener {

        void onItemClick(View view, int position);
        void onItemPurchaseClick(View view, int position);
    }

    /**
     * Worked example: with 20 items and position 15 last visible, 20 <= 15 + 5 holds, so more
     * items are requested; with position 14 last visible, 20 <= 19 fails.
     */
    private int visibleThreshold = 5;
    private int lastVisibleItem, totalItemCount;
    private boolean isLoading;


    private List<DIDList> pDidModelList;

    public PurchaseDidAdapter(RecyclerView recyclerView,List<DIDList> pDidModelList,Context context) {
        this.pDidModelList = pDidModelList;
        this.context = context;
        // Read once here, so the RecyclerView must already have a LinearLayoutManager: another
        // manager type throws ClassCastException, and none leads to a NullPointerException on the
        // first scroll.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // isLoading is set even when no OnLoadMoreListener is registered, so no further
                // request fires until setLoaded is called.
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    isLoading = true;
                }
            }

        });




    }
    @Override
    public int getItemViewType(int position) {
        return pDidModelList.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
    }



    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Fabric.with(context, new Crashlytics());
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.purchase_did_row, parent, false);
            viewHolder = new DIDViewHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_loading, parent, false);
            viewHolder = new LoadingViewHolder(v);
        }
        // Stays null only for an unknown view type, which getItemViewType never returns.
        return viewHolder;
    }



    public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
        this.onLoadMoreListener = mOnLoadMoreListener;
    }
    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return pDidModelList == null ? 0 : pDidModelList.size();

    }


    /**
     * Call after the new items (and removal of the loading row) are in place; until then the
     * scroll listener stays silent.
     */
    public void setLoaded() {
        isLoading = false;
    }
    public Object getItem(int location) {
        return pDidModelList.get(location);
    }


    /**
     * The constructor makes this holder the click handler for the row and the purchase button.
     * bind() then gives the purchase button its own listener, so after binding only row clicks
     * reach onClick.
     */
    class DIDViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView pDidType,pDidNumber,pDidCostPerMinutes,pDidConnectCost,pDidSetupFee,pDidMonthlyFee;
        public Button purchasedid,delete,edit;
        LinearLayout purchlay;
        private OnLoadMoreListener mOnLoadMoreListener;


        public DIDViewHolder(View itemView) {
            super(itemView);

            pDidNumber = (TextView) itemView.findViewById(R.id.pDidNumber);
            pDidCostPerMinutes = (TextView) itemView.findViewById(R.id.pDidCostPerMinutes);
            pDidConnectCost = (TextView) itemView.findViewById(R.id.pDidConnectCost);
            pDidSetupFee = (TextView) itemView.findViewById(R.id.pDidSetupFee);
            pDidMonthlyFee = (TextView) itemView.findViewById(R.id.pDidMonthlyFee);
            purchasedid = (Button)itemView.findViewById(R.id.pDidPurchaseBtn);
            purchlay = (LinearLayout)itemView.findViewById(R.id.layoutpurchase);
            purchasedid.setOnClickListener(this);
            itemView.setOnClickListener(this);



        }

        /**
         * Calls onItemPurchaseClick and then onItemClick with the holder's layout position; with
         * no listener set it shows a "did fail" toast.
         */
        @Override
        public  void  onClick(View view) {


            if(listener != null)
            {
                listener.onItemPurchaseClick(view,getPosition());
                listener.onItemClick(view,getPosition());

            }
            else
            {
                Toast.makeText(context,"did fail",Toast.LENGTH_SHORT).show();
            }

        }
        /**
         * Called on every bind. Both listeners read the adapter position at click time rather than
         * the bind position, so they stay correct after items move.
         */
        public void bind() {
            purchasedid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    int pos = getAdapterPosition();
                    // getAdapterPosition is -1 while a layout is pending or the row is removed;
                    // such a tap is ignored.
                    if (pos == RecyclerView.NO_POSITION) return;
                    DIDList dList = pDidModelList.get(pos);
                    String number = dList.getDidid();


                    Intent intent = new Intent();
                    // The broadcast's "number" extra carries the DID id from getDidid, not the
                    // displayed getNumber value; receivers registered for this action receive it.
                    intent.setAction("com.midetor.midetorApp.purchase.did");
                    intent.putExtra("number",number);
                    context.sendBroadcast(intent);

                }
            });

            purchlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {



                    // Same stale-position guard as for the purchase button.
                    int pos = getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION) return;
                    DIDList dList = pDidModelList.get(pos);
                    String extension = dList.getExtensions();
                    String calltype = dList.getCall_type();
                    String didid = dList.getDidid();

                    // EditDid receives the row's extension, DID id and call type.
                    Intent i = new Intent(context, EditDid.class);
                    i.putExtra("extension", extension);
                    i.putExtra("DID_ID", didid);
                    i.putExtra("calltype", calltype);
                    context.startActivity(i);

                    System.out.println("Add Did clicked");
                }




            });

        }

    }
    class LoadingViewHolder extends RecyclerView.ViewHolder {
        public ProgressBar progressBar;

        public LoadingViewHolder(View view) {
            super(view);
            progressBar = (ProgressBar) view.findViewById(R.id.progressBar1);


        }



    }

    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof DIDViewHolder)
        {

            DIDList dList = pDidModelList.get(position);

            String number = dList.getNumber();
            String connectCost = dList.getConnectcost();
            String monthlyCost = dList.getMonthlycost();
            String cost = dList.getCost();
            String setup = dList.getSetup();

            DIDViewHolder didViewHolder = ((DIDViewHolder) holder);



            didViewHolder.pDidNumber.setText(number);
            didViewHolder.pDidCostPerMinutes.setText(cost);
            didViewHolder.pDidConnectCost.setText(connectCost);
            didViewHolder.pDidMonthlyFee.setText(monthlyCost);
            didViewHolder.pDidSetupFee.setText(setup);


            // The check passes for every bound position, so pos ends up holding the most recently
            // bound position, not the tapped one; the click handlers do not read it.
            if (didViewHolder != null && position >= 0) {
                pos = position;
                didViewHolder.bind();
            }



        }

        // A loading row only gets its spinner set to indeterminate.
        if (holder instanceof LoadingViewHolder) {

            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }
    }



        /**
         * Replaces the listener that DIDViewHolder.onClick reads at click time.
         */
        public void SetOnItemClickListener(final PurchaseDidAdapter.OnItemClickListener mItemClickListener) {
            this.listener = mItemClickListener;
        }




}
