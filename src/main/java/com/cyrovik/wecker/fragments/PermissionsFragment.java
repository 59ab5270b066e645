package com.cyrovik.wecker.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.cyrovik.wecker.recyclerAdapter.PermissionsAdapter;
import com.cyrovik.wecker.setup.SetupFragment;

/**
 * Lists the permissions of Var.WECKER_PERMISSIONS with their state; a tap asks for one
 * (request code 666 of PermissionsAdapter).
 */
public class PermissionsFragment extends Fragment implements SetupFragment {

    private PermissionsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(getActivity());
        adapter = new PermissionsAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);
        return recyclerView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // the user may have changed a permission in the system settings
        adapter.onPermissionsChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 666) {
            adapter.onPermissionsChanged();
        }
    }

    @Override
    public void save() {

    }
}
