/*
 * Routes screen requests to fragments for the lesson screens of the app. showScreen switches on
 * the screen id and, for lessons and exercises, picks a Fragments kind from element type ids and
 * asks the subclass's createFragment to build it, then shows it with back support. Subclasses also
 * supply debug page filling and whether page statistics are sent. A failure while opening a screen
 * is caught and reported by a toast instead of being thrown on. Back presses not consumed by the
 * current fragment or the back stack need a second press within five seconds to finish the
 * activity.
 */
package com.si.dreamland.activity.navigation;

import android.support.v4.app.FragmentActivity;
import android.widget.Toast;

import com.si.dreamland.R;
import com.si.dreamland.activity.VideoQuestActivity;
import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.fragments.BooksListCodeScanFragment;
import com.si.dreamland.fragments.CodeScanFragmentBase;
import com.si.dreamland.fragments.NavigationFragment;
import com.si.dreamland.fragments.PagesListFragment;
import com.si.dreamland.utils.BooksManager;
import com.si.dreamland.utils.Constants;
import com.si.utils.AnalyticsUtil;
import com.si.utils.DebugUtils;

import java.util.Date;
import java.util.List;

/**
 * Common class to control application activity fragments.
 */
public abstract class CommonScreenManager extends BasicScreenManager {

    // ------------------------------------------------------------
    // CONSTANTS
    // ------------------------------------------------------------

    private final String TAG = CommonScreenManager.class.getSimpleName();

    // ------------------------------------------------------------
    // FIELDS
    // ------------------------------------------------------------

    private Date mBackPressed;

    // ------------------------------------------------------------
    // CONSTRUCTORS
    // ------------------------------------------------------------

    public CommonScreenManager(FragmentActivity activity) {
        super(activity);
    }

    // ------------------------------------------------------------
    // PUBLIC METHODS
    // ------------------------------------------------------------

    @Override
    public void showScreen(Constants.Screens screenId, Object params) {
        // Screen ids without a case here do nothing.
        switch (screenId) {
            case QR_SCREEN: {
                // The fixed string is handed to the scanner as its debug scan code.
                showQRScanner("43255400010005");
                break;
            }

            case LESSON_SCREEN: {
                try {
                    // A params value that is not a TopicPage throws ClassCastException, which the
                    // catch below turns into the open-lesson error.
                    TopicPage topicPage = (TopicPage) params;

                    // The analytics event is skipped on emulators and when the subclass turns
                    // statistics off; it uses the last book's serial and name.
                    if (!DebugUtils.isEmulator() && needPageStatistics()) {
                        AnalyticsUtil.sendEvent(mActivity, "page scanned",
                                BooksManager.getInstance().getLastBook().getSerial(),
                                BooksManager.getInstance().getLastBook().getName(), "");
                    }

                    // The page actually shown is whatever the subclass returns here, which may be
                    // a different page or null.
                    topicPage = fillPageWithDebug(topicPage);

                    // A null page or one without elements gives the no-video toast instead of a
                    // fragment.
                    if (topicPage == null || (topicPage != null && topicPage.getElements().size() == 0)) {
                        Toast.makeText(mActivity, mActivity.getText(R.string.error_no_video_on_page), Toast.LENGTH_LONG).show();
                    } else {
                        NavigationFragment fragment = createPageFragment(topicPage);
                        showFragment(fragment, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mActivity, mActivity.getText(R.string.error_open_lesson), Toast.LENGTH_LONG).show();
                }
                break;
            }

            // params is either a whole TopicPage, whose selected element is used and the page
            // passed on, or a lone element, in which case the page stays null for createFragment.
            case EXERCISE_SCREEN: {
                TopicPage tempPage = null;
                try {
                    PageElementBase pageElementBase;

                    // First, try to get existing
                    if (params instanceof TopicPage) {
                        tempPage = (TopicPage) params;
                        // A selected index outside the element list throws and ends in the
                        // open-exercise error.
                        pageElementBase = tempPage.getElements().get(tempPage.getSelectedElement());
                    } else {
                        pageElementBase = (PageElementBase) params;
                    }

                    if (pageElementBase == null) {
                        throw new Exception("No param for fragment");
                    }

                    boolean useAnimation = true;
                    NavigationFragment fragment = null;
                    // Element type ids map to fragment kinds; for example type 6, 7 or 12 all open
                    // MATHEMATICS, and types 8 to 11 and 13 turn the slide animation off. Any
                    // unlisted id leaves the fragment null.
                    switch (pageElementBase.getTypeId()) {
                        case 1:
                        case 16:
                            fragment = createFragment(Fragments.DICTIONARY, tempPage, pageElementBase);
                            break;

                        case 5: {
                            fragment = createFragment(Fragments.READING, tempPage, pageElementBase);
                            break;
                        }

                        case 6:
                        case 7:
                        case 12:
                            fragment = createFragment(Fragments.MATHEMATICS, tempPage, pageElementBase);
                            break;

                        case 3: {
                            fragment = createFragment(Fragments.INFORMATICS, tempPage, pageElementBase);
                            break;
                        }

                        case 8: {
                            useAnimation = false;
                            fragment = createFragment(Fragments.SENTENCE_COMPOSING, tempPage, pageElementBase);
                            break;
                        }

                        case 9: {
                            useAnimation = false;
                            fragment = createFragment(Fragments.INSERT_WORD, tempPage, pageElementBase);
                            break;
                        }

                        case 10: {
                            useAnimation = false;
                            fragment = createFragment(Fragments.IS_CORRECT, tempPage, pageElementBase);
                            break;
                        }

                        case 11:
                        case 13:
                            useAnimation = false;
                            fragment = createFragment(Fragments.FIND_PAIR, tempPage, pageElementBase);
                            break;

                        case 18:
                        case 20:
                            fragment = createFragment(Fragments.TESTS_SEQUENCE, tempPage, pageElementBase);
                            break;

                        case 22: {
                            fragment = createFragment(Fragments.ANSWER_INPUT, tempPage, pageElementBase);
                            break;
                        }

                        case 25: {
                            // Video quest is shown in its own activity, no fragment needed
                            VideoQuestActivity.launchVideoQuest(mActivity, pageElementBase);
                            // Returning here skips showFragment, so no back stack entry is added
                            // for the video quest.
                            return;
                        }

                        case 24: {
                            fragment = createFragment(Fragments.TESTS_SUBSEQUENCE, tempPage, pageElementBase);
                            break;
                        }

                        default:
                            break;
                    }

                    // Also reached when createFragment returns null for a listed kind.
                    if (fragment == null) {
                        throw new Exception("Unknown fragment!");
                    }

                    showFragment(fragment, true, useAnimation);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mActivity, mActivity.getString(R.string.error_open_exercise), Toast.LENGTH_SHORT).show();
                }
                break;
            }

            case PAGES_LIST_SCREEN: {
                try {
                    // A params value that is not a List fails the cast and gives the open-lesson
                    // error.
                    List<TopicPage> pages = (List<TopicPage>) params;
                    NavigationFragment fragment = PagesListFragment.newInstance(pages);
                    showFragment(fragment, true);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(mActivity, mActivity.getText(R.string.error_open_lesson), Toast.LENGTH_LONG).show();
                }
                break;
            }
        }
    }

    /**
     * Return fragment of current page.
     */
    private NavigationFragment createPageFragment(TopicPage page) {
        // Only the first element decides the grammar case, type 17, and is passed as the
        // fragment's element. Otherwise the scan stops at the first dictionary or type 24 element,
        // so order matters: a page with a type 24 element before a dictionary one gives
        // TESTS_NUMBER_INPUT, the reverse gives LESSON. An empty page would throw at get(0); the
        // lesson case rejects such pages before calling this.
        NavigationFragment fragment;
        // Check for grammar page
        boolean isGrammar = (page.getElements().get(0).getTypeId() == 17);

        if (!isGrammar) {
            boolean isDictionary = false;
            boolean isUkrTests = false;

            for (PageElementBase pageElement : page.getElements()) {
                if (Constants.PageElementType.isDictionary(pageElement.getTypeId())) {
                    isDictionary = true;
                    break;
                }

                if (pageElement.getTypeId() == 24) {
                    isUkrTests = true;
                    break;
                }
            }

            if (isUkrTests) {
                // Multiple tests
                fragment = createFragment(Fragments.TESTS_NUMBER_INPUT, page, null);
            } else if (isDictionary) {
                // Dictionary and sound
                fragment = createFragment(Fragments.LESSON, page, null);
            } else {
                // With neither found, the last book's app type chooses between number input and
                // the balloon screen.
                if (BooksManager.getInstance().getLastBook().getBookAppType() == Constants.AppType.NUMBER_SELECTION.ordinal()) {
                    // Number selection
                    fragment = createFragment(Fragments.NUMBER_INPUT, page, null);
                } else {
                    // Baloon, video content
                    fragment = createFragment(Fragments.BALLOON, page, null);
                }
            }
        } else {
            // Grammar
            fragment = createFragment(Fragments.GRAMMAR, page, page.getElements().get(0));
        }

        return fragment;
    }

    // ------------------------------------------------------------
    // OVERRIDES
    // ------------------------------------------------------------

    /**
     * Process back button event, returns true if event processed
     */
    @Override
    public boolean processBackButton() {
        // The current fragment handles the press first; when it declines and back stack entries
        // exist, false lets the activity pop the stack.
        boolean isProcessed = super.processBackButton();

        if (!isProcessed) {
            if (mActivity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // Normal back pressed
                isProcessed = false;
            } else {
                // Exit pressed
                isProcessed = true;
                Date current = new Date();
                // At the root the first press stores its time and shows the hint; a press at 3000
                // ms after it gives 3000, within 5000, and finishes the activity, while one at
                // 6000 ms only shows the hint again and restarts the window.
                long timeDiff = current.getTime() - (mBackPressed != null ? mBackPressed.getTime() : 0);

                // Show notification, to double-press for exit
                if (mBackPressed != null && timeDiff <= 5000) {
                    mActivity.finish();
                } else {
                    mBackPressed = current;
                    Toast.makeText(mActivity, mActivity.getText(R.string.back_notification), Toast.LENGTH_SHORT).show();
                }
            }
        }

        // True at the root, so the activity does not act on the press itself.
        return isProcessed;
    }

    // ------------------------------------------------------------
    // PROTECTED METHODS
    // ------------------------------------------------------------

    protected boolean showQRScanner(String debugCode) {
        // The scanner is shown without a back stack entry, so it stays the root screen; any
        // Throwable shows a toast, finishes the activity and returns false.
        boolean isOk = true;
        try {
            CodeScanFragmentBase scanFragment = new BooksListCodeScanFragment();
            scanFragment.setDebugScanCode(debugCode);

            showFragment(scanFragment, false);
        } catch (Throwable e) {
            e.printStackTrace();
            Toast.makeText(mActivity, mActivity.getText(R.string.error_open_qr_scanner), Toast.LENGTH_LONG).show();
            mActivity.finish();
            isOk = false;
        }

        return isOk;
    }

    // ------------------------------------------------------------
    // ABSTRACT METHODS
    // ------------------------------------------------------------

    protected abstract TopicPage fillPageWithDebug(TopicPage topicPage);

    /**
     * Decides whether the lesson case sends the page-scanned analytics event.
     */
    protected abstract boolean needPageStatistics();

    /**
     * Kinds that createFragment turns into concrete fragments.
     */
    public enum Fragments {
        LESSON,
        BALLOON,
        INFORMATICS,
        READING,
        DICTIONARY,
        MATHEMATICS,
        SENTENCE_COMPOSING,
        INSERT_WORD,
        FIND_PAIR,
        IS_CORRECT,
        GRAMMAR,
        TESTS_SEQUENCE,
        NUMBER_INPUT,
        ANSWER_INPUT,
        PAGES_LIST,
        TESTS_NUMBER_INPUT,
        TESTS_SUBSEQUENCE
    }

    /**
     * The page is null for an exercise opened from a lone element, and the element is null for
     * page-level fragments other than grammar.
     */
    protected abstract NavigationFragment createFragment(Fragments type, TopicPage page, PageElementBase pageElementBase);
}
