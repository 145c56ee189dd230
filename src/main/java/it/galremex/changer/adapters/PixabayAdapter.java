/*
 * Shows a list of ItemPixabay entries in rows inflated from the shared store layout, using either
 * the card views or the plain relative-layout views depending on the flag given at construction.
 * Each bound row gets two click handlers: tapping the row calls the item's openView, and tapping
 * the download area passes the item's imageURL to ServerTools.downloadImage with a name of
 * "Pixabay_" plus its id_hash. The list is kept by reference, so anyone changing it must notify
 * the adapter.
 */
package it.galremex.changer.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import it.galremex.changer.R;
import it.galremex.changer.myClass.ItemPixabay;
import it.galremex.changer.tools.ServerTools;
import it.galremex.changer.utils.MyApp;
import it.galremex.changer.utils.SquareImageView;

import java.util.ArrayList;

public class PixabayAdapter extends RecyclerView.Adapter<PixabayAdapter.MyView> {

    private ArrayList<ItemPixabay> itemsList;
    Context context;
    MyApp myApp;
    /**
     * Fixed per adapter: true binds the card views, false binds the relative-layout views.
     */
    private Boolean cardView;

    public PixabayAdapter(Context context, ArrayList<ItemPixabay> itemsList, Boolean cardView) {
        this.context = context;
        // The cast requires the application object to be a MyApp; the downloads need it.
        this.myApp = (MyApp) context.getApplicationContext();
        this.itemsList = itemsList;
        this.cardView = cardView;
    }

    public MyView onCreateViewHolder(ViewGroup parent, int viewType) {
        return new MyView(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_store, parent, false));
    }

    @Override
    public void onBindViewHolder(final MyView holder, final int position) {
        // The item is looked up by the holder's adapter position rather than by the position
        // argument.
        final int adapterPosition = holder.getAdapterPosition();
        final ItemPixabay item = itemsList.get(adapterPosition);

        // New listeners are made on each bind so that a recycled holder acts on the item it now
        // shows, not on an earlier one.
        View.OnClickListener downloadClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ServerTools.downloadImage(myApp, context, item.imageURL, "Pixabay_" + item.id_hash);
            }
        };
        View.OnClickListener openClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.openView(context);
            }
        };

        // In card mode the name and the counted download bar are hidden, and the unnamed download
        // button is the one that gets the click.
        if (cardView) {
            holder.card.setVisibility(View.VISIBLE);
            holder.card.setOnClickListener(openClick);
            holder.cardName.setVisibility(View.GONE);
            holder.cardImage.setImageBitmap(item.preview);
            holder.downloadNoName.setVisibility(View.VISIBLE);
            holder.cardDownload.setVisibility(View.GONE);

            holder.downloadNoName.setOnClickListener(downloadClick);
        } else {
            holder.layout.setVisibility(View.VISIBLE);
            holder.layout.setOnClickListener(openClick);
            holder.name.setVisibility(View.GONE);
            // The preview bitmap must already be on the item; nothing here loads it.
            holder.image.setImageBitmap(item.preview);

            // The list mode uses the plain download bar; its count text is never filled here.
            holder.download.setOnClickListener(downloadClick);
        }
    }

    @Override
    public int getItemCount() {
        return itemsList.size();
    }

    /**
     * Holds both view groups of the store layout, found once per inflation, so one holder class
     * works for either mode.
     */
    class MyView extends RecyclerView.ViewHolder {
        CardView card;
        TextView cardName;
        ImageView cardImage;
        LinearLayout cardDownload;
        TextView cardDownloadText;

        RelativeLayout layout;
        TextView name;
        SquareImageView image;
        LinearLayout download;
        TextView downloadText;
        LinearLayout downloadNoName;

        MyView(View view) {
            super(view);
            card = view.findViewById(R.id.store_card);
            cardName = view.findViewById(R.id.store_card_name);
            cardImage = view.findViewById(R.id.store_card_image);
            cardDownload = view.findViewById(R.id.store_card_download);
            cardDownloadText = view.findViewById(R.id.store_card_download_number);

            layout = view.findViewById(R.id.store_relative);
            name = view.findViewById(R.id.store_name);
            image = view.findViewById(R.id.store_image);
            download = view.findViewById(R.id.store_download);
            downloadText = view.findViewById(R.id.store_download_number);
            downloadNoName = view.findViewById(R.id.store_download_no_name);
        }
    }
}
