/*
 * Builds in-memory TopicPage objects filled with sample page elements. Each public factory passes
 * an element list through createEmptyDictionaryPage, which wraps it in the same fixed topic and
 * page values. The private builders make those lists. They start from numbered plain elements
 * created by reflection in createEmptyElements, then append sequence elements of type 18 or 22
 * holding nested test groups. The seven factories from createDictionaryPage to
 * createVerifyExpressionPage all return the two-element dictionary layout. Nothing is cached, so
 * every call yields new objects.
 */
package com.si.dreamland.utils;

import com.si.dreamland.dataobjects.BookTopic;
import com.si.dreamland.dataobjects.TopicPage;
import com.si.dreamland.dataobjects.pageelements.PageElementBase;
import com.si.dreamland.dataobjects.pageelements.PageElementMath;
import com.si.dreamland.dataobjects.pageelements.PageElementMathSequence;
import com.si.dreamland.dataobjects.pageelements.PageElementTestsSequence;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"WeakerAccess"})
public class AppTestingUtils {

    // Every page gets a new topic with the same fixed values. The topic's number is reused as the
    // page's second argument, the other page arguments are constants, and the caller's element
    // list goes straight to the TopicPage constructor.
    public static TopicPage createEmptyDictionaryPage(ArrayList<PageElementBase> elements) {
        BookTopic topic = new BookTopic("myTopic", 5, 100, 200, "");
        // Same address as AUDIO_URL but written as a separate literal, so changing one does not
        // change the other.
        topic.setAudioUrl("https://soundcloud.com/example-user/sample-track");

        return new TopicPage(
                topic,
                topic.getTopicNumber(),
                123,
                "QR",
                5800, 8000, elements);
    }
    // Audio address given to each element built by createDictionaryElements.
    private static final String AUDIO_URL = "https://soundcloud.com/example-user/sample-track";

    public static TopicPage createDictionaryPage() {
        return createEmptyDictionaryPage(createDictionaryElements());
    }

    // Returns the same two-element dictionary layout as createDictionaryPage, built anew on each
    // call.
    public static TopicPage createDragWordsPage() {
        return createEmptyDictionaryPage(createDictionaryElements());
    }

    public static TopicPage createMathematicsTextPage() {
        return createEmptyDictionaryPage(createDictionaryElements());
    }

    public static TopicPage createInsertWordPage() {
        return createEmptyDictionaryPage(createDictionaryElements());
    }

    public static TopicPage createComposeSentencePage() {
        return createEmptyDictionaryPage(createDictionaryElements());
    }

    public static TopicPage createFindPairPage() {
        return createEmptyDictionaryPage(createDictionaryElements());
    }

    public static TopicPage createVerifyExpressionPage() {
        return createEmptyDictionaryPage(createDictionaryElements());
    }

    /**
     * Page with a tests sequence element (type 18).
     */
    public static TopicPage createTestsSequencePage() {
        // Unlike the dictionary factories, the element list here holds one plain element and one
        // sequence element.
        return createEmptyDictionaryPage(createTestsSequenceElements());
    }

    /**
     * Page with an input answer sequence element (type 22).
     */
    public static TopicPage createInputAnswerSequencePage() {
        return createEmptyDictionaryPage(createInputAnswerSequenceElements());
    }

    /**
     * Page with a sequence element mixing math tests and input answer tests (type 22).
     */
    public static TopicPage createComplexTestPage() {
        return createEmptyDictionaryPage(createComplexElements());
    }

    // PRIVATE STUFF
    private static <T extends PageElementBase>  ArrayList<T> createEmptyElements(int typeId, int count, Class<T> classDesc) {
        // Creates count elements named "Element 1" through "Element count", all with the given
        // typeId. Each comes from classDesc's no-arg constructor via reflection. For example,
        // typeId 1 and count 2 give "Element 1" and "Element 2", both of type 1. A count of 0
        // returns an empty list.
        ArrayList<T> elements = new ArrayList<>(count);
        // Counting from 1 makes the names one-based.
        for (int i = 1; i <= count; i++) {
            try {
                T element = classDesc.newInstance();
                element.setName("Element " + i);
                element.setTypeId(typeId);
                elements.add(element);
            } catch (Exception ex) {
                ex.printStackTrace();
                // After the first failed instantiation the stack trace is printed and the loop
                // stops. The list then holds only the elements made before it, possibly none, and
                // callers that read get(0) or get(1) would then throw IndexOutOfBoundsException.
                break;
            }
        }
        return elements;
    }

    // Two elements of type 1, both with the same video id and AUDIO_URL. Only the second also gets
    // an image, so the page has one element with an image and one without.
    private static ArrayList<PageElementBase> createDictionaryElements() {
        ArrayList<PageElementBase> elements;
        elements = createEmptyElements(1, 2, PageElementBase.class);
        elements.get(0).setVideoUrl("vci-HIIy2HY");
        elements.get(0).setAudioUrl(AUDIO_URL);
        elements.get(1).setVideoUrl("vci-HIIy2HY");
        elements.get(1).setAudioUrl(AUDIO_URL);
        elements.get(1).setImageUrl("http://qa.example/files/element/9d940fb051ed3a3881e0d7089ec20b1f.jpg");
        return elements;
    }

    // One plain type-0 element carrying a video id, followed by a type 18 math sequence holding a
    // single test with four answers.
    private static ArrayList<PageElementBase> createTestsSequenceElements() {
        ArrayList<PageElementBase> elements;
        elements = createEmptyElements(0, 1, PageElementBase.class);
        PageElementBase pageElement = elements.get(0);
        pageElement.setVideoUrl("vci-HIIy2HY");

        PageElementMathSequence mathSeq = new PageElementMathSequence();
        mathSeq.setTypeId(18);
        mathSeq.setName("Tests sequence 1");
        mathSeq.getTests();

        PageElementMathSequence.SingleTest test = new PageElementMathSequence.SingleTest();
        test.setQuestion("Test bla-bla-1 in sequence");
        List<PageElementMath.MathematicsAnswer> answers = test.getAnswers();
        // The two answers labelled correct are built with 1 and the two labelled incorrect with 0.
        // The last argument numbers them "1" to "4".
        answers.add(new PageElementMath.MathematicsAnswer(1, "", "correct answer 1", "1"));
        answers.add(new PageElementMath.MathematicsAnswer(1, "", "correct answer 2", "2"));
        answers.add(new PageElementMath.MathematicsAnswer(0, "", "incorrect answer 1", "3"));
        answers.add(new PageElementMath.MathematicsAnswer(0, "", "incorrect answer 2", "4"));
        mathSeq.getTests().add(test);

        elements.add(mathSeq);
        return elements;
    }

    // One plain type-0 element, then a type 22 sequence with two groups. Both groups have askAfter
    // 1, and they sit at display positions 0 and 1. Each group holds two single tests with orders
    // 0 and 1 whose answer equals the group number.
    private static ArrayList<PageElementBase> createInputAnswerSequenceElements() {
        ArrayList<PageElementBase> elements;
        elements = createEmptyElements(0, 1, PageElementBase.class);
        PageElementBase pageElement = elements.get(0);
        pageElement.setVideoUrl("vci-HIIy2HY");

        PageElementTestsSequence sequenceElem = new PageElementTestsSequence();
        sequenceElem.setTypeId(22);
        sequenceElem.setName("Tests sequence 1");

        {
            // The inner braces scope each group and test variable, so the same names can be
            // declared again for the next block.
            PageElementTestsSequence.TestGroup testGroup = new PageElementTestsSequence.TestGroup();
            testGroup.setAskAfter(1);
            testGroup.setDisplayPosition(0);

            {
                PageElementTestsSequence.SingleTest test = new PageElementTestsSequence.SingleTest();
                test.setQuestion("Test 1 ");
                test.setQuestion("Test 1  sdfgsdkfhgi dgldrhghlf osdjgiosdfhghdfg lghilhfhfg fjghsdjilghdh sdlfkgdfhg sdfgsdkfhgi dgldrhghlf osdjgiosdfhghdfg lghilhfhfg fjghsdjilghdh sdlfkgdfhg sdfgsdkfhgi dgldrhghlf osdjgiosdfhghdfg lghilhfhfg fjghsdjilghdh sdlfkgdfhg");
                test.setAnswer("1");
                test.setOrder(0);
                test.setVideo("vci-HIIy2HY");

                testGroup.getSingleTests().add(test);
            }
            {
                PageElementTestsSequence.SingleTest test = new PageElementTestsSequence.SingleTest();

                test.setQuestion("Test 1 in sequence, sub q");
                test.setAnswer("1");
                test.setOrder(1);
                test.setVideo("vci-HIIy2HY");

                testGroup.getSingleTests().add(test);
            }
            sequenceElem.getTests().add(testGroup);
        }
        {
            PageElementTestsSequence.TestGroup testGroup = new PageElementTestsSequence.TestGroup();
            testGroup.setAskAfter(1);
            testGroup.setDisplayPosition(1);

            {
                PageElementTestsSequence.SingleTest test = new PageElementTestsSequence.SingleTest();

                // This question contains two line breaks, unlike the single-line questions around
                // it.
                test.setQuestion("Test 2m\ncent\nlogngfffffffffffffff");
                test.setAnswer("2");
                test.setOrder(0);
                test.setVideo("vci-HIIy2HY");

                testGroup.getSingleTests().add(test);
            }
            {
                PageElementTestsSequence.SingleTest test = new PageElementTestsSequence.SingleTest();

                test.setQuestion("Test 2 in sequence, sub q");
                test.setAnswer("2");
                test.setOrder(1);
                test.setVideo("vci-HIIy2HY");

                testGroup.getSingleTests().add(test);
            }
            sequenceElem.getTests().add(testGroup);
        }


        elements.add(sequenceElem);

        return elements;
    }


    // One plain type-0 element, then a type 22 sequence with three groups. The first two have
    // askAfter 2 and each mixes a MathTest at order 0 with two single tests. The third has
    // askAfter 1 and holds two single tests only.
    private static ArrayList<PageElementBase> createComplexElements() {
        ArrayList<PageElementBase> elements;
        elements = createEmptyElements(0, 1, PageElementBase.class);
        elements.get(0).setVideoUrl("vci-HIIy2HY");

        PageElementTestsSequence sequenceElem = new PageElementTestsSequence();
        sequenceElem.setTypeId(22);
        sequenceElem.setName("Tests sequence");

        {
            PageElementTestsSequence.TestGroup testGroup = new PageElementTestsSequence.TestGroup();
            testGroup.setAskAfter(2);
            testGroup.setDisplayPosition(0);

            {
                // A MathTest carries its text through setName rather than setQuestion. Its four
                // answers use 1 for the one labelled true and 0 for the three labelled false.
                PageElementTestsSequence.MathTest test = new PageElementTestsSequence.MathTest();
                test.setOrder(0);
                test.setName("Test 1, order=0\ncent\nlogngfffffffffffffff");
                test.getAnswers().add(new PageElementMath.MathematicsAnswer(1, "", "true", "1"));
                test.getAnswers().add(new PageElementMath.MathematicsAnswer(0, "", "false 1", "2"));
                test.getAnswers().add(new PageElementMath.MathematicsAnswer(0, "", "false 2", "3"));
                test.getAnswers().add(new PageElementMath.MathematicsAnswer(0, "", "false 3", "4"));

                testGroup.getMathTests().add(test);
            }
            {
                // The order 2 test is added before the order 1 test, so in this group insertion
                // order differs from the order values. In the second group the two agree.
                PageElementTestsSequence.SingleTest test = new PageElementTestsSequence.SingleTest();
                test.setQuestion("Test 1, order=2");
                test.setAnswer("1");
                test.setOrder(2);
                test.setVideo("vci-HIIy2HY");

                testGroup.getSingleTests().add(test);
            }
            {
                PageElementTestsSequence.SingleTest test = new PageElementTestsSequence.SingleTest();
                test.setQuestion("Test 1, order=1");
                test.setAnswer("1");
                test.setOrder(1);
                test.setVideo("vci-HIIy2HY");

                testGroup.getSingleTests().add(test);
            }
            sequenceElem.getTests().add(testGroup);
        }
        {
            PageElementTestsSequence.TestGroup testGroup = new PageElementTestsSequence.TestGroup();
            testGroup.setAskAfter(2);
            testGroup.setDisplayPosition(1);

            {
                PageElementTestsSequence.MathTest test = new PageElementTestsSequence.MathTest();
                test.setOrder(0);
                test.setName("Test 2, order=0");
                test.getAnswers().add(new PageElementMath.MathematicsAnswer(1, "", "true", "1"));
                test.getAnswers().add(new PageElementMath.MathematicsAnswer(0, "", "false 1", "2"));
                test.getAnswers().add(new PageElementMath.MathematicsAnswer(0, "", "false 2", "3"));
                test.getAnswers().add(new PageElementMath.MathematicsAnswer(0, "", "false 3", "4"));

                testGroup.getMathTests().add(test);
            }
            {
                PageElementTestsSequence.SingleTest test = new PageElementTestsSequence.SingleTest();
                test.setQuestion("Test 2, order=1");
                test.setAnswer("1");
                test.setOrder(1);
                test.setVideo("vci-HIIy2HY");

                testGroup.getSingleTests().add(test);
            }
            {
                PageElementTestsSequence.SingleTest test = new PageElementTestsSequence.SingleTest();
                test.setQuestion("Test 2, order=2");
                test.setAnswer("1");
                test.setOrder(2);
                test.setVideo("vci-HIIy2HY");

                testGroup.getSingleTests().add(test);
            }
            sequenceElem.getTests().add(testGroup);
        }

        // The sequence is added to the list before its third group is built. Because the list
        // holds the same object, the group added afterwards still appears in the returned element.
        elements.add(sequenceElem);

        {
            PageElementTestsSequence.TestGroup testGroup = new PageElementTestsSequence.TestGroup();
            // This group has askAfter 1, while the two groups above use 2, and it takes display
            // position 2 after them.
            testGroup.setAskAfter(1);
            testGroup.setDisplayPosition(2);

            {
                PageElementTestsSequence.SingleTest test = new PageElementTestsSequence.SingleTest();

                test.setQuestion("Test 3 in sequence, main q");
                test.setAnswer("2");
                test.setOrder(0);
                test.setVideo("vci-HIIy2HY");

                testGroup.getSingleTests().add(test);
            }
            {
                PageElementTestsSequence.SingleTest test = new PageElementTestsSequence.SingleTest();

                test.setQuestion("Test 3 in sequence, sub q");
                test.setAnswer("2");
                test.setOrder(1);
                test.setVideo("vci-HIIy2HY");

                testGroup.getSingleTests().add(test);
            }
            sequenceElem.getTests().add(testGroup);
        }

        return elements;
    }

}
