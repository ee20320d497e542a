/*
 * Binds CustomView entries to item_main cards in a RecyclerView and handles swipe removal. Each
 * bind sets the text size from the stored font setting and uses Util to split the time into an
 * AM/PM part and a time part. It also shows the trimmed contents and loads an optional image
 * preview with Glide. Dismissing an item deletes its row from the todayis table through
 * MainActivity.db, removes it from the list and tells the DataPassListener whether the list is now
 * empty. Static flags on MainActivity make the card at MainActivity.selectPosition animate once.
 */
package com.brisatec.todayis;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.brisatec.todayis.helper.ItemTouchHelperAdapter;
import com.brisatec.todayis.helper.ItemTouchHelperViewHolder;
import com.brisatec.todayis.helper.OnStartDragListener;

import java.io.File;
import java.util.ArrayList;

public class RecyclerListAdapter extends RecyclerView.Adapter<RecyclerListAdapter.ItemViewHolder>
        implements ItemTouchHelperAdapter{
    private final OnStartDragListener mDragStartListener;
    /**
     * The caller's list itself, not a copy, so items added here also appear in the list passed to
     * the constructor.
     */
    public ArrayList<CustomView> mItems;
    /**
     * Only the most recently created holder; each new holder overwrites it.
     */
    ItemViewHolder itemViewHolder;
    Context mContext;
    DataPassListener dataPassListener;

    /**
     * Stays 0 until setFontSize runs, and 0 matches no case in onBindViewHolder, so the layout's
     * own text size is kept.
     */
    int fontSize;

    public void setDataPassListener(DataPassListener dataPassListener){
        this.dataPassListener = dataPassListener;
    }

    public RecyclerListAdapter(Context context, OnStartDragListener dragStartListener, ArrayList<CustomView> items){
        mDragStartListener = dragStartListener;
        mItems = items;
        mContext = context;
    }

    @Override
    public  ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_main, parent, false);
        itemViewHolder = new ItemViewHolder(view);
        return itemViewHolder;
    }

    /**
     * Must be called before binding for the stored size to apply; an unset value reads as 261, the
     * 13sp case. Cards already on screen keep their size until rebound, since nothing is notified
     * here.
     */
    public void setFontSize(){
        SharedPreferences prf = mContext.getSharedPreferences("brisatec_medicine", Context.MODE_PRIVATE);
        //get set font size
        fontSize = prf.getInt("fontSize", 261);
    }
    @Override
    public void onBindViewHolder(final ItemViewHolder holder, final int position){
        // Maps 260, 261 and 262 to 11, 13 and 17sp; any other value leaves whatever size this
        // recycled holder had from its previous bind.
        switch (fontSize){
            case 260:
                holder.txvContents.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
                break;
            case 261:
                holder.txvContents.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
                break;
            case 262:
                holder.txvContents.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
                break;
        }
        holder.txvTimeAmPm.setText(Util.dateConvertAMPM(mItems.get(position).getTime()));
        holder.txvTime.setText(Util.dateConvert(mItems.get(position).getTime()));
        Typeface tf1 = Typeface.createFromAsset(mContext.getAssets(), "fonts/louis_george_cafe.ttf");
        holder.txvTime.setTypeface(tf1);
        holder.txvContents.setText((mItems.get(position).getContents()).trim());
        // A null path or a missing file hides the preview. Otherwise the image is read from the
        // files directory as <path>.jpg, for example "abc" becomes <filesDir>/abc.jpg.
        if(mItems.get(position).getImgPath() == null) {
            holder.imgvImagePreview.setVisibility(View.GONE);
        }
        else{
            File imgFile = new  File(mContext.getFilesDir().toString() + "/" + mItems.get(position).getImgPath()+".jpg");
            if(imgFile.exists()){
                BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                Glide.with(mContext).load(imgFile).override(200,200).into(holder.imgvImagePreview);
            }
            // Holders are recycled, so visibility is set on every bind in both branches; otherwise
            // a card could keep a preview from an earlier item.
            holder.imgvImagePreview.setVisibility(imgFile.exists() ? View.VISIBLE : View.GONE);
        }
        //Cardview Selection Animation
        if(MainActivity.isCompleteAnimation &&  position== MainActivity.selectPosition){
            Log.i("sinwhod","position = " + position + ", mItem.size() = " + mItems.size());
            Animation ani1 = AnimationUtils.loadAnimation(mContext, R.anim.ani1);
            holder.txvTimeAmPm.startAnimation(ani1);
            MainActivity.isCompleteAnimation = false;
        }

        if(MainActivity.isCompleteCancleAnimation && position == MainActivity.selectPosition){
            Log.i("sinwhod","position = " + position + ", mItem.size() = " + mItems.size());
            Animation ani1 = AnimationUtils.loadAnimation(mContext, R.anim.ani1);
            holder.txvTimeAmPm.startAnimation(ani1);
            MainActivity.isCompleteCancleAnimation = false;
        }
    }

    public void addItem(int position, CustomView item){
        mItems.add(position, item);
        // notifyDataSetChanged rebinds every visible card rather than only the inserted one.
        notifyDataSetChanged();
    }

    public void addItem(CustomView item){
        mItems.add(item);
        notifyDataSetChanged();
    }

    public void refreshItem(){
        notifyDataSetChanged();
    }

    @Override
    public void onItemDismiss(int position) {
        Log.i("sinwhod", "onItemDismiss");
        // The database row is deleted before the list entry, while position still points at the
        // item; a dbId of 5 gives "DELETE FROM todayis WHERE _id = 5;".
        String sql = "DELETE FROM todayis WHERE _id = " + mItems.get(position).getDbId() + ";";
        MainActivity.db.execSQL(sql);
        mItems.remove(position);

        Log.i("sinwhod", "남은 갯수 = " + mItems.size());
        // dataPassListener is called without a null check, so setDataPassListener must run before
        // any dismissal.
        if(mItems.size() == 0){
            dataPassListener.onIsEmptyTextShow(true);
        }
        else{
            dataPassListener.onIsEmptyTextShow(false);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount(){
        return mItems.size();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        return true;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder{
        TextView txvTimeAmPm, txvTime, txvContents;
        ImageView imgvImagePreview;
        /**
         * Looks up the four views once per holder so binding does not search the layout again.
         */
        public ItemViewHolder(View itemView){
            super(itemView);
            txvTimeAmPm = itemView.findViewById(R.id.txv_time_ampm);
            txvTime = itemView.findViewById(R.id.txv_time);
            txvContents = itemView.findViewById(R.id.txv_contents);
            imgvImagePreview = itemView.findViewById(R.id.imgv_image_preview);
        }

        /**
         * Both touch-helper callbacks only log.
         */
        @Override
        public void onItemSelected() {
            Log.i("sinwhod", "onItemSelected");
        }

        @Override
        public void onItemClear() {
            Log.i("sinwhod", "onItemClear");
        }
    }
}
