package com.si.dreamland.fragments.exercise.sequences;

import android.support.v4.app.Fragment;

import com.si.dreamland.dataobjects.Stat;
import com.si.dreamland.dataobjects.pageelements.PageElementTestsSequence;
import com.si.dreamland.fragments.exercise.InputAnswerFragment;
import com.si.dreamland.fragments.exercise.MathematicsFragmentBase;
import com.si.dreamland.fragments.exercise.SequencesFragment;

import java.util.Date;
import java.util.List;

/**
 * Walks test groups by display position and, within a group, sub-tests by order. Answers come back
 * through onAnswer.
 */
public class MathTestsHandler extends SequenceHandlerBase implements ISequenceCallback
{
    private PageElementTestsSequence mElement;

    protected List<PageElementTestsSequence.TestGroup> mTests;
    protected SubtestIterator mSubtestIterator;
    protected MathtestIterator mTestsIterator;

    //For each test there is question with "test-tree". Here, we have a main sub-test from which the "test-tree" is generated
    protected PageElementTestsSequence.IMetaTestInfo mMainSubtest;

    //We have to keep reference to the current test, for checking that iteration is on the last sub-test for this test.
    protected PageElementTestsSequence.TestGroup     mCurrentTest;
    //To be populated when the sub-test is being launched
    protected PageElementTestsSequence.IMetaTestInfo mCurrentSubtest;
    //A miss before the group's ask_after sub-test: the next step is the next sub-test of the same group
    private boolean mNextSubtest;

    public MathTestsHandler(PageElementTestsSequence pgElem, SequencesFragment fragment)
    {
        super(fragment);

        this.mElement = pgElem;
        mTests = pgElem.getTests();
        mTestsIterator = new MathtestIterator(mTests, SequenceIterator.Mode.INCREMENT);
    }

    protected Fragment getCurrentStepDisplay(Fragment oldFragment)
    {
        Fragment resultFragment;
        if (mNextSubtest)
            return launchNextSubtest(oldFragment);
        // Once the test iterator has reached the last group, no further test is launched and the
        // final dialog is shown. Returning oldFragment makes launchNextStep skip the fragment
        // transaction.
        if(mTestsIterator.getCurrentPosition() + 1 >= mTests.size())
        {
            //The current display stays while the final dialog is shown
            resultFragment = oldFragment;
            showFinalDialog();
        }
        else
        {
            resultFragment = launchNextTest(oldFragment);
        }

        return resultFragment;
    }

    @Override
    public void onAnswer(boolean result)
    {
        // mFailListName stays null on a correct answer, so the base class never lists it as
        // failed.
        StepResult resultInfo = new StepResult();
        mNextSubtest = !result && mSubtestIterator.getCurrentPosition() < mCurrentTest.getAskAfter();

        if (result) //Correct answer
        {
            resultInfo.mSuccess = true;
            //Отправляем результат теста на сохранение
            requestSaveStat(resultInfo, 1);
        }
        else ///Wrong answer
        {
            resultInfo.mSuccess = false;
            final int currentTestPos = mSubtestIterator.getCurrentPosition();
            final int askAfter = mCurrentTest.getAskAfter();

            // askAfter is the position of the last sub-test asked in a group. Only a miss there is
            // listed as failed and saved with result 0.
            if (mSubtestIterator.getCurrentPosition() == mCurrentTest.getAskAfter()) //We are on the last sub-test of this "test-tree"
            {
                // The list entry is the 1-based group number and the question, e.g. parent
                // position 2 gives "3. " followed by the question.
                resultInfo.mFailListName = (mMainSubtest.getParentPos() + 1) + ". " + mMainSubtest.getQuestion();
                //Отправляем результат теста на сохранение
                requestSaveStat(resultInfo, 0);
            }
            else    //If not -- move to next and leave the same test
            {
                // An earlier miss gets the group's video but no stat record and no list entry.
                resultInfo.mVideo = mMainSubtest.getVideo();
            }

            // When a group asks only sub-test 0, its miss is both recorded above and given the
            // video.
            if (currentTestPos == 0 && askAfter == 0)
            {
                resultInfo.mVideo = mMainSubtest.getVideo();
            }

            //Для математической последовательности (тип 22) ошибка прерывает всю последовательность
            if (mMainSubtest instanceof PageElementTestsSequence.MathTest && mElement.getTypeId() == 22)
            {
                // launchNextStep checks this flag and refuses to launch anything further.
                resultInfo.mAbortSequence = true;
            }
        }

        onStepFinished(resultInfo);
    }

    //Launch the next sub-test from the next main test. Returns null if there is no next test.
    protected Fragment launchNextTest(Fragment oldFragment)
    {
        // Null once every group has been used; launchNextStep then shows the error toast.
        mCurrentTest = mTestsIterator.getNextItem();
        if (mCurrentTest == null)
            return null;

        // Each group gets a fresh sub-test iterator, positioned before sub-test 0.
        mSubtestIterator = new SubtestIterator(mCurrentTest.getAllTests(), SequenceIterator.Mode.INCREMENT);
        return launchNextSubtest(oldFragment);
    }

    //Launch the next sub-test (if exists) or the next test if the last was displayed on previous iteration.
    //Returns null if nothing could be launched.
    protected Fragment launchNextSubtest(Fragment oldFragment)
    {
        // The iterator has not advanced yet, hence the +1. Positions past askAfter are never
        // asked, so move on to the next group.
        if (mSubtestIterator.getCurrentPosition() + 1 > mCurrentTest.getAskAfter())
        {
            return launchNextTest(oldFragment);
        }

        mCurrentSubtest = mSubtestIterator.getNextItem();
        // Null when the group is exhausted or no sub-test has the next order value.
        if (mCurrentSubtest == null)
            return null;

        if (mSubtestIterator.getCurrentPosition() == 0) //If this is the "parent" test type, remember it for the later reports generation
        {
            mMainSubtest = mCurrentSubtest;
            // Stored on the sub-test so onAnswer can number the failed-list entry.
            mMainSubtest.setParentPos(mTestsIterator.getCurrentPosition());
        }


        return showCurrentSubtest(oldFragment);
    }

    ///Generates test display fragment for current sub-test.
    protected Fragment showCurrentSubtest(Fragment oldFragment)
    {
        // Stays null for any other sub-test type, which launchNextStep reports as an error.
        Fragment currentDisplay = null;

        if (mCurrentSubtest instanceof PageElementTestsSequence.SingleTest)
        {
            currentDisplay = InputAnswerFragment
                    .newInstance(this.mElement, mCurrentSubtest)
                    .setCallback(this);
        }
        else if (mCurrentSubtest instanceof PageElementTestsSequence.MathTest)
        {
            // An existing math display is reused through reInit, so launchNextStep skips the
            // transaction. If reInit throws, null is returned and the step fails.
            if(oldFragment != null && oldFragment instanceof MathematicsFragmentBase)
            {
                try
                {
                    ((MathematicsFragmentBase) oldFragment).reInit((PageElementTestsSequence.MathTest) mCurrentSubtest);
                    currentDisplay = oldFragment;
                }
                catch (Exception ex) { ex.printStackTrace(); }
            }
            else
                currentDisplay = MathematicsFragmentBase
                    .newInstance((PageElementTestsSequence.MathTest)mCurrentSubtest)
                    .setCallback(this);
        }

        return currentDisplay;
    }


    //Отправляем результат на сохранение
    protected void requestSaveStat(StepResult container, int result)
    {
        // result is 1 for a correct answer and 0 for a recorded failure.
        Stat resultStatRecord = new Stat(new Date(), result, mElement);
        //NOTE: Для теста параметр является ссылкой на "родительский" тест
        resultStatRecord.setInsidePageElementId(mCurrentTest.getDisplayPosition());
        //Идентификатор еще не известен, просто проставляем QR cсылку на страницу,
        //а окончательный идентификатор будет установлен после сохранения/обновления
        resultStatRecord.setPageQr(mElement.getPageQR());
        // Only attached here; onStepFinished writes it after the step result dialog is shown.
        container.mStatRecord = resultStatRecord;
    }

    //Special modification of base iterator class that performs iteration by item.getDisplayPosition()
    //field which shows exercise displayed order
    private static class MathtestIterator extends ItemIdIterator<PageElementTestsSequence.TestGroup>
    {
        public MathtestIterator(List<PageElementTestsSequence.TestGroup> sequence, Mode mode)
        {
            super(sequence, mode);
        }

        @Override
        public int getItemId(PageElementTestsSequence.TestGroup item)
        {
            // Display positions are looked up from 0 upward. A missing value yields null, which
            // ends the sequence with an error.
            return item.getDisplayPosition();
        }
    }

    //Special modification of base iterator class that performs iteration by item.getOrder()
    //field which shows question display order within the test.
    private static class SubtestIterator extends ItemIdIterator<PageElementTestsSequence.IMetaTestInfo>
    {
        public SubtestIterator(List<PageElementTestsSequence.IMetaTestInfo> sequence, Mode mode)
        {
            super(sequence, mode);
        }

        @Override
        public int getItemId(PageElementTestsSequence.IMetaTestInfo item)
        {
            // Orders are looked up from 0 upward; a gap yields null and stops the group.
            return item.getOrder();
        }
    }
}
