/*
 * Feeds a RecyclerView with number listings and pages more in as the user nears the end. A scroll
 * listener set up in the constructor calls the load-more callback once, then stays quiet until
 * setLoaded is called, so the host adds a page and calls setLoaded each time. A null entry in the
 * list is shown as a spinner row instead of a listing. Each listing row has a purchase button
 * whose confirmation dialog announces the chosen entry by broadcast and drops it from the list.
 */
package com.midetor.midetorApp.ui.view.java.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.midetor.midetorApp.R;
import com.midetor.midetorApp.models.DIDList;
import com.midetor.midetorApp.ui.view.java.model.OnLoadMoreListener;
import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.List;

public class AvailableDidAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private OnLoadMoreListener onLoadMoreListener;
    public OnItemClickListener itemClickListener;
    private Context context;
    private List<DIDList> didModelList;
    /**
     * Holds the position most recently bound, which is not necessarily the row that was tapped.
     */
    public int pos = 0;
    private int VIEW_TYPE_ITEM = 0;
    private final int VIEW_TYPE_LOADING = 1;
    private int lastVisibleItem, totalItemCount;
    /**
     * How many rows from the end the last visible row may be before another page is requested.
     */
    private int visibleThreshold = 5;
    /**
     * Blocks repeat requests while a page loads; the scroll listener sets it and only setLoaded
     * clears it.
     */
    private boolean isLoading;

    public AvailableDidAdapter(RecyclerView recyclerView, List<DIDList> didModelList, Context context) {

        this.didModelList = didModelList;
        this.context = context;


        // Assumes the RecyclerView already has a LinearLayoutManager; the cast is done once and
        // captured by the listener.
        final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();


        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);


                totalItemCount = linearLayoutManager.getItemCount();
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                // Example: with 20 items and row 15 the last visible, 20 <= 15 + 5, so a load
                // starts; with row 14 last visible, 20 > 19 and nothing happens.
                if (!isLoading && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                    // Near the end of the list: request more items
                    if (onLoadMoreListener != null) {
                        onLoadMoreListener.onLoadMore();
                    }
                    // Set even when no listener is registered, so loading stays blocked until
                    // setLoaded is called.
                    isLoading = true;
                }
            }
        });


    }

    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
    }

    @Override
    public int getItemViewType(int position) {

        // A null entry selects the spinner row; any other entry gets a listing row.
        return didModelList.get(position) == null? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Fabric is initialised with Crashlytics here, so this runs each time a new holder is
        // created.
        Fabric.with(context, new Crashlytics());

        RecyclerView.ViewHolder viewHolder = null;

        // Only the two types from getItemViewType occur; any other value would leave the holder
        // null.
        if (viewType == VIEW_TYPE_ITEM) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.available_did_row, parent, false);
            viewHolder = new DIDViewHolder(v);
        } else if (viewType == VIEW_TYPE_LOADING) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_loading, parent, false);
            viewHolder = new LoadingViewHolder(v);
        }
        return viewHolder;

    }

    @Override
    public int getItemCount() {

        // A null list counts as empty rather than failing.
        return didModelList == null ? 0 : didModelList.size();

    }

    public void setLoaded() {
        isLoading = false;
    }

    /**
     * Returns the raw entry, which is null for a spinner row.
     */
    public Object getItem(int location) {
        return didModelList.get(location);
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {


        // Listing rows are filled from the entry's text fields; the loading branch below only
        // needs its spinner set to indeterminate.
        if (holder instanceof DIDViewHolder) {

            DIDList dList = didModelList.get(position);
            String number = dList.getNumber();
            String connectCost = dList.getConnectcost();
            String monthlyCost = dList.getMonthlycost();
            String cost = dList.getCost();
            String setup = dList.getSetup();

            DIDViewHolder didViewHolder = (DIDViewHolder) holder;
            didViewHolder.didNumber.setText(number);
            didViewHolder.didCostPerMinutes.setText(cost);
            didViewHolder.didConnectCost.setText(connectCost);
            didViewHolder.didMonthlyFee.setText(monthlyCost);
            didViewHolder.didSetupFee.setText(setup);

            if (didViewHolder != null) {

                // bind attaches the purchase button handler again on each bind, replacing the one
                // left from the row's previous item.
                if (position >= 0) {
                    pos = position;
                    didViewHolder.bind();
                }

            }

        }

        if (holder instanceof LoadingViewHolder) {
            LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            loadingViewHolder.progressBar.setIndeterminate(true);
        }

    }

    public void SetOnItemClickListener(OnItemClickListener mItemClickListener) {

        this.itemClickListener = mItemClickListener;

    }

    /**
     * Listing row: a tap on the whole row goes to itemClickListener, while the purchase button,
     * wired in bind, runs the confirmation flow.
     */
    class DIDViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public Button delete;
        public Button edit;
        public Button adddid;
        public TextView didType;
        public TextView didNumber;
        public TextView didCostPerMinutes;
        public TextView didConnectCost;
        public TextView didMonthlyFee;
        public TextView didSetupFee;
        private OnLoadMoreListener mOnLoadMoreListener;

        public DIDViewHolder(View itemView) {

            super(itemView);
            didNumber = (TextView) itemView.findViewById(R.id.didNumber);
            didCostPerMinutes = (TextView) itemView.findViewById(R.id.didCostPerMinutes);
            didConnectCost = (TextView) itemView.findViewById(R.id.didConnectCost);
            didSetupFee = (TextView) itemView.findViewById(R.id.didSetupFee);
            didMonthlyFee = (TextView) itemView.findViewById(R.id.didMonthlyFee);
            adddid=(Button)itemView.findViewById(R.id.aDidPurchaseBtn);
            itemView.setOnClickListener(this);


        }

        @Override
        public void onClick(View view) {

            if (itemClickListener != null) {
                // Both callbacks get the same view and position, onItemClick first; nothing
                // happens if no listener is set.
                itemClickListener.onItemClick(view, getPosition());
                itemClickListener.onItemdidClick(view, getPosition());
            }

        }

        public void bind() {

            adddid.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                            context);
                    alertDialog.setTitle(R.string.purchasedid_confirmation);

                    alertDialog.setPositiveButton("YES",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // The position is read when YES is tapped, not when the row
                                    // was bound, so it follows rows shifted by earlier removals; a
                                    // row no longer in the adapter is ignored.
                                    int pos = getAdapterPosition();
                                    if (pos == RecyclerView.NO_POSITION) return;
                                    DIDList didList = didModelList.get(pos);
                                    String didid = didList.getDidid();
                                    Intent intent = new Intent();
                                    // The receiver gets the entry's did id under "number" and its
                                    // list position under "positiondid".
                                    intent.setAction("com.midetor.midetorApp.available.purchase.did");
                                    intent.putExtra("number",didid);
                                    intent.putExtra("positiondid", pos);
                                    context.sendBroadcast(intent);
                                    // The entry leaves the shared list only after the broadcast,
                                    // so its id was read while it still existed.
                                    didModelList.remove(pos);
                                }
                            });

                    alertDialog.setNegativeButton("NO",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.cancel();
                                }
                            });
                    alertDialog.show();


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

    /**
     * Both methods fire together on a row tap, with the position taken from the tapped holder.
     */
    public interface OnItemClickListener {
        void onItemdidClick(View view, int position);

        void onItemClick(View view, int position);
    }
}
