/*
 * Connects the event preview view to ApiController. loadRepertoireDetails shows a progress dialog
 * and sends the EventRequest with the stored login data. On either answer it hides the dialog and
 * calls the view back, unless the view is a Fragment whose views are already gone. The view is
 * given in the constructor and kept for the presenter's whole life; setLayout only passes the call
 * on to it.
 */
package com.mitevel.intensify.fragments.repertoire.preview;

import com.mitevel.intensify.IntensifyApp;
import com.mitevel.intensify.interfaces.BaseView;
import com.mitevel.intensify.interfaces.OnResponseCallback;
import com.mitevel.intensify.managers.StorageManager;
import com.mitevel.intensify.model.repertoire.EventRequest;
import com.mitevel.intensify.model.repertoire.Repertoire;
import com.mitevel.intensify.model.repertoire.RepertoireDetailsResponse;
import com.mitevel.intensify.server.controllers.ApiController;
import com.mitevel.intensify.server.controllers.RequestGenerator;
import com.mitevel.intensify.utils.LogUtil;

/**
 * <p>
 * <b>Loads the details of one event (repertoire) with its show dates and times for the preview</b>
 * </p>
 */
public class RepertoirePreviewFragmentPresenter {

    public static final String TAG = "RepertoirePreviewFragmentPresenter";

    /**
     * Set once in the constructor and never cleared; every callback goes to this view.
     */
    private View view;

    public RepertoirePreviewFragmentPresenter(View v) {
        this.view = v;
    }

    public void setLayout() {
        view.setLayoutData();
    }

    /**
     * The server's repertoire goes to loadRepertoireDetailsSuccess. An event the server does not
     * have (a result other than 1) is handed on as null, which the view answers with the
     * unexpected-error dialog; loadRepertoireDetailsFailure is for a server that could not be reached.
     */
    public void loadRepertoireDetails(EventRequest eventRequest) {
        try {
            view.showProgressDialog(null);
            // The request carries the login data prepared by StorageManager together with the
            // event request.
            ApiController.getInstance().getRepertoireDetails(RequestGenerator.createRequest(eventRequest, StorageManager.getInstance().prepareLoginAuthData(), true), new OnResponseCallback() {
                @Override
                public void onSuccess(Object object) {
                    RepertoireDetailsResponse repertoireDetailsResponse = (RepertoireDetailsResponse) object;
                    // Checked before the progress dialog is hidden, so nothing touches a preview
                    // the user has already left.
                    if (isLeft()) {
                        return;
                    }
                    view.hideProgressDialog();
                    view.loadRepertoireDetailsSuccess(repertoireDetailsResponse.getResult() == 1 ? repertoireDetailsResponse.getData() : null);
                }

                @Override
                public void onFailure() {
                    if (isLeft()) {
                        return;
                    }
                    view.hideProgressDialog();
                    view.loadRepertoireDetailsFailure();
                }
            });
        } catch (Exception e) {
            LogUtil.getInstance(IntensifyApp.getInstance().getApplicationContext()).add(2, TAG, "loadRepertoireDetails ", e);
        }
    }

    /**
     * True when the user left the preview (back) before the answer came: its views are gone, so
     * the answer is dropped.
     */
    private boolean isLeft() {
        // A view that is not a Fragment is never treated as left, so it always gets the answer.
        return view instanceof android.app.Fragment && ((android.app.Fragment) view).getView() == null;
    }

    /**
     * Implemented by the preview screen: one callback for a reached server (its repertoire, or
     * null) and one for a server that could not be reached.
     */
    public interface View extends BaseView {
        void loadRepertoireDetailsSuccess(Repertoire repertoire);

        void loadRepertoireDetailsFailure();
    }
}
