/*
 * Models a test-sequence page element that Jackson binds from JSON: a "tests" array of groups,
 * each holding plain question-and-answer tests under "sub_tests" and math-expression tests under
 * "sub_tests_math". Both test kinds implement one interface, so callers can walk a group's merged
 * list without caring which kind each entry is. Lists that are absent from the JSON are created
 * empty on first access, so the list getters never return null. The element counts as empty when
 * it has no groups.
 */
package com.si.dreamland.dataobjects.pageelements;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class PageElementTestsSequence extends PageElementBase{

    @JsonProperty("tests")
    private ArrayList<TestGroup> mItems;
    /**
     * Creates the list on first access, so a missing "tests" key yields an empty list; the field
     * itself is returned, so changes made through it stay in the element.
     */
    public List<TestGroup> getTests(){
        if(mItems==null)
            mItems = new ArrayList<TestGroup>();
        return mItems;
    }

    @Override
    public boolean isEmpty() {
        // Only the number of groups matters here; a group whose test lists are empty still makes
        // the element non-empty.
        return getTests().size()==0;
    }

    /**
     * Both SingleTest and MathTest implement this interface, and TestGroup.getAllTests returns
     * their instances as one list of this type.
     */
    public static interface IMetaTestInfo {
        String getQuestion();
        String getVideo();
        int getOrder();
        int getParentPos();
        void setParentPos(int pos);
        boolean isCorrectAnswer(String answer);
    }

    public static class SingleTest implements IMetaTestInfo  {

        @JsonProperty("answer")
        private String mAnswer;

        @JsonProperty("order")
        private int mOrder;
        private int mParentPos;

        @JsonProperty("question")
        private String mQuestion;

        @Override
        public String getQuestion() {
            return mQuestion;
        }
        public void setQuestion(String question){
            mQuestion=question;
        }

        @JsonProperty("video")
        private String mVideo;


        @Override
        public int getOrder() {
            return mOrder;
        }

        public void setOrder(int order){
            mOrder = order;
        }

        public String getAnswer() {
            return mAnswer;
        }

        public void setAnswer(String answer){
            mAnswer= answer;
        }

        @Override
        public int getParentPos() {
            return mParentPos;
        }

        @Override
        public void setParentPos(int pos) {
            mParentPos=pos;
        }

        @Override
        public String getVideo(){

            // Returns the result of passing the stored "video" value through the base converter,
            // not the raw value given to setVideo.
            return PageElementBase.getVideoCodeFromUrl(mVideo);
        }

        public void setVideo(String video){
            mVideo =video;
        }

        @Override
        public boolean isCorrectAnswer(String answer) {
            // Compares case-insensitively, so "Paris" matches a stored "paris"; the argument must
            // be non-null because the call is made on it.
            return answer.equalsIgnoreCase(mAnswer);
        }
    }

    /**
     * Test unit whose content is a math expression.
     */
    public static class MathTest extends PageElementMath implements IMetaTestInfo{

        @JsonProperty("name")
        private String mName;

        @JsonProperty("order")
        private int mOrder;
        private int mParentPos;

        @Override
        public String getQuestion() {
            // The question text of a math test is its JSON "name".
            return getName();
        }

        @JsonProperty("video")
        private String mVideo;


        @Override
        public String getVideo(){
            return PageElementBase.getVideoCodeFromUrl(mVideo);
        }

        @Override
        public int getOrder() {
            return mOrder;
        }

        public void setVideo(String video){
            mVideo =video;
        }

        public void setOrder(int order){
            mOrder = order;
        }

        @Override
        public int getParentPos() {
            return mParentPos;
        }

        @Override
        public void setParentPos(int pos) {
            mParentPos=pos;
        }

        @Override
        public String getName(){

            return mName;
        }

        @Override
        public void setName(String name){
            mName = name;
        }

        @Override
        public boolean isCorrectAnswer(String answer) {
            // A math test never matches any answer through this interface, whatever is passed.
            return false;
        }
    }

    public static class TestGroup{

        @JsonProperty("position")
        private int mDisplayPosition;

        @JsonProperty("ask_after")
        private int mAskAfter;

        @JsonProperty("sub_tests")
        private ArrayList<SingleTest> mSingleTests;

        @JsonProperty("sub_tests_math")
        private ArrayList<MathTest> mMathTests;

        /**
         * A merged view of the two JSON lists; it is not bound from JSON itself.
         */
        private ArrayList<IMetaTestInfo> mAllTests;


        public int getDisplayPosition(){
            return mDisplayPosition;
        }

        public int getAskAfter(){
            return mAskAfter;
        }

        public ArrayList<SingleTest> getSingleTests(){
            if(mSingleTests==null){
                mSingleTests = new ArrayList<SingleTest>();
            }
            return mSingleTests;
        }

        public ArrayList<MathTest> getMathTests(){
            if(mMathTests==null){
                mMathTests = new ArrayList<MathTest>();
            }
            return mMathTests;
        }

        /**
         * The list is built once, on the first call, with single tests first and then math tests,
         * so entries added to either list afterwards do not appear here.
         */
        public ArrayList<IMetaTestInfo> getAllTests(){
            if(mAllTests==null){

                mAllTests = new ArrayList<IMetaTestInfo>();
                mAllTests.addAll(getSingleTests());
                mAllTests.addAll(getMathTests());
            }
            return mAllTests;

        }



        public void setDisplayPosition(int displayPosition){
            mDisplayPosition =displayPosition;
        }

        public void setAskAfter(int askAfter){
            mAskAfter =askAfter;
        }

    }

}
