/*
 * Routes navigation for this app. showScreen handles the QR screen itself and forwards every other
 * screen to CommonScreenManager. createFragment turns a fragment kind, plus a topic page or page
 * element, into the matching fragment, mixing this app's fragments with the shared library's. Page
 * statistics are always requested, and on an emulator a missing page is replaced by a generated
 * test page.
 */
package com.quarevel.bookshelf.utils;

import com.quarevel.bookshelf.fragments.BalloonFragment;
import com.quarevel.bookshelf.fragments.DictionaryFragment;
import com.quarevel.bookshelf.fragments.InformaticsFragment;
import com.quarevel.bookshelf.fragments.LessonFragment;
import com.quarevel.bookshelf.fragments.ReadingFragment;
import com.si.dreamland.activity.navigation.CommonScreenManager;
import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.fragments.NavigationFragment;
import com.si.dreamland.fragments.NumberExerciseSelector;
import com.si.dreamland.fragments.NumberTestsSelector;
import com.si.dreamland.fragments.exercise.FindPairFragmentBase;
import com.si.dreamland.fragments.exercise.GrammarFragmentBase;
import com.si.dreamland.fragments.exercise.InsertWordFragment;
import com.si.dreamland.fragments.exercise.IsCorrectFragmentBase;
import com.si.dreamland.fragments.exercise.MathematicsFragmentBase;
import com.si.dreamland.fragments.exercise.SentenceComposingFragment;
import com.si.dreamland.fragments.exercise.SequencesFragment;
import com.si.dreamland.fragments.exercise.TestsSequenceFragment;
import com.si.dreamland.utils.AppTestingUtils;
import com.si.dreamland.utils.BooksManager;
import com.si.dreamland.utils.Constants;
import com.si.utils.DebugUtils;

public class QuareVelScreenManager extends CommonScreenManager{
    private final String TAG = QuareVelScreenManager.class.getSimpleName();


    /**
     * Passes null to the single-argument base constructor; nothing else is set up here.
     */
    public QuareVelScreenManager(){
        super(null);
    }


    @Override
    public void showScreen(Constants.Screens screen, Object data) {
        switch (screen){
            // Only QR_SCREEN is intercepted: it opens the scanner with a fixed version string and
            // ignores data. Any other screen goes to the base implementation together with its
            // data.
            case QR_SCREEN: {
                String version = "99031600200010006";
                showQRScanner(version);
                break;
            }
            default: {
                super.showScreen(screen, data);
                break;
            }
        }
    }

    @Override
    protected NavigationFragment createFragment(Fragments fragment, TopicPage page, PageElementBase data) {
        // Starts as null, and stays null for any fragment kind without a case below. It is also
        // null when the informatics or reading factory rejects the element type.
        NavigationFragment result = null;
        // Lesson, balloon, dictionary and the two number selectors are built from the page; every
        // other case is built from the page element.
        switch(fragment){
            case LESSON: {
                result = LessonFragment.newInstance(page);
                break;
            }
            case BALLOON: {
                result = BalloonFragment.newInstance(page);
                break;
            }
            case INFORMATICS: {
                result = InformaticsFragment.newInstance(data);
                break;
            }
            case READING: {
                result = ReadingFragment.newInstance(data);
                break;
            }
            case DICTIONARY: {
                result = DictionaryFragment.newInstance(page);
                break;
            }
            case MATHEMATICS: {
                result = MathematicsFragmentBase.newInstance(data);
                break;
            }
            case SENTENCE_COMPOSING: {
                result = SentenceComposingFragment.newInstance(data);
                break;
            }
            case INSERT_WORD: {
                result = InsertWordFragment.newInstance(data);
                break;
            }
            case FIND_PAIR: {
                result = FindPairFragmentBase.newInstance(data);
                break;
            }
            case IS_CORRECT: {
                result = IsCorrectFragmentBase.newInstance(data);
                break;
            }
            case GRAMMAR: {
                result = GrammarFragmentBase.newInstance(data);
                break;
            }
            case TESTS_SEQUENCE: {
                result = TestsSequenceFragment.newInstance(data);
                break;
            }
            case NUMBER_INPUT: {
                result = NumberExerciseSelector.newInstance(page);
                break;
            }
            case TESTS_NUMBER_INPUT: {
                result = NumberTestsSelector.newInstance(page);
                break;
            }
            // Both kinds share one branch. The app locale is switched to the current book through
            // mActivity before the sequences fragment is created, so the fragment is built after
            // the locale change.
            case TESTS_SUBSEQUENCE:
            case ANSWER_INPUT: {
                BooksManager.getInstance().setAppLocaleToCurrentBook(mActivity);
                result = SequencesFragment.newInstance(data);
                break;
            }
        }
        return result;
    }

    /**
     * Returns true in every case.
     */
    @Override
    protected boolean needPageStatistics() {
        return true;
    }

    @Override
    protected TopicPage fillPageWithDebug(TopicPage page) {
        return (DebugUtils.isEmulator() && page == null) ? AppTestingUtils.createInputAnswerSequencePage() : page;
    }
}
