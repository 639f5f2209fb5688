/*
 * Builds a tabbed comment dialog around one view binding and leaves fetching and saving to
 * subclasses. When the dialog is created, it asks the current service for the comment through
 * requestComment. The subclass answers by calling loadComment, which fills both tabs on the UI
 * thread. Save reads the edit field and passes it to editComment, using the service that is
 * current at that moment.
 */
package com.synolor.arke.channel.comment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.TabHost;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.synolor.arke.R;
import com.synolor.arke.databinding.DialogCommentBinding;
import com.synolor.arke.util.HumlaServiceProvider;

import se.lublin.humla.IHumlaService;

/**
 * Dialog with a comment (or description): the view tab shows it as HTML, the edit tab edits it.
 * Subclasses ask the service for it and save it.
 */
public abstract class AbstractCommentFragment extends DialogFragment
{
    /**
     * Set in onCreateDialog; loadComment ignores any call that arrives before then.
     */
    private DialogCommentBinding mBinding;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        mBinding = DialogCommentBinding.inflate(LayoutInflater.from(requireContext()));
        TabHost tabHost = mBinding.commentTabhost;
        tabHost.setup();
        tabHost.addTab(tabHost.newTabSpec("View").setIndicator(getString(R.string.comment_view))
                .setContent(R.id.comment_tab_view));
        tabHost.addTab(tabHost.newTabSpec("Edit").setIndicator(getString(R.string.comment_edit))
                .setContent(R.id.comment_tab_edit));
        // Going back to the view tab shows the text as edited so far.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId)
            {
                // Tab ids are the Strings given to newTabSpec above, so the two must stay equal.
                if("View".equals(tabId))
                    showComment(mBinding.commentEdit.getText().toString());
            }
        });

        IHumlaService service = getService();
        // With no service yet, nothing is requested and both tabs stay empty.
        if(service != null)
            requestComment(service);

        return new AlertDialog.Builder(requireContext())
                .setView(mBinding.getRoot())
                .setPositiveButton(R.string.comment_save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Looked up again at click time, because the service seen at creation may
                        // no longer be there.
                        IHumlaService current = getService();
                        if(current != null)
                            editComment(current, mBinding.commentEdit.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private IHumlaService getService()
    {
        // The host activity must implement HumlaServiceProvider; any other host makes this cast
        // throw ClassCastException.
        return ((HumlaServiceProvider) requireActivity()).getService();
    }

    /** Shows the comment that arrived in both tabs; safe to call from any thread. */
    protected void loadComment(String comment)
    {
        if(mBinding == null)
            return;
        // post runs the Runnable on the UI thread, where the WebView and the EditText may be
        // touched.
        mBinding.getRoot().post(new Runnable() {
            @Override
            public void run()
            {
                showComment(comment);
                mBinding.commentEdit.setText(comment);
            }
        });
    }

    private void showComment(String comment)
    {
        // A null base URL and the text/html type make the WebView render the comment as HTML.
        mBinding.commentView.loadDataWithBaseURL(null, comment, "text/html", "utf-8", null);
    }

    public abstract void requestComment(IHumlaService service);

    public abstract void editComment(IHumlaService service, String comment);
}
