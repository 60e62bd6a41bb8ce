/*
 * Binds a list of PersonInfo face-search results to RecyclerView rows. onCreateViewHolder inflates
 * each row and caches its child views in the holder. onBindViewHolder then picks one of two
 * layouts per entry: a person with no personnel id gets a default avatar and a status text in the
 * ll_zuwai area, while a known person gets a photo, name, group name and time in the ll_zunei
 * area. The list is kept by reference, so the rows follow whatever that list holds when the
 * RecyclerView next asks.
 */
package com.ixvelin.lwglbase.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixvelin.lwgl.R;
import com.ixvelin.lwglbase.entity.PersonInfo;
import com.ixvelin.lwglbase.util.TimeUtil;

import java.util.List;

public class FaceSearchResultAdapter extends RecyclerView.Adapter<FaceSearchResultAdapter.CompareResultHolder>{
    private LayoutInflater inflater;
    private List<PersonInfo> compareResultList;
    private Context context;

    public FaceSearchResultAdapter(List<PersonInfo> compareResultList, Context context){
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.compareResultList = compareResultList;
    }

    @Override
    public CompareResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false for attachToRoot lets the RecyclerView add the row itself while the parent
        // still supplies the layout params.
        View view = inflater.inflate(R.layout.recycler_item_search_result,parent,false);
        CompareResultHolder holder = new CompareResultHolder(view);
        holder.textViewName = view.findViewById(R.id.tv_item_name);
        holder.textViewIdCard = view.findViewById(R.id.tv_item_idCard);
        holder.textViewDate = view.findViewById(R.id.tv_item_date);
        holder.imageView = view.findViewById(R.id.iv_item_head_img);
        holder.ll_zunei = view.findViewById(R.id.ll_zunei);
        holder.ll_zuwai = view.findViewById(R.id.ll_zuwai);
        holder.tv_zuwai = view.findViewById(R.id.tv_zuwai);
        holder.team_label = view.findViewById(R.id.team_label);
        return holder;
    }

    @Override
    public void onBindViewHolder(CompareResultHolder holder, int position) {
        // This matches getItemCount, which reports zero rows for a null list.
        if (compareResultList == null){
            return;
        }
        PersonInfo compareResult = compareResultList.get(position);
        holder.textViewName.setText("班组名称：");
        if(compareResult.getPersonnelId() == null){//路人没有人员编号
            // Every text field is reset in this branch because rows are recycled and may still
            // show a previous person's values.
            Glide.with(holder.imageView).load(R.mipmap.icon_avatar).into(holder.imageView);
            holder.ll_zunei.setVisibility(View.GONE);
            holder.ll_zuwai.setVisibility(View.VISIBLE);
            // The face flag separates a detected face that is not in the library from a frame with
            // no face at all. Both cases clear the texts, and only the status wording differs.
            if(compareResult.isHasFace()){
                holder.textViewName.setText("");
                holder.textViewIdCard.setText("");
                holder.textViewDate.setText("");
                holder.tv_zuwai.setText("非库内人员");
            }else{
                holder.textViewName.setText("");
                holder.textViewIdCard.setText("");
                holder.textViewDate.setText("");
                holder.tv_zuwai.setText("未识别到人脸");
            }

        }else{
            // Glide keeps no disk copy of the face photo here, though a copy already in memory may
            // still be used.
            Glide.with(holder.imageView).load(compareResult.getFaceUrl()).diskCacheStrategy(DiskCacheStrategy.NONE).into(holder.imageView);
            holder.textViewName.setText(compareResult.getName());
            // A missing group name shows a placeholder, so a recycled row never keeps an old group
            // name.
            if(compareResult.getGroupManageName() != null) {
                holder.textViewIdCard.setText(compareResult.getGroupManageName());
            }else{
                holder.textViewIdCard.setText("- -");
            }
            holder.tv_zuwai.setText("组外人员");
            holder.ll_zunei.setVisibility(View.VISIBLE);
            holder.ll_zuwai.setVisibility(View.GONE);
            holder.textViewDate.setText(TimeUtil.getHHMMSS(compareResult.getDakaDate()));
        }

    }

    @Override
    public int getItemCount() {
        // A null list yields an empty view instead of an exception.
        return compareResultList == null ? 0 : compareResultList.size();
    }

    static class CompareResultHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView textViewName,textViewIdCard,textViewDate,tv_zuwai,team_label;
        LinearLayout ll_zunei,ll_zuwai;
        CompareResultHolder(View view) {
            super(view);
        }
    }
}
