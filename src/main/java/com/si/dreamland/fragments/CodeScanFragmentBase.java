/*
 * Shows a live camera preview, reads QR codes from its frames and opens the lesson or page list
 * that a code maps to. Preview frames go from the camera helper's listener into a background
 * ScannerThread that runs zbar. A code is only accepted after it is decoded in two frames. An
 * accepted code is posted to the UI thread, where an AsyncTask looks it up in the books and pages
 * databases and then navigates. The mQRProcessed flag stops frames from being taken in while a
 * code is being handled, and mLastScan holds off new frames for two seconds after each accepted
 * code. Subclasses supply the layout and UI, plus hooks that may take over a code in the
 * background or after the lookup. Call order matters: onResume starts the camera once permission
 * is granted, onPreviewStarted creates the scanner thread, and onPause releases the camera and
 * cancels both workers.
 */
package com.si.dreamland.fragments;

import android.Manifest;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.si.dreamland.R;
import com.si.dreamland.camera.Camera2APIPreviewFragment;
import com.si.dreamland.camera.CameraPreview;
import com.si.dreamland.camera.PreviewError;
import com.si.dreamland.camera.PreviewHelper;
import com.si.dreamland.camera.PreviewHelperListener;
import com.si.dreamland.database.BooksService;
import com.si.dreamland.database.PageElementsService;
import com.si.dreamland.database.PagesService;
import com.si.dreamland.database.TopicsService;
import com.si.dreamland.dataobjects.BookDescription;
import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.utils.AppSettings;
import com.si.dreamland.utils.BooksManager;
import com.si.dreamland.utils.Constants;
import com.si.utils.DebugUtils;
import com.si.utils.PermissionUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.sourceforge.zbar.Config;
import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

/**
 * This is basic class for showing camera preview and decoding barcodes
 *
 */
public abstract class CodeScanFragmentBase extends NavigationFragment
{
    private static final int SCAN_TRIES = 1;
    /**
     * enqueueImage drops the oldest frames until fewer than this many are waiting, so at most two
     * frames are ever queued.
     */
    private static final int MAX_SCAN_QUEUE_SIZE = 2;
    /**
     * Minimum gap after a confirmed scan before frames are taken again, and the scanner thread's
     * sleep time while a code is being handled.
     */
    private static final long SCAN_INTERVAL = 2000;//ms
    /**
     * Reset value for the frame countdown in shouldSkip; with 1, every frame passes while the
     * queue holds at most one image.
     */
    private static final int DEFAULT_SCAN_INTERVAL = 1;

    /**
     * zbar scans frames in this format, so preview frames in any other format are converted to it
     * first.
     */
    public static final String Y800 = "Y800";

    private static final String TAG = CodeScanFragmentBase.class.getSimpleName();

    private FrameLayout mPreviewSurface;
    private PreviewHelper mCameraPreview;
    /**
     * True when no scanned code is being handled. Frames are only accepted while it is true.
     * codeRecognized sets it to false when a lookup starts, and onPostExecute, releaseCamera,
     * onResume and setQRProcessed set it back.
     */
    private boolean mQRProcessed = true;
    /**
     * True from onPreviewStarted until releaseCamera; frames arriving outside that window are
     * ignored.
     */
    private boolean mPreviewing = false;
    private TextView mScanResultTextView;
    private ScannerThread mScannerThread;
    /**
     * Written by the scanner thread and possibly rewritten by checkForPublisherExceptions during
     * the lookup; QRHandler reads this field rather than its own params.
     */
    private String mLastScannedCode = "";
    /**
     * Time of the last confirmed scan; null until the first one, which lets the first frame
     * through.
     */
    private Date mLastScan;//to save time of last scan
    /**
     * Counts how often each code was decoded since the last confirmed scan; only the scanner
     * thread reads or changes it after creation.
     */
    private HashMap<String, Integer> mJitterCodes;
    private ImageScanner mScanner;
    private QRHandler mQRInfoLoader;
    protected BookDescription mLastActiveBook;
    private ImageView mLightButton;
    private boolean mLightOn;
    /**
     * Non-null only when a landing code matched a book with pages; onPostExecute then shows the
     * page list instead of a lesson.
     */
    private List<TopicPage> mExceptionPages;
    /**
     * When running on an emulator, onResume feeds this code straight to codeRecognized instead of
     * starting the camera.
     */
    private String mDebugPageCode;
    /**
     * After the first permission request, later resumes go straight to startCamera, which checks
     * again without asking.
     */
    private boolean mWasPermissionsRequest;

    static
    {
        // Loaded once when the class is initialised, before any ImageScanner is created.
        System.loadLibrary("iconv");
    }

    /**
     * Called when the Fragment will create it's UI.
     *
     * @param   inflater LayoutInflater instance.
     * @return  The root view of the Fragment layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView;
        // When the fragment is not attached, only an empty frame is inflated, so the scanner and
        // view fields stay null.
        if (getActivity() == null)
        {
            rootView = inflater.inflate(R.layout.activity_empty_frame, container, false);
        }
        else
        {
            BooksManager.restoreLocaleToSystem(getActivity());
            rootView = inflater.inflate(getLayoutId(), container, false);

            // setup scanner
            mScanner = new ImageScanner();
            // Density 2 makes zbar scan every second pixel row and column, which cuts the work per
            // frame.
            mScanner.setConfig(0, Config.X_DENSITY, 2);
            mScanner.setConfig(0, Config.Y_DENSITY, 2);
            // Config 0 applies to all symbologies: all are disabled first, and then only QR is
            // enabled.
            mScanner.setConfig(0, Config.ENABLE, 0);
            mScanner.setConfig(Symbol.QRCODE, Config.ENABLE, 1);

            mJitterCodes = new HashMap<>();
            mPreviewSurface = (FrameLayout) rootView.findViewById(R.id.cameraPreview);
            mScanResultTextView = (TextView) rootView.findViewById(R.id.scanner_ticket_name);
            mScanResultTextView.setMovementMethod(new ScrollingMovementMethod());
            mLightButton = (ImageView) rootView.findViewById(R.id.scanner_light_button);
            mLightButton.setOnClickListener(new LightClickListener());
            rootView.findViewById(R.id.scanner_go3d).setVisibility(View.GONE);
            initUI(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The emulator path bypasses both the camera and the permission check; setting mLastScan
        // also starts the two-second hold-off.
        if (DebugUtils.isEmulator() && !TextUtils.isEmpty(mDebugPageCode))
        {
            mLastScan = new Date();
            codeRecognized(mDebugPageCode);
        }
        else
        {
            mQRProcessed = true;
            // This is a resume after a permission dialog, so the camera is started without asking
            // again.
            if (mWasPermissionsRequest)
            {
                startCamera();
            }
            else
            {
                // 13 is the camera permission request code
                if (PermissionUtils.checkAndAskPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 13, true))
                {
                    startCamera();
                }
                else
                {
                    mWasPermissionsRequest = true;
                }
            }
        }
    }

    @Override
    public void onPause()
    {
        releaseCamera();
        // Cancelling the lookup keeps onPostExecute from navigating after the pause; releaseCamera
        // has already reset mQRProcessed.
        if (mQRInfoLoader != null)
        {
            mQRInfoLoader.cancel(true);
            mQRInfoLoader = null;
        }
        if (mScannerThread != null)
        {
            // cancel only sets a flag, so the thread exits at its next loop check. Because the
            // field is cleared, the next onPreviewStarted creates a fresh thread.
            mScannerThread.cancel();
            mScannerThread = null;
        }
        super.onPause();
    }

    protected abstract int getLayoutId();
    protected abstract void initUI(View root);
    protected abstract boolean onBgCodeProcess(String pageQr);
    protected abstract boolean onPostProcess(TopicPage fetchedModel);

    public void setDebugScanCode(String code)
    {
        mDebugPageCode = code;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        // startCamera runs whatever the user answered. It checks the permission again and, if it
        // was denied, reports CameraNotOpened, which finishes the activity.
        if (requestCode == 13)
        {
            startCamera();
        }
    }

    private void releaseCamera()
    {
        mPreviewing = false;
        if (mCameraPreview != null)
        {
            mCameraPreview.stopPreview();
            mCameraPreview = null;
        }
        mQRProcessed = true;
    }

    private void startCamera()
    {
        // The guard stops a second preview when both onResume and the permission result call this
        // method.
        if (mCameraPreview == null)
        {
            if (!PermissionUtils.checkAndAskPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, 13, false))
            {
                mPreviewListener.onError(PreviewError.CameraNotOpened);
            }
            else
            {
                // API 23 and later use the Camera2-based preview, and older devices use
                // CameraPreview; both are driven through the PreviewHelper interface.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    Camera2APIPreviewFragment frag = new Camera2APIPreviewFragment();
                    frag.setActivity(getActivity());
                    mCameraPreview = frag;
                }
                else
                {
                    mCameraPreview = new CameraPreview(getActivity());
                }
                // Frames and errors come back through mPreviewListener.
                mCameraPreview.startPreview(mPreviewListener, mPreviewSurface);
            }
        }
    }

    /**
     * Runs on the UI thread. If processCodeScannedUI takes the code, no lookup is started and
     * mQRProcessed stays true, so scanning goes on once the two-second hold-off ends.
     */
    protected void codeRecognized(String codeText)
    {
        mLastScannedCode = codeText;
        mScanResultTextView.setText(mLastScannedCode);
        if (!processCodeScannedUI(mLastScannedCode))
        {
            // Clearing the flag stops frames from being queued and makes the scanner thread sleep
            // for SCAN_INTERVAL until the lookup ends.
            mQRProcessed = false;
            mQRInfoLoader = new QRHandler();
            mQRInfoLoader.execute(mLastScannedCode);
        }
    }

    /**
     * Default hook: the code is never handled in the UI, so every code goes to the database
     * lookup.
     */
    protected boolean processCodeScannedUI(String code)
    {
        return false;
    }

    /**
     * The method must be called after the assync action over scanned code finished.
     */
    protected void setQRProcessed()
    {
        // When onPostProcess returns true, onPostExecute does not reset the flag, so this call is
        // the only way to resume scanning before the next onResume or camera release.
        mQRProcessed = true;
    }

    /**
     * Loads topic with given page, and create objects from all page elements, bound them to the page.
     * @param topicsDb Topics im Page.
     * @param elementsDb elemnets in page.
     * @param aPage Fully filled Page
     * @throws IOException On DB error.
     */
    public static void loadPageContent(TopicsService topicsDb, PageElementsService elementsDb, TopicPage aPage) throws IOException
    {
        // Opens both services but leaves them open, so the caller must close them. The elements
        // are appended to the page's existing list, and each one is tagged with the page's QR
        // code.
        long start = System.currentTimeMillis();
        topicsDb.open();
        aPage.setTopic(topicsDb.getTopicByNumberAndBook(aPage.getTopicNumber(),
                aPage.getBookId()));

        elementsDb.open();
        List<PageElementBase> pageElements = aPage.getElements();

        pageElements.addAll(elementsDb.getElementsByPageAndTopic(aPage.getPageNumber(), aPage.getTopicNumber(),
                aPage.getBookId()));
        for(PageElementBase pgElement : pageElements)
        {
            pgElement.setPageQRCode(aPage.getQrCode());
        }
        // The elapsed load time in milliseconds is logged at error level.
        Log.e(TAG, "DB load time:"+ (System.currentTimeMillis() - start));
    }

    private class QRHandler extends AsyncTask<String, Void, TopicPage>
    {
        /**
         * Kept as a field because checkLandingException replaces it and onPostExecute reads the
         * field, not its argument.
         */
        private TopicPage mScannedPage;
        private boolean mFailed;

        @Override
        protected TopicPage doInBackground(String... params)
        {
            // The shared field is read here, not params[0], so any rewrite by
            // checkForPublisherExceptions is seen by the lookups below.
            Log.d(TAG, "Process code" + mLastScannedCode);
            // check if scanned code recognized as mapping page
            PagesService pagesDb = null;
            TopicsService topicsDb = null;
            PageElementsService elementsDb = null;
            BooksService booksDb = null;
            mScannedPage = null;
            // Cleared on each run so that landing pages from an earlier scan cannot send the user
            // to the page list.
            mExceptionPages = null;
            try
            {
                String bookPart = BooksManager.getBookSerialFromCode(mLastScannedCode);
                bookPart = checkForPublisherExceptions(bookPart);
                // If a subclass takes the code here, all database lookups are skipped, and the
                // result is null with no failure flag.
                if (!onBgCodeProcess(mLastScannedCode))
                {
                    booksDb = AppSettings.getDatabaseManager().getBooksService();
                    booksDb.open();
                    // The active book is set from the book serial even when no page matches the
                    // full code.
                    mLastActiveBook = booksDb.getBookByQR(bookPart);
                    pagesDb = AppSettings.getDatabaseManager().getPagesService();
                    pagesDb.open();
                    mScannedPage = pagesDb.getPageByQR(mLastScannedCode);
                    if (mScannedPage != null)
                    {
                        topicsDb = AppSettings.getDatabaseManager().getTopicsService();
                        elementsDb = AppSettings.getDatabaseManager().getPageElementsService();
                        loadPageContent(topicsDb, elementsDb, mScannedPage);
                    }
                    else
                    {
                        // Runs only when the full code matches no page; its return value is not
                        // used.
                        checkLandingException(pagesDb, booksDb);
                    }
                }
            }
            catch (SQLException | IOException e)
            {
                e.printStackTrace();
                mFailed = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                // Closes each service that was obtained; if one close throws, the closes after it
                // are skipped.
                try
                {
                    if (pagesDb != null)
                    {
                        pagesDb.close();
                    }
                    if (elementsDb != null)
                    {
                        elementsDb.close();
                    }
                    if (topicsDb != null)
                    {
                        topicsDb.close();
                    }
                    if (booksDb != null)
                    {
                        booksDb.close();
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            return mScannedPage;
        }

        @Override
        protected void onPostExecute(TopicPage res)
        {
            // Cleared first, so that a later onPause has nothing to cancel.
            mQRInfoLoader = null;
            // If the subclass consumes the result, neither the toast nor navigation happens and
            // mQRProcessed is left false.
            if (!onPostProcess(mScannedPage))
            {
                // mFailed takes precedence, so a database error shows the open-lesson error even
                // if a page was found.
                if (mScannedPage == null || mFailed)
                {
                    Toast.makeText(getActivity(), getText(mFailed ? R.string.error_open_lesson : R.string.error_page_not_found), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    // landing codes show the list of pages, otherwise the scanned lesson
                    BooksManager.getInstance().setAppLocaleToCurrentBook(getActivity());
                    if(mExceptionPages == null)
                    {
                        mScreenManager.showScreen(Constants.Screens.LESSON_SCREEN, mScannedPage);
                    }
                    else
                    {
                        mScreenManager.showScreen(Constants.Screens.PAGES_LIST_SCREEN, mExceptionPages);
                    }
                }
                mQRProcessed = true;
            }
        }

        private boolean checkLandingException(PagesService pagesDb, BooksService booksDb)
        {
            int lastSlashPos = mLastScannedCode.lastIndexOf("/");
            if (mLastScannedCode.startsWith("http://") && (lastSlashPos != -1))
            {
                // TODO fix hardcode of Book QR
                String bookCode = mLastScannedCode.substring(lastSlashPos + 1);
                if (bookCode.equals("9920240052"))
                {
                    bookCode = "996324003";
                }
                List<String> enabledBooks = new ArrayList<>();
                enabledBooks.add("996324003");
                if (enabledBooks.contains(bookCode))
                {
                    mLastActiveBook = booksDb.getBookByQR(bookCode);
                    if (mLastActiveBook != null)
                    {
                        // The pages are sorted by page number, and the first one becomes
                        // mScannedPage so that onPostExecute takes the success branch.
                        mExceptionPages = pagesDb.getAllPagesForBook(mLastActiveBook.getBookId());
                        if (mExceptionPages != null && mExceptionPages.size() > 0)
                        {
                            // sort pages by page number
                            Collections.sort(mExceptionPages, new Comparator<TopicPage>()
                            {
                                @Override
                                public int compare(TopicPage topicPage, TopicPage otherPage)
                                {
                                    return topicPage.getPageNumber() - otherPage.getPageNumber();
                                }
                            });
                            mScannedPage = mExceptionPages.get(0);
                        }
                        else
                        {
                            // An empty page list is reset to null, so mScannedPage stays null and
                            // the page-not-found toast is shown.
                            mExceptionPages = null;
                        }
                    }
                }
            }
            // Always returns false; the only caller ignores it.
            return false;
        }
    }

    /**
     * Publisher specific handling of QR codes: for book 992024005 the book code is replaced with 9920240052
     * and the topic part of the code is derived from the page number (last 4 digits) using the table below.
     *
     * @param bookPart book serial extracted from the scanned code
     * @return the book serial to use
     */
    private String checkForPublisherExceptions(String bookPart)
    {
        // Every occurrence of the old serial in the code is replaced. The topic is then looked up
        // from the last four characters. For example, a code ending in 0025 gives page 25, which
        // falls in the range 24–27, so the code becomes 9920240052 + 0002 + 0025. Pages outside
        // 18–213 keep the code with only the serial replaced.
        if("992024005".contentEquals(bookPart))
        {
            mLastScannedCode = mLastScannedCode.replace("992024005", "9920240052");
            bookPart = "9920240052";
            // parseInt throws on non-digit characters; doInBackground's general catch logs this
            // without setting mFailed.
            String pageStr = mLastScannedCode.substring(mLastScannedCode.length()-4);//get last 4 digits, page number
            int pageNum = Integer.parseInt(pageStr);
            class TopicConvert
            {
                public int mFirstPage;
                public int mLastPage;
                public String mTopic;

                public TopicConvert(int firstPg, int lastPg, String topic)
                {
                    mFirstPage = firstPg;
                    mLastPage = lastPg;
                    mTopic = topic;
                }
            }
            // The ranges are contiguous and do not overlap from 18 to 213, so at most one matches
            // and the loop stops at it.
            ArrayList<TopicConvert> convertList = new ArrayList<>();
            convertList.add(new TopicConvert(18,23, "0001"));
            convertList.add(new TopicConvert(24,27, "0002"));
            convertList.add(new TopicConvert(28,31, "0003"));
            convertList.add(new TopicConvert(32,33, "0004"));
            convertList.add(new TopicConvert(34,35, "0005"));
            convertList.add(new TopicConvert(36,39, "0006"));
            convertList.add(new TopicConvert(40,43, "0007"));
            convertList.add(new TopicConvert(44,47, "0008"));
            convertList.add(new TopicConvert(48,51, "0009"));
            convertList.add(new TopicConvert(52,55, "0010"));
            convertList.add(new TopicConvert(56,59, "0011"));
            convertList.add(new TopicConvert(60,65, "0012"));
            convertList.add(new TopicConvert(66,71, "0013"));
            convertList.add(new TopicConvert(72,77, "0014"));
            convertList.add(new TopicConvert(78,83, "0015"));
            convertList.add(new TopicConvert(84,89, "0016"));
            convertList.add(new TopicConvert(90,95, "0017"));
            convertList.add(new TopicConvert(96,101, "0018"));
            convertList.add(new TopicConvert(102,105, "0019"));
            convertList.add(new TopicConvert(106,109, "0020"));
            convertList.add(new TopicConvert(110,113, "0021"));
            convertList.add(new TopicConvert(114,115, "0022"));
            convertList.add(new TopicConvert(116,119, "0023"));
            convertList.add(new TopicConvert(120,121, "0024"));
            convertList.add(new TopicConvert(122,125, "0025"));
            convertList.add(new TopicConvert(126,129, "0026"));
            convertList.add(new TopicConvert(130, 133, "0027"));
            convertList.add(new TopicConvert(134, 137, "0028"));
            convertList.add(new TopicConvert(138, 143, "0029"));
            convertList.add(new TopicConvert(144, 149, "0030"));
            convertList.add(new TopicConvert(150, 155, "0031"));
            convertList.add(new TopicConvert(156, 161, "0032"));
            convertList.add(new TopicConvert(162, 165, "0033"));
            convertList.add(new TopicConvert(166, 171, "0034"));
            convertList.add(new TopicConvert(172, 177, "0035"));
            convertList.add(new TopicConvert(178, 183, "0036"));
            convertList.add(new TopicConvert(184, 195, "0037"));
            convertList.add(new TopicConvert(196, 199, "0038"));
            convertList.add(new TopicConvert(200, 203, "0039"));
            convertList.add(new TopicConvert(204, 207, "0040"));
            convertList.add(new TopicConvert(208, 211, "0041"));
            convertList.add(new TopicConvert(212, 213, "0042"));
            for(TopicConvert topic : convertList)
            {
                if((pageNum >= topic.mFirstPage) && (pageNum <= topic.mLastPage))
                {
                    mLastScannedCode = bookPart + topic.mTopic + pageStr;
                    break;
                }
            }
        }
        return bookPart;
    }

    PreviewHelperListener mPreviewListener = new PreviewHelperListener()
    {
        @Override
        public void onPreviewImageReady(final byte[] data, int width, int height, final String format)
        {
            Log.d(TAG, "onPreviewImageReady");
            // A frame is taken only while the preview runs, no code is being handled, and at least
            // 2000 ms have passed since the last confirmed scan. For example, after a scan
            // confirmed at time t, frames are dropped until t + 2000.
            if (mPreviewing && mQRProcessed && (mLastScan == null || new Date().getTime() - mLastScan.getTime() >= SCAN_INTERVAL))
            {
                Log.d(TAG, "Img size:" + width + "x" + height + ", buffer size:" + data.length);
                Image photo = new Image(width, height, format);
                photo.setData(data);
                if (!format.equals(Y800))
                {
                    // convert returns a new Image, so photo is reassigned.
                    photo = photo.convert(Y800);
                }
                mScannerThread.enqueueImage(photo);
            }
        }

        @Override
        public void onPreviewStarted(View videoPlayer)
        {
            Log.d(TAG, "onPreviewStarted");
            // This flag, together with mQRProcessed, gates onPreviewImageReady.
            mPreviewing = true;
            mScanResultTextView.setText("");

            // If the preview restarts without a pause, the running scanner thread is reused.
            if(mScannerThread == null)
            {
                mScannerThread = new ScannerThread();
                mScannerThread.start();
            }
        }

        @Override
        public void onError(PreviewError error)
        {
            Log.e(TAG, "onError - " + error);
            switch (error)
            {
            case CameraNotOpened:
                Toast.makeText(getActivity(), getText(R.string.camera_open_failed_c), Toast.LENGTH_LONG).show();
                // Without a camera the screen cannot work, so the hosting activity is closed.
                getActivity().finish();
                break;

            case AutoFocusFailed:
                Toast.makeText(getActivity(), getActivity().getText(R.string.auto_focus_failed_c),
                        Toast.LENGTH_SHORT).show();
                break;

            default:
                break;
            }
        }
    };

    /**
     * Converts the frame bytes to ARGB pixels with convertYUV420_NV21toRGB8888 and writes them as
     * a PNG at quality 100; any error is logged and swallowed.
     */
    private void data2file(Image data, String path)
    {
        try
        {
            long start = System.currentTimeMillis();
            int nPixLen = data.getWidth() * data.getHeight();

            int[] bmpPixels = convertYUV420_NV21toRGB8888(data.getData(), data.getWidth(), data.getHeight());
            Bitmap bitmap = Bitmap.createBitmap(bmpPixels, data.getWidth(), data.getHeight(), Bitmap.Config.ARGB_8888);
            FileOutputStream fOut = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            if(fOut != null)
            {
                fOut.close();
            }
            Log.e(TAG, "File written:" + path + ", size:" + data.getData().length);
            Log.e(TAG, "Processing time(ms):" + Long.toString(System.currentTimeMillis() - start));
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Converts YUV frame data to ARGB pixels, processing 2x2 pixel blocks.
     */
    public static int[] convertYUV420_NV21toRGB8888(byte [] yuv, int width, int height)
    {
        // The first width*height bytes are luma, followed by one pair of chroma bytes for each 2x2
        // block. i moves two pixels at a time and writes both the current row and the row below;
        // at the end of a row it skips a further width. For example, with width 4: i=0 writes 0,
        // 1, 4 and 5; i=2 writes 2, 3, 6 and 7, then jumps to 6, and the loop step brings it to 8,
        // the start of row three.
        int size = width*height;
        int offset = size;
        int u, v, y1, y2, y3, y4;
        int[] pixels = new int[size];
        // i percorre os Y and the final pixels
        // k percorre os pixles U e V
        for(int i=0, k=0; i < size-2 && k < size-2; i+=2, k+=2)
        {
            y1 = yuv[i ]&0xff;
            y2 = yuv[i+1 ]&0xff;
            y3 = yuv[width+i ]&0xff;
            y4 = yuv[width+i+1]&0xff;

            u = yuv[offset + k ]&0xff;
            v = yuv[offset + k + 1]&0xff;
            // Centres both chroma values on zero, as the conversion formula expects.
            u = u-128;
            v = v-128;

            pixels[i ] = convertYUVtoRGB(y1, u, v);
            pixels[i+1] = convertYUVtoRGB(y2, u, v);
            pixels[width+i ] = convertYUVtoRGB(y3, u, v);
            pixels[width+i+1] = convertYUVtoRGB(y4, u, v);

            if (i!=0 && (i+2)%width==0)
                i+=width;
        }
        return pixels;
    }

    private static int convertYUVtoRGB(int y, int u, int v)
    {
        int r,g,b;

        r = y + (int)(1.370705f*v);
        g = y - (int)(0.344f*u + 0.714f*v);
        b = y + (int)(1.732446f*u);
        // Each channel is clamped to 0–255 before packing. Alpha is fully opaque, b goes in bits
        // 16–23, g in bits 8–15 and r in the low byte.
        r = r>255? 255 : r<0 ? 0 : r;
        g = g>255? 255 : g<0 ? 0 : g;
        b = b>255? 255 : b<0 ? 0 : b;
        return 0xff000000 | (b<<16) | (g<<8) | r;
    }

    /**
     * Single consumer of the frames queued by onPreviewImageReady, decoding them off the UI
     * thread.
     */
    private class ScannerThread extends Thread
    {
        private ConcurrentLinkedQueue<Image> mImagesQueue = new ConcurrentLinkedQueue<>();
        /**
         * Frame countdown used by shouldSkip; the frame that brings it to zero or below is
         * accepted.
         */
        private int mFramesSkipped = DEFAULT_SCAN_INTERVAL;
        /**
         * volatile, so a cancel issued on the UI thread is seen by the loop on this thread.
         */
        private volatile boolean mCancelled;

        public ScannerThread()
        {
            // Starts below normal priority; it is raised when a known code is decoded again and
            // lowered each time the queue runs empty.
            setPriority(Thread.NORM_PRIORITY - 1);
        }

        public void cancel()
        {
            mCancelled = true;
        }

        @Override
        public void run()
        {
            while(!mCancelled)
            {
                if(mImagesQueue.size() != 0)
                {
                    Log.d(TAG, "process enqueued Image, queue size:" + mImagesQueue.size());
                    //too many images in queue -> queue to latest
                    while(mImagesQueue.size() > 1)
                    {
                        mImagesQueue.poll();
                    }

                    Image photo = mImagesQueue.poll();
                    if (photo == null)
                    {
                        continue;
                    }
                    Log.d(TAG, "photo.size=" + photo.getData().length + ",width=" + photo.getWidth() + ",height=" + photo.getHeight());

                    try
                    {
                        int result = mScanner.scanImage(photo);
                        // A non-zero result means at least one symbol was decoded; results are
                        // ignored once the thread is cancelled.
                        if (result != 0 && !mCancelled)
                        {
                            SymbolSet syms = mScanner.getResults();
                            for (Symbol sym : syms)
                            {
                                String code = sym.getData();
                                // Confirmation: the first sighting stores 1, and the second brings
                                // the count to 2, which accepts the code. A code must therefore be
                                // decoded in two scanned frames, and the map is emptied on
                                // acceptance.
                                if (mJitterCodes.containsKey(code))
                                {
                                    Integer timesScanned = mJitterCodes.get(code);
                                    Log.d("Scanned barcode", code + " num scans:" + timesScanned);

                                    timesScanned++;
                                    if (timesScanned > 0)
                                    {
                                        setPriority(Thread.NORM_PRIORITY + 1);
                                    }
                                    if (timesScanned > 1)
                                    {
                                        Log.d("PreviewCallback", "Ticket scan confirmed");
                                        // Ticket scan confirmed
                                        mJitterCodes.clear();
                                        Log.d("PreviewCallback", "Before check scan time");
                                        mJitterCodes.clear();
                                        mLastScannedCode = code;
                                        // Setting the time starts the two-second hold-off in
                                        // onPreviewImageReady.
                                        mLastScan = new Date();

                                        if(!mCancelled)
                                        {
                                            // codeRecognized touches views, so it is posted to the
                                            // UI thread; it reads mLastScannedCode when it runs.
                                            getActivity().runOnUiThread(new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    codeRecognized(mLastScannedCode);
                                                }
                                            });
                                        }
                                        // Moves on to the next symbol in the same result set.
                                        continue;
                                    }

                                    mJitterCodes.put(code, timesScanned);
                                }
                                else
                                {
                                    mJitterCodes.put(code, 1);
                                }
                            }
                        }
                    }
                    catch(Throwable ex){ex.printStackTrace();}
                }
                else
                {
                    Log.d(TAG, "Go sleep, Images queue size:" + mImagesQueue.size());
                    try
                    {
                        setPriority(Thread.NORM_PRIORITY - 1);
                        // Polls every 30 ms while idle, but waits SCAN_INTERVAL while a code is
                        // being handled. An interrupted sleep ends the thread.
                        Thread.sleep(mQRProcessed ? 30 : SCAN_INTERVAL);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        break;
                    }
                }
            }
        }

        public void enqueueImage(Image previewImg)
        {
            // A frame is dropped if the thread is cancelled, the countdown says skip, or the image
            // is null.
            if(!mCancelled && !shouldSkip() && previewImg != null)
            {
                while(mImagesQueue.size() >= MAX_SCAN_QUEUE_SIZE)
                {
                    mImagesQueue.poll();
                }
                mImagesQueue.add(previewImg);
            }
        }

        //skip images if CPU is under heavy load (skip more frames if queue is there already were skipped)
        private boolean shouldSkip()
        {
            // The counter is decremented; when it reaches zero the frame passes and the counter
            // resets to the queue size if it exceeds 1, or to 1 otherwise. For example, with two
            // frames queued the counter becomes 2, so the next frame is skipped and the one after
            // it passes.
            boolean result = true;
            --mFramesSkipped;
            Log.d(TAG, "shouldSkip, mFramesSkipped:" + mFramesSkipped+", queue size:"+mImagesQueue.size());
            if(mFramesSkipped <= 0)
            {
                mFramesSkipped = mImagesQueue.size() > 1 ? mImagesQueue.size() : DEFAULT_SCAN_INTERVAL;
                result = false;
            }
            return result;
        }
    }

    private class LightClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View v)
        {
            // Without an active preview, the click does nothing.
            if(mCameraPreview != null)
            {
                boolean doTurnOn = mLightOn ? false : true;
                // The state and icon change only if the torch call succeeds; otherwise a toast is
                // shown and the state stays as it was.
                if(mCameraPreview.setFlashTorch(doTurnOn))
                {
                    mLightOn = doTurnOn;
                    if(mLightOn)
                    {
                        mLightButton.setImageResource(R.drawable.light_on);
                    }
                    else
                    {
                        mLightButton.setImageResource(R.drawable.light_off);
                    }
                }
                else
                {
                    Toast.makeText(getActivity(), getText(R.string.flash_open_failed_c), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

}
