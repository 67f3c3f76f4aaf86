/*
 * A fragment with a link field, a paste button that fills the field from the clipboard's
 * plain-text clip, and a download button that hands the field's text and the field itself to
 * DownloadfromUrl. onCreate saves the fragment in a static field and takes the hosting activity as
 * the context that onCreateView and the paste listener use. onResume sets the host's title and
 * hides its download button, and onStop shows that button again.
 */
package com.branovel.activity;

import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

import com.branovel.AccountSession;
import com.branovel.R;
import com.branovel.copy.DownloadfromUrl;
import com.branovel.data.AppUtils;

public class PasteLinkFragment extends Fragment {

     View rootView;
     Button btnDownload, btnPaste;
     /**
      * Reassigned on every onCreate, so it refers to the most recently created instance.
      */
     public static PasteLinkFragment instance;
     EditText urlField;
     RelativeLayout downloadLayout;
     private Context context;
     AccountSession accountSession;

    public void reset() {

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        instance = this;
        // Captured before super.onCreate and kept for the fragment's lifetime; used for
        // AccountSession and the clipboard service.
        context = getActivity();
        super.onCreate(savedInstanceState);
    }

    @Override
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView survives view recreation, so the layout is inflated once per fragment object;
        // later calls repeat the lookups and reattach listeners on the same views.
        if (rootView == null) {
            // Inflate the layout for this fragment
            rootView = inflater.inflate(R.layout.frag_copy, container, false);
        }
        accountSession = new AccountSession(context);

        downloadLayout = rootView.findViewById(R.id.down_lay);
         urlField = rootView.findViewById(R.id.edurl);
        btnDownload = rootView.findViewById(R.id.btndownload);
        btnPaste = rootView.findViewById(R.id.btnpaste);
        btnPaste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard =
                        (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

                // The field changes only when a primary clip exists and is described as plain
                // text; otherwise the click does nothing.
                if (clipboard.hasPrimaryClip() &&
                        clipboard.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    // Only the first item of the clip is read.
                    String pasteData = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                    urlField.setText(pasteData);
                }

            }
        });
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = urlField.getText().toString();
                // The field's current text is passed unchanged, whatever it holds.
                new DownloadfromUrl(getActivity(),url , urlField);

            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        // Without a live InitialProgram, none of the host changes or the focus request happen.
        if (InitialProgram.instance != null) {
            InitialProgram.instance.setActionBarTitle("Download From Link");
            InitialProgram.instance.getSupportActionBar().setElevation(AppUtils.dpToPx(4.0F, InitialProgram.instance));
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            InitialProgram.instance.setSelectAllVisible(false);
            InitialProgram.instance.setDownloadButtonVisibility(View.GONE);
        }
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes the hiding done in onResume.
        if (InitialProgram.instance != null) {
            InitialProgram.instance.setDownloadButtonVisibility(View.VISIBLE);
        }
    }

}
