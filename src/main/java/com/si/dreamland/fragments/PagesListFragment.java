/*
 * Shows a topic's pages as a list titled with the current book's name, and opens the lesson screen
 * when a page is tapped. A page whose content is not loaded yet is first filled on a background
 * thread by LoadPageTask, which reads it through the topics and page-elements database services.
 * The page list lives only in a field set by newInstance, so without it the fragment inflates an
 * empty frame instead of the list. onPause cancels a pending load so its result does not open a
 * screen after the fragment has paused.
 */
package com.si.dreamland.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.si.dreamland.R;
import com.si.dreamland.database.PageElementsService;
import com.si.dreamland.database.TopicsService;
import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.BooksManager;
import com.si.dreamland.utils.Constants;

import java.util.List;

public class PagesListFragment extends NavigationFragment {
    /**
     * Set only by newInstance; a null list makes onCreateView fall back to the empty frame.
     */
    private List<TopicPage> mPages;
    /**
     * Kept so onPause can cancel the load; cleared when the load finishes or on pause.
     */
    private LoadPageTask mLoadTask;

    public PagesListFragment() {
    }

    /**
     * The list is stored in a field rather than the arguments Bundle, so a fragment rebuilt
     * through the empty constructor has a null list and shows the empty frame.
     */
    public static PagesListFragment newInstance(List<TopicPage> pages) {
        PagesListFragment fragment = new PagesListFragment();

        fragment.mPages = pages;

        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        if (mPages == null) {
            rootView = inflater.inflate(R.layout.activity_empty_frame, container, false);
        } else {
            rootView = inflater.inflate(R.layout.fragment_pages_list, container, false);
            ((TextView) rootView.findViewById(R.id.txt_title)).setText(BooksManager.getInstance().getLastBook().getName());

            ListView listView = (ListView) rootView.findViewById(R.id.pages_list);

            listView.setAdapter(new PagesAdapter(getContext(), mPages));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    TopicPage page = mPages.get(position);
                    // A page with null or empty elements has not been loaded, so its content is
                    // fetched off the UI thread before the lesson opens.
                    if (page.getElements() == null || page.getElements().size() <= 0) {
                        mLoadTask = new LoadPageTask();
                        mLoadTask.execute(page);
                    } else {
                        mScreenManager.showScreen(Constants.Screens.LESSON_SCREEN, page);
                    }

                }
            });
        }

        return rootView;
    }


    @Override
    public void onPause() {
        if (mLoadTask != null){
            // With cancel(false) the background load may still run to the end, but AsyncTask then
            // calls onCancelled instead of onPostExecute, so no lesson screen is opened.
            mLoadTask.cancel(false);
            mLoadTask = null;
        }
        super.onPause();
    }

    private class LoadPageTask extends AsyncTask<TopicPage, Void, TopicPage> {

        @Override
        protected TopicPage doInBackground(TopicPage... topicPages) {
            TopicsService topicsDb = null;
            PageElementsService elementsDb = null;
            TopicPage page = topicPages[0];
            try {
                topicsDb = AppSettings.getDatabaseManager().getTopicsService();
                elementsDb = AppSettings.getDatabaseManager().getPageElementsService();
                CodeScanFragmentBase.loadPageContent(topicsDb, elementsDb, page);
            } catch (Exception ex) {
                ex.printStackTrace();
                // Null tells onPostExecute to show the open-lesson error toast.
                page = null;
            } finally {
                // Errors while closing are only logged, so they cannot replace a page that loaded
                // successfully.
                try {
                    if (elementsDb != null)
                        elementsDb.close();

                    if (topicsDb != null)
                        topicsDb.close();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            return page;
        }

        @Override
        protected void onPostExecute(TopicPage res) {
            // Cleared first so a finished task is not cancelled again in onPause.
            mLoadTask = null;

            if (res == null) {
                Toast.makeText(getActivity(), getText(R.string.error_open_lesson), Toast.LENGTH_LONG).show();
            } else {
                mScreenManager.showScreen(Constants.Screens.LESSON_SCREEN, res);
            }

        }
    }

    private class PagesAdapter extends BaseAdapter {

        Context mContext;
        List<TopicPage> mDataList;

        public PagesAdapter(Context context, List<TopicPage> data) {
            mContext = context;
            mDataList = data;
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int i) {
            return mDataList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id, so ids follow list order.
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {

            if (view == null) {
                // The context must be an Activity for this cast; here it is the fragment's host.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                view = inflater.inflate(R.layout.item_page, viewGroup, false);
            }

            TopicPage page = mDataList.get(position);
            TextView itemText = (TextView) view.findViewById(R.id.tvText);
            // The localized page word, a space, then the page number.
            itemText.setText(mContext.getString(R.string.page) + " " + page.getPageNumber());

            return view;
        }
    }
}
