/*
 * Lists each permission in Var.WECKER_PERMISSIONS with a label, a reason and an icon showing
 * whether it is granted. The same index selects from the permissions, label and reason arrays, so
 * the two string arrays must be at least as long as the permission list and in the same order.
 * Tapping a missing permission asks for it through the fragment. Tapping a granted one opens the
 * app's system settings. onPermissionsChanged rebinds every row, so each icon re-reads the current
 * grant state.
 */
package com.cyrovik.wecker.recyclerAdapter;

import android.app.Activity;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrovik.wecker.R;
import com.cyrovik.wecker.Var;

public class PermissionsAdapter extends RecyclerView.Adapter<PermissionsAdapter.ViewHolder> {
    private static final String TAG = "PermissionsAdapter";

    private Activity activity;
    private Fragment fragment;

    private String[] permissionsLabel, permissionReasons;

    private String[] permissions = Var.WECKER_PERMISSIONS;

    public PermissionsAdapter(Activity activity, Fragment fragment){
        this.activity = activity;
        this.fragment = fragment;
        permissionsLabel = activity.getResources().getStringArray(R.array.permissions);
        permissionReasons = activity.getResources().getStringArray(R.array.permissionReasons);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Inflating with a null parent means the item root's layout params from XML are not
        // applied.
        View v = LayoutInflater.from(activity).inflate(R.layout.permissions_rv_item, null, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        ImageView img = holder.view.findViewById(R.id.imageView2);
        TextView tName = holder.view.findViewById(R.id.textView6);
        TextView tReason = holder.view.findViewById(R.id.textView14);
        tName.setText(permissionsLabel[position]);
        tReason.setText(permissionReasons[position]);
        // The grant state is checked on every bind, so a rebind reflects changes made outside the
        // app.
        img.setImageResource(hasPermission(permissions[position]) ? R.drawable.ic_check_black_24dp : R.drawable.ic_clear_black_24dp);
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter position is read at tap time, because the holder may have moved
                // since it was bound.
                PermissionsAdapter.this.onClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return permissions.length;
    }

    private boolean hasPermission(String permission){
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void onClick(int position){
        // A tap between a data change and the next layout has no position yet.
        if(position < 0) return;
        if(!hasPermission(permissions[position])){
            // The request goes through the fragment, so the result arrives in that fragment's
            // permission callback with request code 666.
            fragment.requestPermissions(new String[]{permissions[position]}, 666);
        }else {
            // A granted permission cannot be revoked from inside the app, so the app details
            // screen is opened instead.
            showPermissionsIntent();
        }
    }

    public void showPermissionsIntent(){
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setData(Uri.parse("package:" + activity.getPackageName()));
        // These flags start settings in its own task and keep it out of history and the recents
        // list, so it does not stay on the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        try {
            activity.startActivity(intent);
        }catch (ActivityNotFoundException ex){
            ex.printStackTrace();
        }
    }

    public void onPermissionsChanged() {
        notifyDataSetChanged();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;

        public ViewHolder(View v) {
            super(v);
            view = v;
        }
    }
}
