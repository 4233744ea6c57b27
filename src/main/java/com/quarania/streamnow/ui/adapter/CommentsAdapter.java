/*
 * Binds a list of Comment objects to RecyclerView rows. onCreateViewHolder inflates item_comment
 * and looks up its three views once in a CommentViewHolder. onBindViewHolder fills those views
 * from the comment at that position and loads its picture URL with Glide. The adapter keeps the
 * caller's own list, so the caller adds comments to that list and then notifies the adapter.
 */
package com.quarania.streamnow.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quarania.streamnow.R;
import com.quarania.streamnow.model.Comment;

import java.util.ArrayList;

/**
 * The live chat: each row shows the commenter's picture, name and comment.
 */
public class CommentsAdapter extends RecyclerView.Adapter<CommentsAdapter.CommentViewHolder> {
    private final Context context;
    /**
     * The constructor stores this reference without copying it, so getItemCount and
     * onBindViewHolder always read the caller's current list.
     */
    private final ArrayList<Comment> comments;

    public CommentsAdapter(Context context, ArrayList<Comment> comments) {
        this.context = context;
        this.comments = comments;
    }

    @NonNull
    @Override
    public CommentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself, while the parent still
        // supplies the layout params.
        return new CommentViewHolder(LayoutInflater.from(context).inflate(R.layout.item_comment, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CommentViewHolder holder, int position) {
        Comment comment = comments.get(position);
        holder.userName.setText(comment.getUserName());
        holder.comment.setText(comment.getUserComment());
        // Glide cancels any earlier load into this recycled ImageView, so a fast scroll does not
        // show another commenter's picture.
        Glide.with(context).load(comment.getUserPicture()).into(holder.userPicture);
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    static class CommentViewHolder extends RecyclerView.ViewHolder {
        final ImageView userPicture;
        final TextView userName;
        final TextView comment;

        /**
         * Lookups run once per holder rather than once per bind, since holders are reused for many
         * positions.
         */
        CommentViewHolder(View itemView) {
            super(itemView);
            userPicture = itemView.findViewById(R.id.commentUserPicture);
            userName = itemView.findViewById(R.id.commentUserName);
            comment = itemView.findViewById(R.id.commentText);
        }
    }
}
