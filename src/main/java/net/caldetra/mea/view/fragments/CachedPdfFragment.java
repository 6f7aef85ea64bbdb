/*
 * Shows a document's name and size from the database and makes sure a copy lies in the cache.
 * onStart registers this fragment as the download listener, checks for the cache file, and starts
 * a download only when the file is absent. When the download finishes, the file is checked again
 * to choose between the stored message and the not-loaded message.
 */
package net.caldetra.mea.view.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.refac.FileDownloadController;
import net.caldetra.mea.controll.refac.FileDownloadListener;
import net.caldetra.mea.controll.refac.eFileType;
import net.caldetra.mea.model.greenDao.Document;
import net.caldetra.mea.settings.AppSettings;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.util.localization.L;
import net.caldetra.mea.util.localization.LKey;
import net.caldetra.mea.view.customViews.text.MeaRegularTextView;

/**
 * A document of the programme: its name and size. It is downloaded once from the CMS into the
 * documents cache (FileDownloadController, DOCUMENT); the screen says when it is stored, or that
 * it could not be loaded.
 */
public class CachedPdfFragment extends MeaFragment implements FileDownloadListener {

    private static final String KEY_DOCUMENT_ID = "document_id";
    private static final String KEY_URL = "url";
    private static String mName;

    private View mLayout;
    private String mUrl;

    /** url: where the CMS serves the document; empty for its place under /files/. */
    public static CachedPdfFragment newInstance(long documentId, String url) {
        CachedPdfFragment fragment = new CachedPdfFragment();
        Bundle arguments = new Bundle();
        arguments.putLong(KEY_DOCUMENT_ID, documentId);
        arguments.putString(KEY_URL, url);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayout = inflater.inflate(R.layout.cached_pdf_fragment, container, false);
        mLayout.setBackgroundColor(mColors.getBackgroundColor());
        Document document = mDaoSession.getDocumentDao().load(getArguments().getLong(KEY_DOCUMENT_ID));
        mUrl = getArguments().getString(KEY_URL);
        // An empty or null url falls back to the document's path under /files/. mUrl is set here,
        // before onStart uses it for both the cache check and the download.
        if (!Utils.hasContent(mUrl)) {
            mUrl = "/files/" + document.getDocument_name();
        }
        ((MeaRegularTextView) mLayout.findViewById(R.id.documentName)).setText(document.getDocument_name());
        // A null size counts as 0. Sizes under 1000 show in bytes, for example "999 B"; larger
        // sizes show in rounded kilobytes, so 1499 gives 1 KB and 1500 gives 2 KB.
        long size = document.getDocument_size() == null ? 0 : document.getDocument_size();
        ((MeaRegularTextView) mLayout.findViewById(R.id.documentSize)).setText(size < 1000 ? size + " B" : Math.round(size / 1000f) + " KB");
        return mLayout;
    }

    @Override
    public void onStart() {
        super.onStart();
        enableBackButton();
        // The listener is registered before the download starts, so the finish callback is not
        // missed; onStop removes it again.
        FileDownloadController.INSTANCE.setFileDownloadListener(this);
        if (!showStored()) {
            FileDownloadController.INSTANCE.downloadFileFromCMS(mUrl, eFileType.DOCUMENT, false);
        }
    }

    @Override
    public void onStop() {
        FileDownloadController.INSTANCE.removeFileDownloadListener(this);
        super.onStop();
    }

    @Override
    public void fileDownloadIsFinished() {
        // The callback carries no result, so the file's presence decides the message; the views
        // are touched only while isValidViewState is set.
        if (isValidViewState && !showStored()) {
            ((MeaRegularTextView) mLayout.findViewById(R.id.documentStatus)).setText(L.get(LKey.DOCUMENT_LBL_NOT_LOADED));
        }
    }

    /** Shows whether the document is in the cache; true if it is. */
    private boolean showStored() {
        // The cache file name is the hash code of mUrl, so the same url always maps to the same
        // file.
        boolean stored = new File(AppSettings.rootDir + "/CachedDocuments/" + mUrl.hashCode()).exists();
        MeaRegularTextView status = (MeaRegularTextView) mLayout.findViewById(R.id.documentStatus);
        // When the file is absent the status is cleared, so no earlier text stays on screen.
        status.setText(stored ? L.get(LKey.DOCUMENT_LBL_STORED) : "");
        return stored;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void setName(String name) {
        mName = name;
    }
}
