/*
 * Turns a numeric element type id into a new, unfilled PageElementBase subclass by testing the id
 * in order. Some classes cover several ids: 11 and 13 share the match-pair class, 6, 7 and 12 the
 * math class, 18 and 20 the math-sequence class, and 22 and 24 the tests-sequence class. Ids not
 * in the list are handed to the service, which is used only on that path.
 */
package com.si.dreamland.dataobjects.pageelements;

import com.si.dreamland.database.PageElementsService;

public class ElementsFactory {
    // maps the element type id to its element class; unknown types come from the service
    public PageElementBase createElementByType(int elementType, PageElementsService elementsService) {
        if (elementType == 10) {
            return new PageElementExpression();
        }
        if (elementType == 11 || elementType == 13) {
            return new PageElementMatchPair();
        }
        if (elementType == 8) {
            return new PageElementSentence();
        }
        if (elementType == 3) {
            return new PageElementInformatics();
        }
        if (elementType == 5) {
            return new PageElementReading();
        }
        if (elementType == 9) {
            return new PageElementInsertWord();
        }
        if (elementType == 6
                || elementType == 7
                || elementType == 12) {
            return new PageElementMath();
        }
        if (elementType == 17) {
            return new PageElementGrammar();
        }
        // PageElementMathSequence.isShowRandomly tells these two ids apart later: it is true only
        // for 18.
        if (elementType == 18
                || elementType == 20) {
            return new PageElementMathSequence();
        }
        if (elementType == 22
            || elementType == 24) {
            return new PageElementTestsSequence();
        }
        if (elementType == 25) {
            return new PageElementVideoQuest();
        }
        // For an id not listed above, a null service throws NullPointerException here.
        return elementsService.createNewElement();
    }
}
