/*
 * Home screen buttons. Receive checks the storage permission and then opens the scanner. Create
 * starts group hosting. Both results are requested on the host activity, with codes 30464 and
 * 30465. History and settings are plain launches that return no result.
 */
package app.resource;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.quavito.app.activity.ConnectActivity;
import com.quavito.app.activity.SettingActivity;
import com.quavito.app.activity.StartHostActivity;
import com.quavito.app.activity.TransferHistoryActivity;

import app.mime.PermissionRequest;
import cn.qshareapp.android.R;

/**
 * The home page in MainActivity: send (the activity's openSend), receive (scan a group's QR code
 * once storage may be written, request 30468, then ConnectActivity for 30464), create a group and
 * show its QR code (StartHostActivity, 30465), history and settings. LinkedFragment comes back to
 * it by TAG.
 */
public class MainFragment extends ParentFragment {
    /**
     * Lookup tag for this fragment.
     */
    public static final String TAG = "MainFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Keeps the parent setup before the buttons are wired.
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.receive_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentActivity activity = requireActivity();
                // A fresh request on every tap, so a permission granted in the meantime is checked
                // again.
                PermissionRequest request = new PermissionRequest();
                request.addPermission(7, true, getString(R.string.storage_prompt));
                // Goes on only when this returns true. Otherwise the tap ends here, and 30468
                // identifies the permission answer to the activity.
                if (request.requestPermissions(activity, 30468)) {
                    Intent intent = new Intent(activity, ConnectActivity.class);
                    // Tells ConnectActivity to open the QR scanner first.
                    intent.putExtra("scanFirst", true);
                    // Started from the activity, so the result arrives in the activity's
                    // onActivityResult and not in this fragment.
                    activity.startActivityForResult(intent, 30464);
                }
            }
        });
        view.findViewById(R.id.create_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also sent to the activity; code 30465 tells its result apart from the receive
                // flow's 30464.
                requireActivity().startActivityForResult(new Intent(getContext(), StartHostActivity.class), 30465);
            }
        });
        view.findViewById(R.id.history_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result is needed, so the fragment starts it directly.
                startActivity(new Intent(getContext(), TransferHistoryActivity.class));
            }
        });
        view.findViewById(R.id.settings_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), SettingActivity.class));
            }
        });
    }
}
